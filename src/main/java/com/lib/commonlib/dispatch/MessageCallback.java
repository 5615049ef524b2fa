/*
 * Receives the SDK's status, error, message and send results, each with a code and payload.
 */
package com.lib.commonlib.dispatch;

public interface MessageCallback {
    void onStatus(int code, Object jsonObject);

    void onError(int code, Object jsonObject);

    void onMessage(int code, Object jsonObject);

    void onSend(boolean isSuccess, int code, Object jsonObject);
}
