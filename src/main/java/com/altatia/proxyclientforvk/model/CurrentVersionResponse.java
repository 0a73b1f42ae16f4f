/*
 * Turns the server's current_version string into an int for version comparison.
 */
package com.altatia.proxyclientforvk.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class CurrentVersionResponse {
    @SerializedName("current_version")
    private String currentVersion;

    /**
     * Falls back to 10090 when the string is null, empty or not an integer; for example "abc"
     * prints a stack trace and yields 10090.
     */
    public int getVersion() {
        if (!TextUtils.isEmpty(currentVersion)) {
            try {
                return Integer.parseInt(currentVersion);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 10090;
    }

}
