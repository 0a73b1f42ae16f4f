/*
 * Maps the ad field to HTML markup and the url field to the click target of an advertisement.
 */
package com.altatia.proxyclientforvk.model;

import com.google.gson.annotations.SerializedName;

public class OwnAdResponseBody {
    @SerializedName("ad")
    private String html;
    @SerializedName("url")
    private String clickUrl;

    public String getHtml() {
        return html;
    }

    public String getClickUrl() {
        return clickUrl;
    }
}
