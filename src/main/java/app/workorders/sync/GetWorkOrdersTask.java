/*
 * Downloads the account's work orders from the web service on a background thread and merges them
 * into the local work order, service, note, line and meeting providers. doInBackground pauses
 * uploads, records which work orders have pending uploads, posts the request, then reads a header
 * object followed by one JSON object per work order. Before reading items it snapshots local rows
 * through the load methods. Each item becomes ContentValues that keep some local values, written
 * in batches through bulkInsertRows, updateNotes, updateLines and upsertMeeting. Afterwards cached
 * images of work orders absent from the response are removed, and a full refresh deletes snapshot
 * rows that were not replaced.
 */
package app.workorders.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.JobIntentService;
import androidx.preference.PreferenceManager;

import com.lanralor.customer.model.LineProvider;
import com.lanralor.customer.model.MeetingProvider;
import com.lanralor.customer.model.NoteProvider;
import com.lanralor.customer.model.OptionsBase;
import com.lanralor.customer.model.ServiceProvider;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.customer.model.WorkOrder;
import com.lanralor.customer.model.WorkOrderProvider;
import com.lanralor.mobile.db.DbUtils;
import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.model.LanralorConfig;
import com.lanralor.mobile.service.NotificationService;
import com.lanralor.mobile.service.UploadScheduler;
import com.lanralor.mobile.util.CryptoUtils;
import com.lanralor.mobile.util.DbLogger;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonStreamParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The String parameters of execute are not read. Progress is published as (work orders read,
 * header count), and the result is a user-facing error message, or null when the import finished.
 */
public class GetWorkOrdersTask extends AsyncTask<String, Integer, String> {

    /**
     * Receives onRangeUpdate during the import and onWorkOrder at the end; setListener can replace
     * it before those callbacks run.
     */
    private WorkOrderListener listener;
    private Context context;
    /**
     * Supplies the email used as owningUser and in every local filter, the password sent with the
     * request, and entity for the meeting delete; the header response may update it through
     * applyLoginResponse.
     */
    private UserInfo account;
    private List<String> workItemIds, 	// null: refresh all, else refresh these work items
                         workOrderNumbers;
    /**
     * Stays null unless exactly one work order row was bulk inserted; onPostExecute passes it to
     * the listener either way.
     */
    private WorkOrder workOrder;
    private ArrayList<String> workOrderIds; // _id of all local work orders before the import, pruned after a full refresh.
    private HashMap<Integer, String> streetViewImages; // id -> fname of all workOrders with images so we can delete obsolete wo's.
    private HashMap<Integer, String> propertyPhotos;   // id -> fname of all workOrders with images so we can delete obsolete wo's.
    /**
     * Meetings present before the import, keyed by meetingId. upsertMeeting removes each one it
     * updates, so after the loop only meetings no work order in the response referenced remain.
     */
    private HashMap<Long, ContentValues> meetingsById;
    /**
     * Display label read from the wo_label preference, defaulting to "Work Order"; only the error
     * messages built in doInBackground use it.
     */
    private String workOrderLabel;

    /**
     * Only stores its arguments and reads the label; no database or network work happens until
     * execute runs doInBackground. When both id lists are given, workItemIds takes precedence in
     * the request.
     */
    public GetWorkOrdersTask(final Context context, final WorkOrderListener listener, final UserInfo account, final List<String> workItemIds, List<String> workOrderNumbers) {
        super();
        this.context = context;
        this.listener = listener;
        this.account = account;
        this.workItemIds = workItemIds;
        this.workOrderNumbers = workOrderNumbers;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.workOrderLabel = preferences.getString(LanralorConfig.ConfigKey.wo_label.toString(), "Work Order");
    }

    /**
     * Writes one meeting matched by meetingId: an existing row is updated through its uuid path
     * and dropped from meetingsById, otherwise the values are inserted. A null argument means the
     * work order had no meetingId or no meeting object. meetingsById must already be loaded by
     * doInBackground before this runs.
     */
    private void upsertMeeting(ContentResolver resolver, ContentValues values) {
        if( values == null )
            return;
        String[] upArgs = { values.getAsString("meetingId") };
        Cursor cursor = resolver.query( MeetingProvider.contentUri, new String[] { "uuid", "meetingId" }, "meetingId=?", upArgs, null );
        if( cursor != null && cursor.moveToFirst() ) {
            String uuid = cursor.getString(0);
            resolver.update( Uri.withAppendedPath( MeetingProvider.contentUri, uuid ), values, null, null );
            Long mtgId = cursor.getLong(1);
            // Removing the entry here is what keeps this meeting out of the final full-refresh
            // meeting delete.
            meetingsById.remove(mtgId);
        } else {
            resolver.insert( Uri.withAppendedPath( MeetingProvider.contentUri, null ), values );
        }
        if( cursor != null )
            cursor.close();
    }

    @SuppressWarnings("Convert2streamapi")
    /**
     * fname list has name of file without path prefix.
     */
    private int deleteFiles( List<String> fnames, String path ) {
        int rval = 0;
        boolean exists = (new File( path )).exists();
        if( exists ) {
            final int numFnames = fnames.size();
            for( int i = 0; i < numFnames; i++ ) {
                String fqfname = path + fnames.get(i);
                File f = new File( fqfname );
                if( f.exists() ) {
                    if( f.delete() )
                        rval++;
                }
            }
        }
        return rval;
    }

    /**
     * Deletes the lines in preExistingHt whose uuid is not in importedUuids. Returns the number of
     * rows deleted.
     */
    private int deleteStaleLines(ContentResolver resolver, HashMap<String, ContentValues> preExistingHt, ArrayList<String> importedUuids) {
        int rval = 0;
        List<String> staleLines = new ArrayList<>();
        for( String uuid : preExistingHt.keySet() ) {
            if( !importedUuids.contains(uuid) ) {
                staleLines.add(uuid);
                ContentValues cv = preExistingHt.get(uuid);
            }
        }
        // The stale uuids go to DbUtils.buildInClauses, which fills inClauses and inClauseArgs for
        // batchDelete on the uuid column; doInBackground compares the result with the map size.
        String[] inArgs = staleLines.toArray(new String[0]);
        ArrayList<String> inClauses = new ArrayList<>();
        ArrayList inClauseArgs = new ArrayList<>();
        DbUtils.buildInClauses( inArgs, inClauses, inClauseArgs );
        rval += DbUtils.batchDelete( resolver, LineProvider.contentUri, "uuid", inClauses, inClauseArgs );
        return rval;
    }

    /**
     * Uses the same selection rule as deleteStaleLines, applied to notes, and also removes
     * attachment files. Example: a stale note with noteId 88, ext jpg and a non-null hash queues
     * 88.jpg, which is deleted from Downloads/notes after the rows. The returned count covers rows
     * only, not files.
     */
    private int deleteStaleNotes(ContentResolver resolver, HashMap<String, ContentValues> preExistingNotesHT, ArrayList<String> importedUuids) {
        int rval = 0;
        List<String> notesFnames = new ArrayList<String>();
        List<String> staleNotes = new ArrayList<String>();
        for( String uuid : preExistingNotesHT.keySet() ) {
            if( !importedUuids.contains(uuid) ) {
                staleNotes.add(uuid);
                ContentValues cv = preExistingNotesHT.get(uuid);
                if( cv.get("attachmentHash") != null	) { // attachment file is named <noteId>.<ext>
                    String id = cv.getAsString("noteId");		
                    String ext = String.valueOf(cv.get("attachmentExt"));	
                    notesFnames.add( id + "." + ext );	
                }
            }
        }
        String[] inArgs = staleNotes.toArray(new String[0]);
        ArrayList<String> inClauses = new ArrayList<>();
        ArrayList inClauseArgs = new ArrayList<>();
        DbUtils.buildInClauses( inArgs, inClauses, inClauseArgs );
        rval += DbUtils.batchDelete( resolver, NoteProvider.contentUri, "uuid", inClauses, inClauseArgs );
        // The trailing separator lets deleteFiles append bare file names.
        String path = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + File.separator + "notes" + File.separator;
        deleteFiles( notesFnames, path );
        return rval;
    }

