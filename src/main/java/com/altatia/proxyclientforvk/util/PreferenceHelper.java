/*
 * Wraps the app's default SharedPreferences in one process-wide instance with typed getters and
 * setters for display and notification settings, one-time flags, a gold counter, a PIN, floating
 * button positions and base URLs. init must run with a Context before getInstance is used; until
 * then getInstance returns null. Every write uses apply, so the value is visible at once and
 * reaches disk in the background. Some getters also write, so calling them changes what the next
 * call returns.
 */
package com.altatia.proxyclientforvk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.altatia.proxyclientforvk.model.FloatingButtonCoordinates;
import com.altatia.proxyclientforvk.network.WebService;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Class with helper functionality for getting information from settings.
 */
public class PreferenceHelper {
    private static final String KEY_PLAY_SOUND = "playSound";
    private static final String KEY_MENU_FIRST_OPEN = "menuFirstOpen";
    private static final String KEY_CURRENT_VERSION = "currentVersion";
    private static final String KEY_SHOWN_COMMUNITY = "shownCommunityNew";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_GOLD = "gold";
    /**
     * Public, unlike the other keys, so code outside this class can name the entries that
     * getApiUrl and getServerUrl read.
     */
    public static final String KEY_API_URL = "apiUrl";
    public static final String KEY_SERVER_URL = "serverUrl";


    private SharedPreferences preferences;
    private static PreferenceHelper instance;

    /**
     * Each call builds a fresh instance and replaces the static one; references taken earlier keep
     * the old object.
     */
    public static void init(Context context) {
        instance = new PreferenceHelper();
        instance.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static PreferenceHelper getInstance() {
        return instance;
    }

    public int getDisplayVariant() {
        return getListValue("displayVariant");
    }

    public int getGold() {
        return preferences.getInt(KEY_GOLD, 0);
    }

    public void increaseGold(int value) {
        // Read-modify-write with no bounds: with 10 stored, increaseGold(5) stores 15 and
        // decreaseGold(20) stores -10; int overflow wraps.
        preferences.edit().putInt(KEY_GOLD, getGold() + value).apply();
    }

    public void decreaseGold(int value) {
        preferences.edit().putInt(KEY_GOLD, getGold() - value).apply();
    }

    public int getMenuCall() {
        return getListValue("callMenu");
    }

    /**
     * The same key may hold an int or a numeric String; getInt throws ClassCastException for a
     * String, so the fallback parses it, e.g. "2" gives 2. A missing key gives 0, and a
     * non-numeric String makes parseInt throw out of this method.
     */
    private int getListValue(String key) {
        int value;
        try {
            value = preferences.getInt(key, 0);
        } catch (Exception e) {
            value = Integer.parseInt(preferences.getString(key, "0"));
        }
        return value;
    }

    /**
     * Returns folder for downloads.
     */
    public String getDownloadFolder() {
        // Appending "" turns the File into its path string, and the slash is added only when
        // absent, so "/sdcard" becomes "/sdcard/VPN Browser Downloads".
        String defFolder = Environment.getExternalStorageDirectory() + "";
        if (!defFolder.endsWith("/")) {
            defFolder += "/";
        }
        defFolder += "VPN Browser Downloads";

        String uriString = preferences.getString("downloadFolder", null);
        // A stored folder replaces the default only when it is non-empty; null or "" keeps the
        // default.
        if (!TextUtils.isEmpty(uriString)) {
            defFolder = uriString;
        }
        return defFolder;
    }

    public void setDownloadFolder(String folder) {
        preferences.edit().putString("downloadFolder", folder).apply();
    }

    public Uri getNotificationSound() {
        // A missing entry means the system default notification sound; storing null through
        // setNotificationSound removes the key, which restores that default.
        String uriString = preferences.getString(KEY_PLAY_SOUND, null);
        return uriString == null ?
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) :
                Uri.parse(uriString);
    }

