/*
 * Runs one expand, save and load scenario against three playlist manager services, and error cases
 * against single managers: a stale file, a file that is not a playlist, expanding with no current
 * playlist, and a cancel before a load. Each Manager record holds a service's class, its action
 * prefix and extra prefix, and its differently named static helpers, so the scenario is written
 * once. Intents go out through startService; Broadcasts runs the queued services and waits for
 * their broadcasts, and assertions check the action, the STATUS extra and the stored status.
 */
package com.dorsavex.birdsongsringtones;

import static org.junit.Assert.assertEquals;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * One manager's names: actions are prefix + "action.X", broadcasts prefix + "broadcast.X".
     */
    private static final class Manager {
        final Class<? extends Service> service;
        final String prefix;
        final String extra;
        /**
         * Builds a load intent for a file name; the managers name this helper differently.
         */
        final BiFunction<Context, String, Intent> loadIntent;
        /**
         * Reads the stored PlaylistStatus back through an application context.
         */
        final Function<ContextWrapper, PlaylistStatus> status;
        /**
         * Replaces the current playlist; tests pass null to clear it.
         */
        final Consumer<Playlist> setCurrent;

        Manager(Class<? extends Service> service, String prefix, String extra,
                BiFunction<Context, String, Intent> loadIntent,
                Function<ContextWrapper, PlaylistStatus> status, Consumer<Playlist> setCurrent) {
            this.service = service;
            this.prefix = prefix;
            this.extra = extra;
            this.loadIntent = loadIntent;
            this.status = status;
            this.setCurrent = setCurrent;
        }

        /**
         * An explicit intent to the manager's service with no data, e.g. prefix + "action.EXPAND".
         */
        Intent action(String name) {
            return new Intent(prefix + "action." + name, null, RuntimeEnvironment.getApplication(), service);
        }

        /**
         * Registers for the five broadcasts the tests expect, all under this manager's prefix.
         */
        Broadcasts listen() {
            return Broadcasts.listen(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                    prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED",
                    prefix + "broadcast.ERROR");
        }
    }

    private static final Manager MANAGER_098 = new Manager(Audioplayer_1625554098_175ebb5f57_PlaylistManager.class,
            Audioplayer_1625554098_175ebb5f57_PlaylistManager.getActionPrefix(),
            "com.dorsavex.birdsongsringtones.PlaylistManager.extra.",
            Audioplayer_1625554098_175ebb5f57_PlaylistManager::buildLoadIntent,
            Audioplayer_1625554098_175ebb5f57_PlaylistManager::readStatus,
            Audioplayer_1625554098_175ebb5f57_PlaylistManager::setPlaylist);
    /**
     * The extra prefix is given literally for each manager and must match the names its service
     * reads.
     */
    private static final Manager MANAGER_629 = new Manager(Audioplayer_1625554629_ba1e6425d6_PlaylistManager.class,
            Audioplayer_1625554629_ba1e6425d6_PlaylistManager.getPrefix(),
            "com.example.birdsongsringtones.PlaylistManager.extra.",
            Audioplayer_1625554629_ba1e6425d6_PlaylistManager::createLoadIntent,
            Audioplayer_1625554629_ba1e6425d6_PlaylistManager::readStatus,
            Audioplayer_1625554629_ba1e6425d6_PlaylistManager::setCurrentPlaylist);
    private static final Manager MANAGER_661 = new Manager(Audioplayer_1625554661_512aacaf82_PlaylistManager.class,
            Audioplayer_1625554661_512aacaf82_PlaylistManager.getPrefix(),
            "com.dorsavex.birdsongsringtones.PlaylistManager.extra.",
            Audioplayer_1625554661_512aacaf82_PlaylistManager::createLoadIntent,
            Audioplayer_1625554661_512aacaf82_PlaylistManager::getStatus,
            Audioplayer_1625554661_512aacaf82_PlaylistManager::setLoadedPlaylist);

    /**
     * startService only queues the intent; the service runs when a Broadcasts wait calls
     * startServices.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshBroadcasts() throws Exception {
        Broadcasts.reset();
    }

    /**
     * Strips the manager prefix and appends the STATUS extra, e.g. "broadcast.ERROR
     * ERROR_EXPANDING"; a missing extra prints as "null".
     */
    private static String status(Intent broadcast, Manager manager) {
        return broadcast.getAction().substring(manager.prefix.length()) + " "
                + broadcast.getStringExtra(manager.extra + "STATUS");
    }

    /**
     * Expands an empty playlist with the app's track arrays and saves it, then loads it back.
     */
    private void expandSaveAndLoadBack(Manager manager, boolean saveAfterExpanding) {
        // Named after the service class, so the three managers write separate files, e.g.
        // "Audioplayer_1625554098_175ebb5f57_PlaylistManager.json".
        String file = manager.service.getSimpleName() + ".json";
        Broadcasts broadcasts = manager.listen();
        // Expanding needs a current playlist, so an empty one with id "birds" is set first.
        manager.setCurrent.accept(new Playlist.Expander("birds", "Bird songs").build());

        // The four resource arrays supply the three tracks checked after loading; the file name is
        // reused for saving and loading.
        context.startService(manager.action("EXPAND")
                .putExtra(manager.extra + "FILES_RES_ID", R.array.track_files)
                .putExtra(manager.extra + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(manager.extra + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(manager.extra + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(manager.extra + "FILENAME", file)
                .putExtra(manager.extra + "SAVE_AFTER_EXPANDING", saveAfterExpanding));
        // next() runs the queued EXPAND and must see the expanded broadcast before any other.
        assertEquals(manager.prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.next().getAction());
        assertEquals(3, AudioService.playlist.tracks.size());
        // Without save-after-expanding, a separate SAVE is sent; either way a SAVED broadcast must
        // follow.
        if (!saveAfterExpanding) {
            context.startService(manager.action("SAVE").putExtra(manager.extra + "FILENAME", file));
        }
        assertEquals(manager.prefix + "broadcast.PLAYLIST_SAVED", broadcasts.next().getAction());
        assertEquals(PlaylistStatus.SAVED, manager.status.apply(RuntimeEnvironment.getApplication()));

        // Cleared so the loaded playlist can only come from the saved file.
        manager.setCurrent.accept(null);
        context.startService(manager.loadIntent.apply(context, file));
        Intent loaded = broadcasts.next();

        assertEquals(manager.prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("birds", loaded.getStringExtra(manager.extra + "PLAYLIST_ID"));
        // A just-saved file loads as FRESH, while the stored status before the load was SAVED.
        assertEquals(PlaylistStatus.FRESH, manager.status.apply(RuntimeEnvironment.getApplication()));
        List<String> titles = new ArrayList<>();
        for (AudioItem track : AudioService.playlist.tracks) {
            titles.add(track.title + " " + track.file + " " + track.trackType);
        }
        // Each track's title, file and track type must survive the save and load round trip in
        // order.
        assertEquals(List.of("Robin https://example.com/birdsongs/robin.mp3 ringtone",
                "Blackbird https://example.com/birdsongs/blackbird.mp3 notification",
                "Nightingale https://example.com/birdsongs/nightingale.mp3 alarm"), titles);

        // A file that was never written gives NOT_LOADED with status NOT_FOUND.
        context.startService(manager.loadIntent.apply(context, "missing.json"));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", status(broadcasts.next(), manager));
    }

    @Test
    public void manager098ExpandsSavesAndLoads() {
        expandSaveAndLoadBack(MANAGER_098, true);
    }

    @Test
    public void manager629ExpandsSavesAndLoads() {
        expandSaveAndLoadBack(MANAGER_629, true);
    }

    @Test
    public void manager661ExpandsSavesAndLoads() {
        // Runs without save-after-expanding, so the separate SAVE action is covered by this
        // manager.
        expandSaveAndLoadBack(MANAGER_661, false);
    }

    @Test
    public void fileOlderThanTheMaxAgeIsStale() throws Exception {
        Playlist playlist = new Playlist.Expander("old", "Old songs").build();
        new Playlist.Loader(playlist).save(context, "old.json");
        // Two days old, which exceeds the one day a load allows when no max age is given.
        context.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        Broadcasts broadcasts = MANAGER_098.listen();

        // Without a max age the load allows one day.
        context.startService(MANAGER_098.action("LOAD").putExtra(MANAGER_098.extra + "FILENAME", "old.json"));

        assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE", status(broadcasts.next(), MANAGER_098));
    }

    @Test
    public void fileThatIsNotAPlaylistIsAnErrorLoading() throws Exception {
        // Text that is not JSON, so the file exists but cannot be read as a playlist.
        try (OutputStream out = context.openFileOutput("corrupt.json", Context.MODE_PRIVATE)) {
            out.write("<html>not a playlist</html>".getBytes());
        }
        Broadcasts broadcasts = MANAGER_629.listen();

        context.startService(MANAGER_629.loadIntent.apply(context, "corrupt.json"));

        // A read failure is reported as ERROR_LOADING, not NOT_FOUND.
        assertEquals("broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING", status(broadcasts.next(), MANAGER_629));
    }

    @Test
    public void expandingWithNoCurrentPlaylistIsAnError() {
        MANAGER_661.setCurrent.accept(null);
        Broadcasts broadcasts = MANAGER_661.listen();

        // Without a current playlist, EXPAND fails even before its missing extras matter.
        context.startService(MANAGER_661.action("EXPAND"));

        assertEquals("broadcast.ERROR ERROR_EXPANDING", status(broadcasts.next(), MANAGER_661));
        // The failure is also stored, not only broadcast.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, MANAGER_661.status.apply(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void cancelBeforeALoadCancelsIt() {
        Broadcasts broadcasts = MANAGER_629.listen();
        // Built directly so both commands reach one service instance in order, with start ids 1
        // and 2.
        ServiceController<? extends Service> service = Robolectric.buildService(MANAGER_629.service).create();

        service.withIntent(MANAGER_629.action("CANCEL")).startCommand(0, 1);
        service.withIntent(MANAGER_629.loadIntent.apply(context, "any.json")).startCommand(0, 2);

        // A CANCEL received before the load makes the load report CANCELLED_LOADING under the
        // ERROR broadcast.
        assertEquals("broadcast.ERROR CANCELLED_LOADING", status(broadcasts.next(), MANAGER_629));
    }
}
