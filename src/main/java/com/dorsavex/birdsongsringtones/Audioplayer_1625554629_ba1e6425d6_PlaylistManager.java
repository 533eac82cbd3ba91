/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome through in-process local broadcasts. A load reads a playlist
 * file, can reject it when it is older than a maximum age, and stores the result in a static
 * current playlist. An expand builds a larger playlist from that current one plus string-array
 * resources, and can then save it. A save writes the current playlist to a file. Each step records
 * a PlaylistStatus both in a field and in private SharedPreferences, which the static query
 * helpers read back. A cancel intent is seen in onStartCommand on the main thread and sets flags
 * that the worker checks after each job.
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

public class Audioplayer_1625554629_ba1e6425d6_PlaylistManager extends IntentService
{
    /**
     * Intent actions.
     */
    private static final String ACTION_LOAD = "com.example.birdsongsringtones.Audioplayer_1625554629_ba1e6425d6.PlaylistManager" + ".action.LOAD";
    private static final String ACTION_EXPAND = "com.example.birdsongsringtones.Audioplayer_1625554629_ba1e6425d6.PlaylistManager" + ".action.EXPAND";
    private static final String ACTION_SAVE = "com.example.birdsongsringtones.Audioplayer_1625554629_ba1e6425d6.PlaylistManager" + ".action.SAVE";
    private static final String ACTION_CANCEL = "com.example.birdsongsringtones.Audioplayer_1625554629_ba1e6425d6.PlaylistManager" + ".action.CANCEL";

    private static final String EXTRA_PREFIX = "com.example.birdsongsringtones.PlaylistManager.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of 0 or less turns the age check off in loadPlaylist; a missing extra falls back to
     * DEFAULT_MAX_AGE_MILLISECS.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Receivers register for these actions with LocalBroadcastManager, so they only get them
     * inside this app's process.
     */
    private static final String BROADCAST_PREFIX = "com.example.birdsongsringtones.Audioplayer_1625554629_ba1e6425d6.PlaylistManager" + ".broadcast.";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Also used as the SharedPreferences file name where the single "STATUS" key is kept.
     */
    private static final String PREFS_NAME = "com.example.birdsongsringtones.Audioplayer_1625554629_ba1e6425d6.PlaylistManager";

    public static String getPrefix()
    {
        return PREFS_NAME + ".";
    }

    /**
     * Mirrors the last value written to preferences, so broadcasts can include the current status
     * without reading the file back.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives this service instance, which the system destroys when its
     * queue is empty; expand and save read it, so a load or setCurrentPlaylist must run first.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read by the worker; volatile makes the
     * change visible across the two threads.
     */
    private volatile boolean cancelled;
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;
    private LocalBroadcastManager broadcaster;

    /**
     * Creates the service with a named worker thread.
     */
    public Audioplayer_1625554629_ba1e6425d6_PlaylistManager()
    {
        super(Audioplayer_1625554629_ba1e6425d6_PlaylistManager.class.getSimpleName());
    }

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms; this fits in an int before being widened to long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1 day

