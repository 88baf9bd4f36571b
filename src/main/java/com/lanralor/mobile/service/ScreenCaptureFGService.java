/*
 * Shares the device screen and microphone with remote viewers over WebRTC, with a WebSocket
 * carrying the offer, answer and ICE candidate messages. onStartCommand reads every input from the
 * start intent's extras. It enters the foreground, marks the meeting's Session, builds the
 * factory, screen capturer and both tracks, then opens the WebSocket. Its listener answers SDP
 * offers and adds remote candidates, while the peer observer sends local candidates back through
 * sendSignal and turns connection states into status broadcasts. The last status is kept so a
 * BROADCAST_STATUS request can resend it, and onDestroy releases everything and restores the saved
 * audio settings.
 */
package com.lanralor.mobile.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.lanralor.mobile.PeerObserverAdapter;
import com.lanralor.mobile.SdpObserverAdapter;
import com.lanralor.mobile.res.DrawableIds;
import com.lanralor.mobile.util.DbLogger;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Foreground service that shares the screen (MediaProjection result "PermissionResultData") and
 * the microphone as the master of the meeting's Kinesis Video signalling channel ("wsHost", a
 * signed WSS URL). Viewers' offers arrive over the channel and are answered; the connection state
 * goes out as the "SCREEN_SHARE_STATUS" broadcast, again on every "BROADCAST_STATUS" request.
 * ScreenShareFragment binds it for toggleMic and setVideoEnabled.
 */
public class ScreenCaptureFGService extends Service {
    private static final String TAG = "ScreenCaptureFGService";
    /**
     * The same id is used to create the channel on Android O and later and to build the
     * notification; on those versions a notification must name an existing channel.
     */
    private static final String CHANNEL_ID = "screenShare";

    /**
     * Gives clients bound in the same process the service object itself, so they call toggleMic
     * and setVideoEnabled directly.
     */
    public class LocalBinder extends Binder {
        public ScreenCaptureFGService getService() {
            return ScreenCaptureFGService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    /**
     * Holds the last value passed to sendStatus, starting at "Not Connected", so a screen that
     * attaches late can ask for it again.
     */
    private String status = "Not Connected";
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private ScreenCapturerAndroid capturer;
    private SurfaceTextureHelper textureHelper;
    private VideoSource videoSource;
    private AudioSource audioSource;
    private VideoTrack videoTrack;
    private AudioTrack audioTrack;
    private WebSocket signaling;
    /**
     * Set from the sender of each SDP offer and overwritten by the next one; sendSignal addresses
     * every outgoing message to it.
     */
    private String viewerClientId;
    /**
     * The audio mode and speakerphone state handed in by the starter, defaulting to MODE_NORMAL
     * and false; onDestroy writes both back to AudioManager.
     */
    private int originalAudioMode;
    private boolean originalSpeakerPhone;

    /**
     * Answers a status request by resending the stored value rather than inspecting the peer
     * connection.
     */
    private final BroadcastReceiver statusRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendStatus(status);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered as not exported, so only broadcasts from inside this app reach it; onDestroy
        // unregisters it, pairing each create with one destroy.
        ContextCompat.registerReceiver(this, statusRequestReceiver, new IntentFilter("BROADCAST_STATUS"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Must come before capture starts: on Android Q and later, media projection capture needs
        // a running foreground service of the mediaProjection type, which startInForeground
        // declares.
        startInForeground();
        // Extras are read without a null check; START_NOT_STICKY, returned below, keeps the system
        // from restarting the service with a null intent after the process is killed.
        Bundle extras = intent.getExtras();
        originalAudioMode = extras.getInt("OriginalAudioMode", AudioManager.MODE_NORMAL);
        originalSpeakerPhone = extras.getBoolean("OriginalSpeakerPhone", false);

        // Mic and video are flagged on to match the new tracks, which WebRTC creates enabled;
        // toggleMic and setVideoEnabled later flip these flags.
        Session session = Session.init(extras.getLong("meetingId"));
        session.setMeetingId(extras.getLong("meetingId"));
        session.setMicEnabled(true);
        session.setVideoEnabled(true);
        // Sent before any signalling, so listeners see progress while the factory and capturer are
        // being built.
        sendStatus("Working");

        // initialize must run once before the builder can create a factory.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(getApplicationContext()).createInitializationOptions());
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        // The capturer wraps the projection permission result. If the projection stops, by the
        // user or the system, the callback reports "Not Connected", closes the connection and
        // stops the service, which leads on to onDestroy releasing the rest.
        capturer = new ScreenCapturerAndroid(extras.getParcelable("PermissionResultData"), new MediaProjection.Callback() {
            @Override
            public void onStop() {
                sendStatus("Not Connected");
                peerConnection.close();
                stopSelf();
            }
        });
        // The true flag marks the source as a screencast, so WebRTC adapts it as screen content
        // rather than camera video.
        videoSource = factory.createVideoSource(true);
        // The helper owns the thread that delivers captured frames; null means it shares no EGL
        // context.
        textureHelper = SurfaceTextureHelper.create("ScreenCapture", null);
        capturer.initialize(textureHelper, getApplicationContext(), videoSource.getCapturerObserver());
        // 1280x720 at 15 fps; setVideoEnabled restarts capture with the same values.
        capturer.startCapture(1280, 720, 15);
        videoTrack = factory.createVideoTrack("ScreenShareVideo", videoSource);
        audioSource = factory.createAudioSource(new MediaConstraints());
        audioTrack = factory.createAudioTrack("ScreenShareAudio", audioSource);

        // Both tracks get one stream id, so the viewer receives them grouped in a single media
        // stream.
        peerConnection = factory.createPeerConnection(new PeerConnection.RTCConfiguration(buildIceServers(extras)), peerObserver);
        List<String> streamIds = Collections.singletonList("ScreenShareStream");
        peerConnection.addTrack(videoTrack, streamIds);
        peerConnection.addTrack(audioTrack, streamIds);

        String wsHost = extras.getString("wsHost");
        // Without a signalling URL no offer can ever arrive, so only a failure status goes out;
        // capture keeps running until the service is stopped.
        if (wsHost == null) {
            sendStatus("Failed Trying to Connect");
        } else {
            signaling = new OkHttpClient().newWebSocket(new Request.Builder().url(wsHost).build(), signalingListener);
        }
        return START_NOT_STICKY;
    }

    /**
     * Creating a channel whose id already exists does nothing new, so this is safe to repeat on
     * every start; notification id 1 is reused each time.
     */
    private void startInForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Screen share", NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(DrawableIds.notificationIcon)
                .setContentTitle("Screen share")
                .setContentText("Sharing your screen with the meeting");
        // From Android Q the foreground type must be passed; the media projection type is the one
        // that allows screen capture.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(1, builder.build());
        }
    }