    /**
     * Copies the list into an array for ContentResolver.bulkInsert and returns the provider's
     * count. A shortfall is only logged, so callers that add the result, such as the inserted
     * counter, see the number actually written.
     */
    private int bulkInsertRows( ContentResolver resolver, Uri tableUri, ArrayList<ContentValues> rows ) {
        ContentValues[] cvArray = new ContentValues[ rows.size() ];
        rows.toArray( cvArray );
        int rval = resolver.bulkInsert(tableUri, cvArray);
        if( rval != rows.size() ) {
            Log.d("GetWorkOrdersTask", "bulkInsert did not write all rows: " + rval + " inserted, but " + rows.size() + " were expected." );
        }
        return rval;
    }

    /**
     * Snapshots every local line keyed by uuid, with lastUpdateId, lineId and workOrderId.
     * updateLines uses the keys to choose update or insert, and the final prune uses lineId and
     * workOrderId to keep some lines. Any exception is printed and whatever was read so far is
     * returned, so a failed query yields an empty map.
     */
    private HashMap<String, ContentValues> loadLines( ContentResolver contentResolver ) {
        HashMap<String, ContentValues> preExistingLinesHT = new HashMap<>();
        try {
            // make a hash tab with all preexisting lines, by uuid...
            Cursor c = contentResolver.query( LineProvider.contentUri,
                    new String[] { "uuid", "lastUpdateId", "lineId", "workOrderId" },
                    null, null, null );
            if( c != null ) {
                while( c.moveToNext() ) {
                    ContentValues cv = new ContentValues();
                    cv.put( "uuid", c.getString(0) );
                    cv.put( "lastUpdateId", c.getString(1) );
                    cv.put( "lineId", c.getString(2) );
                    cv.put( "workOrderId", c.getString(3) );
                    preExistingLinesHT.put( c.getString(0), cv );
                }
                c.close();
            }
        } catch( Exception e ) {
            e.printStackTrace();
        }
        return preExistingLinesHT;
    }

    /**
     * Snapshots every local meeting keyed by its numeric meetingId, each value holding uuid and
     * meetingId; doInBackground stores the result in meetingsById. Errors are printed and a
     * partial or empty map is returned.
     */
    private HashMap<Long, ContentValues> loadMeetings( ContentResolver contentResolver ) {
        HashMap<Long, ContentValues> rval = new HashMap<>();
        try {
            // make a hash tab with all preexisting meetings, by meetingId...
            Cursor c = contentResolver.query( MeetingProvider.contentUri,
                    new String[] { "uuid", "meetingId" },
                    null, null, null );
            if( c != null ) {
                while( c.moveToNext() ) {
                    ContentValues cv = new ContentValues();
                    cv.put( "uuid", c.getString(0) );
                    Long bigInt = c.getLong(1);
                    cv.put( "meetingId", bigInt );
                    rval.put( bigInt, cv );
                }
                c.close();
            }
        } catch( Exception e ) {
            e.printStackTrace();
        }
        return rval;
    }

    /**
     * Snapshots every local note keyed by uuid. The values hold the columns updateNotes compares
     * (lastUpdateId, body, attachmentHash, attachmentExt) and the ones the prune and file cleanup
     * read (noteId, type, ref). The uuid is only the key, not a value.
     */
    private HashMap<String, ContentValues> loadNotes( ContentResolver contentResolver ) {
        HashMap<String, ContentValues> preExistingNotesHT = new HashMap<>();	
        try {
            // make a hash tab with all preexisting notes and their attachment hashes...
            Cursor c = contentResolver.query( NoteProvider.contentUri,
                    new String[] { "uuid", "noteId", "lastUpdateId", "body",
                            "attachmentHash", "attachmentExt", "type", "ref" },
                    null, null, null );
            if( c != null ) {	
                while( c.moveToNext() ) {		
                    ContentValues cv = new ContentValues();
                    // isNull keeps a missing noteId as null instead of 0; the final prune keys on
                    // a null noteId.
                    cv.put( "noteId", c.isNull(1) ? null : c.getLong(1) );
                    cv.put( "lastUpdateId", c.getString(2) );
                    cv.put( "body", c.getString(3) );
                    cv.put( "attachmentHash", c.getString(4) );
                    cv.put( "attachmentExt", c.getString(5) );
                    cv.put( "type", c.getInt(6) );
                    cv.put( "ref", c.getString(7) );		
                    preExistingNotesHT.put( c.getString(0), cv );	
                }		
                c.close();
            }		
        } catch( Exception e ) {	
            e.printStackTrace();		
        }		
        return preExistingNotesHT;	
    }

    /**
     * Returns the _id of each service row owned by the account whose status is not "Ad Hoc" and
     * whose type is not "local". COALESCE turns a NULL status or type into '' so such rows still
     * match, where a plain != against NULL would drop them. The ids are captured before new
     * services are inserted, so the full-refresh delete touches only rows that existed before this
     * import.
     */
    private ArrayList<Long> loadServiceIds( ContentResolver contentResolver ) {
        ArrayList<Long> workOrderServiceIds = new ArrayList<Long>();
        Cursor servicesCursor = contentResolver.query(
                ServiceProvider.contentUri,
                new String[]{ "_id" },
                "COALESCE(status,'') !=? AND COALESCE(type,'') !=? AND owningUser=?",
                new String[]{ "Ad Hoc", "local", account.email }, null);
        if( servicesCursor != null ) {
            while( servicesCursor.moveToNext() ) {	
                long id = servicesCursor.getLong(0);
                workOrderServiceIds.add(id);
            }
            servicesCursor.close();
        }
        return workOrderServiceIds;
    }

    /**
     * Snapshots the account's work orders with the same filter as loadServiceIds. As a side effect
     * it resets and fills three fields: workOrderIds with row _id values for the later delete, and
     * streetViewImages and propertyPhotos with the cache file each work order may own. The
     * returned map, keyed by the workOrderId string, supplies the local values the import keeps.
     * It must run before any new rows are inserted.
     */
    private HashMap<String, ContentValues> loadWorkOrders( ContentResolver contentResolver ) {
        workOrderIds = new ArrayList<String>();
        streetViewImages = new HashMap<>();
        propertyPhotos = new HashMap<>();
        HashMap<String, ContentValues> preExistingWorkOrdersHT = new HashMap<>();
        Cursor woCursor = contentResolver.query(
                WorkOrderProvider.contentUri,
                new String[]{
                        "_id", "workOrderId", "unpublished",
                        "gpsLatitude", "gpsLongitude", "status", "fieldStatus", "lastUpdateId", "lastViewDate", "propertyId" },
                "COALESCE(status,'') !=? AND COALESCE(type,'') !=? AND owningUser=?",
                new String[]{"Ad Hoc", "local", account.email }, null);

        if( woCursor != null ) {
            int colIndex = woCursor.getColumnIndex( "_id" );
            int woIdIndex = woCursor.getColumnIndex( "workOrderId" );
            int unpublishedIndex = woCursor.getColumnIndex( "unpublished" );
            int latIndex = woCursor.getColumnIndex( "gpsLatitude" );
            int lonIndex = woCursor.getColumnIndex( "gpsLongitude" );
            int statusIndex = woCursor.getColumnIndex( "status" );
            int fieldStatusIndex = woCursor.getColumnIndex( "fieldStatus" );
            int luIdIndex = woCursor.getColumnIndex( "lastUpdateId" );
            int lvdIndex = woCursor.getColumnIndex( "lastViewDate" );
            int propertyIdIndex = woCursor.getColumnIndex( "propertyId" );
            while( woCursor.moveToNext() ) {
                ContentValues cv = new ContentValues();
                cv.put( "_id", String.valueOf(woCursor.getInt(colIndex)));
                String workOrderId = woCursor.getString(woIdIndex);
                cv.put( "workOrderId", workOrderId); 
                cv.put( "unpublished", woCursor.getString(unpublishedIndex) );
                String lat = woCursor.getString(latIndex);
                String lon = woCursor.getString(lonIndex);
                if( lat != null && lon != null ) {
                    // Example: latitude "40.5" and longitude "-73.9" give 40.5_-73.9.png. Only
                    // rows with both coordinates get an entry, and the workOrderId string is
                    // parsed as an int for the key.
                    String streetViewFname = lat+"_"+lon+".png";
                    streetViewImages.put( Integer.parseInt(workOrderId), streetViewFname ); 
                }
                cv.put( "gpsLatitude", lat );
                cv.put( "gpsLongitude", lon );
                cv.put( "status", woCursor.getString(statusIndex) );
                cv.put( "fieldStatus", woCursor.getString(fieldStatusIndex) );
                cv.put( "lastUpdateId", woCursor.getString(luIdIndex) );
                cv.put( "lastViewDate", woCursor.getLong(lvdIndex) );

                int propertyId = woCursor.getInt( propertyIdIndex );
                // A propertyId of 0 means no photo entry; otherwise the file name comes from the
                // id, e.g. 512 gives 512.png.
                if( propertyId != 0 ) {
                    propertyPhotos.put( Integer.parseInt( workOrderId ), propertyId+".png" );
                }
                // The map is keyed by the server's workOrderId, while workOrderIds collects the
                // local _id that the full-refresh delete targets.
                preExistingWorkOrdersHT.put( woCursor.getString( woIdIndex ), cv );
                workOrderIds.add( woCursor.getString(colIndex) );
            }
            woCursor.close();
        }
        return preExistingWorkOrdersHT;
    }