    public void setNotificationSound(Uri uri) {
        preferences.edit().putString(KEY_PLAY_SOUND, uri == null ? null : uri.toString()).apply();
    }

    public boolean isShowUp() {
        return preferences.getBoolean("buttonUp", true);
    }

    public boolean isVibrate() {
        return preferences.getBoolean("keyVibro", true);
    }

    public boolean isSilent() {
        return preferences.getBoolean("keySilent", false);
    }

    public boolean isLed() {
        return preferences.getBoolean("keyLed", true);
    }

    public boolean isShowVoiceMessage() {
        return preferences.getBoolean("voiceMessages", true);
    }

    public boolean isMenuFirstOpen() {
        // One-shot flag: the first call returns true and stores false, so every later call returns
        // false until the data is cleared.
        boolean isFirst = preferences.getBoolean(KEY_MENU_FIRST_OPEN, true);
        if (isFirst) {
            preferences.edit().putBoolean(KEY_MENU_FIRST_OPEN, false).apply();
        }
        return isFirst;
    }

    public boolean isDisplayNotifications() {
        return preferences.getBoolean("notifications", true);
    }

    public boolean isWelcomeScreenShown() {
        // Mirror of isMenuFirstOpen: the first call returns false and marks the screen as shown.
        boolean result = preferences.getBoolean("welcomeScreenShown", false);
        if (!result) {
            preferences.edit().putBoolean("welcomeScreenShown", true).apply();
        }
        return result;
    }

    public void updateLastCurrentVersionShown() {
        Calendar c = Calendar.getInstance();
        // The pattern must match isShownCurrentVersionToday, which compares formatted strings;
        // month names follow the default locale, so changing locale on the same day gives a
        // mismatch.
        SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
        String formattedDate = df.format(c.getTime());

        preferences.edit().putString(KEY_CURRENT_VERSION, formattedDate).apply();
    }

    public boolean isShownCurrentVersionToday() {
        // Starts as true so that if formatting or reading throws, the caller treats the version as
        // already shown today; a never-stored key reads as "" and yields false.
        boolean result = true;
        try {
            Calendar c = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
            String formattedDate = df.format(c.getTime());

            result = formattedDate.equals(preferences.getString(KEY_CURRENT_VERSION, ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean isShownCommunity() {
        return preferences.getBoolean(KEY_SHOWN_COMMUNITY, false);
    }

    public boolean isIncreaseFonts() {
        return preferences.getBoolean("largeFont", false);
    }

    public void setShownCommunity(boolean shownCommunity) {
        preferences.edit().putBoolean(KEY_SHOWN_COMMUNITY, shownCommunity).apply();
    }

    public String getPin() {
        // Null when no PIN has been stored.
        return preferences.getString(KEY_PASSWORD, null);
    }

    public void setPin(String pin) {
        preferences.edit().putString(KEY_PASSWORD, pin).apply();
    }

    public FloatingButtonCoordinates getCoordinatesForButton(String button) {
        // Each button name gets its own entry, named by appending "pos"; the value is Gson JSON,
        // and malformed JSON makes fromJson throw.
        String pos = preferences.getString(button + "pos", null);
        if (pos != null) {
            return new Gson().fromJson(pos, FloatingButtonCoordinates.class);
        } else {
            return null;
        }
    }

    public void saveCoordinatesForButton(String button, FloatingButtonCoordinates coordinates) {
        // Writes the JSON form that getCoordinatesForButton parses back.
        preferences.edit().putString(button + "pos", new Gson().toJson(coordinates)).apply();
    }

    /**
     * Base URL of the VK API, the real one unless set.
     */
    public String getApiUrl() {
        return preferences.getString(KEY_API_URL, WebService.VK_API_URL);
    }

    /**
     * Base URL of the app's own server, the real one unless set.
     */
    public String getServerUrl() {
        return preferences.getString(KEY_SERVER_URL, WebService.SERVER_URL);
    }
}
