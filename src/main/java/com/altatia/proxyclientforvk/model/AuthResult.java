/*
 * Reports an authentication outcome, where success means no error was given, either by the
 * no-argument constructor or by passing null.
 */
package com.altatia.proxyclientforvk.model;

public class AuthResult {
    private Error error;

    public AuthResult(Error error) {
        this.error = error;
    }

    public AuthResult() {
        this.error = null;
    }

    public Error getAuthError() {
        return error;
    }

    public boolean isSuccess() {
        return error == null;
    }
}
