/*
 * No-op SdpObserver, so callers can subclass it and override only the WebRTC session-description
 * callbacks they need.
 */
package com.lanralor.mobile;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class SdpObserverAdapter implements SdpObserver {
	@Override public void onCreateSuccess(SessionDescription sdp) {}
	@Override public void onSetSuccess() {}
	@Override public void onCreateFailure(String error) {}
	@Override public void onSetFailure(String error) {}
}
