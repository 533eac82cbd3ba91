package com.dorsavex.birdsongsringtones;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start here: `mvn -B -q test -Dtest=Launch`. Starts each screen that the launcher
 * lists, as Android does, plays Android's part for the services that it starts, and prints the
 * screen's label and the tracks of its playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void startEachScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager packageManager = context.getPackageManager();
        // This is the same intent the launcher uses, limited to this app's package.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        for (ResolveInfo screen : packageManager.queryIntentActivities(launcher, 0)) {
            // A copy of the launcher intent, made explicit for this screen.
            Intent start = new Intent(launcher).setClassName(context, screen.activityInfo.name);
            ListActivity activity = Robolectric.buildActivity(
                    Class.forName(screen.activityInfo.name).asSubclass(ListActivity.class), start).setup().get();
            // Each screen gets up to ten seconds. A playlist that stays empty ends the run with
            // "timed out".
            Broadcasts.runUntil(() -> activity.getListAdapter() != null && !activity.getListAdapter().isEmpty());

            System.out.println(screen.loadLabel(packageManager));
            ListAdapter tracks = activity.getListAdapter();
            for (int i = 0; i < tracks.getCount(); i++) {
                // Tracks are numbered from 1.
                System.out.println("  " + (i + 1) + ". " + tracks.getItem(i));
            }
        }
    }
}
