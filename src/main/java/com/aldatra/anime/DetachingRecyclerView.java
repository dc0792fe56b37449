/*
 * Detaches the adapter from a RecyclerView whenever the view leaves its window, so the list holds
 * no adapter while off screen; constructors only forward to the base class.
 */
package com.aldatra.anime;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(final Context context) {
        super(context);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attributes) {
        super(context, attributes);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attributes, final int defStyle) {
        super(context, attributes, defStyle);
    }

    /**
     * Runs the base detach handling first, then swaps in a null adapter with removal and recycling
     * of the current child views enabled.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drop the adapter so its views are released once the list leaves the window.
        swapAdapter(null, true);
    }
}
