package com.dorsavex.birdsongsringtones;

public interface InfoCallback {
    /**
     * A tag that the audio lacks arrives as null.
     */
    void onTrackInfo(TrackInfo info);
}
