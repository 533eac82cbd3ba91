package com.dorsavex.birdsongsringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.dorsavex.birdsongsringtones.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Any bytes will do. The tests compare the cached file with them byte for byte.
     */
    private static final byte[] AUDIO = "ID3 not really a song, but bytes all the same".getBytes();

    private HttpServer server;
    private String base;
    private final CountDownLatch slowRelease = new CountDownLatch(1);

    @Before
    public void serve() throws Exception {
        Broadcasts.reset();
        // Port 0 picks a free port; the server listens on loopback only.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Paths containing "page" are served as HTML, so the downloader's type check refuses
            // them.
            boolean html = exchange.getRequestURI().getPath().contains("page");
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of 0 sends the body chunked, so the downloader sees no content length.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
                // "slow" sends one copy, then holds the response until slowRelease opens or 10
                // seconds pass. A download is then still running when it is cancelled.
                if (exchange.getRequestURI().getPath().contains("slow")) {
                    out.flush();
                    slowRelease.await(10, TimeUnit.SECONDS);
                    out.write(AUDIO);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        // A new base per test keeps uris and cached files apart. Cancel times are static and
        // outlive a test.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + System.nanoTime();
    }

    @After
    public void stop() {
        // Released before stopping, so a held handler ends at once instead of after 10 seconds.
        slowRelease.countDown();
        server.stop(0);
    }

    /**
     * A started cache service, reached as a bound client reaches it.
     */
    @SuppressWarnings("unchecked")
    private static AudioCacheService startCache() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
    }

    private static Intent command(String action, String extra, String value) {
        return new Intent(action).putExtra(extra, value);
    }

    @Test
    public void downloadFetchesIntoTheCacheAndThenAnswersAlreadyInCache() throws Exception {
        AudioCacheService cache = startCache();
        String uri = base + "/song.mp3";
        Broadcasts broadcasts = Broadcasts.listen(AudioCacheService.ACTION_DOWNLOADED,
                AudioCacheService.ACTION_ALREADY_IN_CACHE);

        cache.onStartCommand(command(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri), 0, 1);
        Intent downloaded = broadcasts.next();

        assertEquals(AudioCacheService.ACTION_DOWNLOADED, downloaded.getAction());
        assertEquals(cache.getFilePath(uri), downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertTrue(cache.getFilePath(uri).endsWith(".mp3"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getFilePath(uri)).toPath()));
        assertEquals(CacheState.DOWNLOADED, cache.getItem(uri).state);
        assertTrue(cache.isInCache(uri));

        // A second request for a cached uri is accepted but answered with ALREADY_IN_CACHE.
        assertTrue(cache.download(uri, false, false, null));
        assertEquals(AudioCacheService.ACTION_ALREADY_IN_CACHE, broadcasts.next().getAction());
        // The early return gives its foreground slot back: the notification is not left up.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void refusedDownloadsEndInError() {
        AudioCacheService cache = startCache();
        String uri = base + "/page.mp3";
        Broadcasts broadcasts = Broadcasts.listen(AudioCacheService.ACTION_ERROR);

        // An empty uri is refused outright.
        assertFalse(cache.download("", false, false, null));
        assertTrue(cache.download(uri, false, false, null));
        // The refusal's message names the served type.
        assertTrue(broadcasts.next().getStringExtra("com.example.birdsongsringtones.extra.FILE").contains("text/html"));

        assertEquals(CacheState.ERROR, cache.getItem(uri).state);
        assertFalse(cache.isInCache(uri));
        // No file is left at the cache path: the part file was removed.
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void cancelStopsARunningDownload() {
        AudioCacheService cache = startCache();
        String uri = base + "/slow.mp3";
        Broadcasts broadcasts = Broadcasts.listen(AudioCacheService.ACTION_DOWNLOADING,
                AudioCacheService.ACTION_STATUS_CHANGE);

        cache.download(uri, false, false, null);
        // Waiting for DOWNLOADING makes the cancel land while the body is being read.
        broadcasts.next(AudioCacheService.ACTION_DOWNLOADING);
        cache.cancelDownload(uri);
        Broadcasts.startServices();
        // Releasing the body lets the blocked read return, so the loop sees the cancel.
        slowRelease.countDown();
        Broadcasts.runUntil(() -> cache.getItem(uri).state == CacheState.CANCELLED);

        assertFalse(cache.isInCache(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() {
        AudioCacheService cache = startCache();
        String uri = base + "/delete.ogg";
        Broadcasts broadcasts = Broadcasts.listen(AudioCacheService.ACTION_DOWNLOADED,
                AudioCacheService.ACTION_DELETED);
        cache.download(uri, false, false, null);
        broadcasts.next();
        String path = cache.getFilePath(uri);

        assertTrue(cache.deleteCachedFile(uri));
        Intent deleted = broadcasts.next();

        assertEquals(AudioCacheService.ACTION_DELETED, deleted.getAction());
        assertEquals(path, deleted.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertEquals(CacheState.READY, cache.getItem(uri).state);
        assertFalse(cache.isInCache(uri));
    }

    /**
     * Saves a cache holding one downloaded item under the given name, then drops it from the
     * registry, so that only its file is left.
     */
    private static void saveCacheFile(String name, String uri) {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService cache = controller.get();
        Broadcasts broadcasts = Broadcasts.listen(AudioCacheService.ACTION_SAVED, AudioCacheService.ACTION_STATUS_CHANGE);
        cache.setInCache(uri, true);
        cache.setItemState(uri, CacheState.DOWNLOADED);
        // Checked before saving, so the saved file holds the item as DOWNLOADED.
        assertEquals(CacheState.DOWNLOADED.name(),
                broadcasts.next(AudioCacheService.ACTION_STATUS_CHANGE).getStringExtra(AudioCacheService.EXTRA_STATUS));
        cache.onStartCommand(command(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, name), 0, 1);
        assertEquals(name, broadcasts.next(AudioCacheService.ACTION_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        AudioCacheService.registerCache(name, null);
        controller.destroy();
    }

    @Test
    public void savedCacheLoadsBackThroughChangeFile() {
        // A fresh name keeps files from other tests out.
        String name = "saved" + System.nanoTime() + ".json";
        saveCacheFile(name, base + "/kept.mp3");
        AudioCacheService cache = startCache();
        Broadcasts broadcasts = Broadcasts.listen(AudioCacheService.ACTION_LOADED);

        cache.changeFile(name);
        assertEquals(name, broadcasts.next().getStringExtra(AudioCacheService.EXTRA_FILENAME));

        assertTrue(cache.isInCache(base + "/kept.mp3"));
        assertEquals(CacheState.DOWNLOADED, cache.getItem(base + "/kept.mp3").state);
    }

    @Test
    public void loadFileIfNeededMergesTheOtherFileAndDeletesIt() {
        String other = "other" + System.nanoTime() + ".json";
        saveCacheFile(other, base + "/merged.mp3");
        Context context = RuntimeEnvironment.getApplication();
        AudioCacheService cache = startCache();
        cache.setItemState(base + "/own.mp3", CacheState.READY);
        Broadcasts broadcasts = Broadcasts.listen(AudioCacheService.ACTION_LOADED);

        cache.loadFileIfNeeded(other);
        assertEquals(other, broadcasts.next().getStringExtra(AudioCacheService.EXTRA_FILENAME));

        assertTrue(cache.isInCache(base + "/merged.mp3"));
        assertTrue(cache.hasItem(base + "/own.mp3"));
        // The merged file is deleted asynchronously, so wait for it rather than check at once.
        Broadcasts.runUntil(() -> !context.getFileStreamPath(other).exists());
        // Marked not found: it is never asked for again.
        cache.loadFileIfNeeded(other);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        AudioCacheService cache = startCache();
        String first = "first" + System.nanoTime() + ".json";
        String uri = base + "/elsewhere.mp3";
        Broadcasts broadcasts = Broadcasts.listen(AudioCacheService.ACTION_DOWNLOADED);
        cache.changeFile(first);
        cache.download(uri, false, false, null);
        // The user switches files before the downloader has run.
        cache.changeFile("second" + System.nanoTime() + ".json");

        // The result arrives after the switch.
        assertEquals(uri, broadcasts.next().getStringExtra(AudioCacheService.EXTRA_FROM_URI));

        // The item goes to the first file, not to the current one.
        assertFalse(cache.hasItem(uri));
        // The first file is read back on its own, with no delete listener.
        AudioCacheMap recorded = new AudioCacheMap(10, null);
        recorded.read(RuntimeEnvironment.getApplication().openFileInput(first));
        assertTrue(recorded.isInCache(uri));
        assertEquals(CacheState.DOWNLOADED, recorded.getItemState(uri));
    }

    @Test
    public void downloadsEndingAfterAFileSwitchGiveTheForegroundBack() {
        AudioCacheService cache = startCache();
        String cancelled = base + "/slow.mp3";
        String failed = base + "/page.mp3";
        cache.changeFile("first" + System.nanoTime() + ".json");
        cache.download(cancelled, false, false, null);
        cache.download(failed, false, false, null);
        // One download ends by cancel and the other by the type refusal, so both ways of ending
        // after a switch are covered.
        cache.cancelDownload(cancelled);
        // The user switches files before either download has ended.
        cache.changeFile("second" + System.nanoTime() + ".json");
        Broadcasts.startServices();
        slowRelease.countDown();

        Broadcasts.runUntil(() -> !cache.isPending(cancelled) && !cache.isPending(failed));
        // Both ended, so the foreground is given back, although neither item belongs to the
        // current file.
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertFalse(cache.hasItem(cancelled) || cache.hasItem(failed));
    }

    @Test
    public void evictionPastMaxItemsDeletesTheEldestFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Room for two items. The listener records each evicted uri, with " failed" added when the
        // file could not be deleted.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> deleted.add(uri + (success ? "" : " failed")));
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            files[i] = File.createTempFile("evict", ".mp3");
            // Each item has a real file, so the eviction's delete can be checked on disk.
            map.setFilePath("u" + i, files[i].getPath());
            map.setInCache("u" + i, true);
            if (i == 1) {
                map.getItem("u0"); // u0 is used again, so u1 is now the eldest
            }
        }

        // Three items with room for two give exactly one eviction.
        assertEquals(List.of("u1"), deleted);
        assertFalse(files[1].exists());
        assertTrue(files[0].exists() && files[2].exists());
        assertFalse(map.hasItem("u1"));
    }
}
