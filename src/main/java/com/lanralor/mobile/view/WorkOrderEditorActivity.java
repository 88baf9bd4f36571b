/*
 * Lets the user edit one work order and its tasks on two pager pages: an editor fragment at
 * position 0 and a task list at position 1. The order comes either from a WORK_ORDER extra or from
 * a "project" deep link, which onResume routes through handleUri. For a link, handleUri looks up
 * the user's stored order by number, fills both pages, adds tasks named in the link, or launches
 * camera, survey or check-in evidence for an existing task. Saving, from the menu or from the
 * editor's progress callback, writes the order and tasks to content providers and queues a JSON
 * sync record. If a link is pending, it then re-runs handleUri in launch-only mode before the
 * activity finishes. The static currentWorkOrder, fragmentCache and label fields are shared with
 * the static pager adapter, so populateWorkOrder has to set the order before populateServices or
 * getItem read it.
 */
package com.lanralor.mobile.view;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.lanralor.customer.model.OptionsBase;
import com.lanralor.customer.model.Service;
import com.lanralor.customer.model.ServiceProvider;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.customer.model.WorkOrder;
import com.lanralor.customer.model.WorkOrderProvider;
import com.lanralor.mobile.CameraActivity;
import com.lanralor.mobile.LegacyCameraActivity;
import com.lanralor.mobile.db.DbUtils;
import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.fragment.DialogResponseListener;
import com.lanralor.mobile.fragment.ServiceListFragment;
import com.lanralor.mobile.fragment.WorkOrderEditorFragment;
import com.lanralor.mobile.EvidenceHandlerRegistry;
import com.lanralor.mobile.model.PicMetaData;
import com.lanralor.mobile.model.LanralorConfig;
import com.lanralor.mobile.model.ProgressListener;
import com.lanralor.mobile.model.UploadVO;
import com.lanralor.mobile.res.ColorIds;
import com.lanralor.mobile.res.DrawableIds;
import com.lanralor.mobile.res.LayoutIds;
import com.lanralor.mobile.res.StringIds;
import com.lanralor.mobile.res.ViewIds;
import com.lanralor.mobile.service.UploadScheduler;
import com.lanralor.mobile.util.DbLogger;
import com.lanralor.mobile.util.DeviceUtils;
import com.lanralor.mobile.util.EvidenceTypeMapper;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Serves as the editor fragment's ProgressListener, registered at position 0 by populateWorkOrder,
 * and as its DialogResponseListener for date results. It also handles the EasyPermissions
 * callbacks for the camera request.
 */
public class WorkOrderEditorActivity extends AppCompatActivity implements DialogResponseListener, ProgressListener, Serializable, EasyPermissions.PermissionCallbacks {

    private ViewPager viewPager;
    /**
     * Static so the static pager adapter can put it into every fragment it creates. onCreate and a
     * successful save reset it to null, and populateWorkOrder sets it.
     */
    private static WorkOrder currentWorkOrder;
    /**
     * Maps pager positions 0 and 1 to weakly held fragments and is filled by
     * EditorPagerAdapter.getItem. saveWorkOrder returns false while a needed entry is absent, and
     * onProgress reads entry 0 without a null check.
     */
    private static SparseArray<WeakReference<Fragment>> fragmentCache;
    private EditorPagerAdapter pagerAdapter;
    /**
     * Set only after a new order is inserted. While it is set, findWorkOrder searches by this
     * order's number instead of its argument, so the handleUri re-run made by saveWorkOrder finds
     * the row just inserted.
     */
    private WorkOrder savedWorkOrder;
    /**
     * Written by handleUri and read by saveWorkOrder, which re-runs the link in launch-only mode
     * and then clears it.
     */
    private Uri parsedUri = null;
    private LocalBroadcastManager localBroadcastManager;
    private ActivityResultLauncher<Intent> mActivityLauncher;
    private SharedPreferences prefs;
    /**
     * Static for the same reason as currentWorkOrder: the static adapter's getPageTitle returns
     * these two labels for pages 0 and 1.
     */
    private static String workOrderLabel;
    private static String serviceLabel;

    /**
     * Wraps the name in a Service that has only serviceName set and hands a one-element list to
     * populateServices, which passes it to the task list as EXTRA_SERVICES. A null or empty name
     * returns null and changes nothing, so link routes without a task can call this freely.
     */
    private Service addService(String serviceName, boolean silentOverride){
        Service result = null;
        if(!TextUtils.isEmpty(serviceName)){
            result = new Service();
            result.serviceName = serviceName;
            final ArrayList<Service> listOfOneService = new ArrayList<Service>();
            listOfOneService.add(result);
            populateServices(listOfOneService);
            // With silentOverride the order is saved at once. The order used is currentWorkOrder,
            // so populateWorkOrder must already have run.
            if (silentOverride) {
                saveWorkOrder(currentWorkOrder);
            }
        }

        return result;
    }

