/*
 * Shows one playlist's tracks in a list and a picked track's tags in a dialog. onCreate listens
 * for the playlist manager's loaded, expanded and not-loaded broadcasts, then asks the manager to
 * load this screen's playlist file. When nothing is loaded, it sets a new playlist as current and
 * has the manager expand it from the track resource arrays, with saving requested. Clicking a
 * track shows progress dialog 3 and starts AudioFetcher. The result is moved to the UI thread,
 * where a toast or details dialog 2 replaces the progress dialog, and the activity's track fields
 * carry the details to onCreateDialog.
 */
package com.dorsavex.birdsongsringtones;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

/**
 * Player screen: lists the tracks of its playlist and shows a picked track's details.
 */
public class Audioplayer_1625554629_ba1e6425d6 extends ListActivity {
    /**
     * The same filename is used for the load request and for the expand request.
     */
    private static final String PLAYLIST_FILE = "Audioplayer_1625554629_ba1e6425d6.playlist";
    private static final String PLAYLIST_ID = "Audioplayer_1625554629_ba1e6425d6";

    // Written by the track-info callbacks below and shown by dialog 2.
    String lookupMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackFile;
    boolean trackInfoReady;

    /**
     * Registered from onCreate to onDestroy. The loaded and expanded broadcasts both fall through
     * to refreshing the list.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audioplayer_1625554629_ba1e6425d6_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                // A playlist built from only this screen's id and label becomes current before the
                // expand is asked for.
                Audioplayer_1625554629_ba1e6425d6_PlaylistManager.setCurrentPlaylist(
                        new Playlist.Expander(PLAYLIST_ID, getString(R.string.audioplayer_1625554629_label)).build());
                // Explicit intent to the manager carrying the four track resource array ids, the
                // playlist filename and the save-after-expanding flag set to true.
                startService(new Intent(Audioplayer_1625554629_ba1e6425d6_PlaylistManager.getPrefix() + "action.EXPAND", null,
                        Audioplayer_1625554629_ba1e6425d6.this, Audioplayer_1625554629_ba1e6425d6_PlaylistManager.class)
                        .putExtra(Audioplayer_1625554629_ba1e6425d6_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files)
                        .putExtra(Audioplayer_1625554629_ba1e6425d6_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
                        .putExtra(Audioplayer_1625554629_ba1e6425d6_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
                        .putExtra(Audioplayer_1625554629_ba1e6425d6_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
                        .putExtra(Audioplayer_1625554629_ba1e6425d6_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
                        .putExtra(Audioplayer_1625554629_ba1e6425d6_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
                return;
            }
            Playlist playlist = Audioplayer_1625554629_ba1e6425d6_PlaylistManager.getCurrentPlaylist();
            // With no current playlist, the list is left as it was.
            if (playlist != null) {
                setListAdapter(new ArrayAdapter<AudioItem>(Audioplayer_1625554629_ba1e6425d6.this,
                        android.R.layout.simple_list_item_1, playlist.tracks));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter(Audioplayer_1625554629_ba1e6425d6_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1625554629_ba1e6425d6_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(Audioplayer_1625554629_ba1e6425d6_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        // An intent matches only if the filter lists each of its categories, so broadcasts sent
        // with CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registering before the load request starts means a quick reply from the manager is not
        // missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1625554629_ba1e6425d6_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Unregistering keeps the receiver from setting adapters on this activity after it is
        // destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        AudioItem item = (AudioItem) list.getItemAtPosition(position);
        // The progress dialog stays up until one of the UI-thread callbacks removes dialog 3.
        showDialog(3);
        // The listener holds this activity and the item, and fetch calls it on its own thread.
        AudioFetcher.fetch(item, new FetchListener(this, item));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog reuses a dialog once built, so this text is fixed at first display. That is
        // why the callbacks remove dialog 2 before showing it again.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(trackTitle)
                    .setMessage(getString(R.string.track_details_1625554629,
                            trackArtist, trackAlbum, trackYear, trackComment, trackFile))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.getting_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Hands a fetch result to the callback that fits it, on the UI thread.
     */
    static void showFetchResult(final Audioplayer_1625554629_ba1e6425d6 activity, final AudioItem item,
                                final FetchResult result) {
        // Maps AudioFetcher's three outcomes: null means the tags could not be read, a null
        // trackInfo means none were found, and otherwise the tags are shown.
        if (result == null) {
            activity.runOnUiThread(new NoTrackInfoToast(activity));
        } else if (result.trackInfo == null) {
            activity.runOnUiThread(new FallbackDetails(activity, item));
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new TrackDetailsCallback(activity, item).onTrackInfo(result.trackInfo);
                }
            });
        }
    }

    /**
     * Drops the details dialog, so that the next showDialog(2) builds it for the new track.
     */
    static void removeDetailsDialog(Audioplayer_1625554629_ba1e6425d6 activity) {
        activity.removeDialog(2);
    }

    /**
     * A track field that a missing tag left null becomes "".
     */
    static void blankMissingFields(Audioplayer_1625554629_ba1e6425d6 activity) {
        // For example, a track with only a year tag leaves artist and album null after
        // onTrackInfo. They become "" here, so the details text shows empty fields instead of the
        // word null.
        activity.trackTitle = activity.trackTitle != null ? activity.trackTitle : "";
        activity.trackArtist = activity.trackArtist != null ? activity.trackArtist : "";
        activity.trackAlbum = activity.trackAlbum != null ? activity.trackAlbum : "";
        activity.trackYear = activity.trackYear != null ? activity.trackYear : "";
        activity.trackComment = activity.trackComment != null ? activity.trackComment : "";
        activity.trackFile = activity.trackFile != null ? activity.trackFile : "";
    }

    /**
     * The fetch message no longer applies once details are shown.
     */
    static void clearFetchMessage(Audioplayer_1625554629_ba1e6425d6 activity) {
        activity.lookupMessage = null;
    }

    static final class FetchListener implements AudioFetcher.ResultListener {
        final Audioplayer_1625554629_ba1e6425d6 activity;
        final AudioItem item;

        FetchListener(Audioplayer_1625554629_ba1e6425d6 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(FetchResult result) {
            Audioplayer_1625554629_ba1e6425d6.showFetchResult(this.activity, this.item, result);
        }

        @Override
        public final void onMessage(String message, int code) {
            // -3 (no file) and -1 (unreadable audio) are the only codes AudioFetcher sends. The
            // message is stored on the fetch thread, not the UI thread.
            if ((code == -3) || (code == -1)) {
                this.activity.lookupMessage = message;
            }
        }
    }

    static final class TrackDetailsCallback implements InfoCallback {
        final Audioplayer_1625554629_ba1e6425d6 activity;
        final AudioItem item;

        TrackDetailsCallback(Audioplayer_1625554629_ba1e6425d6 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 goes first so the spinner is gone before details appear. Dialog 2 is
            // removed so it is rebuilt from the fields set below.
            this.activity.removeDialog(3);
            Audioplayer_1625554629_ba1e6425d6.removeDetailsDialog(this.activity);
            this.activity.trackTitle = this.item.title;
            // showFetchResult passes only a non-null TrackInfo, but single tags inside it can
            // still be null.
            if (trackInfo != null) {
                this.activity.trackArtist = trackInfo.artist;
                this.activity.trackAlbum = trackInfo.album;
                this.activity.trackYear = trackInfo.year;
            } else {
                this.activity.trackArtist = "";
                this.activity.trackAlbum = "";
                this.activity.trackYear = "";
            }
            // The comment field gets no value from the tags and is set empty.
            this.activity.trackComment = "";
            this.activity.trackFile = this.item.file;
            Audioplayer_1625554629_ba1e6425d6.blankMissingFields(this.activity);
            // Set before clearFetchMessage runs and before dialog 2 is shown, so both see the new track fields.
            this.activity.trackInfoReady = true;
            Audioplayer_1625554629_ba1e6425d6.clearFetchMessage(this.activity);
            this.activity.showDialog(2);
        }
    }

    static final class FallbackDetails implements Runnable {
        final Audioplayer_1625554629_ba1e6425d6 activity;
        final AudioItem item;

        FallbackDetails(Audioplayer_1625554629_ba1e6425d6 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // Same fields and order as TrackDetailsCallback, with the tags left empty.
            this.activity.removeDialog(3);
            Audioplayer_1625554629_ba1e6425d6.removeDetailsDialog(this.activity);
            this.activity.trackTitle = this.item.title;
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
            this.activity.trackComment = "";
            this.activity.trackFile = this.item.file;
            Audioplayer_1625554629_ba1e6425d6.blankMissingFields(this.activity);
            this.activity.trackInfoReady = true;
            Audioplayer_1625554629_ba1e6425d6.clearFetchMessage(this.activity);
            this.activity.showDialog(2);
        }
    }

    static final class NoTrackInfoToast implements Runnable {
        final Audioplayer_1625554629_ba1e6425d6 activity;

        NoTrackInfoToast(Audioplayer_1625554629_ba1e6425d6 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Removing dialog 3 dismisses the spinner, and for a null result the toast takes the
            // place of the details dialog.
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
