/*
 * Keeps pending uploads in a local SQLite table and serves them through the Android
 * ContentProvider API. onCreate must run first: it takes the content URI and authority from the
 * package name, registers the table and single-row patterns, and opens the database that all
 * operations share. Insert, update and delete notify observers of the URI, and query registers its
 * cursors on that URI, so open cursors hear about writes. getColumns and fromCursor form a matched
 * pair that turns a row into an UploadVO, and applyBatch runs a list of operations in one
 * transaction.
 */
package com.lanralor.mobile.db;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.lanralor.mobile.model.UploadVO;
import com.lanralor.mobile.util.DbLogger;

import java.util.ArrayList;

public class UploadsProvider extends ContentProvider {

    public static Uri contentUri;
	public static String authority;

	// Column indices follow the order of getColumns().
	public static UploadVO fromCursor(Cursor cursor) {
	
		// The cursor must be projected with getColumns() and already placed on a row. Index 6
		// (status) is not read. To add a column, add it to getColumns and read it here at the same
		// index.
		UploadVO uploadVO = new UploadVO();

		uploadVO._id = cursor.getInt(0);
		// The indices are not in order: filePath, managed_path, the upload URL and oemCode come
		// from 64, 74, 63 and 62, near the end of getColumns.
		uploadVO.filePath = cursor.getString(64);
		uploadVO.setManagedPath(cursor.getString(74));
		uploadVO.uploadUrl = cursor.getString(63);
		uploadVO.oemCode = cursor.getString(62);
		uploadVO.evidenceType = cursor.getString(1);
		uploadVO.gpsLatitude = cursor.getString(2);
		uploadVO.gpsLongitude = cursor.getString(3);
		uploadVO.gpsTimestamp = cursor.getString(4);
		uploadVO.gpsAccuracy = cursor.getString(5);
		uploadVO.notes = cursor.getString(7);
		uploadVO.key0 = cursor.getString(8);
		uploadVO.key1 = cursor.getString(9);
		uploadVO.key2 = cursor.getString(10);
		uploadVO.key3 = cursor.getString(11);
		uploadVO.key4 = cursor.getString(12);
		uploadVO.key5 = cursor.getString(13);

		// Attribute slots count from zero while the columns start at attribute1, so slot 0 gets
		// attribute1 at index 14 and slot 29 gets attribute30 at index 43.
		uploadVO.setAttribute(0, cursor.getString(14));
		uploadVO.setAttribute(1, cursor.getString(15));
		uploadVO.setAttribute(2, cursor.getString(16));
		uploadVO.setAttribute(3, cursor.getString(17));
		uploadVO.setAttribute(4, cursor.getString(18));
		uploadVO.setAttribute(5, cursor.getString(19));
		uploadVO.setAttribute(6, cursor.getString(20));
		uploadVO.setAttribute(7, cursor.getString(21));
		uploadVO.setAttribute(8, cursor.getString(22));
		uploadVO.setAttribute(9, cursor.getString(23));
		uploadVO.setAttribute(10, cursor.getString(24));
		uploadVO.setAttribute(11, cursor.getString(25));
		uploadVO.setAttribute(12, cursor.getString(26));
		uploadVO.setAttribute(13, cursor.getString(27));
		uploadVO.setAttribute(14, cursor.getString(28));
		uploadVO.setAttribute(15, cursor.getString(29));
		uploadVO.setAttribute(16, cursor.getString(30));
		uploadVO.setAttribute(17, cursor.getString(31));
		uploadVO.setAttribute(18, cursor.getString(32));
		uploadVO.setAttribute(19, cursor.getString(33));
		uploadVO.setAttribute(20, cursor.getString(34));
		uploadVO.setAttribute(21, cursor.getString(35));
		uploadVO.setAttribute(22, cursor.getString(36));
		uploadVO.setAttribute(23, cursor.getString(37));
		uploadVO.setAttribute(24, cursor.getString(38));
		uploadVO.setAttribute(25, cursor.getString(39));
		uploadVO.setAttribute(26, cursor.getString(40));
		uploadVO.setAttribute(27, cursor.getString(41));
		uploadVO.setAttribute(28, cursor.getString(42));
		uploadVO.setAttribute(29, cursor.getString(43));

		uploadVO.createdBy = cursor.getString(44);
		uploadVO.createdBySubUser = cursor.getString(45);
		uploadVO.securitySignature = cursor.getString(46);
		uploadVO.recNo = cursor.getInt(47);
		uploadVO.email = cursor.getString(48);
		uploadVO.password = cursor.getString(49);
		uploadVO.locationDifference = cursor.getInt(50);
		uploadVO.failureCount = cursor.getInt(51);
		uploadVO.fileType = cursor.getString(52);
		uploadVO.uploadStatus = cursor.getString(53);
		uploadVO.errorMsg = cursor.getString(54);
		uploadVO.setUUID(cursor.getString(55));
		uploadVO.parentId = cursor.getString(56);
		uploadVO.dependencyId = cursor.getString(57);
		uploadVO.lanralorApiKey = cursor.getString(58);
		uploadVO.surveyTemplateId = cursor.getString(59);
		uploadVO.surveyQuestionId = cursor.getString(60);
		// getColumns selects the literal ' ' for this column, so through that projection
		// surveyAnswerJson is always a single space and not the stored value.
		uploadVO.surveyAnswerJson = cursor.getString(61);
		uploadVO.bucketId = cursor.getString(65);
		uploadVO.source = cursor.getString(66);
		uploadVO.clientCode = cursor.getString(67);
		uploadVO.autoRelay = cursor.getString(68);
		uploadVO.csrCertifiedTime = cursor.getInt(69);
		uploadVO.lastCertifiedTime = cursor.getInt(70);
		uploadVO.setSourceUuid(cursor.getString(71));
		uploadVO.checkinRelay = cursor.getString(72);
		uploadVO.parameters = cursor.getString(73);

		return uploadVO;
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException{

		ContentProviderResult[] result;
		// super.applyBatch calls this provider's own insert, update and delete, which use the same
		// database, so every operation joins this transaction. If an operation throws,
		// setTransactionSuccessful is skipped and endTransaction rolls them all back. An insert
		// that hits SQLException returns null and does not throw, so it does not cause a rollback.
		this.database.beginTransaction();
		try {
			result = super.applyBatch(operations);
			this.database.setTransactionSuccessful();
		} finally {
			this.database.endTransaction();
		}
		return result;
	}

	public static String[] getColumns() {
		// The order of these 75 names, indices 0 to 74, fixes the indices that fromCursor reads,
		// so insert new names only at the end or shift fromCursor to match.
		return new String[] {
		"_id",
		"evidenceType",
		"gpsLatitude",
		"gpsLongitude",
		"gpsTimestamp",
		"gpsAccuracy",
		"status",
		"notes",
		"key0",
		"key1",
		"key2",
		"key3",
		"key4",
		"key5",
		"attribute1",
		"attribute2",
		"attribute3",
		"attribute4",
		"attribute5",
		"attribute6",
		"attribute7",
		"attribute8",
		"attribute9",
		"attribute10",
		"attribute11",
		"attribute12",
		"attribute13",
		"attribute14",
		"attribute15",
		"attribute16",
		"attribute17",
		"attribute18",
		"attribute19",
		"attribute20",
		"attribute21",
		"attribute22",
		"attribute23",
		"attribute24",
		"attribute25",
		"attribute26",
		"attribute27",
		"attribute28",
		"attribute29",
		"attribute30",
		"createdBy",
		"createdBySubUser",
		"securitySignature",
		"recNo",
		"email",
		"password",
		"locationDifference",
		"failureCount",
		"fileType",
		"uploadStatus",
		"errorMsg",
		"uuid",
		"parentId",
		"dependencyId",
		"lanralorApiKey",
		"surveyTemplateId",
		"surveyQuestionId",
		"' ' AS surveyAnswerJSON",
		"oemCode",
		"lanralorUploadUrl",
		"filePath",
		"bucketId",
		"source",
		"clientCode",
		"auto_relay",
		"csrCertifiedTime",
		"lastCertifiedTime",
		"sourceUuid",
		"check_in_relay",
		"parameters",
		"managed_path"
		};
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		
		// A non-null selection is combined with the row id when the URI has one, and observers
		// of the URI are notified.
		if (selection != null) {
			// For .../upload/9 with selection "uploadStatus=?", where becomes "_id=9 AND
			// (uploadStatus=?)". Any other URI, even an unmatched one, uses the selection alone on
			// the whole table.
			String where = uriMatcher.match(uri) != UPLOADS_ID ? selection
					: _ID + "=" + uri.getPathSegments().get(1) + " AND (" + selection + ")";
			count = database.delete(UPLOADS_TABLE, where, selectionArgs);
			getContext().getContentResolver().notifyChange(uri, null);
		} else {
			switch (uriMatcher.match(uri)) {
			case UPLOADS:
				// With no selection, the table URI deletes every row.
				count = database.delete(UPLOADS_TABLE, null, null);
				break;
			case UPLOADS_ID:
				String idStr = uri.getPathSegments().get(1);
				count = database.delete(UPLOADS_TABLE, _ID +
						"=?",
						new String[] {
							Integer.valueOf(idStr).toString()
						});
				break;
			// An unmatched URI with no selection deletes nothing, but the notification below still
			// fires.
			default:
				break;
			}
			getContext().getContentResolver().notifyChange(uri, null);
		}
		
		return count;
	}

	@Override
	public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
		case UPLOADS:
			return UPLOADS_CONTENT_TYPE_DIR;
		case UPLOADS_ID:
			return UPLOADS_CONTENT_TYPE_ID;
		default:
			 // Unlike delete, which returns 0 for an unknown URI, this method throws.
			 throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long rowId;
	    Uri objUri = null;
	        
        try
     	{ 	
        	// insertOrThrow raises SQLException on failure, so the catch logs it and the method
        	// returns null.
        	rowId = database.insertOrThrow(UPLOADS_TABLE, null, values);
        	
    		if (rowId > 0) {
    			objUri = ContentUris.withAppendedId(contentUri, rowId);
    			// Observers are notified on the new row's URI, for example .../upload/12, not on
    			// the table URI passed in.
    			getContext().getContentResolver().notifyChange(objUri, null);
            } 
        }
        catch (SQLException e)
    	{
        	DbLogger.logError("PrvUploadsProvider", "insert Upload SQLException: " + e);
        } 
    	
         return objUri;
	}