    /**
     * Copies only when get(src) yields a JSON primitive. Otherwise dest is left unset, so
     * an update keeps the stored column value.
     */
    private void copyField(ContentValues values, String dest, JsonObject json, String src ) {
        JsonElement jsonE = json.get(src);
        if( jsonE != null && jsonE.isJsonPrimitive() ) {
            // getAsString renders numbers and booleans as text, e.g. 42 becomes "42"; a JSON null
            // is not a primitive and is skipped.
            values.put(dest, jsonE.getAsString() );
        }
    }

    /**
     * A uuid already in the snapshot is updated row by row through its uuid path, with no
     * lastUpdateId comparison; the rest go through one bulkInsertRows call. Returns the total rows
     * reported. The method leaves the snapshot map alone; the caller removes the batch's uuids
     * afterwards.
     */
    private int updateLines(ContentResolver contentResolver, HashMap<String, ContentValues> preExistingLinesHT, ArrayList<ContentValues> lineValuesList) {
        int rval = 0;
        ArrayList<ContentValues> inserts = new ArrayList<ContentValues>();
        final int numLines = lineValuesList.size();
        for (int i = 0; i < numLines; i++) {
            ContentValues lineVals = lineValuesList.get(i);
            String uuid = lineVals.getAsString("uuid");
            if (preExistingLinesHT.containsKey(uuid)) {
                rval += contentResolver.update(Uri.withAppendedPath(LineProvider.contentUri, uuid), lineVals, null, null);
            } else {
                inserts.add(lineVals);
            }
        }
        if( inserts.size() > 0 ) {
            rval += bulkInsertRows( contentResolver, LineProvider.contentUri, inserts );
        }
        inserts.clear();
        return rval;
    }

    /**
     * Known uuids are updated through the uuid path; read is reset to 0 only when lastUpdateId
     * changed and either the attachment hash or the body differs. Unknown uuids get read 0 and are
     * bulk inserted. Replaced attachment files are then deleted from Downloads/notes. The incoming
     * ContentValues are modified in place, and the caller clears the list right after.
     */
    private int updateNotes(ContentResolver contentResolver, HashMap<String, ContentValues> preExistingNotesHT, ArrayList<ContentValues> woNotesValuesList) {
        int rval = 0;
        List<String> updateNotesFnames = new ArrayList<>();
        ArrayList<ContentValues> inserts = new ArrayList<>();
        final int numNotes = woNotesValuesList.size();
        for (int i = 0; i < numNotes; i++) {
            ContentValues woNotesValues = woNotesValuesList.get(i);
            String uuid = woNotesValues.getAsString("uuid");
            if (preExistingNotesHT.containsKey(uuid)) {
                ContentValues cv = preExistingNotesHT.get(uuid);
                // Update only if notes updated or attached image changed...
                if (!cv.getAsString("lastUpdateId").equals(woNotesValues.getAsString("lastUpdateId"))) {
                    // A stored hash of null never triggers file deletion, so a note that had no
                    // attachment only gets the body comparison.
                    String previousHash = cv.getAsString("attachmentHash");
                    String previousBody = cv.getAsString("body");
                    // ok so preExistingNotesHT == prev; woNotesValues == new ver: compare hashes/values
                    if( previousHash != null && !previousHash.equals(woNotesValues.getAsString("attachmentHash")) ) {
                        // note hash is different; prev is something; next is something/null
                        String id = woNotesValues.getAsString("noteId");
                        // The old file is named from the incoming noteId and the stored extension,
                        // e.g. noteId 88 with stored ext png gives 88.png. The attachment columns
                        // the server sent are then overwritten with blanks and attachmentValid 0.
                        String ext = String.valueOf(cv.get("attachmentExt"));
                        updateNotesFnames.add(id + "." + ext);
                        woNotesValues.put("attachmentHash", "");
                        woNotesValues.put("attachment", "");
                        woNotesValues.put("attachmentExt", "");
                        woNotesValues.put("attachmentName", "");
                        woNotesValues.put("attachmentValid", 0);
                        woNotesValues.put("read", 0);
                    } else if( previousBody != null && !previousBody.equals(woNotesValues.getAsString("body")) ) {
                        // note body is different; prev is something; next is something/null
                        woNotesValues.put("read", 0);
                    }
                }
                // uuid and noteId are taken out because the uuid is already in the update path, so
                // the update leaves both columns unchanged.
                woNotesValues.remove("uuid");
                woNotesValues.remove("noteId");
                rval += contentResolver.update(Uri.withAppendedPath(NoteProvider.contentUri, uuid), woNotesValues, null, null);
            } else {
                // new note, mark unread
                woNotesValues.put("read", 0);
                inserts.add(woNotesValues);
            }
        }
        if( inserts.size() > 0 ) {
            rval += bulkInsertRows(contentResolver, NoteProvider.contentUri, inserts);
        }
        inserts.clear();
        String path = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + File.separator + "notes" + File.separator;
        // purge leftover/replaced notes image files
        deleteFiles( updateNotesFnames, path );
        return rval;
    }

