package com.lanralor.mobile.view;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Callback for thumbnail load results.
 */
public interface ThumbnailCallback
{
    /**
     * Called after a thumbnail as finished loading.
     * @param result A bitmap containing the resulting image.
     * @param imageView The new image view to update.
     */
    void onThumbnailLoaded(Bitmap result, ImageView imageView);
}
