/*
 * Drives a meeting call under Robolectric. The user signs in and syncs, opens the synced meeting
 * from MeetingListActivity and consents to screen capture in VideoChatConfigurationActivity. The
 * AWS SDK's https calls are routed to the local test server. A MockWebServer plays the viewer on
 * the signalling WebSocket: it sends an SDP offer on open and stores every message the app sends
 * in signals. The test acts as the system for ScreenCaptureFGService, binding and starting it by
 * hand, then checks the connection status, the SDP answer and the mic and video toggles through
 * Session. The other test makes the server answer 503 and checks that nothing starts.
 */
package com.lanralor.mobile.view;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.lanralor.mobile.SignInSteps;
import com.lanralor.mobile.VideoChatConfigurationActivity;
import com.lanralor.mobile.res.DrawableIds;
import com.lanralor.mobile.res.ViewIds;
import com.lanralor.mobile.service.ScreenCaptureFGService;
import com.lanralor.mobile.service.Session;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static com.lanralor.mobile.SignInSteps.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 17: a meeting from the sync is listed; opening it (RECORD_AUDIO granted, screen capture
 * consented) gets the room's credentials from rpc.html, the channel from Kinesis (stand-in server)
 * and shares the screen through ScreenCaptureFGService until a viewer's offer, sent over the
 * signalling channel by a peer on this machine, connects; mic and video toggles reach the service.
 * A failing rpc call starts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingTest {
    @Rule
    public final SignInSteps.Server server = new SignInSteps.Server();
    /**
     * Created and started in signInAndSync and shut down in stop for every test.
     */
    private MockWebServer viewer;
    /**
     * Synchronized because OkHttp delivers WebSocket messages on its own threads while the test
     * thread reads the list.
     */
    private final List<String> signals = Collections.synchronizedList(new ArrayList<>());
    private Application app;

    /**
     * Sends the AWS SDK's https calls for *.amazonaws.com to the stand-in server, as this machine's
     * name service and TLS end would (JVM-wide, installed once); other https URLs keep the JDK's handler.
     */
    private static void routeAwsToStandIn() throws IOException {
        // Built before the factory is installed, so it keeps the JDK's https handler; non-AWS URLs
        // are reopened relative to it, which reuses that handler.
        URL jdkHttps = new URL("https://127.0.0.1/");
        try {
            // Returning null for other protocols leaves them on their default handlers.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    String host = u.getHost();
                    // The first host label becomes the first path segment on port 8765: host
                    // kinesisvideo.<region>.amazonaws.com with file /x is opened as
                    // /kinesisvideo/x over plain http.
                    return host.endsWith(".amazonaws.com")
                            ? new URL("http://127.0.0.1:8765/" + host.substring(0, host.indexOf('.')) + u.getFile()).openConnection()
                            : new URL(jdkHttps, u.toString()).openConnection();
                }
            });
        } catch (Error alreadyInstalled) {
            // an earlier test of this run installed it
        }
    }

    @Before
    public void signInAndSync() throws Exception {
        routeAwsToStandIn();
        viewer = new MockWebServer();
        // One enqueued response, so only the first connection is upgraded to a WebSocket.
        viewer.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                String offer = "{\"type\":\"offer\",\"sdp\":\"v=0\\r\\ns=viewer\\r\\n\"}";
                // The offer JSON is Base64-encoded into messagePayload; viewer-1 is the sender
                // that the app's answer must be addressed to.
                webSocket.send("{\"messageType\":\"SDP_OFFER\",\"senderClientId\":\"viewer-1\",\"messagePayload\":\""
                        + Base64.getEncoder().encodeToString(offer.getBytes(StandardCharsets.UTF_8)) + "\"}");
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                signals.add(text);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Replies with the same close code to complete the close handshake.
                webSocket.close(code, null);
            }
        }));
        // Port 0 takes any free port, and the signalling endpoint is then pointed at it.
        viewer.start(InetAddress.getByName("127.0.0.1"), 0);
        server.get().signalingEndpoint = "ws://127.0.0.1:" + viewer.getPort() + "/";
        app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SignInSteps.validateAndSync(app);
    }

    @After
    public void stop() throws IOException {
        viewer.shutdown();
    }

    /** The meeting list, a tap on the synced meeting, then the call screen asking for screen capture. */
    private VideoChatConfigurationActivity openMeeting() throws InterruptedException {
        MeetingListActivity meetings = Robolectric.buildActivity(MeetingListActivity.class).setup().get();
        ListView list = meetings.findViewById(android.R.id.list);
        // The list fills asynchronously; exactly one synced meeting is expected, with its title in
        // cursor column 2.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Site walk-through", ((Cursor) list.getAdapter().getItem(0)).getString(2));
        shadowOf(list).performItemClick(0);
        Intent next = shadowOf(meetings).getNextStartedActivity();
        assertEquals(301L, next.getLongExtra("meetingId", 0));
        return Robolectric.buildActivity(VideoChatConfigurationActivity.class, next).setup().get();
    }

    /** The start of ScreenCaptureFGService that the app asked for, or null. */
    private Intent startedCapture() {
        for (Intent i : shadowOf(app).getAllStartedServices()) {
            // Matches on the component's class name and returns the first such start.
            if (ScreenCaptureFGService.class.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    /** The user's consent to the screen capture request. */
    private static void consent(VideoChatConfigurationActivity call) {
        ShadowActivity.IntentForResult request = shadowOf(call).getNextStartedActivityForResult();
        // Answers the screen capture request with RESULT_OK; this fails if the activity started no
        // request for a result.
        shadowOf(call).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("projection", "granted"));
    }

    @Test
    public void meetingConnectsAndTogglesReachTheService() throws Exception {
        VideoChatConfigurationActivity call = openMeeting();
        assertEquals("Site walk-through", ((TextView) call.findViewById(ViewIds.meetingTitle)).getText().toString());
        // The system's side of the service: its binder for bindService, onStartCommand for the start.
        ServiceController<ScreenCaptureFGService> capture = Robolectric.buildService(ScreenCaptureFGService.class).create();
        // Registers the service's binder, so the app's bindService connects to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScreenCaptureFGService.class),
                capture.get().onBind(null));
        consent(call);
        // The capture start is requested only after the credentials and the channel have been
        // fetched, hence the describeSignalingChannel check.
        idleUntil(() -> startedCapture() != null);
        Intent started = startedCapture();
        assertEquals(1, server.get().calls("describeSignalingChannel").size());
        assertEquals("arn:aws:kinesisvideo:us-east-1:000000000000:channel/room-301/1", started.getStringExtra("channelArn"));
        // Robolectric only records the start, so onStartCommand is delivered by hand.
        capture.get().onStartCommand(started, 0, 1);

        TextView status = call.findViewById(ViewIds.connectionStatus);
        idleUntil(() -> status.getText().toString().endsWith("is connected"));
        assertEquals("Owner@example.com is connected", status.getText().toString());
        // Waits for at least two app messages, then keeps the last one carrying SDP_ANSWER.
        idleUntil(() -> signals.size() >= 2);
        JSONObject answer = null;
        for (String s : new ArrayList<>(signals)) if (s.contains("SDP_ANSWER")) answer = new JSONObject(s);
        // The answer goes back to the peer that sent the offer.
        assertEquals("viewer-1", answer.getString("recipientClientId"));

        ImageView mic = call.findViewById(ViewIds.micButton);
        ImageView video = call.findViewById(ViewIds.videoButton);
        assertTrue(mic.isEnabled() && video.isEnabled());
        mic.performClick();
        video.performClick();
        // After one click each, both mic and video must be off in Session and their icons
        // switched.
        assertEquals(false, Session.init(null).isMicEnabled());
        assertEquals(false, Session.init(null).isVideoEnabled());
        assertEquals(DrawableIds.micOff, shadowOf(mic.getDrawable()).getCreatedFromResId());
        assertEquals(DrawableIds.videoOff, shadowOf(video.getDrawable()).getCreatedFromResId());
        // A second mic click turns it back on; video stays off.
        mic.performClick();
        assertEquals(true, Session.init(null).isMicEnabled());
        assertEquals(DrawableIds.micOn, shadowOf(mic.getDrawable()).getCreatedFromResId());
        capture.destroy();
    }

    @Test
    public void failingRpcStartsNoCall() throws Exception {
        VideoChatConfigurationActivity call = openMeeting();
        // Set after openMeeting, so the sign-in, sync and list load succeed and only the calls
        // made after consent fail.
        server.get().forcedStatus = 503;
        consent(call);
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        // The toast text is also the assertion message, so a failure shows what was displayed.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("ServerError"));
        // One rpc call and no retry; with it failing, no capture service start and no Kinesis call
        // may follow.
        assertEquals(1, server.get().calls("rpc.html").size());
        assertNull(startedCapture());
        assertTrue(server.get().calls("describeSignalingChannel").isEmpty());
    }
}
