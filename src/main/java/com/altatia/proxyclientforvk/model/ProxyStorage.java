/*
 * Persists the active proxy host, port and country, a separate set of default values, and an info
 * number, all in the app's default SharedPreferences. Every setter writes with apply, so getters
 * in the same process see the new value at once while the disk write finishes later. setToDefaults
 * copies the saved defaults into the active keys, or writes built-in values when no default host
 * has been saved.
 */
package com.altatia.proxyclientforvk.model;

import android.content.Context;
import android.preference.PreferenceManager;

public class ProxyStorage {


    /**
     * Public so code outside this class can refer to the same preference keys.
     */
    public static final String KEY_HOST = "host";
    public static final String KEY_PORT = "port";
    public static final String KEY_COUNTRY = "country";
    private static final String KEY_NUMBER = "number";


    /**
     * Defaults live under their own keys, so overwriting the active values never loses them.
     */
    private static final String KEY_HOST_DEFAULT = "hostDefault";
    private static final String KEY_PORT_DEFAULT = "portDefault";
    private static final String KEY_COUNTRY_DEFAULT = "countryDefault";

    public static void setProxyHost(Context context, String proxyHost) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_HOST, proxyHost).apply();
    }

    /**
     * The active port is written as a string, unlike the default port, which is stored as an int;
     * getProxyPort has to cope with this.
     */
    public static void setProxyPort(Context context, int proxyPort) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_PORT, String.valueOf(proxyPort)).apply();
    }

    public static String getProxyHost(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_HOST, null);
    }

    /**
     * Tries getInt first. A string-valued key makes getInt throw a ClassCastException, so the
     * string is then parsed; for example "3128" yields 3128. A missing key yields 0, and an
     * unparseable string also leaves 0.
     */
    public static int getProxyPort(Context context) {
        int port = 0;
        try {
            port = PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_PORT, 0);
        } catch (Exception e) {
            // port is stored as a string
            try {
                port = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PORT, "0"));
            } catch (Exception ignored) {

            }
        }
        return port;
    }

    public static void setProxyCountry(Context context, String country) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_COUNTRY, country).apply();
    }

    public static String getProxyCountry(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_COUNTRY, null);
    }

    /**
     * Stored as an int, and 0 when never set.
     */
    public static void setInfoNumber(Context context, int number) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY_NUMBER, number).apply();
    }

    public static int getInfoNumber(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_NUMBER, 0);
    }


    public static void setProxyHostDefault(Context context, String proxyHost) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_HOST_DEFAULT, proxyHost).apply();
    }

    /**
     * Stored as an int, so getProxyPortDefault can read it with getInt directly.
     */
    public static void setProxyPortDefault(Context context, int proxyPort) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY_PORT_DEFAULT, proxyPort).apply();
    }

    public static String getProxyHostDefault(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_HOST_DEFAULT, null);
    }

    public static int getProxyPortDefault(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_PORT_DEFAULT, 0);
    }

    public static void setProxyCountryDefault(Context context, String country) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_COUNTRY_DEFAULT, country).apply();
    }

    public static String getProxyCountryDefault(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_COUNTRY_DEFAULT, null);
    }

    /**
     * Only the default host decides the branch: without it, the built-in host, port 3128 and
     * country RU are written, even if a default port or country exists. In the else branch, a
     * default port that was never saved comes back as 0 and a missing country as null, and both
     * are written as is.
     */
    public static void setToDefaults(Context context) {
        if (getProxyHostDefault(context) == null) {
            setProxyHost(context, "203.0.113.10");
            setProxyPort(context, 3128);
            setProxyCountry(context, "RU");
        } else {
            setProxyHost(context, getProxyHostDefault(context));
            setProxyPort(context, getProxyPortDefault(context));
            setProxyCountry(context, getProxyCountryDefault(context));
        }
    }


}
