package org.webrtc;

/** STAND-IN for WebRTC (see PeerConnection). */
public interface CapturerObserver {
    void onCapturerStarted(boolean success);
    void onCapturerStopped();
}
