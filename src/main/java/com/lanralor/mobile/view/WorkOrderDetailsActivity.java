/*
 * Shows one work order, looked up by the WO_NUMBER extra, and drives the field work done on it:
 * taking pictures, filling surveys, checking in, accepting and marking the order complete.
 * onCreate builds a headless Cordova web view, loads the work order, registers the dialogs and
 * wires the views. onResume reloads the order and settings, rebuilds the service buttons and
 * badges, and recomputes the check-in and acceptance flags. Click handlers and completeWorkOrder
 * read those flags and the taskServices and surveyServices maps that loadServiceButtons fills.
 * Location fixes from CertifiedLocationManager update the distance line and the map. Cordova
 * lifecycle events that arrive while the web view is null are stored in pending flags and replayed
 * in onCreate.
 */
package com.lanralor.mobile.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;
import com.lanralor.customer.model.LineProvider;
import com.lanralor.customer.model.Meeting;
import com.lanralor.customer.model.MeetingProvider;
import com.lanralor.customer.model.NoteProvider;
import com.lanralor.customer.model.OptionsBase;
import com.lanralor.customer.model.Service;
import com.lanralor.customer.model.ServiceProvider;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.customer.model.WorkOrder;
import com.lanralor.customer.model.WorkOrderProvider;
import com.lanralor.mobile.CameraActivity;
import com.lanralor.mobile.EvidenceHandlerRegistry;
import com.lanralor.mobile.LegacyCameraActivity;
import com.lanralor.mobile.LineListActivity;
import com.lanralor.mobile.MarkCompleteFragment;
import com.lanralor.mobile.NoteListActivity;
import com.lanralor.mobile.VideoChatConfigurationActivity;
import com.lanralor.mobile.helper.WorkOrderActions;
import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.fragment.AlertDialogFragment;
import com.lanralor.mobile.fragment.EmptyDialogResponseListener;
import com.lanralor.mobile.fragment.PropertyPhotoFragment;
import com.lanralor.mobile.fragment.StreetViewFragment;
import com.lanralor.mobile.fragment.WorkOrderMapFragment;
import com.lanralor.mobile.geocoding.CompletionListener;
import com.lanralor.mobile.geocoding.PropertyGeocodeTask;
import com.lanralor.mobile.model.LanralorConfig;
import com.lanralor.mobile.res.ColorIds;
import com.lanralor.mobile.res.DrawableIds;
import com.lanralor.mobile.res.LayoutIds;
import com.lanralor.mobile.res.MenuIds;
import com.lanralor.mobile.res.StringIds;
import com.lanralor.mobile.res.ViewIds;
import com.lanralor.mobile.service.CertifiedLocationManager;
import com.lanralor.mobile.service.LocationChangeListener;
import com.lanralor.mobile.service.TaskStarter;
import com.lanralor.mobile.service.UploadScheduler;
import com.lanralor.mobile.util.DbLogger;
import com.lanralor.mobile.util.DeviceUtils;
import com.lanralor.mobile.util.DialogHelper;
import com.lanralor.mobile.util.Pluralizer;
import com.lanralor.mobile.util.UnitConverter;
import com.lanralor.mobile.util.EvidenceTypeMapper;
import com.lanralor.mobile.webapp.survey.CordovaSurveyActivity;
import com.lanralor.mobile.webapp.survey.PRVSurveyPlugin;

import app.workorders.sync.PingListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CordovaWebViewImpl;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Displays the details of a single work order
 *
 */
public class WorkOrderDetailsActivity extends AppCompatActivity implements LocationChangeListener, CompletionListener, MarkCompleteFragment.Listener, PingListener, EasyPermissions.PermissionCallbacks, OnMapsSdkInitializedCallback
{
    
    /**
     * The MarkCompleteFragment that is currently added, or null. Before this field is cleared, the
     * fragment is removed through its "mark_complete_fragment" tag so that no stale copy stays
     * attached.
     */
    private MarkCompleteFragment markCompleteFragment;
    /**
     * Last non-null fix from locationService. It is kept when a later fix comes back null, so the
     * distance line and the map keep showing the previous position.
     */
    private Location currentLocation = null;
    /**
     * Set in onCreate from the work order option, then the user option, then "workorder". The code
     * compares it to "off", "status", "fieldStatus" and "workorder", and that choice controls the
     * fragment, the button visibility and which columns completeWorkOrder writes.
     */
    private String markCompleteMode;
    private CertifiedLocationManager locationService = null;
    private DialogCallbacks dialogCallbacks;
    private WorkOrderMapFragment mapFragment = null;
    /**
     * allRequiredComplete and checkedIn are loaded from the database. checkinRequired and
     * acceptanceRequired are set in onResume. The two icon flags are set in onCreateOptionsMenu.
     * notYetStarted is computed once in onCreate and gates almost every action.
     */
    private boolean allRequiredComplete, checkedIn, checkinRequired, acceptanceRequired, completeIconHidden, cameraIconHidden, notYetStarted;
    private TextView distanceText, dueDateText, customerText, statusText, infoText, newNotesText;
    private ImageView statusIcon = null;
    private ArrayAdapter<String> detailsAdapter;
    private Intent mapIntent;
    private ArrayList<String> detailsItems;
    private SharedPreferences preferences = null;
    private FragmentManager fragmentManager;
    private PropertyPhotoFragment infoFragment;
    private StreetViewFragment detailsFragment;
    private Button markCompleteButton, notesButton, linesButton, joinMeetingButton;
    /**
     * Bounds shared by every counter badge, built in onCreate from 10, 0, 50 and 20 sp. For
     * example, at a scaled density of 2 this gives a Rect of (20, 0, 100, 40) pixels.
     */
    private Rect iconBounds;
    /**
     * Both maps are keyed by the generated view id of each service button, so checkSurveys can
     * find a button again from a map entry. loadServiceButtons replaces both maps on each rebuild.
     */
    private LinkedHashMap<Integer, Service> taskServices, surveyServices;
    /**
     * Defaults only. loadSettings overwrites them from preferences and options before any dialog
     * or label text is built from them.
     */
    private String workOrderLabel = "Work Order", serviceLabel = "Service", markCompleteLabel = "Mark Complete";
    /**
     * Certification radius from the WO_CERT_RANGE extra, 0 when absent. It becomes the accuracy of
     * the target Location on the map and is passed on to the full map activity.
     */
    private float certRange = 0;
    private DialogHelper dialogManager;
    private ListView detailsList;
    private WorkOrder workOrder = null;
    private ViewPager pager;
    private ViewGroup servicesLayout;
    /**
     * The three pending flags record Cordova lifecycle calls that arrived while cordovaWebView was
     * null. fetchAddress is set by onPingResult and gates geocoding. messageShown makes
     * showMessageOnce fire only once per activity instance.
     */
    private boolean pausePending = false, destroyPending = false, resumePending = false, 
            hasServiceInstructions = false, hasUploads = false, canEditOrder = false, fetchAddress = true, messageShown = false;
    private CordovaWebView cordovaWebView;
    private CordovaInterfaceImpl cordovaInterface;
    private Menu optionsMenu;
    private View pendingAcceptView;
    private Meeting meeting;
    /**
     * Short date and time format in the default locale, used to render the due date.
     */
    private DateFormat dateTimeFormat = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    /**
     * Taken from the WO_NUMBER extra. It is the key for reloading the work order, stamping
     * lastViewDate and deleting.
     */
    private String workOrderNumber = "";

    /**
     * Shows the mark complete fragment, or the check-in dialog if a check-in is still required
     */
    private void markComplete()
    {
        // Any earlier fragment is removed first, so at most one mark-complete fragment exists
        // under the tag when a new one is added.
        if(markCompleteFragment != null)
        {
            Fragment fragment;

            fragment = getSupportFragmentManager().findFragmentByTag("mark_complete_fragment");
            if (fragment != null)
            {
                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            }
            markCompleteFragment = null;
        }
        // Shows the fragment only when no check-in is needed or one is already recorded. Otherwise
        // it shows the check-in prompt, and confirming that prompt starts check-in.
        if(!checkinRequired || checkedIn)
        {
            boolean includeStatus;

            // In "status" mode the fragment also offers a status. In "fieldStatus" and "workorder"
            // modes it is added without one. In "off" mode nothing is added.
            includeStatus = markCompleteMode.equals("status");
            if(!markCompleteMode.equals("off"))
            {
                markCompleteFragment = MarkCompleteFragment.newInstance(includeStatus);
                getSupportFragmentManager().beginTransaction().add(markCompleteFragment, "mark_complete_fragment").commit();
            }
        } else {
            displayDialog(DialogCallbacks.DIALOG_CHECKIN_REQUIRED);
        }
    }

    /**
     * Reports true when workOrderId does not parse as an int. For example, "1234" gives false,
     * while "A-12", null and "3000000000" (above the int range) all throw NumberFormatException
     * and give true. onCreate uses this to hide the notes and lines buttons.
     */
    private boolean isNonNumericId()
    {
        try
        {
            Integer.parseInt(workOrder.workOrderId);
            return false;
        } catch (NumberFormatException nfe)
        {
            return true;
        }
    }

