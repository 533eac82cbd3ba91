package com.dorsavex.birdsongsringtones;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid that widens its column count so columns keep about the width they would have on the full
 * screen.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @Override

        public final void onGlobalLayout() {
            // The listener removes itself first so it fires once; calculateSpanCount registers a
            // fresh one each time it still finds zero width.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The chosen count bypasses setSpanCount, so spanCount keeps the asked default.
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }

    protected final int calculateSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return defaultSpanCount;
        }

        // Check if we have a width
        if (recyclerView.getWidth() == 0) {

            // Register listener for layout to determine the span count when we know our
            // recycler view width
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return defaultSpanCount;
        }

        Context context = recyclerView.getContext();

        if (ScreenUtils.shouldAdjustSpanCount(context)) {
            int spanWidth = recyclerView.getWidth();
            int screenWidth = ScreenUtils.getScreenWidth(context);
            // Example: screen 1080 px, default 2 gives target 540; a 1600 px view tries 2 → 800, 3
            // → 533, 4 → 400 and settles on 3.
            int targetSpanWidth = screenWidth / defaultSpanCount;
            int optimalSpanCount = defaultSpanCount;
            int minWidthDifference = Integer.MAX_VALUE;
            int spanCountRange = 9;
            int prevWidthDifference = Integer.MAX_VALUE;
            // pick the column count whose column width is closest to the target width
            for (int i = 0; i < spanCountRange; i++) {
                int spanCount = defaultSpanCount + i;
                int computedSpanWidth = spanWidth / spanCount;
                int widthDifference = Math.abs(computedSpanWidth - targetSpanWidth);
                if (widthDifference < minWidthDifference) {
                    optimalSpanCount = spanCount;
                    minWidthDifference = widthDifference;
                } else if (widthDifference > prevWidthDifference) {
                    break;
                }
                prevWidthDifference = widthDifference;
            }

            return optimalSpanCount;
        }

        return defaultSpanCount;
    }

    @Override

    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<>(view);
        // The span count is recalculated on attach because the view width is known only after
        // layout; a zero width makes calculateSpanCount defer the update to a layout listener.
        // super's setter leaves spanCount at the asked default for the next recalculation.
        super.setSpanCount(this.calculateSpanCount(this.spanCount));
    }

    @Override

    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override

    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
