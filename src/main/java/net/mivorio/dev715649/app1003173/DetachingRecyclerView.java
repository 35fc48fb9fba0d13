/*
 * A RecyclerView that, whenever it leaves its window, swaps its adapter for null and has existing
 * item views removed and recycled; the three constructors only pass through to RecyclerView.
 */
package net.mivorio.dev715649.app1003173;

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

    /**
     * This also runs when the view is taken off screen or out of its parent, so a view attached
     * again has no adapter until one is set anew.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Drop the adapter so its view holders are released once detached
        swapAdapter(null, true);
    }

}
