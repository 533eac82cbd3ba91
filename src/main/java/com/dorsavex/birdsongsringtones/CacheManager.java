package com.dorsavex.birdsongsringtones;

import android.app.PendingIntent;

import com.dorsavex.birdsongsringtones.CacheItem.CacheState;

/**
 * What a bound client can ask of the audio cache.
 */
public interface CacheManager {
    void cancelDownload(String uri);

    /**
     * Downloads still running go on being recorded in the file they began under, not in the new
     * one.
     */
    void changeFile(String newFileName);

    boolean deleteCachedFile(String uri);

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean hasItem(String uri);

    void setInCache(String uri, boolean inCache);

    void setItemState(String uri, CacheState state);

    void setProgress(String uri, int progress);

    void setProgressState(String uri, int progress, CacheState state);

    boolean isInCache(String uri);

    String getCacheDirectory();

    String getFilePath(String uri);

    String getFileName(String uri);

    /**
     * Merges the named file's items into this cache, then deletes that file.
     */
    void loadFileIfNeeded(String filename);
}
