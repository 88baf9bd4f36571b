/*
 * Covers badge check-in for work order WO-5001. setUp signs in and syncs; openCheckin builds
 * CheckinActivity with the bundle the details screen would send, and addBadge types numbers
 * through the Add menu's dialog. Server answers reach the badge provider asynchronously, so
 * awaitStates polls until every named badge is VALID or INVALID and then idles a little longer for
 * the list to refresh. The tests read badges, check-in rows and the queued checkin upload straight
 * from the content providers.
 */
package com.lanralor.mobile;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.lanralor.customer.model.IdBadgeProvider;
import com.lanralor.customer.model.WorkOrder;
import com.lanralor.customer.model.WorkOrderProvider;
import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.res.ViewIds;
import com.lanralor.mobile.view.BadgeDetailsActivity;
import com.lanralor.mobile.view.CheckinActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import static com.lanralor.mobile.SignInSteps.clickAndGetNext;
import static com.lanralor.mobile.SignInSteps.idle;
import static com.lanralor.mobile.SignInSteps.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 13: badge check-in on a work order synced from the stand-in server. Badges are typed into
 * the screen's number dialog, validated by the server's checkIn.html, and Check In queues the
 * check-in upload.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckinTest {
    /**
     * The rule starts the server before setUp's validateAndSync needs it.
     */
    @Rule
    public final SignInSteps.Server server = new SignInSteps.Server();
    private Application app;

    @Before
    public void signInAndSync() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SignInSteps.validateAndSync(app);
    }

    /** Opens the screen as the details screen's check-in does. */
    private CheckinActivity openCheckin() {
        WorkOrder wo = WorkOrderProvider.findWorkOrderByNumber("WO-5001", app);
        // This buildSurveyBundle call takes only the work order, not a service.
        Intent intent = new Intent(app, CheckinActivity.class)
                .putExtra("BUSINESS_DATA", EvidenceHandlerRegistry.getInstance().buildSurveyBundle(app, wo));
        ActivityController<CheckinActivity> controller = Robolectric.buildActivity(CheckinActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    /** The "Add" menu item, then the badge number typed into dialog 2 and saved. */
    private void addBadge(CheckinActivity activity, String number) {
        // Menu item 0 is Add; its number dialog is fetched as the latest dialog after idling.
        shadowOf(activity).clickMenuItem(0);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text_input)).setText(number);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The stored badges' "validationState/firstName" by number. */
    private Map<String, String> states() {
        Map<String, String> states = new HashMap<>();
        Cursor c = app.getContentResolver().query(IdBadgeProvider.badgeUri,
                new String[]{"idNumber", "validationState", "firstName"}, null, null, null);
        while (c.moveToNext()) states.put(c.getString(0), c.getString(1) + "/" + c.getString(2));
        c.close();
        return states;
    }

    /** Badge validation states by number, once every named badge has left the unvalidated states. */
    private Map<String, String> awaitStates(String... numbers) throws InterruptedException {
        idleUntil(() -> {
            Map<String, String> now = states();
            boolean done = true;
            for (String n : numbers) {
                String s = now.get(n);
                // A badge not yet stored leaves done false, so polling goes on until every number
                // is present and validated.
                done &= s != null && (s.startsWith("VALID") || s.startsWith("INVALID"));
            }
            return done;
        });
        Map<String, String> states = states();
        // Lets the screen's badge loader pick up the stored states.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            idle();
        }
        return states;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void validAndInvalidBadgesAreCheckedIn() throws Exception {
        CheckinActivity activity = openCheckin();
        addBadge(activity, "B-100");
        addBadge(activity, "B-200");
        // The profile's check-in number (C-1001) is added on its own.
        Map<String, String> states = awaitStates("B-100", "B-200", "C-1001");
        assertEquals("VALID/Dana", states.get("B-100"));
        assertEquals("INVALID/Lee", states.get("B-200"));
        assertEquals("VALID/Field", states.get("C-1001"));

        // One check-in row per badge for this work order.
        Cursor checkins = app.getContentResolver().query(IdBadgeProvider.checkinUri, null, "key1=?", new String[]{"5001"}, null);
        // Three rows: the two typed badges plus the profile's own number.
        assertEquals(3, checkins.getCount());
        checkins.close();

        // Tapping a badge's row opens its details: number, name and the server's status message.
        RecyclerView list = activity.findViewById(ViewIds.badgeList);
        // The list is measured and laid out by hand so its rows exist as children; 4000 px is tall
        // enough for all three.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if ("B-200".equals(text(list.getChildAt(i), R.id.badge_title))) row = list.getChildAt(i);
        }
        assertNotNull("B-200 not listed", row);
        // clickAndGetNext clicks the row and returns the intent it started, which is then used to
        // build the details screen.
        View details = Robolectric.buildActivity(BadgeDetailsActivity.class, clickAndGetNext(activity, row))
                .setup().get().getWindow().getDecorView();
        assertEquals("B-200", text(details, R.id.badge_title));
        // The details screen shows the first name in its status field and the last name in its
        // extra field.
        assertEquals("Lee", text(details, R.id.badge_status));
        assertEquals("Park", text(details, R.id.badge_extra));
        assertEquals("Badge expired", text(details, R.id.badge_status_message));

        // An invalid badge asks for confirmation before Check In goes on.
        activity.findViewById(ViewIds.checkinButton).performClick();
        idle();
        // The confirmation is the latest dialog, and its positive button lets Check In go on.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Cursor upload = app.getContentResolver().query(UploadsProvider.contentUri,
                new String[]{"evidenceType", "uploadStatus", "surveyAnswerJson", "key1"}, "fileType=?", new String[]{"checkin"}, null);
        assertEquals(1, upload.getCount());
        upload.moveToFirst();
        assertEquals("_checkin", upload.getString(0));
        // The check-in row waits as PENDING_GROUP_COMPLETE, not PENDING_UPLOAD as the camera rows
        // do.
        assertEquals("PENDING_GROUP_COMPLETE", upload.getString(1));
        assertEquals("5001", upload.getString(3));
        // surveyAnswerJson is an array of one object per badge, with idNumber and a lower-case
        // status.
        JSONArray badges = new JSONArray(upload.getString(2));
        upload.close();
        Map<String, String> sent = new HashMap<>();
        for (int i = 0; i < badges.length(); i++) {
            JSONObject b = badges.getJSONObject(i);
            sent.put(b.getString("idNumber"), b.getString("status"));
        }
        assertEquals("valid", sent.get("B-100"));
        assertEquals("invalid", sent.get("B-200"));
        assertEquals(3, sent.size());
        // The activity finishes once the upload is queued.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void duplicateBadgeIsRefused() throws Exception {
        CheckinActivity activity = openCheckin();
        addBadge(activity, "B-100");
        awaitStates("B-100");
        // Lower-case b-100 is taken as a duplicate of B-100, so badge numbers are compared without
        // regard to case.
        addBadge(activity, "b-100");

        // The duplicate message replaces the number dialog and no second row is written.
        AlertDialog duplicate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(duplicate);
        assertEquals(app.getString(R.string.duplicateBadgeMessage),
                ((android.widget.TextView) duplicate.findViewById(android.R.id.message)).getText().toString());
        // One row for B-100 shows the first badge was kept and no second copy was written.
        Cursor c = app.getContentResolver().query(IdBadgeProvider.badgeUri, null, "idNumber=?", new String[]{"B-100"}, null);
        assertEquals(1, c.getCount());
        c.close();
        // The screen stays open after refusing the duplicate.
        assertFalse(activity.isFinishing());
    }
}
