package com.norletix.audio.buffer;

import com.norletix.audio.interfaces.AudioCache;
import com.norletix.audio.interfaces.AudioDataTransform;
import com.norletix.audio.interfaces.IAudioBuffer;
import com.norletix.audio.model.AudioData;
import com.norletix.audio.model.AudioParam;
import com.norletix.audio.model.ByteAudioData;
import com.norletix.audio.model.ShortAudioData;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * One user's packets in timestamp order. With a transform, get decodes the oldest packet into a
 * ShortAudioData (transform fills the pcm array from the packet's bytes and returns the sample
 * count) and hands the packet back to the buffer; without one it serves the packet as it came.
 * A ShortAudioData that the buffer hands back through add is kept for the next decode.
 */
public class AudioSortDecodeCache implements AudioCache<AudioData, AudioData, AudioParam> {
    private final AudioDataTransform transform;
    private final IAudioBuffer<AudioData, ?, AudioData, AudioParam> buffer;
    private final List<AudioData> pending = new ArrayList<>();
    private final ArrayDeque<ShortAudioData> free = new ArrayDeque<>();
    private final short[] decodeBuffer = new short[4096];
    private AudioParam param;

    public AudioSortDecodeCache(AudioDataTransform transform, IAudioBuffer<AudioData, ?, AudioData, AudioParam> buffer) {
        this.transform = transform;
        this.buffer = buffer;
    }

    @Override
    public void setParam(AudioParam param) {
        this.param = param;
    }

    @Override
    public synchronized void add(AudioData data) {
        if (data instanceof ShortAudioData) {
            free.offer((ShortAudioData) data);
            return;
        }
        int index = pending.size();
        while (index > 0 && pending.get(index - 1).getTimeStamp() > data.getTimeStamp()) {
            index--;
        }
        pending.add(index, data);
    }

    @Override
    public synchronized AudioData get() {
        if (pending.isEmpty()) {
            return null;
        }
        AudioData packet = pending.remove(0);
        if (transform == null || !(packet instanceof ByteAudioData)) {
            return packet;
        }
        int samples = transform.transform(decodeBuffer, ((ByteAudioData) packet).getData());
        buffer.cache(packet);
        if (samples <= 0) {
            return null;
        }
        ShortAudioData decoded = free.isEmpty() ? new ShortAudioData() : free.poll();
        short[] pcm = decoded.getData();
        if (pcm == null || pcm.length != samples) {
            pcm = new short[samples];
        }
        System.arraycopy(decodeBuffer, 0, pcm, 0, samples);
        decoded.setData(pcm);
        decoded.setContext(packet.getContext());
        decoded.setTimeStamp(packet.getTimeStamp());
        decoded.setVoiceEncodeType(packet.getVoiceEncodeType());
        return decoded;
    }
}
