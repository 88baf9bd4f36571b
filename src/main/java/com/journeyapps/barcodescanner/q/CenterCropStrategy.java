/*
 * Rates camera preview sizes for a view that shows the preview enlarged or shrunk until it covers
 * the view, and builds the rectangle for the chosen size. getScore and scalePreview both start
 * from previewSize.scaleCrop(desiredSize), so the rect that is drawn has the same size that was
 * scored.
 */
package com.journeyapps.barcodescanner.q;

import android.graphics.Rect;
import android.util.Log;

import com.journeyapps.barcodescanner.Size;
import com.journeyapps.barcodescanner.camera.PreviewScalingStrategy;

/**
 * A scaling strategy that scales the preview to cover the desired rectangle completely,
 * cropping whatever extends beyond it.
 */
public class CenterCropStrategy extends PreviewScalingStrategy {

    /**
     * Tag for the size log line in scalePreview.
     */
    private static final String TAG = "CenterCropStrategy";

    @Override
    protected float getScore(Size previewSize, Size desiredSize) {
        // A preview with a non-positive dimension scores 0 and returns before anything is divided
        // by its fields.
        if(previewSize.width <= 0 || previewSize.height <= 0) {
            return 0f;
        }
        Size scaledPreview = previewSize.scaleCrop(desiredSize);

        // A ratio above 1 means the preview was enlarged to reach desiredSize.
        float scaleWidth = (1f * scaledPreview.width / previewSize.width);

        // For example, a ratio of 2 becomes 0.5^1.1, about 0.467, which is slightly below the
        // plain inverse of 0.5.
        if(scaleWidth > 1f){
            // Penalise scaling up more strongly than a linear ratio would.
            scaleWidth = (float)Math.pow(1f / scaleWidth, 1.1);
        }

        // Now also account for the scaling introduced by making the preview larger than desiredSize
        float scaleCrop = (1f * desiredSize.width / scaledPreview.width * (1f * desiredSize.height
                / scaledPreview.height));

        // Penalise the cropped area with the inverse cube of the ratio.
        scaleCrop = 1f / scaleCrop / scaleCrop / scaleCrop;

        // Since scaleWidth ends at most 1 here, the enlargement factor can only lower the product,
        // never raise it.
        return scaleWidth * scaleCrop;
    }


    @Override
    public Rect scalePreview(Size previewSize, Size desiredSize) {
        Size scaledPreview = previewSize.scaleCrop(desiredSize);
        Log.i(TAG, "Preview: " + previewSize + "; Scaled: " + scaledPreview + "; Want: " + desiredSize);

        // This centres the crop. If scaledPreview.width is 1200 and desiredSize.width is 1000, dx is 100,
        // so the rect runs from -100 to 1100 and 100 is hidden on each side. An odd difference is
        // truncated by integer division.
        int dx = (scaledPreview.width - desiredSize.width) / 2;
        // If scaledPreview is smaller than desiredSize the offsets turn negative and the rect
        // starts inside the view instead.
        int dy = (scaledPreview.height - desiredSize.height) / 2;
        // Left and top are the negated offsets, so the scaled preview's centre lands on the view's
        // centre, while width and height stay those of scaledPreview.
        return new Rect(-dx, -dy, scaledPreview.width - dx, scaledPreview.height - dy);
    }
}
