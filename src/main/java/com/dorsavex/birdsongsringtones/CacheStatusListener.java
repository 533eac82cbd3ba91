package com.dorsavex.birdsongsringtones;

import com.dorsavex.birdsongsringtones.CacheItem.CacheState;

public interface CacheStatusListener {
    /**
     * Receives the uri and the state it has just moved to.
     */
    void onStatusChanged(String uri, CacheState state);
}
