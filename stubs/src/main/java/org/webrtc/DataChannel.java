package org.webrtc;

/** STAND-IN for WebRTC (see PeerConnection): only named in observer callbacks, never created here. */
public class DataChannel {
}
