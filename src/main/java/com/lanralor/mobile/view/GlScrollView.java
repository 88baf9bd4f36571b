package com.lanralor.mobile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Scroll view that forces a new layout pass whenever the scroll position moves.
 */
public class GlScrollView extends ScrollView {

    public GlScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // request a new layout each time the scroll position changes
        this.requestLayout();
        // requestLayout runs before super for every scroll step, including each frame of a fling.
        super.onScrollChanged(l, t, oldl, oldt);

    }
}