    /**
     * Create an intent to load a playlist.
     * @param context    The context to use.
     * @param fileName   The playlist file to load.
     * @return An intent for loading the playlist, with no maximum age.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1625554629_ba1e6425d6_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // An age of 0 means createLoadIntent loads regardless of how old the file is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or not a playlist;
     * status is set in the stale, missing and error cases so callers can report why.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        loader = new Playlist.Loader();
        if (loader != null)
        {
            try
            {
                // The time is taken before the load, so a slow read does not add to the measured
                // age.
                long start = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Worked case with the default limit: a file last modified two days before
                    // start gives age 172,800,000 > 86,400,000, so STALE. A timestamp after start
                    // gives a negative age, which is also treated as stale.
                    long age = start - loader.lastModified;
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.build(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before the LOADED broadcast goes out
                    // in onHandleIntent.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the same preferences file that saveStatus writes, so other components can query
        // the worker's progress.
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader left over from savePlaylist is not marked cancelled while the status is SAVING,
        // so an in-progress save is not cut short.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
        {
            loader.state = Playlist.Loader.State.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker is still busy with an earlier job.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.Loader.State.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // The cancel intent is still passed to super, so it is queued and reaches
                // onHandleIntent, where it does nothing.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The IntentService calls this method from the default worker thread with the intent that
     * started the service. When this method returns, IntentService stops the service, as
     * appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is written before any checks, so isLoadingOrExpanding reports true for
                // the whole job.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // An empty or absent file name ends the job with ERROR_LOADING and no NOT_LOADED
                // broadcast.
                if (fileName == null || "".equals(fileName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                // Cancellation is checked only after loadPlaylist returns, so a cancelled job
                // still broadcasts an error instead of LOADED, even if the file was read.
                if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // A null result covers the STALE, NOT_FOUND and ERROR_LOADING cases; the status in
                // the broadcast tells receivers which one it was.
                if (playlist == null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(broadcastIntent);
                    return;
                }
                if (playlist != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced only on success, so a failed load keeps the
                    // previous one.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept in a local because the error broadcasts below need it after the
                // expander has run.
                String playlistId = playlist.id;
                // The ids default to 0, which is not a valid resource, so getStringArray would
                // throw Resources.NotFoundException; callers must supply all four ids.
                int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean save = false;
                // A null file name passes this test, because "".equals(null) is false;
                // savePlaylist then reports ERROR_SAVING for it.
                if (!"".equals(fileName))
                {
                    save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                Playlist expandedPlaylist = null;
                if (cancelled)
                {
                    // Reported here, then again below as an expansion error since nothing was expanded.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                }
                else
                {
                    final Resources resources = getResources();
                    if (resources != null)
                    {
                        // The expander starts from the current playlist's id, title, folder,
                        // tracks, author and image, and then adds the resource tracks, so the
                        // existing tracks come first.
                        expander = new Playlist.Expander(playlist.id, playlist.title);
                        if (expander != null)
                        {
                            String[] files = resources.getStringArray(filesResourceId);
                            String[] titles = resources.getStringArray(titlesResourceId);
                            String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                            expander.folder = playlist.folder;
                            expander.tracks = playlist.tracks;
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // This checks the field, so a cancel that arrived while addTracks was running is
                // reported here, not as EXPANDED.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before the broadcast and before any save, so
                    // playback can use the new tracks first.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Subsequent saves and expansions start from the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // The save runs on this same worker thread, so the SAVED or error broadcast
                    // follows the EXPANDED one.
                    if (save)
                    {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current at the time this intent is handled, which may
                // be one that an earlier expand intent produced.
                savePlaylist(currentPlaylist, fileName);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    private void savePlaylist(Playlist playlist, String fileName)
    {
        // Any missing input ends the save with ERROR_SAVING, and the error broadcast carries the
        // file name if there is one.
        if (playlist == null || fileName == null || "".equals(fileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Wrapping the playlist in a Loader reuses its save routine; it also replaces the loader
        // field, so a later cancel or onDestroy sees this loader.
        loader = new Playlist.Loader(playlist);
        if (loader == null)
            return;
        try
        {
            loader.save(this, fileName);
            // SAVED is written before the broadcast, so a receiver that calls readStatus sees the
            // final state.
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(fileName);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void broadcastError(String fileName, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status read here is the one set just before each call, such as CANCELLED_LOADING or
        // ERROR_SAVING, so receivers can tell the failures apart.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // Receivers must check for the extras, since the file name and the playlist id are each
        // added only when they are not null.
        if (fileName != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String fileName)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        // The field and the persisted value are updated together, so broadcasts and the static
        // helpers agree.
        saveStatus("STATUS", status);
    }

    private void saveStatus(String statusName, PlaylistStatus status)
    {
        SharedPreferences sharedPrefs = this.getSharedPreferences(
                Audioplayer_1625554629_ba1e6425d6_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(statusName, status.name());
                // commit writes the file before returning, unlike apply, so the status is on disk
                // before the next broadcast is sent.
                prefsEditor.commit();
            }
        }
    }
}
