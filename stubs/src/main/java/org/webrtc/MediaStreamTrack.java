package org.webrtc;

/** STAND-IN for WebRTC (see PeerConnection): a local track that can be switched on and off. */
public class MediaStreamTrack {
    private final String id;
    private boolean enabled = true;

    MediaStreamTrack(String id) { this.id = id; }

    public String id() { return id; }
    public boolean enabled() { return enabled; }
    /**
     * Only flips the flag and always returns true, whereas WebRTC passes the call to the native
     * track.
     */
    public boolean setEnabled(boolean enable) { enabled = enable; return true; }
    public void dispose() {}
}
