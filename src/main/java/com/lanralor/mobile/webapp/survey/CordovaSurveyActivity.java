/*
 * Hosts a Cordova web view that loads the bundled www/index.html survey page and serves as the
 * CordovaInterface its plugins call back into. onCreate parses the Cordova configuration, builds
 * and attaches the web view, then creates the DialogHelper. Each lifecycle callback forwards to
 * the web view, or, while the web view is still null, sets a flag that onCreate replays. Plugins
 * register for activity and permission results through startActivityForResult,
 * setActivityResultCallback and requestPermission(s), and the matching Android callbacks hand
 * those results back to them. Below Android 10, onResume also asks once for write access to
 * external storage through EasyPermissions.
 */
package com.lanralor.mobile.webapp.survey;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.lanralor.mobile.fragment.EmptyDialogResponseListener;
import com.lanralor.mobile.res.ColorIds;
import com.lanralor.mobile.res.LayoutIds;
import com.lanralor.mobile.res.StringIds;
import com.lanralor.mobile.res.ViewIds;
import com.lanralor.mobile.util.DbLogger;
import com.lanralor.mobile.util.DialogHelper;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class CordovaSurveyActivity extends AppCompatActivity implements CordovaInterface, EasyPermissions.PermissionCallbacks {

    private static final String TAG = "SurveyActivity";

    /**
     * Request code for the storage request; onPermissionsDenied reacts only to this code.
     */
    private static final int PERM_REQ_MEDIA = 0;

    /**
     * Set when the storage request of onResume has been made, so that the resume which follows
     * its dialog does not ask again.
     */
    private boolean storageRequested = false;

    /**
     * Created in onCreate and handed to DialogHelper as its listener.
     */
    private DialogListener dialogListener;

    /**
     * The three overrides have empty bodies, so negative, clear and dismiss events from dialogs
     * shown through dialogHelper do nothing here.
     */
    private class DialogListener extends EmptyDialogResponseListener {




        @Override
        public void onNegativeClicked(int dialogId) {

        }

        @Override
        public void onClearClicked(int dialogId) {

        }

        @Override
        public void onItemDismissed(int dialogId) {

        }
    }

    /**
     * Stays null unless onCreate reaches the end of its try block; the lifecycle methods that use
     * it test for null first.
     */
    private DialogHelper dialogHelper;
    /**
     * Null until onCreate builds the web view; each lifecycle method tests it to choose between
     * forwarding an event and recording it in a cd flag.
     */
    private CordovaWebView cordovaWebView;
    /**
     * Read from the launching intent's "uploadId" extra; stays null when the intent carries no
     * extras, and getUploadId returns it unchanged.
     */
    private String uploadId;

    private void _showDialog(int dialogId) {
        dialogHelper.showDialog(dialogId);
    }

    /**
     * Cached pool returned from getThreadPool, so plugin background work runs on threads created
     * on demand and reused when idle.
     */
    private ExecutorService threadPool = Executors.newCachedThreadPool();
    /**
     * Lifecycle events seen while cordovaWebView was null; onCreate replays each set flag in
     * start, resume, pause, stop, destroy order and then clears it.
     */
    private boolean cdResume = false;
    private boolean cdPause = false;
    private boolean cdStop = false;
    private boolean cdDestroy = false;
    private boolean cdStart = false;

    @Override
    public ExecutorService getThreadPool() {
        return threadPool;
    }

    public String getUploadId() { return uploadId; }

    @Override
    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The plugin that last started an activity or registered for results; it stays set after a
     * result arrives, so later results also reach it until another plugin replaces it.
     */
    private CordovaPlugin activityResultCallback;
    /**
     * The plugin waiting on a permission result; only one is held at a time.
     */
    private CordovaPlugin permissionResultCallback;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results go to the registered plugin whatever the request code; with no plugin registered
        // they are dropped.
        CordovaPlugin callback = this.activityResultCallback;
        if(callback != null)
            callback.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById below can find the web view container.
        setContentView(LayoutIds.surveyActivity);

        getWindow().setStatusBarColor(getResources().getColor(ColorIds.statusBar));

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            uploadId = extras.getString("uploadId");
        }
        try {
            final ConfigXmlParser configXmlParser = new ConfigXmlParser();
            // Reads the Cordova configuration from the app resources; its preferences choose the
            // web view engine, and its plugin entries are passed to init.
            configXmlParser.parse(this);
            FrameLayout layout = (FrameLayout) findViewById(ViewIds.webViewContainer);
            CordovaWebView webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(this, configXmlParser.getPreferences()));
            cordovaWebView = webView;
            // init connects the web view to this activity as its CordovaInterface and registers
            // the configured plugins before the page load starts.
            webView.init(this, configXmlParser.getPluginEntries(), configXmlParser.getPreferences());
            webView.loadUrl("file:///android_asset/www/index.html");
            layout.addView(webView.getView());

            // Replay lifecycle events that arrived before the webView existed
            if (cdStart) {
                DbLogger.logDebug(TAG, "xwStart");
                webView.handleStart();
                cdStart = false;
            }
            if (cdResume) {
                DbLogger.logDebug(TAG, "xwResume");
                webView.handleResume(true);
                cdResume = false;
            }
            if (cdPause) {
                DbLogger.logDebug(TAG, "xwPause");
                webView.handlePause(true);
                cdPause = false;
            }
            if (cdStop) {
                DbLogger.logDebug(TAG, "xwStop");
                webView.handleStop();
                cdStop = false;
            }
            if (cdDestroy) {
                DbLogger.logDebug(TAG, "xwDestroy");
                webView.handleDestroy();
                cdDestroy = false;
            }

            // Created only after the web view steps succeed; DialogHelper receives
            // savedInstanceState along with the fragment manager.
            dialogListener = new DialogListener();
            dialogHelper = new DialogHelper(getSupportFragmentManager(), savedInstanceState, dialogListener);
        }
        catch (RuntimeException e) {
            DbLogger.logWarning(TAG, "Cordova failed to create webView. The activity is probably dead.");
        }
    }

    @Override
    protected void onDestroy() {
        // Every lifecycle override follows this pattern: forward the event to the web view when it
        // exists, otherwise set the matching flag for onCreate to replay.
        if (null != cordovaWebView) {
            cordovaWebView.handleDestroy();
        }
        else {
            cdDestroy = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (null != cordovaWebView) {
            cordovaWebView.handlePause(true);
        }
        else {
            cdPause = true;
        }
        super.onPause();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only a permanent denial of the storage request opens the settings dialog, which reuses
        // the request's rationale text; an ordinary denial is ignored, and storageRequested stays
        // true, so this instance does not ask again.
        if (requestCode == PERM_REQ_MEDIA && EasyPermissions.permissionPermanentlyDenied(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            new AppSettingsDialog.Builder(this)
                    .setRationale(StringIds.storageRationale)
                    .build()
                    .show();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions sees every result, including results for plugin requests, and calls
        // onPermissionsGranted or onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        CordovaPlugin plugin = this.permissionResultCallback;
        if (plugin != null) {
            // Cleared before delivery, so a plugin that asks again from inside its handler stays
            // registered for that new request, and each request is answered once.
            this.permissionResultCallback = null;
            try {
                plugin.onRequestPermissionResult(requestCode, permissions, grantResults);
            } catch (JSONException e) {
                // A JSONException thrown by the plugin is logged and not rethrown.
                DbLogger.logWarning(TAG, "Plugin failed to handle permission result.");
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        // Dialog state is restored before super runs, and only when onCreate created dialogHelper.
        if (dialogHelper != null) {
            dialogHelper.restoreState(state);
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        if (dialogHelper != null) {
            dialogHelper.processQueues();
        }
        // The request runs only below Android 10 and once per screen. If the permission is
        // already granted, EasyPermissions reports the grant without prompting.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !storageRequested) {
            storageRequested = true;
            EasyPermissions.requestPermissions(this, getString(StringIds.storageRationale), PERM_REQ_MEDIA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (null != cordovaWebView) {
            cordovaWebView.handleResume(true);
        }
        else {
            cdResume = true;
        }
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // For a null bundle nothing runs, super included.
        if (outState != null) {
            if (dialogHelper != null) {
                dialogHelper.saveState(outState);
            }
            super.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onStart() {
        if (null != cordovaWebView) {
            cordovaWebView.handleStart();
        }
        else {
            cdStart = true;
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        if (null != cordovaWebView) {
            cordovaWebView.handleStop();
        }
        else {
            cdStop = true;
        }
        super.onStop();
    }

    /**
     * A request made before an earlier one has returned replaces the earlier plugin as the
     * receiver of results.
     */
    @Override
    public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {
        // Results come back in onRequestPermissionsResult, which passes them to EasyPermissions
        // and to the requesting plugin.
        permissionResultCallback = plugin;
        ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
    }

    @Override
    public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
        permissionResultCallback = plugin;
        // Same as requestPermission, but several permissions share one request code.
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {
        // Replaces any earlier plugin; passing null stops activity results from being forwarded.
        this.activityResultCallback = plugin;
    }

    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        activityResultCallback = command;
        // Calls the Activity overload with the same intent and code; the result comes back through
        // onActivityResult to this plugin.
        startActivityForResult(intent, requestCode);
    }

    @Override
    public AppCompatActivity getActivity() { return this; }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public Object onMessage(String s, Object o) {
        // Web view messages are not handled; null is returned for every id and value.
        return null;
    }

}
