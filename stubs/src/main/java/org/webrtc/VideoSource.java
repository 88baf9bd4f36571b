package org.webrtc;

/** STAND-IN for WebRTC (see PeerConnection): a video source fed by a capturer. */
public class VideoSource extends MediaSource {
    /**
     * Discards every event; WebRTC's observer passes frames to native code.
     */
    private final CapturerObserver observer = new CapturerObserver() {
        @Override public void onCapturerStarted(boolean success) {}
        @Override public void onCapturerStopped() {}
    };

    public CapturerObserver getCapturerObserver() { return observer; }
}
