/*
 * GridLayoutManager that can raise its column count to suit the RecyclerView's actual width. The
 * value given to setSpanCount is kept as a base, and when the manager attaches to a RecyclerView,
 * or after the first layout if the view still had zero width, computeSpanCount derives the count
 * actually applied. It searches from the base up to eight extra columns for the column width
 * closest to GridSettings' reference width divided by the base. The RecyclerView is held weakly
 * and cleared on detach.
 */
package com.JalneZo;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{

    /**
     * Empty whenever the manager is detached, and computeSpanCount then returns the base count.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    /**
     * Mirrors the last value passed to setSpanCount. It is the base count for every recomputation,
     * whose result goes to GridLayoutManager's setSpanCount and leaves this base alone.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    // Picks the column count (from baseCount up to baseCount + 8) whose column width is closest to the reference width / baseCount
    protected final int computeSpanCount(int baseCount)
    {
        RecyclerView recyclerview = recyclerViewRef.get();
        if (recyclerview == null)
            return baseCount;
        // Zero width means the view has not been laid out yet, so the base is used for now and a
        // listener recomputes after the next global layout.
        if (recyclerview.getWidth() == 0) {
            recyclerview.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerview));
            return baseCount;
        }
        Context context = recyclerview.getContext();
        if (GridSettings.useAdaptiveColumns(context))
        {
            int width = recyclerview.getWidth();
            int columnWidth = GridSettings.getReferenceWidth(context) / baseCount;
            int best = baseCount;
            // Both differences start at Integer.MAX_VALUE so the first candidate always wins.
            int bestDifference = Integer.MAX_VALUE;
            int previousDifference = Integer.MAX_VALUE;
            // The search stops once the difference grows again. Example: reference 1200 and base 3
            // give a target of 400; at width 1800, counts 3, 4 and 5 give 600, 450 and 360
            // (differences 200, 50, 40), then 6 gives 300 (difference 100 > 40), so 5 is returned.
            for (int extra = 0; extra < 9; extra++) {
                int count = baseCount + extra;
                int difference = Math.abs(width / count - columnWidth);
                if (difference < bestDifference) {
                    best = count;
                    bestDifference = difference;
                } else if (difference > previousDifference) {
                    return best;
                }
                previousDifference = difference;
            }

            return best;
        }
        return baseCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerview)
    {
        super.onAttachedToWindow(recyclerview);
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerview);
        // Going through super keeps the stored base; calling this.setSpanCount would turn the
        // derived count into the new base.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerview, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(recyclerview, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount)
    {
        // Super applies the count now, and the field keeps it as the base for later
        // recomputations.
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanUpdateListener
        implements ViewTreeObserver.OnGlobalLayoutListener
    {

        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerview)
        {
            super();
            recyclerView = recyclerview;
        }

        @Override
        public final void onGlobalLayout()
        {
            // Removing itself first makes the listener run once; API levels before Jelly Bean need
            // the older method name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else
            {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // If the width is still 0, computeSpanCount registers a fresh listener, so the retry
            // repeats until the view has a width.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
