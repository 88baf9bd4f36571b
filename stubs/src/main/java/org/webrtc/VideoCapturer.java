/*
 * Lacks WebRTC's changeCaptureFormat and isScreencast.
 */
package org.webrtc;

import android.content.Context;

/** STAND-IN for WebRTC (see PeerConnection). */
public interface VideoCapturer {
    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver);
    void startCapture(int width, int height, int framerate);
    void stopCapture() throws InterruptedException;
    void dispose();
}
