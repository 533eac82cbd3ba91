/*
 * Runs playlist work on the IntentService worker thread: each queued intent loads a playlist from
 * a file, expands the current playlist with tracks from string-array resources, or saves it, and
 * local broadcasts announce the outcome. The static loadedPlaylist carries results between
 * requests and service instances, so a load or expand sets what a later expand or save uses. Each
 * step records a PlaylistStatus in a field and in shared preferences, where the static helpers
 * read it. Cancel intents skip the queue in onStartCommand, setting volatile flags and cancelling
 * the current Loader or Expander, which the worker checks after each long step.
 */
package com.dorsavex.birdsongsringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1625554661_512aacaf82_PlaylistManager extends IntentService {

    /**
     * Prefix for the actions and broadcasts, and also the name of the shared preferences file that
     * holds the status.
     */
    private static final String SERVICE_ID = "com.dorsavex.birdsongsringtones.Audioplayer_1625554661_512aacaf82.PlaylistManager.";
    private static final String PREF_STATUS_KEY = "STATUS";

    private static final String ACTION_LOAD = SERVICE_ID + "action.LOAD";
    private static final String ACTION_CANCEL = SERVICE_ID + "action.CANCEL";
    private static final String ACTION_SAVE = SERVICE_ID + "action.SAVE";
    private static final String ACTION_EXPAND = SERVICE_ID + "action.EXPAND";

    private static final String BROADCAST_ID = SERVICE_ID + "broadcast.";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ID + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ID + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ID + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ID + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = BROADCAST_ID + "ERROR";

    /**
     * Extras use their own prefix, distinct from SERVICE_ID.
     */
    private static final String EXTRA_ID = "com.dorsavex.birdsongsringtones.PlaylistManager.extra.";
    public static final String EXTRA_FILES_RES_ID = EXTRA_ID + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_ID + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_ID + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_ID + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = EXTRA_ID + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_ID + "PLAYLIST_ID";
    public static final String EXTRA_FILENAME = EXTRA_ID + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_ID + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_ID + "SAVE_AFTER_EXPANDING";

    /**
     * 86,400,000 ms, the maximum file age used when a load intent carries no age extra.
     */
    private final long DAY_MILLISECS = 24L * 60 * 60 * 1000;

    private LocalBroadcastManager broadcastManager;
    /**
     * The volatile fields are written on the worker thread and read on the main thread by
     * onStartCommand and onDestroy.
     */
    private volatile Playlist.Loader loader;
    /**
     * Static so the playlist outlives this service instance, which stops once its queue is empty.
     */
    private static Playlist loadedPlaylist;
    private volatile Playlist.Expander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1625554661_512aacaf82_PlaylistManager() {
        super("Audioplayer_1625554661_512aacaf82_PlaylistManager");
    }

    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, so any existing file is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1625554661_512aacaf82_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, files older than one day are treated as stale.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_MILLISECS);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Checked after loading because a cancel can arrive through onStartCommand on another
            // thread while the file is read.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                broadcastPlaylistLoaded(playlist, filename);
                return;
            }
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status here is the one loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
            // still LOADING when the loader failed without an exception.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;
            // Read once into a local so the whole expansion works on one playlist even if
            // setLoadedPlaylist replaces the shared field meanwhile.
            Playlist inputPlaylist = loadedPlaylist;
            if (inputPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = inputPlaylist.id;
            // Each id must name a string-array resource; 0 is what an absent extra yields.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs both a non-empty filename and the save-after-expanding flag; a null
            // filename passes this test, and savePlaylist then reports ERROR_SAVING.
            boolean callerWantsToSave = !"".equals(filename);
            boolean savePlaylist = callerWantsToSave && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, inputPlaylist.id);
            } else if (inputPlaylist != null) {
                Resources resources = getResources();
                if (resources == null) {
                    playlist = null;
                } else {
                    // Kept in a field so a cancel on the main thread can reach the running
                    // expander.
                    expander = new Playlist.Expander(inputPlaylist.id, inputPlaylist.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The playlist's own tracks are set on the expander before addTracks adds
                        // the resource arrays to them.
                        expander.tracks = inputPlaylist.tracks;
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Checked after building because cancel() can be called from onStartCommand or
            // onDestroy while tracks are added.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // The expanded playlist goes to AudioService; broadcastPlaylistExpanded then makes
                // it the loaded playlist, so a following save writes it.
                AudioService.onPlaylistExpanded(playlist);
                broadcastPlaylistExpanded(playlist);
                if (savePlaylist) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever the last load, expand or setLoadedPlaylist stored; if nothing is
            // stored, savePlaylist reports ERROR_SAVING.
            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand()
        }
    }

    /**
     * broadcastManager is set here because onCreate runs before any intent reaches onHandleIntent,
     * which broadcasts through it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader holds a save, which is left to finish instead of
        // being marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) { //cancel loading playlist if there's something happening
            loader.state = Playlist.Loader.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) { //cancel expanding playlist if there's something happening
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, whereas onHandleIntent
        // takes intents one at a time, so a cancel handled here can stop the running load or
        // expansion instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) { //stop loading/expansion immediately
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.Loader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on, so it is queued and later reaches the empty branch
        // in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    // Load playlist from file
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stored in the field before load starts so a concurrent cancel can mark this loader.
        loader = new Playlist.Loader();
        if (loader == null) return null;
        try {
            Playlist playlist = null;
            // The time is taken before reading, so a slow read does not add to the measured age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                return null;
            }
            // Example: with a limit of 86,400,000 and a file modified 172,800,000 ms ago, the age
            // exceeds the limit and the result is STALE; a modification time in the future gives a
            // negative age, which is also STALE.
            long ageMillisecs = now - loader.lastModified;
            if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.build(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService receives the playlist before the caller broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // The field is replaced by a loader wrapping the playlist for writing, so onDestroy and a
        // cancel see this save loader.
        loader = new Playlist.Loader(playlist);
        if (loader == null) return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Store playlist status in shared preferences
     */
    private void setStatus(PlaylistStatus status) {
        // The field serves this instance and its broadcasts; the preference lets other components
        // query the status through getStatus without a reference to the service.
        this.status = status;

        putStatus(PREF_STATUS_KEY, status);
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist == null) return;

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The shared playlist is replaced before sending, so receivers that call getLoadedPlaylist
        // get the expanded one.
        loadedPlaylist = expandedPlaylist;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistLoaded(Playlist loadedPlaylist, String filename) {
        if (loadedPlaylist == null) return;

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The parameter shadows the static field, so the qualifier is needed to store into the
        // shared field.
        this.loadedPlaylist = loadedPlaylist;
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the reason from the name of the last status set.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public static String getPrefix() {
        return SERVICE_ID;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored; a stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences statusPrefs = context.getSharedPreferences(SERVICE_ID, Context.MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains(PREF_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(statusPrefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Utility method to check if playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status, so the answer reflects the last value written, even by an
     * earlier run of the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void putStatus(String statusKey, PlaylistStatus status) {
        SharedPreferences statusPrefs = getSharedPreferences(SERVICE_ID, Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor editor = statusPrefs.edit();
            if (editor != null) {
                editor.putString(statusKey, status.name());
                // commit writes synchronously before returning, so the status is stored by the
                // time the next step or broadcast follows.
                editor.commit();
            }
        }
    }
}
