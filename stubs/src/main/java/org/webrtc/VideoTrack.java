package org.webrtc;

/** STAND-IN for WebRTC (see PeerConnection). */
public class VideoTrack extends MediaStreamTrack {
    VideoTrack(String id) { super(id); }
}
