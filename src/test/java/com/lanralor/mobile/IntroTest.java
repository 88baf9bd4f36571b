/*
 * Drives the first-run intro screen to its end under Robolectric and checks what it leaves behind:
 * the intent it starts, the cleared preference and its own finishing. Buttons are found by their
 * label through a recursive walk of the window's view tree, so the test needs no view ids. The
 * walk is depth first from the decor view.
 */
package com.lanralor.mobile;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.lanralor.mobile.SignInSteps.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: the first-run intro's five slides end in Home with firstRun cleared. */
@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    @Test
    public void doneOnTheLastSlideOpensHomeAndClearsFirstRun() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        View root = welcome.getWindow().getDecorView();
        // Four NEXT taps move from slide 1 to slide 5. idleUntil with a condition that is already
        // true runs the main looper once, so each slide change settles before the next label
        // lookup.
        for (int slide = 1; slide < 5; slide++) {
            button(root, "NEXT").performClick();
            idleUntil(() -> true);
        }
        button(root, "DONE").performClick();

        // getNextStartedActivity returns the intent the DONE tap started, without launching that
        // activity.
        Intent home = shadowOf(welcome).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("doRefresh", false));
        // The default is true, so this fails both when firstRun is still true and when it was
        // never written as false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(ApplicationProvider.getApplicationContext())
                .getBoolean("firstRun", true));
        assertTrue(welcome.isFinishing());
    }

    private static Button button(View view, String text) {
        // contentEquals compares the label's CharSequence directly, so a styled text matches too.
        // The first match in depth-first order wins. When no button has exactly this text the
        // method returns null, and the caller's performClick then throws.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
