/*
 * Converts device rotation into camera display and picture orientations. create() always returns
 * the Api10Rotation subclass, whose methods read the camera's sensor orientation and facing
 * through Camera.getCameraInfo.
 */
package com.lanralor.mobile;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.view.Surface;

public class RotationHelper {

    public static RotationHelper create() {
        return new Api10Rotation();
    }

    public int computeDisplayOrientation(int rotation, int cameraId, Camera camera) {
        // The base methods only throw; callers are expected to use the instance returned by
        // create().
        throw new NullPointerException();
    }

    public int computePictureOrientation(int rotation, int cameraId, Camera camera) {
        throw new NullPointerException();
    }

    @TargetApi(10)
    private static class Api10Rotation extends RotationHelper {
        @Override
        public int computeDisplayOrientation(int rotation, int cameraId, Camera camera) {
            android.hardware.Camera.CameraInfo info =
                    new android.hardware.Camera.CameraInfo();
            android.hardware.Camera.getCameraInfo(cameraId, info);
            int result;
            int degrees = 0;
            int cam_orientation = info.orientation;

            boolean isDroid2 = android.os.Build.MODEL.contains("DROID2");
            if (isDroid2) {
                cam_orientation = 90;
            }

            // Takes a Surface.ROTATION_* constant; any other value leaves degrees at 0.
            switch (rotation) {
                case Surface.ROTATION_0: degrees = 0; break;
                case Surface.ROTATION_90: degrees = 90; break;
                case Surface.ROTATION_180: degrees = 180; break;
                case Surface.ROTATION_270: degrees = 270; break;
            }
            if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (cam_orientation + degrees) % 360;
                // Example with a front camera at 270 and ROTATION_90: (270 + 90) % 360 = 0, then
                // (360 - 0) % 360 = 0.
                result = (360 - result) % 360;  // compensate the mirror
            } else {  // back-facing
                // Example with a back camera at 90 and ROTATION_90: (90 - 90 + 360) % 360 = 0.
                result = (cam_orientation - degrees + 360) % 360;
            }
            // The computed value is applied to the camera here as well as being returned.
            camera.setDisplayOrientation(result);
            return result;
        }

        @Override
        public int computePictureOrientation(int rotation, int cameraId, Camera camera) {
            // Takes an angle in degrees; -1 is treated as 0.
            if(rotation == -1) {
                rotation = 0;
            }
            rotation += 45;
            rotation /= 90;
            // Snaps to the nearest multiple of 90: for example 100 becomes 145 / 90 = 1, then 90,
            // and 330 becomes 375 / 90 = 4, then 360.
            rotation *= 90;

            android.hardware.Camera.CameraInfo info =
                    new android.hardware.Camera.CameraInfo();
            android.hardware.Camera.getCameraInfo(cameraId, info);
            int result;
            int degrees = 0;
            int cam_orientation = info.orientation;

            boolean isDroid2 = android.os.Build.MODEL.contains("DROID2");
            if (isDroid2) {
                cam_orientation = 90;
            }

            degrees = rotation;
            if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // Example with a front camera at 270 and a snapped rotation of 360: (270 - 360 +
                // 360) % 360 = 270, whereas a back camera at 90 gives (90 + 360) % 360 = 90.
                result = (cam_orientation - degrees + 360) % 360;
            } else {  // back-facing
                result = (cam_orientation + degrees) % 360;
            }

            return result;
        }
    }
}