    /** The ICE lists are parallel: entry i of each belongs to server i; null lists mean none. */
    private List<PeerConnection.IceServer> buildIceServers(Bundle extras) {
        // For example, uris [[stun:a], [turn:b, turns:b]] with user names ["", "u"] and matching
        // passwords give two servers, the second carrying both URIs and user u.
        List<PeerConnection.IceServer> servers = new ArrayList<>();
        ArrayList<String> userNames = extras.getStringArrayList("iceServerUserName");
        ArrayList<String> passwords = extras.getStringArrayList("iceServerPassword");
        @SuppressWarnings("unchecked")
        ArrayList<List<String>> uris = (ArrayList<List<String>>) extras.getSerializable("iceServerUri");
        if (uris != null) {
            for (int i = 0; i < uris.size(); i++) {
                servers.add(PeerConnection.IceServer.builder(uris.get(i))
                        .setUsername(userNames.get(i)).setPassword(passwords.get(i)).createIceServer());
            }
        }
        return servers;
    }

    /**
     * Reads the current flag from Session, not from the track, then applies its inverse to both.
     * For example, a flag of true disables the track and stores false.
     */
    public void toggleMic() {
        Session session = Session.init(null);
        boolean enabled = !session.isMicEnabled();
        audioTrack.setEnabled(enabled);
        session.setMicEnabled(enabled);
    }

    /**
     * Stopping capture halts frame production, and disabling the track stops sending. stopCapture
     * may be interrupted while it waits, and that exception reaches the caller.
     */
    public void setVideoEnabled(boolean enabled) throws InterruptedException {
        if (enabled) {
            capturer.startCapture(1280, 720, 15);
        } else {
            capturer.stopCapture();
        }
        videoTrack.setEnabled(enabled);
        Session.init(null).setVideoEnabled(enabled);
    }

    /**
     * Stores the status before broadcasting, so a later BROADCAST_STATUS request repeats it;
     * setPackage limits delivery to this app's own receivers.
     */
    private void sendStatus(String newStatus) {
        status = newStatus;
        sendBroadcast(new Intent("SCREEN_SHARE_STATUS").setPackage(getPackageName()).putExtra("SCREEN_SHARE_STATUS", newStatus));
    }

