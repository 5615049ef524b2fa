/*
 * Holds a per-source AudioCacheImpl keyed by media id and a queue of spare AudioData objects.
 * Sources are registered with addBuffer after setParam and init. addData sends each frame to the
 * cache named by its context, and getData takes at most one frame from every cache into a single
 * list that is reused between calls. obtain reuses a spare from the queue or creates one typed by
 * param.bufferCacheAudioFomat, and cache returns a finished object to the queue.
 */
package com.norletix.audio.buffer;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.base.AudioStrorageImpl;
import com.norletix.audio.interfaces.AudioCache;
import com.norletix.audio.interfaces.IAudioBuffer;
import com.norletix.audio.model.AudioData;
import com.norletix.audio.model.AudioParam;
import com.norletix.audio.model.ByteAudioData;
import com.norletix.audio.model.ShortAudioData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class AudioBufferJavaImplNew implements IAudioBuffer<AudioData,List<AudioData>,AudioData,AudioParam> {
    private boolean    initialized       = false;
    private Map<String, Byte> encodeTypes = new ConcurrentHashMap<>();
    private Map<String,AudioCache<AudioData,AudioData,AudioParam>> caches = new ConcurrentHashMap<>();
    private AudioStrorageImpl storage = new AudioStrorageImpl();
    private BlockingQueue<AudioData> pool = new LinkedBlockingQueue<>();
    private AudioParam param;
    @Override
    public void setParam(AudioParam param) {
        this.param = param;
    }

    @Override
    public void init() {
        try {
            initialized = true;
        } catch (Exception e) {
            e.printStackTrace();
            initialized = false;
        }
    }

    @Override
    public void release() {
        MLog.d("jitter buffer release");
        // Skipped entirely if init never ran. Clearing caches discards every source, including its
        // queued frames.
        if(initialized) {
            storage.close();
            caches.clear();
        }
    }

    @Override
    public AudioData obtain() {
        // The queue is checked first. param is needed only when it is empty, so setParam must come
        // before the first such obtain.
        AudioData result = pool.poll();
        if(result == null){
            // -1 selects ShortAudioData; every other value selects ByteAudioData.
            if(param.bufferCacheAudioFomat == -1) {
                result = new ShortAudioData();
            }else {
                result = new ByteAudioData();
            }
        }
        return result;
    }

    @Override
    public void cache(AudioData audioData) {
        // Objects returned here are handed out again by later obtain calls.
        pool.offer(audioData);
    }



    @Override
    public void addData(AudioData audioData) {
        if (!initialized) {
            return;
        }
        Object data = audioData.getData();
        // The encode type for the context is updated even when the frame carries no data.
        encodeTypes.put(audioData.getContext(), audioData.getVoiceEncodeType());
        if (data == null) {
            return;
        }
        AudioCache<AudioData,AudioData,AudioParam> cache = caches.get(audioData.getContext());
        // Without a cache registered by addBuffer, the frame is discarded.
        if(cache != null) {
            cache.add(audioData);
        }
    }

    /**
     * Shared output list, cleared by every getData call, so its contents are replaced on the next
     * call.
     */
    private ArrayList<AudioData> outputData = new ArrayList<>();
    @Override
    public List<AudioData> getData() {
        outputData.clear();
        try {
            for (String userId : caches.keySet()) {
                AudioCache<AudioData,AudioData,AudioParam> cache = caches.get(userId);
                if (cache != null) {
                    AudioData audioData = cache.get();
                    if (audioData != null) {
                        outputData.add(audioData);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            MLog.e("mix data error " + e.getMessage());
            // A failure mid-loop yields null, so callers must handle null as well as an empty
            // list.
            return null;
        }

        return outputData;

    }

    @Override
    public void addBuffer(String mediaId) {
        // Only the first addBuffer for an id creates a cache; later calls keep the existing one.
        if (!caches.containsKey(mediaId)) {
            MLog.i("add buffer : " + mediaId);
            // The cache gets the param current at creation time; AudioCacheImpl.add reads it.
            AudioCache<AudioData,AudioData,AudioParam> cache = new AudioCacheImpl();
            cache.setParam(param);
            caches.put(mediaId, cache);
        }
    }

    @Override
    public void removeBuffer(String mediaId) {
        if (caches.containsKey(mediaId)) {
            MLog.i("remove buffer : " + mediaId);
            caches.remove(mediaId);
        }
    }
}
