/*
 * Loads one saved cache file into a new AudioCacheMap on the IntentService worker thread, which
 * handles intents one at a time. The map is registered with AudioCacheService only when the whole
 * file parsed. Each handled intent ends in exactly one local broadcast: loaded, file not found or
 * error. The broadcast carries the filename and hands the caller's merge-and-delete flag back
 * unchanged, false when it was absent.
 */
package com.dorsavex.birdsongsringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the files dir into a new AudioCacheMap and registers it under the
 * file's name with AudioCacheService.
 */
public class AudioCacheLoader extends IntentService {
    private static final String ACTION_LOADED =
            "com.example.birdsongsringtones.AudioCacheLoader.broadcast.LOADED";
    private static final String ACTION_FILE_NOT_FOUND =
            "com.example.birdsongsringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String ACTION_ERROR =
            "com.example.birdsongsringtones.AudioCacheLoader.broadcast.ERROR";
    private static final String EXTRA_MERGE_AND_DELETE =
            "com.example.birdsongsringtones.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action = ACTION_LOADED;
        try (InputStream in = openFileInput(filename)) {
            // The map gets no delete listener, so any entries it evicts past the default size
            // while reading lose their cached files with no report.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            map.read(in);
            // Reached only when read finished, so a map that took part of a bad file before
            // failing is dropped and never registered.
            AudioCacheService.registerCache(filename, map);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before the general IOException it extends, so a
            // missing file is reported apart from other read errors.
            action = ACTION_FILE_NOT_FOUND;
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            action = ACTION_ERROR;
        }
        Intent result = new Intent(action);
        // An intent matches a filter only if the filter lists each of its categories, so receivers
        // must add CATEGORY_DEFAULT to get this broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
