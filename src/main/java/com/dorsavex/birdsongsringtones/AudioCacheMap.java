/*
 * Keeps per-uri download records in a LinkedHashMap in access order, so the entry touched longest
 * ago is the eldest, and caps the map at maxItems. At the cap it drops the eldest entry and, when
 * that record is marked as cached with a path, deletes its file and tells the delete listener.
 * Setters create a record for an unknown uri through item(), while getItem and isInCache only look
 * one up, and any insert can evict. All access to items happens under this map's lock, and status
 * listeners run after the lock is released. write and read turn the records into a JSON array and
 * back in the same order.
 */
package com.dorsavex.birdsongsringtones;

import android.net.Uri;

import com.dorsavex.birdsongsringtones.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The cached audio items by uri, kept in access order. Past maxItems the eldest item is dropped
 * and its cached file deleted. Every method locks the map, since the services read and write it
 * from worker threads. It is written to and read from a cache file as JSON.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String uri, String path, boolean success);
    }

    /**
     * With maxItems 0, every put brings the size to 1, which is above the cap, so the entry just
     * added is evicted at once and this map stays empty.
     */
    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    /**
     * Volatile, so a listener set from one thread is seen by other threads without taking the
     * map's lock.
     */
    volatile DeleteListener deleteListener;
    volatile CacheStatusListener statusListener;

    private final int maxItems;
    /**
     * In access order, get and put move an entry to the newest end but containsKey does not. With
     * maxItems 2, putting a and b, then getting a and putting c gives the order b, a, c, so b is
     * evicted.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // LinkedHashMap calls this after each insert and removes the eldest entry when it
            // returns true, so the size never stays above maxItems.
            if (size() <= maxItems) {
                return false;
            }
            CacheItem item = eldest.getValue();
            // The volatile field is read once into a local, so a listener cleared by another
            // thread between the null check and the call can't cause a null dereference.
            DeleteListener listener = deleteListener;
            // Only a record marked as cached with a non-empty path has a file to delete. The entry
            // is removed either way, and the listener hears the delete result only when a delete
            // was tried.
            if (item.inCache && item.filePath.length() > 0) {
                boolean success = new File(item.filePath).delete();
                if (listener != null) {
                    listener.onDeleted(item.uri, item.filePath, success);
                }
            }
            return true;
        }
    };

    public AudioCacheMap(int maxItems, DeleteListener deleteListener) {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
    }

    /**
     * Returns the existing record or inserts a new one, and that insert may evict the eldest.
     * Every caller holds the lock.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /**
     * An unknown uri gets CacheItem.empty() and is not added, so lookups never grow the map. A hit
     * still moves the entry to the newest end.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public CacheState getItemState(String uri) {
        return getItem(uri).state;
    }

    /**
     * The state is set under the lock but the listener is called after the lock is released, so
     * the listener never runs while this map's lock is held.
     */
    public void setItemState(String uri, CacheState state) {
        synchronized (this) {
            item(uri).state = state;
        }
        tellStatus(uri, state);
    }

    public synchronized void setInCache(String uri, boolean inCache) {
        item(uri).inCache = inCache;
    }

    public synchronized boolean isInCache(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.inCache;
    }

    public synchronized String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    public synchronized void setFilePath(String uri, String path) {
        item(uri).filePath = path;
    }

    public String getFileName(String uri) {
        String path = getFilePath(uri);
        // For example, a path ending in audio/x.mp3 gives x.mp3, and an empty path gives an empty
        // name.
        return path.length() > 0 ? new File(path).getName() : "";
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public void setProgressState(String uri, int progress, CacheState state) {
        synchronized (this) {
            CacheItem item = item(uri);
            item.progress = progress;
            item.state = state;
        }
        tellStatus(uri, state);
    }

    private void tellStatus(String uri, CacheState state) {
        CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    /**
     * The folder of cached audio. Android sets java.io.tmpdir to the app's cache dir.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getAbsolutePath();
    }

    /**
     * A file in the cache folder named after the uri, with the uri's extension.
     */
    public String generateFilePath(String uri) {
        // A name-based UUID from the uri's UTF-8 bytes, so the same uri always maps to the same
        // file name.
        String name = UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString();
        String segment = Uri.parse(uri).getLastPathSegment();
        // The extension runs from the last dot of the last path segment. A segment song.v2.mp3
        // adds .mp3, and a segment with no dot, or no segment at all, adds nothing.
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        if (dot >= 0) {
            name += segment.substring(dot);
        }
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * Adds the other map's items that this one lacks.
     */
    public void merge(AudioCacheMap other) {
        // The other map's records are copied under its lock and then inserted under this lock, so
        // the two locks are never held together. The same CacheItem objects end up in both maps. A
        // uri already present keeps this map's record, and each insert can evict past maxItems.
        List<CacheItem> others;
        synchronized (other) {
            others = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : others) {
                if (!items.containsKey(item.uri)) {
                    items.put(item.uri, item);
                }
            }
        }
    }

    /**
     * Records go out eldest first as one JSON array. The state is stored by enum name so read can
     * restore it with valueOf. The stream is flushed but left open for the caller to close.
     */
    synchronized void write(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (CacheItem item : items.values()) {
                array.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("filePath", item.filePath)
                        .put("inCache", item.inCache)
                        .put("state", item.state.name())
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    synchronized void read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // The whole stream is read into memory first, because JSONArray parses from one complete
        // string.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        try {
            JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // item() puts each new uri at the newest end, so the file order becomes the access
                // order again. A file with more records than maxItems evicts the earlier ones as
                // it goes, deleting their cached files as any eviction does.
                CacheItem item = item(object.getString("uri"));
                item.filePath = object.getString("filePath");
                item.inCache = object.getBoolean("inCache");
                item.state = CacheState.valueOf(object.getString("state"));
                item.progress = object.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            // A bad state name makes valueOf throw IllegalArgumentException, and both it and JSON
            // errors surface as IOException. Records set before the failure stay in the map.
            throw new IOException(e);
        }
    }
}
