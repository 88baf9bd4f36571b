/*
 * Robolectric tests of the PIN flow against a StandInServer started on port 8765 from
 * stubs/server/data.json, with the first user's mobileConfig given an activity_timeout of 60. Each
 * test signs in through SignInSteps.signIn, sets a PIN by typing it twice into PinEntryActivity,
 * then checks PINs, counting wrong ones until a fourth in a row logs the user out. setUp resets
 * UserInfo and starts the server before each test; tearDown stops the server and clears the
 * Firebase instances so the next test starts afresh. type fills the four digit fields of an entry
 * screen one character each.
 */
package com.lanralor.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.FirebaseApp;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.mobile.res.ViewIds;
import com.lanralor.mobile.view.PinEntryActivity;
import com.lanralor.stubs.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import static com.lanralor.mobile.SignInSteps.idleUntil;
import static com.lanralor.mobile.SignInSteps.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: a PIN set at sign-in, asked for after the activity timeout, and four wrong PINs logging the user out. */
@RunWith(RobolectricTestRunner.class)
public class PinTest {
    /**
     * Started in setUp and stopped in tearDown, once per test.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // Drops any signed-in user left by an earlier test before signing in again.
        UserInfo.resetInstance(ApplicationProvider.getApplicationContext());
        // the user's mobileConfig asks for the PIN again after a minute without activity
        JsonObject data = JsonParser.parseString(Files.readString(Paths.get("stubs/server/data.json"))).getAsJsonObject();
        // 60 is the number of seconds the first test later idles the main looper.
        data.getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonObject("mobileConfig").addProperty("activity_timeout", 60);
        // The server works in a fresh temporary directory for each test.
        server = new StandInServer(data, Files.createTempDirectory("stand-in-server"));
        server.listen(8765);
    }

    @After
    public void tearDown() {
        // Stopped after every test, so the next setUp can listen on the same fixed port.
        server.stop();
        // Clears Firebase's initialized apps so the next test's sign-in can initialize them again.
        FirebaseApp.clearInstancesForTest();
    }

    @Test
    public void pinSetAtSignInIsAskedAfterTheTimeoutAndFourWrongPinsLogOut() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        // Signs in with the first user's credentials from the seeded data.
        LoginActivity login = signIn("tech@example.com", "fieldwork1", true);
        // Sign-in asks for a PIN through a started-for-result activity; the test waits until it is
        // queued.
        idleUntil(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        Intent setPin = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals("ACTION_SET_PIN", setPin.getAction());

        PinEntryActivity setter = Robolectric.buildActivity(PinEntryActivity.class, setPin).setup().get();
        // The first entry sets the PIN, the second confirms it.
        type(setter, "1234");
        type(setter, "1234");
        idleUntil(setter::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(setter).getResultCode());
        assertNotNull(UserInfo.getInstance(context).getPin());
        // Hands the result to LoginActivity, which then moves on to WelcomeActivity.
        shadowOf(login).receiveResult(setPin, Activity.RESULT_OK, null);
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Idles 60 seconds with no user activity, exactly the timeout set in setUp, after which
        // Home must have started the PIN check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Intent check = shadowOf(home).getNextStartedActivity();
        assertEquals("ACTION_CHECK_PIN", check.getAction());
        // The correct PIN finishes the check with RESULT_OK.
        PinEntryActivity right = Robolectric.buildActivity(PinEntryActivity.class, check).setup().get();
        type(right, "1234");
        idleUntil(right::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(right).getResultCode());

        // A new entry screen for the same check; each wrong PIN lowers the count shown in the
        // status text: 3, then 2, then 1.
        PinEntryActivity wrong = Robolectric.buildActivity(PinEntryActivity.class, check).setup().get();
        for (String remaining : new String[] {"3 attempts remaining", "2 attempts remaining", "1 attempt remaining"}) {
            type(wrong, "9999");
            idleUntil(() -> remaining.equals(((TextView) wrong.findViewById(ViewIds.statusText)).getText().toString()));
        }
        // The fourth wrong PIN in a row finishes the screen, starts LoginActivity with logout set
        // and clears the validated flag.
        type(wrong, "9999");
        idleUntil(wrong::isFinishing);
        Intent next = shadowOf(wrong).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("logout", false));
        assertFalse(UserInfo.getInstance(context).isValidated());
    }

    @Test
    public void wrongPinCountOutlivesARotation() throws Exception {
        LoginActivity login = signIn("tech@example.com", "fieldwork1", true);
        idleUntil(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        PinEntryActivity setter = Robolectric.buildActivity(PinEntryActivity.class,
                shadowOf(login).getNextStartedActivityForResult().intent).setup().get();
        type(setter, "1234");
        type(setter, "1234");
        idleUntil(setter::isFinishing);

        // A check screen built straight from its action, with no timeout needed.
        ActivityController<PinEntryActivity> check = Robolectric.buildActivity(PinEntryActivity.class,
                new Intent(login, PinEntryActivity.class).setAction("ACTION_CHECK_PIN")).setup();
        for (String remaining : new String[] {"3 attempts remaining", "2 attempts remaining", "1 attempt remaining"}) {
            type(check.get(), "9999");
            idleUntil(() -> remaining.equals(((TextView) check.get().findViewById(ViewIds.statusText)).getText().toString()));
        }
        // Recreating the activity drops its views and fields; the fourth wrong PIN below still
        // logs out, so the count of three wrong PINs has to outlive it.
        check.recreate();
        type(check.get(), "9999");
        idleUntil(check.get()::isFinishing);
        assertFalse(UserInfo.getInstance(login).isValidated());
    }

    /**
     * There is no submit click, so the test relies on the screen acting on the typed digits.
     */
    private static void type(Activity pinEntry, String pin) {
        int[] digits = {ViewIds.pinDigit1, ViewIds.pinDigit2, ViewIds.pinDigit3, ViewIds.pinDigit4};
        // Puts one character in each of the four digit fields, so pin must be at least four
        // characters or substring throws.
        for (int i = 0; i < 4; i++) {
            ((TextView) pinEntry.findViewById(digits[i])).setText(pin.substring(i, i + 1));
        }
    }
}