	@Override
	public boolean onCreate() {
		boolean result = true;
		String contentProviderName = getContext().getPackageName() + ".provider.uploads";
		contentUri = Uri.parse("content://" + contentProviderName + "/upload");			
		// Exposed so callers can address this provider by authority, for example when building
		// batches.
		authority = contentUri.getAuthority();
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(contentProviderName, UPLOADS_TABLE_BASE, UPLOADS);
        uriMatcher.addURI(contentProviderName, UPLOADS_TABLE_BASE + "/#", UPLOADS_ID);

        dbHelper = new UploadsDbHelper(getContext(), UPLOADS_DATABASE_NAME, null, UPLOADS_DATABASE_VERSION);
        try
        {
            // The helper's onCreate or onUpgrade runs inside this call, so a failure there makes
            // this onCreate return false.
            database = dbHelper.getWritableDatabase();
        }
        catch (SQLException e)
        {
            DbLogger.logError("PrvUploadsProvider", "open SQLException: " + e);
            result = false;
        }
        
        return result;    
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		String idStr =
		        uriMatcher.match(uri) != UPLOADS_ID ? null : uri.getPathSegments().get(1);

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(UPLOADS_TABLE);
		if (!TextUtils.isEmpty(idStr)) {
			// The id goes in unquoted because the "#" pattern allows only digits, and the builder
			// ANDs it with selection.
			queryBuilder.appendWhere(_ID + "=" + idStr);
		}
		
		Cursor cursor = queryBuilder.query(database,
				projection,
		        selection,
				selectionArgs, 
		        null, 
		        null,
		        sortOrder);
		   
		// Registering on the requested URI lets the notifyChange calls in insert, update and
		// delete reach this cursor.
		cursor.setNotificationUri(getContext ( ).getContentResolver ( ), uri);
		
		return cursor;
		
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		
		// For .../upload/3 with selection "uploadStatus=?", where becomes "_id=3 AND
		// (uploadStatus=?)". With neither an id nor a selection, every row is updated.
		String idStr =
		        uriMatcher.match(uri) != UPLOADS_ID ? null : uri.getPathSegments().get(1);
		    String where = null;
		    if (!TextUtils.isEmpty(idStr)) {
		    	where = _ID + "=" + idStr;
		    }
		    if (selection != null) {
		    	where = where != null ? where + " AND (" + selection + ")" : selection;
		    }

		    int count = database.update(UPLOADS_TABLE, values, where, selectionArgs);
		    // Observers are notified even when no row changed.
		    getContext().getContentResolver().notifyChange(uri, null);
		    return count;
	}	

