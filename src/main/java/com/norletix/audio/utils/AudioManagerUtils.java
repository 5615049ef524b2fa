/*
 * Sets the Android audio mode, the Bluetooth SCO link and the speakerphone flag together to pick
 * an output route. The speaker, Bluetooth and headset methods each set all three, so any one
 * undoes the others; changeToReceiver only turns the speaker off and sets the mode, leaving SCO as
 * it is.
 */
package com.norletix.audio.utils;

import android.media.AudioManager;
import android.os.Build;

public class AudioManagerUtils {

    /**
     * Communication mode is kept while a Bluetooth device is connected; otherwise normal mode is
     * used.
     */
    public static void changeToSpeaker(final AudioManager audioManager, boolean bluetoothIsConnected) {
        audioManager.setMode(bluetoothIsConnected ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        audioManager.setSpeakerphoneOn(true);
    }

    public static void changeToBluetooth(final AudioManager audioManager, int mode) {
        audioManager.setMode(mode);
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
        audioManager.setSpeakerphoneOn(false);
    }

    public static void changeToHeadset(final AudioManager audioManager) {
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        audioManager.setSpeakerphoneOn(false);
    }

    public static void changeToReceiver(final AudioManager audioManager) {
        audioManager.setSpeakerphoneOn(false);
        // MODE_IN_COMMUNICATION exists only from API 11, so older devices fall back to
        // MODE_IN_CALL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } else {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
        }
    }
}
