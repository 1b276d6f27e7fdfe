package com.JalneZo;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{

    protected WeakReference<RecyclerView> recyclerViewRef;
    /**
     * Mirrors the last value passed to setSpanCount. It is the base count for every recomputation,
     * whose result goes to GridLayoutManager's setSpanCount and leaves this base alone.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int i)
    {
        super(context, i);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    // Picks the column count (from i up to i + 8) whose column width is closest to the reference width / i
    protected final int computeSpanCount(int i)
    {
        RecyclerView recyclerview = recyclerViewRef.get();
        if (recyclerview == null)
            return i;
        // A width of 0 means the view has not been laid out yet. The count is computed again from
        // a layout listener.
        if (recyclerview.getWidth() == 0) {
            recyclerview.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerview));
            return i;
        }
        Context context = recyclerview.getContext();
        if (GridSettings.useAdaptiveColumns(context))
        {
            int width = recyclerview.getWidth();
            int j = GridSettings.getReferenceWidth(context) / i;
            int best = i;
            // k is the best difference so far and l is the previous one. Both start at
            // Integer.MAX_VALUE so the first candidate always wins.
            int k = 0x7fffffff;
            int l = 0x7fffffff;
            for (int i1 = 0; i1 < 9; i1++) {
                int j1 = i + i1;
                int k1 = Math.abs(width / j1 - j);
                if (k1 < k) {
                    best = j1;
                    k = k1;
                } else if (k1 > l) {
                    return best;
                }
                l = k1;
            }

            return best;
        }
        recyclerview.getWidth();
        return i;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerview)
    {
        super.onAttachedToWindow(recyclerview);
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerview);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerview, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(recyclerview, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int i)
    {
        super.setSpanCount(i);
        spanCount = i;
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
            RecyclerView recyclerview = recyclerView;
            if (Build.VERSION.SDK_INT < 16)
            {
                // Before API 16 only the older method name exists.
                recyclerview.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else
            {
                recyclerview.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
