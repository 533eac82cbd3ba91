package com.dorsavex.birdsongsringtones;

/**
 * Keeps, for the rest of the app, the playlist that a PlaylistManager last loaded or expanded.
 */
final class AudioService {
    /**
     * Volatile, so every thread sees the last playlist set. Whichever of load or expand ran last
     * wins.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