    /**
     * The order of steps matters. The pending-upload scan and the header come first. The load
     * snapshots are taken before any item is read. Items are buffered and flushed in batches while
     * streaming, leftovers are flushed after the connection closes, and only then are stale rows
     * and files pruned. Returns null on success or a message for onPostExecute.
     * IllegalStateException from the prune checks is not among the caught types and leaves the
     * method.
     */
    @Override
    protected String doInBackground(String... params) {
        String errStr = null;
        // Uploads are paused for the whole import. They resume at the end of this method on
        // success, in onPostExecute on error, and in onCancelled.
        context.sendBroadcast( new Intent( "PAUSE_UPLOADS" ) );
        ContentResolver contentResolver = context.getContentResolver();

        // Selects the pending completion uploads for this account, meaning any not yet marked
        // UPLOAD_COMPLETE or UPLOAD_ERROR. key1 is later matched against each work order's
        // workOrderId.
        String uploadsProjection[] = new String[] { "key1", "evidenceType" };
        String uploadsWhere = "createdBySubUser=? AND fileType=? AND uploadStatus NOT IN(?,?)";
        String uploadsWhereArgs[] = new String[]{ account.email, "completion",
                "UPLOAD_COMPLETE", "UPLOAD_ERROR" };

        Cursor cursor = context.getContentResolver().query( UploadsProvider.contentUri, uploadsProjection,
                uploadsWhere, uploadsWhereArgs, null );

        HashSet<String> uploadWoIds = new HashSet<>();
        HashSet<String> statusWoIds = new HashSet<>();

        if( cursor != null ) {
            while( cursor.moveToNext() && !cursor.isAfterLast() ){
                String eType = cursor.getString(1);
                // The five field-status evidence types, compared ignoring case, mark work orders
                // whose local fieldStatus must be kept; any other pending upload marks a work
                // order whose local status must be kept.
                if( "field status accepted".equalsIgnoreCase(eType) || "field status complete".equalsIgnoreCase(eType) ||
                    "field status in process".equalsIgnoreCase(eType) || "field status rejected".equalsIgnoreCase(eType) ||
                    "field status viewed".equalsIgnoreCase(eType) ) {
                    statusWoIds.add( cursor.getString(0) );
                } else {
                    // any other pending upload
                    uploadWoIds.add( cursor.getString(0) );
                }
            }
            cursor.close();
        }

        try {
            // The request body carries the account email, a SHA-1 hex digest of the password and
            // the password itself. workItemId or workOrderArray narrows the request, workItemIds
            // first; with neither list, no filter is sent.
            JSONObject credentials = new JSONObject();
            credentials.put( "email", account.email );
            credentials.put( "password", CryptoUtils.sha1Hex( account.password ) );
            credentials.put( "pwd", account.password );
            if( workItemIds != null ) {
                credentials.put( "workItemId", new JSONArray(workItemIds) );
            } else if( workOrderNumbers != null ) {
                credentials.put( "workOrderArray", new JSONArray(workOrderNumbers) );
            }
            WebApiClient serverConn = new WebApiClient(context);
            HttpURLConnection connection = serverConn.openConnection( "getMobileWorkOrders.html" );
            connection.setDoOutput( true ); // Triggers POST.

            // total stays -1 unless the header carries count; woCounter counts items read, and
            // inserted counts work order rows bulk inserted.
            int total = -1;
            int woCounter = 0;
            int inserted = 0;
            int responseCode;
            ArrayList<Long> workOrderServiceIds;
            HashMap<String, ContentValues> preExistingNotesHT;
            ArrayList<String> woNotesValuesNewUuids;
            ArrayList<Integer> importedWorkOrderIds;
            HashMap<String, ContentValues> preExistingLinesHT;
            ArrayList<String> linesValuesNewUuids;
            ArrayList<ContentValues> serviceValueList;
            ArrayList<ContentValues> workOrderValuesList;
            ArrayList<ContentValues> woNotesValuesList;
            ArrayList<ContentValues> lineValuesList;
            try {
                ContentValues values;
                // Closing the writer flushes the buffered payload before the response is
                // requested.
                BufferedWriter w = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream()));
                w.write( serverConn.buildPayload( credentials ) );
                w.close();
                InputStream stream = connection.getInputStream();
                BufferedReader in = new BufferedReader( new InputStreamReader( stream ) );
                // The status code is used only after streaming, to decide whether the prune runs.
                responseCode = connection.getResponseCode();
                // The response is a sequence of JSON values: the first is a header object and each
                // later one a work order object. JsonStreamParser yields them one at a time, so
                // items are handled as they are parsed.
                JsonStreamParser reader = new JsonStreamParser( in );
                if( reader.hasNext() ) {
                    JsonElement responseItem = reader.next();
                    if( responseItem != null ) {
                        JsonObject response = responseItem.getAsJsonObject();
                        if( response.has("count") ) {
                            total = response.get("count").getAsInt();
                        }
                        if( response.has("auth") ) {
                            // The whole header, as a string, goes to UserInfo.applyLoginResponse
                            // for this account.
                            UserInfo.applyLoginResponse(context, account, response.toString());
                        }
                        if( response.has("errors") ){
                            JsonArray errors = response.getAsJsonArray("errors");
                            String serverErrors = "";
                            // Example: errors ["Bad token", "Expired"] yields "Bad
                            // token\nExpired\n" and ends the task. An empty array leaves the
                            // string empty and the import continues. The early return passes
                            // through the finally block, which disconnects.
                            for( int i = 0; i < errors.size(); i++ ) {
                                serverErrors += errors.get(i).getAsString() + "\n";
                            }
                            if( !TextUtils.isEmpty(serverErrors) ) {
                                DbLogger.logWarning( "GetWorkOrdersTask", "getWorkOrders server error: " + serverErrors );
                                return serverErrors;
                            }
                        }
                        if( response.has("serverTime") ) {
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                            // The server time is stored under serverTime, encrypted with the
                            // default key, and markServerTime records it on the account.
                            String encryptedServerTime = CryptoUtils.encryptWithDefaultKey( response.get("serverTime").getAsString() );
                            preferences.edit().putString("serverTime", encryptedServerTime).apply();
                            account.markServerTime();
                        }
                    }
                }
                // h tab with all preexisting wo's, s.t. we can keep the [unpublished and lat/lon ] values if they exist...
                HashMap<String, ContentValues> preExistingWorkOrdersHT = loadWorkOrders(contentResolver);
                // These snapshots are taken after the header but before any item is read or
                // written, so every later prune and delete touches only rows that existed before
                // this import.
                workOrderServiceIds = loadServiceIds(contentResolver);
                preExistingNotesHT = loadNotes(contentResolver);
                // meetingsById must be filled before the loop because upsertMeeting removes
                // entries from it.
                meetingsById = loadMeetings(contentResolver);

                woNotesValuesNewUuids = new ArrayList<String>();
                importedWorkOrderIds = new ArrayList<Integer>();

                // all lines for all wo's, s.t. we can preen deprecated lines following insertions.
                preExistingLinesHT = loadLines(contentResolver);
                // The NewUuids lists collect every incoming line and note uuid across all batches.
                // They drive both the snapshot pruning after each flush and the final stale-row
                // delete.
                linesValuesNewUuids = new ArrayList<String>();
                serviceValueList = new ArrayList<>();
                workOrderValuesList = new ArrayList<>();
                woNotesValuesList = new ArrayList<ContentValues>();
                lineValuesList = new ArrayList<ContentValues>();
                // Each remaining value is one work order. It is converted, merged with local
                // state, and appended to batch lists that flush once they pass their thresholds.
                while( reader.hasNext() ) {
                    woCounter++;
                    JsonObject wo = reader.next().getAsJsonObject();
                    // workOrderId must be present. Its int form is recorded for the file and
                    // note/line pruning, while its string form keys the local lookups.
                    int wopk = wo.get("workOrderId").getAsInt();
                    importedWorkOrderIds.add( wopk );
                    values = new ContentValues();
                    copyField( values, "workOrderId"       , wo, "workOrderId"       );
                    copyField( values, "clientCode"        , wo, "clientCode"        );
                    copyField( values, "workOrderNumber"   , wo, "workOrderNumber"   );  
                    copyField( values, "status"            , wo, "status"            );
                    copyField( values, "fieldStatus"       , wo, "fieldStatus"       );
                    copyField( values, "address1"          , wo, "address1"          );
                    copyField( values, "address2"          , wo, "address2"          );
                    copyField( values, "city"              , wo, "city"              );
                    copyField( values, "state"             , wo, "state"             );
                    copyField( values, "zip"               , wo, "zip"               );
                    copyField( values, "country"           , wo, "country"           );
                    copyField( values, "gpsLatitude"       , wo, "gpsLatitude"       );
                    copyField( values, "gpsLongitude"      , wo, "gpsLongitude"      );
                    copyField( values, "notes"             , wo, "notes"             );
                    copyField( values, "lines"             , wo, "lines"             );
                    copyField( values, "attribute1"        , wo, "attribute1"        );
                    copyField( values, "attribute2"        , wo, "attribute2"        );
                    copyField( values, "attribute3"        , wo, "attribute3"        );
                    copyField( values, "attribute4"        , wo, "attribute4"        );
                    copyField( values, "attribute5"        , wo, "attribute5"        );
                    copyField( values, "attribute6"        , wo, "attribute6"        );
                    copyField( values, "attribute7"        , wo, "attribute7"        );
                    copyField( values, "attribute8"        , wo, "attribute8"        );
                    copyField( values, "attribute9"        , wo, "attribute9"        );
                    copyField( values, "attribute10"       , wo, "attribute10"       );
                    copyField( values, "attribute11"       , wo, "attribute11"       );
                    copyField( values, "attribute12"       , wo, "attribute12"       );
                    copyField( values, "attribute13"       , wo, "attribute13"       );
                    copyField( values, "attribute14"       , wo, "attribute14"       );
                    copyField( values, "attribute15"       , wo, "attribute15"       );
                    copyField( values, "workOrderInfo"     , wo, "workOrderInfo"     );
                    // brokerName from the server lands in the broker column; every other work
                    // order field copied here keeps its JSON name.
                    copyField( values, "broker"            , wo, "brokerName"        );
                    copyField( values, "instructions"      , wo, "instructions"      );       
                    copyField( values, "dueDate"           , wo, "dueDate"           );
                    copyField( values, "startDate"         , wo, "startDate"         );
                    copyField( values, "options"           , wo, "options"           );
                    copyField( values, "lastUpdateId"      , wo, "lastUpdateId"      );
                    copyField( values, "type"              , wo, "type"              );
                    copyField( values, "typeName"          , wo, "typeName"          );
                    copyField( values, "typeDefault"       , wo, "typeDefault"       );
                    copyField( values, "reference"         , wo, "reference"         );
                    copyField( values, "clientInstructions", wo, "clientInstructions");
                    copyField( values, "description"       , wo, "description"       );
                    copyField( values, "propertyId"        , wo, "propertyId"        );

                    // meetingId is copied before the check below. A work order without a primitive
                    // meetingId leaves meetingValues null, and upsertMeeting then does nothing.
                    copyField( values, "meetingId"         , wo, "meetingId"         );
                    copyField( values, "customerId"        , wo, "customerId"        );
                    copyField( values, "customerName"      , wo, "customerName"      );
                    ContentValues meetingValues = null;
                    if( values.getAsLong("meetingId") != null ) {
                        JsonObject o = wo.getAsJsonObject("meeting");
                        if( o != null ) {
                            meetingValues = new ContentValues();
                            // The meeting's id and description are renamed to meetingId and
                            // meetingDescription; the other fields keep their names.
                            copyField( meetingValues, "meetingId", o, "id" );
                            copyField( meetingValues, "uuid", o, "uuid" );
                            copyField( meetingValues, "startDate", o, "startDate" );
                            copyField( meetingValues, "endDate", o, "endDate" );
                            copyField( meetingValues, "roomId", o, "roomId" );
                            copyField( meetingValues, "title", o, "title" );
                            copyField( meetingValues, "meetingDescription", o, "description" );
                            copyField( meetingValues, "guestEmail", o, "guestEmail" );
                            copyField( meetingValues, "workerEmail", o, "workerEmail" );
                            copyField( meetingValues, "creationDate", o, "creationDate" );
                            copyField( meetingValues, "createdBy", o, "createdBy" );
                            copyField( meetingValues, "createdBySubUser", o, "createdBySubUser" );
                            copyField( meetingValues, "lastUpdateDate", o, "lastUpdateDate" );
                            copyField( meetingValues, "lastUpdatedBy", o, "lastUpdatedBy" );
                            copyField( meetingValues, "lastUpdatedBySubUser", o, "lastUpdatedBySubUser" );
                            copyField( meetingValues, "lastUpdateId", o, "lastUpdateId" );
                        }
                    }
                    // owningUser ties the row to this account; loadWorkOrders and loadServiceIds
                    // filter on it in the next import.
                    values.put( "owningUser", account.email );

                    JsonArray wo_notes = wo.getAsJsonArray("woNotes");
                    if( wo_notes != null ) {
                        // Notes from every work order accumulate in woNotesValuesList until it
                        // holds more than 100 entries.
                        for( int n = 0, q = wo_notes.size(); n < q; n++ ) {
                            JsonObject p = wo_notes.get(n).getAsJsonObject();
                            ContentValues noteValues = new ContentValues();
                            copyField( noteValues, "noteId", p, "id" );
                            copyField( noteValues, "type", p, "type" );
                            copyField( noteValues, "ref", p, "ref" );
                            copyField( noteValues, "body", p, "body" );
                            copyField( noteValues, "cc", p, "cc" );
                            copyField( noteValues, "attachment", p, "attachment" );
                            copyField( noteValues, "visibleToRank", p, "visibleToRank" );
                            copyField( noteValues, "creationDate", p, "creationDate" );
                            copyField( noteValues, "createdBy", p, "createdBy" );
                            copyField( noteValues, "createdBySubUser", p, "createdBySubUser" );
                            copyField( noteValues, "lastUpdateDate", p, "lastUpdateDate" );
                            copyField( noteValues, "lastUpdatedBy", p, "lastUpdatedBy" );
                            copyField( noteValues, "lastUpdatedBySubUser", p, "lastUpdatedBySubUser" );
                            copyField( noteValues, "lastUpdateId", p, "lastUpdateId" );
                            copyField( noteValues, "attachmentName", p, "attachmentName" );
                            copyField( noteValues, "attachmentExt", p, "attachmentExt" );
                            copyField( noteValues, "attachmentHash", p, "attachmentHash" );
                            copyField( noteValues, "uuid", p, "uuid" );
                            // The uuid is also recorded in woNotesValuesNewUuids because
                            // updateNotes removes uuid from the values before updating.
                            woNotesValuesNewUuids.add( p.get("uuid").getAsString() );

                            woNotesValuesList.add( noteValues );
                        }
                    }

                    JsonArray lines = wo.getAsJsonArray("lines");
                    if( lines != null ) {
                        for( int n = 0, q = lines.size(); n < q; n++ ) {
                            JsonObject p = lines.get(n).getAsJsonObject();
                            ContentValues lineValues = new ContentValues();
                            copyField( lineValues, "lineId", p, "id" );
                            copyField( lineValues, "bluebookRepairItemId", p, "bluebookRepairItemId" );
                            copyField( lineValues, "description", p, "description" );
                            copyField( lineValues, "comment", p, "comment" );
                            JsonElement complete = p.get("complete");
                            if( complete != null ) {
                                // complete is converted to 1 or 0 rather than copied as the text
                                // "true" or "false".
                                lineValues.put( "complete", complete.getAsBoolean() ? 1 : 0 );
                            }
                            copyField( lineValues, "cost", p, "cost" );
                            copyField( lineValues, "price", p, "price" );
                            copyField( lineValues, "quantity", p, "quantity" );
                            copyField( lineValues, "creationDate", p, "creationDate" );
                            copyField( lineValues, "createdBy", p, "createdBy" );
                            copyField( lineValues, "createdBySubUser", p, "createdBySubUser" );
                            copyField( lineValues, "lastUpdateDate", p, "lastUpdateDate" );
                            copyField( lineValues, "lastUpdatedBy", p, "lastUpdatedBy" );
                            copyField( lineValues, "lastUpdatedBySubUser", p, "lastUpdatedBySubUser" );
                            copyField( lineValues, "lastUpdateId", p, "lastUpdateId" );
                            copyField( lineValues, "itemId", p, "itemId" );
                            copyField( lineValues, "share", p, "share" );
                            copyField( lineValues, "workOrderId", p, "workOrderId" );
                            copyField( lineValues, "isVirtual", p, "isVirtual" );
                            copyField( lineValues, "uuid", p, "uuid" );
                            // Recorded for the snapshot pruning after each lines flush and for the
                            // final stale-line delete.
                            linesValuesNewUuids.add( p.get("uuid").getAsString() );

                            lineValuesList.add( lineValues );
                        }
                    }

                    // For a work order already stored, unpublished, the coordinates and
                    // lastViewDate come from the local row, replacing what the server sent.
                    if( preExistingWorkOrdersHT.containsKey( values.get("workOrderId") )) {
                        ContentValues preExistingWorkOrderContentValues = preExistingWorkOrdersHT.get( values.get("workOrderId") );
                        values.put( "unpublished", preExistingWorkOrderContentValues.getAsInteger( "unpublished" ));
                        values.put( "gpsLatitude", preExistingWorkOrderContentValues.getAsString( "gpsLatitude" ));
                        values.put( "gpsLongitude", preExistingWorkOrderContentValues.getAsString( "gpsLongitude" ));
                        values.put( "lastViewDate", preExistingWorkOrderContentValues.getAsLong( "lastViewDate" ));
                        // Field status rules: a local new or updated value is kept as is.
                        // Otherwise, a non-empty local lastUpdateId that differs from the incoming
                        // one, e.g. 7 versus 8, sets updated, and an equal one leaves the server's
                        // fieldStatus. A work order not stored locally becomes new.
                        String prevFieldStatus = preExistingWorkOrderContentValues.getAsString( "fieldStatus" );
                        if( "new".equals(prevFieldStatus)) {
                            values.put( "fieldStatus", "new" );
                        } else if( "updated".equals(prevFieldStatus)) {
                            values.put( "fieldStatus", "updated" );
                        } else {
                            String workOrderLastUpdateId = preExistingWorkOrderContentValues.getAsString( "lastUpdateId" );
                            // server copy changed since the last import.
                            if (!TextUtils.isEmpty(workOrderLastUpdateId) && !workOrderLastUpdateId.equals(values.getAsString( "lastUpdateId" ))) {
                                values.put("fieldStatus", "updated");
                            }
                        }
                    } else {
                        values.put( "fieldStatus", "new" );
                    }
                    // A pending non-status upload for this work order keeps the local status in
                    // place of the server's.
                    if( uploadWoIds.contains( values.get( "workOrderId" )) &&
                        preExistingWorkOrdersHT.containsKey( values.get( "workOrderId" ))) {
                        ContentValues preExistingWorkOrderContentValues = preExistingWorkOrdersHT.get(values.get("workOrderId"));
                        values.put( "status", preExistingWorkOrderContentValues.getAsString("status") );
                    }
                    // Example: local fieldStatus accepted with a pending field-status upload and
                    // equal lastUpdateIds ends as accepted again; if the lastUpdateIds differ,
                    // updated wins.
                    if( statusWoIds.contains( values.get( "workOrderId" )) &&
                            preExistingWorkOrdersHT.containsKey( values.get( "workOrderId" ))) {
                        ContentValues preExistingWorkOrderContentValues = preExistingWorkOrdersHT.get( values.get( "workOrderId" ));
                        // keep the local field status unless it is marked updated.
                        String newFieldStatus = values.getAsString( "fieldStatus" );
                        if( TextUtils.isEmpty(newFieldStatus) || !newFieldStatus.equals( "updated" )) {
                            values.put("fieldStatus", preExistingWorkOrderContentValues.getAsString("fieldStatus"));
                        }
                    }

                    // A refresh by number deletes the stored work order, service and meeting rows
                    // for the matching number before this item's new rows are buffered. The number
                    // match ignores case.
                    if( workOrderNumbers != null )
                    {
                        for( String num : workOrderNumbers )
                        {
                            if( num.equalsIgnoreCase( values.getAsString( "workOrderNumber" ) )){
                                contentResolver.delete( WorkOrderProvider.contentUri, "workOrderNumber=? AND owningUser=?",
                                        new String[]{ num, account.email });
                                contentResolver.delete( ServiceProvider.contentUri, "workOrderNumber=? AND owningUser=?",
                                        new String[]{ num, account.email });
                                contentResolver.delete( MeetingProvider.contentUri, "meetingId=? AND createdBy=?",
                                        new String[]{ values.getAsString("meetingId"), account.entity });
                            }
                        }
                    }

                    // A missing or non-array services value is logged and treated as an empty
                    // list, so the work order is still stored, with an empty serviceSearch.
                    JsonArray services;
                    JsonElement servicesJson = wo.get("services"); 
                    if( servicesJson != null && servicesJson.isJsonArray() ) {
                        services = servicesJson.getAsJsonArray();
                    } else {
                        services = new JsonArray();
                        String emptyWO = "No services for work order: "
                                + wo.getAsJsonPrimitive("workOrderId").getAsString();
                        Log.e( "GetWorkOrdersTask",  emptyWO );
                    }
                    StringBuilder woServicesStr = new StringBuilder();
                    ContentValues service;

                    String optionsStr = values.getAsString("options");
                    // Options are parsed into a WorkOrder only to read check_in_service. A parse
                    // failure is logged and the import continues, with null as the default for
                    // getString2.
                    OptionsBase opts = new WorkOrder();
                    try {
                        opts.parseOptions( optionsStr );
                    }catch( JSONException jse ){
                        String woNum = values.getAsString("workOrderNumber");
                        DbLogger.logNotice("GetWorkOrdersTask", "Skipping bad options for : " + woNum +
                                ": " + jse.getMessage() );
                    }
                    String checkInService = opts.getString2( OptionsBase.OptionKey.check_in_service.name(), null );

                    for( int j = 0; j < services.size(); j++ ) {
                        JsonObject servJ = services.get(j).getAsJsonObject();
                        // the service's attribute1 replaces the work order's, without '|' or ','
                        copyField( values, "attribute1", servJ, "attribute1" );
                        // Example: "North|Zone,2" becomes "NorthZone2". With several services, the
                        // last one carrying attribute1 sets the work order's value.
                        if( values.get("attribute1") != null ) {
                            values.put( "attribute1", values.get("attribute1").toString().replaceAll("[\\|,]", "") );
                        }
                        service = new ContentValues();
                        // Each service row carries its parent's workOrderId and workOrderNumber;
                        // the number-based delete above matches services on workOrderNumber.
                        copyField( service, "workOrderId", wo, "workOrderId" );
                        copyField( service, "workOrderNumber", wo, "workOrderNumber" );
                        copyField( service, "serviceId", servJ, "serviceId" );
                        copyField( service, "serviceName", servJ, "serviceName" );
                        copyField( service, "status", servJ, "status" );
                        copyField( service, "notes", servJ, "notes" );
                        copyField( service, "attribute1", servJ, "attribute1" );
                        copyField( service, "attribute2", servJ, "attribute2" );
                        copyField( service, "attribute3", servJ, "attribute3" );
                        copyField( service, "attribute4", servJ, "attribute4" );
                        copyField( service, "attribute5", servJ, "attribute5" );
                        copyField( service, "attribute6", servJ, "attribute6" );
                        copyField( service, "attribute7", servJ, "attribute7" );
                        copyField( service, "attribute8", servJ, "attribute8" );
                        copyField( service, "attribute9", servJ, "attribute9" );
                        copyField( service, "attribute10", servJ, "attribute10" );
                        copyField( service, "attribute11", servJ, "attribute11" );
                        copyField( service, "attribute12", servJ, "attribute12" );
                        copyField( service, "attribute13", servJ, "attribute13" );
                        copyField( service, "attribute14", servJ, "attribute14" );
                        copyField( service, "attribute15", servJ, "attribute15" );
                        service.put( "owningUser", account.email );
                        // The server's survey field is stored as surveyTemplateId, and a missing
                        // surveyComplete becomes 0.
                        copyField( service, "surveyTemplateId", servJ, "survey" );
                        copyField( service, "instructions", servJ, "instructions" );
                        copyField( service, "options", servJ, "options" );
                        copyField( service, "surveyDynamic", servJ, "surveyDynamic" );
                        JsonElement surveyComplete = servJ.get("surveyComplete");
                        service.put( "surveyComplete", surveyComplete == null ? 0 : surveyComplete.getAsBoolean() ? 1 : 0 );

                        // Example: services Mow and Check In with check_in_service set to Check In
                        // give serviceSearch "MOW"; without that option it is "MOW, CHECK IN".
                        String serviceName = service.get("serviceName").toString();
                        // leave the check-in service out of the search text.
                        if( TextUtils.isEmpty(checkInService) || !checkInService.equals(serviceName) ) {
                            if (woServicesStr.length() > 0) woServicesStr.append(", ");
                            woServicesStr.append(serviceName.toUpperCase(Locale.ENGLISH));
                        }

                        serviceValueList.add( service );

                        // Services flush once the buffer holds more than 100 rows, i.e. at the
                        // 101st, regardless of which work order they belong to.
                        if( serviceValueList.size() > 100 ) {
                            bulkInsertRows( contentResolver, ServiceProvider.contentUri, serviceValueList );
                            serviceValueList.clear(); 
                        } 
                    } // for( services )

                    if( serviceValueList.size() > 100 ) {
                        bulkInsertRows( contentResolver, ServiceProvider.contentUri, serviceValueList );
                        serviceValueList.clear();
                    }

                    // serviceSearch is set only after every service has been processed, so it
                    // holds the complete joined list.
                    values.put( "serviceSearch", woServicesStr.toString() );
                    workOrderValuesList.add(values);
                    // bulkInsert() work orders in chunks...
                    if( workOrderValuesList.size() > 200 ) {
                        // Work orders flush at the 201st buffered row. Example: 450 items flush
                        // 201 and 201 inside the loop and the last 48 after it.
                        inserted += bulkInsertRows( contentResolver, WorkOrderProvider.contentUri, workOrderValuesList );
                        workOrderValuesList.clear();
                    } // insert work orders pass 1
                    if( woNotesValuesList.size() > 100 ) {
                        // After each flush, every incoming uuid seen so far is removed from the
                        // snapshot, so notes the server sent are not left for the stale-note
                        // delete. The removal must follow updateNotes, which needs those uuids in
                        // the snapshot to choose update over insert.
                        updateNotes(contentResolver, preExistingNotesHT, woNotesValuesList);
                        if( preExistingNotesHT.size() > 0 ) {
                            int numUuids = woNotesValuesNewUuids.size();
                            for( int i = 0; i < numUuids; i++ ) {
                                preExistingNotesHT.remove( woNotesValuesNewUuids.get(i) );
                            }
                        }
                        woNotesValuesList.clear();
                    } // insert wo notes pass 1
                    if( lineValuesList.size() > 100 ) {
                        // Lines follow the same order: updateLines reads the snapshot first, then
                        // the batch's uuids leave it.
                        updateLines(contentResolver, preExistingLinesHT, lineValuesList);	
                        if( preExistingLinesHT.size() > 0 ) {
                            int numUuids = linesValuesNewUuids.size();
                            for( int i = 0; i < numUuids; i++ ) {
                                preExistingLinesHT.remove( linesValuesNewUuids.get(i) );
                            }
                        }
                        lineValuesList.clear();
                    } // insert wo lines pass 1
                    // Meetings are written per work order, not batched, so meetingsById shrinks as
                    // the stream is read.
                    upsertMeeting( contentResolver, meetingValues );
                    // Reports the running count against the header count, which is -1 when the
                    // header had none.
                    this.publishProgress( woCounter, total );
                } // while( reader )
            } finally {
                // Disconnecting in finally also covers the early return for server errors and any
                // exception thrown while streaming.
                connection.disconnect();
                Log.d("GetWorkOrdersTask", "client closed.");
            }
            Log.d("GetWorkOrdersTask", "about to insert services.");		
            // Leftover batches are flushed after the connection closes, in the same order as
            // inside the loop: services, work orders, notes, lines.
            if( serviceValueList.size() > 0 ) {
                bulkInsertRows( contentResolver, ServiceProvider.contentUri, serviceValueList );
                serviceValueList.clear();
            } // insert work service pass 1

