package com.dorsavex.birdsongsringtones;

/**
 * One track: its audio file or url, title, description and track type.
 */
public class AudioItem {
    /**
     * The file may be a local path or an http or https url, as AudioFetcher reads it.
     */
    public final String file;
    public final String title;
    public final String description;
    public final String trackType;

    public AudioItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    @Override
    public String toString() {
        // ArrayAdapter shows toString in each list row, so the rows show titles.
        return title;
    }
}
