/*
 * Generic envelope exposing a single response value of type T.
 */
package com.altatia.proxyclientforvk.model;

public class ResponseWrapper<T> {
    private T response;

    public T getResponse() {
        return response;
    }

}