            if( workOrderValuesList.size() > 0 ) {
                int ii = bulkInsertRows( contentResolver, WorkOrderProvider.contentUri, workOrderValuesList );
                workOrderValuesList.clear();
                inserted += ii;
            } // insert work orders pass 1

            // These final flushes finish removing incoming uuids from the note and line snapshots,
            // so what remains afterwards are the candidates for deletion.
            if( woNotesValuesList.size() > 0 ) {
                updateNotes(contentResolver, preExistingNotesHT, woNotesValuesList);
                if( preExistingNotesHT.size() > 0 ) {
                    int numUuids = woNotesValuesNewUuids.size();	
                    for( int i = 0; i < numUuids; i++ ) {	
                        preExistingNotesHT.remove( woNotesValuesNewUuids.get(i) );	
                    }	
                }	
                woNotesValuesList.clear();
            } // insert work wo Notes pass 1								

            if( lineValuesList.size() > 0 ) {
                updateLines(contentResolver, preExistingLinesHT, lineValuesList);		
                if( preExistingLinesHT.size() > 0 ) {
                    int numUuids = linesValuesNewUuids.size();	
                    for( int i = 0; i < numUuids; i++ ) { 
                        preExistingLinesHT.remove( linesValuesNewUuids.get(i) );	
                    }	
                }	
                lineValuesList.clear();
            } // insert work wo Lines pass 1							

