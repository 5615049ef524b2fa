package com.norletix.audio.interfaces;

/**
 * Buffers received audio per user (media id): addBuffer registers a user, addData queues a packet
 * for its user, getData takes what is ready for every user. obtain and cache recycle items.
 */
public interface IAudioBuffer<In, Out, Item, P> {
    void setParam(P param);

    void init();

    void release();

    Item obtain();

    void cache(Item item);

    void addData(In data);

    Out getData();

    void addBuffer(String mediaId);

    void removeBuffer(String mediaId);
}
