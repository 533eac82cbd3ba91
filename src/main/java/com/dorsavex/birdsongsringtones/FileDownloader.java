package com.dorsavex.birdsongsringtones;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one audio uri to a cache path on its worker thread and reports each step by local
 * broadcast to AudioCacheService. A CANCEL stops every download of its uri that was asked for
 * before it.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL =
            "com.example.birdsongsringtones.FileDownloader.action.CANCEL";
    private static final String ACTION_DOWNLOADED =
            "com.example.birdsongsringtones.FileDownloader.broadcast.DOWNLOADED";
    private static final String ACTION_DOWNLOADING =
            "com.example.birdsongsringtones.FileDownloader.broadcast.DOWNLOADING";
    private static final String ACTION_PROGRESS =
            "com.example.birdsongsringtones.FileDownloader.broadcast.PROGRESS";
    private static final String ACTION_CANCELLED =
            "com.example.birdsongsringtones.FileDownloader.broadcast.CANCELLED";
    private static final String ACTION_ERROR =
            "com.example.birdsongsringtones.FileDownloader.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.example.birdsongsringtones.extra.AUDIO_CACHE_FILENAME";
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
     * At most one progress broadcast per 500 ms. The first chunk always sends one, as
     * lastProgressTime starts at 0.
     */
    private static final long PROGRESS_INTERVAL_MILLISECS = 500;

    /**
     * Time of the latest CANCEL for each uri. Static, as a cancel may reach another instance than
     * the one that runs the download.
     */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is recorded here, on the main thread, when the intent arrives. If it waited in
        // the worker queue it would only run after the download it is meant to stop.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (uri != null) {
                // Without a timestamp the cancel takes the current time, so it stops every
                // download of the uri asked for up to now. A later request of the same uri is not
                // stopped.
                cancelTimes.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The CANCEL still goes into the queue; onHandleIntent skips it because it carries an
        // action.
        return super.onStartCommand(intent, flags, startId);
    }

    private static boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        // A request stamped in the same millisecond as the cancel counts as cancelled.
        return cancelTime != null && timestamp <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only intents without an action are downloads.
        if (intent == null || intent.getAction() != null) {
            // CANCEL has been handled in onStartCommand.
            return;
        }
        String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // A request without a timestamp gets 0, so any cancel ever recorded for its uri stops it.
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        // Checked before the file or the network is touched. A cancelled request still broadcasts
        // CANCELLED, so every request reports how it ended.
        if (isCancelled(uri, timestamp)) {
            broadcast(ACTION_CANCELLED, intent);
            return;
        }
        File file = new File(path);
        // An existing file is reported as downloaded at once, without a network request, unless
        // overwrite is asked for.
        if (file.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            broadcastDownloaded(intent);
            return;
        }
        // Sent only when the request is really going to the network.
        broadcast(ACTION_DOWNLOADING, intent);

        // Bytes go to path + ".part", for example song.mp3.part, and are renamed only when
        // complete, so the cache path never holds a partial file.
        File partFile = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            // A uri that is not http(s) gives a connection that is not an HttpURLConnection. The
            // cast then fails and is reported as an error below.
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status but 200 is an error.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (type != null && unacceptable != null &&
                    unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type + " for " + uri);
            }
            // -1 when the server sends no length. Progress broadcasts pass it on unchanged.
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastProgressTime = 0;
            byte[] buffer = new byte[16384];
            // Both streams close before the part file is renamed or deleted below.
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partFile)) {
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked once per chunk of up to 16384 bytes. A read that blocks only sees
                    // the cancel after it returns.
                    if (isCancelled(uri, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLISECS) {
                        lastProgressTime = now;
                        Intent progress = intentFor(ACTION_PROGRESS, intent);
                        progress.putExtra(EXTRA_PROGRESS_BYTES, done);
                        progress.putExtra(EXTRA_TOTAL_BYTES, total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            // The break and the end of the stream both leave the loop here, so the cancel must be
            // checked again.
            if (isCancelled(uri, timestamp)) {
                // Only the part file goes; a file already at the path is left as it was.
                partFile.delete();
                broadcast(ACTION_CANCELLED, intent);
                return;
            }
            // A failed rename is handled as an IO error, so the part file is removed.
            if (!partFile.renameTo(file)) {
                throw new IOException("Unable to write " + path);
            }
            broadcastDownloaded(intent);
        } catch (IOException | ClassCastException e) {
            partFile.delete();
            Intent error = intentFor(ACTION_ERROR, intent);
            // The message may be null.
            error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Every broadcast echoes the request's uri, path and cache filename. The result can then be
     * recorded in the cache file the request was made for, even after a file switch.
     */
    private static Intent intentFor(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    private void broadcast(String action, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentFor(action, request));
    }

    private void broadcastDownloaded(Intent request) {
        Intent intent = intentFor(ACTION_DOWNLOADED, request);
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        PendingIntent autoplayIntent = request.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
        // Passed on only when the request carried one.
        if (autoplayIntent != null) {
            intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
