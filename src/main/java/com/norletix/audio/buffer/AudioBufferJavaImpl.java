/*
 * Keeps one AudioSortDecodeCache per media id and hands back at most one frame from each on every
 * getData call, alongside a pool of byte frames for reuse. addData routes incoming frames by
 * context to their cache. cache() both returns byte frames to the pool and feeds short frames into
 * the cache of their context, so one per-source cache receives input by two paths. No AudioParam
 * is used anywhere here, and obtain always yields byte frames.
 */
package com.norletix.audio.buffer;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.base.AudioStrorageImpl;
import com.norletix.audio.interfaces.AudioCache;
import com.norletix.audio.interfaces.AudioDataTransform;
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

public class AudioBufferJavaImpl implements IAudioBuffer<AudioData,List<AudioData>,AudioData,AudioParam> {
    private boolean    initialized       = false;
    private Map<String,Byte> encodeTypes = new ConcurrentHashMap<>();
    private Map<String,AudioCache<AudioData,AudioData,AudioParam>> caches = new ConcurrentHashMap<>();
    private AudioStrorageImpl storage = new AudioStrorageImpl();
    private BlockingQueue<AudioData> pool = new LinkedBlockingQueue<>();
    private AudioDataTransform transform;
    /**
     * The param is accepted and discarded; nothing in this class reads an AudioParam.
     */
    @Override
    public void setParam(AudioParam param) {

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
        // Does nothing unless init ran. After release, sources must be registered again with
        // addBuffer.
        if(initialized) {
            storage.close();
            caches.clear();
        }
    }

    @Override
    public AudioData obtain() {
        AudioData result = pool.poll();
        if(result == null){
            // With the pool empty, the fallback is always a new byte frame.
            result = new ByteAudioData();
        }
        return result;
    }

    @Override
    public void cache(AudioData audioData) {
        // The runtime type decides the route. Byte frames go back to the pool for obtain, short
        // frames are added to the cache of their context, and any other subtype is ignored.
        if(audioData instanceof ByteAudioData){
            pool.offer(audioData);
        }else if (audioData instanceof ShortAudioData){
            // A short frame whose context has no registered cache is dropped.
            AudioCache<AudioData,AudioData,AudioParam> cache = caches.get(audioData.getContext());
            if(cache != null){
                cache.add(audioData);
            }
        }
    }



    @Override
    public void addData(AudioData audioData) {
        if (!initialized) {
            return;
        }
        Object data = audioData.getData();
        // The encode type is recorded even for frames without data, since the null check comes
        // after it.
        encodeTypes.put(audioData.getContext(), audioData.getVoiceEncodeType());
        if (data == null) {
            return;
        }
        AudioCache<AudioData,AudioData,AudioParam> cache = caches.get(audioData.getContext());
        if(cache != null) {
            cache.add(audioData);
        }
    }

    /**
     * One list is reused: it is cleared at the start of each getData, so callers must finish with
     * it before calling again.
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
            // On any exception the partially filled list is abandoned and null is returned.
            return null;
        }

        return outputData;

    }

    @Override
    public void addBuffer(String mediaId) {
        // Repeated addBuffer calls for an id leave its existing cache and queued frames untouched.
        if (!caches.containsKey(mediaId)) {
            MLog.i("add buffer : " + mediaId);
            // The cache is built from the transform field and this buffer itself; unlike
            // AudioCacheImpl, it gets no setParam call.
            AudioCache<AudioData,AudioData,AudioParam> cache = new AudioSortDecodeCache(transform, this);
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
