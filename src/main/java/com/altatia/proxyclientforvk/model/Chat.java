/*
 * Gson-mapped description of a chat: its id, type, title, admin id, member ids and avatar URL.
 */
package com.altatia.proxyclientforvk.model;

import com.google.gson.annotations.SerializedName;

public class Chat {

    private long id;
    private String type;
    private String title;

    /**
     * Gson reads photo_100 and accepts photo_200 or photo_50 as alternates, so whichever size the
     * JSON supplies fills this field.
     */
    @SerializedName(value = "photo_100",
            alternate = {"photo_200", "photo_50"})
    private String photo;

    @SerializedName("admin_id")
    private long adminId;

    private int[] userIds;

    public long getAdminId() {
        return adminId;
    }

    public long getId() {
        return id;
    }

    public String getPhoto() {
        return photo;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public int[] getUserIds() {
        return userIds;
    }
}
