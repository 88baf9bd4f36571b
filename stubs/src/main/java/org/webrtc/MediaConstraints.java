package org.webrtc;

/** STAND-IN for WebRTC (see PeerConnection): no constraints are used. */
public class MediaConstraints {
}
