package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

/**
 * STAND-IN for WebRTC (see PeerConnection): captures the screen through the MediaProjection the
 * user granted; here it only reports start and stop to the source's observer.
 */
public class ScreenCapturerAndroid implements VideoCapturer {
    private final Intent mediaProjectionPermissionResultData;
    private CapturerObserver capturerObserver;
    private boolean capturing;

    /**
     * The callback is ignored here, unlike WebRTC, which registers it on the MediaProjection it
     * obtains.
     */
    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
        this.mediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        this.capturerObserver = capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        capturing = true;
        // Success only means a permission Intent was given.
        capturerObserver.onCapturerStarted(mediaProjectionPermissionResultData != null);
    }

    @Override
    public void stopCapture() throws InterruptedException {
        if (capturing) {
            capturing = false;
            capturerObserver.onCapturerStopped();
        }
    }

    public boolean isCapturing() { return capturing; }

    @Override
    public void dispose() {}
}
