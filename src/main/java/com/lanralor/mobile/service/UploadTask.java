/*
 * Uploads one queued item to a server as a single multipart HTTP POST on a background thread, then
 * applies the server's reply to local content providers. The item can be a picture or video,
 * survey answers, a check-in, or a work order, line or note sync. doInBackground builds the parts:
 * an oemCode blob, an optional file or JSON part chosen by fileType, and a last part holding
 * encrypted JSON metadata. It then waits according to earlier failures, marks the row
 * UPLOAD_RUNNING and calls postMultipart, which records any failure in the shared errorMessage
 * field. That field becomes the task result passed to the callback; cancellation instead resets
 * the row to PENDING_UPLOAD and calls onComplete.
 */
package com.lanralor.mobile.service;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import androidx.preference.PreferenceManager;

import app.workorders.sync.WebApiClient;

import com.lanralor.customer.model.LineProvider;
import com.lanralor.customer.model.NoteProvider;
import com.lanralor.customer.model.Service;
import com.lanralor.customer.model.ServiceProvider;
import com.lanralor.customer.model.WorkOrder;
import com.lanralor.customer.model.WorkOrderProvider;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.db.DbUtils;
import com.lanralor.mobile.model.UploadVO;
import com.lanralor.mobile.model.MultipartPart;
import com.lanralor.mobile.res.StringIds;
import com.lanralor.mobile.util.CryptoUtils;
import com.lanralor.mobile.util.DbLogger;
import com.lanralor.mobile.util.DefaultFileContentReader;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance runs one upload, since an AsyncTask executes only once. The String result is empty
 * on success, an error message on failure, or null when cancelled before the post.
 */
class UploadTask extends AsyncTask<Void, Void, String>
{
    private Context context;
    private UploadVO upload;
    /**
     * Static, so it is shared by every instance; each constructor overwrites it, and a failed
     * lookup keeps whatever value was there before. It is sent as uploaderVersion.
     */
    public static String appVersion = "mobile";
    /**
     * Written by postMultipart and doInBackground; null or empty at the end of doInBackground
     * means the upload counts as successful.
     */
    private String errorMessage;
    private Callback callback;
    private String deviceId;
    private String phoneNumber;
    private String serialNumber;
    /**
     * Captured once at construction and sent in the payload as sdkVersion.
     */
    private int sdkVersion;
    /**
     * Resolved here so the corrupt-survey message can be built on the background thread without
     * another resource lookup.
     */
    private String itemLabel;

    /**
     * deviceId and phoneNumber may be empty; doInBackground then falls back to the device_uid
     * preference for both.
     */
    public UploadTask (Context context, UploadVO uploadVO, String deviceId, String phoneNumber, String serialNumber, Callback callback)
    {
        this.context = context;
        this.upload = uploadVO;
        this.callback = callback;
        this.deviceId = deviceId;
        this.phoneNumber = phoneNumber;
        this.serialNumber = serialNumber;
        sdkVersion = android.os.Build.VERSION.SDK_INT;
        itemLabel = context.getString (StringIds.itemLabel);

        try
        {
            // A failure here is only logged; the upload still proceeds with the previous
            // appVersion.
            appVersion = "mobile " + context.getPackageManager ().getPackageInfo (context.getPackageName (), 0).versionName;
        }
        catch (Exception e)
        {
            DbLogger.logError ("UploadTask", "Could not retrieve app version from PackageInfo:" + e);
        }
    }

