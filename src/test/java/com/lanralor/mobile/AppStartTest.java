/*
 * Starts the app the way the launcher does and checks that start-up finished before the first
 * screen appears. It resets the stored user and checks that the application object is LanralorApp,
 * that its mobile client has a configuration and that the web API base URL preference has been
 * written. Only then does it launch the package's launch intent and expect a resumed sign-in
 * screen with its three controls visible.
 */
package com.lanralor.mobile;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;
import androidx.test.core.app.ActivityScenario;
import androidx.test.core.app.ApplicationProvider;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.mobile.res.R;
import com.lanralor.mobile3.direct.LanralorApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 1: the app starts from its manifest and opens the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsOnTheSignInScreen() {
        Context context = ApplicationProvider.getApplicationContext();
        UserInfo.resetInstance(context); // a fresh install: no signed-in user left by an earlier test in this JVM
        assertTrue(context instanceof LanralorApp);
        // LanralorApp.onCreate returned after the mobile client's callback and loaded assets/config/config.json
        assertNotNull(AWSMobileClient.getInstance().getConfiguration());
        assertEquals("http://127.0.0.1:8765/srv/",
                PreferenceManager.getDefaultSharedPreferences(context).getString("web_api_base_url", null));

        // The intent comes from the manifest's launcher entry; if that entry named another
        // activity, the onActivity callback would fail when handed that activity as a
        // LoginActivity.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Try-with-resources closes the scenario, which destroys the activity before the test
        // ends.
        try (ActivityScenario<LoginActivity> scenario = ActivityScenario.launch(launcher)) {
            assertEquals(Lifecycle.State.RESUMED, scenario.getState());
            scenario.onActivity(login -> {
                assertEquals(View.VISIBLE, login.findViewById(R.id.tUserName).getVisibility());
                assertEquals(View.VISIBLE, login.findViewById(R.id.tPassword).getVisibility());
                assertEquals(View.VISIBLE, login.findViewById(R.id.btnValidate).getVisibility());
            });
        }
    }
}
