/*
 * Stand-in for the Backendless SDK's result page: the rows a find returned. See Backendless.
 */
package com.backendless;

import java.util.List;

/**
 * Holds only the rows, without the SDK's total count or paging.
 */
public class BackendlessCollection<T> {
    private final List<T> data;

    public BackendlessCollection(List<T> data) {
        this.data = data;
    }

    public List<T> getData() {
        return data;
    }
}
