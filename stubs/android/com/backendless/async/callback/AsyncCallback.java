/*
 * Stand-in for the Backendless SDK's callback type (the SDK talks only to its own cloud, which
 * can't be had here). See com.backendless.Backendless.
 */
package com.backendless.async.callback;

import com.backendless.exceptions.BackendlessFault;

public interface AsyncCallback<T> {
    void handleResponse(T response);

    void handleFault(BackendlessFault fault);
}
