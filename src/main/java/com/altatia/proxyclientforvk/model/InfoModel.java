package com.altatia.proxyclientforvk.model;

/**
 * A message from the app's server. Each number is shown once, so a new message needs a higher
 * number.
 */
public class InfoModel {
    private int number;
    private String text;
    private String url;

    public int getNumber() {
        return number;
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }
}
