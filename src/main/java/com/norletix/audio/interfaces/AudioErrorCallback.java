/*
 * Receives a recorder's or player's failure as a numeric code and a message.
 */
package com.norletix.audio.interfaces;

public interface AudioErrorCallback {
    void onError(int errorCode, String errorMsg);
}
