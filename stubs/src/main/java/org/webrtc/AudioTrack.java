package org.webrtc;

/** STAND-IN for WebRTC (see PeerConnection). */
public class AudioTrack extends MediaStreamTrack {
    /**
     * Takes an id string, whereas WebRTC's AudioTrack wraps a native track.
     */
    AudioTrack(String id) { super(id); }
}
