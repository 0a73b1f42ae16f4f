/*
 * Holds the items list of messages, which is null when the field is absent.
 */
package com.altatia.proxyclientforvk.model;

import java.util.ArrayList;

public class MessagesResponse {
    private ArrayList<Message> items;

    public ArrayList<Message> getItems() {
        return items;
    }
}
