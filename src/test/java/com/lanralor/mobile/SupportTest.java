package com.lanralor.mobile;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import androidx.test.core.app.ApplicationProvider;

import com.google.gson.JsonObject;
import com.lanralor.mobile.res.ViewIds;
import com.lanralor.mobile.util.DbLogger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.lanralor.mobile.SignInSteps.idle;
import static com.lanralor.mobile.SignInSteps.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 18: from the Help screen, a support request typed into RequestSupportActivity reaches the
 * stand-in server's requestSupport.html with the app's log; a server that is down keeps the screen
 * open with the error.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    @Rule
    public final SignInSteps.Server server = new SignInSteps.Server();
    private Application app;

    @Before
    public void signIn() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        // The signed-in user's e-mail later appears as contactEmail in the sent request.
        SignInSteps.validate(app);
    }

    /** Help screen, then its support-request button, then the request typed and sent. */
    private RequestSupportActivity sendRequest() throws Exception {
        SupportActivity help = Robolectric.buildActivity(SupportActivity.class).setup().get();
        help.findViewById(ViewIds.support_request_button).performClick();
        Intent next = shadowOf(help).getNextStartedActivity();
        assertEquals(RequestSupportActivity.class.getName(), next.getComponent().getClassName());
        // Built from the intent Help started, so whatever Help put in it reaches the request
        // screen.
        RequestSupportActivity request = Robolectric.buildActivity(RequestSupportActivity.class, next).setup().get();
        // Lets the screen's start-up work run before the fields are filled.
        idle();
        ((EditText) request.findViewById(ViewIds.emailEditText)).setText("dana@example.com");
        ((EditText) request.findViewById(ViewIds.phoneEditText)).setText("555-0100");
        ((EditText) request.findViewById(ViewIds.supportRequestEditText)).setText("Photos stay in the queue");
        // clickMenuItem reports whether the send item was handled, and assertTrue fails if it was
        // not.
        assertTrue(shadowOf(request).clickMenuItem(ViewIds.sendRequestItem));
        // Success finishes the screen and failure shows a toast, so waiting for either one serves
        // both tests.
        idleUntil(() -> ShadowToast.getLatestToast() != null || request.isFinishing());
        return request;
    }

    @Test
    public void supportRequestReachesServerWithLog() throws Exception {
        // Logged before sending, so the message carries this line from the app's log.
        DbLogger.logError("UploadTask", "Upload of photo 17 failed: timeout");
        RequestSupportActivity request = sendRequest();

        assertTrue(request.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(request).getResultCode());
        assertEquals(1, server.get().supportRequests.size());
        JsonObject sent = server.get().supportRequests.get(0);
        assertEquals("tech@example.com", sent.get("contactEmail").getAsString());
        // contactEmail is the signed-in user's address, while preferredEmail is the one typed into
        // the form.
        assertEquals("dana@example.com", sent.get("preferredEmail").getAsString());
        assertEquals("555-0100", sent.get("phone").getAsString());
        String message = sent.get("message").getAsString();
        assertTrue(message, message.startsWith("Photos stay in the queue"));
        assertTrue(message, message.contains("Upload of photo 17 failed: timeout"));
        // Besides the typed text and the log line, the message also contains the web_api_base_url
        // key.
        assertTrue(message, message.contains("web_api_base_url"));
    }

    @Test
    public void serverDownKeepsRequestOpenWithError() throws Exception {
        // Every request now gets HTTP 503: the call is still recorded, but no support request is
        // stored.
        server.get().forcedStatus = 503;
        RequestSupportActivity request = sendRequest();

        assertFalse(request.isFinishing());
        assertEquals("The connection was interrupted. Your Internet connection quality may be poor.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.get().calls("requestSupport.html").size());
        assertTrue(server.get().supportRequests.isEmpty());
    }
}