    /**
     * Opens the system app-details settings screen for this package. The no-location-permission
     * dialog uses it so the user can grant the permission by hand.
     */
    private void openAppSettings()
    {
        Intent intent;

        intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    /**
     * Routes dialog results by identifier. Each case runs the action that belongs to one dialog
     * that showDialogs registered with dialogManager.
     */
    private class DialogCallbacks extends EmptyDialogResponseListener
    {

        /**
         * These ids must stay distinct and must match the ids used in showDialogs and
         * displayDialog. A mismatch would show the wrong dialog or run the wrong action.
         */
        private static final int DIALOG_CONFIRM_DELETE = 0, DIALOG_CHECKIN_REQUIRED = 4,
                DIALOG_MARK_COMPLETE_ALL = 1, DIALOG_CONFIRM_COMPLETE_WORK_ORDER = 100,
                DIALOG_ACCEPTANCE_REQUIRED = 3, DIALOG_NO_LOCATION_PERMISSION = 5;

        @Override
        public void onItemDismissed(int identifier)
        {
            switch (identifier)
            {
                case DIALOG_CONFIRM_COMPLETE_WORK_ORDER:
                    // Passes uploadAttempted as true, so the "complete" media event is sent and
                    // unpublished is cleared. The activity closes only when completeWorkOrder
                    // reports success.
                    if (completeWorkOrder(true))
                    {
                        finish();
                    }
                    break;
                case DIALOG_MARK_COMPLETE_ALL:
                    markComplete();
                    break;
                case DIALOG_CONFIRM_DELETE:
                    // Deletes every work order row that shares this number, then closes, because
                    // the shown order no longer exists.
                    WorkOrderProvider.deleteWorkOrdersByNumber(workOrderNumber, WorkOrderDetailsActivity.this);
                    finish();
                    break;
                case DIALOG_CHECKIN_REQUIRED:
                    startCheckin();
                    break;
                case DIALOG_ACCEPTANCE_REQUIRED:
                    // Records the acceptance, then replays the click on the service button that
                    // raised the prompt, so the user continues into the camera or the survey.
                    EvidenceHandlerRegistry.getInstance().onMediaSaved("accepted", true, getApplicationContext(), workOrder);
                    if(pendingAcceptView != null)
                    {
                        pendingAcceptView.performClick();
                    }
                    break;
                case DIALOG_NO_LOCATION_PERMISSION:
                    openAppSettings();
                    break;
                default:
                    //nothing
            }
        }

        @Override
        public void onNegativeClicked(int identifier)
        {
            switch (identifier)
            {
                case DIALOG_ACCEPTANCE_REQUIRED:
                    EvidenceHandlerRegistry.getInstance().onMediaSaved("rejected", true, getApplicationContext(), workOrder);
                    finish();
                    break;
                default:
                    //nothing
            }
        }
    }

    /**
     * Called from onResume when the start date is still in the future, so neither mark complete
     * nor lines is offered early.
     */
    private void hideActionButtons()
    {
        markCompleteButton.setVisibility(View.GONE);
        linesButton.setVisibility(View.GONE);
    }

    /**
     * Counts the line rows for this work order (id matched case-insensitively) that were created
     * by the current user's entity. The sort order has no effect on the count.
     */
    private void updateLinesBadge()
    {
        CounterDrawable linesDrawable;
        int lineCount = 0;
        String linesString, entity;

        if(workOrder != null)
        {
            entity = UserInfo.getInstance(getApplicationContext()).entity;
            Cursor cursor = getContentResolver().query(LineProvider.contentUri, null, "workOrderId=? COLLATE NOCASE AND createdBy=?",
                    new String[]{workOrder.workOrderId, entity}, "lastUpdateDate DESC");
            if (cursor != null)
            {
                lineCount = cursor.getCount();
                cursor.close();
            }

            linesString = String.valueOf(lineCount);

            // With zero lines no badge is set, and whatever drawable the button already has stays.
            if (lineCount >= 1)
            {
                // Caps the badge text. For example, 12345 lines show as "9999+" and 42 lines show
                // as "42".
                if (lineCount >= 10000)
                {
                    linesString = "9999+";
                }
                linesDrawable = new CounterDrawable(linesString, false, getResources());
                linesDrawable.setText(String.valueOf(linesString));
                linesDrawable.setBounds(iconBounds);
                linesButton.setCompoundDrawablesWithIntrinsicBounds(null, null, linesDrawable, null);
            }
        }
    }

    /**
     * Counts notes whose ref is either the work order id or its full address, that were created by
     * this entity and are visible at the user's rank or higher. It also sums the read column to
     * find how many are unread.
     */
    private void updateNotesBadge()
    {
        if(workOrder != null)
        {
            CounterDrawable notesDrawable;
            Cursor cursor;
            int noteCount = 0, readCount = 0;
            String notesString, orderAddress = workOrder.getFullAddress(), entity;
            int rank;
            UserInfo userInfo = UserInfo.getInstance(getApplicationContext());

            entity = userInfo.entity;
            rank = userInfo.rank;
            cursor = getContentResolver().query(NoteProvider.contentUri, null, "ref IN (? , ?) COLLATE NOCASE AND createdBy=? AND visibleToRank>=?",
                    new String[]{workOrder.workOrderId, orderAddress, entity, String.valueOf(rank)}, "read ASC");
            if (cursor != null)
            {
                noteCount = cursor.getCount();
                int isReadIdx = cursor.getColumnIndex("read");
                // Each row adds its read value to readCount. For example, 5 notes of which 3 have
                // read set to 1 give readCount 3.
                while(cursor.moveToNext())
                {
                    readCount = readCount + cursor.getInt(isReadIdx);
                }

                cursor.close();
            }

            notesString = String.valueOf(noteCount);

            if (noteCount >= 1)
            {
                if (noteCount >= 10000)
                {
                    notesString = "9999+";
                }
                notesDrawable = new CounterDrawable(notesString, false, getResources());
                notesDrawable.setText(String.valueOf(notesString));
                // Continuing the example, 5 notes with 3 read show "2 NEW". When every note is
                // read, the NEW label is hidden and the count badge is drawn on the button
                // instead.
                if (readCount < noteCount)
                {
                    newNotesText.setText(String.valueOf(noteCount - readCount) + " NEW");
                } else
                {
                    newNotesText.setVisibility(View.GONE);
                    notesDrawable.setBounds(iconBounds);
                    notesButton.setCompoundDrawablesWithIntrinsicBounds(null, null, notesDrawable, null);
                }
            } else
            {
                newNotesText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills the full-map intent with the address, the coordinates parsed from their string form,
     * and the certification radius. openFullMap calls this only when workOrder.loc is set.
     */
    private void putLocationExtras()
    {
        mapIntent.putExtra("ADDRESS", workOrder.getShortAddress());
        mapIntent.putExtra("WO_GPS_LAT", Double.valueOf(workOrder.gpsLatitude));
        mapIntent.putExtra("WO_GPS_LNG", Double.valueOf(workOrder.gpsLongitude));
        mapIntent.putExtra("WO_CERT_RANGE", certRange);
    }

    /**
     * Starts the config info activity
     */
    private void openConfigInfo()
    {
        // Only the work order number is passed. ConfigInfoActivity looks up the rest itself.
        Bundle bundle;
        Intent intent;

        bundle = new Bundle();
        bundle.putString("workOrderNumber", workOrder.workOrderNumber);
        intent = new Intent(getApplicationContext(), ConfigInfoActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Calls a camera activity
     */
    private void startCamera(Service service)
    {
        // A null service comes from the menu or the hardware camera key, and in that case no
        // instructions are attached. A service with empty instructions also gets none.
        Intent intent;
        Bundle bundle;
        boolean useLegacyCamera;

        bundle = new Bundle();
        if(service != null && !TextUtils.isEmpty(service.instructions))
        {
            bundle.putString("INSTRUCTION_SERVICE", service.serviceName);
            bundle.putString("INSTRUCTIONS", service.instructions);
        }

        // The legacyCamera preference chooses between the two camera activities, and it defaults
        // to the newer one.
        useLegacyCamera = preferences.getBoolean("legacyCamera", false);
        if(useLegacyCamera)
        {
            intent = new Intent(this, LegacyCameraActivity.class);
        } else {
            intent = new Intent(this, CameraActivity.class);
        }
        // BUSINESS_DATA carries the registry's survey bundle for this work order and service.
        // CAMERA_FLAGS carries the instruction text.
        intent.putExtra("BUSINESS_DATA", EvidenceHandlerRegistry.getInstance().buildSurveyBundle(getApplicationContext(),
                workOrder, service));
        intent.putExtra("CAMERA_FLAGS", bundle);
        // With no matching activity, the error is logged and a toast names the work order, instead
        // of the activity crashing.
        try
        {
            startActivity(intent);
        } catch (ActivityNotFoundException ae)
        {   // Can't find the Camera!
            DbLogger.logError("WorkOderDetailsActivity", "Could not start camera: " + ae.getMessage());
            Toast.makeText(
                    getBaseContext(),
                    "Could not start the camera for " + workOrderLabel + " " + workOrder.workOrderNumber, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Calls the checkin activity
     */
    private void startCheckin()
    {
        // Check-in is refused before the start date, and the start-date message is shown instead.
        if(notYetStarted)
        {
            showStartDateMessage();
        } else {

            Intent intent = new Intent(this, CheckinActivity.class);
            intent.putExtra("BUSINESS_DATA", EvidenceHandlerRegistry.getInstance().buildSurveyBundle(getApplicationContext(), workOrder));
            startActivity(intent);
        }
    }

    /**
     * Calls a upload activity
     */
    private void openUploads()
    {
        // key1 holds the work order id, the same key the uploads queries in this class filter on.
        Intent intent;

        intent = new Intent(getApplicationContext(), UploadListActivity.class);
        intent.putExtra("key1", workOrder.workOrderId);
        startActivity(intent);
    }

    /**
     * Calls a navigation activity
     */
    private void openNavigation()
    {
        // Builds a navigation URI from the raw latitude and longitude strings. If no app can
        // handle it, a toast is shown and the map menu item is hidden so the user is not offered
        // it again.
        Uri gmmIntentUri;
        Intent mapIntent;

        gmmIntentUri = Uri.parse("google.navigation:ll=" + workOrder.gpsLatitude + ", " + workOrder.gpsLongitude);
        mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        try
        {
            startActivity(mapIntent);
        } catch (ActivityNotFoundException e)
        {
            Toast.makeText(this, "Unable to start navigation.", Toast.LENGTH_SHORT).show();
            optionsMenu.findItem(ViewIds.menu_view_map).setVisible(false);
        }
    }

    /**
     * Re-reads the service row by its database id so the survey opens with current data. A null
     * intent from the registry gives a toast instead of a launch.
     */
    private void openSurvey(long serviceDbId)
    {
        Intent intent;
        Service service;

        service = queryService(serviceDbId);
        intent = EvidenceHandlerRegistry.getInstance().createSurveyIntent(getApplicationContext(), workOrder, service);
        if(intent != null)
        {
            intent.setClass(this, CordovaSurveyActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            Toast.makeText(this, "Unable to load the selected survey. Please try again.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Keeps the last good fix when the manager has none. The map fragment still receives
     * currentLocation, which can be null before any fix has arrived.
     */
    private void updateMapLocation()
    {
        Location mapLocation;

        mapLocation = locationService.getCurrentLocation();
        if (mapLocation != null)
        {
            currentLocation = mapLocation;
        }
        if (mapFragment != null)
        {
            mapFragment.onLocationChanged(currentLocation);
        }
    }

    /**
     * Updates the distance text and the certified location icon
     */
    private void updateDistanceText()
    {
        // Builds "Distance: d / Accuracy: r" from currentLocation and workOrder.loc, or "Unknown"
        // when either is missing. Each value is converted to feet and switches to miles at 5280.
        // For example, a converted 6561.7 ft becomes 1.24 and rounds to "1.2 mi".
        float distVal, radius;
        String distStr, units, distFromLoc;
        int locIcon = DrawableIds.locationDefault;

        if(currentLocation != null && workOrder != null && workOrder.loc != null)
        {
            distVal = UnitConverter.metersToFeet(currentLocation.distanceTo(workOrder.loc));
            units = "ft";
            if (distVal >= 5280)
            {
                distVal = (float) (distVal / 5280.0);
                units = "mi";
            }

            // Rounds to one decimal by scaling by ten. For example, 49.21 ft becomes round(492.1)
            // = 492, then 49.2.
            distVal = (float) (Math.round(distVal * 10.0) / 10.0);
            distStr = String.valueOf(distVal) + " " + units;

            radius = UnitConverter.metersToFeet(currentLocation.getAccuracy());
            units = "ft";
            if (radius >= 5280)
            {
                radius = (float) (radius / 5280.0);
                units = "mi";
            }
            radius = (float) (Math.round(radius * 10.0) / 10.0);
            distStr = distStr + " / Accuracy: " + String.valueOf(radius) + " " + units;

            distFromLoc = "Distance: " + distStr;
        } else
        {
            distFromLoc = "Unknown";
        }

        // The icon moves from default to accurate when the manager reports good accuracy, and to
        // certified when the order's location is also within range. Only the certified case adds
        // the " (certified)" suffix.
        if(locationService != null && workOrder != null && locationService.hasGoodAccuracy())
        {
            locIcon = DrawableIds.locationAccurate;
            if((workOrder != null)
                    && (workOrder.loc != null) && locationService.isWithinRange(workOrder.loc))
            {
                distFromLoc += " (certified)";
                locIcon = DrawableIds.locationCertified;
            }

        }
        distanceText.setText(distFromLoc);
        // Checked because statusIcon is only looked up in onCreate, after the view is inflated.
        if (statusIcon != null)
        {
            statusIcon.setBackgroundResource(locIcon);
        }
    }

    /**
     * Builds the map target from the stored coordinate strings, with certRange as its accuracy and
     * the short address in its extras. Nothing happens until both coordinates are non-null.
     */
    private void updateMapWorkOrder()
    {
        Location loc;
        Bundle bundle;

        if(workOrder.gpsLatitude != null && workOrder.gpsLongitude != null)
        {
            loc = new Location("");
            loc.setAccuracy(certRange);
            loc.setLatitude(Float.parseFloat(workOrder.gpsLatitude));
            loc.setLongitude(Float.parseFloat(workOrder.gpsLongitude));
            bundle = new Bundle();
            bundle.putString("address", workOrder.getShortAddress());
            loc.setExtras(bundle);

            if (mapFragment != null)
            {
                mapFragment.setTargetLocation(loc);
            }
        }
    }

    /**
     * The map location is updated first, because updateDistanceText reads the currentLocation that
     * this step refreshes.
     */
    private void refreshLocationUi()
    {
        updateMapLocation();
        updateDistanceText();
    }

    /**
     * Posts the status label update to the UI thread so completeWorkOrder and onSendResult can
     * call it from whatever thread they run on.
     */
    private void runOnUiRefreshStatus()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                updateStatusText();
            }
        });
    }
    
    /**
     * The due date is stored as a string of seconds. For example, "86400" becomes 86,400,000 ms. A
     * value of 0 leaves the text unchanged, and a date already past turns the text red instead of
     * gray.
     */
    private void updateDueDate()
    {
        String asOfTime;
        long dateMilliSeconds, currentTime;

        asOfTime = workOrder.getDueDate();
        if(asOfTime != null)
        {
            dateMilliSeconds = Long.parseLong(asOfTime) * 1000;
            currentTime = System.currentTimeMillis();
            if(dateMilliSeconds != 0)
            {
                String dateStr = dateTimeFormat.format(new Date(dateMilliSeconds));
                String dateHeading = "Due Date: ";
                String strFull;

                if(currentTime - dateMilliSeconds > 0)
                {
                    dueDateText.setTextColor(Color.parseColor("#FF0000"));
                } else {
                    dueDateText.setTextColor(Color.parseColor("#666666"));
                }
                strFull = dateHeading + dateStr;
                dueDateText.setText(strFull);
            }
        }
    }

    /**
     * The label comes from the wo_info_label preference, default "Info". With no info the view is
     * made invisible and given zero height so it takes no space.
     */
    private void updateInfoText()
    {
        String label, infoAsOfText;

        if(!TextUtils.isEmpty(workOrder.workOrderInfo))
        {
            label = preferences.getString(LanralorConfig.ConfigKey.wo_info_label.toString(), "Info");
            infoAsOfText = label + ": " + workOrder.workOrderInfo;
            infoText.setText(infoAsOfText);

        } else {
            infoText.setVisibility(View.INVISIBLE);
            infoText.setHeight(0);
        }
    }
    
    /**
     * Renders the mapped status label, followed by the mapped field status in parentheses when
     * there is one. For example, "Open (Accepted)".
     */
    private void updateStatusText()
    {
        StringBuilder builder;

        builder = new StringBuilder(EvidenceTypeMapper.getLabel(workOrder.status));        
        if(!TextUtils.isEmpty(workOrder.fieldStatus))
        {
            builder.append(" (");
            builder.append(EvidenceTypeMapper.getLabel(workOrder.fieldStatus));        
            builder.append(")");
        }
        statusText.setText(builder.toString());
    }

    /**
     * The dialog must already be registered under this id by showDialogs. dialogManager handles
     * showing it, including across state saves.
     */
    private void displayDialog(int type)
    {
        dialogManager.showDialog(type);
    }
    
    /**
     * Sets the work order's location as the certified target before refreshing, so isWithinRange
     * and the icon are measured against this order.
     */
    private void checkLocation()
    {
        locationService.setCertifiedLocation(workOrder.loc);
        refreshLocationUi();
    }

    /**
     * Lets non-UI-thread callers show a toast. A length of 0 equals Toast.LENGTH_SHORT.
     */
    private void showToastOnUi(final String message, final int length)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(getApplicationContext(), message, length).show();
            }
        });
    }

    /**
     * checkedIn becomes true when at least one "checkin" upload exists for this work order id. If
     * the query returns null cursor, the previous value is kept.
     */
    private void queryCheckinUploads()
    {
        String[] projection, selArgs;
        Cursor cursor;
        
        projection = new String[] { "_id" };
        selArgs = new String[]{"checkin", workOrder.workOrderId};
        cursor = getContentResolver().query(UploadsProvider.contentUri, projection, "fileType=? AND key1=?",
                selArgs, null);
        if(cursor != null)
        {
            checkedIn = cursor.moveToFirst();
            cursor.close();
        }
    }

    /**
     * From Android Q on, only the camera permission is requested. Older versions also need write
     * access to external storage. Request codes 1 and 2 match the cases in onPermissionsDenied.
     * onPermissionsGranted acts only on code 0, so a grant here does not itself open the camera.
     */
    private void checkCameraPermission(Service service, boolean isSurvey)
    {
        String[] perms;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            perms = new String[]{Manifest.permission.CAMERA};
        } else
        {
            perms = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        if (EasyPermissions.hasPermissions(this, perms))
        {
            if (isSurvey)
            {
                openSurvey(service._id);
            } else
            {
                startCamera(service);
            }
        } else
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                EasyPermissions.requestPermissions(this, getString(StringIds.cameraRationale),
                        1, perms);
            } else {
                EasyPermissions.requestPermissions(this, getString(StringIds.cameraStorageRationale),
                        2, perms);
            }
        }
    }

    /**
     * When the all-required option is off, the check passes at once. Otherwise every required task
     * service must be completed. Survey services are checked separately in checkSurveys.
     */
    private boolean allRequiredDone()
    {
        return !allRequiredComplete || allMapServicesDone(taskServices);
    }

    /**
     * An empty map passes, and null entries are skipped. Any single required, incomplete service
     * fails the whole check.
     */
    private boolean allMapServicesDone(LinkedHashMap<Integer, Service> serviceMap)
    {
        Service service;

        for(Map.Entry<Integer, Service> serviceEntry : serviceMap.entrySet())
        {
            service = serviceEntry.getValue();

            if((service != null) && service.getBoolean(OptionsBase.OptionKey.required.toString(), false) && !service.completed)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns null when nothing blocks completion, the name of the first survey that still needs
     * work, or a "not ready" text when the web view or the survey bridge cannot answer. As a side
     * effect, surveys that are started and complete get submitted and marked completed.
     */
    private String checkSurveys()
    {
        PRVSurveyPlugin surveyPlugin;
        JSONObject context;
        Intent intent;
        Service service;
        Boolean isComplete, isStarted;
        boolean required;
        JSONArray args;
        String missingSurvey = null;
        int status;

        if(surveyServices != null && surveyServices.size() > 0)
        {
            if (cordovaWebView == null)
            {
                DbLogger.logWarning("WorkOderDetailsActivity", "cordovaWebView not ready at checkSurveys");
                return ("not ready - please try again");
            }

            surveyPlugin = (PRVSurveyPlugin) cordovaWebView.getPluginManager().getPlugin("PRVSurveyPlugin");
            // The plugin is told not to save, so loading each survey here only inspects its state.
            surveyPlugin.setNoSave(true);
            for (Map.Entry<Integer, Service> surveyEntry : surveyServices.entrySet())
            {
                service = surveyEntry.getValue();
                // Services already completed are skipped, and so are services with neither a
                // template id nor a dynamic survey, since there is nothing to load for them.
                if ((!service.completed)
                        && (!(TextUtils.isEmpty(service.surveyTemplateId) && TextUtils.isEmpty(service.surveyDynamic))))
                {
                    intent = EvidenceHandlerRegistry.getInstance().createSurveyIntent(getApplicationContext(), workOrder, service);

                    try
                    {
                        context = surveyPlugin.getSurveyContext(intent);
                        args = new JSONArray();
                        args.put(context.getJSONObject("template"));
                        args.put(context.getJSONObject("metaData"));
                        // Overlays are optional in the context. When present, they are passed as a
                        // third argument to newSurvey.
                        if(context.has("overlays"))
                        {
                            args.put(context.getJSONArray("overlays"));
                        }
                        // Clears any previously bound survey, so the isStarted and isComplete
                        // queries that follow refer to this service only.
                        surveyPlugin.unbindAllSurveys();
                        surveyPlugin.bridgeFunction(PRVSurveyPlugin.Bridge.CONTROLLER, "newSurvey", args);
                    } catch (JSONException jse)
                    {
                        DbLogger.logWarning("WorkOderDetailsActivity", "Survey JSON error: " + jse.getMessage());
                    } catch (IllegalStateException isex)
                    {
                        DbLogger.logWarning("WorkOderDetailsActivity", "Not ready at controller newSurvey");
                        return ("not ready - please try again");
                    } catch (IllegalArgumentException iae) {
                        DbLogger.logWarning("WorkOderDetailsActivity", iae.getMessage());
                        continue;
                    }

                    try
                    {
                        isStarted = Boolean.TRUE.equals(surveyPlugin.bridgeFunction(PRVSurveyPlugin.Bridge.SURVEY, "isStarted", null));
                    } catch (IllegalStateException isex)
                    {
                        DbLogger.logWarning("WorkOderDetailsActivity", "Not ready at survey isStarted");
                        return ("not ready - please try again");
                    }
                    try
                    {
                        isComplete = Boolean.TRUE.equals(surveyPlugin.bridgeFunction(PRVSurveyPlugin.Bridge.SURVEY, "isComplete", null));
                    } catch (IllegalStateException isex)
                    {
                        DbLogger.logWarning("WorkOderDetailsActivity", "Not ready at survey isComplete");
                        return ("not ready - please try again");
                    }

                    // Status is -1 only when the survey is both started and complete. Any other
                    // combination counts as still missing.
                    status = 1;
                    if(isComplete && isStarted)
                    {
                        status = -1;
                    }

                    required = service.getBoolean(OptionsBase.OptionKey.required.toString(), false);
                    if(status >= 0)
                    {
                        // Only the first missing survey is recorded, but later entries are still
                        // evaluated, so complete surveys further on are still submitted.
                        if (TextUtils.isEmpty(missingSurvey))
                        {
                            // An incomplete survey blocks completion when it is required under the
                            // all-required option, already started, or has pictures. For example,
                            // a required survey that is not started, has no pictures and has the
                            // option off is skipped.
                            if ((required && allRequiredComplete)
                                    || isStarted
                                    || countUploads(service).get(Counts.PICTURE) != 0)
                            {
                                missingSurvey = service.serviceName;
                            } else
                            {
                                continue;
                            }
                        }
                    } else {
                        int entryId;

                        if (isStarted)
                        {
                            // Submits through the bridge, then flags the service completed in
                            // memory, so the next check skips it without reloading the buttons.
                            surveyPlugin.bridgeFunction(PRVSurveyPlugin.Bridge.CONTROLLER, "submitSurvey", null);
                            service.completed = true;
                            entryId = surveyEntry.getKey();
                            // View changes are posted to the UI thread. The map key doubles as the
                            // button's view id, so findViewById finds the button for this entry.
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        CounterDrawable downloadsDrawable, oldCounter;

                                        updateStatusText();
                                        Button serviceBtn = findViewById(entryId);
                                        Drawable[] drawables = serviceBtn.getCompoundDrawables();

                                        // Index 2 is the right-hand compound drawable. An existing
                                        // counter is reused and flagged completed. Otherwise a new
                                        // "0" counter in the completed style is created.
                                        if (drawables[2] != null)
                                        {
                                            oldCounter = (CounterDrawable) drawables[2];
                                            downloadsDrawable = oldCounter;
                                            downloadsDrawable.setCompleted(true);
                                        } else
                                        {
                                            downloadsDrawable = new CounterDrawable("0", true, getResources());
                                            downloadsDrawable.setBounds(iconBounds);
                                        }
                                        serviceBtn.setCompoundDrawablesWithIntrinsicBounds(drawables[0], null, downloadsDrawable, null);
                                        serviceBtn.invalidate();
                                    } catch(ClassCastException cex)
                                    {
                                        DbLogger.logWarning("WorkOderDetailsActivity", "checkSurvey view update exception: " + cex.getMessage());
                                        loadServiceButtons();
                                    }
                                }
                            });
                        }
                    }
                }
                surveyPlugin.unbindAllSurveys();
            }
        }
        return missingSurvey;
    }

    /**
     * Key names for the map that countUploads returns.
     */
    private abstract class Counts
    {

        private static final String PICTURE = "picture", SURVEY = "survey";
    }

    /**
     * Counts uploads tied to both this service (key3) and this work order (key1). Pictures and
     * videos share the PICTURE total. For example, 2 pictures, 1 video and 1 survey give picture 3
     * and survey 1. Both keys are present, and both are 0 when the cursor is null.
     */
    private HashMap<String, Integer> countUploads(Service service)
    {
        String[] projection;
        int picCount = 0, surveyCount = 0;
        Cursor cursor;
        HashMap<String, Integer> totals;

        projection = new String[] { "fileType" };
        cursor = getContentResolver().query(UploadsProvider.contentUri, projection,
                "fileType IN(?,?,?) AND key3=? AND key1=?",
                new String[] {"picture", "survey", "video",
                        service.serviceId, workOrder.workOrderId }, null);
        if(cursor != null)
        {
            while(cursor.moveToNext())
            {
                if(cursor.getString(0).equals("picture") || cursor.getString(0).equals("video"))
                {
                    picCount++;
                } else if(cursor.getString(0).equals("survey"))
                {
                    ++surveyCount;
                }
            }
            cursor.close();
        }
        totals = new HashMap<>();
        totals.put(Counts.PICTURE, picCount);
        totals.put(Counts.SURVEY, surveyCount);
        return totals;
    }

    /**
     * Registers every dialog this screen can show, each under its DialogCallbacks id. It runs
     * after loadSettings because the texts embed workOrderLabel and markCompleteLabel.
     */
    private void showDialogs()
    {
        AlertDialogFragment acceptDialog;
        String therformat;
        Context context;

        context = getApplicationContext();
        PreferenceManager.getDefaultSharedPreferences(context);

        therformat = "Do you want to delete " + workOrderLabel.toLowerCase(Locale.ENGLISH) + " " + workOrder.workOrderNumber + "?";
        dialogManager.registerDialog(AlertDialogFragment.newConfirmDialog(
                DialogCallbacks.DIALOG_CONFIRM_DELETE, therformat, "Delete " + workOrderLabel, "Delete", "Cancel", dialogCallbacks));

        dialogManager.registerDialog(AlertDialogFragment.newConfirmDialog(
                DialogCallbacks.DIALOG_MARK_COMPLETE_ALL, markCompleteLabel + " all pictures for this "
                        + workOrderLabel.toLowerCase(Locale.ENGLISH) + "?",
                null, "Yes", "No", dialogCallbacks));

        dialogManager.registerDialog(AlertDialogFragment.newConfirmDialog(
                DialogCallbacks.DIALOG_CONFIRM_COMPLETE_WORK_ORDER, "Mark this " + workOrderLabel.toLowerCase(Locale.ENGLISH) + " complete?",
                null, "OK", "Cancel", dialogCallbacks));

        dialogManager.registerDialog(AlertDialogFragment.newConfirmDialog(
                DialogCallbacks.DIALOG_NO_LOCATION_PERMISSION, context.getString(StringIds.locationDeniedMessage),
                null, "OK", "Cancel", dialogCallbacks));

        // The acceptance dialog uses the accept and reject labels from resources for its two
        // choices. The OK text is then replaced with the dismiss label. Rejection is handled in
        // onNegativeClicked.
        acceptDialog = AlertDialogFragment.newConfirmDialog(DialogCallbacks.DIALOG_ACCEPTANCE_REQUIRED,
                null, "Accept This " + workOrderLabel + "?" ,getResources().getString(StringIds.acceptLabel),
                getResources().getString(StringIds.rejectLabel), dialogCallbacks);
        acceptDialog.setOkText(getResources().getString(StringIds.dismissLabel));
        dialogManager.registerDialog(acceptDialog);

        // Confirming this dialog runs startCheckin through onItemDismissed, which still refuses
        // before the start date.
        acceptDialog = AlertDialogFragment.newConfirmDialog(DialogCallbacks.DIALOG_CHECKIN_REQUIRED,
                getResources().getString(StringIds.checkinRequiredMessage),
                getResources().getString(StringIds.checkinRequiredTitle),
                getResources().getString(StringIds.checkinLabel),
                getResources().getString(StringIds.dismissLabel),
                dialogCallbacks);
        dialogManager.registerDialog(acceptDialog);
    }

    /**
     * The start date is stored in seconds. For example, 0 becomes 0 ms, which is never in the
     * future, so a zero start date counts as already started.
     */
    private boolean isNotYetStarted()
    {
        long startDate, currentTime;

        currentTime = System.currentTimeMillis();
        startDate = workOrder.startDate * 1000L;
        return (startDate - currentTime) > 0;
    }

    /**
     * The button shows unless the hide preference is set or the mode is "off".
     */
    private void updateMarkCompleteVisibility()
    {
        boolean completeVisible;
        completeVisible = !preferences.getBoolean(LanralorConfig.ConfigKey.mark_complete_button_hidden.toString(), false) &&
                !markCompleteMode.equals("off");
        if(!completeVisible)
        {
            markCompleteButton.setVisibility(View.GONE);
        } else {
            markCompleteButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets hasUploads when any picture, checkin, survey or video upload exists, filtered by work
     * order id when there is one. The args then read picture, checkin, survey, video and the id.
     * The menu item follows when the menu already exists.
     */
    private void updateUploadsMenu()
    {
        String[] projection;
        String where;
        String[] whereArgs;

        projection = new String[] { "filePath" };
        whereArgs = new String[] { "picture", "checkin", "survey", "video"};
        where = "fileType IN(?,?,?,?)";
        if (workOrder.workOrderId != null)
        {
            where += " AND key1=?";
            whereArgs = DatabaseUtils.appendSelectionArgs(whereArgs, new String[]{workOrder.workOrderId});
        }

        Cursor cursor = getContentResolver().query(UploadsProvider.contentUri, projection, where, whereArgs, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                hasUploads = true;
                if(optionsMenu != null)
                {
                    optionsMenu.findItem(ViewIds.menu_view_uploads).setVisible(true);
                }
            } else
            {
                hasUploads = false;
                if (optionsMenu != null)
                {
                    optionsMenu.findItem(ViewIds.menu_view_uploads).setVisible(false);
                }
            }
            cursor.close();
        }
    }

    /**
     * Picks the first WorkOrderMapFragment among the manager's current fragments, for example one
     * restored after recreation, and stores it in mapFragment. fragmentManager must be set before
     * this is called.
     */
    private boolean findMapFragment()
    {
        List<Fragment> fragList;
        boolean found = false;
        int size;
        Fragment frag;

        fragList = fragmentManager.getFragments();
        size = fragList.size();
        for(int pos = 0; pos < size; pos++)
        {
            frag = fragList.get(pos);
            if(frag instanceof WorkOrderMapFragment)
            {
                mapFragment = (WorkOrderMapFragment) frag;
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Returns null when no row has this _id or the query gives no cursor.
     */
    private Service queryService(long databaseId)
    {
        Cursor cursor;
        Service service = null;

        cursor = getContentResolver().query(ServiceProvider.contentUri, null, "_id=?",
                new String[] { String.valueOf(databaseId) }, null);
        if(cursor != null)
        {
            if(cursor.moveToFirst())
            {
                service = ServiceProvider.fromCursor(cursor);
            }
            cursor.close();
        }

        return service;
    }

    /**
     * The start date is in seconds, so it is scaled to milliseconds before formatting into the
     * startDateMessage resource, whose placeholder takes the formatted text.
     */
    private void showStartDateMessage()
    {
        String strStartDate, message;
        DateFormat format;
        long startMillis;

        format = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        startMillis = workOrder.startDate * 1000L;
        strStartDate = format.format(new Date(startMillis));

        message = String.format(getString(StringIds.startDateMessage), strStartDate);
        showToast(message);
    }

    /**
     * Rebuilds one button per service of this work order and sorts each service into taskServices
     * or surveyServices. It also sets each service's completed flag from upload counts and the
     * badge from the picture count. The configured check-in service gets no button.
     */
    private void loadServiceButtons()
    {
        Cursor serviceCursor;
        Button btn;
        Service service;
        boolean hasSurvey;
        HashMap<String, Integer> counts;
        Bundle extras;
        String completedText, checkinServiceId;
        CounterDrawable downloadsDrawable;
        Drawable typeDrawable;
        int completedCount, requestId, surveyType;
        boolean isSurvey;
        UserInfo userInfo;
        SpannableStringBuilder builder;

        servicesLayout.removeAllViews();
        if (workOrder != null)
        {
            serviceCursor = getContentResolver().query(ServiceProvider.contentUri, null, "workOrderId=?",
                    new String[]{workOrder.workOrderId}, null);
            userInfo = UserInfo.getInstance(getApplicationContext());
            // Recomputed on each rebuild, with the work order option first and the user option as
            // fallback.
            allRequiredComplete = workOrder.getBoolean(OptionsBase.OptionKey.all_required_tasks_complete.name(),
                    userInfo.getBoolean(OptionsBase.OptionKey.all_required_tasks_complete.name(), false));
            checkinServiceId = workOrder.getString2(OptionsBase.OptionKey.check_in_service.name(), null);

            surveyServices = new LinkedHashMap<>();
            taskServices = new LinkedHashMap<>();
            while (serviceCursor != null && serviceCursor.moveToNext())
            {
                // A row whose column 4 equals the check-in service id is skipped here, because the
                // separate check-in button covers it.
                if (TextUtils.isEmpty(checkinServiceId) || !checkinServiceId.equals(serviceCursor.getString(4)))
                {
                    service = ServiceProvider.fromCursor(serviceCursor);
                    isSurvey = false;
                    counts = countUploads(service);
                    completedCount = counts.get(Counts.PICTURE);
                    completedText = String.valueOf(completedCount);
                    hasSurvey = (counts.get(Counts.SURVEY) > 0);
                    // Inflating with a root attaches the button and returns the layout, so
                    // findViewById looks in the whole layout. Earlier buttons have already been
                    // renamed by setId, so only the new one still has btn_service.
                    btn = (Button) getLayoutInflater().inflate(LayoutIds.serviceButton, servicesLayout).findViewById(ViewIds.btn_service);
                    builder = new SpannableStringBuilder(service.serviceName);
                    // Uses a non-short-circuit OR so the flag, once set by any service with
                    // options, stays set across services and rebuilds.
                    hasServiceInstructions = ((service.getOptions().length() > 0) | hasServiceInstructions);
                    // Required services get a second line, "Required", colored with the
                    // requiredText color.
                    if (service.getBoolean("required", false))
                    {
                        int start = builder.length();
                        builder.append("\n Required");
                        builder.setSpan(new ForegroundColorSpan(getResources().getColor(ColorIds.requiredText)), start, builder.length(),
                                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                    btn.setText(builder.subSequence(0, builder.length()), TextView.BufferType.SPANNABLE);
                    btn.setBackgroundResource(DrawableIds.serviceButtonBackground);
                    btn.setAllCaps(false);

                    // A fresh code serves as both the view id and the map key. That is what lets
                    // checkSurveys find this button later and keeps the lookup above unambiguous.
                    requestId = DeviceUtils.nextRequestCode();
                    btn.setId(requestId);

                    extras = new Bundle();
                    extras.putString("SURVEY_TEMPLATE_ID", service.surveyTemplateId);
                    extras.putString("surveyDynamic", service.surveyDynamic);

                    // Registry statuses 1 and 2 mean the service is a survey. Any other value
                    // makes it a picture task.
                    surveyType = EvidenceHandlerRegistry.getInstance().getSurveyStatus(extras, workOrder);
                    if(surveyType == 1 || surveyType == 2)
                    {
                        isSurvey = true;
                    }

                    // A task counts as completed after at least one picture or video. A survey
                    // counts as completed after at least one survey upload.
                    if(!isSurvey)
                    {
                        typeDrawable = getResources().getDrawable(DrawableIds.taskIcon);
                        service.completed = completedCount >= 1;
                        taskServices.put(requestId, service);
                        btn.setCompoundDrawablePadding(5);

                    } else {
                        service.completed = hasSurvey;
                        surveyServices.put(requestId, service);
                        typeDrawable = getResources().getDrawable(DrawableIds.surveyIcon);
                        typeDrawable.setTint(getResources().getColor(ColorIds.surveyTint));
                    }
                    downloadsDrawable = null;
                    // A badge is shown when there are pictures or a survey upload. For example, 0
                    // pictures with a survey upload shows "0" in the completed style.
                    if (completedCount >= 1 || hasSurvey)
                    {
                        if (completedCount >= 10000)
                        {
                            completedText = "9999+";
                        }
                        downloadsDrawable = new CounterDrawable(completedText, hasSurvey, getResources());
                        downloadsDrawable.setBounds(iconBounds);
                    }
                    btn.setCompoundDrawablesWithIntrinsicBounds(typeDrawable, null, downloadsDrawable, null);

                    final boolean isSurveyFinal = isSurvey;
                    btn.setOnClickListener(cameraSurveyListener(userInfo, service, isSurveyFinal));
                }
                // Runs for every cursor row, including the skipped check-in row. The complete menu
                // item is shown only when the required-task check currently passes.
                if(allRequiredComplete && !completeIconHidden)
                {
                    if(optionsMenu != null)
                    {
                        optionsMenu.findItem(ViewIds.menu_view_complete).setVisible(allRequiredDone());
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            if(serviceCursor != null)
            {
                serviceCursor.close();
            }
        }
        supportInvalidateOptionsMenu();
        servicesLayout.invalidate();
    }

    /**
     * Gates run in this order: the start date, then acceptance while the field status is new,
     * updated, rejected or viewed, then check-in when the mode is "start" and none is recorded,
     * and only then the permission check that opens the camera or the survey.
     */
    private View.OnClickListener cameraSurveyListener(final UserInfo userInfo, final Service service, final boolean isSurvey)
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String checkinMode, status = workOrder.fieldStatus;

                if(notYetStarted)
                {
                    showStartDateMessage();
                } else
                {

                    if (acceptanceRequired && ("new".equals(status) || "updated".equals(status)
                            || "rejected".equals(status) || "viewed".equals(status)))
                    {
                        displayDialog(DialogCallbacks.DIALOG_ACCEPTANCE_REQUIRED);
                        // Stores the clicked button so that accepting in the dialog can replay
                        // this click.
                        pendingAcceptView = view;
                    } else
                    {
                        // The check-in mode comes from the work order option, then the user
                        // option, then "completion".
                        checkinMode = workOrder.getString2(OptionsBase.OptionKey.check_in_mode.name(), userInfo.getString2(OptionsBase.OptionKey.check_in_mode.name(), "completion"));
                        if (checkinRequired && !checkinMode.equals("completion") && checkinMode.equals("start") && !checkedIn)
                        {
                            displayDialog(DialogCallbacks.DIALOG_CHECKIN_REQUIRED);
                        } else
                        {
                            checkCameraPermission(service, isSurvey);
                        }
                    }
                }
            }
        };
    }

    /**
     * Asks for confirmation unless the mark_complete_confirmation preference, default true, is
     * off. No dialog is shown while the activity is finishing.
     */
    private void onMarkCompleteClicked(View view)
    {
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean(LanralorConfig.ConfigKey.mark_complete_confirmation.toString(), true))
        {
            if(!isFinishing())
            {
                displayDialog(DialogCallbacks.DIALOG_MARK_COMPLETE_ALL);
            }
        } else
        {
            markComplete();
        }
    }

    private void onNotesClicked(View view)
    {
        openConfigInfo();
    }

    private void onCheckinClicked(View view)
    {
        startCheckin();
    }

    /**
     * Reads labels and the all-required option. The mark-complete label is taken from the work
     * order option, then the user option, then the preference, then "Mark Complete". onResume
     * calls this again, so changed settings apply on return.
     */
    private void loadSettings()
    {
        String markComplete;
        UserInfo userInfo;

        if(preferences == null)
        {
            preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }
        workOrderLabel = preferences.getString(LanralorConfig.ConfigKey.wo_label.toString(), "Work Order");
        serviceLabel = preferences.getString(LanralorConfig.ConfigKey.service_label.toString(), "Service");
        userInfo = UserInfo.getInstance(getApplicationContext());
        markComplete = workOrder.getString2("mark_complete_label",
                userInfo.getString2("mark_complete_label",
                        preferences.getString(LanralorConfig.ConfigKey.mark_complete_button_label.toString(),
                                "Mark Complete")));
        this.markCompleteLabel = markComplete;

        allRequiredComplete = workOrder.getBoolean(OptionsBase.OptionKey.all_required_tasks_complete.name(),
                userInfo.getBoolean(OptionsBase.OptionKey.all_required_tasks_complete.name(), false));
    }

    /**
     * Geocoding completion callback. On success it reloads the work order so the new coordinates
     * reach the certified target and the map, and it shows the map menu item. On failure, or when
     * the order is gone, nothing changes.
     */
    @Override
    public void onComplete(Boolean success)
    {
        WorkOrder freshWorkOrder = null;

        if(workOrder != null)
        {
            freshWorkOrder = WorkOrderProvider.findWorkOrderByNumber(workOrder.workOrderNumber, this);
        }
        if(success && (freshWorkOrder != null))
        {
            workOrder = freshWorkOrder;
            locationService.setCertifiedLocation(freshWorkOrder.loc);
            updateMapWorkOrder();
            // The distance only refreshes once a fix exists, since without one it would just read
            // "Unknown".
            if(currentLocation != null)
            {
                refreshLocationUi();
            }

            if(optionsMenu != null)
            {
                optionsMenu.findItem(ViewIds.menu_view_map).setVisible(true);
            }
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Checks surveys, required tasks, check-in and acceptance, then marks the work order complete
     * @return false if the work order could not be completed
     */
    public boolean completeWorkOrder(boolean uploadAttempted)
    {
        // Checks run in this order: start date, loaded order, surveys, required tasks, check-in,
        // acceptance. Only then are completion events sent and columns written. A false result
        // means a message or dialog was shown and nothing was written.
        String surveyError = null;
        ContentValues values;

        if(notYetStarted)
        {
            return false;
        }

        if(workOrder == null)
        {
            Toast.makeText(this, "Cant retrieve work order info. Try again.", Toast.LENGTH_LONG).show();
            return false;
        }

        // Accepted, in process and complete all count as accepted for the acceptance gate.
        boolean isAccepted = "accepted".equals(workOrder.fieldStatus) ||
                "in process".equals(workOrder.fieldStatus) ||
                "complete".equals(workOrder.fieldStatus);

        surveyError = checkSurveys();
        // Surveys are checked before the status test, so even Ad Hoc orders can have completed
        // surveys submitted here.
        if((surveyError == null) && !workOrder.status.equals("Ad Hoc"))
        {
            if(!allRequiredDone())
            {
                showToastOnUi("All required " + serviceLabel.toLowerCase(Locale.ENGLISH) + "s must be completed first.", 0);
                return false;
            } else if((checkinRequired && !checkedIn) || (acceptanceRequired && !isAccepted))
            {
                // Check-in takes precedence: when both gates fail, only the check-in dialog
                // appears.
                if(checkinRequired && !checkedIn)
                {
                    displayDialog(DialogCallbacks.DIALOG_CHECKIN_REQUIRED);
                } else {
                    showToastOnUi("Please select a task and accept this project first.", 0);
                }
                return false;
            }

            if (uploadAttempted)
            {
                EvidenceHandlerRegistry.getInstance().onMediaSaved("complete", false, getApplicationContext(), workOrder);
            }
            if(markCompleteMode.equals("fieldStatus"))
            {
                EvidenceHandlerRegistry.getInstance().onMediaSaved("complete", true, getApplicationContext(), workOrder);
            }
            values = new ContentValues();
            // The status column is set to "complete" only when the registry's concrete class is
            // LanralorExtensionDirect and the mode is not "fieldStatus". In "fieldStatus" mode the
            // field-status event above is used instead.
            if((EvidenceHandlerRegistry.getInstance().getClass().getSimpleName().equals("LanralorExtensionDirect")
                    && !markCompleteMode.equals("fieldStatus")))
            {
                values.put("status", "complete");
            }

            runOnUiRefreshStatus();
            // For example, mode "status" with uploadAttempted false still clears unpublished. Mode
            // "workorder" with uploadAttempted false writes neither unpublished nor the release
            // below.
            if (markCompleteMode.equals("status") || markCompleteMode.equals("fieldStatus") || uploadAttempted)
            {
                values.put("unpublished", 0);
                // When the upload-only-on-complete option is on (work order, then user, then
                // preference, then false), uploads held as PENDING_MARK_COMPLETE for this order
                // become PENDING_UPLOAD and the scheduler is started.
                if(workOrder.getBoolean(LanralorConfig.ConfigKey.upload_pics_only_when_wo_complete.toString(),
                            UserInfo.getInstance(getApplicationContext()).getBoolean(LanralorConfig.ConfigKey.upload_pics_only_when_wo_complete.name(),
                            preferences.getBoolean(LanralorConfig.ConfigKey.upload_pics_only_when_wo_complete.toString(), false))))
                {
                    //release uploads held until mark complete
                    ContentValues cv = new ContentValues();
                    String where = "key1=? AND uploadStatus=?";
                    cv.put("uploadStatus", "PENDING_UPLOAD");
                    String arg[] = {workOrder.workOrderId, "PENDING_MARK_COMPLETE"};
                    getContentResolver().update(UploadsProvider.contentUri, cv, where, arg);

                    //restart uploads
                    UploadScheduler.getInstance(this).schedule();
                }
            }

            // The update is skipped when no column was set, which avoids an empty update.
            if (values.size() > 0)
            {
                String[] whereArgs = {workOrder.workOrderId};
                getContentResolver().update(WorkOrderProvider.contentUri, values, "workOrderId=?", whereArgs);
            }
        } else if(surveyError != null)
        {
            showToastOnUi("Please make sure \"" + surveyError + "\" has been completed.", 0);
            return false;
        } else if (workOrder.status.equals("Ad Hoc"))
        {
            String[] whereArgs = {workOrder.workOrderId};
            values = new ContentValues();
            if (markCompleteMode.equals("status"))
            {
                values.put("unpublished", 0);
                getContentResolver().update(WorkOrderProvider.contentUri, values, "workOrderId=?", whereArgs);
            }
        }
        return true;
    }

    /**
     * Marks the work order complete in "workorder" mode and removes the mark complete fragment
     * @param isUserMarkComplete true if marking complete succeeded
     */
    @Override
    public void onSendResult(Boolean isUserMarkComplete)
    {
        // Only "workorder" mode marks the order complete here. The status label is refreshed only
        // when WorkOrderActions reports success.
        if("workorder".equals(markCompleteMode))
        {
            if(isUserMarkComplete)
            {
                if(new WorkOrderActions(getBaseContext()).markComplete(workOrder))
                {
                    runOnUiRefreshStatus();
                }
            } else {
                Toast.makeText(getApplicationContext(), "Unable to mark the Project 'Complete'. " +
                        "Try returning to this screen and pressing the " + markCompleteLabel + " button again.",
                        Toast.LENGTH_LONG).show();
            }
        }
        if(markCompleteFragment != null)
        {
            Fragment fragment;

            fragment = getSupportFragmentManager().findFragmentByTag("mark_complete_fragment");
            if (fragment != null)
            {
                // State may already be saved when this callback arrives, so a plain commit could
                // throw. The removal is allowed to be lost instead.
                getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
            markCompleteFragment = null;
        }
    }

    /**
     * Updates only the map position. The distance text waits for the next location callback.
     */
    public void refreshLocation()
    {
        updateMapLocation();
    }

    public void showMessageOnce(String message)
    {
        if(!messageShown)
        {
            messageShown = true;
            showToast(message);
        }
    }

    public void showToast(String message)
    {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Initializes activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Setup order matters: the web view is built first, then the work order is loaded
        // (finishing when it is missing), then settings and dialogs, and only then the views that
        // read both.
        super.onCreate(savedInstanceState);
        UserInfo userInfo;
        long currentTime;
        ContentValues values;
        CordovaWebViewEngine engine;
        ActionBar actionBar;
        DisplayMetrics displayMetrics;
        float left, right, top, bottom;

        // The renderer callback goes to onMapsSdkInitialized, which only logs the choice.
        MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LATEST, this);

        // A headless page with Cordova plugins is loaded so checkSurveys can query surveys through
        // the survey plugin without showing a web view.
        try
        {
            ConfigXmlParser parser;

            parser = new ConfigXmlParser();
            parser.parse(this);
            cordovaInterface = new CordovaInterfaceImpl(this);
            engine = CordovaWebViewImpl.createEngine(this, parser.getPreferences());
            cordovaWebView = new CordovaWebViewImpl(engine);
            cordovaWebView.init(cordovaInterface, parser.getPluginEntries(), parser.getPreferences());
            cordovaWebView.loadUrl("file:///android_asset/www/index-headless.html");
            // Replays lifecycle events that were recorded while no web view existed, in resume,
            // pause, destroy order, and clears each flag.
            if(resumePending)
            {
                DbLogger.logDebug("WorkOderDetailsActivity", "onCreate cdResume");
                cordovaWebView.handleResume(true);
                resumePending = false;
            }
            if(pausePending)
            {
                DbLogger.logDebug("WorkOderDetailsActivity", "onCreate cdPause");
                cordovaWebView.handlePause(true);
                pausePending = false;
            }
            if(destroyPending)
            {
                DbLogger.logDebug("WorkOderDetailsActivity", "onCreate cdDestroy");
                cordovaWebView.handleDestroy();
                destroyPending = false;
            }
        } catch(RuntimeException ex)
        {
            cordovaWebView = null;
            DbLogger.logWarning("WorkOderDetailsActivity", "onCreate failed to create webView. The activity is probably dead.");
        }

        locationService = CertifiedLocationManager.getInstance(getApplicationContext());
        dialogCallbacks = new DialogCallbacks();
        // DialogHelper receives the saved state so registered dialogs survive recreation.
        dialogManager = new DialogHelper(getSupportFragmentManager(), savedInstanceState, dialogCallbacks);

        Bundle extras = getIntent().getExtras();
        // Without extras there is no work order number, so the activity finishes and returns
        // before any view is touched.
        if(extras != null)
        {
            workOrderNumber = extras.getString("WO_NUMBER");
            workOrder = WorkOrderProvider.findWorkOrderByNumber(workOrderNumber, this);
            certRange = extras.getFloat("WO_CERT_RANGE", 0);
        } else {
            finish();
            return;
        }

        if(workOrder == null)
        {
            finish();
            return;
        } else
        {
            notYetStarted = isNotYetStarted();
        }

        // lastViewDate is stored in milliseconds, unlike the start and due dates, which are
        // handled as seconds.
        currentTime = System.currentTimeMillis();
        values = new ContentValues();
        values.put("lastViewDate", currentTime);
        String[] whereArgs = {workOrderNumber};
        getContentResolver().update(WorkOrderProvider.contentUri, values, "workOrderNumber=?", whereArgs);

        new TaskStarter(this, this).startTask();
        final Context appContext = getApplicationContext();
        // Uploads are paused while this screen is open. onDestroy schedules them again once the
        // activity is finishing.
        appContext.sendBroadcast(new Intent("PAUSE_UPLOADS"));
        // Must run before showDialogs and the title, which both use the labels that loadSettings
        // sets.
        loadSettings();
        showDialogs();

        setContentView(LayoutIds.workOrderDetails);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(workOrderLabel + " Details");
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(ColorIds.actionBarColor)));
        getWindow().setStatusBarColor(getResources().getColor(ColorIds.actionBarColor));

        userInfo = UserInfo.getInstance(getApplicationContext());

        ((TextView) findViewById(ViewIds.wo_number)).setText(workOrderNumber);
        statusText = findViewById(ViewIds.wo_status);
        ((TextView) findViewById(ViewIds.wo_address)).setText(workOrder.getMailingAddress());
        infoText = findViewById(ViewIds.wo_info);
        customerText = findViewById(ViewIds.text_customer);
        // The customer name is filled in only for users who can bid as customer, and only when the
        // order has one.
        if(userInfo.canBidAsCustomer())
        {
            if(workOrder.customerName != null)
            {
                customerText.setText(workOrder.customerName);
            }
        }

        distanceText = (TextView) findViewById(ViewIds.lbl_distance);
        dueDateText = (TextView) findViewById(ViewIds.text_due_date);
        fragmentManager = getSupportFragmentManager();

        statusIcon = (ImageView) findViewById(ViewIds.icon_status);
        detailsFragment = StreetViewFragment.newInstance(workOrder.address1, workOrder.city, workOrder.state, workOrder.zip,
                workOrder.gpsLatitude, workOrder.gpsLongitude);
        infoFragment = PropertyPhotoFragment.newInstance(workOrder.propertyId);
        pager = (ViewPager) findViewById(ViewIds.pager);

        TabLayout tabLayout = (TabLayout) findViewById(ViewIds.tab_layout);
        tabLayout.setupWithViewPager(pager, true);


        // Three pages: map, street view and property photo. See WorkOrderPagerAdapter.
        pager.setAdapter(new WorkOrderPagerAdapter(fragmentManager));
        // If the map fragment already exists, show the work order location on it

        if(findMapFragment())
        {
            updateMapWorkOrder();
        }

        markCompleteButton = (Button) findViewById(ViewIds.btn_mark_complete);
        markCompleteButton.setText(markCompleteLabel);
        // Read after loadSettings, but before onResume first calls updateMarkCompleteVisibility,
        // which depends on it.
        markCompleteMode = workOrder.getString2(LanralorConfig.ConfigKey.mark_complete_mode.toString(),
                userInfo.getString2(LanralorConfig.ConfigKey.mark_complete_mode.toString(), "workorder"));
        markCompleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onMarkCompleteClicked(view);
            }
        });
        // Badge bounds are derived in sp so they scale with the text size setting.
        displayMetrics = getResources().getDisplayMetrics();
        left = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, displayMetrics);
        top = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 0, displayMetrics);
        right = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 50, displayMetrics);
        bottom = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, displayMetrics);
        iconBounds = new Rect((int) left, (int) top, (int)right, (int)bottom);
        servicesLayout = (LinearLayout) findViewById(ViewIds.scroll_wrap);
        ((TextView) findViewById(ViewIds.services_label)).setText(Pluralizer.pluralize(serviceLabel));