    /**
     * Accepts multiple files to be posted in single multipart HTTP POST.
     *
     * @param url URL
     * @param parts list of parts to upload through multipart post, not null, count must be greater then 0
     */
    private void postMultipart (String url, ArrayList<MultipartPart> parts)
    {
        // doInBackground always adds the oemCode part first, so this guard only trips for other
        // callers.
        if (parts.size () == 0)
            throw new IllegalArgumentException ("At least one part is required.");

        // A random UUID string is always 36 characters, which keeps the content length computed
        // below predictable and unlikely to appear inside part data.
        String boundary = UUID.randomUUID ().toString ();
        HttpURLConnection connection = null;

        try
        {
            // Create connection:
            URL postUrl = new URL (url);
            connection = new WebApiClient (context).openConnection (postUrl);
            connection.setDoOutput (true);
            connection.setRequestProperty ("Content-Type", "multipart/form-data; boundary=" + boundary);
            // Connect times out after 20 s, while reads allow 90 s for the server to process large
            // files.
            connection.setConnectTimeout (20000);
            connection.setReadTimeout (90000);

            // Calculate content length up front to use fixed-length streaming instead of chunked mode:
            final long twoHyphens  = 2;
            final long linebreak   = 2; // \r\n
            // Each part adds what getTotalLength reports plus "--", the boundary and "\r\n". For
            // example, with a 36-character boundary and parts reporting 100 and 500 bytes, the
            // total is 600 + 2 × (2 + 36 + 2) = 680 before the closing line.
            long       contentLen  = 0;
            for (MultipartPart part : parts)
                contentLen += part.getTotalLength () + twoHyphens + boundary.length () + linebreak;

            // Adds the closing line "--boundary--". In the example above that is 4 + 36 = 40, for
            // 720 bytes in all.
            contentLen += 4 + boundary.length (); // 4: two hyphens before and after separator

            // In fixed-length mode the bytes written must equal contentLen exactly;
            // HttpURLConnection raises an IOException if the body is longer or shorter, so
            // getTotalLength must match what writeTo emits.
            connection.setFixedLengthStreamingMode ((int)contentLen);

            String lineIn;
            int    responseCode;
            try
            {
                // Write content:
                OutputStreamWriter oswriter = new OutputStreamWriter (connection.getOutputStream ());
                // The boundary text goes through oswriter, while writeTo receives both the raw
                // stream and the writer, so text and binary data land in the same body in order.
                for (MultipartPart part : parts)
                {
                    // --my-separator \r\n
                    oswriter.write ("--" + boundary + "\r\n");

                    // write headers and data:
                    part.writeTo (connection.getOutputStream (), oswriter);
                }

                // closing --my-separator--
                oswriter.write ("--" + boundary + "--");
                // Closing the writer flushes it and closes the connection's output stream, which
                // completes the request body before the response is read.
                oswriter.close ();

                // Read response:
                BufferedReader stream = new BufferedReader (new InputStreamReader (connection.getInputStream ()));
                // Only the first line of the reply is read, so the server must return its whole
                // JSON object on one line.
                lineIn = stream.readLine ();
                stream.close ();

                // For 4xx and 5xx statuses getInputStream throws an IOException before this point,
                // so those replies reach the IOException handler rather than the non-OK branch
                // below.
                responseCode = connection.getResponseCode ();
            }
            catch (Throwable t)
            {
                // Disconnects before rethrowing so the socket is released; the outer catch blocks
                // then set errorMessage.
                connection.disconnect ();
                throw t;
            }

            final String SERVER_TIME = "serverTime";

            connection.disconnect ();

            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                // Cleared so that only problems found while parsing this reply mark the upload as
                // failed.
                errorMessage = null;

                if (lineIn != null)
                {
                    try
                    {
                        JSONObject response = new JSONObject (lineIn);
                        // The reply must carry an errors array. Without one, getJSONArray throws
                        // and the outer catch records a JSON parse error.
                        JSONArray  errors = response.getJSONArray ("errors");

                        // An absent "uploaded" flag is treated as success; only an explicit false
                        // sets an error.
                        boolean uploaded = response.has ("uploaded");
                        if (uploaded && !response.getBoolean ("uploaded"))
                            errorMessage = "Server marked upload as failed";

                        // The server time is stored encrypted under the same preference key, and
                        // commit writes it synchronously before UserInfo.markServerTime runs.
                        if (response.has (SERVER_TIME))
                        {
                            String serverTime = response.getString (SERVER_TIME);
                            PreferenceManager.getDefaultSharedPreferences (context).edit ()
                              .putString (SERVER_TIME, CryptoUtils.encryptWithDefaultKey (serverTime))
                              .commit ();
                            UserInfo.getInstance (context).markServerTime ();
                        }

                        // A work order sync replaces locally created ids with the server's ids,
                        // relinks uploads and services to them, and releases uploads that were
                        // waiting for this sync.
                        if ("workOrder".equals (upload.fileType))
                        {
                            ArrayList<String> syncLog = new ArrayList<> ();
                            if (response.has ("workOrder"))
                            {
                                try
                                {
                                    // Both the returned services and the services array in the
                                    // parameters sent with this upload are required; a missing key
                                    // throws JSONException and is reported below.
                                    JSONObject workOrder = response.getJSONObject ("workOrder");
                                    JSONArray services = workOrder.getJSONArray ("services");
                                    JSONObject parameters = new JSONObject (upload.parameters);
                                    JSONArray originalServices = parameters.getJSONArray ("services");

                                    // Customer id and name are kept only as a pair; if either is
                                    // empty both are reset, with -1 as the customer id.
                                    ContentValues cv = DbUtils.jsonToContentValues (workOrder, WorkOrder.class);
                                    // Blank out customer data when either field is missing
                                    if (TextUtils.isEmpty (cv.getAsString ("customerId")) || TextUtils.isEmpty (cv.getAsString ("customerName")))
                                    {
                                        cv.put ("customerId", -1);
                                        cv.put ("customerName", "");
                                    }
                                    // Drop the GPS coordinates unless both are present
                                    if (TextUtils.isEmpty (cv.getAsString ("gpsLatitude")) || TextUtils.isEmpty (cv.getAsString ("gpsLongitude")))
                                    {
                                        cv.remove ("gpsLongitude");
                                        cv.remove ("gpsLatitude");
                                    }
                                    // options is put as the raw JSON string, overriding whatever
                                    // jsonToContentValues produced for it.
                                    cv.put ("options", workOrder.getString ("options"));

                                    // upload.key1 holds the local work order id, so this
                                    // overwrites the local row with the server's values, including
                                    // its new workOrderId.
                                    int rows = context.getContentResolver ().update (WorkOrderProvider.contentUri, cv, "workOrderId=?", new String[] { upload.key1 });
                                    syncLog.add (WorkOrderProvider.contentUri + "#update?rows=" + rows);

                                    // Now attempt to link the previously uploaded pictures to the new WorkOrder.
                                    cv = new ContentValues ();
                                    // This cv is reused for the later upload updates: key1 becomes
                                    // the server work order id, attribute1 to attribute6 take the
                                    // address fields and attribute7 to attribute15 copy the work
                                    // order's own attributes.
                                    cv.put ("key1", workOrder.getString ("workOrderId"));
                                    for (int i = 7; i <= 15; ++i)
                                        cv.put ("attribute"+i, workOrder.getString ("attribute"+i));
                                    cv.put ("attribute1", workOrder.getString ("address1"));
                                    cv.put ("attribute2", workOrder.getString ("address2"));
                                    cv.put ("attribute3", workOrder.getString ("city"));
                                    cv.put ("attribute4", workOrder.getString ("state"));
                                    cv.put ("attribute5", workOrder.getString ("zip"));
                                    cv.put ("attribute6", workOrder.getString ("country"));
                                    ContentValues cv2 = new ContentValues ();
                                    cv2.put ("parentId", workOrder.getString ("workOrderId"));
                                    // Uploads that name the sent workOrderId as their parent are
                                    // moved to the server's workOrderId.
                                    rows = context.getContentResolver ().update (UploadsProvider.contentUri, cv2, "parentId=?", new String[] { parameters.getString ("workOrderId") });
                                    syncLog.add (UploadsProvider.contentUri + "#update?rows=" + rows);

                                    // Now do the Services.
                                    for (int x = 0; x < services.length (); x++)
                                    {
                                        // Services are matched to the sent ones by serviceName,
                                        // because only the sent copy holds the local serviceId
                                        // that uploads still reference in key3.
                                        JSONObject service = services.getJSONObject (x);
                                        JSONObject originalService = null;

                                        // Find the service in the original data (names should match)
                                        for (int y = 0; y < originalServices.length (); y++)
                                        {
                                            JSONObject temp = originalServices.getJSONObject (y);
                                            if (service.getString ("serviceName").equals (temp.getString ("serviceName")))
                                            {
                                                originalService = temp;
                                                break;
                                            }
                                        }

                                        if (originalService != null)
                                        {
                                            // Service attributes shift by 15, so attribute16 takes
                                            // the service's attribute1 and attribute30 takes its
                                            // attribute15. The update then moves uploads with the
                                            // old key1 and old serviceId to the new work order and
                                            // service ids.
                                            for (int i = 16; i <= 30; ++i)
                                                cv.put ("attribute"+i, service.getString ("attribute"+(i - 15)));
                                            cv.put ("key3", service.getString ("serviceId"));
                                            rows = context.getContentResolver ().update (UploadsProvider.contentUri, cv, "key1=? AND key3=?", new String[] { upload.key1, originalService.getString ("serviceId") });
                                            syncLog.add (UploadsProvider.contentUri + "#update?rows=" + rows);
                                        }
                                        // A survey column from the generic mapping is renamed to
                                        // surveyTemplateId; the explicit check below also stores a
                                        // JSON null survey as null.
                                        ContentValues serviceCv = DbUtils.jsonToContentValues (service, Service.class);
                                        if (serviceCv.containsKey ("survey"))
                                        {
                                            serviceCv.put ("surveyTemplateId", serviceCv.getAsString ("survey"));
                                            serviceCv.remove ("survey");
                                        }
                                        serviceCv.put ("options", service.getString ("options"));
                                        if (service.has ("survey"))
                                        {
                                            String surveyId = service.isNull ("survey") ? null : service.getString ("survey");
                                            serviceCv.put ("surveyTemplateId", surveyId);
                                        }
                                        // The new service row is owned by the sub-user who created
                                        // the upload and carries the work order number from key2.
                                        serviceCv.put ("owningUser", upload.createdBySubUser);
                                        serviceCv.put ("workOrderNumber", upload.key2);

                                        Uri insertResult = context.getContentResolver ().insert (
                                                ServiceProvider.contentUri, serviceCv);
                                        syncLog.add (ServiceProvider.contentUri + "#insert?uri=" + insertResult.toString ());
                                    }

                                    // Link the remaining uploads of the work order without a service key
                                    cv.remove ("key3");
                                    // key3 is removed so service ids already set stay untouched.
                                    // Rows relinked in the loop now carry the new key1, so this
                                    // reaches only uploads still on the old local id.
                                    rows = context.getContentResolver ().update (UploadsProvider.contentUri, cv, "key1=?", new String[] { upload.key1 });
                                    syncLog.add (UploadsProvider.contentUri + "#update?rows=" + rows);
                                    // Items waiting for the work order sync can be uploaded now
                                    cv = new ContentValues ();
                                    cv.put ("uploadStatus", "PENDING_UPLOAD");
                                    // Every upload in PENDING_WORKORDER_SYNC is released, not only
                                    // those of this work order.
                                    rows = context.getContentResolver ().update (UploadsProvider.contentUri, cv, "uploadStatus=?", new String[] {"PENDING_WORKORDER_SYNC"});
                                    syncLog.add (ServiceProvider.contentUri + "#update?rows=" + rows);
                                    // Get rid of those temporary local Service records.
                                    rows = context.getContentResolver ().delete (ServiceProvider.contentUri, "type=? AND workOrderId=?", new String[] { "local", upload.key1 });
                                    syncLog.add (ServiceProvider.contentUri + "#delete?rows=" + rows);

                                    // All provider operations are gathered into one info log
                                    // entry, one per line.
                                    StringBuilder sb = new StringBuilder ("Processing workOrder sync...\n");
                                    for (String log: syncLog)
                                        sb.append (log).append ("\n");

                                    DbLogger.logInfo ("UploadTask", sb.substring (0, sb.length () - 2));
                                }
                                catch (JSONException e)
                                {
                                    // Provider updates already applied are kept; only the error
                                    // text is recorded.
                                    errorMessage = e.getMessage ();
                                }
                            }
                            else
                            {
                                // A work order upload whose OK reply lacks a workOrder is treated
                                // as failed.
                                errorMessage = "Expected a workOrder; none received";
                            }
                        }
                        else if ("line".equals (upload.fileType))
                        {
                            // The reply's own "code" field, not the HTTP status, selects the
                            // outcome; without "data" the reply is ignored apart from the errors
                            // check below.
                            if (response.has ("data"))
                            {
                                try
                                {
                                    ArrayList<String> syncLog = new ArrayList<> ();
                                    // A missing code becomes -1, which matches no branch, so
                                    // nothing is updated and no error is set.
                                    int code = response.has ("code") ? response.getInt ("code") : -1;
                                    if ((code == 200) || (code == 201))
                                    {
                                        JSONObject line = response.getJSONObject ("data");
                                        ContentValues cv = new ContentValues ();
                                        // Server field "id" becomes lineId; the local row is found
                                        // by its uuid, which is the upload's parentId.
                                        putJsonValue (cv, "lineId", line, "id");
                                        putJsonValue (cv, "bluebookRepairItemId", line, "bluebookRepairItemId");
                                        putJsonValue (cv, "description", line, "description");
                                        putJsonValue (cv, "comment", line, "comment");
                                        putJsonValue (cv, "complete", line, "complete");
                                        putJsonValue (cv, "cost", line, "cost");
                                        putJsonValue (cv, "price", line, "price");
                                        putJsonValue (cv, "quantity", line, "quantity");
                                        putJsonValue (cv, "lastUpdateDate", line, "lastUpdateDate");
                                        putJsonValue (cv, "lastUpdatedBy", line, "lastUpdatedBy");
                                        putJsonValue (cv, "lastUpdatedBySubUser", line, "lastUpdatedBySubUser");
                                        putJsonValue (cv, "lastUpdateId", line, "lastUpdateId");
                                        putJsonValue (cv, "itemId", line, "itemId");
                                        putJsonValue (cv, "share", line, "share");
                                        putJsonValue (cv, "workOrderId", line, "workOrderId");
                                        putJsonValue (cv, "isVirtual", line, "isVirtual");
                                        int rows = context.getContentResolver ().update (LineProvider.contentUri, cv, "uuid=?", new String[] { upload.parentId });
                                        syncLog.add (LineProvider.contentUri + "#update?rows=" + rows);
                                    }
                                    else if (code == 204)
                                    {
                                        // A 204 is only logged; the local line row is left as it
                                        // is here.
                                        syncLog.add (LineProvider.contentUri + "#delete?rows=1");
                                    }
                                    else if (code == 400)
                                        errorMessage = "Malformed model";
                                    else if (code == 403)
                                        errorMessage = "Privilege checked failed";
                                    else if (code == 800)
                                        errorMessage = "Parent model not found";
                                    else if (code == 801)
                                        errorMessage = "Unknown operation sent with payload";

                                    StringBuilder sb = new StringBuilder ("Processing line sync...\n");
                                    for (String log: syncLog)
                                        sb.append (log).append ("\n");

                                    DbLogger.logInfo ("UploadTask", sb.substring (0, sb.length () - 2));
                                }
                                catch (Exception e)
                                {
                                    // Failures while applying a line reply are only logged and do
                                    // not set errorMessage.
                                    DbLogger.logError ("UploadTask", e.toString ());
                                }
                            }
                        }
                        else if ("note".equals (upload.fileType))
                        {
                            // Same flow as the line branch, applied to the note row whose uuid is
                            // the upload's parentId.
                            if (response.has ("data"))
                            {
                                try
                                {
                                    ArrayList<String> syncLog = new ArrayList<> ();
                                    int code = response.has ("code") ? response.getInt ("code") : -1;
                                    if ((code == 200) || (code == 201))
                                    {
                                        JSONObject note = response.getJSONObject ("data");
                                        ContentValues cv = new ContentValues ();
                                        // Server field "id" becomes noteId; each other field keeps
                                        // its name and is skipped when absent or null.
                                        putJsonValue (cv, "noteId", note, "id");
                                        putJsonValue (cv, "type", note, "type");
                                        putJsonValue (cv, "ref", note, "ref");
                                        putJsonValue (cv, "body", note, "body");
                                        putJsonValue (cv, "cc", note, "cc");
                                        putJsonValue (cv, "attachment", note, "attachment");
                                        putJsonValue (cv, "visibleToRank", note, "visibleToRank");
                                        putJsonValue (cv, "lastUpdateDate", note, "lastUpdateDate");
                                        putJsonValue (cv, "lastUpdatedBy", note, "lastUpdatedBy");
                                        putJsonValue (cv, "lastUpdatedBySubUser", note, "lastUpdatedBySubUser");
                                        putJsonValue (cv, "lastUpdateId", note, "lastUpdateId");
                                        putJsonValue (cv, "attachmentName", note, "attachmentName");
                                        putJsonValue (cv, "attachmentExt", note, "attachmentExt");
                                        putJsonValue (cv, "read", note, "read");
                                        putJsonValue (cv, "attachmentHash", note, "attachmentHash");
                                        putJsonValue (cv, "attachmentValid", note, "attachmentValid");

                                        int rows = context.getContentResolver ().update (NoteProvider.contentUri, cv, "uuid=?", new String[] { upload.parentId });
                                        syncLog.add (NoteProvider.contentUri + "#update?rows=" + rows);
                                    }
                                    else if (code == 204)
                                    {
                                        syncLog.add (NoteProvider.contentUri + "#delete?rows=1");
                                    }
                                    else if (code == 400)
                                        errorMessage = "Malformed model";
                                    else if (code == 403)
                                        errorMessage = "Privilege checked failed";
                                    else if (code == 800)
                                        errorMessage = "Parent model not found";
                                    else if (code == 801)
                                        errorMessage = "Unknown operation sent with payload";

                                    StringBuilder sb = new StringBuilder ("Processing note sync...\n");
                                    for (String log: syncLog)
                                        sb.append (log).append ("\n");

                                    DbLogger.logInfo ("UploadTask", sb.substring (0, sb.length () - 2));
                                }
                                catch (Exception e)
                                {
                                    // As with lines, failures here are logged without setting
                                    // errorMessage.
                                    DbLogger.logError ("UploadTask", e.toString ());
                                }
                            }
                        }

                        // The first server error overrides any message set above, so it is the one
                        // the callback sees.
                        if (errors != null && errors.length () > 0)
                            errorMessage = errors.getString (0);
                    }
                    catch (JSONException e)
                    {
                        // Covers bad JSON in the first line, a missing errors array and a failed
                        // serverTime encryption step that throws JSONException.
                        errorMessage = "JSON Error parsing upload HTTP response: " + e.getMessage ();
                    }
                }
                else
                {
                    // The generic catch below turns this into errorMessage, so an empty OK body
                    // fails the upload.
                    throw new IllegalStateException ("Server response OK, but no data was received.");
                }
            }
            else
            {
                // Reached for statuses other than 200 that did not make getInputStream throw, such
                // as other 2xx or 3xx codes.
                errorMessage = connection.getResponseMessage ();
            }
        }
        catch (UnsupportedEncodingException e)
        {
            // Keeps a more specific message already set while parsing.
            if (TextUtils.isEmpty (errorMessage))
                errorMessage = "Communication error.  Please try again later.";
            Log.e ("UploadTask",
                    "UploadService.executeMultipartPost: UnsupportedEncodingException : " + e);
            DbLogger.logWarning ("UploadTask",
                    "UploadService.executeMultipartPost: UnsupportedEncodingException : " + e);
        }
        catch (IOException e)
        {
            if (TextUtils.isEmpty (errorMessage))
                errorMessage = "Communication error.  Please try again later.";

            DbLogger.logWarning ("UploadTask",
                    "UploadService.executeMultipartPost: IOException: " + e.getMessage ()
                            + ", cause: " + e.getCause ());

            // IO failures, including HTTP 4xx and 5xx replies, are also announced with a broadcast
            // whose action is the package name plus ".WEB_SERVICE_ERROR".
            Intent error = new Intent (context.getPackageName () + ".WEB_SERVICE_ERROR");
            context.sendBroadcast (error);
        }
        catch (Exception e)
        {
            // Catches everything else, including the IllegalStateException for an empty OK body
            // and runtime errors while applying replies.
            errorMessage = e.getMessage ();
        }
    }

    private String readFileText (File file) throws IOException
    {
        String content =  new DefaultFileContentReader ().readContent (file);
        return content;
    }

    /**
     * Copies a content URI into the app cache as the upload's UUID with .jpg for pictures and .mp4
     * otherwise, returning the copy or null on failure. doInBackground uses it on Android Q and
     * later, where filePath holds a content URI.
     */
    private File copyToCache (ContentResolver resolver, String fileDescriptor)
    {
        File result = null;
        ParcelFileDescriptor pfd = null;
        try
        {
            pfd = resolver.openFileDescriptor (Uri.parse (fileDescriptor), "r");
            final boolean isPicture = upload.fileType.equals ("picture");
            File cacheFile = new File (context.getCacheDir (), upload.getUUID () + (isPicture ? ".jpg" : ".mp4"));
            String filePathAbsolute = cacheFile.getAbsolutePath ();
            // Reuse a copy made by an earlier attempt
            long size = cacheFile.length ();
            // A non-empty cache file from an earlier attempt is returned without copying again; a
            // missing file reports length 0 and is copied.
            if (size != 0)
                return cacheFile;

            FileDescriptor fd = pfd.getFileDescriptor ();
            FileInputStream fis = null;
            FileOutputStream fos = null;
            try
            {
                fis = new FileInputStream (fd);
                fos = new FileOutputStream (filePathAbsolute);
                // Copies in 4 KB chunks until read returns -1 at end of stream.
                byte[] buf = new byte[4 * 1024];
                int bytesRead;
                while ((bytesRead = fis.read (buf)) != -1)
                    fos.write (buf, 0, bytesRead);

                // result is set only after the whole copy succeeds; an IOException during the copy
                // leaves it null.
                result = new File (filePathAbsolute);
            }
            catch (IOException ex)
            {
                DbLogger.logWarning ("UploadTask", "Failed to read file for " + upload.getUUID ());
            }
            finally
            {
                // Close errors are ignored so they cannot replace the result.
                try {
                    if (fis != null) fis.close ();
                    if (fos != null) fos.close ();
                } catch (IOException e) {}
            }
        }
        catch (FileNotFoundException ex)
        {
            DbLogger.logWarning ("UploadTask", "Failed to read file for " + upload.getUUID ());
        }
        return result;
    }

    /**
     * Copies one JSON field as a string into a column. A missing key throws JSONException, which
     * is ignored, and JSON null becomes "null" and is skipped, so neither overwrites local data.
     * For example, {"cost": 12.5} puts "12.5", while {"cost": null} leaves cost unchanged.
     */
    private void putJsonValue (ContentValues cv, String columnName, JSONObject json, String keyName)
    {
        try
        {
            Object o = json.get (keyName);
            // Json value is "null" string would override valid local data, ignore it.
            if ((o != null) && !("null".equals (o.toString())))
                cv.put (columnName, o.toString ());
        }
        catch (JSONException e)
        {}
    }

    /**
     * Updates only this upload's row, addressed by its _id.
     */
    private void setUploadStatus (String status)
    {
        Uri uri = ContentUris.withAppendedId (UploadsProvider.contentUri, upload._id);
        ContentValues cv = new ContentValues ();
        cv.put ("uploadStatus", status);
        context.getContentResolver ().update (uri, cv, null, null);
    }

    @Override
    protected String doInBackground (Void... params)
    {
        // Cleared so a message from an earlier run of this object cannot leak into the result.
        errorMessage = null;

        // Build the parts of the multipart HTTP POST:
        ArrayList<MultipartPart> multiParts = new ArrayList<MultipartPart> (3);

        // Always the first part, which also satisfies postMultipart's rule that at least one part
        // exists.
        MultipartPart oemCode = new MultipartPart ("oemCode", MultipartPart.PartType.BLOB, null);
        oemCode.setBlob (upload.oemCode.getBytes (), null);
        multiParts.add (oemCode);
        // Stays empty unless a cache copy is made, and only that copy is deleted after posting.
        String fileToDelete = "";

        // Completion, tracking, work order, line and note uploads send only the oemCode and the
        // encrypted payload, with no file part.
        if (upload.fileType.equalsIgnoreCase ("completion"))
        {
        }
        else if (upload.fileType.equalsIgnoreCase ("survey"))
        {
            MultipartPart answers = new MultipartPart ("file", MultipartPart.PartType.FILE, "application/json");
        
            // surveyAnswerJson holds either JSON text or a path. If the path is a readable file
            // its contents are sent; otherwise the string itself is sent as the JSON.
            String answerData = upload.surveyAnswerJson;
            File f = new File (answerData);
            if (f.canRead ())
            {
                try
                {
                    answerData = readFileText (f);
                }
                catch (IOException e)
                {
                    String msg = "Error reading survey answers from file: " + e.getMessage ();
                    DbLogger.logError ("UploadTask", msg);
                    // The upload stops without posting and without changing the row's status.
                    return itemLabel + " answers are corrupt, please resubmit the " + itemLabel.toLowerCase () + ".";
                }
            }

            // The file name uses the current time in milliseconds, for example
            // survey_1700000000000.json.
            answers.setBlob (answerData.getBytes (), "survey_" + Long.toString (System.currentTimeMillis ()) + ".json");
            multiParts.add (answers);
            // Set before the payload is built so it is sent as the source field.
            upload.source = "app";
        }
        else if (upload.fileType.equalsIgnoreCase ("tracking"))
        {
        }
        else if (upload.fileType.equalsIgnoreCase ("checkin"))
        {
            MultipartPart checkin = new MultipartPart ("file", MultipartPart.PartType.FILE, "application/json");
            // Check-in data is always inline JSON, never a file path.
            checkin.setBlob (upload.surveyAnswerJson.getBytes (), "checkin_" + Long.toString (System.currentTimeMillis ()) + ".json");
            multiParts.add (checkin);
        }
        else if (upload.fileType.equalsIgnoreCase ("workOrder") ||
                 upload.fileType.equalsIgnoreCase ("line") ||
                 upload.fileType.equalsIgnoreCase ("note"))
        {
        }
    	else
        {
            // Every other fileType is handled as a media file, a video when fileType is "video"
            // and a JPEG picture otherwise.
            File file;
            File safePathFile = null;
            String filePath = (upload.filePath != null) ? upload.filePath : "";
            // The managed copy is preferred; filePath is used only when no managed path is set.
            String managedPath = upload.getManagedPath ();
            if (!TextUtils.isEmpty (managedPath))
                file = new File (managedPath);
            else
                file = new File (filePath);

            if (!file.exists ())
            {
                ContentResolver crUploads = context.getContentResolver ();

                // Make sure the upload wasn't completed since it started.
                Uri uploadUri = ContentUris.withAppendedId (UploadsProvider.contentUri, upload._id);
                String whereClause = null;
                String[] whereParams = null;
                // Re-reads the row because another task may have finished or started this upload
                // after it was queued; in that case an empty result is returned without posting.
                Cursor uploadCursor = crUploads.query (uploadUri, null, whereClause, whereParams, null);
                if (uploadCursor != null)
                {
                    int statusCol = uploadCursor.getColumnIndex ("uploadStatus");
                    while (uploadCursor.moveToNext ())
                    {
                        String status = uploadCursor.getString (statusCol);
                        if ((status.equals ("UPLOAD_COMPLETE")) ||
                            (status.equals ("UPLOAD_RUNNING")))
                                return "";
                    }
                }

                DbLogger.logWarning ("UploadTask", "Falling back on external storage for " + upload.getUUID () + ", file: " + filePath);

                // From Android Q onward filePath is treated as a content URI and copied to the
                // cache; earlier versions open it as a plain path.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
                {
                    safePathFile = copyToCache (crUploads, filePath);
                    if (safePathFile != null)
                        fileToDelete = safePathFile.getAbsolutePath ();

                    file = safePathFile;
                }
                else
                {
                    file = new File (filePath);
                    safePathFile = file;
                }

                // A null file means the cache copy failed.
                if (file == null || !file.exists ())
                {
                    DbLogger.logWarning ("UploadTask", "File unable to be found for " + upload.getUUID ());
                    return "File not found: " + upload.filePath;
                }
                else
                {
                    DbLogger.logWarning ("UploadTask", "Found file with safe path for " + upload.getUUID ());
                }

            }

            // A zero-length file is replaced by safePathFile only when that file is a different,
            // non-empty file; otherwise the user is told to delete the upload.
            if (file.length () == 0)
            {
                // Before we err out, if we found a file at filePath (safe path) we'll at least try and recover
                // by using that file instead.
                if (file != safePathFile && safePathFile != null && safePathFile.length () != 0)
                {
                    file = safePathFile;
                }
                else
                {
                    return "This item is damaged and can not be uploaded. Please delete this upload.";
                }
            }

            // Videos are opened with MediaMetadataRetriever both to check that they are readable
            // and to take a JPEG preview, which is sent as the "file" part next to the video.
            if ("video".equalsIgnoreCase (upload.fileType))
            {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever ();
                RuntimeException videoException = null;
                try
                {
                    retriever.setDataSource (file.getAbsolutePath ());
                }
                catch (IllegalArgumentException e)
                {
                    DbLogger.logError ("UploadTask", "Video error: " + e.getMessage ());
                    return "This video is damaged and can not be uploaded. Please delete this upload.";
                }
                catch (RuntimeException e)
                {
                    // Other runtime errors are kept so the data source can be retried from
                    // safePathFile.
                    videoException = e;
                }

                if (videoException != null)
                {
                    try
                    {
                        DbLogger.logWarning ("UploadTask", "Falling back on external storage for video file [" + safePathFile.getName () + "](" + videoException.getMessage () + ")");
                        retriever.setDataSource (safePathFile.getAbsolutePath ());
                        videoException = null;
                    }
                    catch (RuntimeException ignored)
                    {
                        videoException = ignored;
                    }
                }

                if (videoException != null)
                {
                    DbLogger.logError ("UploadTask", "Video error: " + videoException.getMessage ());
                    return "This video is damaged and can not be uploaded. Please delete this upload.";
                }

                // Extract a frame from the video as the preview:
                Bitmap thumb = retriever.getFrameAtTime ();
                if (thumb == null)
                    thumb = retriever.getFrameAtTime (2 * 1000000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

                if (thumb == null)
                {
                    DbLogger.logWarning ("UploadTask", "Failed to extract frame from " + file.getPath ());
                    return "Unable to extract a picture from this video. It can not be uploaded at this time.";
                }

                ByteArrayOutputStream bos = new ByteArrayOutputStream ();
                // Compressed in memory at JPEG quality 90 and named after the GPS timestamp, like
                // the video.
                thumb.compress (Bitmap.CompressFormat.JPEG, 90, bos);

                MultipartPart picture = new MultipartPart ("file", MultipartPart.PartType.FILE, "image/jpeg");
                picture.setBlob (bos.toByteArray (), upload.gpsTimestamp + ".jpg");
                try
                {
                    bos.close ();
                }
                catch (IOException ignored) {}
                multiParts.add (picture);

                // The video goes in a separate "video" field, while the preview uses the same
                // "file" field that pictures use.
                MultipartPart video = new MultipartPart ("video", MultipartPart.PartType.FILE, "video/mp4");
                try
                {
                    video.setFile (file.getAbsolutePath (), upload.gpsTimestamp + ".mp4");
                    multiParts.add (video);
                }
                catch (IllegalStateException e)
                {
                    errorMessage = "Upload Exception: "+e.toString ();
                    Log.e ("UploadTask", "Exception uploading video in UploadTask(): ", e);
                    DbLogger.logWarning ("UploadTask", "Exception uploading video in UploadTask(): " + e);
                    return errorMessage;
                }
            }
            else
            {
                MultipartPart picture = new MultipartPart ("file", MultipartPart.PartType.FILE, "image/jpeg");
                try
                {
                    // A null name is passed, so MultipartPart chooses the file name for pictures.
                    picture.setFile (file.getAbsolutePath (), null);
                    multiParts.add (picture);
                }
                catch (IllegalStateException e)
                {
                    errorMessage = "HTMLFormPart Exception: " + e.toString ();
                    Log.e ("UploadTask", "Exception in UploadTask()", e);
                    DbLogger.logWarning ("UploadTask", "Exception uploading picture in UploadTask(): " + e);
                    return errorMessage;
                }
            }

            // tainted is true when hashing fails, no signature was recorded or the file's SHA-256
            // differs from the stored signature; the payload sends the opposite as authenticated.
            String sha256 = CryptoUtils.sha256OfFile (file);
            upload.tainted = sha256 == null || TextUtils.isEmpty (upload.securitySignature) || !sha256.equals (upload.securitySignature);
    	}

	    // Linear backoff of one second per recorded failure, so 3 failures wait 3,000 ms; an
	    // interrupt ends the wait early without error.
	    int failureCount = upload.failureCount;
    	try
    	{
    	    if(failureCount != 0)
            {
                Thread.sleep (failureCount * 1000L);
            }
    	}
        catch (InterruptedException e)
		{}

        // Returning null after cancellation leads AsyncTask to call onCancelled, which resets the
        // status.
        if (isCancelled ())
            return null;

		// Set before posting, and it is the status the missing-file check treats as another task
		// already running this upload.
		setUploadStatus ("UPLOAD_RUNNING");

	    //build the JSON structure with required fields
        JSONObject json = new JSONObject ();
        try
        {
            json.put ("deviceName", Build.MODEL);
            json.put ("oemCode", upload.oemCode);
            json.put ("securitySignature", upload.securitySignature);
            json.put ("authenticated", !upload.tainted);
            json.put ("uuid", upload.getUUID ());
            json.put ("sourceUuid", upload.getSourceUuid ());
            json.put ("parentUuid", upload.parentId);
            json.put ("template", upload.surveyTemplateId);
            json.put ("bookmark", upload.surveyQuestionId);
            json.put ("evidenceType", upload.evidenceType);
            json.put ("fileType", upload.fileType);
            json.put ("uploaderVersion", appVersion);
            json.put ("gpsLatitude", upload.gpsLatitude);
            json.put ("gpsLongitude", upload.gpsLongitude);
            json.put ("gpsTimestamp", upload.gpsTimestamp);
            json.put ("gpsAccuracy", upload.gpsAccuracy);
            json.put ("csrTimeStampSource","mobile");
            json.put ("csrLocationSource","mobile");
            json.put ("locationDifference", upload.locationDifference);
            json.put ("status", "initialUpload");
            json.put ("notes", upload.notes);
            json.put ("key0", upload.key0);
            json.put ("key1", upload.key1);
            json.put ("key2", upload.key2);
            json.put ("key3", upload.key3);
            json.put ("key4", upload.key4);
            json.put ("key5", upload.key5);
            json.put ("clientCode", upload.clientCode);
            json.put ("source", upload.source);
            json.put ("auto_relay", upload.autoRelay);
            json.put ("csrCertifiedTime", upload.csrCertifiedTime);
            // -1 marks an unknown time, so the field is left out.
            if (upload.lastCertifiedTime != -1)
                json.put ("lastCertifiedTime", upload.lastCertifiedTime);
			JSONObject parameters = null;
            if (!TextUtils.isEmpty (upload.parameters))
                parameters = new JSONObject (upload.parameters);
            // putOpt with a null value leaves parameters out, which happens when the upload has
            // none.
            json.putOpt ("parameters", parameters);

            // attribute1 to attribute30 are always sent, whatever the upload type.
            for (int i = 1; i <= 30; ++i)
                json.put ("attribute"+i, upload.getAttribute (i));

            json.put ("createdBy", upload.createdBy);
            json.put ("createdBySubUser", upload.createdBySubUser);
			SharedPreferences configPrefs = PreferenceManager.getDefaultSharedPreferences (context);
            // The stored device_uid is the fallback for both deviceId and phoneNumber.
            String deviceId = configPrefs.getString ("device_uid", "");
            if (!TextUtils.isEmpty (this.deviceId))
                json.put ("deviceId", this.deviceId);
            else
                json.put ("deviceId", deviceId);

            if (!TextUtils.isEmpty (this.phoneNumber))
                json.put ("phoneNumber", this.phoneNumber);
            else
                json.put ("phoneNumber", deviceId);

            json.put ("serialNumber", this.serialNumber);
            json.put ("sdkVersion", this.sdkVersion);
        }
        catch (JSONException e)
        {
            // A JSONException stops filling the object; fields put so far are still encrypted and
            // sent.
            Log.e("UploadTask", "UploadPictureTask.doInBackground JSONException: " + e);
            DbLogger.logError ("UploadTask", "doInBackground JSONException: " + e);
        }

        String data = json.toString ();
        // The metadata is encrypted with the upload's own API key and sent as the last part, named
        // payload.
        data = CryptoUtils.encrypt3Des (upload.lanralorApiKey, data);
        MultipartPart payload = new MultipartPart ("payload", MultipartPart.PartType.BLOB, null);
        payload.setBlob (data.getBytes (), null);
        multiParts.add (payload);

        // A cancel during the checks above stops before the network call; the row stays
        // UPLOAD_RUNNING until onCancelled resets it.
        if (isCancelled ())
            return null;

        try
        {
            // postMultipart reports server and IO failures through errorMessage, so it only throws
            // for an empty part list or an unchecked error.
            postMultipart (upload.uploadUrl, multiParts);

            // The cache copy is removed after any post that did not throw, even if the server
            // reported an error, so the next attempt copies the file again.
            if (fileToDelete != "")
            {
                File fd = new File (fileToDelete);
                if (fd.exists ())
                    fd.delete ();
            }
	    }
        catch (Exception e)
        {
            errorMessage = "Upload Exception: " + e.toString ();
            Log.e("UploadTask", "Exception in UploadPictureTask()", e);
			DbLogger.logWarning ("UploadTask", "Exception in UploadPictureTask(): " + e);
        }

        // An empty string, not null, signals success to the callback.
        if (TextUtils.isEmpty (errorMessage))
            return "";
        else
        	return errorMessage;
    }

    @Override
    protected void onPostExecute (String error)
    {
        // Runs on the main thread after a run that was not cancelled, passing the empty result or
        // error text.
        callback.onResult (error);
    }

    @Override
    protected void onCancelled ()
    {
        // Runs on the main thread in place of onPostExecute after a cancel; the row goes back to
        // PENDING_UPLOAD so it can be picked up again, and the callback gets onComplete instead of
        // onResult.
        setUploadStatus ("PENDING_UPLOAD");
        String msg = "UploadTask: cancelled: " + upload._id;
        DbLogger.logDebug ("UploadTask", msg);
        callback.onComplete ();
        super.onCancelled ();
    }
}
