/*
 * Builds the help screen. It shows the server URL, app version, device identifiers, upload service
 * status and a web status page, and offers buttons to go home, clear surveys, open the support
 * site or file a support request. Dialogs go through a DialogHelper keyed by integer ids.
 * Registered ids 2, 3 and 6 are shown through the default branch of showDialogById, while ids 3, 4
 * and 5 are rebuilt there with fresh content. A broadcast receiver created in onCreate is
 * registered in onResume and unregistered in onStop. A successful support request returns through
 * an activity-result launcher and shows dialog 2.
 */
package com.lanralor.mobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.preference.PreferenceManager;

import com.lanralor.customer.model.SurveyProvider;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.mobile.fragment.AlertDialogFragment;
import com.lanralor.mobile.fragment.HtmlDialogFragment;
import com.lanralor.mobile.fragment.TextInputDialogFragment;
import com.lanralor.mobile.model.LanralorConfig;
import com.lanralor.mobile.model.LanralorConfig.ConfigKey;
import com.lanralor.mobile.res.ColorIds;
import com.lanralor.mobile.res.LayoutIds;
import com.lanralor.mobile.res.StringIds;
import com.lanralor.mobile.res.ViewIds;
import com.lanralor.mobile.service.ScheduledUploadService;
import com.lanralor.mobile.service.UploadScheduler;
import com.lanralor.mobile.util.DbLogger;
import com.lanralor.mobile.util.DialogHelper;

public class SupportActivity extends AppCompatActivity {

    private TextView uploadStatusView;
    private TextView serverView;
    private TextView versionView;
    private BroadcastReceiver statusReceiver;
    private SharedPreferences prefs;
    private String supportUrl;
    private DialogHelper dialogs;
    /**
     * This text is appended to the failure dialog message. prepareDialogs reads it once, and
     * showDialogById reads it again each time dialog 3 is built.
     */
    private String failureReason = "Undefined";
    private ActivityResultLauncher<Intent> supportRequestLauncher;

    /**
     * Must run after dialogs is created in onCreate. The registered dialog 3 keeps the
     * failureReason text as it stood at this point.
     */
    private void prepareDialogs() {
        dialogs.registerDialog(AlertDialogFragment.newMessageDialog(2, "Your support request has been sent successfully.", null, null));
        dialogs.registerDialog(AlertDialogFragment.newConfirmDialog(3, "Your request could not be processed. " + failureReason, null, "Retry", "Cancel", null));
        dialogs.registerDialog(TextInputDialogFragment.newInstance(
                6,
                "Enter a brief description of the problem:",
                "Send",
                "Cancel",
                null
                ));
    }

    private void clearSurveys() {
        // Passes null selection and args, so every row under the survey URI is deleted.
        getContentResolver().delete(SurveyProvider.contentUri, null, null);
    }

    /**
     * Stops the background upload service, sets result code 1 for any caller, then brings up the
     * device home screen and closes this activity.
     */
    private void goHome(View view) {
        stopService(new Intent(getApplicationContext(), ScheduledUploadService.class));
        this.setResult(1);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        this.finish();
    }

    private void onClearClicked(View view) {
        clearSurveys();
    }

