package com.lanralor.mobile;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;

/**
 * An empty implementation of PeerConnection.Observer for convenience.
 */
public class PeerObserverAdapter implements PeerConnection.Observer {
	// onSignalingChange() is called whenever the state of the signaling state machine
	// changes, with the new state.
	@Override public void onSignalingChange(PeerConnection.SignalingState newState) {}

	// onIceConnectionChange() is called whenever the ICE connection state changes, with
	// the new state.
	@Override public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {}

	// onIceConnectionReceivingChange() is called whenever the state of ICE packets being
	// received changes, with the boolean new value.
	@Override public void onIceConnectionReceivingChange(boolean newState) {}

	// onIceGatheringChange() is called whenever the ICE gathering state changes, with
	// the new state.
	@Override public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {}

	// onIceCandidate() is called whenever a new local ICE candidate is found.
	@Override public void onIceCandidate(IceCandidate candidate) {}

	/**
	 * Called when local ICE candidates reported earlier are withdrawn; ignored here.
	 */
	@Override public void onIceCandidatesRemoved(IceCandidate[] removedCandidates) {}

	// onAddStream() is called as soon as a new remote media stream has been added.
	@Override public void onAddStream(MediaStream stream) {}

	// onRemoveStream() is called whenever an existing remote stream is removed.
	@Override public void onRemoveStream(MediaStream stream) {}

	// onDataChannel() is called whenever a new DataChannel is available.
	@Override public void onDataChannel(DataChannel channel) {}

	// onRenegotiationNeeded() is called whenever media requirements have changed.
	@Override public void onRenegotiationNeeded() {}

	/**
	 * Called when the overall peer connection state changes; ignored here.
	 */
	@Override public void onConnectionChange(PeerConnection.PeerConnectionState newState) {}
	/**
	 * Called when a remote track is added, together with the streams it belongs to.
	 */
	@Override public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) { }
	/**
	 * Called with the transceiver of a newly received remote track; subclasses override only the
	 * callbacks they need.
	 */
	@Override public void onTrack(RtpTransceiver transceiver) { }
}
