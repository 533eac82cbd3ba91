package com.dorsavex.birdsongsringtones;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result on the main thread.
 */
final class FileDeleter {
    interface DeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    void execute(final String path) {
        // Bound to the main looper, so the callback runs on the main thread whichever thread calls
        // execute.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // False when the file is missing or cannot be removed; nothing is thrown.
                final boolean success = new File(path).delete();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onDeleteResult(success);
                    }
                });
            }
        }, "FileDeleter").start();
    }
}
