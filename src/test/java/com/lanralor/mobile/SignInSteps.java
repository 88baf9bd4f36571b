package com.lanralor.mobile;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.lanralor.mobile.res.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What a user does on the sign-in screen, for the sign-in, PIN and settings tests. */
final class SignInSteps {

    private SignInSteps() {
    }

    /** Opens the launcher screen, types the credentials and taps the sign-in button. */
    static LoginActivity signIn(String email, String password, boolean usePin) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.tUserName)).setText(email);
        ((EditText) login.findViewById(R.id.tPassword)).setText(password);
        if (usePin) login.findViewById(R.id.use_pin_switch).performClick();
        login.findViewById(R.id.btnValidate).performClick();
        return login;
    }

    /** Runs the main looper (where AsyncTask and Firebase results land) until the condition holds. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(25);
        }
        fail("condition not reached");
    }

    /** The message of the dialog on top, or "" when none. */
    static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null || !dialog.isShowing() ? "" : message.getText().toString();
    }
}
