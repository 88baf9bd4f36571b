/*
 * Rates camera preview sizes for a view that stretches the preview to its exact bounds, and
 * returns those bounds as the preview rect. getScore multiplies a size factor, which falls as
 * either dimension differs from the view, by an aspect factor, which falls as the shapes differ
 * and the stretch distorts more.
 */
package com.journeyapps.barcodescanner.q;

import android.graphics.Rect;

import com.journeyapps.barcodescanner.Size;
import com.journeyapps.barcodescanner.camera.PreviewScalingStrategy;

/**
 * A scaling strategy that stretches the preview surface to exactly fill the desired
 * rectangle, without cropping.
 */
public class FitXYStrategy extends PreviewScalingStrategy {

    @Override
    protected float getScore(Size previewSize, Size desiredSize) {
        // A preview with a non-positive dimension scores 0 before any ratio is taken.
        if(previewSize.width <= 0 || previewSize.height <= 0) {
            return 0f;
        }
        // For example, 1280 wide against a 640-wide view gives 2, and 320 gives 0.5, which is
        // folded to 2.
        float scaleWidth = (1f * previewSize.width / desiredSize.width);
        // Folding the ratio makes shrinking by 2 and enlarging by 2 cost the same.
        scaleWidth = absoluteRatio(scaleWidth);

        float scaleHeight = (1f * previewSize.height / desiredSize.height);
        scaleHeight = absoluteRatio(scaleHeight);

        // The preview scale is scaleX*scaleY, so take the inverse and compensate.
        float scale = (1f / scaleWidth / scaleHeight);


        // Also attempt to compensate for the difference in the aspect ratios.
        float previewRatio = 1f * previewSize.width / previewSize.height;
        float desiredRatio = 1f * desiredSize.width / desiredSize.height;

        // For example, 16:9 against 4:3 gives about 1.333, and its inverse cube is about 0.42.
        float ratioBalance = previewRatio / desiredRatio;
        ratioBalance = absoluteRatio(ratioBalance);

        // Penalise the aspect ratio mismatch with the inverse cube of the ratio.
        ratioBalance = 1f / ratioBalance / ratioBalance / ratioBalance;


        scale = scale * ratioBalance;

        // An exact size and aspect match scores 1, the highest value this method can return.
        return scale;
    }

    @Override
    public Rect scalePreview(Size previewSize, Size desiredSize) {
        // There is no cropping. The rect is exactly the desired bounds at the origin.
        return new Rect(0, 0, desiredSize.width, desiredSize.height);
    }

    private static float absoluteRatio(float ratio) {
        // Returns the ratio or its inverse, whichever is at least one.
        if (ratio < 1) {
            ratio = 1 / ratio;
        }
        return ratio;
    }
}
