/*
 * Factory calls here return plain new objects and initialize does nothing, unlike WebRTC, where
 * initialize loads the native library the factory needs.
 */
package org.webrtc;

import android.content.Context;

/** STAND-IN for WebRTC (see PeerConnection): makes the stand-in sources, tracks and connections. */
public class PeerConnectionFactory {

    public static class InitializationOptions {
        private InitializationOptions() {}

        public static Builder builder(Context applicationContext) { return new Builder(); }

        public static class Builder {
            public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
        }
    }

    public static class Builder {
        public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(); }
    }

    public static void initialize(InitializationOptions options) {}

    public static Builder builder() { return new Builder(); }

    public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(); }

    public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }

    public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(id); }

    public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id); }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        return new PeerConnection(rtcConfig, observer);
    }

    public void dispose() {}
}
