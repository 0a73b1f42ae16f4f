/*
 * Gson-mapped document holding its file extension, title and download URL.
 */
package com.altatia.proxyclientforvk.model;

public class Doc {
    private String ext;
    private String title;
    private String url;

    public String getUrl() {
        return url;
    }

    public String getExt() {
        return ext;
    }

    public String getTitle() {
        return title;
    }
}