            // Cached files belong to snapshot work orders whose id did not come back in this
            // response; they are removed from Pictures/streetview and Pictures/propertyphoto. This
            // step runs whether or not the refresh is full.
            if( streetViewImages.size() > 0 ) {
                List<String> streetViewFnames = new ArrayList<>();
                for( Map.Entry<Integer, String> entry : streetViewImages.entrySet() ) {
                    int woid = entry.getKey();
                    // Example: snapshot ids 10 and 11 with only 10 imported queue just the file
                    // for 11.
                    if( !importedWorkOrderIds.contains(woid) ) {
                        streetViewFnames.add( streetViewImages.get(woid) );
                    }
                }
                String path = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + File.separator + "streetview" + File.separator;
                deleteFiles( streetViewFnames, path );
                streetViewFnames.clear();
            }
            if( propertyPhotos.size() > 0 ) {
                List<String> propertyPhotoFnames = new ArrayList<>();
                for( Map.Entry<Integer, String> entry : propertyPhotos.entrySet() ) {
                    int woid = entry.getKey();
                    if( !importedWorkOrderIds.contains(woid) ) {
                        propertyPhotoFnames.add( propertyPhotos.get(woid) );
                    }
                }
                String path = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + File.separator + "propertyphoto" + File.separator;
                deleteFiles( propertyPhotoFnames, path );
                propertyPhotoFnames.clear();
            }

