package org.webrtc;

/** STAND-IN for WebRTC (see PeerConnection). */
public class MediaSource {
    /**
     * Frees nothing, whereas WebRTC's dispose releases the native source.
     */
    public void dispose() {}
}
