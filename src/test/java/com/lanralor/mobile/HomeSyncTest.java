/*
 * Robolectric tests that open HomeActivity with the doRefresh extra against the server held by the
 * rule, then check what the sync left in the content providers and on the Home screen. setUp
 * validates the user through SignInSteps before every test, so each test starts signed in but with
 * nothing synced. The first test waits on the survey-template count before counting anything else.
 * The second writes an old services database by hand and opens it through ServiceProvider. The
 * third changes the stored password so the server refuses the sync.
 */
package com.lanralor.mobile;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.lanralor.customer.model.LineProvider;
import com.lanralor.customer.model.MeetingProvider;
import com.lanralor.customer.model.NoteProvider;
import com.lanralor.customer.model.ServiceProvider;
import com.lanralor.customer.model.SurveyProvider;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.customer.model.WorkOrderProvider;
import com.lanralor.mobile.res.ViewIds;
import com.lanralor.mobile.util.TimeUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.lanralor.mobile.SignInSteps.count;
import static com.lanralor.mobile.SignInSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 5: a signed-in user opens Home with doRefresh; Home pings, syncs the work orders and the
 * survey templates from the stand-in server, and the strips show the result.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeSyncTest {
    /**
     * JUnit only accepts public fields as rules; it wraps every test, so each test talks to a
     * freshly started server.
     */
    @Rule
    public final SignInSteps.Server server = new SignInSteps.Server();
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = ApplicationProvider.getApplicationContext();
        // Validation only signs the user in; the work orders arrive later, from the doRefresh sync
        // each test starts itself.
        SignInSteps.validateWithWebApi(context);
    }

    @Test
    public void syncFromHomeFillsProvidersAndStrips() throws Exception {
        // setup() runs create, start and resume; the sync then runs off the main thread, which is
        // why the test waits instead of asserting at once.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(context, HomeActivity.class).putExtra("doRefresh", true)).setup().get();
        // the survey templates are synced after the work orders
        waitFor("survey templates", () -> count(SurveyProvider.contentUri, null) == 1);

        // Two work orders are stored, but the Due Soon check below expects only one of them.
        assertEquals(2, count(WorkOrderProvider.contentUri, null));
        // One query checks several columns of the same row, among them serviceSearch, which holds
        // the service names upper-cased and joined with ", ".
        assertEquals(1, count(WorkOrderProvider.contentUri,
                "workOrderNumber='WO-5001' AND status='assigned' AND fieldStatus='new'"
                        + " AND serviceSearch='EXTERIOR PHOTOS, ROOF SURVEY' AND owningUser='tech@example.com'"));
        // Three services in all, counted across both work orders.
        assertEquals(3, count(ServiceProvider.contentUri, null));
        assertEquals(1, count(NoteProvider.contentUri, "uuid='note-4101'"));
        assertEquals(1, count(LineProvider.contentUri, "uuid='line-6101'"));
        assertEquals(1, count(MeetingProvider.contentUri, "meetingId=301"));
        assertEquals(1, count(SurveyProvider.contentUri, "surveyTemplateId='101' AND surveyName='Roof survey'"));

        // Due Soon lists the open work order only; nothing was viewed yet.
        RecyclerView dueSoon = home.findViewById(R.id.due_soon_list);
        // Without an explicit measure and layout the RecyclerView has no child views here, and
        // getChildAt(0) below would return null; 1080 is exact, the height is capped at 600.
        dueSoon.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST));
        dueSoon.layout(0, 0, 1080, 600);
        assertEquals(1, dueSoon.getAdapter().getItemCount());
        assertEquals("WO-5001", ((TextView) dueSoon.getChildAt(0).findViewById(ViewIds.workOrderNumber)).getText().toString());
        // No work order has been opened yet, so the empty-state text for recently viewed work
        // orders must be showing.
        assertEquals(View.VISIBLE, home.findViewById(ViewIds.noRecentlyViewedText).getVisibility());
        // the sync stores the server's time, encrypted, and TimeUtil reads it back
        assertTrue(Math.abs(TimeUtil.getServerTime(context) - System.currentTimeMillis() / 1000) < 60);
    }

    @Test
    public void servicesOfAVersion10DatabaseSurviveTheUpgrade() throws Exception {
        // The services database as version 10 left it, with its unique index and one service.
        File file = context.getDatabasePath("LanralorServices.db");
        // Removes any file an earlier run left, so the old schema below is created from scratch.
        SQLiteDatabase.deleteDatabase(file);
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        StringBuilder attributes = new StringBuilder();
        // Appends ", attribute1 VARCHAR" through ", attribute15 VARCHAR" to the column list.
        for (int i = 1; i <= 15; i++) attributes.append(", attribute").append(i).append(" VARCHAR");
        old.execSQL("CREATE TABLE SERVICES ( _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, workOrderId VARCHAR NOT NULL,"
                + " workOrderNumber VARCHAR NOT NULL, serviceId VARCHAR NOT NULL, serviceName VARCHAR NOT NULL COLLATE NOCASE,"
                + " status VARCHAR, notes VARCHAR" + attributes + ", owningUser VARCHAR COLLATE NOCASE,"
                + " surveyTemplateId VARCHAR, surveyComplete INTEGER DEFAULT 0, instructions VARCHAR, options VARCHAR )");
        // The unique index on (workOrderId, serviceName) is part of the old schema; the seeded row
        // is the one that must still match afterwards.
        old.execSQL("CREATE UNIQUE INDEX services_u1 ON SERVICES( workOrderId,serviceName);");
        old.execSQL("INSERT INTO SERVICES (workOrderId, workOrderNumber, serviceId, serviceName) VALUES ('1001', 'WO-1001', '7', 'Exterior photos')");
        // Stamps the file with user version 10, the version the provider finds when it opens it.
        old.setVersion(10);
        // Closed here so the provider opens the file on its own connection.
        old.close();

        // Registers ServiceProvider under its authority, so queries on its contentUri reach the
        // provider that opens the version 10 file.
        Robolectric.setupContentProvider(ServiceProvider.class, context.getPackageName() + ".customer.provider.services");

        // The service row must be found by the same two columns the old unique index covered.
        assertEquals(1, count(ServiceProvider.contentUri, "workOrderId=? AND serviceName=?", "1001", "Exterior photos"));
    }

    @Test
    public void serverErrorsEndTheSyncWithTheirMessage() throws Exception {
        // Only the local copy of the password changes; the server still holds the original, so its
        // login check fails.
        UserInfo.getInstance(context).password = "changed-on-the-server";
        Robolectric.buildActivity(HomeActivity.class,
                new Intent(context, HomeActivity.class).putExtra("doRefresh", true)).setup();
        // The sync reports its failure as a toast, so the test waits for any toast to appear.
        waitFor("error toast", () -> ShadowToast.getLatestToast() != null);

        // The server's message is shown as it arrives, trailing newline included.
        assertEquals("Invalid e-mail address or password\n", ShadowToast.getTextOfLatestToast());
        // Exactly one call to the work-order endpoint: the error ends the sync without a retry.
        assertEquals(1, server.get().calls("getMobileWorkOrders.html").size());
        // Nothing from the failed sync reaches the work-order table.
        assertEquals(0, count(WorkOrderProvider.contentUri, null));
    }
}
