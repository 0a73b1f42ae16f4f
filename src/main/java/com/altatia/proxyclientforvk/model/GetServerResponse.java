/*
 * Carries the upload_url value from a server response, exposed through getUploadUrl.
 */
package com.altatia.proxyclientforvk.model;

import com.google.gson.annotations.SerializedName;

public class GetServerResponse {
    @SerializedName("upload_url")
    private String uploadUrl;
    public String getUploadUrl() {
        return uploadUrl;
    }
}
