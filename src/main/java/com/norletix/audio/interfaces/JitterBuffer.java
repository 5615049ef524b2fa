package com.norletix.audio.interfaces;

/**
 * A jitter buffer over long handles: init makes one for a step size, put queues a packet, get
 * takes the packet due at the current time (0 when one was found), tick moves time on by a step.
 */
public interface JitterBuffer {

    long audio_buffer_init(int step_size);

    void audio_buffer_destroy(long jitter);

    void audio_buffer_put(long jitter, JitterBufferPackage packet);

    int audio_buffer_get(long jitter, JitterBufferPackage packet, int desired_span, int[] current_timestamp);

    int audio_buffer_get_pointer_timestamp(long jitter);

    void audio_buffer_tick(long jitter);

    int audio_buffer_ctl(long jitter, int request, int[] ptr);

    int audio_buffer_update_delay(long jitter, JitterBufferPackage packet, int[] start_offset);

    class JitterBufferPackage {
        public byte[] data;
        public int len;
        public int timestamp;
        public int span;
        public short sequence;
        public int user_data;
    }
}
