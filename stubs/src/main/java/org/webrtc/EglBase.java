package org.webrtc;

/** STAND-IN for WebRTC (see PeerConnection): no EGL here. */
public interface EglBase {
    interface Context {}

    /**
     * Returns an EglBase whose context is null, whereas WebRTC's EglBase.create() sets up a real
     * EGL context.
     */
    static EglBase create() { return () -> null; }

    Context getEglBaseContext();
}
