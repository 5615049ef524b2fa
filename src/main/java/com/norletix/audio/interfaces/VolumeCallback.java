/*
 * Receives a volume level for a user id; VoiceFileService passes an empty id.
 */
package com.norletix.audio.interfaces;

public interface VolumeCallback {
    void onVolumeLevel(String uid, int volume);
}
