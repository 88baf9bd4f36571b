/*
 * Serves the ITEMS table of LanralorItemConfig.db through a content provider, with rows addressed
 * by configId rather than by row id. onCreate must run first. It fills the static AUTHORITY,
 * contentUri and uriMatcher and opens the one writable database that the data methods share.
 * delete, query and update match the URI either as the whole table or as one configId, which
 * becomes an extra WHERE term. insert and bulkInsert write to the same table whatever the path.
 * Successful inserts, and every delete, update and bulkInsert call, notify observers of the URI
 * they were given.
 */
package com.lanralor.customer.model;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.lanralor.mobile.util.DbLogger;

public class ItemConfigProvider extends ContentProvider {

	// used for the UriMacher
    private static final int AREAS = 1;
    /**
     * Matches itemConfigs followed by any single segment; delete, query and update read that
     * segment as a configId.
     */
    private static final int AREA_ID = 2;
    
    /**
     * These are static, yet onCreate is the only place that sets them, from the package name. Code
     * that reads them before the provider is created gets null.
     */
    public static String AUTHORITY;
    public static Uri contentUri;

    /**
     * This is the autoincrement primary key, and insert returns it appended to contentUri. The
     * itemConfigs/<n> path filters by configId instead, so querying the returned URI looks for
     * configId equal to the row id.
     */
    public static final String KEY_ROW_ID = "_id";
    
    protected static final String DATABASE_NAME = "LanralorItemConfig.db";
    protected static final int DATABASE_VERSION = 25;
    
    public static final String TABLE_ITEMS = "ITEMS";
    public static final String COLUMN_CONFIG_ID = "configId";
    public static final String COLUMN_ITEM_ID = "itemId";
    public static final String COLUMN_CLIENT_CODE = "clientCode";
    public static final String COLUMN_STATE = "state";
    public static final String COLUMN_REFERENCE = "reference";
    public static final String COLUMN_COST = "cost";
    public static final String COLUMN_PRICE = "price";
    public static final String COLUMN_CREATION_DATE = "creationDate";
    public static final String COLUMN_CREATEDBY = "createdBy";
    public static final String COLUMN_CREATEDBY_SUBUSER = "createdBySubUser";
    public static final String COLUMN_LAST_UPDATE_DATE = "lastUpdateDate";
    public static final String COLUMN_LASTUPDATEDBY = "lastUpdatedBy";
    public static final String COLUMN_LASTUPDATEDBY_SUBUSER = "lastUpdatedBySubUser";
    public static final String COLUMN_LAST_UPDATE_ID = "lastUpdateId";
    public static final String COLUMN_HISTORY = "history";

    private DatabaseHelper dbHelper;
	/**
	 * The single connection opened in onCreate. It stays null if opening failed.
	 */
	private SQLiteDatabase database;
    private static UriMatcher uriMatcher;
    
	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context, String name,
                              SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				// configId, clientCode, price, creationDate, createdBy and lastUpdateDate are NOT
				// NULL, so an insert without them throws. The other columns default to NULL.
				String createTable = "CREATE TABLE " + TABLE_ITEMS + " ( "
						+ KEY_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , "
						+ COLUMN_CONFIG_ID + " INTEGER NOT NULL , "
						+ COLUMN_ITEM_ID + " INTEGER DEFAULT NULL , "
						+ COLUMN_CLIENT_CODE + " VARCHAR NOT NULL , "
						+ COLUMN_STATE + " VARCHAR DEFAULT NULL , "
						+ COLUMN_REFERENCE + " VARCHAR DEFAULT NULL , "
						+ COLUMN_COST + " DOUBLE  DEFAULT NULL, "
						+ COLUMN_PRICE + " DOUBLE  NOT NULL, "
						+ COLUMN_CREATION_DATE + " INTEGER NOT NULL, "
						+ COLUMN_CREATEDBY + " VARCHAR NOT NULL, "
						+ COLUMN_CREATEDBY_SUBUSER + " VARCHAR , "
						+ COLUMN_LAST_UPDATE_DATE + " INTEGER NOT NULL, "
						+ COLUMN_LASTUPDATEDBY + " VARCHAR DEFAULT NULL, "
						+ COLUMN_LASTUPDATEDBY_SUBUSER + " VARCHAR DEFAULT NULL, "
						+ COLUMN_LAST_UPDATE_ID + " VARCHAR DEFAULT NULL, "
						+ COLUMN_HISTORY + " VARCHAR DEFAULT NULL )";

