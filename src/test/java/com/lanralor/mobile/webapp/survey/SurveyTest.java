/*
 * Robolectric tests of a work order's survey screen and the plugin that serves its web page. After
 * sign-in and sync, loadTemplates runs the template sync task to completion. openSurvey then
 * builds the survey activity from the registry's intent, hands the activity back through a
 * one-element array, and returns the plugin from the page's plugin manager. The tests call the
 * plugin's actions as the page would. An Answer collects each result, and the tests check the
 * survey upload row that the saves leave.
 */
package com.lanralor.mobile.webapp.survey;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.test.core.app.ApplicationProvider;

import com.lanralor.customer.model.Service;
import com.lanralor.customer.model.ServiceProvider;
import com.lanralor.customer.model.SurveyProvider;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.customer.model.WorkOrder;
import com.lanralor.customer.model.WorkOrderProvider;
import com.lanralor.mobile.EvidenceHandlerRegistry;
import com.lanralor.mobile.LegacyCameraActivity;
import com.lanralor.mobile.SignInSteps;
import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.res.ViewIds;
import com.lanralor.mobile.view.PhotoCountView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.workorders.sync.SurveyTemplateSyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 16: a synced work order's survey task opens in the Cordova survey screen with its template,
 * and the answers the page posts back through PRVSurveyPlugin become one survey upload row, however
 * often it is saved; a question that asks for photos opens the camera on that question.
 */
@RunWith(RobolectricTestRunner.class)
public class SurveyTest {
    @Rule
    public final SignInSteps.Server server = new SignInSteps.Server();
    private Application app;

    /** What the plugin answers the page. */
    static class Answer extends CallbackContext {
        PluginResult result;

        Answer() { super("test", null); }

        @Override public void sendPluginResult(PluginResult pluginResult) { result = pluginResult; }
    }

