/*
 * Queues frames from one source and releases them one at a time, either once enough are buffered
 * or while a recent arrival keeps the deadline open. add and get share the pending list under the
 * instance lock. Depending on param.audioBufferSortFlag, add either keeps the list sorted by
 * timestamp and rejects frames not newer than the last one handed out, or simply appends. setParam
 * must run before add, because add and updateThresholds read param; it also sets timeoutMs,
 * minReady and maxSize from the sample rate.
 */
package com.norletix.audio.buffer;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.interfaces.AudioCache;
import com.norletix.audio.model.AudioData;
import com.norletix.audio.model.AudioParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AudioCacheImpl implements AudioCache<AudioData,AudioData,AudioParam> {
    /**
     * Defaults used before setParam and for rates other than 8000 and 16000: minReady 3, maxSize
     * 15, timeout 300 ms.
     */
    private static int defaultReadyCount = 3;
    private List<AudioData> pending;
    /**
     * Timestamp of the frame last returned by get. insertSorted accepts only newer frames and
     * resets this to 0 on a stale one.
     */
    private long lastTimeStamp;
    private long lastPollTime;
    private AudioParam param;
    private String context;
    private int timeoutMs = 300;
    /**
     * Wall-clock time until which get may release frames below minReady. Each accepted add moves
     * it timeoutMs ahead.
     */
    private volatile long deadline = 0;
    private volatile int minReady = defaultReadyCount;

    private volatile int maxSize = 5*defaultReadyCount;
    @Override
    public void setParam(AudioParam param) {
        this.param = param;
        updateThresholds();
    }

    @Override
    public void add(AudioData data) {
        synchronized (this) {
            if (pending == null) {
                pending = new ArrayList<>();
            }
            context = data.getContext();
            if(param.audioBufferSortFlag) {
                insertSorted( data);
            }else{
                appendData(data);
            }
        }
    }

    private void insertSorted(AudioData data){
        // Example: with 1000 last returned, a frame at 1020 is kept. One at 990 or 1000 clears the
        // whole queue, is itself dropped, and resets lastTimeStamp to 0 so the next frame is
        // accepted.
        if(data.getTimeStamp() > lastTimeStamp) {
            deadline = System.currentTimeMillis() + timeoutMs;
            // A looser cap than the one in get: with maxSize 10, the queue is emptied here only
            // above 100 entries.
            if(pending.size() > maxSize * 10){
                MLog.i("cache too many data, clear");
                pending.clear();
            }
            pending.add(data);
            // A full sort after every insert keeps the earliest timestamp at index 0, which is
            // where get removes from.
            Collections.sort(pending, timeStampComparator);
        }else{
            MLog.d("pass user :" + data.getContext() + ",lastGotTimeStamp = " + lastTimeStamp + ", curTimeStamp : " + data.getTimeStamp());
            lastTimeStamp = 0;
            pending.clear();
        }
    }

    private void appendData(AudioData data){
        deadline = System.currentTimeMillis() + timeoutMs;
        if (pending.size() > maxSize * 10) {

        }
        pending.add(data);

    }

    @Override
    public AudioData get() {
        AudioData data = null;
        synchronized (this) {
            // A frame is released if minReady frames are queued or the deadline is still open. For
            // example, with minReady 5, three queued frames come out within timeoutMs of the last
            // add but not afterwards.
            if (pending!= null && (pending.size() >= minReady || System.currentTimeMillis() <= deadline)) {
                // 积压过多时整体丢弃
                if (pending.size() > maxSize) {
                    MLog.d("clear  user :" + context+", cache size：" + pending.size());
                    pending.clear();
                } else if (pending.size() > 0) {
                    // Index 0 is the earliest frame in sorted mode or the first arrival in append
                    // mode. Its timestamp becomes the bound that insertSorted checks.
                    data = pending.remove(0);
                    lastTimeStamp = data.getTimeStamp();
                    lastPollTime = System.currentTimeMillis();
                }
            }
        }

        return data;
    }


    private void updateThresholds() {
        if(param.audioBufferSortFlag){
            // Sorted mode, 500 ms timeout: 8000 Hz gives minReady 500/5/20 = 5 and maxSize 10;
            // 16000 Hz gives 500/5/10 = 10 and maxSize 20.
            switch (param.sampleSizeInHz){
                case 8000:{
                    timeoutMs = 500;//ms
                    minReady = timeoutMs / 5 / 20;
                    maxSize = minReady * 2;
                }break;
                case 16000:{
                    timeoutMs = 500;//ms
                    minReady = timeoutMs / 5 / 10;
                    maxSize = minReady * 2;
                }break;
            }
        }else{
            // Append mode allows five times minReady: 8000 Hz gives 5 and 25 with 500 ms; 16000 Hz
            // gives 200/5/10 = 4 and 20 with 200 ms.
            switch (param.sampleSizeInHz){
                case 8000:{
                    timeoutMs = 500;//ms
                    minReady = timeoutMs / 5 / 20;
                    maxSize = minReady * 5;
                }break;
                case 16000:{
                    timeoutMs = 200;//ms
                    minReady = timeoutMs / 5 / 10;
                    maxSize = minReady * 5;
                }break;
            }
        }
    }


    private Comparator<AudioData> timeStampComparator = new Comparator<AudioData>() {
        /**
         * 比较timestamp 按升序排列
         */
        @Override
        public int compare(AudioData data1, AudioData data2) {
            return Long.valueOf(data1.getTimeStamp()).compareTo(Long.valueOf(data2.getTimeStamp()));
        }
    };
}
