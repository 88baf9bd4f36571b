/*
 * Runs the home screen. It greets the user by hour, shows the user's email and a partner logo,
 * hosts recent-photos, recently-viewed and due-soon fragments, and shows a banner with the pending
 * upload count. A swipe refresh, or a successful ping result, starts a GetWorkOrdersTask; its
 * onWorkOrder callback checks the account and app version, picks a startup dialog, syncs survey
 * templates and refreshes the three fragments. Dialogs are built once in showStartupDialogs and
 * shown by numeric id through DialogHelper, whose DialogHandler turns dismissals into logout,
 * storage settings, a permission request or an app store search. An UploadScheduler feeds the
 * banner through LiveData observers, and a storage broadcast receiver is registered in onResume
 * and unregistered in onPause.
 */
package com.lanralor.mobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.workorders.sync.GetWorkOrdersTask;
import app.workorders.sync.PingListener;
import app.workorders.sync.SurveyTemplateSyncTask;
import app.workorders.sync.TextCallback;
import app.workorders.sync.WorkOrderListener;

import com.google.android.material.navigation.NavigationView;
import com.lanralor.customer.model.MeetingProvider;
import com.lanralor.customer.model.SurveyProvider;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.customer.model.WorkOrder;
import com.lanralor.customer.view.LanralorPreferences;
import com.lanralor.customer.view.WorkOrderActivity;
import com.lanralor.mobile.fragment.AlertDialogFragment;
import com.lanralor.mobile.fragment.DueSoonFragment;
import com.lanralor.mobile.fragment.EmptyDialogResponseListener;
import com.lanralor.mobile.fragment.ProgressDialogFragment;
import com.lanralor.mobile.fragment.RecentPhotosFragment;
import com.lanralor.mobile.fragment.RecentlyViewedFragment;
import com.lanralor.mobile.model.LanralorConfig;
import com.lanralor.mobile.res.ColorIds;
import com.lanralor.mobile.res.DimenIds;
import com.lanralor.mobile.res.LayoutIds;
import com.lanralor.mobile.res.MenuIds;
import com.lanralor.mobile.res.StringIds;
import com.lanralor.mobile.res.StyleIds;
import com.lanralor.mobile.res.ViewIds;
import com.lanralor.mobile.service.BrandingLogoTask;
import com.lanralor.mobile.service.ScheduledUploadService;
import com.lanralor.mobile.service.TaskStarter;
import com.lanralor.mobile.service.UploadScheduler;
import com.lanralor.mobile.util.DbLogger;
import com.lanralor.mobile.util.DialogHelper;
import com.lanralor.mobile.view.MeetingListActivity;
import com.lanralor.mobile.view.UploadListActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class HomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        PingListener, TextCallback, WorkOrderListener {
    private static final String TAG = "HomeActivity";

    /**
     * Dialog ids are registered with DialogHelper and passed back to DialogHandler, which switches
     * on them, so each value has to be distinct.
     */
    private static final int dialogSDCardState = 1;
    private static final int dialogLogout = 2;
    private static final int dialogLoading = 3;
    private static final int dialogNewVersion = 4;
    private static final int dialogNotificationsDisabled = 5;

    /**
     * bannerSubtitle and pendingCount are the two inputs to updateBanner. Each setter stores its
     * value and redraws, so the banner combines the latest value of both LiveData streams.
     */
    private String bannerSubtitle;
    private int pendingCount = 0;

    /**
     * Holds the running fetch weakly. Either a null referent or a FINISHED status lets
     * refreshWorkOrders start a new fetch.
     */
    private WeakReference<GetWorkOrdersTask> workOrderTask;
    private TaskStarter syncManager;
    private DialogHelper dialogManager;
    private DialogHandler dialogHandler;
    private DueSoonFragment dueSoonFragment;
    private RecentPhotosFragment recentPhotosFragment;
    private RecentlyViewedFragment recentlyViewedFragment;
    private TextView bannerText;
    private ConstraintLayout bannerLayout;
    private TextView uploadBadge;
    private SwipeRefreshLayout refreshLayout;
    private BroadcastReceiver sdCardReceiver;
    private Context appContext;
    private UploadScheduler viewModel;
    private FragmentManager fragmentManager;
    /**
     * Word used for a work order in on-screen text and toasts. onCreate replaces it from shared
     * preferences, falling back to "Work Order".
     */
    private String workOrderLabel = "Work Order";
    private UserInfo account;
    private ActivityResultLauncher<String> permissionLauncher;
    private NavigationView navigationView;
    private ImageView brandingLogo;
    private SharedPreferences preferences;

    /**
     * refreshListener is assigned in the constructor, before onCreate passes it to the swipe
     * layout; the lambda runs refreshWorkOrders on this activity.
     */
    public HomeActivity() {
        final HomeActivity activity = this;
        refreshListener = () -> activity.refreshWorkOrders();
    }

    /**
     * Only dismissal of the logout, storage, new-version and notification dialogs and the storage dialog's
     * negative button trigger actions; all other callbacks are ignored.
     */
    private class DialogHandler extends EmptyDialogResponseListener {

        @Override
        public void onItemDismissed(int identifier) {
            switch (identifier) {
                case dialogLogout:
                    logout();
                    break;
                case dialogSDCardState:
                    // Opens the system storage settings so the user can restore access to the
                    // storage.
                    HomeActivity.this.startActivity(new Intent(
                            android.provider.Settings.ACTION_MEMORY_CARD_SETTINGS));
                    break;
                case dialogNotificationsDisabled:
                    requestNotificationPermission();
                    break;
                case dialogNewVersion:
                    // Opens an app store search for this package name so the user can install the
                    // newer version.
                    startActivity(new Intent(Intent.ACTION_VIEW).setData(
                            Uri.parse("market://search?q=pname:" + getPackageName())));
                    break;
            }
        }

        @Override
        public void onNegativeClicked(int identifier) {
            switch(identifier) {
                // "Exit" on the storage dialog leaves to the device home screen and also stops the
                // upload service.
                case dialogSDCardState:
                    exitToHome(true);
                    break;
            }
        }

        @SuppressLint("CommitPrefEdits")
        @Override
        public void onTextConfirmed(int identifier, String enteredText) {
        }

        @Override
        public void onClearClicked(int identifier) {
        }

    }

    /**
     * Registers all five dialogs with the helper up front. Afterwards, displayDialog shows them
     * only by the ids given here.
     */
    private void showStartupDialogs() {
        dialogManager.registerDialog(AlertDialogFragment.newConfirmDialog(dialogLogout,
                "Logout?", null, "Yes", "No", dialogHandler));

        dialogManager.registerDialog(AlertDialogFragment.newConfirmDialog(dialogSDCardState,
                "Unable to access storage. If this device uses an SD card, please make sure one " +
                "is installed.\nIf the device is plugged in to a computer, unplug it to " +
                "restore storage access.",
                "No Storage", "Configure Storage", "Exit", dialogHandler));

        dialogManager.registerDialog(AlertDialogFragment.newConfirmDialog(
                dialogNewVersion,
                getString(StringIds.newVersionMessage),
                getString(StringIds.newVersionTitle),
                "Upgrade Now",
                "Upgrade Later",
                dialogHandler));

        // Built with cancelling off so that a back press or an outside touch cannot close it. It
        // is later closed through dialogManager.dismissPrevDialog in onWorkOrder and onPause.
        DialogFragment loadingDialog = ProgressDialogFragment.newInstance(dialogLoading,
                "Loading...", null, false);
        loadingDialog.setCancelable(false);
        dialogManager.registerDialog(loadingDialog);

        AlertDialogFragment notifyDialog = AlertDialogFragment.newConfirmDialog(
                dialogNotificationsDisabled,
                getString(StringIds.notificationsDisabledMessage),
                getString(StringIds.notificationsDisabledTitle),
                getString(StringIds.notificationsDialogPositive),
                getString(StringIds.notificationsDialogNegative),
                dialogHandler);

        dialogManager.registerDialog(notifyDialog);
    }

    private void logout() {
        // Log out current user, and return to login activity
        UserInfo.logoutManual(getApplicationContext());
        // Session data is reset before the config reload, so the reload runs against the cleared
        // session.
        LanralorConfig.resetSessionData(getApplicationContext());
        LanralorConfig.loadConfig(getApplicationContext(), true);

        final Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        startActivity(intent);
    }

    /**
     * Counts the rows of the meetings provider, asking only for the uuid column. Any exception
     * while querying or counting is logged and leaves the count at 0, which hides the Meetings
     * entry. The cursor is closed in finally whenever one was obtained.
     */
    private boolean hasMeetings() {
        ContentResolver cr = getContentResolver();
        Cursor c = null;
        int rowCount = 0;

        try {
            c = cr.query(MeetingProvider.contentUri, new String[]{ "uuid" }, null, null, null);
            rowCount = c.getCount();
        } catch (Exception e) {
            DbLogger.logError(TAG, "Error getting meetings");
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return rowCount > 0;
    }

    /**
     * Below API 33 posting notifications needs no runtime permission, so this reports it as
     * granted.
     */
    private boolean hasNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        return ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    private SwipeRefreshLayout.OnRefreshListener refreshListener;

    /**
     * The unused View parameter lets this method serve as the banner's click listener through a
     * method reference.
     */
    private void openUploadList(View view) {
        Intent intent = new Intent(this, UploadListActivity.class);
        startActivity(intent);
    }

    private void setBannerSubtitle(String val) {
        bannerSubtitle = val;
        updateBanner();
    }

    private void setPendingCount(Integer val) {
        pendingCount = val;
        updateBanner();
    }

    @SuppressLint({"NewApi", "InlinedApi"})
    @SuppressWarnings("deprecation")
    private void loadBranding(final String partnerCode, boolean loadFromCache) {
        BrandingLogoTask.LogoCallback callback = new BrandingLogoTask.LogoCallback() {
            @Override
            public void onLogoLoaded(Drawable logoDrawable) {
                // The callback can arrive after the activity has begun finishing; in that case it
                // neither touches views nor writes files.
                if (isFinishing())
                    return;

                String baseDir = appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                        + File.separator + "branding" + File.separator;
                final String brandingName = partnerCode + ".png";

                // A null drawable means the fetch produced nothing, so the last saved PNG is
                // decoded instead. The view is left unchanged if the file is missing or cannot be
                // decoded.
                if (logoDrawable == null) {
                    // Try to load branding from cache
                    File f = new File(baseDir, brandingName);
                    if (f.exists()) {
                        Bitmap bitmap = BitmapFactory.decodeFile(baseDir + brandingName);
                        if (bitmap != null) {
                            brandingLogo.setImageBitmap(bitmap);
                        }
                    }
                } else {
                    int height = logoDrawable.getIntrinsicHeight();
                    int width = logoDrawable.getIntrinsicWidth();

                    // A drawable with no intrinsic size reports -1, so it cannot size a bitmap;
                    // such a drawable is neither shown nor cached.
                    if (height > 0 && width > 0) {
                        brandingLogo.setImageDrawable(logoDrawable);

                        // cache logo to storage
                        final File dir = new File(baseDir);
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }

                        // Any existing file is deleted and recreated, so the new logo replaces the
                        // old one instead of being appended to it.
                        final File logoFile = new File(baseDir, brandingName);
                        if (logoFile.exists()) {
                            logoFile.delete();
                        }

                        try {
                            logoFile.createNewFile();
                        } catch(IOException e) {
                            DbLogger.logError(TAG, "Unable to create file " + brandingName);
                            return;
                        }

                        // Renders the drawable into an ARGB_8888 bitmap of its intrinsic width and
                        // height. It is then compressed to lossless PNG bytes before being
                        // written.
                        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        logoDrawable.draw(canvas);

                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, stream);
                        byte[] byteArray = stream.toByteArray();

                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(logoFile);
                        } catch(FileNotFoundException e) {
                            DbLogger.logError(TAG, "File " + brandingName + " not found.");
                            return;
                        }

                        try {
                            fos.write(byteArray);
                            fos.flush();
                            fos.close();
                        } catch (IOException ex) {
                            DbLogger.logError(TAG, "Failed to write to file " + brandingName);
                        }
                    }
                }
            }
        };

        BrandingLogoTask logoTask = new BrandingLogoTask(partnerCode,
                getApplicationContext(), callback, loadFromCache);
        // THREAD_POOL_EXECUTOR runs the logo fetch in parallel with other AsyncTasks instead of
        // queuing it behind them on the default serial executor.
        logoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    private void displayDialog(int id) {
        dialogManager.showDialog(id);
    }

    /**
     * Shows the loading dialog. Only when no fetch is running does it start a GetWorkOrdersTask
     * with this activity as its listener; a fetch already in progress is left to finish.
     */
    private void refreshWorkOrders() {
        displayDialog(dialogLoading);

        if (workOrderTask.get() == null ||
                workOrderTask.get().getStatus().compareTo(AsyncTask.Status.FINISHED) == 0) {
            if (account == null) {
                account = UserInfo.getInstance(getApplicationContext());
            }

            // Keeps the screen on for the length of the fetch. onWorkOrder clears this flag again.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            GetWorkOrdersTask task = new GetWorkOrdersTask(getApplicationContext(), this,
                    account, null, null);
            // A weak reference lets the finished task be collected. onWorkOrder later resets this
            // reference to empty.
            workOrderTask = new WeakReference<>(task);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String) null);
            if (!isFinishing()) {
                displayDialog(dialogLoading);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        fragmentManager = getSupportFragmentManager();

        setContentView(LayoutIds.activityHome);
        Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        getWindow().setStatusBarColor(getResources().getColor(ColorIds.colorPrimary));
        // Forces the app theme on the activity; the status bar colour is set just above.
        setTheme(StyleIds.appTheme);

        brandingLogo = (ImageView) findViewById(ViewIds.brandingLogo);

        // true asks BrandingLogoTask to allow a cached logo.
        fetchBranding(true);

        // `this.new` binds the inner handler to this activity, so its callbacks can call logout,
        // startActivity and exitToHome.
        dialogHandler = this.new DialogHandler();
        dialogManager = new DialogHelper(getSupportFragmentManager(),
                savedInstanceState, dialogHandler);
        showStartupDialogs();

        refreshLayout = (SwipeRefreshLayout) findViewById(ViewIds.swipeRefresh);
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setColorSchemeResources(ColorIds.colorAccent);

        bannerLayout = (ConstraintLayout) findViewById(ViewIds.uploadBanner);
        bannerText = (TextView) findViewById(ViewIds.uploadBannerText);

        bannerLayout.setOnClickListener(this::openUploadList);


        Intent intent = getIntent();
        // Defaults to false when the extra is absent; it decides below whether syncManager starts
        // a task.
        boolean doRefresh = intent.getBooleanExtra("doRefresh", false);

        // Clear the refresh flag so it is only applied once.
        intent.putExtra("doRefresh", false);

        DrawerLayout drawer = (DrawerLayout) findViewById(ViewIds.drawerLayout);
        final ActionBarDrawerToggle toggle =
                new ActionBarDrawerToggle(this, drawer, toolbar,
                        StringIds.drawerOpen, StringIds.drawerClose);
        drawer.addDrawerListener(toggle);
        // syncState matches the drawer toggle icon to the drawer's current open or closed state.
        toggle.syncState();

        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The label is read before the empty-list texts are built. For example, a stored label of
        // "Job" gives "Recently viewed jobs will appear here".
        workOrderLabel = preferences.getString(LanralorConfig.ConfigKey.wo_label.toString(),"Work Order");

        TextView textView = (TextView) findViewById(ViewIds.noRecentlyViewedText);
        textView.setText("Recently viewed " + workOrderLabel.toLowerCase() + "s will appear here");

        textView = (TextView) findViewById(R.id.due_soon_empty);
        textView.setText(workOrderLabel + "s that are due soon will appear here.");

        syncManager = new TaskStarter(this, this);
        // Starts with an empty reference, so the first refreshWorkOrders sees a null referent and
        // may start a fetch.
        workOrderTask = new WeakReference<GetWorkOrdersTask>(null);
        if (workOrderTask.get() != null)
            workOrderTask.get().setListener(this);

        if (doRefresh == true) {
            syncManager.startTask();
        }

        // Writes defaults from the preferences resource for keys that are not yet set. true makes
        // it read the resource again even if it was read before; values already stored are kept.
        PreferenceManager.setDefaultValues(this, DimenIds.defaultPreferences, true);

        navigationView = (NavigationView) findViewById(ViewIds.navigationView);
        navigationView.setNavigationItemSelectedListener(this);

        View headerView = navigationView.getHeaderView(0);
        UserInfo userInfo = UserInfo.getInstance(this);

        TextView userName = (TextView) headerView.findViewById(ViewIds.navHeaderEmail);
        userName.setText(userInfo.email);

        // The Meetings entry is visible only when the provider holds at least one meeting.
        // onWorkOrder checks this again after each fetch.
        navigationView.getMenu().findItem(ViewIds.navMeetings).setVisible(hasMeetings());

        TextView greetingTextView = (TextView) findViewById(ViewIds.greetingText);
        Calendar cal = Calendar.getInstance();
        // HOUR_OF_DAY is the local hour on a 24-hour clock.
        int time = cal.get(Calendar.HOUR_OF_DAY);

        // The hour is 0–23: hours 0–11 give morning, 12–17 give afternoon, and 18–23 give evening.
        if (time >= 0 && time < 12) {
            greetingTextView.setText("Good Morning");
        }
        else if (time <= 17) {
            greetingTextView.setText("Good Afternoon");
        }
        else {
            greetingTextView.setText("Good Evening");
        }

        Button logoutButton = (Button) findViewById(ViewIds.logoutButton);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayDialog(dialogLogout);
            }
        });

        final Button newWOButton = (Button) findViewById(ViewIds.newWorkOrderButton);
        newWOButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), WorkOrderActivity.class));
            }
        });

        // The badge sits in the Uploads menu item's action view; updateBanner writes the pending
        // count there.
        uploadBadge = (TextView) navigationView.getMenu().findItem(
                ViewIds.navUploads).getActionView().findViewById(ViewIds.uploadCountBadge);


        // Broadcast to detect SD Card
        sdCardReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                    DbLogger.logInfo(TAG, "SD Card Unmounted, exiting application.");
                    displayDialog(dialogSDCardState);
                } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                    DialogFragment dialog = dialogManager.getDialog(dialogSDCardState);
                    if (dialog != null && dialog.isVisible()) {
                        dialog.dismiss();
                    }
                }
            }
        };

        // The observers are tied to this activity's lifecycle: they get values only while it is
        // started and are removed on destroy. Each value redraws the banner.
        viewModel = UploadScheduler.getInstance(this);

        viewModel.getSubtitle().observe(this, val -> setBannerSubtitle(val));

        viewModel.getPendingCount().observe(this, val -> setPendingCount(val));

        viewModel.refresh();

        // Registered in onCreate because result launchers must be registered before the activity
        // starts. The callback ignores the answer; the permission is checked again on the next
        // onWorkOrder.
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                isGranted -> {});
    }

    /**
     * Gathers each non-null surveyTemplateId from the survey provider in ascending order and hands
     * the ids to a SurveyTemplateSyncTask. Nothing happens when enable_surveys is false (it
     * defaults to true). A null cursor gives an empty id array, but the task still runs.
     */
    public void syncSurveys() {
        boolean surveysEnabled = preferences.getBoolean(
                LanralorConfig.ConfigKey.enable_surveys.toString(), true);
        if (!surveysEnabled) {
            return;
        }

        SurveyTemplateSyncTask task = new SurveyTemplateSyncTask(this, this, account);

        String[] projection = new String[] { "surveyTemplateId" };
        Uri uri = Uri.withAppendedPath(SurveyProvider.contentUri, "distinct");
        ContentResolver cr = getContentResolver();
        Cursor c = cr.query(uri, projection, null, null, "surveyTemplateId ASC");
        List<String> uuids = new ArrayList<>();

        if (c != null) {
            while (c.moveToNext()) {
                if (!c.isNull(0)) {
                    uuids.add(c.getString(0));
                }
            }
            c.close();
        }

        // The ids become the task's String varargs; the pre-sized array receives them directly.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uuids.toArray(
                new String[uuids.size()]));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(MenuIds.homeMenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The id is read but not used; every item goes to the superclass.
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the screen for the chosen drawer entry; other ids open nothing. The drawer is closed
     * in every case, and true marks the item as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == ViewIds.navUploads) {
            startActivity(new Intent(this, UploadListActivity.class));
        } else if (id == ViewIds.navMeetings) {
            startActivity(new Intent(this, MeetingListActivity.class));
        } else if (id == ViewIds.navSettings) {
            startActivity(new Intent(this, LanralorPreferences.class));
        } else if (id == ViewIds.navSupport) {
            startActivity(new Intent(this, SupportActivity.class));
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(ViewIds.drawerLayout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * Back first closes an open drawer, and leaves the activity only when the drawer is already
     * closed.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(ViewIds.drawerLayout);
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Called when the work order fetch ends. It clears the task reference and finishes the
     * activity for an account that is not validated. If the versionCode is below the required
     * minimum, it forces an upgrade. Otherwise it shows at most one of the new-version and
     * notifications dialogs, then syncs surveys, refreshes the three fragments and ends the
     * refresh state.
     */
    @Override
    public void onWorkOrder(WorkOrder workOrder) {
        account = UserInfo.getInstance(this);

        workOrderTask = new WeakReference<GetWorkOrdersTask>(null);
        // If the version lookup fails, currentVersion stays 0, so any positive minimum counts as
        // out of date. For example, required 12 with a failed lookup gives 0 < 12, and the upgrade
        // is forced.
        int currentVersion = 0;

        if (account.isValidated() == false) {
            Toast.makeText(this, "Invalid username or password.", Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }

        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            currentVersion = info.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            DbLogger.logWarning(TAG, "Could not retrieve app version from PackageInfo.");
        }

        // For example, installed 40 with required 42 logs out and opens the store. Installed 40
        // with required 38 and suggested 41 only shows the new-version dialog.
        if (account.requiredMinimumVersion > currentVersion) {
            // Out of date version, require user to upgrade.
            UserInfo.logoutWithMessage(this.getApplicationContext(), "upgrade required");
            Toast.makeText(this, "Please install the newest version of Lanralor.", Toast.LENGTH_LONG).show();

            Uri uri = Uri.parse("market://search?q=pname:" + this.getPackageName());
            this.startActivity(new Intent(Intent.ACTION_VIEW).setData(uri));
            finish();
            return;
        } else if (account.suggestedMinimumVersion > currentVersion) {
            // Out of date version, notify the user.
            displayDialog(dialogNewVersion);
        } else if (shouldShowNotificationRationale()) {
            // Notification permissions not enabled, notify the user.
            displayDialog(dialogNotificationsDisabled);
        }

        if (dialogManager != null && !this.isFinishing()) {
            dialogManager.dismissPrevDialog();
        }

        syncSurveys();

        recentPhotosFragment = (RecentPhotosFragment)(fragmentManager.findFragmentById(ViewIds.recentPhotosFragment));
        if (recentPhotosFragment != null) {
            recentPhotosFragment.refresh(appContext);
        }

        recentlyViewedFragment = (RecentlyViewedFragment)(fragmentManager.findFragmentById(ViewIds.recentlyViewedFragment));
        if (recentlyViewedFragment != null) {
            recentlyViewedFragment.refresh(appContext);
        }

        dueSoonFragment = (DueSoonFragment)(fragmentManager.findFragmentById(ViewIds.dueSoonFragment));
        if (dueSoonFragment != null) {
            dueSoonFragment.refresh(appContext);
        }

        // Stops the swipe spinner and lets the screen sleep again, undoing the state set by
        // refreshWorkOrders.
        refreshLayout.setRefreshing(false);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        navigationView.getMenu().findItem(ViewIds.navMeetings).setVisible(hasMeetings());
    }

    @Override
    public void onResult(String result) {
    }

    /**
     * Progress from a running task: last becomes the dialog's maximum and first its current value.
     * For example, (30, 120) shows 30 of 120.
     */
    @Override
    public void onRangeUpdate(Integer first, Integer last) {
        ProgressDialogFragment dialog =
                (ProgressDialogFragment) dialogManager.getDialog(dialogLoading);
        dialog.setMaxProgress(last);
        dialog.setProgress(first);
    }

    /**
     * Cancels the session timeout and closes the last dialog shown. It then unregisters the
     * storage receiver; unregistering one that is not registered throws IllegalArgumentException,
     * which is logged and ignored.
     */
    @Override
    public void onPause() {
        super.onPause();
        UserInfo.cancelTimeout();

        if (dialogManager != null) {
            dialogManager.dismissPrevDialog();
        }
        try {
            unregisterReceiver(sdCardReceiver);
        } catch (IllegalArgumentException e) {
            DbLogger.logDebug(TAG, "Failed to forget sdInfoReceiver: " + e.getMessage());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // dialogManager already exists here, because onCreate runs before this callback.
        dialogManager.restoreState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        UserInfo.ensureSessionActive(this);

        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Media mount broadcasts carry a file: data URI, so without this scheme the filter would
        // not match them.
        filter.addDataScheme("file");

        registerReceiver(sdCardReceiver, filter);

        if (dialogManager != null) {
            dialogManager.processQueues();
        }

        recentPhotosFragment = (RecentPhotosFragment)(fragmentManager.findFragmentById(ViewIds.recentPhotosFragment));
        if (recentPhotosFragment != null) {
            recentPhotosFragment.refresh(appContext);
        }

        recentlyViewedFragment = (RecentlyViewedFragment)(fragmentManager.findFragmentById(ViewIds.recentlyViewedFragment));
        if (recentlyViewedFragment != null) {
            recentlyViewedFragment.refresh(appContext);
        }

        dueSoonFragment = (DueSoonFragment)(fragmentManager.findFragmentById(ViewIds.dueSoonFragment));
        if (dueSoonFragment != null) {
            dueSoonFragment.refresh(appContext);
        }

        // Refreshes the upload data again so the banner reflects uploads that finished while the
        // activity was in the background.
        viewModel.refresh();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        dialogManager.saveState(savedInstanceState);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onPingResult(Boolean result) {
        // On false, a toast is shown instead of a fetch. With the label "Work Order" it reads
        // "Offline, cannot load latest work orders". Locale.ENGLISH keeps the lowercasing
        // independent of the device locale.
        if (result == true) {
            refreshWorkOrders();
        } else {
            Toast.makeText(this, "Offline, cannot load latest " +
                            workOrderLabel.toLowerCase(Locale.ENGLISH) + "s",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true only on API 33 or later, when the permission is not granted and the system
     * reports that no rationale should be shown. That is the case before the first request and
     * after a permanent denial.
     */
    private boolean shouldShowNotificationRationale() {
        if (hasNotificationPermission()) {
            return false;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return false;
        }

        return !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Below API 33 the permission does not exist, so nothing is launched.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    /**
     * The logo is loaded only when the partner code is non-empty; otherwise the logo view is left
     * as it is.
     */
    private void fetchBranding(boolean loadFromCache) {
        final UserInfo userInfo = UserInfo.getInstance(getApplicationContext());
        if (!TextUtils.isEmpty(userInfo.partnerCode)) {
            loadBranding(userInfo.partnerCode, loadFromCache);
        }
    }

    /**
     * Sends the user to the device home screen, optionally stops ScheduledUploadService, and then
     * finishes this activity.
     */
    private void exitToHome(boolean stopService) {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(startMain);
        if (stopService) {
            stopService(new Intent(getApplicationContext(), ScheduledUploadService.class));
        }
        finish();
    }

    /**
     * The banner is hidden when the count is below 1. The plural "s" is passed only for counts
     * above 1. For example, a count of 3 with no subtitle uses pendingUploads with (3, "s"), and a
     * count of 1 with a subtitle uses pendingUploadsWithStatus with (1, "", subtitle).
     */
    private void updateBanner() {
        if (pendingCount < 1) {
            bannerLayout.setVisibility(View.GONE);
            return;
        }

        // This local bannerText shadows the field of the same name, so the TextView below is
        // reached as this.bannerText.
        String bannerText = TextUtils.isEmpty(bannerSubtitle) ?
                getResources().getString(StringIds.pendingUploads, pendingCount,
                (pendingCount <= 1 ? "" : "s")) :
                getResources().getString(StringIds.pendingUploadsWithStatus, pendingCount,
                        (pendingCount <= 1 ? "" : "s"), bannerSubtitle);

        uploadBadge.setText(String.valueOf(pendingCount));
        this.bannerText.setText(bannerText);
        bannerLayout.setVisibility(View.VISIBLE);
    }
}
