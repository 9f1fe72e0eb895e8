package com.calrivio.djremix.nolemot;

/**
 * Something that follows an audio cache; its StatusListener hears each status change of an entry.
 */
public interface CacheListener {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
