/*
 * Holds a message body as field en, for ErrorNotification's contents.
 */
package com.altatia.proxyclientforvk.push;

public class Contents {
    private String en;

    public Contents(String en) {
        this.en = en;
    }
}
