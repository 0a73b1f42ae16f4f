/*
 * Holds a title as field en, for ErrorNotification's headings.
 */
package com.altatia.proxyclientforvk.push;

public class Headings {
    private String en;

    public Headings(String en) {
        this.en = en;
    }
}