				// SQLiteOpenHelper calls this only when the database file is first created. A
				// failure here is logged and not rethrown.
				db.execSQL(createTable);
			} catch (SQLException e) {
				Log.e("LanralorProviderItemCfg", "onCreate SQLException: " + e);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}
	}
    
	@Override
	public boolean onCreate() {
		AUTHORITY = getContext().getPackageName() + ".customer.provider.itemConfigs";
		contentUri = Uri.parse("content://" + AUTHORITY+ "/itemConfigs");
        
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "itemConfigs", AREAS);
        uriMatcher.addURI(AUTHORITY, "itemConfigs/*", AREA_ID);
        
		dbHelper = new DatabaseHelper(getContext(), DATABASE_NAME, null, DATABASE_VERSION);

		try {
			// The first call creates the table through DatabaseHelper.onCreate. If opening throws
			// SQLException, the provider reports failure by returning false.
			database = dbHelper.getWritableDatabase();
		} catch (SQLException e) {
			DbLogger.logError("LanralorProviderItemCfg", "Failed to open: " + e);
			return false;
		}
		
		return true;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		int deleteCount = 0;
		String configId = null;
		
		switch (uriMatcher.match(uri)) {
            case AREAS:
                // The caller's where and args pass straight through. A null where deletes every
                // row.
                deleteCount = database.delete(TABLE_ITEMS, where, whereArgs);
                break;
            case AREA_ID:
            	// For .../itemConfigs/42 the path segments are [itemConfigs, 42], so index 1 is
            	// "42". It is bound as text, and SQLite applies the INTEGER affinity of configId
            	// so that it matches a stored 42.
            	configId = uri.getPathSegments().get(1);
            	deleteCount = database.delete(TABLE_ITEMS, COLUMN_CONFIG_ID+"=?", new String[] { configId });
                break;
		}

		// The notification is sent even when nothing was deleted or the URI matched neither
		// pattern.
		getContext().getContentResolver().notifyChange(uri, null);
		
		return deleteCount;
	}
	
	@Override
	public String getType(Uri uri) {
		// Returns an empty string instead of a MIME type for every URI.
		return "";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = -1;
		Uri resourceUri = null;
		
		try {
			// insertOrThrow throws on a constraint failure. Catching it leaves id at -1, so the
			// method returns null and sends no notification.
			id = database.insertOrThrow(TABLE_ITEMS, null, values);
		} catch (SQLException e) {
			Log.e("LanralorProviderItemCfg", "insertWorkOrder SQLException: " + e);
		}
	
		if (id > 0) {
			resourceUri = ContentUris.withAppendedId(contentUri, id);
			// notify the content resolver there's a change to the model
			getContext().getContentResolver().notifyChange(uri, null);
		}
		
		return resourceUri;
	}
	
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int numInserted = 0;
		
		// A transaction is opened only for two or more rows. A single row is written without one.
		if( values.length > 1 ) database.beginTransaction();
		try {
			for(ContentValues cv : values) {
				// replaceOrThrow resolves conflicts by replacing. A value set that carries an
				// existing _id overwrites that row instead of failing.
				long newID = database.replaceOrThrow(TABLE_ITEMS, null, cv);
				if(newID != -1) {
					numInserted++;
				}
			}
			if( values.length > 1 ) database.setTransactionSuccessful();
		}catch(SQLException e) {
			Log.e("LanralorProviderItemCfg", "bulkInsert service SQLException: " + e);
			// When a transaction is open, endTransaction without setTransactionSuccessful rolls
			// back every row of the batch, so 0 is reported.
			numInserted = 0;
		} finally {
			if( values.length > 1 ) database.endTransaction();
		}
		// Observers are notified even when the batch failed and 0 is returned.
		getContext().getContentResolver().notifyChange(uri, null);
		return numInserted;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String configId = null;
		switch (uriMatcher.match(uri)) {
	        case AREAS:
	        	break;
	        case AREA_ID:
		    	configId = uri.getPathSegments().get(1);
		    	break;
		}
		
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(TABLE_ITEMS);
		
		// Only the AREA_ID case fills configId. The whole-table URI adds no id term.
		if (!TextUtils.isEmpty(configId)) {
			builder.appendWhere(COLUMN_CONFIG_ID + "=");
			// The builder quotes the id and ANDs it with the caller's selection, giving for
			// example configId='42' AND (state=?).
			builder.appendWhereEscapeString(configId);
		}
		
		Cursor c = builder.query(database, projection, selection, selectionArgs,
				null, null, sortOrder);
		
		// Registers the requested URI on the cursor, so its observers hear a notifyChange sent on
		// that URI by the write methods.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		int updateCount = 0;
		String configId = null;
		switch (uriMatcher.match(uri)) {
	        case AREAS:
	        	break;
	        case AREA_ID:
		    	configId = uri.getPathSegments().get(1);
		    	break;
		}

		String idWhere = null;
		if (!TextUtils.isEmpty(configId)) {
			// sqlEscapeString wraps the segment in single quotes and doubles any quote inside it,
			// so 4'2 becomes '4''2'.
			idWhere = COLUMN_CONFIG_ID + "=" + DatabaseUtils.sqlEscapeString(configId);
		}

		// For itemConfigs/42 with where "state=?", the result is configId='42' AND (state=?). With
		// a null where, only the id term remains. On the whole-table URI the caller's where is
		// used as is, and a null where then updates every row.
		if (where == null)
			where = idWhere;
		else if (idWhere != null)
			where = idWhere + " AND (" + where + ")";
		
		updateCount = database.update(TABLE_ITEMS, values, where, whereArgs);
		
		// Notifies observers whatever updateCount is.
		getContext().getContentResolver().notifyChange(uri, null);
		return updateCount;
	}
	
	
}
