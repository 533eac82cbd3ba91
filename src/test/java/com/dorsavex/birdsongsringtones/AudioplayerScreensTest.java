/*
 * Checks two launcher screens by starting each with a launcher intent, waiting through Broadcasts
 * until its list has tracks, then clicking tracks and reading whatever replaces the progress
 * dialog. The setup feeds Robolectric's media retriever shadow. Tags go to the robin, an exception
 * to the blackbird, and nothing to the nightingale. So picking position 0 shows tagged details,
 * position 1 a toast, and position 2 details with empty tag lines. The helpers pick and details
 * are chained, so each assertion compares one title-plus-message string.
 */
package com.dorsavex.birdsongsringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerScreensTest {
    private static final String ROBIN = "https://example.com/birdsongs/robin.mp3";
    private static final String BLACKBIRD = "https://example.com/birdsongs/blackbird.mp3";
    private static final String NIGHTINGALE = "https://example.com/birdsongs/nightingale.mp3";

    @Before
    public void freshBroadcasts() throws Exception {
        // Runs before any screen starts, since the services that a screen starts broadcast through
        // the manager that exists at that time.
        Broadcasts.reset();
        // The device's media reader: the robin's audio is tagged, the blackbird's can't be read.
        ShadowMediaMetadataRetriever.addMetadata(ROBIN, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Erithacus");
        ShadowMediaMetadataRetriever.addMetadata(ROBIN, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn chorus");
        ShadowMediaMetadataRetriever.addMetadata(ROBIN, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        ShadowMediaMetadataRetriever.addMetadata(ROBIN, MediaMetadataRetriever.METADATA_KEY_GENRE, "Birdsong");
        // The nightingale is left out of both calls, so its details have empty Artist, Album and
        // Genre lines, as the last test expects.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(BLACKBIRD),
                new IllegalArgumentException("unreadable"));
    }

    /**
     * Starts the screen as the launcher does and waits for its playlist to arrive.
     */
    private static ListActivity start(Class<? extends ListActivity> screen) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), screen);
        // setup() drives the activity through create, start and resume, so whatever the screen
        // starts on creation is already queued.
        ListActivity activity = Robolectric.buildActivity(screen, launch).setup().get();
        // The playlist arrives only after queued services run and the main looper idles, which
        // runUntil does in a loop; it fails with an AssertionError after ten seconds.
        Broadcasts.runUntil(() -> activity.getListAdapter() != null && activity.getListAdapter().getCount() > 0);
        return activity;
    }

    private static List<String> tracks(ListActivity activity) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = activity.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Titles are the adapter items' toString, so the list comparisons depend on each item
            // printing as its title.
            titles.add(adapter.getItem(i).toString());
        }
        return titles;
    }

    /**
     * Picks a track; waits until the progress dialog has made way for the details or a toast.
     */
    private static Dialog pick(ListActivity activity, int position) {
        // Counted before the click, so the wait below notices only a toast raised by this pick.
        int toasts = ShadowToast.shownToastCount();
        activity.getListView().performItemClick(null, position, position);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The click must put up a showing ProgressDialog at once; without it the wait below could
        // not tell old from new.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Ends on either outcome: a newer dialog has replaced the progress one, or the toast count
        // has grown.
        Broadcasts.runUntil(() -> ShadowDialog.getLatestDialog() != progress || ShadowToast.shownToastCount() > toasts);
        // On the toast path this is still the progress dialog, which the unreadable-audio test
        // relies on.
        return ShadowDialog.getLatestDialog();
    }

    private static String details(Dialog dialog) {
        assertTrue(dialog.isShowing());
        // Joins title and message with a newline; for the robin this is "Robin" followed by the
        // message's Artist, Album, Year or Genre, Comment and File lines.
        return shadowOf((AlertDialog) dialog).getTitle() + "\n" + shadowOf((AlertDialog) dialog).getMessage();
    }

    private static void listsTracksAndShowsTags(Class<? extends ListActivity> screen, String playlistFile,
                                                String details) {
        ListActivity activity = start(screen);

        assertEquals(List.of("Robin", "Blackbird", "Nightingale"), tracks(activity));
        assertEquals(details, details(pick(activity, 0)));
        // The expanded playlist is saved, so that the next start loads it.
        Broadcasts.runUntil(() -> activity.getFileStreamPath(playlistFile).exists());
    }

    @Test
    public void screen1625554629ListsTracksAndShowsTags() {
        // This screen's fourth line is the year; Comment is empty because no comment tag was added
        // for the robin.
        listsTracksAndShowsTags(Audioplayer_1625554629_ba1e6425d6.class, "Audioplayer_1625554629_ba1e6425d6.playlist",
                "Robin\nArtist: Erithacus\nAlbum: Dawn chorus\nYear: 2020\nComment: \nFile: " + ROBIN);
    }

    @Test
    public void screen1625554661ListsTracksAndShowsTags() {
        // Same robin tags, but this screen shows the genre where the other shows the year.
        listsTracksAndShowsTags(Audioplayer_1625554661_512aacaf82.class, "Audioplayer_1625554661_512aacaf82.playlist",
                "Robin\nArtist: Erithacus\nAlbum: Dawn chorus\nGenre: Birdsong\nComment: \nFile: " + ROBIN);
    }

    @Test
    public void unreadableAudioShowsTheToastAndUntaggedAudioTheFallbackDetails() {
        ListActivity activity = start(Audioplayer_1625554661_512aacaf82.class);

        // Position 1 is the blackbird, whose retriever call throws, so a toast appears instead of
        // details.
        Dialog afterUnreadable = pick(activity, 1);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // No details dialog came, so the latest dialog is still the progress one.
        assertTrue(afterUnreadable instanceof ProgressDialog);

        assertEquals("Nightingale\nArtist: \nAlbum: \nGenre: \nComment: \nFile: " + NIGHTINGALE,
                details(pick(activity, 2)));
    }
}
