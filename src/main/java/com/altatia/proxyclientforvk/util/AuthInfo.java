package com.altatia.proxyclientforvk.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.altatia.proxyclientforvk.ProxyClient;
import com.altatia.proxyclientforvk.model.Profile;

/**
 * The signed-in user: the access token and id, kept across starts, and the profile loaded for
 * them in this run.
 */
public class AuthInfo {
    private static final String KEY_TOKEN = "accessToken";
    private static final String KEY_ID = "userId";

    private static AuthInfo instance;
    private Profile profile;

    public static AuthInfo getInstance() {
        if (instance == null)
            instance = new AuthInfo();
        return instance;
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(ProxyClient.getInstance());
    }

    public String getToken() {
        return preferences().getString(KEY_TOKEN, null);
    }

    public long getId() {
        return preferences().getLong(KEY_ID, 0);
    }

    /**
     * Stores a new login; null and 0 sign out. A profile of another user is dropped.
     */
    public void update(String token, long id) {
        if (profile != null && profile.getId() != id)
            profile = null;
        preferences().edit().putString(KEY_TOKEN, token).putLong(KEY_ID, id).apply();
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }
}