    /**
     * The launcher is registered in onCreate. Its callback shows dialog 2 only when the request
     * activity returns RESULT_OK.
     */
    private void onSupportRequestClicked(View view) {
        Intent intent = new Intent(this, RequestSupportActivity.class);
        try {
            supportRequestLauncher.launch(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Unable to launch Support Request Activity", Toast.LENGTH_LONG).show();
        }
    }

    private void onOpenSiteClicked(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(Uri.parse(getResources().getString(StringIds.support_site_url)));
        // If no browser can handle the URL, the click does nothing.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    // 3: request failed, 4: application log, 5: configuration; other ids use the registered dialogs
    private void showDialogById(int id) {
        switch (id) {
            case 4:
                // Builds the log dialog fresh on each request from the most recent log HTML,
                // passing 100 to getLogHtml.
                HtmlDialogFragment dlg = HtmlDialogFragment.newInstance(4, DbLogger.getLogHtml(getContentResolver(), 100), null, null);
                dialogs.setDialog(dlg).showRequestedDialog();
                break;
            case 3:
                AlertDialogFragment fragment;
                // Rebuilt on each request so the message uses the current failureReason, not the
                // text captured in prepareDialogs.
                fragment = AlertDialogFragment.newConfirmDialog(3, "Your request could not be processed. " + failureReason, null, "Retry", "Cancel", null);
                dialogs.setDialog(fragment).showRequestedDialog();
                break;
            case 5:
                // Reuses the fragment variable from case 3. Here it holds a message dialog with
                // the dumped configuration.
                fragment = AlertDialogFragment.newMessageDialog(id, LanralorConfig.dumpConfig(getApplicationContext()), "Configuration", null);
                dialogs.setDialog(fragment).showRequestedDialog();
                break;
            default:
                // Ids registered in prepareDialogs, such as 2 after a successful support request,
                // go through the helper directly.
                dialogs.showDialog(id);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialize the dialog helper and register dialogs
        dialogs = new DialogHelper(getSupportFragmentManager(), savedInstanceState, null);
        prepareDialogs();

        // action bar config
        ActionBar actionBar = getSupportActionBar();
        // Assumes the theme supplies an action bar. getSupportActionBar returns null otherwise.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle("Help");
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(ColorIds.primary)));
        getWindow().setStatusBarColor(getResources().getColor(ColorIds.primary));

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Null when no support URL has been configured. It is prefixed to the status page path
        // below.
        supportUrl = prefs.getString(ConfigKey.lanralor_support_url.toString(), null);

        setContentView(LayoutIds.activity_support);

        uploadStatusView = (TextView) findViewById(ViewIds.upload_status);
        serverView = (TextView) findViewById(ViewIds.server_url);
        serverView.setText("Server: " + prefs.getString(ConfigKey.web_api_base_url.toString(), "No Server URL"));
        versionView = (TextView) findViewById(ViewIds.app_version);

        // show the current app version
        try {
            PackageInfo globalAppPackageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionView.setText("Version: " + globalAppPackageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package info cannot be read, the version row is hidden and the layout keeps
            // its space.
            DbLogger.logError("ExemplarSupport", "Could not retrieve app version from PackageInfo.");
            versionView.setVisibility(View.INVISIBLE);
        }

        // define the BroadcastReceiver that will handle status messages from the upload service
        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                StringBuilder statusBuilder = new StringBuilder();
                // The preference is checked on every broadcast, so turning uploads off takes
                // effect at the next status message whatever it says.
                if (!prefs.getBoolean(ConfigKey.upload_enabled.toString(), true)) {
                    // override the message if background uploads are disabled
                    uploadStatusView.setText("Upload Service: Disabled");
                    return;
                }
                
                // Process any status update
                if (extras.containsKey("UPLOAD_SVC_STATUS")) {
                    String statusMsg = extras.getString("UPLOAD_SVC_STATUS");
                    if (statusMsg != null) {
                        // Inserting at 0 puts this line first. A null message under a present key
                        // shows the default enabled text instead.
                        statusBuilder.insert(0, statusMsg + ".\n");
                    } else {
                        statusBuilder.insert(0, "Upload Service: Enabled.\n");
                    }
                }
                uploadStatusView.setText(statusBuilder.toString());
            }
        };

        Button btnHome = (Button) findViewById(ViewIds.home_button);
        btnHome.setOnClickListener(v -> goHome(v));

        Button btnClear = (Button) findViewById(ViewIds.clear_surveys_button);
        btnClear.setOnClickListener(v -> onClearClicked(v));

        // load the status page
        ConnectivityManager cmgr = (ConnectivityManager) getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only an available active network loads the remote page. Otherwise inline HTML explains
        // that photos keep queuing.
        NetworkInfo ni = cmgr.getActiveNetworkInfo();
        WebView webView = (WebView) findViewById(ViewIds.status_web_view);
        if (ni != null && ni.isAvailable()) {
            webView.loadUrl(supportUrl + "systemStatus.html");
        } else {
            webView.loadData("<html><body><p>The upload server is unavailable.  Photos will continue to queue on the phone." +
                    "  Please check your network connectivity.</p></body></html>", "text/html", "UTF-8");
        }

        // Registered during onCreate, because activity-result launchers must be registered before
        // the activity is started.
        supportRequestLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {

            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == Activity.RESULT_OK){
                    showDialogById(2);
                }
            }
        });

        Button btnSR = (Button) findViewById(ViewIds.support_request_button);
        btnSR.setOnClickListener(v -> onSupportRequestClicked(v));
        Button btnBrowse = (Button) findViewById(ViewIds.open_site_button);
        btnBrowse.setOnClickListener(v -> onOpenSiteClicked(v));

        // show device identifiers
        TextView deviceIdView = (TextView) findViewById(ViewIds.device_uid);
        deviceIdView.setText(prefs.getString("device_uid", "Unknown"));
        TextView nickView = (TextView) findViewById(ViewIds.device_nickname);
        nickView.setText(prefs.getString("device_nickname", "Not Set"));
        // Nickname display defaults to on. When turned off, both the label and the value are
        // hidden.
        if (!prefs.getBoolean(ConfigKey.device_use_nickname.toString(), true)) {
            // nicknames are disabled, so hide them from the UI
            findViewById(ViewIds.device_nickname_label).setVisibility(View.GONE);
            nickView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // create and tie the right menu items here
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 1, 0, "Application Log")
                .setTitle("Log"), 2);
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 2, 0, "Show Configuration").setTitle("Config"), 2);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case 1:
                showDialogById(4);
                break;
            case 2:
                showDialogById(5);
                break;
            // The up button opens HomeActivity with CLEAR_TOP and finishes this screen instead of
            // relying on the default navigation.
            case android.R.id.home: {
                Intent intent = new Intent(this, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                this.finish();
                result = true;
                break;
            }
            default:
                // Unknown items return false so other handlers may process them.
                result = false;
        }
        return result;
    }

    @Override
    public void onPause() {
        // Paired with ensureSessionActive in onResume.
        UserInfo.cancelTimeout();
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Dialog state is restored after the framework restores its own state, matching saveState
        // in onSaveInstanceState.
        dialogs.restoreState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // register for status broadcasts from the upload service
        try {
            // Not exported, so only broadcasts from inside the app reach the receiver. A failed
            // registration is ignored.
            ContextCompat.registerReceiver(this, statusReceiver,
                    new IntentFilter("UPLOAD_SVC_STATUS"), ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Exception ignored) {
        }
        
        UserInfo.ensureSessionActive(this);

        // Scheduling runs on each resume, whether or not uploads are enabled in preferences.
        UploadScheduler.getInstance(this).schedule();

        // Shows dialogs that were requested while the activity could not display them.
        dialogs.processQueues();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Must run before super so the helper's entries are in the bundle the framework saves.
        dialogs.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        try {
            // Unregistering a receiver that is not registered throws. The exception is swallowed
            // so onStop always reaches super.
            unregisterReceiver(statusReceiver);
        } catch (Exception ignored) {
        }
        super.onStop();
    }
}