    private final static String _ID = "_id";
    
    // UPLOADS DB Info
    private final static String UPLOADS_DATABASE_NAME = "LanralorUploads.db";
    private final static String UPLOADS_TABLE = "UPLOADS";
    private final static String UPLOADS_TABLE_BASE = "upload";
    /**
     * Raising this needs a matching oldVersion block in onUpgrade and the new column in the CREATE
     * TABLE, getColumns and fromCursor.
     */
    private final static int UPLOADS_DATABASE_VERSION = 49;
    
    // UPLOADS Data
    private final static int UPLOADS = 1;
    /**
     * Match codes that uriMatcher returns for the table URI and the single-row URI.
     */
    private final static int UPLOADS_ID = 2;
    private final static String UPLOADS_CONTENT_TYPE_DIR = "vnd.lanralor.cursor.dir/upload";
    private final static String UPLOADS_CONTENT_TYPE_ID  = "vnd.lanralor.cursor.item/upload";
	
	/**
	 * Static and rebuilt by every onCreate call.
	 */
	private static UriMatcher uriMatcher;    
	private UploadsDbHelper dbHelper;
	/**
	 * Opened once in onCreate and used by every operation, including inside applyBatch's
	 * transaction.
	 */
	private SQLiteDatabase database;

    private static class UploadsDbHelper extends SQLiteOpenHelper {
    	public UploadsDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
	     	// A failed CREATE TABLE is only logged, and the database is left without an UPLOADS
	     	// table.
	     	try
	     	{
	     		String UPLOADS_CREATE_TABLE = "CREATE TABLE " + UPLOADS_TABLE + " ( " +
				"_id                " + "INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL , " +
				"evidenceType       " + "VARCHAR , " +
				"gpsLatitude        " + "VARCHAR , " +
				"gpsLongitude       " + "VARCHAR , " +
				"gpsTimestamp       " + "VARCHAR , " +
				"gpsAccuracy        " + "VARCHAR , " +
				"status             " + "VARCHAR , " +
				"notes              " + "VARCHAR , " +
				"key0               " + "VARCHAR , " +
				"key1               " + "VARCHAR , " +
				"key2               " + "VARCHAR , " +
				"key3               " + "VARCHAR , " +
				"key4               " + "VARCHAR , " +
				"key5               " + "VARCHAR , " +
				"attribute1         " + "VARCHAR , " +
				"attribute2         " + "VARCHAR , " +
				"attribute3         " + "VARCHAR , " +
				"attribute4         " + "VARCHAR , " +
				"attribute5         " + "VARCHAR , " +
				"attribute6         " + "VARCHAR , " +
				"attribute7         " + "VARCHAR , " +
				"attribute8         " + "VARCHAR , " +
				"attribute9         " + "VARCHAR , " +
				"attribute10        " + "VARCHAR , " +
				"attribute11        " + "VARCHAR , " +
				"attribute12        " + "VARCHAR , " +
				"attribute13        " + "VARCHAR , " +
				"attribute14        " + "VARCHAR , " +
				"attribute15        " + "VARCHAR , " +
				"attribute16        " + "VARCHAR , " +
				"attribute17        " + "VARCHAR , " +
				"attribute18        " + "VARCHAR , " +
				"attribute19        " + "VARCHAR , " +
				"attribute20        " + "VARCHAR , " +
				"attribute21        " + "VARCHAR , " +
				"attribute22        " + "VARCHAR , " +
				"attribute23        " + "VARCHAR , " +
				"attribute24        " + "VARCHAR , " +
				"attribute25        " + "VARCHAR , " +
				"attribute26        " + "VARCHAR , " +
				"attribute27        " + "VARCHAR , " +
				"attribute28        " + "VARCHAR , " +
				"attribute29        " + "VARCHAR , " +
				"attribute30        " + "VARCHAR , " +
				"createdBy          " + "VARCHAR , " +
				"createdBySubUser   " + "VARCHAR , " +
				"securitySignature  " + "VARCHAR , " +
				"recNo              " + "INTEGER , " +

				"email              " + "VARCHAR , " +
				"password           " + "VARCHAR , " +
				"locationDifference " + "INTEGER , " +
				"failureCount       " + "INTEGER DEFAULT 0, " +
				"fileType           " + "VARCHAR , " +
				"uploadStatus       " + "VARCHAR , " +
				"errorMsg           " + "VARCHAR , " +
				"uuid               " + "VARCHAR , " +
				"parentId           " + "VARCHAR , " +
				"dependencyId       " + "VARCHAR , " +
				"lanralorApiKey       " + "VARCHAR , " +
				"surveyTemplateId   " + "VARCHAR , " +
				"surveyQuestionId   " + "VARCHAR , " +
				"surveyAnswerJSON   " + "VARCHAR , " +
				"oemCode            " + "VARCHAR , " +
				"lanralorUploadUrl    " + "VARCHAR , " +
				"filePath           " + "VARCHAR , " +
				"bucketId           " + "VARCHAR , " +
				"source             " + "VARCHAR , " +
				"clientCode         " + "VARCHAR , " +
				"auto_relay         " + "VARCHAR,  " +
				"csrCertifiedTime   " + "INTEGER,  " +
				"lastCertifiedTime  " + "INTEGER,  " +
				"sourceUuid         " + "VARCHAR,  " +
				"check_in_relay     " + "VARCHAR," +
				"parameters         " + "VARCHAR," +
				"managed_path       " + "VARCHAR" +
		          ")";
	        
	            db.execSQL(UPLOADS_CREATE_TABLE);
	      }
	      catch (SQLException e)
	  	{
	          DbLogger.logError("PrvUploadsProvider", "onCreate SQLException: " + e);
		  }        			
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			DbLogger.logDebug("PrvUploadsProvider", "Old Version: "+oldVersion);
			DbLogger.logDebug("PrvUploadsProvider", "New Version: "+newVersion);			

