/*
 * Deletes completed upload records and their local files in a background AsyncTask. It works
 * either on caller-given keys or, with no keys, on every UPLOAD_COMPLETE row, adding an age cutoff
 * and a row limit on automatic runs. doInBackground pauses uploads by broadcast and collects the
 * rows into a map of _id to {recNo, fileType} plus a list of file paths. It then removes survey
 * answer files, deletes the rows batch by batch, deletes the files and, on Android Q or later, the
 * matching MediaStore rows. Automatic runs, and manual runs whose lifetime setting is -1, call
 * collectGarbage about one time in three. onPostExecute refreshes the listener and the upload
 * scheduler and sends a local DELETED_ITEMS broadcast.
 */
package com.lanralor.mobile.service;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.Formatter;

import androidx.preference.PreferenceManager;

import com.lanralor.mobile.db.DbUtils;
import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.model.LanralorConfig;
import com.lanralor.mobile.util.DbLogger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class PurgeUploadsTask extends AsyncTask<String, Void, Void>
{
    /**
     * Assigned only in the count constructor when automatic is true, so collectGarbage stores
     * trash statistics only on those runs.
     */
    private SharedPreferences prefs;
	private Context     context;
	private int         deletedRows = 0;
	private int         mediaRows = 0;
	/**
	 * Column that the selection clauses are matched against; the String-key constructor accepts
	 * only "uuid" or "_id" and keeps "_id" for anything else.
	 */
	private String      keyColumn = "_id";
	private boolean     automatic = false;
	/**
	 * Age cutoff in milliseconds, because doInBackground subtracts it from
	 * System.currentTimeMillis(); -1 disables automatic runs. Only the count constructor sets it,
	 * so other constructors leave it at 0.
	 */
	private long        maxLifetime;
	/**
	 * Row limit for automatic runs, applied as "ASC LIMIT n" on the _id sort order; 0 means no
	 * limit.
	 */
	private int         maxKeepUploads;
	private Refreshable listener = null;
	
	/**
	 * The gc argument is not stored, and this constructor always leaves automatic false and
	 * keyColumn as "_id".
	 */
	public PurgeUploadsTask(final Context context, boolean gc, Refreshable listener) {
		this.automatic = false;
		this.context = context;
		this.listener = listener;
	}
	/**
	 * Constructor for if we want to do selective delete using a key column other than _id, such as uuid.
	 * @param context
	 * @param automatic
	 * @param key
	 */
	public PurgeUploadsTask(Context context, boolean automatic, String key) {
		if(!TextUtils.isEmpty(key)){
			if(key.equals("uuid") || key.equals("_id")){
				keyColumn = key;
			}
		}
		this.automatic = automatic;
		this.context = context;
	}
	
	/**
	 * count is the caller's current number of uploads, used to work out how many of the oldest
	 * completed rows to remove.
	 */
	public PurgeUploadsTask(Context context, boolean automatic, int count) {
		this(context, automatic, (String)null);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// The preference is stored as a string, so it is parsed with Long.valueOf; a value that is
		// not a number throws NumberFormatException from the constructor.
		this.maxLifetime = Long.valueOf(prefs.getString("minUploadLifetime", String.valueOf(864000000L)));

        if (automatic) {
	        final int maxUploads = Integer.valueOf(prefs.getString("maxKeepUploads", "5000"));
	        // Five percent of the configured maximum, rounded: 5000 * 0.05 = 250.
	        int maxKeepLimit      = Math.round(maxUploads * 0.05f);
	        this.maxKeepUploads = 0;
	        if (maxUploads > 0) {
		        // Removes enough rows to come back under the maximum with the 5% margin, and never
		        // fewer than the margin. With maxUploads 5000 and count 6000: max(6000 + 250 -
		        // 5000, 250) = 1250; with count 100: max(-4650, 250) = 250.
		        this.maxKeepUploads = Math.max(count + maxKeepLimit - maxUploads, maxKeepLimit);

	        } else {
		        /*
			    Fall back to a default limit when the setting is not positive.
	            */
		        this.maxKeepUploads = 500;
	        }
	        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
	    }

	}

	/**
	 * Null entries are skipped, and an exception on one path is logged so the remaining paths are
	 * still tried.
	 */
	private void deleteFiles(List<String> filePathsToDelete) {
		for (String filePath : filePathsToDelete) {
			try {
				if (filePath == null) {
					continue;
				}

				File file = new File(filePath);
				if (file.exists()) {
				   file.delete();
				}
			} catch (Exception e) {
				DbLogger.logInfo("PurgeUploadsTask", "Error deleting survey answer file: " + e.getMessage());
			}
		}
	}

	/**
	 * Must run while the upload rows still exist, because loadSurveyAnswerPaths reads the answer
	 * path from those rows. Any failure is logged and does not stop the purge.
	 */
	private void purgeSurveyFiles(HashMap<String, String[]> uploads) {
		try {
			List<String> surveyKeys = filterSurveyKeys(uploads);
			List<String> filePathsToDelete = loadSurveyAnswerPaths(surveyKeys);
			deleteFiles(filePathsToDelete);
		}catch(Exception e) {
			DbLogger.logError("PurgeUploadsTask", "Error deleting survey answer files: " + e.getMessage());
		}
	}

	/**
	 * Runs one query per key by _id and collects the surveyAnswerJSON value of each row as a file
	 * path to delete; keys whose row is gone or whose value is null add nothing.
	 */
	private List<String> loadSurveyAnswerPaths(List<String> surveyKeys) {
		List<String> filePathsToDelete = new ArrayList<>();

		ContentResolver contentResolver = context.getContentResolver();
		String[] projection = new String[] {"_id", "surveyAnswerJSON"};

		for (String key : surveyKeys) {
			String selection = "_id=?";
			String[] selectionArgs = {key};

			Cursor c = contentResolver.query(UploadsProvider.contentUri, projection, selection, selectionArgs, null);
			String filePath = readLastString(c);

			if (filePath != null) {
				filePathsToDelete.add(filePath);
			}
		}
		return filePathsToDelete;
	}

	/**
	 * Map values are {recNo, fileType}, so index 1 is the file type; returns the _id keys of the
	 * survey rows.
	 */
	private List<String> filterSurveyKeys(HashMap<String, String[]> uploads) {
		List<String> surveyTypeKeys = new ArrayList<>();
		for (Map.Entry<String, String[]> entry : uploads.entrySet()) {
			if ("survey".equals(entry.getValue()[1])) {
				surveyTypeKeys.add(entry.getKey());
			}
		}
		return surveyTypeKeys;
	}
	
	/**
	 * Returns column 1 of the last row, or null for a null, closed or empty cursor. It closes the
	 * cursor itself, so callers must not use it afterwards.
	 */
	private String readLastString(Cursor cursor) {
		String lastString = null;
		if (cursor != null && !cursor.isClosed()) {

			// read end of cursor
			while(cursor.moveToNext()) {
				lastString = cursor.getString(1);	// zero-based column 1 (the second selected column)
			}

			cursor.close();
		}

		return lastString;
	}
	/**
	 * Move media files not referenced by any upload record to trash and purge old trash files.
	 */
	protected void collectGarbage(ContentResolver contentResolver, String oemCode) {
		DbLogger.logNotice("PurgeUploadsTask", "Starting garbage collection");
		
		// query only columns needed:
		String cols[] = new String[] {
				"filePath",
				"fileType",
				"managed_path"
			};
		
		// find files referenced in the database
		Cursor cursor = contentResolver.query(UploadsProvider.contentUri, cols, 
				"COALESCE(filePath,'') != ''", null, null);
		
		// list of files for selecting media to delete
		HashSet<String> uploadFiles = null;

		// top-level dir orphans were found in
        final File photoParentDir = new File(Environment.getExternalStorageDirectory() + File.separator + oemCode);

		// enclosing dir to move orphans to
		final File trashDir = new File(photoParentDir.getPath()
				+ File.separator + "trash");

		// scan directories:
		File dirs[] = {
				photoParentDir,
				new File(photoParentDir.getAbsolutePath() + File.separator + "video")
				};

		// files moved to trash (so they can be scanned):
		ArrayList<String> movedFiles = new ArrayList<String>();

		// operations to delete orphan MediaStore records
		ArrayList<ContentProviderOperation> deleteOperations = null;

		// Created before the scan so renameTo has a target directory; a failed mkdir shows up
		// later as failed renames.
		if (!trashDir.isDirectory()) {
			trashDir.mkdir();
		}

		// Without a cursor no referenced-path set exists, so the orphan move is skipped rather
		// than treating every file as an orphan.
		if (cursor != null) {
			HashSet<String> mediaFiles = new HashSet<String>();

			// check all upload records in the database
			uploadFiles = new HashSet<String>(cursor.getCount());

			deleteOperations = new ArrayList<ContentProviderOperation>();

			// Each row adds its filePath to the set of referenced media and its non-empty
			// managed_path to the set of referenced managed files.
			if(cursor.moveToFirst()) {
				try {
					do {
						String filePath = cursor.getString(0);
						uploadFiles.add(filePath);

						// check each managed path
						String managedPath = cursor.getString(2);
						if (!TextUtils.isEmpty(managedPath))
							mediaFiles.add(managedPath);

					} while(cursor.moveToNext());

				} catch (Exception e) {
					// Aborting here also skips the trash purge, so partial data never causes
					// referenced files to be moved.
					DbLogger.logWarning("PurgeUploadsTask", "Failed: " + e.toString() + "Aborting.");

					cursor.close();
					return;
				}
			}

			cursor.close();


			// Delete orphan managed upload files
			// delete the managed upload files not referenced in the Uploads table
			File[] managedFiles = context.getDir("uploads", Context.MODE_PRIVATE).listFiles();
			// Files in the app-private "uploads" directory are removed when no row's managed_path
			// equals their absolute path. The match is an exact string match, so stored paths must
			// be in absolute form.
			int managedCount = 0;
			if (managedFiles != null) {
				for (File file : managedFiles) {
					if (file.isFile() // skip sub-dirs
					 && !mediaFiles.contains( file.getAbsolutePath() )
					 && file.delete()) {
						managedCount++;
					}
				}
				if (managedCount != 0)
					DbLogger.logDebug("PurgeUploadsTask", "Garbage collected " + managedCount + " managed upload files");
			}

			// Move orphan media files to trash and delete their MediaStore records
			for (File dir : dirs)
			{
				final String mediaType;

				// The directory name chooses which MediaStore table is targeted for the moved
				// files' records.
				if (dir.getName().equals("video")) {
					mediaType = "video";
				} else {
					mediaType = "image";
				}

				File files[] = dir.listFiles();

				if (files != null) {

					// only the image dir's file count is logged
					if (!mediaType.equals("video"))
						DbLogger.logDebug("PurgeUploadsTask", "Found " + files.length + " image files");

					int count = 0;

					for (File file : files) {

						if (file.isFile()) { // skip sub-dirs
							// move if orphan

							if (!uploadFiles.contains( file.getAbsolutePath() )) {
								// MOVE to trash/ dir
								File target = new File(trashDir.getAbsolutePath()
										+ File.separator + file.getName());

								// renameTo only moves within one filesystem; on failure the file
								// stays where it is and no MediaStore delete is queued.
								if (file.renameTo(target)) {
									// Resetting the modified time makes the 90-day trash age count
									// from the move, not from when the media was created.
									target.setLastModified( System.currentTimeMillis() );
									uploadFiles.remove(file.getAbsolutePath());
									count++;
									movedFiles.add(target.getAbsolutePath());

									// Removes the MediaStore row that still points at the old
									// location; the selection matches the DATA column to the
									// original absolute path.
									ContentProviderOperation op = ContentProviderOperation
											.newDelete( mediaType.equals("image")
														? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
														: MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
											.withSelection(MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()})
											.build();
									deleteOperations.add(op);
								}
							}
						}
					}
					DbLogger.logInfo("PurgeUploadsTask", "Moved " + count + " orphan " + mediaType + " files to trash");

				} // end if files

			} // end for each dir

			// delete media records referencing moved files
			if (deleteOperations.size() > 0) {
				try
				{
					// Image and video URIs share the MediaStore authority, so one batch covers
					// both kinds of delete operation.
					ContentProviderResult[] results = contentResolver.applyBatch(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.getAuthority(), deleteOperations);

					int numRows = 0;
					for (ContentProviderResult result : results) {
						numRows += result.count;}

					DbLogger.logInfo("PurgeUploadsTask", "Deleted " + numRows +  " moved records from "
							+  MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString());
				}
				catch (RemoteException e)
				{
					DbLogger.logWarning("PurgeUploadsTask", "Failed: " + e.toString());
				}
				catch (OperationApplicationException e)
				{
					DbLogger.logWarning("PurgeUploadsTask", "Failed: " + e.toString());
				}
			}
		} //end if upload files

		/* PURGE TRASH */
		int fileCount = 0;
		// Counters for the trash purge, which runs whether or not the orphan scan ran.
		int deleteCount = 0;
		long fileSize = 0; // bytes kept
		long now = System.currentTimeMillis(); // check age of files' modified date

		// scan for old files in trash
		File[] files = trashDir.listFiles();

		if (files != null && files.length > 0) {
			// The list is replaced, so delete operations left from the orphan move are not sent
			// again.
			deleteOperations = new ArrayList<ContentProviderOperation>(files.length);

			for (File f : files) {
				// delete expired files
				if (f.isFile() && f.lastModified() < ( now - (1000L * 60 * 60 * 24 * 30 * 3))) {
					if (f.delete()) {
						deleteCount++;
						ContentProviderOperation op = ContentProviderOperation
								.newDelete( MediaStore.Video.Media.EXTERNAL_CONTENT_URI )
								.withSelection(MediaStore.MediaColumns.DATA + "=?", new String[] {f.getAbsolutePath()})
								.build();
						deleteOperations.add(op);
					}
				}

				// keep track of remaining files
				else {
					// This branch also counts sub-directories and their lengths, as well as files
					// that failed to delete on expiry.
					fileCount++;
					fileSize += f.length();
				}
			}

			DbLogger.logNotice("PurgeUploadsTask", "Found " + fileCount + " existing trash files using "
					+ Formatter.formatFileSize(context, fileSize));
			
			// store stats
			if(this.prefs != null){
				this.prefs.edit()
					.putInt("trashFileCount", fileCount)
					.putLong("trashFileSize", fileSize)
					.apply();
			}

			// delete stale media records
			if (deleteCount > 0) {
	            try
	            {
					// Every trash delete uses the video URI, whatever the type of the deleted
					// file.
					ContentProviderResult[] results = contentResolver.applyBatch(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.getAuthority(), deleteOperations);

					int numRows = 0;
					for (ContentProviderResult result : results) {
						numRows += result.count;}

					DbLogger.logInfo("PurgeUploadsTask", "Deleted " + numRows +  " trash records from "
							+  MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString());
	            }
	            catch (RemoteException e)
	            {
	            	DbLogger.logWarning("PurgeUploadsTask", "Failed: " + e.toString());
	            }
	            catch (OperationApplicationException e)
	            {
	            	DbLogger.logWarning("PurgeUploadsTask", "Failed: " + e.toString());
	            }

				DbLogger.logInfo("PurgeUploadsTask", "Deleted " + deleteCount + " old files from trash");
			}

			// scan if any trash files remain or were moved there
			if (deleteCount > 0 || fileCount > 0) {
				movedFiles.add(photoParentDir.getAbsolutePath());
				movedFiles.add(trashDir.getAbsolutePath());

				String[] scanFiles = movedFiles.toArray(new String[movedFiles.size()]);
				DbLogger.logDebug("PurgeUploadsTask", "Scanning " + scanFiles.length + " files");
				// Passing null MIME types lets the scanner infer them, and no completion callback
				// is used.
				MediaScannerConnection.scanFile(context, scanFiles, null, null);

			}
		} // end if trash files
	}

	/**
	 * Runs on a worker thread with optional key values for keyColumn. With no keys it picks
	 * UPLOAD_COMPLETE rows itself. The deletion lists are filled before anything is deleted, and
	 * the file and MediaStore deletes run after all row batches.
	 */
	@Override
	protected Void doInBackground(String... userSelections) {

		// Pause uploads while purging
		context.sendBroadcast(new Intent("PAUSE_UPLOADS"));

		long startTime = System.currentTimeMillis();

		// An automatic run with the lifetime set to -1 returns before touching data, which also
		// skips the closing CANCEL_UPLOAD broadcast.
		if(automatic && this.maxLifetime == -1) {
			DbLogger.logNotice("PurgeUploadsTask", "Automatic clean-up is disabled. Cancelling.");
			return null;
        }

		DbLogger.logNotice("PurgeUploadsTask", "Starting" + (automatic ? " automatic " : " manual ") + "purge task. Selective = "
				+ (userSelections.length > 0 ? "true" : "false"));

		final ContentResolver contentResolver = context.getContentResolver();

        // collect uuids of completed survey uploads
        Cursor uploadsCursor = contentResolver.query(UploadsProvider.contentUri, new String[] {"uuid"},
                "fileType=? AND uploadStatus=?",
                new String[] {"survey", "UPLOAD_COMPLETE"}, null);
		HashSet<String> completedUploads = new HashSet<String>();
        if (uploadsCursor != null) {
            while (uploadsCursor.moveToNext()) {
                completedUploads.add(uploadsCursor.getString(0));
            }
            uploadsCursor.close();
        }

		// Projection shared by the automatic and selective queries; the index lookups below depend
		// on these names.
		final String[] colues = new String[] {"_id",
											"recNo",
											"parentId",
											"surveyQuestionId",
											"gpsTimestamp",
                                            "fileType",
											"filePath",
                                            "managed_path", "uuid"};

        // Parallel lists filled by DbUtils.buildInClauses: each clause is appended straight after
        // keyColumn in a query, and the args entry at the same index supplies its values.
        ArrayList<String> selectionList = new ArrayList<String>();
        ArrayList<String[]> selectionArgsList = new ArrayList<String[]>();

        // holds filenames to delete
        ArrayList<String> deleteList = new ArrayList<String>();
		HashMap<String, String[]> uploads = null;
        // convert the selected keys into SQL IN() clauses
		if (userSelections.length > 0) {
            DbUtils.buildInClauses(userSelections, selectionList, selectionArgsList);
		} else {
            String where = "uploadStatus=?";
            String[] whereArgs = new String[]{"UPLOAD_COMPLETE"};

			// only delete COMPLETE uploads
			if (automatic) {
				final long now = System.currentTimeMillis();
				where += " AND gpsTimestamp <= ?";
                // Rows whose gpsTimestamp is at or before now minus maxLifetime qualify, for
                // example now 1,000,000,000,000 and lifetime 864,000,000 give a cutoff of
                // 999,136,000,000.
                String selectWhereMax = String.valueOf(now - this.maxLifetime);
				DbLogger.logDebug("PurgeUploadsTask", "Keeping uploads newer than: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(new Date(now - this.maxLifetime)));
                whereArgs = DatabaseUtils.appendSelectionArgs(whereArgs, new String[]{selectWhereMax});
			}

            String limit = "";
			if(automatic && this.maxKeepUploads > 0){
				// The limit is added to the sort order, giving "_id ASC LIMIT n", so the oldest
				// rows by _id are picked first.
				limit = " ASC LIMIT " + this.maxKeepUploads;
			}
			DbLogger.logDebug("PurgeUploadsTask", "delete limit : "+limit);
			// get upload records for deleting
            Cursor cursor = contentResolver.query(UploadsProvider.contentUri, colues, where, whereArgs,  "_id" + limit);
            int colIdIdx = cursor.getColumnIndex("_id");
            int colItemIdIdx = cursor.getColumnIndex("recNo");
			int colSurveyIdIdx = cursor.getColumnIndex("parentId");
			int colQuestionIdx = cursor.getColumnIndex("surveyQuestionId");
			int colTimeIdx = cursor.getColumnIndex("gpsTimestamp");
            int colFileTypeIdx = cursor.getColumnIndex("fileType");
            int colFilePathIdx  = cursor.getColumnIndex("filePath");
            int colPathIdx  = cursor.getColumnIndex("managed_path");
            uploads = new HashMap<String, String[]>();
            while(cursor.moveToNext()) {
                // Cutoff is 30 days before the current moment in UTC, compared with the row's
                // gpsTimestamp.
                Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                Calendar gpsDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                gpsDate.setTimeInMillis( cursor.getLong( colTimeIdx ) );
                now.add(Calendar.DAY_OF_YEAR, -30);

                // Both branches record the row in the same way, so every row returned by the query
                // goes into uploads and deleteList whichever branch runs.
                if((!"workOrder".equals(cursor.getString(colFileTypeIdx)) && TextUtils.isEmpty(cursor.getString(colQuestionIdx)))
                        || !gpsDate.after(now)){
					uploads.put(cursor.getString(colIdIdx),
							new String[]{cursor.getString(colItemIdIdx), cursor.getString(colFileTypeIdx)});
					deleteList.add(cursor.getString(colFilePathIdx));
					String managedPath = cursor.getString(colPathIdx);
					if(!(TextUtils.isEmpty(managedPath))){
						deleteList.add(managedPath);
					}
                } else {
                    uploads.put(cursor.getString(colIdIdx),
                            new String[]{cursor.getString(colItemIdIdx), cursor.getString(colFileTypeIdx)});
                    deleteList.add( cursor.getString(colFilePathIdx) );

                    // add managed upload paths
                    String pathCol = cursor.getString(colPathIdx);
                    if (!TextUtils.isEmpty(pathCol))
                        deleteList.add(pathCol);
                }

            }
            cursor.close();
            // The _id keys of the chosen rows become the IN clauses used both to delete the rows
            // and to find their media.
            String [] surveys = new String[uploads.size()];
            uploads.keySet().toArray(surveys);
            DbUtils.buildInClauses(surveys, selectionList, selectionArgsList);
		}

		DbLogger.logDebug("PurgeUploadsTask", "selectionList.size(): " + selectionList.size( ));

		// media records to delete, split into image and video batches
		ArrayList<String> whereList  = new ArrayList<>();
		ArrayList<String[]> whereArgList  = new ArrayList<>();
		ArrayList<String> videoWhereList  = new ArrayList<>();
		ArrayList<String[]> videoWhereArgList  = new ArrayList<>();
		HashMap<String, String> keyToId = new HashMap<>();

		// iterate thru batches
		for (int i = 0; i < selectionList.size(); i++) {
	        String where = selectionList.get(i);
			String[] args = selectionArgsList.get(i);
			// Selective runs read each batch's rows here, mapping the caller's key value to _id in
			// keyToId so the media lookup below can find the map entry.
			if(userSelections.length > 0){
				if(uploads == null) uploads = new HashMap();
				Cursor query = contentResolver.query(UploadsProvider.contentUri, colues, keyColumn + where, args, null);
				if(query != null) {
					int colIdIdx = query.getColumnIndex("_id");
					int colItemIdIdx = query.getColumnIndex("recNo");
					int colFileTypeIdx = query.getColumnIndex("fileType");
					int colFilePathIdx = query.getColumnIndex("filePath");
					int colPathIdx = query.getColumnIndex("managed_path");
					int colKeyIdx = query.getColumnIndex(keyColumn);
					while (query.moveToNext()) {
						uploads.put(query.getString(colIdIdx),
								new String[]{query.getString(colItemIdIdx), query.getString(colFileTypeIdx)});
						keyToId.put(query.getString(colKeyIdx), query.getString(colIdIdx));
						deleteList.add(query.getString(colFilePathIdx));
						String managedPath = query.getString(colPathIdx);
						if (!(TextUtils.isEmpty(managedPath))) {
							deleteList.add(managedPath);
						}
					}
					query.close();
				}

			}

			// Called on every pass with the whole map built so far; rows from earlier batches are
			// already deleted, so their lookups find nothing.
			purgeSurveyFiles(uploads);

			// Each batch's media ids (the recNo values) are split into image and video IN(?,...)
			// clauses for MediaStore.
			StringBuilder whereBuilder = new StringBuilder(" IN(");
			StringBuilder videoWhere = new StringBuilder(" IN(");
			ArrayList<String> argsList  = new ArrayList<>(uploads.size());
			ArrayList<String> videoArgsList  = new ArrayList<>(videoWhereArgList.size());
			for(int argIdx = 0; argIdx < args.length; argIdx++){
				// Turns a caller key into an _id; without keys the args are already _id values and
				// pass through unchanged.
				String mediaId = keyToId.containsKey(args[argIdx]) ? keyToId.get(args[argIdx]) : args[argIdx];
				String[] valueArray = uploads.get(mediaId);
				// Keys with no matching upload row are skipped and add no media id.
				if(valueArray == null) {
					continue;
				}
				if("video".equals(valueArray[1])){
					videoWhere.append("?,");
					videoArgsList.add(valueArray[0]);
				} else {
					whereBuilder.append("?,");
					argsList.add(valueArray[0]);
				}
			}
			// Drops the trailing comma; when nothing was added it drops the "(" instead, but such
			// a clause is discarded by the size checks below.
			whereBuilder.deleteCharAt(whereBuilder.length() - 1);
			videoWhere.deleteCharAt(videoWhere.length() - 1);
			whereBuilder.append(")");
			videoWhere.append(")");
			if(argsList.size() > 0){
				whereList.add(whereBuilder.toString());
				whereArgList.add(argsList.toArray(new String[argsList.size()]));
			}
			if(videoArgsList.size() > 0){
				videoWhereList.add(videoWhere.toString());
				videoWhereArgList.add(videoArgsList.toArray(new String[videoArgsList.size()]));
			}

			// delete upload records
			deletedRows += contentResolver.delete(UploadsProvider.contentUri, keyColumn + where, args);

			// notify observers of the change
			contentResolver.notifyChange(UploadsProvider.contentUri, null);
		}

		long mark = System.currentTimeMillis();
		DbLogger.logDebug("PurgeUploadsTask", "Deleting: "+ deleteList.size());
		int count = 0;
		File file;
		for (String filePath : deleteList) {
			if (TextUtils.isEmpty(filePath))
				continue;

			file = new File(filePath);

			// Missing, unreadable or non-regular paths are skipped silently and are not counted as
			// failures.
			if (!file.exists() || !file.canRead() || !file.isFile())
				continue;

			// check if the delete worked!
			if (!file.delete()) {
				count++;	// increment fail count
				DbLogger.logDebug("PurgeUploadsTask", "not deleted: " + filePath);
			}
		}

		if (count > 0)
			DbLogger.logNotice("PurgeUploadsTask", "Could not delete " + count + " file(s).");

		// MediaStore rows are deleted by _ID only on Android Q (API 29) and later; on older
		// versions only the files themselves are removed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

			mediaRows += DbUtils.batchDelete(contentResolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					MediaStore.Files.FileColumns._ID,
					whereList,
					whereArgList);
			// Image batches are passed even when the list is empty, while video batches are only
			// sent when present.
			if(videoWhereArgList.size() > 0) {
				mediaRows += DbUtils.batchDelete(contentResolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
						MediaStore.Files.FileColumns._ID,
						videoWhereList,
						videoWhereArgList);
			}
		}

		long dstamp = System.currentTimeMillis();
		DbLogger.logDebug("PurgeUploadsTask", "delete query time: " + Long.toString(dstamp - mark)
					+ ", media rows affected: " + mediaRows
					+ ", upload rows affected: " + deletedRows);
		contentResolver.notifyChange(UploadsProvider.contentUri, null);

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Get client identifier used as directory name for saving files
        final String oemCode = prefs.getString(LanralorConfig.ConfigKey.oem_code.toString(), null);

		// check for orphan files on automatic runs or when automatic clean-up is disabled
		if (automatic || this.maxLifetime == -1) {
			double random = Math.random();
			// scan about 1 out of 3 purge actions
			double gc_freq =  0.33;
			DbLogger.logDebug("PurgeUploadsTask", "GC random: " + random + " (need <= "+ gc_freq +")");
			// Math.random() is in [0, 1), so the check passes about 33% of the time; for example
			// 0.2 runs garbage collection and 0.5 does not.
			if (random <= gc_freq) {
				collectGarbage(contentResolver, oemCode);

			}
		}

        DbLogger.logDebug("PurgeUploadsTask", "Purge Time: " + (System.currentTimeMillis() - startTime));

        context.sendBroadcast(new Intent("CANCEL_UPLOAD"));
		return null;
	}

	/**
	 * Runs on the main thread after doInBackground, including after the early return, so refreshes
	 * happen even when nothing was purged.
	 */
	@Override
	protected void onPostExecute(java.lang.Void value) {
		// notify the listener
        if (listener != null) {
            listener.refresh();
        }

		UploadScheduler.getInstance(context).refresh();

		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("DELETED_ITEMS"));
    }
    
}
