/*
 * Extra payload of ErrorNotification: a priority, an image and a url. Priorities are strings: low
 * "0", default "1" and high "2".
 */
package com.altatia.proxyclientforvk.push;

public class Data {
    private String priority;
    private String image;
    private String url;

    public final static String PRIORITY_DEFAULT = "1";
    public final static String PRIORITY_HIGH = "2";
    public final static String PRIORITY_LOW = "0";

    public Data(String priority, String image, String url) {
        this.priority = priority;
        this.image = image;
        this.url = url;
    }
}
