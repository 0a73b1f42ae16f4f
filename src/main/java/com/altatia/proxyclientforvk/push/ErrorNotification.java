/*
 * A push request body for Gson. The app_id and included_segments ["All"] are fixed and written
 * under snake_case names. Beside them are headings, contents and data objects built from the
 * constructor's title, message, priority, image and url.
 */
package com.altatia.proxyclientforvk.push;

import com.google.gson.annotations.SerializedName;

public class ErrorNotification {

    @SerializedName("app_id")
    private String appId = "YOUR_ONESIGNAL_APP_ID";
    @SerializedName("included_segments")
    private String[] includedSegments = {"All"};

    private Headings headings;
    private Contents contents;
    private Data data;

    public ErrorNotification(String title, String message, String priority, String image, String url) {
        this.headings = new Headings(title);
        this.contents = new Contents(message);
        this.data = new Data(priority, image, url);
    }
}
