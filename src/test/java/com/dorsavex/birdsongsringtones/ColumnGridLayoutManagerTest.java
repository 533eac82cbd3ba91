/*
 * Checks that ColumnGridLayoutManager shows more columns than asked on a wide landscape
 * configuration, keeps the asked count in portrait, and gives the same count when attached a
 * second time. Each check attaches the RecyclerView to an activity, idles the main looper so
 * layout runs, and reads the span count.
 */
package com.dorsavex.birdsongsringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own activity and view.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final RecyclerView view = new RecyclerView(activity);

    private int columnsShown() {
        activity.setContentView(view);
        // Layout passes are posted to the main looper; without idling, the span count would not
        // yet reflect the view's size.
        shadowOf(Looper.getMainLooper()).idle();
        return ((ColumnGridLayoutManager) view.getLayoutManager()).getSpanCount();
    }

    private int columnsShown(int asked) {
        view.setLayoutManager(new ColumnGridLayoutManager(activity, asked));
        return columnsShown();
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void landscapeViewWiderThanPortraitGetsMoreColumns() {
        int columns = columnsShown(2);
        assertTrue(columns > 2);

        // Attached again, it works from the asked count, not from the one it chose.
        activity.setContentView(new View(activity));
        // Equal to the first result only if the count is worked out from the asked 2 again, not
        // from the columns already chosen.
        assertEquals(columns, columnsShown());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port")
    public void portraitKeepsTheAskedCount() {
        assertEquals(2, columnsShown(2));
    }
}
