/*
 * Collects diagnostics into a JSON payload, posts it to the requestSupport.html endpoint and
 * reports any problem through an ErrorListener. The diagnostics are the user's text, device state,
 * memory, storage, build time, stored settings and the recent log. doInBackground does all the
 * gathering and the network call, and it stores a message in the error field instead of throwing.
 * onPostExecute always calls onError with that field, which stays null when the server accepted
 * the request. Constructing the task triggers UploadScheduler.schedule even if the task is never
 * executed.
 */
package com.lanralor.mobile.geocoding;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;

import androidx.preference.PreferenceManager;

import app.workorders.sync.WebApiClient;
import com.lanralor.mobile.model.LanralorConfig;
import com.lanralor.mobile.service.UploadScheduler;
import com.lanralor.mobile.util.DbLogger;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SupportRequestTask extends AsyncTask<String, Void, Void> {

    private Context context;
    private ErrorListener callback;
    /**
     * Stays null on success; it is set from the server's first error, from a non-200 status or
     * from a caught exception.
     */
    private String error = null;
    private Boolean debug = false;
    private String contactEmail;
    private String preferredEmail;
    private String phone;

    /**
     * Stores the contact details and the callback, then requests an upload schedule right away on
     * the calling thread, before execute is called.
     */
    public SupportRequestTask(Context context, ErrorListener callback, String email, String pemail, String oemCode, String apiKey, String supportUrl, Boolean debug, String phone) {
        super();
        this.context = context;
        this.contactEmail = email;
        this.preferredEmail = pemail;
        this.callback = callback;
        this.debug = debug;
        this.phone = phone;
        UploadScheduler.getInstance(context).schedule();
    }

    protected void onProgressUpdate(Void... unused) {
    }

    @Override
    protected Void doInBackground(String... details) {
        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        String deviceId = null;
        String appVersion;
        String versionInfo;

        // versionInfo is built by prefixing and ends as "App:<version>, SDK:<n>, DeviceId: ...,
        // email: ...", with the email part present only when preferredEmail is non-empty.
        versionInfo = "SDK:" + sdkVersion + ", DeviceId: " + deviceId;

        if (!TextUtils.isEmpty(this.preferredEmail)) {
            versionInfo += ", email: " + this.preferredEmail;
        }


        try
        {
            // If the package lookup fails for any reason, the version is shown as "?" so
            // versionInfo keeps the same shape.
            appVersion = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0).versionName;
            versionInfo = "App:" + appVersion + ", " + versionInfo;
        }
        catch (Exception e)
        {
            Log.e("RequestSupportTask", "Could not retrieve app version from PackageInfo.");
            appVersion = "?";
            versionInfo = "App:" + appVersion + ", " + versionInfo;
        }

        JSONObject myData = new JSONObject();
        try {

            // Requests the log as HTML with a limit of 1000 and adds a newline after each closing
            // paragraph tag, so the log reads line by line in the message.
            String appLog = DbLogger.getLogHtml(context.getContentResolver(), 1000).replaceAll("</p>", "</p>\n");
            String prefs = LanralorConfig.dumpConfig(context);
            String userData = "";
            // Each non-null detail string given to execute is appended and followed by a blank
            // line; null entries are skipped.
            for (String detail : details) {
                if (detail != null) {
                    userData += detail + "\n\n";
                }
            }

            userData += "\nBuild.MODEL: " + android.os.Build.MODEL + "\n";
            // Information about the current status of device
            IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering a null receiver for the sticky battery intent returns the last battery
            // broadcast without subscribing; null means no such broadcast is available.
            Intent battery = context.registerReceiver(null, iFilter);
            if (battery != null) {
                int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                int health = battery.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
                // The percentage is level divided by scale, times 100; for example, level 45 with
                // scale 50 gives 90.0.
                float battery_percentage = level / (float) scale * 100;
                float temperature = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) / 10;

                userData += "\nBattery level: " + battery_percentage + "%";
                userData += "\nBattery health: ";
                if (health != -1) {
                    switch (health) {
                        case BatteryManager.BATTERY_HEALTH_COLD:
                            userData += "Cold";
                            break;
                        case BatteryManager.BATTERY_HEALTH_DEAD:
                            userData += "Dead";
                            break;
                        case BatteryManager.BATTERY_HEALTH_GOOD:
                            userData += "Good";
                            break;
                        case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                            userData += "Overheating";
                            break;
                        case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                            userData += "Unknown";
                            break;
                        case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                            userData += "Failing";
                            break;
                        case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                            userData += "Over voltage";
                            break;
                        default:
                            userData += "Unknown";
                            break;
                    }
                } else {
                    userData += "Not supported";
                }

                userData += "\nBattery temperature: " + temperature + " C";
            }

            // Uptime of device
            final long currTime = SystemClock.elapsedRealtime();
            // Splits the time since boot into days, hours, minutes and seconds with no zero
            // padding; for example, 90061000 ms is 90061 s, which gives "1:1:1:1".
            final long currSecs = currTime / 1000;
            final long d = currSecs / 86400;
            final long h = currSecs % 86400 / 3600;
            final long m = currSecs % 3600 / 60;
            final long s = currSecs % 60;
            userData += String.format("\nUptime: " + d + ":" + h + ":" + m + ":" + s);

            // Memory information
            userData += formatNativeHeap("\nHeap Size (used/total)");

            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                userData += "Per-App Max Heap Size(MB): " + activityManager.getMemoryClass() + "\n";
                userData += "Large Heap Max Size(MB): " + activityManager.getLargeMemoryClass() + "\n";
                ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memInfo);
                // Converts bytes to MiB rounded to two decimals; for example, 1000000000 bytes is
                // 953.674... MiB, times 100 rounds to 95367, shown as 953.67.
                userData += "Available Device Memory(MB): " + Math.round((double) memInfo.availMem / (1024 * 1024) * 100.0) / 100.0 + "\n";
                // The threshold line is added only while the system reports low memory; otherwise
                // nothing is appended.
                userData += memInfo.lowMemory ? "Low memory state: threshold = " + memInfo.threshold + "\n" : "";
            } else {
                userData += "Per-App Max Heap Size(MB): Currently Unknown\n";
                userData += "Available Device Memory(MB): Currently Unknown\n";
            }


            // Both storage lines come from formatStorageUsage, which pads each label to 30
            // characters.
            userData += formatStorageUsage("External Storage Usage (used/total): ", Environment.getExternalStorageDirectory()) + "\n";
            userData += formatStorageUsage("App Storage Usage (used/total): ", Environment.getDataDirectory());


            // Build time from dex of apk
            try {
                // The build time is the timestamp of the classes.dex entry inside the installed
                // APK; any failure here, including a missing entry, is logged and only this line
                // is left out.
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
                ZipFile zf = new ZipFile(ai.sourceDir);
                ZipEntry ze = zf.getEntry("classes.dex");
                long time = ze.getTime();
                userData += "Build Time: " + SimpleDateFormat.getInstance().format(new java.util.Date(time)) + "\n";
                zf.close();
            } catch (Exception ignored) {
                Log.e("RequestSupportTask", "Could not get build time: " + ignored.getMessage());
            }


            // The message is the gathered device text, then the configuration dump, then the log,
            // separated by blank lines.
            String message = userData + "\n" + prefs + "\n\n" + appLog;


            myData.put("message", message
            );


            myData.put("contactEmail", contactEmail);
            myData.put("version", versionInfo);
            myData.put("preferredEmail", preferredEmail);
            myData.put("phone", phone);
            try{
                // The device identifier comes from the default shared preferences; if reading it
                // fails, only that field is left out of the payload.
                SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                String uid = prefs2.getString("device_uid", "");
                myData.put("deviceId", uid);
            }catch(Exception e)
            {
                Log.e("RequestSupportTask", "Could not get deviceId: " + e.getMessage());

            }
            // The debug key is added only when the flag is set; otherwise the payload has no debug
            // key.
            if (this.debug) {
                myData.put("debug", true);
            }

            WebApiClient ww = new WebApiClient(context);
            // The string returned by the post is parsed as a JSON object below.
            String requestSupportResp = ww.postPayload(ww.openConnection("requestSupport.html"), myData);
            // Failure response extraction
            JSONTokener t0 = new JSONTokener(requestSupportResp);
            JSONObject j0 = new JSONObject(t0);
            // The response must be a JSON object with an errors array; if the key is missing,
            // getJSONArray throws and the outer catch stores the exception text as the error.
            JSONArray errors = j0.getJSONArray("errors");
            if (errors != null && errors.length() > 0) {
                this.error = errors.getString(0);
            }
            // The status check applies only when the body reported no error, so a server message
            // takes priority over the generic rejection text.
            if (this.error == null && (ww.getResponseCode() != HttpURLConnection.HTTP_OK)) {
                this.error = "The server rejected the request: " + ww.getResponseMessage();
                Log.e("RequestSupportTask", this.error);
            }

        } catch (Exception e) {
            // ConnectException is tested first because it is a subclass of IOException and would
            // otherwise get the interrupted-connection message.
            if (e instanceof ConnectException) {
                this.error = "Unable to connect to the server. Your Internet connection quality may be poor.";
            } else if (e instanceof IOException) {
                this.error = "The connection was interrupted. Your Internet connection quality may be poor.";
            } else {
                this.error = e.toString();
            }
            Log.e("RequestSupportTask", this.error);
        }


        return null;
    }

    private String formatStorageUsage(String label, File path) {
        // Used bytes are total blocks minus available blocks, times the block size; for example,
        // 1000 blocks of 4096 bytes with 250 available gives 3072000 used of 4096000. The long
        // getters are used from API 18 and the int getters before that.
        final StatFs stat = new StatFs(path.getPath());
        long blockSize = 0;
        long availableBlocks = 0;
        long totalBlocks = 0;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();
            totalBlocks = stat.getBlockCountLong();
        } else {
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
            totalBlocks = stat.getBlockCount();
        }

        long used = (totalBlocks - availableBlocks) * blockSize;
        long total = totalBlocks * blockSize;
        return String.format("%-30s: %s / %s\n",
                label,
                Formatter.formatFileSize(context, used),
                Formatter.formatFileSize(context, total));
    }


    private String formatNativeHeap(String label) {

        // Both sizes are converted from bytes to kB and floored to one decimal; for example, 5000
        // bytes is 4.88 kB, which is floored to 4.8.
        double nativeHeapUse = Math.floor((Debug.getNativeHeapAllocatedSize() / 1024.0) * 10.0) / 10.0;
        double nativeHeapTotal = Math.floor((Debug.getNativeHeapSize() / 1024.0) * 10.0) / 10.0;

        return String.format("%-30s: %6.1f kB / %6.1f kB\n",
                label, nativeHeapUse, nativeHeapTotal);
    }





    @Override
    protected void onPostExecute(Void result) {
        // Always called, even on success, in which case the message is null.
        this.callback.onError(error);
    }

}