			// Schemas at version 40 or older are not migrated: the table and all its rows are
			// dropped and rebuilt from the current definition.
			if (oldVersion <= 40) {
				db.execSQL("DROP TABLE IF EXISTS UPLOADS");
				onCreate(db);
			}	
			
			else  {

				// The ALTERs run as one unit: if a statement fails before
				// setTransactionSuccessful, endTransaction rolls back every column added in this
				// upgrade.
				db.beginTransaction();

				try {

					// Add each column that the older schema version lacks.

					if (oldVersion <= 41)
					{
						// The blocks add up: starting from version 45, the blocks for 45 to 48 run
						// and add sourceUuid, check_in_relay, parameters and managed_path, while
						// starting from 48 only managed_path is added.
						db.execSQL("ALTER TABLE UPLOADS ADD COLUMN  bucketId VARCHAR;");
					}

					if (oldVersion <= 42)
					{
						db.execSQL("ALTER TABLE UPLOADS ADD COLUMN  source VARCHAR;");
					}

					if (oldVersion <= 43) 
					{
						db.execSQL("ALTER TABLE UPLOADS ADD COLUMN clientCode VARCHAR;");
					}

					if (oldVersion <= 44) 
					{
						// Version 44 gained three columns at once, all in this one block.
						db.execSQL("ALTER TABLE UPLOADS ADD COLUMN auto_relay VARCHAR;");
						db.execSQL("ALTER TABLE UPLOADS ADD COLUMN csrCertifiedTime INTEGER;");
						db.execSQL("ALTER TABLE UPLOADS ADD COLUMN lastCertifiedTime INTEGER;");
					}

					if (oldVersion <= 45) 
					{
						db.execSQL("ALTER TABLE UPLOADS ADD COLUMN sourceUuid VARCHAR;");
					}

					if (oldVersion <= 46) 
					{
						db.execSQL("ALTER TABLE UPLOADS ADD COLUMN check_in_relay VARCHAR;");
					}

					if (oldVersion <= 47) 
					{
						db.execSQL("ALTER TABLE UPLOADS ADD COLUMN parameters VARCHAR;");
					}

					if (oldVersion <= 48) 
					{
						// This last block brings the schema to version 49. A later version needs
						// its own block, for example oldVersion <= 49.
						db.execSQL("ALTER TABLE UPLOADS ADD COLUMN managed_path VARCHAR;");
					}

					// Reached only after every needed ALTER has run without throwing.
					db.setTransactionSuccessful();
					DbLogger.logInfo("PrvUploadsProvider", "Database upgrade from version " + oldVersion + " to version " + newVersion + " complete.");
				}
				catch (Error e)
				{
					DbLogger.logError("PrvUploadsProvider", "Database upgrade failed.  Old version: " + oldVersion + " New version: " + newVersion + ", Error: " + e.getMessage());				
				}
				finally
				{
					db.endTransaction();
				}
			}
		}
    }
}
