/*
 * A lock-free FIFO usable from several threads: poll returns null when empty, and put throws on
 * null.
 */
package com.norletix.audio.model;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A first-in first-out queue of byte blocks.
 */
public class ByteAudioCacheData {
    private final ConcurrentLinkedQueue<byte[]> queue = new ConcurrentLinkedQueue<>();

    public void put(byte[] data) {
        queue.offer(data);
    }

    public byte[] poll() {
        return queue.poll();
    }
}
