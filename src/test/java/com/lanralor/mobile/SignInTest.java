package com.lanralor.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.FirebaseApp;
import com.google.zxing.client.android.Intents;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.mobile.res.R;
import com.lanralor.mobile.res.ViewIds;
import com.lanralor.mobile.view.WorkOrderDetailsActivity;
import com.lanralor.stubs.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import static com.lanralor.mobile.SignInSteps.idleUntil;
import static com.lanralor.mobile.SignInSteps.latestDialogMessage;
import static com.lanralor.mobile.SignInSteps.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: sign-in through LoginActivity, ValidateTask and WebApiClient against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Must match the app's dialog text exactly, because idleUntil compares it to
     * latestDialogMessage with equals.
     */
    private static final String OFFLINE_FAILED = "Offline validation failed. Please check the user ID and password, "
            + "or try again with an Internet connection.";
    private Context context;
    /**
     * Stays null in tests that never start the server, and a test that stops it sets it back to
     * null, so tearDown stops it at most once.
     */
    private StandInServer server;

    @Before
    public void setUp() {
        context = ApplicationProvider.getApplicationContext();
        // Clears the user held by UserInfo, so a validated state or cached user from an earlier
        // test cannot decide this one's outcome.
        UserInfo.resetInstance(context);
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
        // Firebase keeps its app instances statically while Robolectric builds a fresh Application
        // for every test. Clearing them lets the next test initialise Firebase again.
        FirebaseApp.clearInstancesForTest();
    }

    @Test
    public void firstSignInStoresTheUserAndOpensTheIntro() throws Exception {
        server = StandInServer.start(8765);
        LoginActivity login = signIn("tech@example.com", "fieldwork1", false);
        // peek leaves the intent queued, so getNextStartedActivity below still returns it.
        idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);

        Intent next = shadowOf(login).getNextStartedActivity();
        // The intro opens here because firstRun is unset in a fresh test; the cached-user test
        // sets it to false and gets Home instead.
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        UserInfo user = UserInfo.getInstance(context);
        assertTrue(user.isValidated());
        assertEquals(10, user.subscriptionLevel);
        assertTrue(user.getPrivilege("EditLines"));
        assertTrue(user.getFeature("bids"));
        assertEquals("Acme Field Services",
                PreferenceManager.getDefaultSharedPreferences(context).getString("created_by", null));
        assertEquals(1, server.calls("validate.html").size());
    }

    @Test
    public void wrongPasswordStaysOnTheLoginScreenWithTheServersError() throws Exception {
        server = StandInServer.start(8765);
        LoginActivity login = signIn("tech@example.com", "wrong", false);
        // Waits for both the request and the error dialog, so the checks below run after the reply
        // is handled rather than while it is still in flight.
        idleUntil(() -> !server.calls("validate.html").isEmpty()
                && latestDialogMessage().equals("Invalid e-mail address or password"));

        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        assertFalse(UserInfo.getInstance(context).isValidated());
        // A refused password leaves the password field emptied.
        assertEquals("", ((EditText) login.findViewById(R.id.tPassword)).getText().toString());
    }

    @Test
    public void serverDownWithoutCachedUserFailsOffline() throws Exception {
        // No server is started, so nothing answers the validation. The app falls back to offline
        // validation, which fails because setUp reset the user.
        LoginActivity login = signIn("tech@example.com", "fieldwork1", false);
        idleUntil(() -> latestDialogMessage().equals(OFFLINE_FAILED));

        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(UserInfo.getInstance(context).isValidated());
    }

    /**
     * A user who signed in before and logged out signs in while the server is down: UserInfo.tryCachedLogin
     * checks the password kept, AES-encrypted, in the user file. A wrong one is refused, the right one opens Home.
     */
    @Test
    public void serverDownWithCachedUserChecksTheStoredPassword() throws Exception {
        server = StandInServer.start(8765);
        // Marks this as not the first run, so the cached sign-in below opens Home rather than the
        // intro.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("firstRun", false).commit();
        LoginActivity first = signIn("tech@example.com", "fieldwork1", false);
        idleUntil(() -> shadowOf(first).getNextStartedActivity() != null);
        // Logs out, stops the server and drops the in-memory user, leaving only the stored user
        // file to be checked offline.
        UserInfo.logoutManual(context);
        server.stop();
        server = null;
        UserInfo.resetInstance(context);

        LoginActivity wrong = signIn("tech@example.com", "fieldwork2", false);
        idleUntil(() -> latestDialogMessage().equals(OFFLINE_FAILED));
        assertNull(shadowOf(wrong).getNextStartedActivity());

        LoginActivity login = signIn("tech@example.com", "fieldwork1", false);
        idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(UserInfo.getInstance(context).isValidated());
    }

    /** A user allowed ViewCustomers but not CreateBid signs in, syncs and opens a work order's details. */
    @Test
    public void userWhoMayViewCustomersButNotBidOpensWorkOrderDetails() throws Exception {
        Path data = Files.createTempFile("data", ".json");
        // Copies the stub data without the CreateBid entry. The replaced text includes the
        // trailing comma and space so the JSON stays valid; if the stub's spacing differs, nothing
        // is removed.
        Files.writeString(data, Files.readString(Paths.get("stubs/server/data.json")).replace("\"CreateBid\": true, ", ""));
        server = StandInServer.start(8765, data);
        SignInSteps.validateAndSync(context);
        assertTrue(UserInfo.getInstance(context).getPrivilege("ViewCustomers"));

        WorkOrderDetailsActivity details = SignInSteps.openWorkOrderDetails(context, "WO-5001");
        assertEquals("WO-5001", ((TextView) details.findViewById(ViewIds.wo_number)).getText().toString());
        assertEquals("", ((TextView) details.findViewById(ViewIds.text_customer)).getText().toString());
    }

    /** The login screen's QR button: the scanner's result is imported and its server used for the validation. */
    @Test
    public void scannedConfigIsImportedAndItsServerValidates() throws Exception {
        server = StandInServer.start(8765);
        String url = "http://localhost:8765/srv/";
        LoginActivity login = scanOnTheLoginScreen("{\"web_api_base_url\": \"" + url + "\"}");
        assertEquals(url, ((TextView) login.findViewById(R.id.lblServer)).getText().toString());
        idleUntil(() -> !server.calls("validate.html").isEmpty());
        // The host header of the first validation request shows it went to the scanned address.
        assertEquals("localhost:8765", server.calls("validate.html").get(0).headers.get("host"));
    }

    /** A QR of key=value lines with credentials: the password is stored encrypted, filled in and validates. */
    @Test
    public void scannedCredentialLinesFillThePasswordAndSignIn() throws Exception {
        server = StandInServer.start(8765);
        LoginActivity login = scanOnTheLoginScreen("username=tech@example.com\npassword=fieldwork1");

        assertEquals("fieldwork1", ((EditText) login.findViewById(R.id.tPassword)).getText().toString());
        // The preference must differ from the typed text, so the plain password is not what is
        // kept under password.
        assertNotEquals("fieldwork1", PreferenceManager.getDefaultSharedPreferences(context).getString("password", null));
        idleUntil(() -> UserInfo.getInstance(context).isValidated());
        assertEquals(1, server.calls("validate.html").size());
    }

    /** Taps the login screen's QR button and hands the scanner's result back with the given contents. */
    private LoginActivity scanOnTheLoginScreen(String contents) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.bCameraQR).performClick();
        // Clicking the QR button starts the scanner for a result, and its intent is taken from the
        // shadow's queue.
        Intent scan = shadowOf(login).getNextStartedActivityForResult().intent;
        // The scanner intent must resolve to an activity known to the package manager, otherwise
        // it could not be started.
        assertNotNull(context.getPackageManager().resolveActivity(scan, 0));
        // Returns RESULT_OK with the contents under Intents.Scan.RESULT, the key the ZXing scanner
        // puts its text in, as if a code had been scanned.
        shadowOf(login).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, contents));
        return login;
    }

    /** With device_use_nickname on and no nickname yet, the login screen asks for one and stores it sanitised. */
    @Test
    public void nicknamePromptStoresTheNicknameSanitised() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The prompt shows during setup as a dialog fragment with this tag, and its dialog is
        // taken from that fragment.
        AlertDialog prompt = (AlertDialog) ((DialogFragment) login.getSupportFragmentManager()
                .findFragmentByTag("dialog-8")).getDialog();
        ((EditText) prompt.findViewById(R.id.text_input)).setText("Bob's Phone-1");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> !prompt.isShowing());

        // The apostrophe, space and hyphen are dropped: Bob's Phone-1 becomes BobsPhone1.
        assertEquals("BobsPhone1", PreferenceManager.getDefaultSharedPreferences(context).getString("device_nickname", null));
    }
}