    @Before
    public void signInAndSync() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        SignInSteps.validateAndSync(app);
    }

    private void loadTemplates() throws Exception {
        // execute runs the task; get blocks until it has finished, so the templates are stored
        // before the survey opens. Its callback is ignored.
        SurveyTemplateSyncTask templates = new SurveyTemplateSyncTask(app, result -> { }, UserInfo.getInstance(app));
        templates.execute();
        templates.get();
    }

    /**
     * The array is an out-parameter: it hands back the survey activity, which the tests need for
     * its result and started intents.
     */
    private PRVSurveyPlugin openSurvey(Activity[] opened) {
        WorkOrder wo = WorkOrderProvider.findWorkOrderByNumber("WO-5001", app);
        Service service = ServiceProvider.findService("Roof survey", wo.workOrderId, app);
        Intent intent = EvidenceHandlerRegistry.getInstance().createSurveyIntent(app, wo, service);
        CordovaSurveyActivity activity = Robolectric.buildActivity(CordovaSurveyActivity.class, intent).setup().get();
        opened[0] = activity;
        // The page view is the container's first child; the plugin is looked up by its registered
        // name.
        SystemWebView page = (SystemWebView) ((FrameLayout) activity.findViewById(ViewIds.webViewContainer)).getChildAt(0);
        return (PRVSurveyPlugin) page.getCordovaWebView().getPluginManager().getPlugin("PRVSurveyPlugin");
    }

    @Test
    public void surveyOpensWithTemplateAndSavesAnswers() throws Exception {
        loadTemplates();

        Activity[] opened = new Activity[1];
        PRVSurveyPlugin plugin = openSurvey(opened);
        Answer context = new Answer();
        plugin.execute("getContext", new JSONArray(), context);
        assertEquals(PluginResult.Status.OK.ordinal(), context.result.getStatus());
        JSONObject survey = new JSONObject(context.result.getMessage());
        assertEquals("Roof survey", survey.getJSONObject("template").getJSONObject("meta").getString("name"));
        // metaData's KEY_2 carries the work order number.
        assertEquals("WO-5001", survey.getJSONObject("metaData").getString("KEY_2"));

        // a Save before the survey is complete, then the final one
        plugin.execute("saveSurvey", new JSONArray().put(new JSONObject().put("q1", "Tile")).put(false), new Answer());
        JSONObject answers = new JSONObject().put("q1", "Metal").put("q2", true).put("q3", "Loose flashing");
        Answer saved = new Answer();
        plugin.execute("saveSurvey", new JSONArray().put(answers).put(true), saved);
        assertEquals(PluginResult.Status.OK.ordinal(), saved.result.getStatus());

        Cursor row = app.getContentResolver().query(UploadsProvider.contentUri,
                new String[]{"surveyTemplateId", "surveyAnswerJSON", "key2", "key4", "uploadStatus", "uuid"},
                "fileType=?", new String[]{"survey"}, null);
        // One row in spite of the two saves: the later save replaced the answers, so q1 reads
        // "Metal".
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals("101", row.getString(0));
        assertEquals("Metal", new JSONObject(row.getString(1)).getString("q1"));
        assertEquals("WO-5001", row.getString(2));
        assertEquals("Roof survey", row.getString(3));
        assertEquals("PENDING_UPLOAD", row.getString(4));
        // The save result is the row's uuid as a JSON string; its quotes are stripped before
        // comparing.
        assertEquals(saved.result.getMessage().replace("\"", ""), row.getString(5));
        row.close();
        // Only the final, complete save closes the survey screen, with RESULT_FIRST_USER as its
        // result.
        assertTrue(opened[0].isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(opened[0]).getResultCode());
    }

    @Test
    public void photoQuestionOpensTheCameraOnThatQuestion() throws Exception {
        loadTemplates();
        Activity[] opened = new Activity[1];
        PRVSurveyPlugin plugin = openSurvey(opened);
        Answer context = new Answer();
        plugin.execute("getContext", new JSONArray(), context);
        // Question 1 of the template is the photo question, id "q2", titled "Visible damage?".
        JSONObject question = new JSONObject(context.result.getMessage()).getJSONObject("template").getJSONArray("questions").getJSONObject(1);
        plugin.execute("takePhoto", new JSONArray().put(question), new Answer());

        Intent cameraIntent = shadowOf(opened[0]).getNextStartedActivity();
        LegacyCameraActivity camera = Robolectric.buildActivity(LegacyCameraActivity.class, cameraIntent).setup().get();
        SignInSteps.idle();
        LinearLayout selectors = camera.findViewById(ViewIds.questionContainer);
        // The selector for the survey question is the last child added to the camera's question
        // list.
        PhotoCountView selector = (PhotoCountView) selectors.getChildAt(selectors.getChildCount() - 1);
        assertEquals("Visible damage?", selector.getText().toString());
        assertEquals("q2", camera.getPicMetaData().getUploadVO().surveyQuestionId);
        // the photos' parent is the survey's upload row
        Answer saved = new Answer();
        plugin.execute("saveSurvey", new JSONArray().put(new JSONObject().put("q2", true)).put(false), saved);
        // A save made after the camera opened returns the survey row's uuid, and the camera's
        // pending upload takes it as parentId.
        assertEquals(saved.result.getMessage().replace("\"", ""), camera.getPicMetaData().getUploadVO().parentId);
    }

    @Test
    public void surveyWhoseTemplateIsNotLoadedIsRefused() throws Exception {
        // With every template removed, template 101 is missing; both getContext and a final save
        // are refused, and no survey row is written.
        app.getContentResolver().delete(SurveyProvider.contentUri, null, null);
        PRVSurveyPlugin plugin = openSurvey(new Activity[1]);
        Answer context = new Answer();
        plugin.execute("getContext", new JSONArray(), context);
        assertEquals(PluginResult.Status.ERROR.ordinal(), context.result.getStatus());
        assertTrue(context.result.getMessage(), context.result.getMessage().contains("Survey template 101 is not loaded"));
        Answer saved = new Answer();
        plugin.execute("saveSurvey", new JSONArray().put(new JSONObject().put("q1", "Tile")).put(true), saved);
        assertEquals(PluginResult.Status.ERROR.ordinal(), saved.result.getStatus());
        Cursor row = app.getContentResolver().query(UploadsProvider.contentUri, null, "fileType=?", new String[]{"survey"}, null);
        assertEquals(0, row.getCount());
        row.close();
    }
}
