package com.norletix.audio.interfaces;

/**
 * A source that a player pulls from; null when nothing is ready.
 */
public interface AudioDataObtain<T> {
    T getData();
}
