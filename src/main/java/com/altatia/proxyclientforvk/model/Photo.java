/*
 * Holds a photo URL taken from whichever of the photo_1280, photo_807, photo_604 or photo_130 keys
 * the JSON supplies.
 */
package com.altatia.proxyclientforvk.model;

import com.google.gson.annotations.SerializedName;

public class Photo {
    @SerializedName(value = "photo_1280",
            alternate = {"photo_807", "photo_604", "photo_130"})
    private String url;

    public String getUrl() {
        return url;
    }
}
