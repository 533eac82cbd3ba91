/*
 * Marks one uri as downloaded in the named cache file and saves the map back with
 * AudioCacheSaver.save. It uses the map registered for that file when there is one, and otherwise
 * loads an unregistered copy from disk. Only the set-downloaded action is handled. The outcome
 * goes out as a local broadcast, either saved or error, and both carry the key. The saved
 * broadcast also passes on the path and the caller's autoplay flag and pending intent.
 */
package com.dorsavex.birdsongsringtones;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dorsavex.birdsongsringtones.CacheItem.CacheState;

import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download in the cache file that it was started for, when that is not the
 * current one. Started with startForegroundService, so it goes foreground while it works.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED =
            "com.example.birdsongsringtones.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String ACTION_SAVED =
            "com.example.birdsongsringtones.AudioCacheUpdater.broadcast.SAVED";
    private static final String ACTION_ERROR =
            "com.example.birdsongsringtones.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.example.birdsongsringtones.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY =
            "com.example.birdsongsringtones.extra.KEY";
    private static final String EXTRA_PATH =
            "com.example.birdsongsringtones.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService has to call startForeground promptly, so
        // this runs on every start before the intent is queued for onHandleIntent.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        // Starts as the error broadcast and is replaced only after the save succeeds. Any
        // exception on the way, including a missing file, leaves it as error with only the key
        // added.
        Intent result = new Intent(ACTION_ERROR);
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                // A map made here has no listeners, so the updates below only reach the file. On a
                // registered map, setItemState also notifies that map's status listener.
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try (InputStream in = openFileInput(filename)) {
                    map.read(in);
                }
            }
            // Each of the three updates takes the map's lock separately, so another thread can see
            // the record with only some of them applied.
            map.setInCache(key, true);
            map.setFilePath(key, path);
            map.setItemState(key, CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, map, filename);
            result = new Intent(ACTION_SAVED);
            result.putExtra(EXTRA_PATH, path);
            result.putExtra(AudioCacheService.EXTRA_AUTOPLAY,
                    intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
            PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
            result.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
