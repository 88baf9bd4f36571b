/*
 * Stores app log entries in a local SQLite table and serves them through the Android
 * ContentProvider API. onCreate must run first: it builds the content URI from the package name,
 * registers two URI patterns (the whole log, and one row by numeric id) and opens the writable
 * database that every other method uses. Inserts, queries, updates and deletes all go to the
 * single LOG table, and a URI matching the id pattern narrows the operation to that row.
 * LogDbHelper creates the table and, on a version change, rebuilds it and copies the old rows
 * across.
 */
package com.lanralor.mobile.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;

public class LogProvider extends ContentProvider {

	public static Uri contentUri;
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		// Each row is inserted on its own, with no enclosing transaction. A row that throws is
		// logged and skipped while the rest still go in, and the result counts only the rows that
		// succeeded, so 5 values with 1 failure returns 4. The uri argument is not used.
		int count = 0;
		for (ContentValues value : values) {
			try {
				database.insertOrThrow(LOG_TABLE, null, value);
				count++;
			} catch (SQLException e) {
				Log.e("LanralorLogProvider", "bulkInsert Log SQLException: " + e);
			}
		}

		return count;
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		
		// An unmatched URI falls through to default, deletes nothing and returns 0.
		switch (uriMatcher.match(uri)) {
		case LOG:
			count = database.delete(LOG_TABLE, selection, selectionArgs);
			break;
		case LOG_ID:
			// Segment 0 is "log" and segment 1 is the id, which the "#" pattern limits to digits.
			String idStr = uri.getPathSegments().get(1);
			count = database.delete(LOG_TABLE, _ID +
					"=?",
					new String[] {
						Integer.valueOf(idStr).toString()
					});
			break;
		default:
				break;
		}
		
