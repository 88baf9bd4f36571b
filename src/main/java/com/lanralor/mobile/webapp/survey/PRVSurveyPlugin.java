/*
 * Connects the survey web pages to native storage, the camera and upload scheduling through
 * Cordova actions, and lets native code call into the page. getSurveyContext binds the survey's
 * intent, template id and uuid to this plugin instance. saveSurvey and takePhoto use that binding
 * and refuse to run without it, so the page must fetch its context first; unbindAllSurveys ends
 * the binding. bridgeFunction runs on a worker thread, posts JavaScript to the UI thread and waits
 * on a latch that execute releases when the page answers. Both bridge maps share the bridgeCalls
 * lock.
 */
package com.lanralor.mobile.webapp.survey;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import com.lanralor.customer.model.Service;
import com.lanralor.customer.model.ServiceProvider;
import com.lanralor.customer.model.SurveyProvider;
import com.lanralor.mobile.LegacyCameraActivity;
import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.model.PicMetaData;
import com.lanralor.mobile.model.UploadVO;
import com.lanralor.mobile.service.UploadScheduler;
import com.lanralor.mobile.util.DbLogger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Cordova plugin between the survey pages (assets/www) and the app. "getContext" hands the page
 * the survey of the intent (its template from SurveyProvider, the BUSINESS_DATA as metaData, and
 * earlier answers when an upload row is reopened); "saveSurvey" stores the answers as the survey's
 * one "survey" upload row, kept by its uuid; "takePhoto" opens the camera for a question that asks
 * for photos ({id, text, photoReq:{minPics, maxPics}}), its photos filed under the survey's uuid as
 * parent and the question's id. In the headless page of the details screen, bridgeFunction calls
 * the page's survey controller or survey and waits for the value it posts back with "bridgeResult".
 */
public class PRVSurveyPlugin extends CordovaPlugin {
    private static final String TAG = "PRVSurveyPlugin";

    public enum Bridge { CONTROLLER, SURVEY }

    private boolean noSave;
    /**
     * Null until a survey context has been handed out, and null again after unbindAllSurveys;
     * saveSurvey and takePhoto check it first.
     */
    private Intent surveyIntent;
    /**
     * Copied from the task as is, so it stays null or empty for a dynamic survey.
     */
    private String templateId;
    /**
     * A fresh random uuid for each getSurveyContext, replaced by the stored row's uuid when a
     * saved survey is reopened. It keys the upload row and is the parent id of the survey's
     * photos.
     */
    private String surveyUuid;
    /**
     * Set only by the page's bridgeReady action; nothing shown here sets it back to false.
     */
    private boolean bridgeReady;
    private int nextCallId;
    /**
     * Values the page posted, by call id, held until the waiting bridgeFunction removes them;
     * guarded by the bridgeCalls lock.
     */
    private final Map<Integer, Object> bridgeResults = new HashMap<>();
    /**
     * Latches of calls still waiting, by call id; execute stores a result only while its id is
     * present here.
     */
    private final Map<Integer, CountDownLatch> bridgeCalls = new HashMap<>();

    /** With noSave, drafts ("saveSurvey" with complete=false) are not stored; finished surveys are. */
    public void setNoSave(boolean noSave) {
        this.noSave = noSave;
    }

