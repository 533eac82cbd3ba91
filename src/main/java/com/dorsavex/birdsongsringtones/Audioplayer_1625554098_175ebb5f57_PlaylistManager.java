/*
 * Runs playlist jobs (load from a file, expand with tracks from resources, save to a file) one at
 * a time on the IntentService worker thread, dispatching on the intent action in onHandleIntent.
 * Progress is reported twice: the status is persisted in a private SharedPreferences store, which
 * the static isLoading, isExpanding, isSaving and readStatus helpers read, and results go out as
 * local broadcasts carrying a status name, filename or playlist id. The static currentPlaylist is
 * shared state: a successful load or expand replaces it, and expand and save act on it, so one of
 * those or setPlaylist must run first. Cancel requests are handled on arrival in onStartCommand
 * through volatile flags that the worker thread checks.
 */
package com.dorsavex.birdsongsringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1625554098_175ebb5f57_PlaylistManager extends IntentService {
    private static final String ACTION_MYPREFIX = "com.dorsavex.birdsongsringtones.";
    private static final String ACTION_PREFIX = ACTION_MYPREFIX + "Audioplayer_1625554098_175ebb5f57.PlaylistManager.";
    // Name of the shared preferences store: the action prefix without its trailing dot.
    static final String STORE = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    static final String STATUS_KEY = "STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    // These intent extras are used to pass data packets between PlaylistManager and any class that needs access to
    // its data (e.g., via a broadcast receiver).
    private static final String PREFIX = ACTION_MYPREFIX + "PlaylistManager.";
    private final static String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    private final static String EXTRA_STATUS = PREFIX + "extra.STATUS";
    private final static String EXTRA_MAX_AGE_MILLISECS = PREFIX + "extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_FILES_RES_ID = PREFIX + "extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = PREFIX + "extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = PREFIX + "extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private final static String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private final static String INTENT_BROADCAST = ACTION_PREFIX + "broadcast";
    private final static String INTENT_BROADCAST_ERROR = INTENT_BROADCAST + ".ERROR";
    private final static String INTENT_BROADCAST_PLAYLIST_LOADED = INTENT_BROADCAST + ".PLAYLIST_LOADED";
    private final static String INTENT_BROADCAST_PLAYLIST_NOT_LOADED = INTENT_BROADCAST + ".PLAYLIST_NOT_LOADED";
    private final static String INTENT_BROADCAST_PLAYLIST_EXPANDED = INTENT_BROADCAST + ".PLAYLIST_EXPANDED";
    private final static String INTENT_BROADCAST_PLAYLIST_SAVED = INTENT_BROADCAST + ".PLAYLIST_SAVED";

    // The playlist most recently loaded or expanded by this service.
    private static Playlist currentPlaylist = null;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;
    private volatile boolean cancelled;
    private volatile Playlist.Loader playlistLoader;
    private volatile Playlist.Expander playlistExpander;

    public Audioplayer_1625554098_175ebb5f57_PlaylistManager() {
        super("Audioplayer_1625554098_175ebb5f57_PlaylistManager");
    }

    // Convenience method for constructing a load Intent
    static Intent buildLoadIntent(Context context, String filename){
        Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1625554098_175ebb5f57_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 switches off the staleness check in loadPlaylist, because that check runs
        // only when maxAgeMillisecs > 0, so a load built here accepts a file of any age.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the default age limit is one day.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // A null filename leaves the error broadcast without a filename extra, because
                // sendErrorBroadcast adds only non-null values.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
                else {
                    // Load the playlist from file.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Playlist loading has now finished either normally or abnormally.
                    if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null &&
                            playlistExpander.isCancelled()) {
                        // Cancellation outranks the result. If loadPlaylist already built a
                        // playlist, set FRESH and handed it to AudioService, the status is
                        // overwritten here and no loaded broadcast is sent, so currentPlaylist is
                        // not replaced.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                    else if (playlist != null) {
                        // The loaded-broadcast helper also stores the playlist in currentPlaylist,
                        // which makes it the target of later expand and save actions.
                        sendPlaylistLoadedBroadcast(filename, playlist);
                    }
                    else {
                        // The broadcast carries the status left by loadPlaylist: STALE, NOT_FOUND
                        // or ERROR_LOADING, or still LOADING when the loader reported failure or
                        // cancellation itself.
                        sendPlaylistNotLoadedBroadcast(filename);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static field once, so this branch works on a single playlist even if
                // setPlaylist replaces it meanwhile.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                // The old id is kept for the error broadcasts at the end of this branch.
                final String playlistId = oldPlaylist.id;
                Playlist newPlaylist = null;
                // All four extras are read as string-array resource ids, and each defaults to 0
                // when absent.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String newFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag set and a filename that is not empty. A null filename with
                // the flag set still reaches savePlaylist, which then reports ERROR_SAVING.
                final boolean save = !"".equals(newFilename) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);
                // If expanding a playlist, then create a new, expanded playlist.
                if (!cancelled) {
                    if (oldPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander is seeded with the old id and title, and the lines
                            // below copy the remaining metadata, so the expanded playlist keeps
                            // the old identity. Assigning the field lets onStartCommand and
                            // onDestroy cancel this expander.
                            playlistExpander = new Playlist.Expander(oldPlaylist.id, oldPlaylist.title);
                            if (playlistExpander != null) {
                                final String[] fileNames = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.description = oldPlaylist.description;
                                playlistExpander.url = oldPlaylist.url;
                                playlistExpander.author = oldPlaylist.author;
                                playlistExpander.imageUrl = oldPlaylist.imageUrl;
                                // The four resource arrays go to addTracks together, and build
                                // turns the expander's state into the new playlist.
                                newPlaylist = playlistExpander.addTracks(fileNames, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                }
                else {
                    // The cancel flag was already set before expansion began, so no expander is
                    // created in this run.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, oldPlaylist.id);
                }
                // Playlist expanding has now finished either normally or abnormally.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    // Expander cancellation, from onStartCommand or onDestroy, outranks the result
                    // even when a playlist was built.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
                else if (newPlaylist != null) {
                    // Order: the status is set first so it is persisted before AudioService is
                    // told and before the broadcast helper makes the new playlist current.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);
                    sendPlaylistExpandedBroadcast(newPlaylist);
                    // Save the playlist if saving is required.
                    if (save) {
                        // savePlaylist overwrites the EXPANDED status with SAVING, then SAVED or
                        // ERROR_SAVING.
                        savePlaylist(newPlaylist, newFilename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current. A null playlist or a null or empty filename
                // ends in ERROR_SAVING with an error broadcast.
                final Playlist oldPlaylist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(oldPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // No action required here.
            }
        }
    }

    /**
     * The field feeds the EXTRA_STATUS of later broadcasts, and the stored copy feeds readStatus,
     * so callers must set the status before sending a broadcast that should report it.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        storeStatus(STATUS_KEY, status);
    }

    @Override
    public void onDestroy(){
        // If executing a load operation, and it's not completed yet, then cancel the load operation.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() ||
                playlistLoader.isRunning())) {
            // savePlaylist reuses the playlistLoader field for saving, so the SAVING check keeps
            // an in-progress save from being marked cancelled. A load is cancelled by setting its
            // state directly.
            playlistLoader.state = Playlist.Loader.State.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    public static String getActionPrefix(){
        return ACTION_PREFIX;
    }

    /**
     * Installs the playlist that ACTION_EXPAND and ACTION_SAVE operate on, without going through a
     * load.
     */
    static void setPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    static Playlist getPlaylist(){
        return currentPlaylist;
    }

    /**
     * Use this static method to find out if a PlaylistManager instance is currently loading a playlist.
     */
    static boolean isLoading(ContextWrapper context){
        // Works from the persisted status alone, so no service instance is needed. EXPANDING
        // counts as loading too.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        // Returns true for SAVING and also for EXPANDING.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(ContextWrapper context){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences store = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        if (store != null && store.contains(STATUS_KEY)) {
            // A missing key gives UNKNOWN. storeStatus writes enum names, so valueOf round-trips
            // them, but any other string stored under this key would make valueOf throw
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(store.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void storeStatus(String key, PlaylistStatus value){
        final SharedPreferences store = getSharedPreferences(STORE, Context.MODE_PRIVATE);
        if (store != null) {
            final SharedPreferences.Editor editor = store.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new value is stored when setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * This method is invoked when the IntentService is created.
     */
    @Override
    public void onCreate(){
        super.onCreate();
        // Every send helper uses broadcaster, so none of them may run before onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Handles the cancel action as soon as it arrives, before it is queued for the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread while onHandleIntent runs on the worker, which is
                // why these fields are volatile. The flag is never reset in this class, so it
                // lasts for the life of this instance.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.Loader.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // The cancel intent is still passed to super below and gets queued, but
                // onHandleIntent does nothing for it.
                stopSelf();
            }
        }
        // The default IntentService handling queues the intent for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs){
        Playlist playlist = null;
        playlistLoader = new Playlist.Loader();
        if (playlistLoader != null) {
            long timestamp;
            try {
                // The time is taken before loading, so the file's age is measured from when the
                // load started.
                timestamp = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // On cancellation or failure the status stays as the caller set it (LOADING), and
                // null is returned.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // Loading was cancelled or failed, so no playlist is returned.
                } else {
                    long fileAgeMillisecs = timestamp - playlistLoader.lastModified;
                    // Example: a one-day limit of 86,400,000 ms and a file modified two days ago
                    // gives an age of 172,800,000, so the result is STALE and no playlist is
                    // returned. A negative age, from a modification time in the future, is also
                    // STALE.
                    if (maxAgeMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The status becomes FRESH only after build returns, and AudioService
                        // receives the same built instance.
                        playlist = playlistLoader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Let AudioService cache the playlist that this class just loaded.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void sendPlaylistLoadedBroadcast(String filename, Playlist playlist){
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(INTENT_BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, so receivers of this broadcast can read the
            // new playlist through getPlaylist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
        return;
    }

    private void sendPlaylistExpandedBroadcast(Playlist playlist){
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
        return;
    }

    private void sendPlaylistNotLoadedBroadcast(String filename){
        final Intent intent = new Intent();
        intent.setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why there is no playlist, such as STALE or NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
        return;
    }

    private void sendPlaylistSavedBroadcast(String filename){
        final Intent intent = new Intent();
        intent.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
        return;
    }

    private void sendErrorBroadcast(String filename, String playlistId){
        final Intent intent = new Intent();
        intent.setAction(INTENT_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so the caller's setStatus must come first. Filename and
        // id are added only when non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
        return;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // The error broadcast may carry no filename when the filename is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader wraps the playlist for writing and replaces the playlistLoader field. While
        // the status is SAVING, onDestroy leaves it alone, but onStartCommand's cancel still marks
        // it cancelled.
        playlistLoader = new Playlist.Loader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            // SAVED is set only after save returns without throwing, and the saved broadcast
            // follows it.
            setStatus(PlaylistStatus.SAVED);
            sendPlaylistSavedBroadcast(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }
}
