package com.mitatia.myapp;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * The span count asked for. Computed counts go to GridLayoutManager alone, so each
     * recalculation starts from the asked-for count.
     */
    protected int spanCount;
    /**
     * A weak reference keeps this manager from holding a detached RecyclerView alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    protected final int calculateSpanCount(int spanCount) {

        int optimalSpanCount = spanCount;
        RecyclerView recyclerview = recyclerViewRef.get();
        if (recyclerview == null) {
            return optimalSpanCount;
        }
        int containerWidth = recyclerview.getWidth();
        // Before the first layout the width is 0, so the count is kept and recalculated once
        // measured.
        if (containerWidth == 0) {
            ViewTreeObserver viewTreeObserver = recyclerview.getViewTreeObserver();
            // Set up a trigger for automatically setting the span count
            // as soon as the recycler view has been measured.
            viewTreeObserver.addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerview));
            return optimalSpanCount;
        }
        // Pick the span count, among the next nine, whose column width is closest
        // to the target width divided by the requested span count.
        Context context = recyclerview.getContext();
        boolean clamped = LayoutUtils.isColumnFittingEnabled(context);
        if (clamped) {
            // With a target width of 1200 and spanCount 3, columns aim for 400. A 1700-wide
            // container gives 566, 425, then 340; the difference grows at 5, so the result is 4.
            int maxColumnWidth = LayoutUtils.getTargetGridWidth(context) / spanCount;
            int maxSpanCount = spanCount + 9;
            int targetDelta = Integer.MAX_VALUE;
            int previousDelta = targetDelta;
            for (int investigateSpanCount = spanCount;
                 investigateSpanCount < maxSpanCount;
                 investigateSpanCount++) {
                int investigateViewWidth = containerWidth / investigateSpanCount;
                int investigateDelta = Math.abs(investigateViewWidth - maxColumnWidth);
                if (investigateDelta < targetDelta) {
                    targetDelta = investigateDelta;
                    optimalSpanCount = investigateSpanCount;
                } else if (investigateDelta > previousDelta) {
                    // Once the difference starts growing again, we stop checking.
                    break;
                }
                previousDelta = investigateDelta;
            }
        }
        return optimalSpanCount;
    }

    /**
     * Handle recalculation of spancount based on the target column width on global layout events.
     */
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16. Removing first makes the
            // listener run once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
