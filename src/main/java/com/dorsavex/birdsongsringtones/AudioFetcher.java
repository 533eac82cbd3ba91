/*
 * Reads a track's artist, album, year and genre tags from its file or url on a new thread for each
 * call. It reports through ResultListener from that thread, so callers must move to the UI thread
 * themselves. A null result means nothing could be read. A result with null track info means the
 * source was read but had none of the four tags.
 */
package com.dorsavex.birdsongsringtones;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track's tags on a worker thread with the platform's media reader.
 */
public final class AudioFetcher {
    public interface ResultListener {
        void onResult(FetchResult result);

        void onMessage(String message, int code);
    }

    private AudioFetcher() {
    }

    /**
     * Reports an item with no file with code -3 and audio that can't be read with code -1, each
     * followed by a null result.
     */
    public static void fetch(final AudioItem item, final ResultListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Covers a null or empty file string.
                if (item.file == null || item.file.length() == 0) {
                    listener.onMessage("No audio file for " + item.title, -3);
                    listener.onResult(null);
                    return;
                }
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                TrackInfo info;
                try {
                    // http and https urls go through the overload that takes request headers, here
                    // an empty map, and anything else is passed as a local path.
                    if (item.file.startsWith("http://") || item.file.startsWith("https://")) {
                        retriever.setDataSource(item.file, new HashMap<String, String>());
                    } else {
                        retriever.setDataSource(item.file);
                    }
                    info = new TrackInfo(
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
                } catch (RuntimeException e) {
                    // Failures from setDataSource or extractMetadata arrive as runtime exceptions,
                    // and a null message becomes the text "null". Both listener calls run before
                    // the finally block releases the retriever.
                    listener.onMessage(String.valueOf(e.getMessage()), -1);
                    listener.onResult(null);
                    return;
                } finally {
                    // release declares IOException, so it has to be caught here.
                    try {
                        retriever.release();
                    } catch (IOException e) {
                        // nothing is left to free
                    }
                }
                // For example, only a genre tag makes tagged true and passes the TrackInfo on,
                // while no tags at all give a result holding null.
                boolean tagged = info.artist != null || info.album != null || info.year != null || info.genre != null;
                listener.onResult(new FetchResult(tagged ? info : null));
            }
        }, "AudioFetcher").start();
    }
}
