package com.alvilia.djdangdutremixofflineterupdateekstrabonus;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Just like GridLayoutManager, only once attached to a RecyclerView the span count
 * is recalculated so that each column's width comes close to the screen width
 * divided by the requested span count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak reference to the recyclerView to circumvent not having access to the {@link RecyclerView}
     * from the layout manager when we want to calculate the span count.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    protected int spanCount;

    /**
     * The span count asked for at construction, from which every recalculation starts.
     */
    private final int requestedSpanCount;

    /**
     * Creates a vertical ColumnGridLayoutManager.
     *
     * @param context Current context, will be used to access resources.
     * @param requestedSpanCount The initial span count.
     */
    public ColumnGridLayoutManager(Context context, int requestedSpanCount) {
        super(context, requestedSpanCount);
        this.requestedSpanCount = requestedSpanCount;
    }

    /**
     * Calculates the span count.
     * @param requestedSpanCount The requested span count, used as the starting point.
     * @return The span count.
     */
    protected final int calculateSpanCount(int requestedSpanCount) {
        // Without an attached view the requested count is returned unchanged.
        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            return requestedSpanCount;
        }

        // Before the first layout the width is 0, so no count can be worked out. A one-shot
        // listener repeats the calculation after layout.
        if (recyclerView.getWidth() == 0) {
            ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
        } else {
            Context context = recyclerView.getContext();

            // Only large screens are adjusted. Other devices keep the requested count.
            if (DeviceInfo.isLargeScreen(context)) {
                int width = recyclerView.getWidth();
                // This is the target column width. For example, a screen 1200 wide with 4
                // requested spans gives a portion of 300.
                int portion = DeviceInfo.getScreenWidth(context) / requestedSpanCount;
                int winningSpanCount = requestedSpanCount;
                int iterations = 9;  // number of iterations to try to improve result
                int winningDiff = Integer.MAX_VALUE;
                int previousDiff = Integer.MAX_VALUE;

                // Counts from the requested value up to requested plus 8 are tried. The search
                // stops as soon as the difference starts growing again. For example, with width
                // 1500 and portion 300, 4 spans give a difference of 75 and 5 spans give 0, so 5
                // wins.
                for (int i = 0; i < iterations; i++) {
                    int spanCount = requestedSpanCount + i;
                    int diff = Math.abs(width / spanCount - portion);

                    if (diff < winningDiff) {
                        winningDiff = diff;
                        winningSpanCount = spanCount;
                    } else if (diff > previousDiff) {
                        return winningSpanCount;
                    }

                    previousDiff = diff;
                }

                return winningSpanCount;
            }
        }

        return requestedSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // Starts from the requested count, so a recalculated value never becomes the base for the
        // next attach.
        setSpanCount(calculateSpanCount(requestedSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The value is cached because GridLayoutManager keeps its own copy.
        this.spanCount = spanCount;
    }

    /**
     * Force a span count update.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener is removed before recalculating so it runs once per request. The
            // removal method was renamed in Jelly Bean.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(calculateSpanCount(requestedSpanCount));
        }
    }
}
