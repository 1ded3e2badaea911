/*
 * A RecyclerView that, when it is detached from its window, first runs the normal detach handling
 * and then swaps in a null adapter with removal and recycling of the existing views, so the
 * adapter and its item views are let go while the view is off screen.
 */
package com.mivorio.dev127586.app1066667;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        //release the adapter once the view is detached
        swapAdapter(null, true);
    }
}
