package com.dorsavex.birdsongsringtones;

/**
 * One entry of an AudioCacheMap: the audio uri, where its file is kept, and how its download
 * stands.
 */
public class CacheItem {
    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String uri;
    /**
     * Stays empty until a file path is set for the item.
     */
    public String filePath = "";
    public boolean inCache;
    /**
     * A new item starts READY, not in the cache, with progress 0.
     */
    public CacheState state = CacheState.READY;
    public int progress;

    CacheItem(String uri) {
        this.uri = uri;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }
}
