package com.norletix.audio.interfaces;

/**
 * Status 0 is start, 1 is stop.
 */
public interface AudioStatusCallback {
    void onStatus(int status, String statusExtraInfo, String userDataObj);
}
