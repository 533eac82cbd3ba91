package com.dorsavex.birdsongsringtones;

/**
 * What AudioFetcher read of a track: its tags, null when the audio carries none of them.
 */
public class FetchResult {
    /**
     * Check for null before reading any tag.
     */
    public final TrackInfo trackInfo;

    public FetchResult(TrackInfo trackInfo) {
        this.trackInfo = trackInfo;
    }
}
