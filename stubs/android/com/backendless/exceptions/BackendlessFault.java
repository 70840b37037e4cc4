/*
 * Stand-in for the Backendless SDK's fault: what went wrong in a call. See
 * com.backendless.Backendless.
 */
package com.backendless.exceptions;

public class BackendlessFault {
    private final String message;

    public BackendlessFault(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
