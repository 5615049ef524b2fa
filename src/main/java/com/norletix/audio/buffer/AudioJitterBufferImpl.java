/*
 * Wraps the JitterBuffer it is given, keeping one buffer handle per media id, and turns what it
 * returns into per-user ByteAudioData frames. addBuffer creates and configures a handle, and
 * addData writes frames into it through a single reused package. getData reads and ticks every
 * handle once, parks each frame it gets in a per-user ByteAudioCacheData, then polls one frame per
 * user into the output list. Calls that put, get, update delay and tick are serialized on the lock
 * object. At the end of getData, output objects and their byte arrays are put back into internal
 * pools, so the next call reuses them.
 */
package com.norletix.audio.buffer;

import android.text.TextUtils;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.base.AudioStrorageImpl;
import com.norletix.audio.interfaces.IAudioBuffer;
import com.norletix.audio.interfaces.JitterBuffer;
import com.norletix.audio.model.AudioParam;
import com.norletix.audio.model.ByteAudioCacheData;
import com.norletix.audio.model.ByteAudioData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AudioJitterBufferImpl implements IAudioBuffer<ByteAudioData,List<ByteAudioData>,ByteAudioData, AudioParam> {
    /**
     * Maps a media id to the handle from audio_buffer_init. Only ids present here receive writes
     * and are read in getData.
     */
    private Map<String,Long> handles = new ConcurrentHashMap<>();
    private volatile String lock = "lock";
    private boolean    initialized       = false;
    private Map<String,Byte> encodeTypes = new ConcurrentHashMap<>();
    private Map<String,Integer> frameSizes = new ConcurrentHashMap<>();
    private Map<String,ByteAudioCacheData> caches = new ConcurrentHashMap<>();
    private AudioStrorageImpl storage = new AudioStrorageImpl();
    private volatile int lastPacketLen = 0;
    private int frameSize;
    private JitterBuffer jitterBuffer;
    /**
     * One package object serves every write; its fields are overwritten each time before
     * audio_buffer_put.
     */
    private JitterBuffer.JitterBufferPackage writePackage;
    JitterBuffer.JitterBufferPackage readPackage;

    /**
     * Every buffer operation goes through this JitterBuffer; the class never creates one itself.
     */
    public AudioJitterBufferImpl(JitterBuffer jitterBuffer) {
        this.jitterBuffer = jitterBuffer;
    }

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
        // Every handle is destroyed before the maps are cleared. encodeTypes, frameSizes and the
        // byte pools keep their entries.
        if(initialized) {
            storage.close();
            Iterator<Map.Entry<String, Long>> iter = handles.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, Long> entry = iter.next();
                jitterBuffer.audio_buffer_destroy(entry.getValue());
            }
            handles.clear();
            caches.clear();

        }
    }

    @Override
    public ByteAudioData obtain() {
        // Each obtain makes a new object and cache() does nothing. getData recycles through its
        // own reusableData list instead.
        return new ByteAudioData();
    }

    @Override
    public void cache(ByteAudioData audioData) {

    }


    private void destroyBuffer(String userId) {
        // Removes the handle, encode type and frame size for the user but keeps the user's entry
        // in caches, so frames already moved there can still come out of getData.
        if(handles.get(userId) != null) {
            jitterBuffer.audio_buffer_destroy(handles.get(userId));
            handles.remove(userId);
            encodeTypes.remove(userId);
            frameSizes.remove(userId);
        }
    }



    @Override
    public void addData(ByteAudioData audioData) {
        if (!initialized) {
            return;
        }
        // Frames for a context without a handle from addBuffer are dropped.
        Long handle = handles.get(audioData.getContext());
        if (handle != null) {
            writeData(handle, audioData);
        }
    }


    private void writeData(final long handle, ByteAudioData audioData) {
        if(writePackage == null){
            writePackage = new JitterBuffer.JitterBufferPackage();
        }
        writePackage.data = audioData.getData();
        writePackage.len = writePackage.data.length;
        lastPacketLen = writePackage.data.length;
        // len and span both equal the payload length. The timestamp is (payload length + frame
        // timestamp) * payload length, with the int cast applied before the multiply. For example,
        // 320 bytes at timestamp 100 gives (320+100)*320 = 134400.
        writePackage.timestamp = (int)(audioData.getData().length + audioData.getTimeStamp()) * writePackage.len;
        writePackage.span = writePackage.len;
        encodeTypes.put(audioData.getContext(), audioData.getVoiceEncodeType());
        frameSizes.put(audioData.getContext(), writePackage.data.length);
        // The put shares its lock with readData, so a write never overlaps a read, delay update or
        // tick.
        synchronized (lock) {
            jitterBuffer.audio_buffer_put(handle, writePackage);
        }
    }

    private byte[] readData(final long handle, String userId) {
        if(readPackage == null){
            readPackage = new JitterBuffer.JitterBufferPackage();
            // Capacity is fixed at 320 bytes, the same frameSize that addBuffer passes to
            // audio_buffer_init.
            readPackage.data = new byte[320];
        }
        byte[] bytes = null;
        // len goes in as the capacity and is read back as the frame length, so it is reset before
        // every get.
        readPackage.len = readPackage.data.length;
        synchronized (lock) {
            int ret = jitterBuffer.audio_buffer_get(handle, readPackage, readPackage.len, null);
            // A frame is produced only when the return code is 0 and the length is positive. It is
            // copied into a pooled array of exactly that length, so readPackage.data can be
            // refilled on the next call.
            if(ret == 0 && readPackage.len > 0) {
                bytes = obtainBytes(readPackage.len);
                System.arraycopy(readPackage.data, 0, bytes, 0, bytes.length);

            }
            // The delay update runs whether or not a frame was read, and the tick follows in its
            // own lock section, so each readData ticks the handle once.
            jitterBuffer.audio_buffer_update_delay(handle, null, null);
        }

        synchronized (lock) {
            jitterBuffer.audio_buffer_tick(handle);
        }
        return bytes;
    }
    /**
     * Free byte arrays grouped by length. obtainBytes takes the first one of the requested size or
     * allocates a new one, and recycleBytes appends to the list.
     */
    private Map<Integer, ArrayList<byte[]>> bufferPools = new HashMap<>();
    private byte[] obtainBytes(int size){
        ArrayList<byte[]> pool = bufferPools.get(size);
        if(pool == null){
            pool = new ArrayList<>();
            bufferPools.put(size, pool);
        }
        return pool.size() > 0 ? pool.remove(0) : new byte[size];
    }

    private void recycleBytes(int size, byte[] bytes){
        ArrayList<byte[]> pool = bufferPools.get(size);
        if(pool == null){
            pool = new ArrayList<>();
            bufferPools.put(size, pool);
        }
        pool.add(bytes);
    }

    int frameCounter = 0;
    private ArrayList<ByteAudioData> outputData = new ArrayList<>();
    private ArrayList<ByteAudioData> reusableData = new ArrayList<>();
    @Override
    public List<ByteAudioData> getData() {
        outputData.clear();
        try {
            // First phase: read at most one frame per handle and append it to that user's cache,
            // which is created on the first frame.
            for (Map.Entry<String, Long> entry : handles.entrySet()) {
                byte[] bytes = readData(entry.getValue(), entry.getKey());
                if (bytes != null) {
                    ByteAudioCacheData cache = caches.get(entry.getKey());
                    if (cache == null) {
                        cache = new ByteAudioCacheData();
                        caches.put(entry.getKey(), cache);
                    }
                    cache.put(bytes);
                }

            }

            // Second phase: poll at most one frame from every user cache, including users whose
            // handle has been removed.
            for (String userId : caches.keySet()) {
                ByteAudioCacheData cache = caches.get(userId);
                if (cache != null) {
                    byte[] data = cache.poll();
                    if (data != null) {
                        ByteAudioData audioData;
                        // Wrappers come from reusableData first. setData, setContext and
                        // setVoiceEncodeType then overwrite the fields this method relies on.
                        if(reusableData.size() > 0){
                            audioData = reusableData.remove(0);
                        }else{
                            audioData = new ByteAudioData();
                        }

                        audioData.setData(data);
                        audioData.setContext(userId);
                        audioData.setVoiceEncodeType(encodeTypes.get(userId));
                        outputData.add(audioData);
                    }
                }
            }
            // Every returned wrapper and its byte array go straight back into reusableData and
            // bufferPools, so later getData calls can hand them out again. Callers must finish
            // with the list before the next call.
            String users = "";
            for(ByteAudioData item : outputData){
                reusableData.add(item);
                recycleBytes(item.getData().length, item.getData());
                users += ": " + item.getContext();
            }
            if(!TextUtils.isEmpty(users)){
                MLog.d("users " + users);
            }
        } catch (Exception e) {
            e.printStackTrace();
            MLog.e("mix data error " + e.getMessage());
            // Any exception abandons this round and returns null.
            return null;
        }

        return outputData;

    }

    @Override
    public void addBuffer(String mediaId) {
        // Only the first addBuffer for an id creates a handle; later calls do nothing.
        if (handles.get(mediaId) == null) {
            frameSize = 320;
            MLog.d("initJitterWithId : " + mediaId + " ,frameSize : " + frameSize);
            Long handle = jitterBuffer.audio_buffer_init(frameSize);
            int[] set = new int[1];
            // Control command 0 receives frameSize * 10, which is 3200 with the frameSize of 320
            // set above.
            set[0] = frameSize * 10;
            jitterBuffer.audio_buffer_ctl(handle, 0, set);
            handles.put(mediaId, handle);
        }
    }

    @Override
    public void removeBuffer(String mediaId) {
        destroyBuffer(mediaId);
    }
}
