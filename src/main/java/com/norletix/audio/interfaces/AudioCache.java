package com.norletix.audio.interfaces;

/**
 * One sender's queue inside an IAudioBuffer.
 */
public interface AudioCache<In, Out, P> {
    void setParam(P param);

    void add(In data);

    Out get();
}
