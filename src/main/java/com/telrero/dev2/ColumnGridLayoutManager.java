/*
 * GridLayoutManager that, once attached to a RecyclerView, resets its span count to match the
 * view's width. If the view has not been laid out yet, it registers a one-shot global layout
 * listener that recomputes the count after layout. On large screens it tries from the original
 * count up to eight more columns and keeps the one whose column width is closest to the screen
 * width divided by the original count.
 */
package com.telrero.dev2;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

import static android.os.Build.VERSION.SDK_INT;
import static android.os.Build.VERSION_CODES.JELLY_BEAN;
import static java.lang.Math.abs;

/**
 * Class that auto-adjusts the number of columns in a grid when
 * it is attached to a RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Mirrors the last count given to setSpanCount.
     */
    protected int spanCount;
    /**
     * The count given at construction and the starting point for each recomputation.
     */
    protected final int originalSpanCount;
    /**
     * The reference is weak so the manager does not keep a detached view alive. It is cleared on
     * detach, and computeSpanCount then returns the original count.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        originalSpanCount = spanCount;
    }

    protected final int computeSpanCount(int originalSpanCount) {
        final RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            return originalSpanCount;
        }

        final int width = recyclerView.getWidth();
        if (width == 0) {
            // Grid is not drawn yet, wait for it...
            recyclerView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return originalSpanCount;
        }

        final Context context = recyclerView.getContext();
        if (!ScreenUtils.isLargeScreen(context)) {
            return originalSpanCount;
        }

        // With a screen width of 1200 and an original count of 3, the ideal column is 400. For a
        // view width of 1600: 3 columns give 533 (diff 133), 4 give 400 (diff 0), and 5 give 320
        // (diff 80), which is larger, so the loop stops and the result is 4. Equal diffs neither
        // update the best count nor stop the loop.
        final int idealColumnSize = ScreenUtils.getScreenWidth(context) / originalSpanCount;
        int smallestDiff = Integer.MAX_VALUE;
        int currentDiff = Integer.MAX_VALUE;
        int bestSpanCount = originalSpanCount;

        // Try up to nine extra columns and stop once the column width moves away from the ideal
        for (int i = 0; i < 9; i++) {
            final int col = originalSpanCount + i;
            currentDiff = abs(width / col - idealColumnSize);
            if (currentDiff < smallestDiff) {
                // More columns
                smallestDiff = currentDiff;
                bestSpanCount = col;

            } else if (currentDiff > smallestDiff) {
                break;
            }
        }
        return bestSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(originalSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int count) {
        super.setSpanCount(count);
        spanCount = count;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (SDK_INT < JELLY_BEAN) {
                // The listener is removed first so it runs only once. Before Jelly Bean the method
                // has the older name.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView
                    .getLayoutManager();
            // The count is computed from this manager's original count, but it is applied to
            // whatever layout manager the view holds now, cast to GridLayoutManager.
            layoutManager.setSpanCount(computeSpanCount(originalSpanCount));
        }
    }
}
