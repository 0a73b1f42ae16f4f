package com.altatia.proxyclientforvk.model;

import com.google.gson.annotations.SerializedName;

/**
 * VK's error object. Code 5 means the access token is not valid.
 */
public class Error {
    @SerializedName("error_code")
    private int errorCode;

    public int getErrorCode() {
        return errorCode;
    }
}
