/*
 * Generic envelope with a response list of T and an error field, each null when absent.
 */
package com.altatia.proxyclientforvk.model;

import java.util.ArrayList;

public class ResponseArrayWrapper<T> {
    private ArrayList<T> response;
    private Error error;

    public ArrayList<T> getResponse() {
        return response;
    }

    public Error getError() {
        return error;
    }
}
