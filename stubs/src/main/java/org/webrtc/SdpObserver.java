package org.webrtc;

/** STAND-IN for WebRTC (see PeerConnection): callbacks of the SDP calls. */
public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);
    void onSetSuccess();
    void onCreateFailure(String error);
    void onSetFailure(String error);
}
