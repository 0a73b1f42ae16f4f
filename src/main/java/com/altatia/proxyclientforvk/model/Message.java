/*
 * Holds a message body string, the only field read for each message.
 */
package com.altatia.proxyclientforvk.model;

public class Message {
    private String body;

    public String getBody() {
        return body;
    }
}
