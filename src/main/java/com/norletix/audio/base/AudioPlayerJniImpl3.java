/*
 * Plays PCM through an OpenslEs instance created on each start(), with this object registered as
 * its data source; getData() passes each request on to dataObtain. The result of playstart decides
 * whether isStarted is set, and whether status 0 or error 2 is reported. stop() tears down only
 * after a successful start and drops the instance, so the next start() makes a new one.
 */
package com.norletix.audio.base;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.interfaces.AudioDataObtain;

public class AudioPlayerJniImpl3 extends BaseAudioPlayer<short[]> implements AudioDataObtain<short[]> {

    private OpenslEs openslEs;

    @Override
    public void addData(short[] data) {

    }

    @Override
    public void start() {
        super.start();
        if (isStarted) {
            MLog.i(getClass().getCanonicalName() + " had start");
            return;
        }
        // After a failed start, the instance stays in the field until the next start() replaces
        // it.
        openslEs = new OpenslEs();
        if (openslEs != null) {
            openslEs.setAudioDataObtain(this);
            int retVal = openslEs.process_opensles_playstart();
            MLog.i("audio play process_opensles_playstart retVal ： " + retVal);
            if (retVal == 0) {
                isStarted = true;
                if (statusListener != null) {
                    statusListener.onStatus(0, "audio player start", "");
                }
            } else {
                MLog.e("process_opensles_playstart return value : " + retVal);
                openslEs.process_opensles_playstop();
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
        // Nothing is released unless start succeeded.
        if (isStarted && openslEs != null) {
            openslEs.process_opensles_playstop();
            openslEs.setAudioDataObtain(null);
            openslEs = null;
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
