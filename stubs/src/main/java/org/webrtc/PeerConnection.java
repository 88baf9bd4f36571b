package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for WebRTC's PeerConnection (io.github.webrtc-sdk:android is served, but its native
 * library can't load on this JVM). Only the members the app calls. It negotiates like a peer whose
 * network always succeeds: once both descriptions are set it reports one local ICE candidate and
 * then the CONNECTED states to its observer.
 */
public class PeerConnection {

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        default void onConnectionChange(PeerConnectionState newState) {}
        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}
        default void onTrack(RtpTransceiver transceiver) {}
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) {
            List<String> urls = new ArrayList<>();
            urls.add(uri);
            return new Builder(urls);
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            Builder(List<String> urls) { this.urls = urls; }
            public Builder setUsername(String username) { this.username = username; return this; }
            public Builder setPassword(String password) { this.password = password; return this; }
            public IceServer createIceServer() { return new IceServer(urls, username, password); }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private final Observer observer;
    private final List<MediaStreamTrack> senders = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private PeerConnectionState state = PeerConnectionState.NEW;

    /**
     * Ignores the configuration, so its ICE servers are never used, whereas WebRTC gathers
     * candidates through them.
     */
    PeerConnection(RTCConfiguration configuration, Observer observer) {
        this.observer = observer;
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        senders.add(track);
        return new RtpSender(track);
    }

    /**
     * Calls the SdpObserver at once on the caller's thread, whereas WebRTC reports createAnswer
     * results asynchronously on its signaling thread.
     */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null) {
            sdpObserver.onCreateFailure("no remote offer");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER,
                "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=stand-in answer, " + senders.size() + " tracks\r\n"));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        negotiated();
    }

    /**
     * Reports HAVE_REMOTE_OFFER whatever the description's type and never parses its SDP, whereas
     * WebRTC checks it and can fail through onSetFailure.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        remoteDescription = sdp;
        observer.onSignalingChange(SignalingState.HAVE_REMOTE_OFFER);
        sdpObserver.onSetSuccess();
        negotiated();
    }

    /**
     * Accepts any candidate once a remote description is set and never uses it.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        return remoteDescription != null;
    }

    public PeerConnectionState connectionState() {
        return state;
    }

    public void close() {
        if (state != PeerConnectionState.CLOSED) {
            state = PeerConnectionState.CLOSED;
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
            observer.onConnectionChange(PeerConnectionState.CLOSED);
        }
    }

    public void dispose() {
        senders.clear();
    }

    /**
     * Runs once, when the second description arrives while the state is still NEW, and fires every
     * callback synchronously with one fixed loopback host candidate, whereas WebRTC gathers real
     * candidates and reaches CONNECTED later or fails.
     */
    private void negotiated() {
        if (localDescription == null || remoteDescription == null || state != PeerConnectionState.NEW) return;
        observer.onSignalingChange(SignalingState.STABLE);
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host"));
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        state = PeerConnectionState.CONNECTED;
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
    }
}
