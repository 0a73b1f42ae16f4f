/*
 * Maps owner_id and id from the JSON onto an owner id and a media id, both held as int.
 */
package com.altatia.proxyclientforvk.model;

import com.google.gson.annotations.SerializedName;

public class VoiceMessage {
    @SerializedName("owner_id")
    private int ownerId;
    @SerializedName("id")
    private int mediaId;


    public int getOwnerId() {
        return ownerId;
    }

    public int getMediaId() {
        return mediaId;
    }
}
