/*
 * Adjusts a grid's span count so its columns come closest to a column width taken from the screen
 * width divided by a suggested count. Attaching to a window stores a weak reference to the
 * RecyclerView and recomputes the count. If the view has no width yet, a one-shot layout listener
 * repeats the computation once layout is done. The setSpanCount override keeps the field equal to
 * the last value set, so each recomputation starts from that value.
 */
package com.fenvavio.NourMarMusic;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.lang.ref.WeakReference;

/**
 * Subclass of GridLayoutManager that computes span count based on given column count and display
 * resolution.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Runs once after the next layout pass, then recomputes the span count from the outer
     * spanCount field.
     */
    protected final class GlobalLayoutListener implements android.view.ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // Before Jelly Bean only the older removal method exists; removing first keeps the
            // listener from running on every later layout.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager()).
                    setSpanCount(computeSpanCount(spanCount));
        }
        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }
    }

    /**
     * Compute the span count that results in the column count closest to the given span count and
     * specific resolution.
     * @param spanCount suggested number.
     * @return computed span count.
     */
    protected final int computeSpanCount(int spanCount) {
        int result = spanCount;
        RecyclerView recyclerView = recyclerViewRef.get();
        // Detached or not yet attached: the suggested count is returned unchanged.
        if (recyclerView == null) {
            return result;
        }

        // Postpone computing until layout is ready, if not ready.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
            return result;
        }

        Context context = recyclerView.getContext();
        if (DisplayUtils.isPortrait(context)) {
            int columns = spanCount;
            int columnSpanCount;
            int width = recyclerView.getWidth();
            int suggestedColumnWidth = DisplayUtils.getScreenWidth(context) / spanCount;
            int calculatedColumnWidth;
            int columnWidthDiff;
            int bestColumnWidthDiff = Integer.MAX_VALUE;
            int lastColumnWidthDiff = Integer.MAX_VALUE;
            // Tries counts from spanCount to spanCount + 8 and never goes below spanCount.
            // Example: screen 1080, spanCount 3, view width 1000 gives a target of 360; 3 columns
            // give 333 (diff 27), 4 give 250 (diff 110, rising), so the loop stops with 3.
            for (int i = 0; i < 9; ++i) {
                columnSpanCount = spanCount + i;
                calculatedColumnWidth = width / columnSpanCount;
                columnWidthDiff = Math.abs(calculatedColumnWidth - suggestedColumnWidth);
                if (columnWidthDiff < bestColumnWidthDiff) {
                    columns = columnSpanCount;
                    bestColumnWidthDiff = columnWidthDiff;
                } else  if (columnWidthDiff > lastColumnWidthDiff) {
                    // Width diff gets larger again -> the best value was already found.
                    break;
                }
                lastColumnWidthDiff = columnWidthDiff;
            }
            result = columns;
        } else {
            recyclerView.getWidth();
        }

        return result;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Set before computing so computeSpanCount can reach the view.
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Cleared so a later computeSpanCount returns its input untouched.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int value) {
        super.setSpanCount(value);
        spanCount = value;
    }
}
