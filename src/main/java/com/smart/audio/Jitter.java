package com.smart.audio;

import com.norletix.audio.base.OpenslEs;

/**
 * The native jitter buffer: each handle is one buffer, fed packets by put and read one step at a
 * time by get and tick.
 */
public class Jitter {

    static {
        System.loadLibrary(OpenslEs.LIBRARY_NAME);
    }

    public static class JitterBufferPacket {
        public byte[] data;
        public int len;
        public int timestamp;
        public int span;
        public short sequence;
        public int user_data;
    }

    public native long audio_buffer_init(int step_size);

    public native void audio_buffer_destroy(long jitter);

    public native void audio_buffer_put(long jitter, JitterBufferPacket packet);

    public native int audio_buffer_get(long jitter, JitterBufferPacket packet, int desired_span, int[] current_timestamp);

    public native int audio_buffer_get_pointer_timestamp(long jitter);

    public native void audio_buffer_tick(long jitter);

    public native int audio_buffer_ctl(long jitter, int request, int[] ptr);

    public native int audio_buffer_update_delay(long jitter, JitterBufferPacket packet, int[] start_offset);
}