    // Route to the camera, check-in or survey if the permissions are granted, otherwise request them
    private void ensureCameraPermission(WorkOrder wo, Service s){
        // Request code 2 asks for the camera alone on Android 11 (R) and later. Request code 1 is
        // used below R and also asks for external-storage write. When every permission is already
        // held, routing happens immediately. Otherwise EasyPermissions shows the rationale and
        // reports the outcome through onPermissionsGranted or onPermissionsDenied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            String[] perms = {Manifest.permission.CAMERA};

            // Check for permissions if On R or above
            if (EasyPermissions.hasPermissions(this, perms)) {
                ensureCameraPermissionOrRoute(wo, s);
            } else {
                EasyPermissions.requestPermissions(this, getString(StringIds.cameraPermissionRationale),
                        2, perms);
            }
        }
        else {
            String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

            // Check for permissions if below R
            if (EasyPermissions.hasPermissions(this, perms)) {
                ensureCameraPermissionOrRoute(wo, s);
            } else {
                EasyPermissions.requestPermissions(this, getString(StringIds.cameraStoragePermissionRationale),
                        1, perms);
            }
        }
    }
    /**
     * Builds the sync payload that saveWorkOrder stores in the upload record. putOpt leaves out
     * fields whose value is null. "options" holds the JSON text returned by toJson as a string
     * value, not as a nested object.
     */
    private JSONObject buildOrderJson(WorkOrder wo, ArrayList<Service> services) {
        JSONObject result = new JSONObject();
        try {
            result.putOpt("address1", wo.address1);
            result.putOpt("address2", wo.address2);
            result.putOpt("city", wo.city);
            result.putOpt("state", wo.state);
            result.putOpt("zip", wo.zip);
            result.putOpt("country", wo.country);
            result.putOpt("workOrderInfo", wo.workOrderInfo);
            result.putOpt("status", wo.status);
            result.putOpt("dueDate", wo.dueDate);
            result.putOpt("typeName", wo.typeName);
            result.putOpt("options", wo.toJson());
            result.putOpt("clientCode", wo.clientCode);
            result.put("workOrderId", wo.workOrderId);
            result.put("workOrderNumber", wo.workOrderNumber);
            result.put("owningUser", wo.owningUser);
            // A customerId of zero or less sends an empty customer string, which saveWorkOrder
            // removes again for new orders.
            if (wo.customerId > 0) {
                result.put("customer", wo.customerName);
            }
            else {
                result.put("customer", "");
            }

            // Each task's workOrderId was set to the order's id by saveWorkOrder just before this
            // call, so every entry in the array points back to the same order.
            JSONArray jarray = new JSONArray();
            for (Service s : services) {
                JSONObject so = new JSONObject();
                so.put("serviceName", s.serviceName);
                so.put("serviceId", s.serviceId);
                so.put("workOrderId", s.workOrderId);
                so.putOpt("instructions", s.instructions);
                so.putOpt("surveyTemplateId", s.surveyTemplateId);
                so.putOpt("options", s.toJson());
                jarray.put(so);
            }

            result.put("services", jarray);

        } catch (JSONException e) {
            DbLogger.logError("WorkOrderEditor", "JSON serialization error: " + e.getMessage());
            result = null;
        }

        return result;
    }

    /**
     * Returns the first stored task whose workOrderId and name match as written in the selection.
     * It returns null when nothing matches or when the provider returns no cursor. A null result
     * is what makes handleUri add the task instead of launching evidence.
     */
    private Service findService(WorkOrder wo, String serviceName){
        ContentResolver resolver = getContentResolver();
        Cursor c = resolver.query(ServiceProvider.contentUri,
                null,
                "workOrderId=? AND serviceName=?",
                new String[]{wo.workOrderId, serviceName},
                null);
        Service result = null;
        if(c != null){
            if(c.getCount() != 0) {
                c.moveToFirst();
                result = ServiceProvider.fromCursor(c);
            }

            c.close();
        }
        return result;
    }

    private WorkOrder findWorkOrder(String workOrderNumber) {
        ContentResolver resolver = getContentResolver();
        // After a save, the stored copy's number wins over the caller's, so the re-run of
        // handleUri after a save finds the new row.
        if (savedWorkOrder != null) {
            workOrderNumber = savedWorkOrder.workOrderNumber;
        }

        // Only the signed-in user's rows qualify whose type is null, empty or "local". Rows of
        // type "workType", which hasWorkTypeNamed looks at, are never returned here.
        Cursor c = resolver.query(
                WorkOrderProvider.contentUri,
                null,
                "owningUser=? AND workOrderNumber=?AND (COALESCE(type, '') = '' OR type=?)",
                new String[]{UserInfo.getInstance(this).email, workOrderNumber, "local"},
                null);
        WorkOrder result = null;

        if(c != null){
            if(c.getCount() != 0) {
                c.moveToFirst();
                result = WorkOrderProvider.cursorToWorkOrder(c);
            }

            c.close();
        }

        return result;
    }

    /**
     * With both an order and a task, it pauses background uploads and then picks exactly one
     * screen: check-in, survey or camera. With an order number but no task, it opens the order's
     * details screen and closes the editor. With a null order, nothing happens.
     */
    private void ensureCameraPermissionOrRoute(WorkOrder wo, Service s){
        if (wo != null && s != null) {

            //
            // Pause any background uploads while we're in the Camera or the Surveys.
            //
            getApplicationContext().sendBroadcast(new Intent("PAUSE_UPLOADS"));

            /*
            * Check if this is a check-in provider. If so, launch the check-in activity
            */
            String checkInProvider = wo.getString2(OptionsBase.OptionKey.check_in_service.name(), null);
            // Check-in wins only when the order has a check_in_provider option and the task name
            // equals the check_in_service option, ignoring case. For example, option "Arrival"
            // with task "arrival" goes to check-in.
            if (wo.hasOption(OptionsBase.OptionKey.check_in_provider.name()) &&
                    checkInProvider != null &&
                        s.serviceName.equalsIgnoreCase(checkInProvider)) {
                launchCheckin(wo);
                return;
            }

            /*
             * Check if launching camera or survey
             */
            if (!TextUtils.isEmpty(s.survey)) {
                launchSurvey(wo, s);
            } else {
                launchCamera(wo, s);
            }
        } else if (wo != null && !TextUtils.isEmpty(wo.workOrderNumber)) {
            Intent intent = new Intent(getApplicationContext(), WorkOrderDetailsActivity.class);
            intent.putExtra("WO_NUMBER", wo.workOrderNumber);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * The "legacyCamera" preference picks the camera activity and defaults to the newer one. The
     * result comes back through mActivityLauncher, whose callback schedules uploads and finishes
     * this activity.
     */
    private void launchCamera(WorkOrder wo, Service s){
        final Intent intent;
        intent = prefs.getBoolean("legacyCamera", false) ?
                new Intent(this, LegacyCameraActivity.class) :
                new Intent(this, CameraActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("BUSINESS_DATA",
                EvidenceHandlerRegistry.getInstance().buildSurveyBundle(this, wo, s));
        intent.putExtra("DEEP_LINK", true);
        try {
            mActivityLauncher.launch(intent);
        }
        catch(ActivityNotFoundException aex) {
            DbLogger.logError("WorkOrderEditor", "Cannot launch camera activity.");
        }
    }

    /**
     * Unlike the camera and survey, the check-in bundle is built from the order alone with the
     * application context, so the chosen task does not go along.
     */
    private void launchCheckin(WorkOrder wo){
        Intent intent = new Intent(this, CheckinActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("BUSINESS_DATA", EvidenceHandlerRegistry.getInstance().buildSurveyBundle(getApplicationContext(), wo));
        intent.putExtra("DEEP_LINK", true);
        try {
            mActivityLauncher.launch(intent);
        }
        catch(ActivityNotFoundException aex) {
            DbLogger.logError("WorkOrderEditor", "Cannot launch Check-In Activity.");
        }
    }

    private void launchSurvey(WorkOrder wo, Service s){
        Intent intent;
        intent = EvidenceHandlerRegistry.getInstance().createSurveyIntent(getApplicationContext(), wo, s);
        // When the registry gives no survey intent, nothing is launched and nothing is logged.
        if(intent != null){
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("DEEP_LINK", true);
            try {
                mActivityLauncher.launch(intent);
            } catch (ActivityNotFoundException aex) {
                DbLogger.logError("WorkOrderEditor", "Cannot launch Survey activity.");
            }
        }
    }

    /**
     * Parses each element of the extraTasks JSON array into a Service and appends it to the
     * caller's list. For example, [{"serviceName":"Roof"},{"serviceName":"Gutter"}] adds two
     * tasks. The options field is parsed separately whenever it is present and not JSON null.
     */
    private boolean loadExtraServices(final WorkOrder order, final ArrayList<Service> listOfServices, String extraServicesJson, final String serviceName, final boolean save){
        final AtomicBoolean result = new AtomicBoolean(false);

        try {
            JSONArray extras = new JSONArray(extraServicesJson);
            for (int i = 0, c = extras.length(); i < c; i++) {
                JSONObject e = extras.getJSONObject(i);
                Service s = (Service) DbUtils.jsonToObject(e, Service.class);
                if (!e.isNull("options")) {
                    s.parseOptions(e.getString("options"));
                }
                listOfServices.add(s);
            }

            // Registers a one-shot listener on the task list. When the list next reports progress,
            // it records whether the list is enabled, adds the link's named task without saving,
            // saves the given order when save is true, and removes itself. A null order makes
            // saveWorkOrder read the order from the editor page.
            final ServiceListFragment listFragment = (ServiceListFragment)pagerAdapter.getItem(1);
            listFragment.registerListener(new ProgressListener() {
                @Override
                public void onProgress(int position) {
                    result.set(listFragment.isEnabled());
                    addService(serviceName, false);
                    if (save) {
                        saveWorkOrder(order);
                    }
                    listFragment.unregisterListener(this);
                }
            }, 1);

            //
            // Prepare and display the work order/tasks screen:
            //
            populateServices(listOfServices);

        } catch (JSONException e) {
            result.set(false);
        } catch (IllegalAccessException e) {
            result.set(false);
        }

        return result.get();
    }


    /**
     * Routing handler for the Editor screens. The format of the URI is defined as follows:
     * <p>
     *     Construct 1: project/WorkOrderNumber[/Address][/WorkType][/TaskName]<br/>
     *     Construct 2: project?projectNumber=[Number]&amp;address=[Address]&amp;workType=[WorkType]&amp;projectInfo=[Info]&amp;task=[TaskName]&amp;extraTasks=[JSON array of tasks]<br/>
     * </p>
     * @param uri The URI to be parsed and routed.
     * @param err True to only launch the evidence of an already saved work order instead of
     *            populating the editor.
     */
    private void handleUri(Uri uri, final boolean err) {
        WorkOrder wo;
        String extraServicesJson;
        // Only links whose first path segment is "project", ignoring case, are routed. The form is
        // chosen by segment count: 1 uses query parameters, 2 to 5 uses path segments, and
        // anything more shows the invalid-link toast.
        List<String> segments = uri.getPathSegments();
        String serviceName;

        if (!"project".equalsIgnoreCase(segments.get(0))) {
            Toast.makeText(this, getString(StringIds.invalidLink), Toast.LENGTH_SHORT).show();
            return;
        }

        // The URI is kept so saveWorkOrder can re-run it after the order is stored, including a
        // save made while this link is still being routed.
        parsedUri = uri;

        // Query form. For example, project?projectNumber=A1&task=Roof with A1 stored and err false
        // shows A1 and looks up "Roof". If Roof is not stored, it is added and saved at once. If
        // Roof is stored, its evidence is launched straight away.
        if (segments.size() == 1) {
            wo = new WorkOrder();
            Service service;
            final ArrayList<Service> listOfServices = new ArrayList<Service>();

            //
            // Get all parameters from the URI
            //
            wo.workOrderNumber = uri.getQueryParameter("projectNumber");
            wo.address1 = uri.getQueryParameter("address");
            wo.typeName = uri.getQueryParameter("workType");
            wo.workOrderInfo = uri.getQueryParameter("projectInfo");
            serviceName = uri.getQueryParameter("task");
            extraServicesJson = uri.getQueryParameter("extraTasks");

            //
            // If the user specified a work order number, then check if it's already loaded and
            // load up that work order if found:
            //
            if (!TextUtils.isEmpty(wo.workOrderNumber)) {

                // Also finds the order just inserted while savedWorkOrder is set, because that
                // order's number replaces this one.
                WorkOrder saved = findWorkOrder(wo.workOrderNumber);
                if (saved != null) {
                    if (!err) {
                        // Prepare and redisplay the saved work order info:
                        populateWorkOrder(saved, false);
                    }

                    // Get the service associated with the URI (if the task is specified):
                    service = null;
                    if (serviceName != null) {
                        service = findService(saved, serviceName);
                    }

                    // If extra services were passed in and we are not only launching,
                    // add all of them to the work order:
                    if (!TextUtils.isEmpty(extraServicesJson) && !err) {
                        loadExtraServices(saved, listOfServices, extraServicesJson, serviceName, true);
                    }
                    else if (!err && service == null) {
                            // Otherwise automatically add the service to the work order and save it:
                            addService(serviceName, true);
                    }
                    else {
                        // launch the camera:
                        ensureCameraPermission(saved, service);
                    }
                } else {
                    // The work order was not found, so populate a new one:
                    populateWorkOrder(wo, true);

                    if (!TextUtils.isEmpty(extraServicesJson)) {
                        loadExtraServices(null, listOfServices, extraServicesJson, serviceName, false);
                    }
                    else {
                        addService(serviceName, false);
                    }
                }
            } else {
                // A new work order but no work order number. This has to be populated.
                populateWorkOrder(wo, false);

                if (!TextUtils.isEmpty(extraServicesJson)) {
                    loadExtraServices(null, listOfServices, extraServicesJson, serviceName, false);
                }
                else {
                    addService(serviceName, false);
                }
            }
        } else if (segments.size() >= 2 && segments.size() <= 5) { //Anything between 2 and 5 segments deep link.
            //We'll cover deep link constructs here:
            extraServicesJson = uri.getQueryParameter("extraTasks");
            Service service;
            final ArrayList<Service> listOfServices = new ArrayList<Service>();

            int numSegments = segments.size();

            WorkOrder workOrder = findWorkOrder(segments.get(1));
            if (workOrder != null) {
                if (!err) {
                    // Work order already found: Prepare and redisplay the saved work order info:
                    populateWorkOrder(workOrder, false);
                }
                // With four segments, the fourth is read as a work type if the user has a
                // work-type row of that name, ignoring case, and as a task name otherwise.
                if (numSegments == 4) {
                    //if number of segments is 4, then we can be one of two things:
                    //project/workOrderNumber/address(ignore it if it's there)/worktype -or- project/workOrderNumber/address(ignore it if it's there)/task
                    if (hasWorkTypeNamed(segments.get(3).replace("+", " "))) {
                        //segment 3 is a worktype name:
                        serviceName = null;
                        service = null;
                    } else {
                        //segment 3 is mobile task name:
                        serviceName = segments.get(3).replace("+", " ");
                        service = findService(workOrder, serviceName);
                    }
                } else if (numSegments > 4) {
                    //If segments is > 4, segment 4 is the task name:
                    serviceName = segments.get(4).replace("+", " ");
                    service = findService(workOrder, serviceName);
                } else {
                    serviceName = null;
                    service = null;
                }

                // These branches mirror the query form. Extra tasks are added and saved. A missing
                // task is added and saved. When err is set or the task is stored,
                // ensureCameraPermission runs, which opens the details screen when there is no
                // task.
                if (!TextUtils.isEmpty(extraServicesJson) && !err) {
                    //If extra services were passed in during deep link, and the user has not chosen to start a task, then just add services:
                    loadExtraServices(workOrder, listOfServices, extraServicesJson, serviceName, true);
                } else if (!err && service == null) {
                    // If the user has chosen to add a new task/service, add it and save the work order:
                    addService(serviceName, true);
                } else {
                    // launch the camera/survey evidence:
                    ensureCameraPermission(workOrder, service);
                }
            } else {
                // A missing order is built from the link only in editing mode. In launch-only
                // mode, called after a save, the order should already exist, so this case is only
                // logged.
                if (!err) {
                    // The work order was not found, so we will start a new work order.
                    wo = new WorkOrder();

                    // Get the work order number:
                    wo.workOrderNumber = segments.get(1);

                    //Check for segment 3(address),
                    if (numSegments >= 3) {
                        wo.address1 = segments.get(2).replace("+", " ");
                    }


                    // we have 4 segments: segment 3 is either a worktype or a task
                    if (numSegments == 4) {
                        // With four segments, the last one becomes either a task or the order's
                        // work type, never both.
                        serviceName = segments.get(3).replace("+", " ");
                        if (!hasWorkTypeNamed(serviceName)) {
                            service = new Service();
                            service.serviceName = serviceName;

                        } else {
                            wo.typeName = serviceName;
                            service = null;
                        }
                    } else if (numSegments > 4) {

                        //assume last item in URI is the worktask:
                        service = new Service();
                        service.serviceName = segments.get(4).replace("+", " ");

                        //take 4th seg and assume its worktype:
                        wo.typeName = segments.get(3).replace("+", " ");
                    } else {
                        //numberSegments must be 2 or 3: project/workOrderNumber[/address1]
                        service = null;
                    }

                    populateWorkOrder(wo, true);

                    if (!TextUtils.isEmpty(extraServicesJson)) {
                        // Only the task name passes to the task list. The Service built above is
                        // otherwise dropped.
                        loadExtraServices(null, listOfServices, extraServicesJson, service != null ? service.serviceName : null, false);
                    }
                    else {
                        addService(service != null ? service.serviceName : null, false);
                    }
                } else {
                    // Otherwise the work order must exist, so we bail instead of populating it:
                    if (parsedUri != null) {
                        Log.e("WorkOrderEditor", "URI: " + parsedUri.toString());
                    }
                    DbLogger.logError("WorkOrderEditor", "launchOnly is set, but the saved order was not found!");
                }
            }
        } else {
            Toast.makeText(this, getString(StringIds.invalidLink), Toast.LENGTH_SHORT).show();
        }

        // Clearing the intent data stops onResume from routing the same link again.
        getIntent().setData(null);
    }

    /**
     * The order's mobile_project_review option decides, falling back to the signed-in user's
     * option and then to false. A null order is replaced by a blank one, so only the user's
     * setting counts. onProgress skips saving when this returns true.
     */
    private boolean isProjectReview(WorkOrder wo) {
        if (wo == null) {
            wo = new WorkOrder();
        }

        return wo.getBoolean(OptionsBase.OptionKey.mobile_project_review.name(),
                UserInfo.getInstance(getApplicationContext()).getBoolean(OptionsBase.OptionKey.mobile_project_review.name(), false));
    }

    /**
     * Saves the pending work order.
     * @return True if the work order was saved, otherwise false.
     */
    private boolean saveWorkOrder(WorkOrder wo){

        int newOrder = 0;
        WorkOrderEditorFragment editorFrag = null;
        ServiceListFragment listFrag;
        WeakReference<Fragment> ref;

        // A null argument means the order is taken from the editor page's arguments, which
        // requires a cached editor fragment. A non-null order skips the editor checks entirely.
        if (wo == null) {
            ref = fragmentCache.get(0);
            if (ref == null) {
                return false;
            }

            editorFrag = (WorkOrderEditorFragment)ref.get();
        }

        // The task list is needed in every case, because the tasks to store come from its
        // arguments.
        ref = fragmentCache.get(1);
        if (ref == null) {
            return false;
        }

        listFrag = (ServiceListFragment)ref.get();
        Bundle editorArgs;
        Bundle listArgs;

        if (wo == null) {
            // When the editor page is missing or reports not enabled, the pager moves to page 0
            // and nothing is written. The task list check below does the same for page 1.
            if (editorFrag == null || !editorFrag.isEnabled()) {
                viewPager.setCurrentItem(0, true);
                return false;
            }

            editorArgs = editorFrag.getArguments();
            // The edited order is read under "DATA", a different key from the "WORK_ORDER" entry
            // that populateWorkOrder puts into the same bundle.
            wo = editorArgs.getParcelable("DATA");
        }

        if (listFrag == null || !listFrag.isEnabled()) {
            viewPager.setCurrentItem(1, true);
            return false;
        }

        listArgs = listFrag.getArguments();

        final ArrayList<Service> services = listArgs.getParcelableArrayList("DATA");
        ContentValues values;
        String replacePattern = "[A-Z0-9]+::";

        values = new ContentValues();
        values.put("workOrderInfo", wo.workOrderInfo);

        values.put("dueDate", wo.dueDate);

        StringBuilder searchString = new StringBuilder();
        // Builds the search column from the task names, uppercased and joined by ", ". For
        // example, Roof and Gutter give "ROOF, GUTTER". The Math.max guard keeps an empty task
        // list at "" instead of a negative substring end.
        for (Service srv : services) {
            searchString.append(srv.serviceName.toUpperCase()).append(", ");
        }

        values.put("serviceSearch", searchString.substring(0, Math.max(0, searchString.length() - 2)));
        // An _id of -1 marks an order with no stored row yet, which takes the insert branch below.
        if (wo._id != -1) {

            // We edited and saved an existing work order:
            Cursor existingServices = getContentResolver().query(
                    ServiceProvider.contentUri,
                    null,
                    "workOrderId=?",
                    new String[]{wo.workOrderId},
                    null);

            if (existingServices != null) {
                ArrayList<ContentProviderOperation> cpos = new ArrayList<>();
                // Deletes each stored task of this order that is not in the current list, as
                // judged by Service.equals. Tasks the user removed on the list page therefore
                // disappear from the provider.
                while(existingServices.moveToNext()) {
                    Service s = ServiceProvider.fromCursor(existingServices);
                    if (!services.contains(s)) {
                        cpos.add(ContentProviderOperation
                                .newDelete(ContentUris.withAppendedId(ServiceProvider.contentUri, s._id))
                                .build());
                    }
                }

                if (cpos.size() > 0) {
                    try {
                        getContentResolver()
                                .applyBatch(ServiceProvider.contentUri.getAuthority(), cpos);
                    } catch (RemoteException e) {
                    } catch (OperationApplicationException e) {
                    }
                }

                existingServices.close();
            }

            values.put("serviceSearch", searchString.substring(0, Math.max(0, searchString.length() - 2)));

            // Update the work order data:
            getContentResolver()
                    .update(WorkOrderProvider.contentUri,
                            values,
                            "_id=?",
                            new String[]{String.valueOf(wo._id)});
        }
        else {
            // We added a new work order:
            newOrder = 1;

            values.put("address1", wo.address1);
            values.put("address2", wo.address2);
            values.put("city", wo.city);
            values.put("state", wo.state);
            values.put("zip", wo.zip);
            values.put("country", wo.country);

            values.put("clientCode", wo.clientCode);

            // New order numbers lose every run of capital letters or digits followed by "::". For
            // example, "AB12::4471" becomes "4471".
            wo.workOrderNumber = wo.workOrderNumber.replaceAll(replacePattern, "");
            values.put("workOrderNumber", wo.workOrderNumber);
            values.put("owningUser", wo.owningUser);
            values.put("status", wo.status);

            values.put("type", wo.type);
            values.put("fieldStatus", wo.fieldStatus);

            if (wo.loc != null) {
                values.put("gpsLatitude", wo.loc.getLatitude());
                values.put("gpsLongitude", wo.loc.getLongitude());
            }

            String opts = wo.toJson();
            if (opts != null) {
                values.put("options", opts);
            }

            // Save the work order to the content provider:
            wo.workOrderId = UUID.randomUUID().toString();
            values.put("workOrderId", wo.workOrderId);
            wo._id = ContentUris.parseId(getContentResolver()
                    .insert(WorkOrderProvider.contentUri, values));

            // Keep a copy of the work order so the URI handler finds it by its number:
            savedWorkOrder = new WorkOrder(wo);
        }

        // Save the task(s) of the work order:
        for (Service s : services) {
            values = new ContentValues();
            values.put("workOrderId", s.workOrderId = wo.workOrderId);
            values.put("serviceId", s.serviceId);
            values.put("workOrderNumber", wo.workOrderNumber);
            values.put("serviceName", s.serviceName);
            values.put("instructions", s.instructions);
            values.put("surveyTemplateId", s.surveyTemplateId);
            values.put("status", s.status);
            values.put("type", s.type);
            String opts = s.toJson();
            if (opts != null) {
                values.put("options", opts);
            }
            Uri serviceUri = getContentResolver().insert(ServiceProvider.contentUri, values);
            if (serviceUri == null) {
                Toast.makeText(this, "Unable to add task " + s.serviceName + ".", Toast.LENGTH_SHORT).show();
                return false;
            }

            s._id = ContentUris.parseId(serviceUri);
        }

        //
        // Build the JSON for work order sync:
        //
        JSONObject woj = buildOrderJson(wo, services);
        // Only new orders drop an empty customer value. Existing orders send "" as built.
        if (newOrder == 1) {
            try {
                if(woj.getString("customer").equals("")) {
                    woj.remove("customer");
                }
            }
            catch (JSONException e) {}
        }

        if (woj != null) {

            // Put the work order JSON into local storage to be synced back to the server in the background:
            String oemCode = prefs.getString(LanralorConfig.ConfigKey.oem_code.toString(), null);
            String pAPIKey = prefs.getString(LanralorConfig.ConfigKey.lanralor_api_key.toString(), null);
            String uploadUrl = prefs.getString(LanralorConfig.ConfigKey.lanralor_upload_url.toString(), null);

            Bundle transferBundle;

            transferBundle = new Bundle();
            transferBundle.putString("LANRALOR_OEM_CODE", oemCode);
            transferBundle.putString("LANRALOR_API_KEY", pAPIKey);
            transferBundle.putString("LANRALOR_UPLOAD_URL", uploadUrl);
            transferBundle.putString("UPLOAD_STATUS", "UPLOAD_COMPLETE");
            transferBundle.putString("CREATED_BY", UserInfo.getInstance(getApplicationContext()).entity);
            transferBundle.putString("CREATED_BY_SUBUSER", UserInfo.getInstance(getApplicationContext()).email);
            transferBundle.putString("ATTRIBUTE_18", prefs.getString("crew", null));

            UploadVO uvo = PicMetaData.fromBundle(transferBundle).updateLocation(null, null);
            uvo.fileType = "workOrder";
            uvo.gpsTimestamp = String.valueOf(System.currentTimeMillis());
            uvo.uploadStatus = "PENDING_UPLOAD";
            uvo.key2 = wo.workOrderNumber;
            uvo.key1 = wo.workOrderId;
            uvo.parameters = woj.toString();

            // Delete any existing past uploads if this work order already exists:
            int deletions = getContentResolver().delete(UploadsProvider.contentUri,
                    "fileType=? AND key2=? AND createdBy=?",
                            new String[] {"workOrder", wo.workOrderNumber,
                                UserInfo.getInstance(this).entity});
            DbLogger.logInfo("WorkOrderEditor", "Deleted " + deletions +  " old work order sync records.");

            getContentResolver().insert(UploadsProvider.contentUri, UploadVO.uploadToContentValues(uvo));

            // A pending link is re-routed in launch-only mode while savedWorkOrder still holds the
            // new order, so findWorkOrder can find it. The link and the copy are cleared only
            // after that call returns. With no link, the caller just gets RESULT_OK.
            if (parsedUri != null) {

                // Process the URI and flag it to launch the camera:
                handleUri(parsedUri, true);
                parsedUri = null;
                savedWorkOrder = null;
            }
            else {
                setResult(RESULT_OK);
            }

            currentWorkOrder = null;
            finish();

            return true;
        }
        else {
            Toast.makeText(this, "Unable to save this project for upload. Please try editing this project again.", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Binds a work order's data to the screen for editing.
     * @param order The work order to edit.
     */
    private Fragment populateWorkOrder(WorkOrder order, boolean forceLink) {
        // Reuses the cached editor fragment when it is still alive. With forceLink, this activity
        // is first removed and then added at position 0, so it is registered only once even when
        // routing repeats.
        WorkOrderEditorFragment frag = (WorkOrderEditorFragment)pagerAdapter.getItem(0);
        if (forceLink) {
            frag.removeListener(this);
            frag.addListener(this, 0);
        }
        Bundle args = frag.getArguments();
        // This must happen before populateServices, which copies currentWorkOrder into the task
        // list's arguments.
        currentWorkOrder = order;
        args.putParcelable("WORK_ORDER", order);

        frag.restoreWorkOrder(args);

        return frag;
    }

    /**
     * Binds the given services to the task list screen.
     * @param services The services to show.
     */
    private Fragment populateServices(ArrayList<Service> services) {
        // Builds a fresh bundle with currentWorkOrder and the given tasks under EXTRA_SERVICES. It
        // becomes the fragment's arguments only while the fragment is not yet added. Because
        // EXTRA_SERVICES is put into the same bundle afterwards, a newly attached fragment's
        // arguments hold the tasks too.
        ServiceListFragment frag = (ServiceListFragment)pagerAdapter.getItem(1);
        Bundle args = new Bundle();
        args.putParcelable("WORK_ORDER", currentWorkOrder);

        if (!frag.isAdded()) {
            frag.setArguments(args);
        }

        args.putParcelableArrayList("EXTRA_SERVICES", services);

        frag.initFromArguments(args);
        return frag;
    }

    /**
     * True when the signed-in user has at least one row of type "workType" with this typeName,
     * ignoring case. A missing cursor counts as false, so the name is then treated as a task.
     */
    private boolean hasWorkTypeNamed(String serviceName){
        ContentResolver resolver = getContentResolver();
        Cursor c = resolver.query(WorkOrderProvider.contentUri,
                new String[]{"_id"},
                "owningUser=? AND typeName=? COLLATE NOCASE AND type=?",
                new String[]{UserInfo.getInstance(this).email, serviceName, "workType"},
                null);
        boolean result = false;
        if(c != null){
            result = c.getCount() > 0;
            c.close();
        }

        return result;
    }

    @Override
    public void onProgress(int direction) {
        // Only direction 0, sent by the editor page that populateWorkOrder registered, is acted
        // on. It saves using the editor's current order unless project review is on.
        switch(direction) {
            case 0:

                // Get the work order data changed by the user:
                WorkOrderEditorFragment frag = (WorkOrderEditorFragment)fragmentCache.get(0).get();
                if (frag != null && !isProjectReview(frag.getWorkOrder())) {
                    // Save the work order:
                    saveWorkOrder(null);
                }

                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceUtils.setOrientation(getResources().getConfiguration().orientation, this);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(ColorIds.actionBar)));
        getWindow().setStatusBarColor(getResources().getColor(ColorIds.actionBar));

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Each label is the configured singular name plus "s", passed to
        // EvidenceTypeMapper.getLabel. With no preference set, "work orders" and "services" are
        // looked up.
        workOrderLabel = EvidenceTypeMapper.getLabel(prefs.getString(LanralorConfig.ConfigKey.wo_label.name(), "work order") +"s");
        serviceLabel = EvidenceTypeMapper.getLabel(prefs.getString(LanralorConfig.ConfigKey.service_label.name(), "service") + "s");

        setContentView(LayoutIds.activityWorkOrderEditor);

        // The static shared state is reset before the adapter exists, so no fragment or order from
        // an earlier instance is reused.
        fragmentCache = new SparseArray<>();
        currentWorkOrder = null;
        pagerAdapter = new EditorPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager)findViewById(ViewIds.viewPager);
        viewPager.setAdapter(pagerAdapter);

        // An order passed in the extras becomes currentWorkOrder, and background uploads are
        // paused while it is edited. Links are handled later in onResume.
        if (getIntent().getData() == null) {
            // No URI, so populate the work order with the work order passed in the extras:
            Bundle ex = getIntent().getExtras();
            if (ex != null) {
                currentWorkOrder = ex.getParcelable("WORK_ORDER");
                if (currentWorkOrder != null) {
                    getApplicationContext().sendBroadcast(new Intent("PAUSE_UPLOADS"));
                }
            }
        }

        // The launcher is registered during onCreate, as the Activity Result API requires before
        // the activity is started. Whatever the camera, survey or check-in returns, uploads are
        // scheduled and the editor closes.
        mActivityLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                UploadScheduler.getInstance(getApplicationContext()).schedule();
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 0 is the save action, matched in onOptionsItemSelected. The value 2 is
        // MenuItem.SHOW_AS_ACTION_ALWAYS.
        MenuItemCompat.setShowAsAction(menu.add(0, 0, 0, StringIds.save).setIcon(DrawableIds.saveIcon), 2); //show as action
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {
            // Saving reads the order from the editor page. A failed save already moves the pager
            // or shows a toast, so the result is not checked here.
            case 0:
                // Attempt to save the work order:
                saveWorkOrder(null);
                return true;

            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                finish();
                return true;
        }

        return false;
    }

    @Override
    protected void onPause() {
        UserInfo.cancelTimeout();
        super.onPause();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Both request codes come from ensureCameraPermission. The settings dialog appears only
        // when a permission was denied permanently, since the app can no longer ask again.
        if((requestCode == 1 || requestCode == 2) &&
                EasyPermissions.somePermissionPermanentlyDenied(WorkOrderEditorActivity.this, perms)) {
            (new AppSettingsDialog.Builder(WorkOrderEditorActivity.this)).build().show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to EasyPermissions, which calls this activity's onPermissionsGranted
        // or onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onResume() {
        // Routing happens only for an active session. The link is routed on every resume while the
        // intent still carries data, which handleUri clears once it has routed.
        if(UserInfo.ensureSessionActive(this)) {
            Uri uri = getIntent().getData();

            //If uri is not null, then we need to process routing for the URI:
            if (uri != null) {

                //check for permissions to add/edit work orders:
                //disallow use of deep links on devices with project creation/editing not enabled
                UserInfo info = UserInfo.getInstance(this);
                // Any one of the three privileges is enough. Without all three, the link is
                // refused and the activity closes.
                if (!(info.getPrivilege("AddServices") || info.canCreateProject() || info.canCreateWorkOrders())) {
                    Toast.makeText(this, getString(StringIds.editNotAllowed), Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    handleUri(uri, false);
                }
            }
        }

        super.onResume();
    }

    //Used to pass the result of a dialog back to the editor fragment.
    @Override
    public void onDateSelected(androidx.fragment.app.DialogFragment date) {
        // Forwards the picked date to the editor page when it is cached and still alive. Otherwise
        // the result is dropped.
        if (fragmentCache != null) {
            WeakReference<Fragment> ref = fragmentCache.get(0);
            if (ref != null) {
                DialogResponseListener frag = (DialogResponseListener) ref.get();
                if (frag != null) {
                    frag.onDateSelected(date);
                }
            }
        }
    }

    /**
     * The remaining dialog and permission callbacks have no effect in this activity.
     */
    @Override
    public void onTextConfirmed(int requestCode, String value) {

    }

    @Override
    public void onClearClicked(int requestCode) {

    }

    @Override
    public void onItemDismissed(int responseCode) {

    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onValueChanged(int requestCode, int value) {

    }

    @Override
    public void onNegativeClicked(int responseCode) {

    }


    /**
     * Used to manage switching edit screen pages.
     */
    private static class EditorPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        public EditorPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Returns the live cached fragment for the position, or a new one whose arguments hold
         * currentWorkOrder. Either way the cache entry is rewritten, which is how fragmentCache
         * gets filled.
         */
        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            args.putParcelable("WORK_ORDER", currentWorkOrder);
            Fragment fragment;

            switch (position) {
                case 0:
                    if (fragmentCache.get(position) != null &&
                            fragmentCache.get(position).get() != null) {
                        fragment = fragmentCache.get(position).get();
                    }
                    else {
                        fragment = new WorkOrderEditorFragment();
                        fragment.setArguments(args);
                    }
                    break;
                case 1:
                    if (fragmentCache.get(position) != null &&
                            fragmentCache.get(position).get() != null) {
                        fragment = fragmentCache.get(position).get();
                    }
                    else {
                        fragment = new ServiceListFragment();
                        fragment.setArguments(args);
                    }
                    break;
                default:
                    // Only positions 0 and 1 exist, matching getCount.
                    throw new IndexOutOfBoundsException("undefined position");
            }

            // Cache the fragment for later lookups:
            fragmentCache.put(position, new WeakReference<>(fragment));

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles come from the static labels set in onCreate.
            switch (position) {
                case 0:
                    return workOrderLabel;
                case 1:
                    return serviceLabel;
                default:
                    throw new IndexOutOfBoundsException("undefined position");
            }
        }

        @Override
        public int getCount() {
            // Fixes the pager at two pages, the order editor and the task list.
            return 2;
        }
    }
}
