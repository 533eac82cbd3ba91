package com.dorsavex.birdsongsringtones;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Audioplayer_1625554661_512aacaf82$19
 implements Runnable {
    final Audioplayer_1625554661_512aacaf82 outer;

    Audioplayer_1625554661_512aacaf82$19(Audioplayer_1625554661_512aacaf82 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
