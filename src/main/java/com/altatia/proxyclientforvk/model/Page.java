/*
 * Base for entities that have an id and an avatar URL. Subclasses supply the display name, and
 * equality and hashing use the id alone.
 */
package com.altatia.proxyclientforvk.model;

import com.google.gson.annotations.SerializedName;

public abstract class Page {
    private long id;
    @SerializedName(value = "photo_100",
            alternate = {"photo_200", "photo_50"})
    private String photo;

    public abstract String getName();

    public long getId() {
        return id;
    }

    public String getPhoto() {
        return photo;
    }

    /**
     * Any two Page subclasses with the same id compare equal, for example a Profile and another
     * Page type that both have id 5.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Page && id == ((Page) o).id;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(id).hashCode();
    }
}
