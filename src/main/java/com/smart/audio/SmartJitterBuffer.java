/*
 * Adapts the JitterBuffer interface to a Jitter instance by copying fields between the interface's
 * JitterBufferPackage and Jitter.JitterBufferPacket. Put, get and delay-update each use their own
 * packet, created on first use and reused on every later call of that operation. Get and
 * delay-update copy the caller's fields in, call Jitter, then copy the results back, so the
 * caller's package comes back updated. The long jitter arguments are handles from
 * audio_buffer_init and are passed through unchanged.
 */
package com.smart.audio;

import com.norletix.audio.interfaces.JitterBuffer;

public class SmartJitterBuffer implements JitterBuffer {
    /**
     * Wrapper object that every call goes through; it is different from the long jitter handle
     * parameters that shadow its name in each method.
     */
    private Jitter jitter;
    /**
     * Each of the three packets belongs to one operation and is overwritten on every call of that
     * operation.
     */
    private Jitter.JitterBufferPacket putJitterBufferPacket;
    private Jitter.JitterBufferPacket getJitterBufferPacket;
    private Jitter.JitterBufferPacket delayJitterBufferPacket;

    public SmartJitterBuffer() {
        jitter = new Jitter();
    }

    @Override
    public long audio_buffer_init(int step_size) {
        // The returned handle must be passed to every later call, including audio_buffer_destroy.
        return jitter.audio_buffer_init(step_size);
    }

    @Override
    public void audio_buffer_destroy(long jitter) {
        this.jitter.audio_buffer_destroy(jitter);
    }

    @Override
    public void audio_buffer_put(long jitter, JitterBuffer.JitterBufferPackage packet) {
        // Created on first use and reused on every later call, so the previous call's fields stay
        // until they are overwritten.
        if(putJitterBufferPacket == null) putJitterBufferPacket = new Jitter.JitterBufferPacket();

        if(packet != null) {
            // The byte array is shared by reference, not copied, so Jitter receives the caller's
            // own data array.
            putJitterBufferPacket.data = packet.data;
            putJitterBufferPacket.len = packet.len;
            putJitterBufferPacket.sequence = packet.sequence;
            putJitterBufferPacket.span = packet.span;
            putJitterBufferPacket.timestamp = packet.timestamp;
            putJitterBufferPacket.user_data = packet.user_data;
        }

        this.jitter.audio_buffer_put(jitter,putJitterBufferPacket);
    }

    @Override
    public int audio_buffer_get(long jitter, JitterBuffer.JitterBufferPackage packet, int desired_span, int[] current_timestamp) {
        if(getJitterBufferPacket == null) getJitterBufferPacket = new Jitter.JitterBufferPacket();

        if(packet != null) {
            getJitterBufferPacket.data = packet.data;
            getJitterBufferPacket.len = packet.len;
            getJitterBufferPacket.sequence = packet.sequence;
            getJitterBufferPacket.span = packet.span;
            getJitterBufferPacket.timestamp = packet.timestamp;
            getJitterBufferPacket.user_data = packet.user_data;
        }

        // The caller's fields seed the reused packet before the call, and the fields after the
        // call are copied back out.
        int res = this.jitter.audio_buffer_get(jitter, getJitterBufferPacket, desired_span, current_timestamp);

        // Copies every field back, including data, so the caller's package may end up pointing at
        // whatever array Jitter left in the packet.
        if(packet != null) {
            packet.data = getJitterBufferPacket.data;
            packet.len = getJitterBufferPacket.len;
            packet.sequence = getJitterBufferPacket.sequence;
            packet.span = getJitterBufferPacket.span;
            packet.timestamp = getJitterBufferPacket.timestamp;
            packet.user_data = getJitterBufferPacket.user_data;
        }

        return res;
    }

    @Override
    public int audio_buffer_get_pointer_timestamp(long jitter) {
        return this.jitter.audio_buffer_get_pointer_timestamp(jitter);
    }

    @Override
    public void audio_buffer_tick(long jitter) {
        this.jitter.audio_buffer_tick(jitter);
    }

    @Override
    public int audio_buffer_ctl(long jitter, int request, int[] ptr) {
        return this.jitter.audio_buffer_ctl(jitter, request, ptr);
    }

    @Override
    public int audio_buffer_update_delay(long jitter, JitterBuffer.JitterBufferPackage packet, int[] start_offset) {
        if(delayJitterBufferPacket == null) delayJitterBufferPacket = new Jitter.JitterBufferPacket();
        // Stays 0 only if neither branch runs, which cannot happen, since one of the two branches
        // always assigns it.
        int res = 0;
        // With a package, fields are copied in, the delay is updated, and the results are copied
        // back out.
        if(packet != null) {
            delayJitterBufferPacket.data = packet.data;
            delayJitterBufferPacket.len = packet.len;
            delayJitterBufferPacket.sequence = packet.sequence;
            delayJitterBufferPacket.span = packet.span;
            delayJitterBufferPacket.timestamp = packet.timestamp;
            delayJitterBufferPacket.user_data = packet.user_data;
            res = this.jitter.audio_buffer_update_delay(jitter, delayJitterBufferPacket, start_offset);
            if(packet != null) {
                packet.data = delayJitterBufferPacket.data;
                packet.len = delayJitterBufferPacket.len;
                packet.sequence = delayJitterBufferPacket.sequence;
                packet.span = delayJitterBufferPacket.span;
                packet.timestamp = delayJitterBufferPacket.timestamp;
                packet.user_data = delayJitterBufferPacket.user_data;
            }
        } else {
            // Without a package, both the packet and start_offset are passed as null, so a
            // caller's start_offset array is ignored on this path.
            res = this.jitter.audio_buffer_update_delay(jitter, null, null);
        }

        return res;
    }

}
