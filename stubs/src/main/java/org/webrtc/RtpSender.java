package org.webrtc;

/** STAND-IN for WebRTC (see PeerConnection): the sender of one added track. */
public class RtpSender {
    private final MediaStreamTrack track;

    RtpSender(MediaStreamTrack track) { this.track = track; }

    public MediaStreamTrack track() { return track; }
}
