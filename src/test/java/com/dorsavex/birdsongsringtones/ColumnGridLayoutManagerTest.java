package com.dorsavex.birdsongsringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private static int columnsShown(int asked) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, asked);
        view.setLayoutManager(manager);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void landscapeViewWiderThanPortraitGetsMoreColumns() {
        assertTrue(columnsShown(2) > 2);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port")
    public void portraitKeepsTheAskedCount() {
        assertEquals(2, columnsShown(2));
    }
}
