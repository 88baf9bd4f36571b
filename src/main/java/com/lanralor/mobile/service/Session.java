/*
 * Process-wide holder for the current user's id, login and sync flags, and screen-share state
 * (meeting id and microphone and video switches). init replaces the instance only for a non-null
 * id and otherwise returns the existing one, which may be null, and reset clears it.
 */
package com.lanralor.mobile.service;

/**
* Simple singleton holding a user ID.
*/
public class Session {
	
	private static Session instance;
	
	private boolean loggedIn;
	private boolean synced;
	
	private Long userId;
	
	private Session(Long userId) {
		this.userId = userId;
	}
	
	/**
	 * Synchronized so two threads cannot both create an instance, but reset and the accessors are
	 * not synchronized.
	 */
	public static synchronized Session init(Long userId) {
		if (userId != null) {
			instance = new Session(userId);
		}
		return instance;
	}
	
	public static void reset() {
		instance = null;
	}
	
	/* property accessors */

	public boolean isLoggedIn() {
		return loggedIn;
	}
	
	public Long getUserId() {
		return userId;
	}
	
	public boolean isSynced() {
		return synced;
	}

	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	public void setSynced(boolean synced) {
		this.synced = synced;
	}

	/* screen share state, kept by ScreenCaptureFGService and read by ScreenShareFragment */

	private long meetingId = -1;
	private boolean micEnabled;
	private boolean videoEnabled;

	/**
	 * Holds -1 until setMeetingId is called, which marks that no meeting is set.
	 */
	public long getMeetingId() {
		return meetingId;
	}

	public boolean isMicEnabled() {
		return micEnabled;
	}

	public boolean isVideoEnabled() {
		return videoEnabled;
	}

	public void setMeetingId(long meetingId) {
		this.meetingId = meetingId;
	}

	public void setMicEnabled(boolean micEnabled) {
		this.micEnabled = micEnabled;
	}

	public void setVideoEnabled(boolean videoEnabled) {
		this.videoEnabled = videoEnabled;
	}
};
