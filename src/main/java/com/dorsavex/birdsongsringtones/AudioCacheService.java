/*
 * Keeps one in-memory audio cache map for the currently selected cache file and drives separate
 * helper services through intents: a downloader fetches audio, a saver and a loader persist and
 * restore cache files, and an updater records downloads made for a file that is no longer current.
 * Four inner receivers take the helpers' local broadcasts, update the map and the shared
 * bookkeeping fields, and re-announce the results as this service's own ACTION_* broadcasts. Each
 * download() call takes one foreground slot in activeDownloads, and each finished, cancelled or
 * failed download gives one back. When the count reaches zero, the cache is saved if
 * lastChangeTime is newer than lastSaveTime and the foreground notification is removed. A static
 * registry shared by all instances maps cache file names to their maps, so a map survives
 * switching files and can be merged later.
 */
package com.dorsavex.birdsongsringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.dorsavex.birdsongsringtones.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheManager {
    /**
     * Name of the SharedPreferences file that markNotFound writes to and loadFileIfNeeded reads
     * from.
     */
    private static final String PREF_AUDIO_CACHE = "AudioCacheService";

    /**
     * Preference key prefix for cache files the loader could not find; a file named "a.cache" is
     * flagged under "notfound_a.cache".
     */
    private static final String PREFIX_NOT_FOUND = "notfound_";

    /**
     * Static, so it outlives a single service instance. It is created lazily by registerCache, so
     * getCache returns null until the first registration. ConcurrentHashMap rejects null keys and
     * values, which is why registerCache turns a null map into a removal and skips empty names.
     */
    private static Map<String, AudioCacheMap> cacheInstances;

    /**
     * Reacts only to saver results whose file name equals savingFileName, so results for any other
     * file are dropped. All three outcomes clear savingFileName, which lets startSaver accept a
     * new save for the same file, and then start a load that was waiting in queuedFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (SAVER_ACTION_SAVED.equals(action)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);

                if (name != null && name.equals(savingFileName)) {
                    // Recording when the save started makes isModified false until the next status
                    // change, so saveIfChanged skips redundant writes but not a change made meanwhile.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(name);
                    // Until this reset, startSaver refuses another save of the same file name.
                    savingFileName = "";

                    // A non-empty queuedFileName is a load that waits for the save to end.
                    // loadFile clears the queue as well, and this assignment repeats that.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }

                return;
            }

            // lastSaveTime stays unchanged on cancellation, so isModified stays true and the next
            // saveIfChanged writes the file again.
            if (SAVER_ACTION_CANCELLED.equals(action)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);

                if (name != null && name.equals(savingFileName)) {
                    broadcastCancelled(name);
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }

                return;
            }

            // As with cancellation, lastSaveTime is not advanced, so the unsaved changes still
            // count as modified.
            if (SAVER_ACTION_ERROR.equals(action)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);

                if (name != null && name.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }

                return;
            }
        }
    }

    /**
     * Handles two kinds of load. Merge loads are started by loadFileIfNeeded with
     * EXTRA_MERGE_AND_DELETE set: the loaded entries are folded into the current cache and the
     * source file is removed. Plain loads are started by loadFile and tracked through
     * loadingFileName. Which branch runs depends on that extra, not on the file name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (LOADER_ACTION_LOADED.equals(action)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);

                // An empty name cannot be matched to any registry entry or pending load, so the
                // broadcast is ignored.
                if (name == null || name.length() == 0) {
                    return;
                }

                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    boolean merged = false;

                    // Merge the loaded cache into the current one, then drop its file
                    if (name != null && name.length() > 0 &&
                            !name.equals(currentFileName)) {
                        // The loaded map is looked up in the static registry under the loaded file
                        // name. If nothing is registered there, nothing is merged, merged stays
                        // false and no LOADED broadcast goes out.
                        AudioCacheMap map = getCache(name);

                        if (map != null) {
                            // The adopted map takes over the service's listeners, so its later
                            // status changes and deletions still reach the broadcasts and update
                            // lastChangeTime.
                            map.deleteListener = deleteListener;
                            map.statusListener = statusListener;

                            // The current in-memory map is passed to the loaded map's merge. The
                            // loaded map then replaces it as the current cache, so entries held
                            // only in memory are not lost.
                            if (map != cache && cache != null) {
                                map.merge(cache);
                            }

                            cache = map;
                            // Registered under the current file name, not the loaded one, so later
                            // saves of currentFileName write the merged content.
                            registerCache(currentFileName, cache);

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The old file is deleted in the background and the
                            // callback ignores the result.
                            File file = getFileStreamPath(name);
                            final String path = file.getAbsolutePath();

                            if (file.exists()) {
                                new FileDeleter(new FileDeleter.DeleteCallback() {
                                    @Override
                                    public void onDeleteResult(boolean success) {}
                                }).execute(path);
                            }

                            // After this flag is set, loadFileIfNeeded returns early for this name
                            // and no merge load starts for it again.
                            markNotFound(AudioCacheService.this, name);

                            if (name != null && name.length() > 0 &&
                                    cacheInstances != null) {
                                // Removes the old name from the registry, so getCache(name) no
                                // longer returns the map that now belongs to currentFileName.
                                cacheInstances.remove(name);
                            }

                            merged = true;
                        }
                    }

                    if (merged) {
                        // Bumping lastChangeTime makes isModified true, so the next saveIfChanged
                        // persists the merged result.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(name);
                    }

                    return;
                }

                // A plain load is applied only if its file is still the current one. A result for
                // a file that was switched away from is dropped without a broadcast.
                if (name.equals(currentFileName)) {
                    // With merge true, selectFile adopts the map registered under name and merges
                    // the in-memory entries into it. If no map is registered, it installs a fresh
                    // empty map and starts another load.
                    selectFile(name, true);

                    if (name.equals(queuedFileName)) {
                        queuedFileName = "";
                    }

                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(name);

                    // Cleared last, after the broadcast, so a loadFile call for the same name made
                    // from a LOADED listener is still skipped by loadFile's duplicate check.
                    loadingFileName = "";
                }

                return;
            }

            // Only the load in progress can be reported as cancelled; stale cancellations for
            // other names are ignored.
            if (LOADER_ACTION_CANCELLED.equals(action)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);

                if (name != null && name.equals(loadingFileName)) {
                    broadcastCancelled(name);
                    loadingFileName = "";
                }

                return;
            }

            // A missing file in a merge load is flagged, so it is not retried, and gives no error.
            // For a plain load of the file in progress, clients get the generic error broadcast.
            if (LOADER_ACTION_FILE_NOT_FOUND.equals(action)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);

                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, name);
                    return;
                }

                if (name != null && name.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }

                return;
            }

            if (LOADER_ACTION_ERROR.equals(action)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);

                // A failed merge load is silent and, unlike a missing file, is not flagged, so a
                // later loadFileIfNeeded call can try again.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    return;
                }

                if (name != null && name.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }

                return;
            }
        }
    }

    /**
     * Receives results from AudioCacheUpdater, which the downloader receiver starts to record
     * downloads belonging to another cache file. The key here is the download URI passed as
     * EXTRA_KEY.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (UPDATER_ACTION_SAVED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);

                if (key == null || key.length() == 0) {
                    return;
                }

                String path = intent.getStringExtra(EXTRA_PATH);
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                // The autoplay PendingIntent is fired before any bookkeeping. If its creator has
                // cancelled it, the exception is swallowed and processing continues.
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra(
                            EXTRA_AUTOPLAY_INTENT);

                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ex) {
                            // no action
                        }
                    }
                }

                // A key that is not pending here never took a foreground slot from this service.
                // It is only re-announced, and activeDownloads stays as it is.
                if (!isPending(key)) {
                    broadcastDownloaded(key, path);
                    return;
                }

                // The set is nulled once it is empty. isPending and addPendingDownload both handle
                // null, and a null set marks the state with no downloads outstanding.
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);

                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }

                broadcastDownloaded(key, path);
                // Gives back the slot taken in download(). Clamping at zero keeps extra end events
                // from driving the count negative. Reaching zero triggers the save check and
                // removes the notification.
                activeDownloads--;

                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }

                return;
            }

            if (UPDATER_ACTION_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);

                // Cancellations of keys this service is not tracking are ignored; no broadcast is
                // sent to clients in either case.
                if (key == null || key.length() == 0 || !isPending(key)) {
                    return;
                }

                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);

                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }

                activeDownloads--;

                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }

                return;
            }

            if (UPDATER_ACTION_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);

                // Same slot bookkeeping as for cancellation. Clients get no error broadcast from
                // this branch.
                if (key == null || key.length() == 0 || !isPending(key)) {
                    return;
                }

                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);

                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }

                activeDownloads--;

                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. inCurrCache is true when the download was requested for the
     * file that is current now. Events for another file still update the current map when that map
     * already holds the key. Downloads of another file are otherwise passed on to the updater
     * service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // A missing EXTRA_AUDIO_CACHE_FILENAME makes inCurrCache false; equals on the current
            // name would not accept null.
            boolean inCurrCache = filename != null && filename.equals(currentFileName);

            if (DOWNLOADER_ACTION_DOWNLOADING.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);

                if (key == null || key.length() == 0) {
                    return;
                }

                // Drops events that belong neither to the current file nor to a key the current
                // map already knows.
                if (!inCurrCache && !cache.hasItem(key)) {
                    return;
                }

                String path = intent.getStringExtra(EXTRA_TO_PATH);

                cache.setItemState(key, CacheState.DOWNLOADING);
                // pendingDownloads is a set, so re-adding a key that download() already added
                // changes nothing. activeDownloads is not touched here, because the slot was taken
                // when download() went foreground.
                addPendingDownload(key);

                broadcastDownloading(key, path);
            }

            if (DOWNLOADER_ACTION_DOWNLOADED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);

                if (key == null || key.length() == 0) {
                    return;
                }

                // The current map records the file as cached and downloaded only when the download
                // concerns it; the autoplay intent is sent only in this case.
                if (inCurrCache || cache.hasItem(key)) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);

                    cache.setInCache(key, true);
                    cache.setItemState(key, CacheState.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                EXTRA_AUTOPLAY_INTENT);

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // no action
                            }
                        }
                    }

                    // Captured before the key is removed below, because after the removal
                    // isPending would report false and the slot would never be given back.
                    boolean pending = inCurrCache || isPending(key);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Sent even when the key was not pending, so listeners hear of every completed
                    // download that the current map tracks.
                    broadcastDownloaded(key, path);

                    if (pending) {
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // Downloads for another cache file are recorded by the updater service
                if (!inCurrCache) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);

                    // Both the target cache file name and the saved path are needed to record the
                    // download elsewhere; without them nothing is forwarded.
                    if (filename != null && filename.length() > 0 &&
                            path != null && path.length() > 0) {
                        Intent updaterIntent = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null,
                                getApplicationContext(), AudioCacheUpdater.class);

                        // All downloader extras, including any autoplay values, are copied first,
                        // then the updater's own keys are added under EXTRA_KEY and EXTRA_PATH.
                        updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                        updaterIntent.putExtra(EXTRA_KEY, key);
                        updaterIntent.putExtra(EXTRA_PATH, path);

                        // On Android O and later, startForegroundService obliges the started
                        // service to call startForeground soon after it starts.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }

                return;
            }

            if (DOWNLOADER_ACTION_PROGRESS.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);

                if (key == null || key.length() == 0) {
                    return;
                }

                if (!inCurrCache && !cache.hasItem(key)) {
                    return;
                }

                // Both counts default to 0 when the downloader omits them.
                long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                String path = intent.getStringExtra(EXTRA_TO_PATH);
                String shownName = "";

                // Only the last path segment is shown. For example, "/files/audio/wren.mp3" yields
                // "wren.mp3". Backslash is tried when no slash is present, and a path with neither
                // separator is shown whole.
                if (path != null) {
                    shownName = path;
                    int ix = shownName.lastIndexOf('/');

                    if (ix < 0) {
                        ix = shownName.lastIndexOf('\\');
                    }

                    if (ix >= 0) {
                        shownName = shownName.substring(ix + 1);
                    }
                }

                // The shared builder is reused, so this content text stays on the notification
                // until another call replaces it. The byte counts are narrowed to int for the
                // progress bar.
                Notification notification = getNotificationBuilder().
                        setContentText(shownName).
                        setProgress((int) total, (int) progress, false).
                        build();

                // Uses the same id as startForeground, so this replaces the foreground
                // notification instead of adding a second one.
                notificationManager.notify(R.id.audio_download_notification, notification);

                return;
            }

            if (DOWNLOADER_ACTION_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);

                if (key == null || key.length() == 0) {
                    return;
                }

                // A pending key of another cache file still gives back its foreground slot below.
                if (!inCurrCache && !cache.hasItem(key) && !isPending(key)) {
                    return;
                }

                // The CANCELLED state is written only into a map that is the download's own or
                // already holds the key.
                if (inCurrCache || cache.hasItem(key)) {
                    cache.setItemState(key, CacheState.CANCELLED);
                }

                // Gives a slot back for downloads of the current file and for tracked pending
                // keys, mirroring the DOWNLOADED branch.
                if (inCurrCache || isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

                return;
            }

            if (DOWNLOADER_ACTION_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);

                if (key == null || key.length() == 0) {
                    return;
                }

                if (!inCurrCache && !cache.hasItem(key) && !isPending(key)) {
                    return;
                }

                if (inCurrCache || cache.hasItem(key)) {
                    cache.setItemState(key, CacheState.ERROR);
                }
                // A downloader message is forwarded in the EXTRA_FILE extra of ACTION_ERROR.
                // Without one, broadcastError sends the same action with an empty EXTRA_FILE.
                final String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                if (error != null && error.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction(ACTION_ERROR);
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra(EXTRA_FILE, error);
                    localBroadcastManager.sendBroadcast(errorIntent);
                } else {
                    broadcastError();
                }

                if (inCurrCache || isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * The first six actions are commands for onStartCommand; START and SET_ITEM do no work there.
     * The rest are local broadcasts this service sends to its clients.
     */
    public static final String ACTION_START = "com.example.birdsongsringtones.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.example.birdsongsringtones.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.example.birdsongsringtones.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.example.birdsongsringtones.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.example.birdsongsringtones.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.example.birdsongsringtones.AudioCache.action.DELETE";
    public static final String ACTION_SAVED = "com.example.birdsongsringtones.AudioCache.broadcast.SAVED";
    public static final String ACTION_LOADED = "com.example.birdsongsringtones.AudioCache.broadcast.LOADED";
    public static final String ACTION_STATUS_CHANGE = "com.example.birdsongsringtones.AudioCache.broadcast.STATUS_CHANGE";
    public static final String ACTION_ALREADY_IN_CACHE = "com.example.birdsongsringtones.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String ACTION_DELETED = "com.example.birdsongsringtones.AudioCache.broadcast.DELETED";
    public static final String ACTION_DOWNLOADED = "com.example.birdsongsringtones.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_DOWNLOADING = "com.example.birdsongsringtones.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_CANCELLED = "com.example.birdsongsringtones.AudioCache.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "com.example.birdsongsringtones.AudioCache.broadcast.ERROR";
    /**
     * Extra keys shared with the helper services and with clients. The private ones are used only
     * between this service and its helpers.
     */
    public static final String EXTRA_FILENAME =
            "com.example.birdsongsringtones.extra.FILENAME";
    public static final String EXTRA_FROM_URI =
            "com.example.birdsongsringtones.extra.FROM_URI";
    public static final String EXTRA_TO_PATH =
            "com.example.birdsongsringtones.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE =
            "com.example.birdsongsringtones.extra.ERROR_MESSAGE";
    public static final String EXTRA_OVERWRITE =
            "com.example.birdsongsringtones.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY =
            "com.example.birdsongsringtones.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT =
            "com.example.birdsongsringtones.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_STATUS =
            "com.example.birdsongsringtones.extra.STATUS";
    private static final String EXTRA_ONLY_IF_CHANGED =
            "com.example.birdsongsringtones.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_MERGE_AND_DELETE =
            "com.example.birdsongsringtones.extra.MERGE_AND_DELETE";
    private static final String EXTRA_FILE =
            "com.example.birdsongsringtones.extra.FILE";
    private static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.example.birdsongsringtones.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY =
            "com.example.birdsongsringtones.extra.KEY";
    private static final String EXTRA_PATH =
            "com.example.birdsongsringtones.extra.PATH";
    private static final String EXTRA_PROGRESS_BYTES =
            "com.example.birdsongsringtones.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES =
            "com.example.birdsongsringtones.extra.TOTAL_BYTES";
    private static final String EXTRA_ACCEPT_HEADER =
            "com.example.birdsongsringtones.extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP =
            "com.example.birdsongsringtones.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.example.birdsongsringtones.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Channel id used by the notification builder; the channel itself is created in onCreate on
     * Android O and later.
     */
    private static final String CHANNEL_AUDIO_CACHE = "audio_cache";

    /**
     * Actions of the helper services. CANCEL and SET_DOWNLOADED are commands sent to them; the
     * broadcast actions are what the inner receivers listen for.
     */
    private static final String DOWNLOADER_ACTION_CANCEL =
            "com.example.birdsongsringtones.FileDownloader.action.CANCEL";
    private static final String DOWNLOADER_ACTION_DOWNLOADED =
            "com.example.birdsongsringtones.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_ACTION_DOWNLOADING =
            "com.example.birdsongsringtones.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_ACTION_PROGRESS =
            "com.example.birdsongsringtones.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_ACTION_CANCELLED =
            "com.example.birdsongsringtones.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_ACTION_ERROR =
            "com.example.birdsongsringtones.FileDownloader.broadcast.ERROR";
    private static final String SAVER_ACTION_SAVED =
            "com.example.birdsongsringtones.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_ACTION_CANCELLED =
            "com.example.birdsongsringtones.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_ACTION_ERROR =
            "com.example.birdsongsringtones.AudioCacheSaver.broadcast.ERROR";
    private static final String LOADER_ACTION_LOADED =
            "com.example.birdsongsringtones.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_ACTION_FILE_NOT_FOUND =
            "com.example.birdsongsringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_ACTION_CANCELLED =
            "com.example.birdsongsringtones.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_ACTION_ERROR =
            "com.example.birdsongsringtones.AudioCacheLoader.broadcast.ERROR";
    private static final String UPDATER_ACTION_SET_DOWNLOADED =
            "com.example.birdsongsringtones.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String UPDATER_ACTION_SAVED =
            "com.example.birdsongsringtones.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_ACTION_CANCELLED =
            "com.example.birdsongsringtones.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_ACTION_ERROR =
            "com.example.birdsongsringtones.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Passed as the first constructor argument to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Optional extra recipient of status changes; statusListener forwards to it only when it is
     * non-null.
     */
    private CacheStatusListener listener;
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of foreground slots in use. Only showForeground raises it; the receivers and
     * endForeground lower it and clamp it at zero.
     */
    private int activeDownloads;
    /**
     * An empty string means no file is selected yet; changeFile treats that case as the first
     * selection.
     */
    private String currentFileName = "";
    private String queuedFileName = "";
    /**
     * Name of the save in progress, or empty. It is null until onCreate sets it to empty;
     * startSaver calls equals on its argument, so null is accepted here.
     */
    private String savingFileName;
    /**
     * Name of the plain load in progress, or empty. loadFile uses it to skip duplicate requests,
     * and the loader receiver uses it to match results.
     */
    private String loadingFileName;
    /**
     * Set from statusListener and after loads and merges; isModified compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Advanced only by the saver receiver on success, and then to saveStartTime rather than to the
     * time of completion.
     */
    private long lastSaveTime;
    /**
     * Stamped by startSaver when it hands the file to the saver service.
     */
    private long saveStartTime;
    /**
     * URIs of downloads that hold a foreground slot. It is null when no download is outstanding.
     */
    private Set<String> pendingDownloads;

    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(key);
    }

    /**
     * Sent by download() when the file is already cached and no overwrite was asked for.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty EXTRA_FILE, used when no file or message is available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the message and the file separately, unlike the downloader error path, which puts
     * the message into EXTRA_FILE.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The state travels as its enum name, so a receiver can restore it with CacheState.valueOf.
     */
    private void broadcastStatusChange(String uri, CacheState state) {
        Intent intent = new Intent();
        intent.setAction(ACTION_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, state.name());
        intent.putExtra(EXTRA_FILE, uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, and for names
     * with no map.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() == 0 || cacheInstances == null) {
            return null;
        }

        return cacheInstances.get(filename);
    }

    /**
     * Built once and then reused, so later setContentText calls change the shared builder and
     * every notification built from it afterwards.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), CHANNEL_AUDIO_CACHE).
                    setContentTitle(getString(R.string.status_downloading)).
                    setCategory(Notification.CATEGORY_SERVICE).
                    setSmallIcon(android.R.drawable.stat_sys_download).
                    setTicker("").
                    setOnlyAlertOnce(true).
                    setOngoing(true).
                    setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Strictly greater. With a change at 1500 and a save started at 1200, a successful save sets
     * lastSaveTime to 1200, 1500 > 1200 still holds, and the change is saved again later.
     */
    private boolean isModified() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * False for a null key or while no download is pending.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null &&
                pendingDownloads.contains(key);
    }

    /**
     * The flag is written with apply, which commits asynchronously. Null or empty names are not
     * recorded.
     */
    private static void markNotFound(Context context, String name) {
        if (name == null || name.length() == 0) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(PREF_AUDIO_CACHE, Context.MODE_PRIVATE);

        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        if (editor == null) {
            return;
        }

        editor.putBoolean(PREFIX_NOT_FOUND + name, true);
        editor.apply();
    }

    /**
     * Passing a null map removes the entry, because ConcurrentHashMap does not accept null values.
     * Empty names are never registered.
     */
    public static void registerCache(String name, AudioCacheMap cache) {
        if (name == null || name.length() == 0) {
            return;
        }

        if (cacheInstances == null) {
            cacheInstances = new ConcurrentHashMap<>();
        }

        if (cacheInstances == null) {
            return;
        }

        if (cache != null) {
            cacheInstances.put(name, cache);
        } else {
            cacheInstances.remove(name);
        }
    }

    /**
     * Always saves the current map, under whichever file name is given.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Given to every map the service adopts. It reports deletions made inside the map as DELETED
     * broadcasts or as error messages.
     */
    private AudioCacheMap.DeleteListener deleteListener =
            new AudioCacheMap.DeleteListener() {
                @Override
                public void onDeleted(String uri, String path, boolean success) {
                    if (success) {
                        broadcastDeleted(uri, path);
                    } else {
                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    /**
     * Runs when the instance is constructed, before onCreate. onCreate replaces this map only if
     * it is AudioCacheMap.EMPTY_CACHE.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Each status change stamps lastChangeTime, which marks the cache modified for the next
     * saveIfChanged, then broadcasts the change and forwards it.
     */
    private CacheStatusListener statusListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(uri, state);

            if (listener != null) {
                listener.onStatusChanged(uri, state);
            }
        }
    };

    /**
     * Only QUEUED or DOWNLOADING items can be cancelled; any other state returns quietly. The
     * cancellation is sent to FileDownloader with the current cache file name and a timestamp. The
     * CANCELLED broadcast that follows is what releases the foreground slot.
     */
    @Override
    public final void cancelDownload(String uri) {
        if (cache == null || uri == null || uri.length() == 0) {
            return;
        }

        CacheState state = cache.getItemState(uri);

        if (state != CacheState.QUEUED && state != CacheState.DOWNLOADING) {
            return;
        }

        Intent intent = new Intent(DOWNLOADER_ACTION_CANCEL, null,
                getApplicationContext(), FileDownloader.class);

        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);

        startService(intent);
    }

    /**
     * newFileName must not be null. Selecting the same file does nothing. The first selection,
     * when no file is current, carries the in-memory entries into the chosen file. Otherwise the
     * current map is registered and saved under its own name before switching without a merge.
     */
    @Override
    public final void changeFile(String newFileName) {
        if (newFileName.length() <= 0) {
            return;
        }

        if (cache != null) {
            if (newFileName.equals(currentFileName)) {
                return;
            }

            if (currentFileName == null || currentFileName.length() <= 0) {
                selectFile(newFileName, true);

                return;
            }

            registerCache(currentFileName, cache);
            saveCache(currentFileName);
        }

        selectFile(newFileName, false);
    }

    /**
     * Returns true once the deletion has started or the entry has been reset, before the
     * background delete finishes; its failure is reported only by broadcast. Returns false when no
     * cache is set, when the network is unavailable, or when the URI is not cached.
     */
    @Override
    public final boolean deleteCachedFile(String uri) {
        if (cache == null || uri == null || uri.length() == 0) {
            return false;
        }

        if (!NetworkUtil.isAvailable()) {
            return false;
        }

        if (!cache.isInCache(uri)) {
            return false;
        }

        final String path = cache.getFilePath(uri);

        // With no recorded path, nothing changes, but true is still returned.
        if (path != null && path.length() > 0) {
            File file = new File(path);

            if (file.exists()) {
                new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onDeleteResult(boolean success) {
                        if (success) {
                            cache.setInCache(uri, false);
                            cache.setItemState(uri, CacheState.READY);
                            broadcastDeleted(uri, path);
                        } else {
                            broadcastErrorMessage(uri, getString(
                                    R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else {
                // When the file is already gone, the entry is reset at once and no DELETED
                // broadcast is sent.
                cache.setInCache(uri, false);
                cache.setItemState(uri, CacheState.READY);
            }
        }

        return true;
    }

    @Override
    public final boolean download(String uri, boolean overwrite, boolean autoplay,
                                  PendingIntent autoplayIntent) {
        // A pending URI returns true before showForeground, so a repeated request takes no second
        // slot.
        if (isPending(uri)) {
            return true;
        }

        Notification notification = getNotificationBuilder().
                setContentText("").
                build();

        // The service goes foreground before validation, so every early return below gives the
        // activeDownloads slot back through endForeground.
        showForeground(notification);

        if (cache == null) {
            return endForeground(false);
        }

        if (uri == null || uri.length() <= 0) {
            return endForeground(false);
        }

        // When overwrite is false and the recorded file still exists, the item is marked READY and
        // announced, and no download starts.
        if (!overwrite && cache.isInCache(uri)) {
            String filepath = cache.getFilePath(uri);

            if (new File(filepath).exists()) {
                cache.setItemState(uri, CacheState.READY);
                broadcastAlreadyInCache(uri, filepath);

                return endForeground(true);
            }
        }

        if (!NetworkUtil.isAvailable()) {
            return endForeground(false);
        }

        // Marked QUEUED before dispatch, so cancelDownload already accepts it while the downloader
        // starts.
        cache.setItemState(uri, CacheState.QUEUED);

        final String filepath = cache.getDirectory();
        File dir = new File(filepath);

        // The result of mkdirs is ignored; a directory that already exists is fine.
        dir.mkdirs();
        String fileName = cache.generateFilePath(uri);

        // The generated path is stored in the map first and read back for EXTRA_TO_PATH, so the
        // map and the downloader use the same target.
        cache.setFilePath(uri, fileName);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(uri));
        intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

        if (autoplayIntent != null) {
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }

        intent.putExtra(EXTRA_OVERWRITE, false);

        ArrayList<String> unaccepted = new ArrayList<>();
        unaccepted.add("text/html");
        intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unaccepted);

        startService(intent);
        // The key is added after the service start. Until the DOWNLOADED, CANCELLED or ERROR
        // broadcast removes it, further download calls for this URI return at the top.
        addPendingDownload(uri);

        return true;
    }

    /**
     * Plain download without overwrite or autoplay.
     */
    public final boolean downloadFile(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * These delegating accessors return false, an empty string or CacheItem.empty() while no cache
     * is set, as after onDestroy.
     */
    @Override
    public final boolean hasItem(String uri) {
        return cache != null && cache.hasItem(uri);
    }

    @Override
    public final void setInCache(String uri, boolean inCache) {
        if (cache != null) {
            cache.setInCache(uri, inCache);
        }
    }

    @Override
    public final void setItemState(String uri, CacheState state) {
        if (cache != null) {
            cache.setItemState(uri, state);
        }
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    @Override
    public final void setProgressState(String uri, int progress, CacheState state) {
        if (cache != null) {
            cache.setProgressState(uri, progress, state);
        }
    }

    @Override
    public final boolean isInCache(String uri) {
        return cache != null && cache.isInCache(uri);
    }

    @Override
    public final String getCacheDirectory() {
        return cache != null? cache.getDirectory() : "";
    }

    public final CacheItem getItem(String uri) {
        return cache != null? cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final String getFilePath(String uri) {
        return cache != null? cache.getFilePath(uri) : "";
    }

    @Override
    public final String getFileName(String uri) {
        return cache != null? cache.getFileName(uri) : "";
    }

    /**
     * The file name must not be null. Starts a merge load unless the name is flagged as not found
     * or is already the current file. The loader receiver merges the result into the current cache
     * and deletes the file.
     */
    @Override
    public final void loadFileIfNeeded(String filename) {
        if (filename.length() == 0) {
            return;
        }

        boolean notFound = false;
        SharedPreferences prefs = getSharedPreferences(PREF_AUDIO_CACHE, Context.MODE_PRIVATE);

        if (prefs != null) {
            notFound = prefs.getBoolean(PREFIX_NOT_FOUND + filename, false);
        }

        if (notFound) {
            return;
        }

        if (filename.equals(currentFileName)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
        startService(intent);
    }

    /**
     * Adopts the registered map for filename if there is one; with merge true, the current
     * in-memory map is merged into it first. If none is registered, a fresh map is registered and
     * a plain load fills it later. currentFileName is updated in both cases.
     */
    private void selectFile(String filename, boolean merge) {
        final AudioCacheMap registeredCache = getCache(filename);

        if (registeredCache == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cache.statusListener = statusListener;

            registerCache(filename, cache);
            loadFile(filename);
        } else {
            registeredCache.deleteListener = deleteListener;
            registeredCache.statusListener = statusListener;

            if (merge && cache != null && registeredCache != cache) {
                registeredCache.merge(cache);
            }

            cache = registeredCache;
        }

        currentFileName = filename;
    }

    /**
     * Called when the last foreground slot is released and in onDestroy; it saves only the current
     * file.
     */
    private void saveIfChanged() {
        if (!isModified()) {
            return;
        }

        // lastSaveTime is only updated when the saver reports success.
        startSaver(currentFileName, cache);
    }

    /**
     * Every call must be balanced by one decrement, in a receiver or in endForeground. Otherwise
     * the notification stays up.
     */
    private void showForeground(Notification notification) {
        // The slot is counted before startForeground, so the matching decrement always has a count
        // to lower.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Gives back the slot that showForeground took, as the receivers do when a download ends.
     */
    private boolean endForeground(boolean result) {
        activeDownloads--;

        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }

        return result;
    }

    /**
     * Skipped for an empty name, a null map, or a save of the same file already in progress. A
     * save of a different file replaces savingFileName, so the saver receiver then ignores results
     * for the earlier file.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() == 0) {
            return;
        }

        if (cache == null) {
            return;
        }

        if (filename.equals(savingFileName)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The saver receives only the file name, so the map is registered under that name before
        // the saver starts.
        registerCache(filename, cache);
        intent.putExtra(EXTRA_FILENAME, filename);
        savingFileName = filename;
        // Stamped before the service starts, so changes made during the save count as newer than
        // the save.
        saveStartTime = System.currentTimeMillis();

        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Skips empty names and a second request for the file already loading. The load's result comes
     * back to the loader receiver as a broadcast.
     */
    final void loadFile(String filename) {
        if (filename == null || filename.length() == 0) {
            return;
        }

        if (filename.equals(loadingFileName)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        loadingFileName = filename;

        startService(intent);

        // A load of the queued file satisfies the queue, so it is cleared.
        if (filename.equals(queuedFileName)) {
            queuedFileName = "";
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on. Low importance keeps the download
        // notification silent, and it is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_AUDIO_CACHE,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Normally the field initializer has already set a map; only EMPTY_CACHE is replaced here.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }

        // Attached here because the field initializer passes only the delete listener.
        cache.statusListener = statusListener;

        // Each receiver is registered once through LocalBroadcastManager, so it sees only
        // broadcasts sent in this process. The filters require CATEGORY_DEFAULT, which the senders
        // must add.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    DOWNLOADER_ACTION_DOWNLOADED);
            filter.addAction(DOWNLOADER_ACTION_DOWNLOADING);
            filter.addAction(DOWNLOADER_ACTION_PROGRESS);
            filter.addAction(DOWNLOADER_ACTION_CANCELLED);
            filter.addAction(DOWNLOADER_ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    SAVER_ACTION_SAVED);
            filter.addAction(SAVER_ACTION_CANCELLED);
            filter.addAction(SAVER_ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save or load in progress, so startSaver and loadFile accept their
                // first requests.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    LOADER_ACTION_LOADED);
            filter.addAction(LOADER_ACTION_FILE_NOT_FOUND);
            filter.addAction(LOADER_ACTION_CANCELLED);
            filter.addAction(LOADER_ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    UPDATER_ACTION_SAVED);
            filter.addAction(UPDATER_ACTION_CANCELLED);
            filter.addAction(UPDATER_ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so no helper result arrives during teardown.
        // Because of this, the save started below is never confirmed and lastSaveTime is not
        // advanced.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // The listeners are detached, so a map kept in the static registry no longer calls back
        // into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        // With the cache null, the accessors return their neutral values and the command methods
        // return early.
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must not be null. With START_NOT_STICKY, the system does not
        // restart the service with a null intent after killing it.
        String action = intent.getAction();

        if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Falls back to the current file. If both are empty, startSaver rejects the empty name
            // and nothing is saved.
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }

            boolean onlyIfChanged = intent.getBooleanExtra(
                    EXTRA_ONLY_IF_CHANGED, false);

            // With EXTRA_ONLY_IF_CHANGED set, the save runs only while isModified is true.
            if (!onlyIfChanged || isModified()) {
                saveCache(filename);
            }

            return START_NOT_STICKY;
        }

        if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            if ((filename == null || filename.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }

            // With no name and no current file, loadFile receives null or empty and returns
            // without starting a load.
            loadFile(filename);

            return START_NOT_STICKY;
        }

        if (action.equals(ACTION_SET_ITEM)) {
            return START_NOT_STICKY;
        }

        if (action.equals(ACTION_DOWNLOAD)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            // The boolean result is ignored. Clients learn the outcome from the DOWNLOADING,
            // DOWNLOADED, ALREADY_IN_CACHE or error broadcasts.
            download(uri, overwrite, autoplay, autoplayIntent);

            return START_NOT_STICKY;
        }

        if (action.equals(ACTION_DELETE)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(uri);

            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again later.
        return true;
    }
}
