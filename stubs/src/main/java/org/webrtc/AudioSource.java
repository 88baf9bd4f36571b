package org.webrtc;

/** STAND-IN for WebRTC (see PeerConnection). */
public class AudioSource extends MediaSource {
}