        // Editing is offered when the user can create projects and the order allows work order
        // edits, or when the user has AddServices and the order allows service edits. Both order
        // options default to true.
        canEditOrder = (userInfo.canCreateProject() && workOrder.getBoolean(OptionsBase.OptionKey.allow_work_order_edits.name(), true))
                || (userInfo.getPrivilege("AddServices") && workOrder.getBoolean(OptionsBase.OptionKey.allow_service_edits.name(), true));

        ((Button) findViewById(ViewIds.lbl_show_instructions)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onNotesClicked(view);
            }
        });

        ((Button) findViewById(ViewIds.btn_checkin)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onCheckinClicked(view);
            }
        });

        // Rows are added only for non-empty fields, and the last three only for users who can
        // create projects. The row strings double as switch keys in the click handler, so the two
        // must match.
        detailsList = (ListView) findViewById(ViewIds.wo_details);
        detailsItems = new ArrayList<String>();
        boolean hasItems = false;
        if(!TextUtils.isEmpty(workOrder.instructions))
        {
            detailsItems.add("Instructions");
            hasItems = true;
        }
        if(userInfo.canCreateProject())
        {
            if (!TextUtils.isEmpty(workOrder.clientInstructions))
            {
                detailsItems.add("Client Instructions");
                hasItems = true;
            }
            if (!TextUtils.isEmpty(workOrder.reference))
            {
                detailsItems.add("Reference");
                hasItems = true;
            }
            if (!TextUtils.isEmpty(workOrder.description))
            {
                detailsItems.add("Description");
                hasItems = true;
            }
        }
        if(!hasItems)
        {
            ((TextView) findViewById(ViewIds.wo_details_label)).setVisibility(View.GONE);
        }

        // Row text is forced to black because the adapter is built from the application context,
        // not the themed activity.
        detailsAdapter = new ArrayAdapter<String>(getApplicationContext(),
                android.R.layout.simple_selectable_list_item, detailsItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                TextView textView = (TextView) view.findViewById(android.R.id.text1);

                // Set the text color of TextView (ListView Item)
                textView.setTextColor(Color.BLACK);

                return view;
            }
        };
        detailsList.setAdapter(detailsAdapter);
        detailsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                String text = (String) detailsList.getItemAtPosition(position);
                Intent thisIntent = new Intent(WorkOrderDetailsActivity.this, WorkOrderDetailsDisplay.class);

                switch(text)
                {
                    case "Description":
                        thisIntent.putExtra("workOrderDetail", workOrder.description);
                        thisIntent.putExtra("workOrderDetailTitle", text);
                        startActivity(thisIntent);
                        break;
                    case "Reference":
                        thisIntent.putExtra("workOrderDetail", workOrder.reference);
                        thisIntent.putExtra("workOrderDetailTitle", text);
                        startActivity(thisIntent);
                        break;
                    case "Instructions":
                        thisIntent.putExtra("workOrderDetail", workOrder.instructions);
                        thisIntent.putExtra("workOrderDetailTitle", text);
                        startActivity(thisIntent);
                        break;
                    case "Client Instructions":
                        thisIntent.putExtra("workOrderDetail", workOrder.clientInstructions);
                        thisIntent.putExtra("workOrderDetailTitle", text);
                        startActivity(thisIntent);
                        break;
                }
            }
        });

        joinMeetingButton = (Button) findViewById(ViewIds.btn_join_meeting);
        // A zero meetingId hides the meeting button.
        if(workOrder.meetingId != 0)
        {
            String where;
            Cursor cursor;

            where = "meetingId=?";
            // Looks up the meeting by id. When no row exists, the button stays visible but gets no
            // click handler.
            cursor = getContentResolver().query(MeetingProvider.contentUri, null, where,
                    new String[] { String.valueOf(workOrder.meetingId) }, null);
            if(cursor != null)
            {
                if(cursor.moveToFirst())
                {
                    meeting = MeetingProvider.fromCursor(cursor);
                    joinMeetingButton.setText(" " + "Join Meeting  [" + meeting.formatStartDate("M/dd/yy hh:mm a") + "]");
                    joinMeetingButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Before the start date the tap does nothing. Otherwise the audio
                            // permission is required, and request code 3 matches the audio case in
                            // onPermissionsDenied.
                            if(!notYetStarted)
                            {
                                if(EasyPermissions.hasPermissions(appContext, Manifest.permission.RECORD_AUDIO))
                                {
                                    Intent intent = new Intent(WorkOrderDetailsActivity.this, VideoChatConfigurationActivity.class);
                                    intent.putExtra("meetingId", meeting.getMeetingId());
                                    startActivity(intent);
                                } else {
                                    EasyPermissions.requestPermissions(WorkOrderDetailsActivity.this, getString(StringIds.audioRationale),
                                            3, Manifest.permission.RECORD_AUDIO);
                                }
                            }
                        }
                    });
                }
                cursor.close();
            }
        } else {
            joinMeetingButton.setVisibility(View.GONE);
        }

        // Find buttons and badge views
        linesButton = (Button) findViewById(ViewIds.btn_open_lines);

        notesButton = (Button) findViewById(ViewIds.btn_open_notes);
        newNotesText = (TextView) findViewById(ViewIds.text_new_counter);

        // Notes and lines are keyed by a numeric id, so for other ids both buttons and their label
        // are hidden.
        if(isNonNumericId())
        {
            linesButton.setVisibility(View.GONE);
            notesButton.setVisibility(View.GONE);
            ((TextView) findViewById(ViewIds.notes_lines_label)).setVisibility(View.GONE);
        } else {
            notesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent workOrderMessageIntent = new Intent(WorkOrderDetailsActivity.this, NoteListActivity.class);

                    workOrderMessageIntent.putExtra("WO_ID", workOrder.workOrderId);
                    workOrderMessageIntent.putExtra("WO_NUMBER", workOrder.workOrderNumber);
                    workOrderMessageIntent.putExtra("WO_ADDR", workOrder.getFullAddress());
                    workOrderMessageIntent.putExtra("WO_ENTITY", userInfo.entity);
                    startActivity(workOrderMessageIntent);
                }
            });
            //hide the lines button without the privilege
            if (userInfo.canEditLines())
            {
                // The lines button opens the line list only for users who may edit lines. For
                // other users it is hidden.
                if(linesButton != null)
                {
                    linesButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            Intent lineListIntent = new Intent(WorkOrderDetailsActivity.this, LineListActivity.class);

                            lineListIntent.putExtra("WO_ID", workOrder.workOrderId);
                            lineListIntent.putExtra("WO_ENTITY", userInfo.entity);
                            lineListIntent.putExtra("WO_NUMBER", workOrder.workOrderNumber);
                            startActivity(lineListIntent);
                        }
                    });
                }
            } else {
                linesButton.setVisibility(View.GONE);
            }
        }

        // Without fine location the permission is requested under code 0. A grant reaches
        // checkLocation through onPermissionsGranted.
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION))
        {
            requestLocationPermission();
        } else {
            checkLocation();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Menu items are hidden before the start date. Camera depends on the camera_icon_hidden
        // option, uploads on hasUploads, edit on canEditOrder, map on both coordinates, and
        // complete on a non-Ad Hoc status and the complete_icon_hidden option.
        UserInfo userInfo = UserInfo.getInstance(getApplicationContext());

        getMenuInflater().inflate(MenuIds.menu_work_order, menu);
        MenuItem menuItem;

        menuItem = menu.findItem(ViewIds.menu_view_camera);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        cameraIconHidden = workOrder.getBoolean("camera_icon_hidden",
                userInfo.getBoolean("camera_icon_hidden", false));
        menuItem.setVisible(!cameraIconHidden && !notYetStarted);
        menuItem = menu.findItem(ViewIds.menu_view_uploads);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.setVisible(hasUploads && !notYetStarted);
        menuItem = menu.findItem(ViewIds.menu_view_config);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.setVisible(canEditOrder && !notYetStarted);
        menuItem = menu.findItem(ViewIds.menu_view_map);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.setVisible((workOrder.gpsLatitude != null) && (workOrder.gpsLongitude != null));
        menuItem = menu.findItem(ViewIds.menu_view_complete);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        boolean hasStatus = (workOrder != null && !workOrder.status.equals("Ad Hoc"));
        completeIconHidden = (workOrder != null) && workOrder.getBoolean("complete_icon_hidden",
                userInfo.getBoolean("complete_icon_hidden", false));
        menuItem.setVisible(hasStatus && !completeIconHidden && !notYetStarted);

        menuItem = menu.findItem(ViewIds.menu_view_delete);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // Delete is shown for orders that are neither Ad Hoc nor local, or whenever the
        // allow_work_order_delete preference is on (default true). For example, an Ad Hoc order
        // with the preference off hides the item.
        menuItem.setVisible(((!"Ad Hoc".equalsIgnoreCase(workOrder.status) && !"local".equals(workOrder.type))
                || preferences.getBoolean(LanralorConfig.ConfigKey.allow_work_order_delete.toString(), true)) && !notYetStarted);

        // Stored before updateUploadsMenu so that method can set the uploads item on this menu.
        optionsMenu = menu;
        updateUploadsMenu();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cleanup when activity is killed
     */
    @Override
    protected void onDestroy()
    {
        // Uploads were paused in onCreate, so they are scheduled again only when the screen is
        // really finishing, not on recreation.
        if(isFinishing())
        {
            UploadScheduler.getInstance(this).schedule();
        }
        // A null web view records the destroy so that onCreate can replay it.
        if(cordovaWebView != null)
        {
            cordovaWebView.handleDestroy();
        } else {
            destroyPending = true;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The hardware camera key opens the camera with no service unless the camera icon is
        // hidden. Otherwise the key falls through to default handling.
        if(keyCode == KeyEvent.KEYCODE_CAMERA)
        {
            if(!cameraIconHidden)
            {
                checkCameraPermission(null, false);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLocationChanged(Location location)
    {
        refreshLocationUi();
    }

    /**
     * The OS callback for clicking on options items
     * @param item The options menu item selected
     * @return boolean telling OS if handled or not
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The registry sees every item first and its result is kept for the items matched here,
        // except Home, which is forced to true. Unmatched items return false even if the registry
        // handled them.
        int itemId;
        boolean result = EvidenceHandlerRegistry.getInstance().onMenuItemSelected(item);

        itemId = item.getItemId();
        if (itemId == ViewIds.menu_view_camera)
        {
            checkCameraPermission(null, false);
        } else if (itemId == ViewIds.menu_view_config)
        {
            startActivity(new Intent(getApplicationContext(), WorkOrderEditorActivity.class)
                    .putExtra("WORK_ORDER", workOrder));
        } else if (itemId == ViewIds.menu_view_delete)
        {
            displayDialog(DialogCallbacks.DIALOG_CONFIRM_DELETE);
        } else if (itemId == ViewIds.menu_view_uploads)
        {
            openUploads();
        } else if (itemId == ViewIds.menu_view_map)
        {
            openNavigation();
        } else if (itemId == ViewIds.menu_view_complete)
        {
            displayDialog(DialogCallbacks.DIALOG_CONFIRM_COMPLETE_WORK_ORDER);
        } else if (itemId == android.R.id.home)
        {
            finish();
            result = true;
        } else
        {
            result = false;
        }
        return result;
    }

    /**
     * Handles a lifecycle callback
     */
    @Override
    public void onPause()
    {
        // Location updates stop while paused. A null web view records the pause for later replay.
        UserInfo.cancelTimeout();
        // Location updates stop while paused, and onResume requests them again.
        locationService.stopUpdates();
        if(cordovaWebView != null)
        {
            cordovaWebView.handlePause(false);
        } else {
            pausePending = true;
        }
        super.onPause();
    }

    /**
     * Offers the app settings when a permission is permanently denied
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms)
    {
        // Request codes follow the requests in this class: 0 is location, 1 is the camera, 2 is
        // the camera with storage, and 3 is audio. Each code offers settings only after a
        // permanent denial.
        switch(requestCode)
        {
            case 0:
                if (EasyPermissions.permissionPermanentlyDenied(this, Manifest.permission.ACCESS_FINE_LOCATION))
                {
                    displayDialog(DialogCallbacks.DIALOG_NO_LOCATION_PERMISSION);
                }
                break;
            case 1:
                if (EasyPermissions.permissionPermanentlyDenied(this, Manifest.permission.CAMERA))
                {
                    new AppSettingsDialog.Builder(this).setRationale(getString(StringIds.cameraRationale)).setPositiveButton("OK").setNegativeButton("Cancel").build().show();
                }
                break;
            case 2:
                if (EasyPermissions.somePermissionPermanentlyDenied(this, perms))
                {
                    new AppSettingsDialog.Builder(this).setRationale(getString(StringIds.cameraStorageRationale)).setPositiveButton("OK").setNegativeButton("Cancel").build().show();
                }
                break;
            case 3:
                if (EasyPermissions.permissionPermanentlyDenied(this, Manifest.permission.RECORD_AUDIO))
                {
                    new AppSettingsDialog.Builder(this).setRationale(StringIds.audioRationale).build().show();
                }
                break;
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms)
    {
        // Only a location grant triggers an action. Camera and audio grants wait for the user to
        // tap again.
        if(requestCode == 0)
        {
            checkLocation();
        }
    }

    /**
     * Handles fragment onRequestPermissionsResult callback
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Results go to EasyPermissions and also to the Cordova interface, so plugins that
        // requested permissions get their answer.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        if (cordovaInterface != null) {
            try {
                cordovaInterface.onRequestPermissionResult(requestCode, permissions, grantResults);
            } catch (JSONException e) {
                DbLogger.logWarning("WorkOrderDetailsActivity", "Plugin failed to handle permission result.");
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Dialog state is restored before the base class restores the fragments.
        dialogManager.restoreState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Handles lifecycle callback
     */
    @Override
    @SuppressLint("InlinedApi")
    public void onResume()
    {
        // Refreshes everything that may have changed while away: the session, queued dialogs,
        // settings, the work order itself, the labels, the location listener, the badges, the
        // service buttons, the check-in state and the geocoding.
        super.onResume();
        UserInfo.ensureSessionActive(this);

        dialogManager.processQueues();
        loadSettings();
        if(cordovaWebView != null)
        {
            cordovaWebView.handleResume(false);
        } else {
            resumePending = true;
        }
        // Reload the work order so the status reflects any changes
        if(workOrder != null)
        {
            // Reloads by number. If the order has been removed in the meantime, a toast is shown
            // and the activity closes.
            workOrder = WorkOrderProvider.findWorkOrderByNumber(workOrder.workOrderNumber, this);
            if (workOrder == null)
            {
                Toast.makeText(this, "Could not retrieve " + workOrderLabel.toLowerCase(Locale.ENGLISH) +
                        " details. Please try again.", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            // An order with no field status, or one that is new or updated, is recorded as viewed
            // on each resume.
            if(TextUtils.isEmpty(workOrder.fieldStatus)
                    || "new".equals(workOrder.fieldStatus)
                    || "updated".equals(workOrder.fieldStatus))
            {
                EvidenceHandlerRegistry.getInstance().onMediaSaved("viewed", true, getApplicationContext(), workOrder);
            }
            updateMarkCompleteVisibility();
        }
        if(mapFragment != null)
        {
            mapFragment.setFollowState(1);
        }
        updateStatusText();
        updateInfoText();
        updateDueDate();

        // This activity becomes the location listener and requests a fix. Results arrive through
        // onLocationChanged.
        CertifiedLocationManager.getInstance(getApplicationContext()).setListener(this);
        locationService.requestFix();
        updateNotesBadge();
        updateLinesBadge();
        loadServiceButtons();
        // Check-in and acceptance flags are computed only when a service, the work order or the
        // user has options. Otherwise they keep their earlier values.
        if(hasServiceInstructions || (workOrder.getOptions().length() > 0)
                || (UserInfo.getInstance(getApplicationContext()).getOptions().length() > 0))
        {
            View serviceLabel, disclosureFrame, complete;
            complete = findViewById(ViewIds.notes_row);
            serviceLabel = findViewById(ViewIds.instructions_label);
            disclosureFrame = findViewById(ViewIds.lbl_show_instructions);
            complete.setVisibility(View.VISIBLE);
            serviceLabel.setVisibility(View.VISIBLE);
            disclosureFrame.setVisibility(View.VISIBLE);
            boolean hasCheckinProvider = workOrder.hasOption(OptionsBase.OptionKey.check_in_provider.toString());
            // Check-in is required only when the option is on and a check-in provider option
            // exists. An empty provider value turns the requirement off and hides no button.
            checkinRequired = workOrder.getBoolean(OptionsBase.OptionKey.check_in_required.toString(), false) && hasCheckinProvider;
            if (hasCheckinProvider)
            {
                if(TextUtils.isEmpty(workOrder.getString2(OptionsBase.OptionKey.check_in_provider.name(), null)))
                {
                    checkinRequired = false;
                } else {
                    queryCheckinUploads();
                    Button checkinBtn;
                    checkinBtn = (Button) findViewById(ViewIds.btn_checkin);
                    if (checkinRequired)
                    {
                        SpannableStringBuilder builder = new SpannableStringBuilder(" " + getResources().getString(StringIds.checkinLabel));
                        int start = builder.length();
                        builder.append("\n Required");
                        builder.setSpan(new ForegroundColorSpan(getResources().getColor(ColorIds.requiredText)), start, builder.length(),
                                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        checkinBtn.setText(builder.subSequence(0, builder.length()), TextView.BufferType.SPANNABLE);
                    }
                    Drawable[] drawables = checkinBtn.getCompoundDrawables();
                    // A recorded check-in adds a green-tinted icon on the right side. Otherwise
                    // the right-hand drawable is cleared and only the left one is kept.
                    if(checkedIn)
                    {
                        Drawable drawable = getResources().getDrawable(DrawableIds.checkinIcon);
                        drawable.setColorFilter(new LightingColorFilter(Color.parseColor("#00FF00"), Color.parseColor("#007700")));
                        checkinBtn.setCompoundDrawablesWithIntrinsicBounds(drawables[0], null, drawable, null);

                    } else {
                        checkinBtn.setCompoundDrawablesWithIntrinsicBounds(drawables[0], null, null, null);
                    }
                    checkinBtn.setVisibility(View.VISIBLE);
                }
            }
            // The work order option takes precedence over the user option, and the default is
            // false.
            acceptanceRequired = workOrder.getBoolean(OptionsBase.OptionKey.acceptance_required.name(),
                    UserInfo.getInstance(getApplicationContext()).getBoolean(OptionsBase.OptionKey.acceptance_required.name(), false));
        }
        updateMarkCompleteVisibility();

        // Geocode the address in the background if no coordinates are known
        if(workOrder.gpsLatitude == null || workOrder.gpsLatitude.equals("") || 
                  workOrder.gpsLongitude == null || workOrder.gpsLongitude.equals(""))
        {
            AsyncTask geoTask;
            String[] params;
            Uri woUri;

            // The task receives the short address and the row URI joined by "@", so it can write
            // the geocoded coordinates back to this row.
            woUri = Uri.withAppendedPath(WorkOrderProvider.contentUri,
                    Long.toString(workOrder._id));
            // Geocoding runs only while the last ping result allows it. The default before any
            // result is true.
            if(fetchAddress)
            {
                geoTask = new PropertyGeocodeTask(getBaseContext(), this);                
                params = new String[]{workOrder.getShortAddress() + "@" + woUri.toString()};
                geoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[][]{params});
            }
        }
        
        // Before the start date the action buttons are hidden on each resume, after all other
        // views are set.
        if(notYetStarted)
        {
            hideActionButtons();
        }
    }
    
    /**
     * Callback for rotation or option screen
     * @param outState Bundle to pass to onCreate on activity recreation
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Dialog state is saved alongside the base state, and restored in onRestoreInstanceState
        // and the DialogHelper constructor.
        if(outState != null)
        {
            dialogManager.saveState(outState);
            super.onSaveInstanceState(outState);
        }
    }
    
    /**
     * Callback for release of resources and clean up 
     */
    @Override
    protected void onStop()
    {
        // Pending street view and property photo requests are cancelled once the screen is no
        // longer visible.
        super.onStop();
        
        if(detailsFragment != null)
        {
            detailsFragment.cancelRequests();
        }
        if(infoFragment != null)
        {
            infoFragment.cancelRequests();
        }
    }

    /**
     * Sizes the details list to show every row without its own scrolling: first row height times
     * row count. For example, 3 rows of 48 px give 144 px. This assumes all rows share the first
     * row's height.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        if((detailsList != null) && (detailsItems.size() > 0))
        {
            int totalHeight, adapterCount;
            ViewGroup.LayoutParams layoutParams;
            View listItem;

            listItem = detailsList.getChildAt(0);
            totalHeight = listItem.getHeight();
            layoutParams = detailsList.getLayoutParams();
            adapterCount = detailsItems.size();

            int height = totalHeight * adapterCount;
            layoutParams.height = height;
            detailsList.setLayoutParams(layoutParams);
        }
    }
    
    /**
     * Controls whether onResume starts geocoding.
     */
    @Override
    public void onPingResult(Boolean result)
    {
        fetchAddress = result;
    }

    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer)
    {
        switch (renderer)
        {
            case LATEST:
                DbLogger.logDebug("WorkOderDetailsActivity", "The latest version of the renderer is used.");
                break;
            case LEGACY:
                DbLogger.logDebug("WorkOderDetailsActivity", "The legacy version of the renderer is used.");
                break;
        }
    }

    /**
     * Pager adapter for the map, street view and property photo pages
     */
    private class WorkOrderPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter
    {
        
        /**
         * Page 0 reuses a restored map fragment when one exists, so the work order target and
         * camera listener attach to the visible instance.
         */
        public WorkOrderPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        /**
         * The tapped position is not used. The full map is centered from the work order's own
         * extras, which are added only when its location is known.
         */
        private void openFullMap(LatLng latlng)
        {
            mapIntent = new Intent(WorkOrderDetailsActivity.this, WorkOrderMapActivity.class);
            if(workOrder.loc != null)
            {
              putLocationExtras();
            }
            startActivity(mapIntent);
        }
        
        @Override
        public Fragment getItem(int position)
        {
            switch(position)
            {
                case 0:
                    // Creates a new map fragment only when no existing one is found, then points
                    // it at the work order and opens the full map on a camera tap.
                    boolean hasFragment = findMapFragment();
                    if((mapFragment == null) || !hasFragment)
                    {
                        mapFragment = WorkOrderMapFragment.newInstance();
                    }
                    updateMapWorkOrder();

                    mapFragment.setFollowState(1);
                    mapFragment.setCameraListener(latlng -> openFullMap(latlng));

                    return mapFragment;
                case 1:
                    return detailsFragment;
                case 2:
                    return infoFragment;
            }
            // Reached only for positions outside 0 to 2, which the count of three does not
            // produce.
            return WorkOrderMapFragment.newInstance();
        }

        
        @Override
        public int getCount()
        {
            // Must match the three cases in getItem.
            return 3;
        }
    }

    /**
     * Code 0 ties this request to the location cases in onPermissionsGranted and
     * onPermissionsDenied.
     */
    private void requestLocationPermission()
    {
        EasyPermissions.requestPermissions(this, getString(StringIds.locationRationale),
                0, Manifest.permission.ACCESS_FINE_LOCATION);
    }

}