		return count;
	}

	@Override
	public String getType(Uri uri) {

        switch (uriMatcher.match(uri)) {
		case LOG:
			return LOG_CONTENT_TYPE_DIR;
		case LOG_ID:
			return LOG_CONTENT_TYPE_ID;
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
        	// insertOrThrow raises SQLException on failure, so a failed insert lands in the catch
        	// and the method returns null.
        	rowId = database.insertOrThrow(LOG_TABLE, null, values);
        	
    		if (rowId > 0) {
    			// For row 12 this gives .../log/12, built from the static contentUri, so onCreate
    			// must have run first.
    			objUri = ContentUris.withAppendedId(contentUri, rowId);
            }
        }
        catch (SQLException e)
    	{
        	Log.e("LanralorLogProvider", "insert Log SQLException: " + e);
        } 
    	
         return objUri;
	}

	@Override
	public boolean onCreate() {
		boolean result = true;
		// For package <package> the authority is <package>.provider.logs, and the same string is
		// used for the URI and both matcher patterns.
		String contentProviderName = getContext().getPackageName() + ".provider.logs";
		contentUri = Uri.parse("content://" + contentProviderName + "/log");			
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(contentProviderName, LOG_TABLE_BASE, LOG);
        uriMatcher.addURI(contentProviderName, LOG_TABLE_BASE + "/#", LOG_ID);

        dbHelper = new LogDbHelper(getContext(), LOG_DATABASE_NAME, null, LOG_DATABASE_VERSION);
        try
        {
            // The helper's onCreate or onUpgrade runs inside this call, so a failure to open the
            // database makes this onCreate return false.
            database = dbHelper.getWritableDatabase();
        }
        catch (SQLException e)
        {
            Log.e("LanralorLogProvider", "open SQLException: " + e);
            result = false;
        }
        
        return result;    
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		// Only the LOG_ID pattern yields an id. A plain or unmatched URI queries the whole table,
		// filtered only by selection.
		String idStr =
		        uriMatcher.match(uri) != LOG_ID ? null : uri.getPathSegments().get(1);

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(LOG_TABLE);
		if (!TextUtils.isEmpty(idStr)) {
			// The id goes in unquoted because the "#" pattern allows only digits, and the builder
			// ANDs this clause with selection.
			queryBuilder.appendWhere(_ID + "=" + idStr);
		}

		Cursor cursor = queryBuilder.query(database,
				projection,
		        selection,
				selectionArgs, 
		        null, 
		        null,
		        sortOrder);
		   
		// Cursors watch the requested URI for change notifications.
		cursor.setNotificationUri(getContext (  ).getContentResolver (  ), uri);
		
		return cursor;
		
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		
		// For .../log/7 with selection "logLevel=?", where becomes "_id=7 AND (logLevel=?)". With
		// no id and no selection, where stays null and every row is updated.
		String idStr =
		        uriMatcher.match(uri) != LOG_ID ? null : uri.getPathSegments().get(1);
		    String where = null;
		    if (!TextUtils.isEmpty(idStr)) {
		    	where = _ID + "=" + idStr;
		    }
		    if (selection != null) {
		    	where = where != null ? where + " AND (" + selection + ")" : selection;
		    }

		    return database.update(LOG_TABLE, values, where, selectionArgs);
	}	

	public enum LogLevel
	{
		CRITICAL, ERROR, WARNING, NOTICE, INFO, DEBUG;
		
	    public char getInitial() {
	    	// Gives the first letter of the name, for example 'W' for WARNING; the six initials
	    	// are all different.
	    	return this.name().charAt(0);
	    }
	}

    private final static String _ID = "_id";
    
    // LOG DB Info
    private final static String LOG_DATABASE_NAME = "LanralorLog.db";
    private final static String LOG_TABLE = "LOG";
    private final static String LOG_TABLE_BASE = "log";
    private final static int LOG_DATABASE_VERSION = 2;
    
    /**
     * Match codes that uriMatcher returns for the table URI and for the table-plus-id URI.
     */
    private final static int LOG = 1;
    private final static int LOG_ID = 2;
    private final static String LOG_CONTENT_TYPE_DIR = "vnd.lanralor.cursor.dir/log";
    private final static String LOG_CONTENT_TYPE_ID  = "vnd.lanralor.cursor.item/log";
	
    // LOG Data
    private static UriMatcher uriMatcher;    
	private LogDbHelper dbHelper;
	/**
	 * Opened once in onCreate and shared by all operations.
	 */
	private SQLiteDatabase database;
    
    private static class LogDbHelper extends SQLiteOpenHelper {

    	public LogDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
	     	// A failed CREATE TABLE is only logged, and the database is left without a LOG table.
	     	try
	     	{
	             String LOG_CREATE_TABLE = "CREATE TABLE " + LOG_TABLE + " ( " +
	        			"_id                " + "INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL , " +
	        			"logLevel           " + "INT , " +
	        			"tag                    " + "VARCHAR, " +
	        			"eventTimeMillis    " + "VARCHAR, " +
	        			"eventDescr         " + "VARCHAR " +         			
			        	  ")";	 
	           
	             db.execSQL(LOG_CREATE_TABLE);
	         }
	         catch (SQLException e)
	     	 { 	
	         	 Log.e("LanralorLogProvider", "onCreate SQLException: " + e); 	
	     	 }	        	
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The same steps run for any old version. The old table must have _id, eventTimeMillis
			// and eventDescr, whose values, row ids included, are carried into the rebuilt table.
			db.execSQL("ALTER TABLE LOG RENAME TO LOG_tmp");
			
			String LOG_CREATE_TABLE = "CREATE TABLE " + LOG_TABLE + " ( " +
        			"_id                " + "INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL , " +
        			"logLevel           " + "INT , " +
        			"tag                    " + "VARCHAR, " +
        			"eventTimeMillis    " + "VARCHAR, " +
        			"eventDescr         " + "VARCHAR " +         			
		        	  ")";
			db.execSQL(LOG_CREATE_TABLE);
			// Rows from the older schema get level INFO, stored as its ordinal 4, and the fixed
			// tag 'LanralorLogger'; reordering LogLevel changes what stored numbers mean.
			db.execSQL("INSERT INTO "
					   + LOG_TABLE
					   + " (_id, logLevel, tag, eventTimeMillis, eventDescr) "
					   + "SELECT _id, "
					   + LogLevel.INFO.ordinal() 
					   + " AS logLevel, "
					   + " 'LanralorLogger' AS tag, "
					   + "eventTimeMillis, "
					   + "eventDescr "
					   + "FROM LOG_tmp");
			// The temporary copy is removed once its rows have been moved.
			db.execSQL("DROP TABLE IF EXISTS LOG_tmp");
			onCreate(db);
		}
    }
}