    /** Sends one signalling message to the viewer whose offer is being answered. */
    private void sendSignal(String action, JSONObject payload) {
        try {
            JSONObject message = new JSONObject();
            message.put("action", action);
            message.put("recipientClientId", viewerClientId);
            // The payload is serialized as JSON, encoded as UTF-8, then Base64 without line
            // breaks; onMessage decodes incoming payloads the same way in reverse.
            message.put("messagePayload", Base64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            signaling.send(message.toString());
        } catch (JSONException e) {
            DbLogger.logError(TAG, "Signal not sent: " + e.getMessage());
        }
    }

    /**
     * Built with the service object, before onStartCommand hands it to createPeerConnection.
     */
    private final PeerObserverAdapter peerObserver = new PeerObserverAdapter() {
        @Override
        public void onIceCandidate(IceCandidate candidate) {
            try {
                JSONObject payload = new JSONObject();
                // Uses the same three keys that onMessage reads from remote ICE_CANDIDATE
                // payloads.
                payload.put("candidate", candidate.sdp);
                payload.put("sdpMid", candidate.sdpMid);
                payload.put("sdpMLineIndex", candidate.sdpMLineIndex);
                sendSignal("ICE_CANDIDATE", payload);
            } catch (JSONException e) {
                DbLogger.logError(TAG, e.getMessage());
            }
        }

        @Override
        public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
            // Only these four states change the status; NEW and CONNECTING leave the previous one,
            // such as "Working", in place.
            if (newState == PeerConnection.PeerConnectionState.CONNECTED) {
                sendStatus("Connected");
            } else if (newState == PeerConnection.PeerConnectionState.FAILED) {
                sendStatus("Failed Trying to Connect");
            } else if (newState == PeerConnection.PeerConnectionState.DISCONNECTED || newState == PeerConnection.PeerConnectionState.CLOSED) {
                sendStatus("Not Connected");
            }
        }
    };

    /**
     * OkHttp calls these methods on its own thread, not the main thread.
     */
    private final WebSocketListener signalingListener = new WebSocketListener() {
        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                JSONObject message = new JSONObject(text);
                // Each message is a JSON envelope with messageType and a Base64 JSON payload. The
                // payload is decoded before the type is checked, so any message lacking a
                // decodable payload ends in the catch below.
                JSONObject payload = new JSONObject(new String(Base64.decode(message.getString("messagePayload"), Base64.DEFAULT), StandardCharsets.UTF_8));
                String type = message.getString("messageType");
                if (type.equals("SDP_OFFER")) {
                    // Remembering the sender here addresses the answer and every later local
                    // candidate to this viewer.
                    viewerClientId = message.optString("senderClientId");
                    // The offer is applied first and the answer requested second, because an
                    // answer can only be generated against the remote description; both calls are
                    // issued in that order.
                    peerConnection.setRemoteDescription(new SdpObserverAdapter(),
                            new SessionDescription(SessionDescription.Type.OFFER, payload.getString("sdp")));
                    peerConnection.createAnswer(new SdpObserverAdapter() {
                        @Override
                        public void onCreateSuccess(SessionDescription answer) {
                            // Applying the answer locally starts ICE gathering, which triggers
                            // onIceCandidate and with it the outgoing candidate messages.
                            peerConnection.setLocalDescription(new SdpObserverAdapter(), answer);
                            try {
                                JSONObject answerPayload = new JSONObject();
                                answerPayload.put("type", answer.type.canonicalForm());
                                answerPayload.put("sdp", answer.description);
                                sendSignal("SDP_ANSWER", answerPayload);
                            } catch (JSONException e) {
                                DbLogger.logError(TAG, e.getMessage());
                            }
                        }
                    }, new MediaConstraints());
                } else if (type.equals("ICE_CANDIDATE")) {
                    // Remote candidates are added as they arrive; message types other than offers
                    // and candidates are ignored.
                    peerConnection.addIceCandidate(new IceCandidate(payload.getString("sdpMid"),
                            payload.getInt("sdpMLineIndex"), payload.getString("candidate")));
                }
            } catch (JSONException | IllegalArgumentException e) {
                DbLogger.logWarning(TAG, "Unreadable signalling message: " + e.getMessage());
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            DbLogger.logError(TAG, "Signalling channel failed: " + t.getMessage());
            sendStatus("Failed Trying to Connect");
        }
    };

    @Override
    public void onDestroy() {
        // Code 1000 is a normal WebSocket closure. Each resource is null-checked, since it stays
        // null if its creation never ran.
        unregisterReceiver(statusRequestReceiver);
        if (signaling != null) {
            signaling.close(1000, "Call ended");
        }
        // Release order runs from users to their creator: connection, capturer, texture helper and
        // sources first, then the factory they came from.
        if (peerConnection != null) {
            peerConnection.close();
            peerConnection.dispose();
        }
        if (capturer != null) {
            try {
                capturer.stopCapture();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            capturer.dispose();
        }
        if (textureHelper != null) {
            textureHelper.dispose();
        }
        if (videoSource != null) {
            videoSource.dispose();
        }
        if (audioSource != null) {
            audioSource.dispose();
        }
        if (factory != null) {
            factory.dispose();
        }
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Restores the audio mode and speakerphone state captured before sharing began.
        audioManager.setMode(originalAudioMode);
        audioManager.setSpeakerphoneOn(originalSpeakerPhone);
        Session session = Session.init(null);
        // The meeting id is reset to -1 once sharing ends.
        if (session != null) {
            session.setMeetingId(-1);
        }
        super.onDestroy();
    }
}
