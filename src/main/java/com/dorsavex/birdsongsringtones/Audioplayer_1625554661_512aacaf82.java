/*
 * Shows one playlist's tracks in a list and a picked track's tags in a dialog. The receiver
 * registered in onCreate handles the playlist manager's three broadcasts. On not-loaded it sets a
 * playlist built from this screen's id and label and asks for an expand from the track resource
 * arrays. On expanded it asks for a save to the same file, and on loaded or expanded it fills the
 * list. A click shows progress dialog 3 and runs AudioFetcher, whose result is moved to the UI
 * thread and ends in a toast or in details dialog 2, built from the activity's track fields.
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
public class Audioplayer_1625554661_512aacaf82 extends ListActivity {
    /**
     * One filename serves the load, expand and save requests.
     */
    private static final String PLAYLIST_FILE = "Audioplayer_1625554661_512aacaf82.playlist";
    private static final String PLAYLIST_ID = "Audioplayer_1625554661_512aacaf82";

    // Written by the track-info callbacks below and shown by dialog 2.
    String errorMessage;
    String title;
    String artist;
    String album;
    String genre;
    String extra;
    String url;
    boolean showDetails;

    /**
     * Registered from onCreate to onDestroy. After the save request, the expanded broadcast falls
     * through to the list refresh just as loaded does.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audioplayer_1625554661_512aacaf82_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                // A playlist built from only this screen's id and label becomes current before the
                // expand is asked for.
                Audioplayer_1625554661_512aacaf82_PlaylistManager.setLoadedPlaylist(
                        new Playlist.Expander(PLAYLIST_ID, getString(R.string.audioplayer_1625554661_label)).build());
                // The expand request carries the four track resource array ids and the filename,
                // but no save flag.
                startService(managerIntent("action.EXPAND")
                        .putExtra(Audioplayer_1625554661_512aacaf82_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files)
                        .putExtra(Audioplayer_1625554661_512aacaf82_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
                        .putExtra(Audioplayer_1625554661_512aacaf82_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
                        .putExtra(Audioplayer_1625554661_512aacaf82_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
                        .putExtra(Audioplayer_1625554661_512aacaf82_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE));
                return;
            }
            if (Audioplayer_1625554661_512aacaf82_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(intent.getAction())) {
                // The manager's save-after-expanding extra is its own, so the save is asked for here.
                startService(managerIntent("action.SAVE")
                        .putExtra(Audioplayer_1625554661_512aacaf82_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE));
            }
            // With no loaded playlist, the list is left as it was.
            Playlist playlist = Audioplayer_1625554661_512aacaf82_PlaylistManager.getLoadedPlaylist();
            if (playlist != null) {
                setListAdapter(new ArrayAdapter<AudioItem>(Audioplayer_1625554661_512aacaf82.this,
                        android.R.layout.simple_list_item_1, playlist.tracks));
            }
        }
    };

    /**
     * Explicit intent to the manager whose action is the manager's prefix followed by the given
     * suffix, with no data uri.
     */
    private Intent managerIntent(String action) {
        return new Intent(Audioplayer_1625554661_512aacaf82_PlaylistManager.getPrefix() + action, null,
                this, Audioplayer_1625554661_512aacaf82_PlaylistManager.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter(Audioplayer_1625554661_512aacaf82_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1625554661_512aacaf82_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(Audioplayer_1625554661_512aacaf82_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registering before the load request starts means a quick reply from the manager is not
        // missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1625554661_512aacaf82_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Unregistering keeps the receiver from setting adapters or starting services for this
        // activity after it is destroyed.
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
                    .setTitle(title)
                    .setMessage(getString(R.string.track_details_1625554661, artist, album, genre, extra, url))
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
    static void showFetchResult(final Audioplayer_1625554661_512aacaf82 activity, final AudioItem item,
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
    static void removeDetailsDialog(Audioplayer_1625554661_512aacaf82 activity) {
        activity.removeDialog(2);
    }

    /**
     * A track field that a missing tag left null becomes "".
     */
    static void blankMissingFields(Audioplayer_1625554661_512aacaf82 activity) {
        // For example, a track with only a genre tag leaves artist and album null after
        // onTrackInfo. They become "" here, so the details text shows empty fields instead of the
        // word null.
        activity.title = activity.title != null ? activity.title : "";
        activity.artist = activity.artist != null ? activity.artist : "";
        activity.album = activity.album != null ? activity.album : "";
        activity.genre = activity.genre != null ? activity.genre : "";
        activity.extra = activity.extra != null ? activity.extra : "";
        activity.url = activity.url != null ? activity.url : "";
    }

    /**
     * The fetch message no longer applies once details are shown.
     */
    static void clearFetchMessage(Audioplayer_1625554661_512aacaf82 activity) {
        activity.errorMessage = null;
    }

    static final class FetchListener implements AudioFetcher.ResultListener {
        final Audioplayer_1625554661_512aacaf82 activity;

        final AudioItem item;

        FetchListener(Audioplayer_1625554661_512aacaf82 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(FetchResult result) {
            Audioplayer_1625554661_512aacaf82.showFetchResult(activity, item, result);
        }

        @Override
        public final void onMessage(String message, int code) {
            // -3 (no file) and -1 (unreadable audio) are the only codes AudioFetcher sends, and
            // any other code is ignored. The message is stored on the fetch thread.
            switch (code) {
                case -3:
                case -1:
                    activity.errorMessage = message;
                    break;
            }
        }
    }

    static final class TrackDetailsCallback implements InfoCallback {
        final Audioplayer_1625554661_512aacaf82 activity;
        final AudioItem item;

        TrackDetailsCallback(Audioplayer_1625554661_512aacaf82 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo track) {
            // Dialog 3 goes first so the spinner is gone before details appear. Dialog 2 is
            // removed so it is rebuilt from the fields set below.
            this.activity.removeDialog(3);
            Audioplayer_1625554661_512aacaf82.removeDetailsDialog(this.activity);
            this.activity.title = this.item.title;
            // showFetchResult passes only a non-null TrackInfo, but single tags inside it can
            // still be null.
            if (track != null) {
                this.activity.artist = track.artist;
                this.activity.album = track.album;
                this.activity.genre = track.genre;
            } else {
                this.activity.artist = "";
                this.activity.album = "";
                this.activity.genre = "";
            }
            // extra gets no value from the tags and is set empty, while url takes the item's file
            // string.
            this.activity.extra = "";
            this.activity.url = this.item.file;
            Audioplayer_1625554661_512aacaf82.blankMissingFields(this.activity);
            this.activity.showDetails = true;
            Audioplayer_1625554661_512aacaf82.clearFetchMessage(this.activity);
            this.activity.showDialog(2);
        }
    }

    static final class FallbackDetails implements Runnable {
        final Audioplayer_1625554661_512aacaf82 activity;
        final AudioItem item;

        FallbackDetails(Audioplayer_1625554661_512aacaf82 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            Audioplayer_1625554661_512aacaf82.removeDetailsDialog(this.activity);
            this.activity.title = this.item.title;
            this.activity.artist = "";
            this.activity.album = "";
            this.activity.genre = "";
            this.activity.extra = "";
            this.activity.url = this.item.file;
            Audioplayer_1625554661_512aacaf82.blankMissingFields(this.activity);
            this.activity.showDetails = true;
            // As in TrackDetailsCallback, clearFetchMessage runs once the fields are filled.
            Audioplayer_1625554661_512aacaf82.clearFetchMessage(this.activity);
            this.activity.showDialog(2);
        }
    }

    static final class NoTrackInfoToast implements Runnable {
        final Audioplayer_1625554661_512aacaf82 activity;

        NoTrackInfoToast(Audioplayer_1625554661_512aacaf82 activity) {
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
