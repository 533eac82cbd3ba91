package com.dorsavex.birdsongsringtones;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a registered AudioCacheMap to the cache file of the same name in the files dir. Started
 * with startForegroundService, so it goes foreground while it works.
 */
public class AudioCacheSaver extends IntentService {
    private static final String ACTION_SAVED =
            "com.example.birdsongsringtones.AudioCacheSaver.broadcast.SAVED";
    private static final String ACTION_ERROR =
            "com.example.birdsongsringtones.AudioCacheSaver.broadcast.ERROR";
    private static final String CHANNEL_AUDIO_CACHE = "audio_cache";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The quiet notification that the cache's background services show while they go foreground,
     * on AudioCacheService's channel.
     */
    static Notification foregroundNotification(Context context) {
        // The channel id has to match the channel made for the cache. On Android 8 and later a
        // notification on a channel that doesn't exist is not shown.
        return new NotificationCompat.Builder(context, CHANNEL_AUDIO_CACHE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
    }

    /**
     * Writes the map to the named file in the files dir.
     */
    static void save(Context context, AudioCacheMap map, String filename) throws IOException {
        // MODE_PRIVATE replaces the file's earlier contents. The stream is closed even when the
        // write fails.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            map.write(out);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must call startForeground soon after it
        // starts. This runs for every start, before the intent waits in the worker queue.
        startForeground(R.id.audio_cache_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // ERROR unless a registered map was found and written. A filename with no registered map
        // never creates a file.
        String action = ACTION_ERROR;
        if (map != null) {
            try {
                save(this, map, filename);
                action = ACTION_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename goes back so receivers can tell which cache the result is for.
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