            // A refresh limited by work item ids or work order numbers keeps the rows of the work
            // orders outside the response.
            boolean fullRefresh = workItemIds == null && (workOrderNumbers == null || workOrderNumbers.size() == 0);
            // Old rows are pruned only on HTTP 200, on a full refresh, and
            // when at least as many items arrived as the header's count promised. Example: count
            // 250 with 240 received skips the prune, which leaves the old and new copies side by
            // side. If the header had no count, total stays -1 and the check always passes.
            if( responseCode == 200 ) {
                if( fullRefresh ) {
                    if( woCounter >= total ) { // sanity check
                        // Deletes target the _id values captured by loadWorkOrders before any
                        // insert.
                        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                        ContentProviderOperation.Builder builder;
                        for (String wowId : workOrderIds) {
                            builder = ContentProviderOperation.newDelete(WorkOrderProvider.contentUri );
                            builder.withSelection( "_id=?", new String[]{ wowId });
                            ops.add(builder.build());
                        }
                        // remove the work order rows that existed before this import.
                        try {
                            // A failed batch is only logged; the service delete below still runs.
                            contentResolver.applyBatch(WorkOrderProvider.authority, ops);
                        } catch (RemoteException e) {
                            DbLogger.logWarning( "GetWorkOrdersTask", "GetWorkOrdersTask: Failed to apply transaction: " + e.getMessage() );
                        } catch (OperationApplicationException e) {
                            DbLogger.logWarning( "GetWorkOrdersTask", "GetWorkOrdersTask: Failed to apply transaction: " + e.getMessage() );
                        }
                        // Service rows are deleted by the _id values captured before the import,
                        // through the same IN-clause helpers as the stale-line delete.
                        String[] inArgs = new String[ workOrderServiceIds.size() ];
                        for( int i = 0, n = inArgs.length; i < n; i++ ) {
                            inArgs[i] = String.valueOf(workOrderServiceIds.get(i));
                        }
                        ArrayList<String> inClauses = new ArrayList<>();
                        ArrayList inClauseArgs = new ArrayList<>();
                        DbUtils.buildInClauses( inArgs, inClauses, inClauseArgs );
                        DbUtils.batchDelete( contentResolver, ServiceProvider.contentUri, "_id", inClauses, inClauseArgs );
                    }
                } // if( not import single wo by number )
            }
            // preen preexisting workOrders of deprecated notes
            if( preExistingNotesHT.size() > 0 && fullRefresh ) {
                // Before deleting, type 0 notes with a null noteId whose ref names an imported
                // work order are taken out of the map, so they are kept. Example: a note with no
                // noteId, type 0 and ref "42" survives when work order 42 was imported.
                for( Iterator<Map.Entry<String, ContentValues>> it = preExistingNotesHT.entrySet().iterator(); it.hasNext(); ) {
                    ContentValues cv = it.next().getValue();
                    String id = cv.getAsString("noteId");
                    int type = cv.getAsInteger("type");
                    if( type == 0 ) {
                        int ref = cv.getAsInteger("ref");
                        if( id == null && importedWorkOrderIds.indexOf(ref) > -1 ) {
                            it.remove();
                        }
                    }
                }
                // Whatever is still in the map is deleted by uuid. If the affected count differs
                // from the map size, IllegalStateException skips every remaining step below.
                int affected = deleteStaleNotes( contentResolver, preExistingNotesHT, woNotesValuesNewUuids );
                if( affected != preExistingNotesHT.size() ) {
                    throw new IllegalStateException();
                }
            }
            woNotesValuesNewUuids.clear();
            preExistingNotesHT.clear();