    /**
     * The survey of a survey intent: {template, metaData[, answers]}. The template comes from
     * SurveyProvider by the task's survey template id, or is the task's dynamic survey. Throws
     * IllegalArgumentException when the intent names no task with a survey or the template is not
     * stored.
     */
    public JSONObject getSurveyContext(Intent intent) throws JSONException {
        // A null intent and an intent without BUSINESS_DATA both end in the same
        // IllegalArgumentException.
        Bundle bizData = intent == null ? null : intent.getBundleExtra("BUSINESS_DATA");
        if (bizData == null) {
            throw new IllegalArgumentException("No survey data");
        }
        Context context = cordova.getContext();
        Service service = ServiceProvider.findService(bizData.getString("KEY_4"), bizData.getString("KEY_1"), context);
        if (service == null) {
            throw new IllegalArgumentException("Task " + bizData.getString("KEY_4") + " not found");
        }
        JSONObject template;
        // When a task has both, a stored template id takes precedence over the dynamic survey
        // text.
        if (!TextUtils.isEmpty(service.surveyTemplateId)) {
            try {
                template = new JSONObject(SurveyProvider.getSurveyJson(service.surveyTemplateId, context));
            } catch (IllegalStateException e) {
                throw new IllegalArgumentException("Survey template " + service.surveyTemplateId + " is not loaded");
            }
        } else if (!TextUtils.isEmpty(service.surveyDynamic)) {
            template = new JSONObject(service.surveyDynamic);
        } else {
            throw new IllegalArgumentException("Task " + service.serviceName + " has no survey");
        }
        // The binding is set only after a template was found, so a failed lookup leaves any
        // previously bound survey untouched.
        surveyIntent = intent;
        templateId = service.surveyTemplateId;
        surveyUuid = UUID.randomUUID().toString();

        JSONObject metaData = new JSONObject();
        for (String key : bizData.keySet()) {
            metaData.put(key, JSONObject.wrap(bizData.get(key)));
        }
        // SURVEY_COMPLETE defaults to false when the intent lacks it, and putOpt leaves
        // SERVICE_INSTRUCTIONS out when that extra is null.
        metaData.put("SURVEY_COMPLETE", intent.getBooleanExtra("SURVEY_COMPLETE", false));
        metaData.putOpt("SERVICE_INSTRUCTIONS", intent.getStringExtra("SERVICE_INSTRUCTIONS"));

        JSONObject surveyContext = new JSONObject();
        surveyContext.put("template", template);
        surveyContext.put("metaData", metaData);
        // This must run after the uuid is generated. For a reopened row, loadAnswers overwrites
        // surveyUuid with the row's own uuid, and this order keeps that value.
        String answers = loadAnswers(intent.getStringExtra("uploadId"));
        if (answers != null) {
            // Stored answers that are not valid JSON throw JSONException, which the getContext
            // case does not catch.
            surveyContext.put("answers", new JSONObject(answers));
        }
        return surveyContext;
    }

    /** Forgets the survey handed out last, so nothing more is saved for it. */
    public void unbindAllSurveys() {
        surveyIntent = null;
        templateId = null;
    }

