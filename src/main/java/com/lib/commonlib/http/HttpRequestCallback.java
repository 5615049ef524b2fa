/*
 * Receives either an HTTP request's result of type T or its exception.
 */
package com.lib.commonlib.http;

public interface HttpRequestCallback<T> {
    void onResult(T result);

    void onError(Exception e);
}
