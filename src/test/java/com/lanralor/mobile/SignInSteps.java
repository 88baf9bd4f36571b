/*
 * Helpers the Robolectric tests share: a JUnit rule that runs the local server, sign-in through
 * the login screen, ValidateTask or WebApiClient, a work-order sync, opening screens, running the
 * upload job, and ways to run the main looper. Background tasks are waited on with get(), then the
 * main looper is idled so their results land before anything is asserted. idleUntil runs the
 * looper without moving its clock, while waitFor also moves the clock for delayed posts.
 */
package com.lanralor.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanralor.customer.model.UserInfo;
import com.lanralor.customer.model.WorkOrder;
import com.lanralor.mobile.res.R;
import com.lanralor.mobile.service.ScheduledUploadService;
import com.lanralor.mobile.view.WorkOrderDetailsActivity;
import com.lanralor.stubs.server.StandInServer;

import androidx.test.core.app.ApplicationProvider;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.workorders.sync.GetWorkOrdersTask;
import app.workorders.sync.ValidateTask;
import app.workorders.sync.WebApiClient;
import app.workorders.sync.WorkOrderListener;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The steps the tests share: the stand-in server, signing in (on the sign-in screen, through
 * ValidateTask or WebApiClient) as its technician, syncing the work orders, running the main looper.
 */
public final class SignInSteps {

    private SignInSteps() {
    }

    /** The stand-in server on the port of assets/config/config.json, started before each test and stopped after. */
    public static final class Server extends ExternalResource {
        private StandInServer server;

        @Override
        protected void before() throws Exception {
            // Port 8765 must match the port the app's config points at.
            server = StandInServer.start(8765);
        }

        @Override
        protected void after() {
            server.stop();
        }

        public StandInServer get() {
            return server;
        }
    }

    /** Opens the launcher screen, types the credentials and taps the sign-in button. */
    public static LoginActivity signIn(String email, String password, boolean usePin) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.tUserName)).setText(email);
        ((EditText) login.findViewById(R.id.tPassword)).setText(password);
        // One click turns the PIN switch on; this relies on the switch starting off.
        if (usePin) login.findViewById(R.id.use_pin_switch).performClick();
        login.findViewById(R.id.btnValidate).performClick();
        return login;
    }

    /** Signs the stand-in server's technician in with ValidateTask, as the sign-in screen does. */
    public static void validate(Context context) throws Exception {
        // The callback is left empty; success is checked through UserInfo instead.
        ValidateTask validate = new ValidateTask(context, (user, msg) -> { });
        validate.execute("tech@example.com", "fieldwork1");
        // get() blocks until the background work ends, and idle then runs its main-thread
        // completion before the assertion.
        validate.get();
        idle();
        assertTrue(UserInfo.getInstance(context).isValidated());
    }

    /** The call a successful sign-in makes (ValidateTask), made on WebApiClient directly. */
    public static void validateWithWebApi(Context context) throws Exception {
        // Only the credentials matter here; the device name is a fixed label and the remaining
        // arguments are empty or null.
        UserInfo user = new WebApiClient(context).validateUser("tech@example.com", "fieldwork1",
                "android-test", "", "", null);
        assertTrue(user.isValidated());
    }

    /** Syncs the signed-in user's work orders with GetWorkOrdersTask, as Home does. */
    public static void syncWorkOrders(Context context) throws Exception {
        GetWorkOrdersTask sync = new GetWorkOrdersTask(context, new WorkOrderListener() {
            @Override public void onWorkOrder(WorkOrder workOrder) { }
            @Override public void onRangeUpdate(Integer range, Integer totalCount) { }
        }, UserInfo.getInstance(context), null, null);
        // Runs on the thread pool. The String cast makes the single null the task's only parameter
        // rather than a null array.
        sync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String) null);
        sync.get();
        idle();
    }

    /** Signs in with ValidateTask, then syncs the work orders. */
    public static void validateAndSync(Context context) throws Exception {
        validate(context);
        syncWorkOrders(context);
    }

    /** Opens the details screen of a synced work order with the extras the work-order list gives it. */
    public static WorkOrderDetailsActivity openWorkOrderDetails(Context context, String number) {
        Intent intent = new Intent(context, WorkOrderDetailsActivity.class)
                .putExtra("WO_NUMBER", number).putExtra("WO_CERT_RANGE", 150f);
        WorkOrderDetailsActivity details = Robolectric.buildActivity(WorkOrderDetailsActivity.class, intent).setup().get();
        idle();
        return details;
    }

    /** Taps the view and returns the screen the tap starts. */
    public static Intent clickAndGetNext(Activity activity, View view) {
        view.performClick();
        idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    /** Runs the upload job the app scheduled, as JobScheduler would, until it finishes (storage present). */
    public static void runUploadJob() throws InterruptedException {
        mountExternalStorage();
        ScheduledUploadService service = Robolectric.buildService(ScheduledUploadService.class).create().get();
        // Starts the job with null parameters, then waits on the shadow's job-finished flag, which
        // the service's own finish call sets.
        service.onStartJob(null);
        idleUntil(() -> shadowOf(service).getIsJobFinished());
    }

    /** As on a device with its storage present. */
    public static void mountExternalStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** How many rows the provider gives for the selection. */
    public static int count(Uri uri, String where, String... args) {
        // A null projection returns all columns; only the row count is used, and the cursor is
        // closed.
        try (Cursor c = ApplicationProvider.getApplicationContext().getContentResolver().query(uri, null, where, args, null)) {
            return c.getCount();
        }
    }

    /** Runs what is due on the main looper (where AsyncTask, loader and Firebase results land). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 800 rounds with 25 ms sleeps, about 20 seconds, before the test fails. The looper
        // clock does not move, so delayed posts never run here.
        for (int i = 0; i < 800; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(25);
        }
        fail("condition not reached");
    }

    /** Runs the main looper, letting its clock move on too (for delayed posts), until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Waits up to 30 seconds of wall-clock time. Each round also advances the looper clock by
        // 10 ms, and the final assertion rechecks the condition with the given label.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue("waiting for " + what, condition.getAsBoolean());
    }

    /** The message of the dialog on top, or "" when none. */
    public static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        // Returns "" when there is no dialog, the dialog has no message view, or the dialog is no
        // longer showing.
        return message == null || !dialog.isShowing() ? "" : message.getText().toString();
    }
}
