/*
 * Plays PCM through CodecManager's CodecJni without a thread of its own. It registers itself as
 * the CodecJni data source, and getData() passes each request on to dataObtain. start() sets
 * isStarted only when process_opensles_playstart returns 0. stop() undoes a successful start in
 * reverse order and reports status 1.
 */
package com.norletix.audio.base;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.codec.CodecManager;
import com.norletix.audio.codec.interfaces.CodecJni;
import com.norletix.audio.interfaces.AudioDataObtain;

public class AudioPlayerJniImpl2 extends BaseAudioPlayer<short[]> implements AudioDataObtain<short[]> {

    private CodecJni codecJni;

    @Override
    public void addData(short[] data) {

    }

    @Override
    public void start() {
        // super.start() runs before the isStarted check, so it runs on every call, including one
        // that then returns early.
        super.start();
        if (isStarted) {
            MLog.i(getClass().getCanonicalName() + " had start");
            return;
        }
        codecJni = CodecManager.getInstance().getCodecJni();
        if (codecJni != null) {
            // The source is attached before playstart, so playback can pull from the start.
            codecJni.setAudioDataObtain(this);
            int retVal = codecJni.process_opensles_playstart();
            MLog.i("audio play process_opensles_playstart retVal ： " + retVal);
            if (retVal == 0) {
                isStarted = true;
                if (statusListener != null) {
                    statusListener.onStatus(0, "audio player start", "");
                }
            } else {
                MLog.e("process_opensles_playstart return value : " + retVal);
                codecJni.process_opensles_playstop();
                if (errorListener != null) {
                    errorListener.onError(2, "init audio play error");
                }
            }
        } else {
            MLog.e("record  codecJni is null");
            if (errorListener != null) {
                errorListener.onError(2, "play  codecJni is null");
            }
        }
    }

    @Override
    public void stop() {
        super.stop();
        MLog.d("Audio play Handler stop");
        // Only a successful start is undone; after a failed start, stop() only calls super.stop().
        if (isStarted && codecJni != null) {
            codecJni.process_opensles_playstop();
            codecJni.setAudioDataObtain(null);
            codecJni = null;
            isStarted = false;
            if (statusListener != null) {
                statusListener.onStatus(1, "audio player finish", "");
            }
        }
    }

    @Override
    public short[] getData() {
        if (dataObtain!=null) {
            return dataObtain.getData();
        }
        return null;
    }
}