    /**
     * Calls function fn of the page's survey controller or survey with args and returns its value.
     * Must not run on the main thread, which the page needs. Throws IllegalStateException while
     * the page is not ready or does not answer.
     */
    public Object bridgeFunction(Bridge target, String fn, JSONArray args) {
        // The caller blocks on the latch while the main thread has to run the JavaScript and
        // deliver bridgeResult. A call from the main thread could therefore only time out, so it
        // is refused instead.
        if (!bridgeReady || Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Survey bridge not ready");
        }
        final int callId;
        CountDownLatch latch = new CountDownLatch(1);
        synchronized (bridgeCalls) {
            // Ids start at 1. The latch is registered before the script runs, so an answer cannot
            // arrive before its latch exists.
            callId = ++nextCallId;
            bridgeCalls.put(callId, latch);
        }
        // For example, the first call with target SURVEY, fn "getData" and null args builds
        // PRVSurveyBridge.call(1, "survey", "getData", []); and quote turns the names into JS
        // string literals.
        final String js = "PRVSurveyBridge.call(" + callId + ", " + JSONObject.quote(target.name().toLowerCase()) + ", "
                + JSONObject.quote(fn) + ", " + (args == null ? "[]" : args.toString()) + ");";
        // WebView scripts must be evaluated on the UI thread. The page's reply comes back through
        // execute, not through this callback, which is null.
        cordova.getActivity().runOnUiThread(() -> webView.getEngine().evaluateJavascript(js, null));
        try {
            // Waits at most 10 seconds; a timeout or an interrupt surfaces as an
            // IllegalStateException naming the function.
            if (!latch.await(10, TimeUnit.SECONDS)) {
                throw new IllegalStateException("Survey bridge did not answer " + fn);
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException("Survey bridge interrupted at " + fn);
        } finally {
            synchronized (bridgeCalls) {
                bridgeCalls.remove(callId);
            }
        }
        synchronized (bridgeCalls) {
            Object result = bridgeResults.remove(callId);
            // A JSON null from the page and a missing result both come back as Java null.
            return result == JSONObject.NULL ? null : result;
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        switch (action) {
            case "getContext":
                try {
                    // Reads the activity's own launch intent. Lookup errors are logged and sent to
                    // the page as the error message.
                    callbackContext.success(getSurveyContext(cordova.getActivity().getIntent()));
                } catch (IllegalArgumentException e) {
                    DbLogger.logWarning(TAG, e.getMessage());
                    callbackContext.error(e.getMessage());
                }
                return true;
            case "saveSurvey":
                // Argument 1 defaults to true, so a page that passes only the answers saves a
                // finished survey.
                saveSurvey(args.getJSONObject(0), args.optBoolean(1, true), callbackContext);
                return true;
            case "takePhoto":
                takePhoto(args.getJSONObject(0), callbackContext);
                return true;
            case "bridgeReady":
                bridgeReady = true;
                callbackContext.success();
                return true;
            case "bridgeResult":
                synchronized (bridgeCalls) {
                    // A value that arrives for a call no longer waiting is ignored, but the page
                    // still gets success.
                    CountDownLatch latch = bridgeCalls.get(args.getInt(0));
                    if (latch != null) {
                        bridgeResults.put(args.getInt(0), args.opt(1));
                        latch.countDown();
                    }
                }
                callbackContext.success();
                return true;
            default:
                // Returning false tells Cordova that this plugin does not know the action.
                return false;
        }
    }

    /**
     * Stores the answers as the survey upload row of the bound survey: the row of the intent's
     * uploadId when a failed survey was reopened, else the row of the survey's uuid, new at the
     * first Save. A finished survey in the survey screen closes it with result 1.
     */
    private void saveSurvey(JSONObject answers, boolean complete, CallbackContext callbackContext) {
        // Without a bound survey, nothing is stored.
        if (surveyIntent == null) {
            callbackContext.error("No survey is open");
            return;
        }
        // A skipped draft still reports success to the page, but with no uuid.
        if (noSave && !complete) {
            callbackContext.success();
            return;
        }
        PicMetaData metaData = PicMetaData.fromBundle(surveyIntent.getBundleExtra("BUSINESS_DATA"));
        if (metaData.bundleErrorMsg != null) {
            callbackContext.error(metaData.bundleErrorMsg);
            return;
        }
        // The upload row is built from the intent's metadata and its destination location, then
        // marked as a survey carrying the template id and the answer text.
        UploadVO upload = metaData.updateLocation(null, metaData.destLocation);
        upload.setUUID(surveyUuid);
        upload.fileType = UploadVO.SURVEY;
        upload.surveyTemplateId = templateId;
        upload.surveyAnswerJson = answers.toString();

        Context context = cordova.getContext();
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = UploadVO.uploadToContentValues(upload);
        String uploadId = surveyIntent.getStringExtra("uploadId");
        // For a reopened row, the uuid column is dropped so the row keeps its own, and
        // failureCount and errorMsg are cleared so the upload is tried afresh.
        if (uploadId != null) {
            values.remove("uuid");
            values.put("failureCount", 0);
            values.put("errorMsg", (String) null);
            resolver.update(UploadsProvider.contentUri, values, "_id=?", new String[]{uploadId});
        } else if (resolver.update(UploadsProvider.contentUri, values, "uuid=?", new String[]{surveyUuid}) == 0) {
            resolver.insert(UploadsProvider.contentUri, values);
        }
        // Every stored save queues the upload job; schedule ignores the request while a job is
        // already pending.
        UploadScheduler.getInstance(context).schedule();
        // The page receives the uuid before the activity may finish below.
        callbackContext.success(upload.getUUID());

        Activity activity = cordova.getActivity();
        // RESULT_FIRST_USER is 1. Other hosts, such as the headless page, stay open after a
        // finished save.
        if (complete && activity instanceof CordovaSurveyActivity) {
            activity.setResult(Activity.RESULT_FIRST_USER);
            activity.finish();
        }
    }

    /**
     * Opens the camera for the survey question with the question as its one photo requirement, in
     * the format the camera reads, and the survey's uuid as parent of the photos.
     */
    private void takePhoto(JSONObject question, CallbackContext callbackContext) throws JSONException {
        if (surveyIntent == null) {
            callbackContext.error("No survey is open");
            return;
        }
        // Works on a copy, so the extras added for the camera do not change the bound intent's
        // BUSINESS_DATA.
        Bundle bizData = new Bundle(surveyIntent.getBundleExtra("BUSINESS_DATA"));
        bizData.putString("SURVEY_TEMPLATE_ID", templateId);
        bizData.putString("PARENT_ID", surveyUuid);
        // A question {id:"q3", text:"Roof", photoReq:{minPics:1, maxPics:2}} becomes
        // [{"name":"q3","text":"Roof","photoReq":{"minPics":1,"maxPics":2}}]. A missing id, text
        // or photoReq throws JSONException out of execute.
        bizData.putString("SURVEY_PHOTO_REQUIREMENTS", new JSONArray().put(new JSONObject().put("name", question.getString("id"))
                .put("text", question.getString("text")).put("photoReq", question.getJSONObject("photoReq"))).toString());
        // no service selector: choosing a service would replace these business data
        Bundle cameraFlags = new Bundle();
        cameraFlags.putBoolean("SHOW_SERVICES", false);
        Activity activity = cordova.getActivity();
        activity.startActivity(new Intent(activity, LegacyCameraActivity.class).putExtra("BUSINESS_DATA", bizData)
                .putExtra("CAMERA_FLAGS", cameraFlags));
        // Success is sent once the camera is started, not when its photos are taken.
        callbackContext.success();
    }

    private String loadAnswers(String uploadId) {
        // No uploadId means a new survey with no earlier answers.
        if (uploadId == null) {
            return null;
        }
        String answers = null;
        Cursor cursor = cordova.getContext().getContentResolver().query(UploadsProvider.contentUri,
                new String[]{"surveyAnswerJSON", "uuid"}, "_id=?", new String[]{uploadId}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                answers = cursor.getString(0);
                // As a side effect, the reopened survey takes the stored row's uuid, so later
                // saves and photos stay with that row. With no matching row, surveyUuid is left as
                // it was.
                surveyUuid = cursor.getString(1);
            }
            cursor.close();
        }
        return answers;
    }

    /**
     * The uuids of the pictures and videos taken for the survey parentId, by survey question:
     * {questionId: [uuid, ...]}.
     */
    public static JSONObject getSurveyPhotoUuids(String parentId, ContentResolver resolver) throws JSONException {
        JSONObject photos = new JSONObject();
        // Rows are read in _id order, so each question's list keeps the order in which its files
        // were stored.
        Cursor cursor = resolver.query(UploadsProvider.contentUri, new String[]{"surveyQuestionId", "uuid"},
                "fileType IN(?,?) AND parentId=?", new String[]{UploadVO.PICTURE, UploadVO.VIDEO, parentId}, "_id ASC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String question = cursor.getString(0);
                // Files without a question id are skipped. For example, rows (q1,a), (null,b),
                // (q1,c) and (q2,d) give {"q1":["a","c"],"q2":["d"]}.
                if (question != null) {
                    if (!photos.has(question)) {
                        photos.put(question, new JSONArray());
                    }
                    photos.getJSONArray(question).put(cursor.getString(1));
                }
            }
            cursor.close();
        }
        return photos;
    }
}
