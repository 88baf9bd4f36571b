package com.lanralor.mobile.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Decodes image files downsampled toward a preview or thumbnail size. It prefers the embedded EXIF
 * thumbnail when that is at least as wide as the sampled full image.
 */
public class BitmapDecoder {

    /**
     * Filled by decodeWithThumbnail. thumbnail, width and height are set only when the EXIF
     * thumbnail was chosen and decoded.
     */
    private static class DecodeResult {
        Bitmap bitmap;
        byte[] thumbnail;
        int width;
        int height;
    }

    /**
     * Maps source bitmap dimensions down to a smaller sample size that is the
     * largest possible sample size where both dimensions are still greater than
     * or equal to the given target.
     *
     * @param options {@link android.graphics.BitmapFactory.Options} with dimensions filled in.
     * @param minSideLength ideal size for sample.
     * @param maxNumOfPixels ideal pixel budget for sample.
     * @return sample size that should be used to downscale the source.
     */
    private static int computeInSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;

        // -1 disables either limit. Example: a 4000x3000 image with a 196608-pixel budget gives
        // ceil(sqrt(12000000 / 196608)) = 8. With minSideLength 320 the upper bound is min(12, 9)
        // = 9, so 9 is returned.
        int lowerBound = maxNumOfPixels == -1 ? 1 :
                (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));

        int upperBound = minSideLength == -1 ? 128 :
                (int) Math.min(Math.floor(w / minSideLength),
                        Math.floor(h / minSideLength));

        // When the two bounds conflict, the pixel budget wins.
        if (upperBound < lowerBound) {
            // return the larger one when there is no overlapping zone.
            return lowerBound;
        }

        if (maxNumOfPixels == -1 && minSideLength == -1) {
            return 1;
        } else if (minSideLength == -1) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }

    /**
     * Rounds the computed sample size up to a power of two, or up to a multiple
     * of eight when it is larger than eight.
     *
     * @param options {@link android.graphics.BitmapFactory.Options} with outWidth and outHeight set.
     * @param minSideLength ideal size for sample.
     * @param maxNumOfPixels ideal pixel budget for sample.
     * @return rounded sample size.
     */
    private static int roundToPowerOfTwoSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        int initialSize = computeInSampleSize(options, minSideLength, maxNumOfPixels);
        int roundedSize;

        // Examples: 5 becomes 8, 9 becomes 16 and 17 becomes 24.
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }

        return roundedSize;
    }

    /**
     * Loads an image {@link Bitmap} of the requested type from a specified path.
     *
     * @param path The path of the file to be decoded into a {@link Bitmap}.
     * @param type 1 for a full-size image, 3 for a 96x96 cropped thumbnail; other values load the small size uncropped.
     * @return {@link Bitmap} loaded from the file specified by path.
     */
    public static Bitmap loadBitmap(String path, int type) {
        // Type 1 targets 320 px within 196608 pixels. Every other type targets 96 px within 19200
        // pixels.
        boolean isFullImage = type == 1;

        int targetSize = isFullImage ? 320 : 96;
        int maxPixels = isFullImage ? 196608 : 19200;

        FileInputStream inputStream = null;
        Bitmap bitmap = null;

        DecodeResult result = new DecodeResult();
        decodeWithThumbnail(path, targetSize, maxPixels, result);
        bitmap = result.bitmap;

        // This second attempt runs only when the EXIF thumbnail or the file decode produced no
        // bitmap.
        if (bitmap == null) {
            try {
                inputStream = new FileInputStream(path);
                FileDescriptor fileDescriptor = inputStream.getFD();

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

                // A cancelled bounds pass or -1 dimensions mean the file is not decodable, so no
                // bitmap is returned.
                if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
                    return null;
                }

                options.inSampleSize = roundToPowerOfTwoSampleSize(options, targetSize, maxPixels);
                options.inJustDecodeBounds = false;
                options.inDither = false;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
            } catch (IOException ex) {
                // IO and out-of-memory failures are logged and leave bitmap null rather than
                // propagating.
                Log.e("MediaUtils", "", ex);
            } catch (OutOfMemoryError ex) {
                Log.e("MediaUtils", "Unable to decode file " + path + ". OutOfMemoryError.", ex);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ex) {
                        Log.e("MediaUtils", "", ex);
                    }
                }
            }
        }

        // Center-crops to 96x96. OPTIONS_RECYCLE_INPUT recycles the source bitmap, so only the
        // returned one may be used.
        if (type == 3) {
            return ThumbnailUtils.extractThumbnail(bitmap, 96,
                    96, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        } else {
            return bitmap;
        }
    }

    /*
     * Decode Bitmap with its embedded EXIF thumbnail when that is at least as wide as the sampled image.
     */
    private static void decodeWithThumbnail(String path, int targetSize, int maxPixels, DecodeResult result) {
        if (path == null) {
            return;
        }
        byte[] thumbData = null;

        // A missing thumbnail or an EXIF read failure leaves thumbData null, and the full file is
        // decoded instead.
        try {
            ExifInterface exif = new ExifInterface(path);
            thumbData = exif.getThumbnail();
        } catch (IOException ex) {
            Log.w("MediaUtils", ex);
        }

        BitmapFactory.Options instance = new BitmapFactory.Options();
        BitmapFactory.Options thumbOptions = new BitmapFactory.Options();

        int thumbWidth = 0;

        if (thumbData != null) {
            thumbOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(thumbData, 0, thumbData.length, thumbOptions);
            thumbOptions.inSampleSize = roundToPowerOfTwoSampleSize(thumbOptions, targetSize, maxPixels);
            // The thumbnail's width after its own sampling, compared below with the sampled full
            // image.
            thumbWidth = thumbOptions.outWidth / thumbOptions.inSampleSize;
        }

        instance.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, instance);

        instance.inSampleSize = roundToPowerOfTwoSampleSize(instance, targetSize, maxPixels);

        int imageWidth = instance.outWidth / instance.inSampleSize;

        // Example: a 4000-wide image sampled by 16 is 250 wide. A 160-wide thumbnail stays 160, so
        // the full file is decoded instead.
        final boolean knownSize = (thumbData != null) && (thumbWidth >= imageWidth);

        if (knownSize) {
            // Unsampled thumbnail dimensions, read before the decode pass reuses these options.
            int w = thumbOptions.outWidth;
            int h = thumbOptions.outHeight;

            thumbOptions.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeByteArray(thumbData, 0, thumbData.length, thumbOptions);
            result.bitmap = bitmap;
            if (bitmap != null) {
                result.thumbnail = thumbData;
                result.width = w;
                result.height = h;
            }
        } else {
            instance.inJustDecodeBounds = false;
            // May return null, in which case loadBitmap retries through a file descriptor.
            result.bitmap = BitmapFactory.decodeFile(path, instance);
        }
    }
}
