package com.calrivio.djremix.nolemot;

/**
 * One entry of an audio cache: where the downloaded file is, whether it is there to play, and how
 * far its download has got.
 */
public class CacheItem {

    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String filePath = "";
    public boolean available;
    public CacheStatus status = CacheStatus.READY;
    public int progress;

    /** An item for a key the cache does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
