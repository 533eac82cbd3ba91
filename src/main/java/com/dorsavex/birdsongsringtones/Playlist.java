package com.dorsavex.birdsongsringtones;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of tracks with its details. A playlist file in the app's files dir holds it as JSON;
 * a Loader reads and writes that file, an Expander builds a playlist from resource arrays.
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String url;
    public String author;
    public String imageUrl;
    public String folder;
    public List<AudioItem> tracks = new ArrayList<>();

    /**
     * Reads a playlist file into a playlist, or writes a playlist to one.
     */
    public static class Loader {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Set to CANCELLED from another thread to stop a load.
         */
        public volatile State state = State.PENDING;
        /**
         * When the loaded file was last written, in milliseconds since the epoch.
         */
        public long lastModified;
        private Playlist playlist;

        public Loader() {
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /**
         * Reads the named file; a missing file throws FileNotFoundException, content that is not
         * a playlist leaves the loader FAILED and throws an IOException.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // A cancel stops the read early. If the partial text then fails to parse, the
                // IOException is still thrown, but the state stays CANCELLED.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            // Taken even when the parse below fails or the load is cancelled.
            lastModified = context.getFileStreamPath(filename).lastModified();
            try {
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                Playlist loaded = new Playlist();
                // id and tracks are required, and a missing one throws. Other fields are null when
                // absent.
                loaded.id = json.getString("id");
                loaded.title = json.optString("title", null);
                loaded.description = json.optString("description", null);
                loaded.url = json.optString("url", null);
                loaded.author = json.optString("author", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                loaded.folder = json.optString("folder", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // Each track needs a file; its other fields are null when absent.
                    loaded.tracks.add(new AudioItem(track.getString("file"), track.optString("title", null),
                            track.optString("description", null), track.optString("trackType", null)));
                }
                // A cancelled load keeps the earlier playlist, stays CANCELLED and does not throw.
                if (!isCancelled()) {
                    playlist = loaded;
                    state = State.DONE;
                }
            } catch (JSONException e) {
                // Cancelled wins over FAILED, but the exception is thrown either way.
                if (!isCancelled()) {
                    state = State.FAILED;
                }
                throw new IOException(filename + " is not a playlist", e);
            }
        }

        /**
         * The playlist that was loaded, or given to be saved.
         */
        public Playlist build(Context context) {
            // Null until a load succeeds, when the loader was built without a playlist. The
            // context is not used.
            return playlist;
        }

        /**
         * Writes the playlist to the named file in the files dir.
         */
        public void save(Context context, String filename) throws IOException {
            // Needs the playlist given to the constructor.
            state = State.RUNNING;
            // MODE_PRIVATE replaces whatever the file held before.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", item.file).put("title", item.title)
                            .put("description", item.description).put("trackType", item.trackType));
                }
                // Android's JSONObject drops a key whose value is null, so null fields read back
                // as null. A playlist saved without an id cannot be loaded again.
                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("url", playlist.url)
                        .put("author", playlist.author).put("imageUrl", playlist.imageUrl)
                        .put("folder", playlist.folder).put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                // Set only after the write. An IOException from the stream leaves the state
                // RUNNING.
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist with the expander's details from tracks given as four parallel arrays.
     */
    public static class Expander extends Playlist {
        /**
         * The expander's own state, not tied to any Loader.
         */
        public volatile Loader.State state = Loader.State.PENDING;

        public Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track for each file, after the tracks that the expander already has.
         */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Once cancelled, further calls add nothing.
            if (isCancelled()) {
                return this;
            }
            state = Loader.State.RUNNING;
            // Works on a copy that replaces tracks whole. A cancel midway still keeps the tracks
            // added before it.
            List<AudioItem> expanded = new ArrayList<>(tracks);
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // titles, descriptions and trackTypes are read at each index of files, so each
                // must be at least as long as files.
                expanded.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            tracks = expanded;
            if (!isCancelled()) {
                state = Loader.State.DONE;
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.url = url;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.folder = folder;
            // A copy, so changes to the built playlist do not reach the expander.
            playlist.tracks = new ArrayList<>(tracks);
            return playlist;
        }

        public void cancel() {
            state = Loader.State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == Loader.State.CANCELLED;
        }

        public boolean isPending() {
            return state == Loader.State.PENDING;
        }

        public boolean isRunning() {
            return state == Loader.State.RUNNING;
        }
    }
}
