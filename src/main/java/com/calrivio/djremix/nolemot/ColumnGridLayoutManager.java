package com.calrivio.djremix.nolemot;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that adjusts how many columns to display to the width of its
 * RecyclerView.  The span count given through {@link #setSpanCount(int)} sets the
 * desired column width as the screen width divided by that count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Mirrors the span count last set, and is the base for the next recomputation.
     */
    protected int columnCount;
    /**
     * Weak, so the manager does not keep a detached RecyclerView alive. It is cleared in
     * onDetachedFromWindow.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        // Only need to respond to one layout to be notified when the size of the window we're in is known.
        @Override
        public final void onGlobalLayout() {
            int sdkVersion = Build.VERSION.SDK_INT;
            View target = this.recyclerView;

            // removeGlobalOnLayoutListener is the older name, used before API 16 where
            // removeOnGlobalLayoutListener does not exist.
            if(sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
                android.view.ViewTreeObserver observer = target.getViewTreeObserver();
                observer.removeGlobalOnLayoutListener(this);
            } else {
                android.view.ViewTreeObserver observer = target.getViewTreeObserver();
                observer.removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager gridLayout = (GridLayoutManager)this.recyclerView.getLayoutManager();
            gridLayout.setSpanCount(computeSpanCount(columnCount));
        }
    }

    /**
     * Returns the column count whose width is closest to screen width / newColumnCount, searching
     * from newColumnCount up to newColumnCount + 8. The count is returned unchanged when no view
     * is attached or the screen is not large. newColumnCount must be positive, or the division
     * throws ArithmeticException.
     */
    protected final int computeSpanCount(int newColumnCount) {

        RecyclerView recyclerView = recyclerRef.get();

        if (recyclerView != null) {
            // The view's width isn't known until it has been laid out, so wait for the
            // layout and compute the span count then.
            if (recyclerView.getWidth() == 0) {
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
                return newColumnCount;
            }

            Context context = recyclerView.getContext();
            if (DisplayUtils.isLargeScreen(context)) {
                final int resultWidth = recyclerView.getWidth();
                final int desiredWidth = DisplayUtils.getScreenWidth(context) / newColumnCount;

                int difference = Integer.MAX_VALUE;
                int previousDifference = Integer.MAX_VALUE;
                int bestColumnCount = newColumnCount;

                // Try up to 9 column counts from the given one, stopping once the column width moves away from the desired one.
                for (int validations = 0; validations < 9; validations++) {
                    int testColCount = newColumnCount + validations;
                    int newDifference = Math.abs((resultWidth / testColCount) - desiredWidth);
                    if (newDifference < difference) {
                        difference = newDifference;
                        bestColumnCount = testColCount;
                    }
                    else if (newDifference > previousDifference) {
                        break;
                    }
                    previousDifference = newDifference;
                }

                newColumnCount = bestColumnCount;
            }
        }
        return newColumnCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerRef = new WeakReference<>(view);
        // columnCount holds the count last set, so the recomputation starts from the current span
        // count.
        int newColumnCount = computeSpanCount(columnCount);
        setSpanCount(newColumnCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        recyclerRef = new WeakReference<>(null);

        super.onDetachedFromWindow(view, recycler);
    }

    @Override
    public void setSpanCount(int newColumnCount) {
        super.setSpanCount(newColumnCount);
        // Stored after the superclass call so later recomputations start from the value just set.
        columnCount = newColumnCount;
    }
}