            // preen preexisting workOrders of deprecated lines
            if( preExistingLinesHT.size() > 0 && fullRefresh ) {
                // Lines with a null lineId whose workOrderId matches an imported work order are
                // kept the same way; the rest are deleted, and the count must match the map size.
                for( Iterator<Map.Entry<String, ContentValues>> it = preExistingLinesHT.entrySet().iterator(); it.hasNext(); ) {
                    ContentValues cv = it.next().getValue();
                    String lineId = cv.getAsString("lineId");
                    int refWoId = cv.getAsInteger("workOrderId");
                    if( lineId == null && importedWorkOrderIds.indexOf(refWoId) > -1 ) {
                        it.remove();
                    }
                }
                int affected = deleteStaleLines( contentResolver, preExistingLinesHT, linesValuesNewUuids );
                if( affected != preExistingLinesHT.size() ) {
                    throw new IllegalStateException();
                }
            }

            // On a full refresh, the meetings still in meetingsById were not referenced by any work
            // order in the response, so they are deleted. The delete count must equal the number of
            // leftovers, or the task throws.
            if( meetingsById.size() > 0 && fullRefresh ) {
                Long[] meetingIds = meetingsById.keySet().toArray(new Long[0]);
                String[] inArgs = new String[meetingIds.length];
                for( int i = 0, n = meetingIds.length; i < n; i++ ) {
                    inArgs[i] = String.valueOf(meetingIds[i]);
                }
                ArrayList<String> inClauses = new ArrayList<>();
                ArrayList inClauseArgs = new ArrayList<>();
                DbUtils.buildInClauses( inArgs, inClauses, inClauseArgs );
                int r = DbUtils.batchDelete( contentResolver, MeetingProvider.contentUri, "meetingId", inClauses, inClauseArgs );
                if( r != meetingsById.size() ) {
                    throw new IllegalStateException();
                }
            }

            // All per-run maps and lists are emptied; loadWorkOrders and loadMeetings rebuild the
            // fields on the next run.
            linesValuesNewUuids.clear();
            preExistingLinesHT.clear();
            importedWorkOrderIds.clear();
            streetViewImages.clear();
            propertyPhotos.clear();
            meetingsById.clear();

            if( inserted == 1 ) {
                // a single inserted work order hands an empty WorkOrder to the listener.
                workOrder = new WorkOrder();
            }
            // When WORKORDERS_DIRTY is set, it is cleared and a CANCEL_NOTIFICATION intent is
            // queued for NotificationService under job id 1 through the application context.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            boolean woDirty = preferences.getBoolean( "WORKORDERS_DIRTY", false );
            if( woDirty ) {
                preferences.edit()
                        .putBoolean( "WORKORDERS_DIRTY", false )
                        .apply();
                Intent clearNotify = new Intent("CANCEL_NOTIFICATION");
                JobIntentService.enqueueWork( context.getApplicationContext(), NotificationService.class, 1, clearNotify );
            }
            // The refresh time is recorded only after the import and prune completed, because
            // errors leave through the catch blocks before this point.
            account.markWoRefreshTime(preferences);
            Log.d( "GetWorkOrdersTask", "Done loading workOrders" );
            UploadScheduler.getInstance(context).schedule();
        }
        catch( IOException e ) {
            // A network failure also broadcasts <package>.WEB_SERVICE_ERROR, and the returned
            // message is fixed text.
            DbLogger.logWarning( "GetWorkOrdersTask", "getWorkOrders IOException: " + e.getMessage()
                    + ", cause: " + e.getCause() );
            context.sendBroadcast( new Intent( context.getPackageName() + ".WEB_SERVICE_ERROR" ) );
            errStr = "Lost network while trying to load work orders";
        } catch( JSONException e ) {
            // The detailed message is logged, then replaced by one built from the label; e.g.
            // "Work Order" gives "Error loading work orders".
            errStr = "getWorkOrders JSON exception: " + e.getMessage()
                    + ", cause: " + e.getCause();
            e.printStackTrace();
            Log.e("GetWorkOrdersTask", errStr);
            DbLogger.logWarning( "GetWorkOrdersTask", errStr );
            errStr = "Error loading " + workOrderLabel.toLowerCase(Locale.ENGLISH) + "s";
        } catch( JsonParseException e ) {
            // Gson's JsonParseException gets the same log-and-replace handling as JSONException.
            errStr = "getWorkOrders JSON exception: " + e.getMessage()
                    + ", cause: " + e.getCause();
            Log.e("GetWorkOrdersTask", errStr);
            DbLogger.logWarning( "GetWorkOrdersTask", errStr );
            errStr = "Error loading " + workOrderLabel.toLowerCase(Locale.ENGLISH) + "s";
        }
        // null means success; onPostExecute uses it to decide whether to resume uploads and show a
        // toast.
        return errStr;
    } // doInBackground

    @Override
    protected void onPostExecute(String errStr) {
        // Called before the error check, so the listener is notified on failure as well.
        listener.onWorkOrder(workOrder);
        if( errStr != null )
            UploadScheduler.getInstance(context).schedule();
        // Any message other than "invalid login", compared ignoring case, is shown as a short
        // toast; that one is suppressed.
        String lcVal = (errStr == null) ? null : errStr.toLowerCase(Locale.ENGLISH);
        if( errStr != null && !lcVal.equals("invalid login" )) {
            Toast.makeText(context, errStr, Toast.LENGTH_SHORT).show();
        }
        super.onPostExecute(errStr);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // values[0] is the number of items read so far, and values[1] is the header count or -1.
        listener.onRangeUpdate(values[0], values[1]);
        super.onProgressUpdate(values);
    }

    /**
     * onProgressUpdate and onPostExecute use whichever listener is set at the moment they run.
     */
    public void setListener( WorkOrderListener listener ){
        this.listener = listener;
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this instead of onPostExecute after cancel, so the listener gets no
        // onWorkOrder call on this path.
        UploadScheduler.getInstance(context).schedule();
        super.onCancelled();
    }
}
