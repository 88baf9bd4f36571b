/*
 * Signs in, opens the settings screen and sets a new device nickname the way the nickname dialog's
 * OK would. It then pauses the settings screen, waits for the second validate.html call, and
 * checks that the stored preference and that call's payload both hold the sanitised nickname.
 */
package com.lanralor.mobile;

import android.content.Context;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.FirebaseApp;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.customer.view.DevicePreferencesFragment;
import com.lanralor.customer.view.LanralorPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.lanralor.mobile.SignInSteps.idleUntil;
import static com.lanralor.mobile.SignInSteps.signIn;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 19: a device nickname changed in the settings is stored sanitised and sent with the next validate call. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {
    @Rule
    public final SignInSteps.Server server = new SignInSteps.Server();

    @Before
    public void setUp() throws Exception {
        // Resets the stored user so sign-in starts from nothing even if an earlier test in this
        // JVM signed in.
        UserInfo.resetInstance(ApplicationProvider.getApplicationContext());
    }

    @After
    public void tearDown() {
        // Clears FirebaseApp instances so the next test's app start can initialise Firebase again.
        FirebaseApp.clearInstancesForTest();
    }

    @Test
    public void changedNicknameIsSanitisedAndSentWithTheNextValidate() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        LoginActivity login = signIn("tech@example.com", "fieldwork1", false);
        // A recorded next activity shows sign-in has finished, with the first validate.html call
        // already made.
        idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);

        ActivityController<LanralorPreferences> settings = Robolectric.buildActivity(LanralorPreferences.class).setup();
        DevicePreferencesFragment fragment = (DevicePreferencesFragment) settings.get().getSupportFragmentManager()
                .findFragmentByTag("PreferencesFragment");
        EditTextPreference nickname = fragment.findPreference("device_nickname");
        // what the nickname dialog's OK does with the typed text
        if (nickname.callChangeListener("Bob's Phone-1")) nickname.setText("Bob's Phone-1");
        settings.pause();
        // Index 1 below is this second call, made after the pause; the first came from sign-in.
        idleUntil(() -> server.get().calls("validate.html").size() == 2);

        // The apostrophe, space and hyphen are dropped from the typed value, and the same result
        // is stored and sent.
        assertEquals("BobsPhone1", PreferenceManager.getDefaultSharedPreferences(context).getString("device_nickname", null));
        assertEquals("BobsPhone1", server.get().calls("validate.html").get(1).payload.get("deviceNickname").getAsString());
    }
}
