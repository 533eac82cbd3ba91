package com.dorsavex.birdsongsringtones;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Display measurements for laying out the app's grids.
 */
final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * The width that the display has in portrait: the smaller of its width and height, in pixels.
     */
    static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The same in both orientations: a 1080x1920 display gives 1080 either way.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * True when the display is wider than it is tall.
     */
    static boolean shouldAdjustSpanCount(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // A square display does not count as wider.
        return metrics.widthPixels > metrics.heightPixels;
    }
}
