/*
 * A FrameLayout that passes each new width and height to an optional DimensionListener, so other
 * code can react when this frame is resized.
 */
package com.lanralor.mobile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CameraFrameLayout extends FrameLayout {
    private DimensionListener listener;

    public CameraFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DimensionListener getCameraFrameLayoutListener() {
        return listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // With no listener set, size changes are not reported anywhere.
        if (listener != null) {
            listener.onSizeChanged(w, h);
        }
    }

    public void setCameraFrameLayoutListener(DimensionListener listener) {
        this.listener = listener;
    }
}
