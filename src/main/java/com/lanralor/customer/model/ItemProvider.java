/*
 * Serves rows of the ITEMS table in LanralorItems.db to content resolvers. onCreate builds the
 * static authority, content URI and matcher from the package name. It also opens one writable
 * database that the data methods share. delete, query and update turn the trailing segment into an
 * itemId filter, which can match several rows. insert and bulkInsert write to the table whatever
 * the path is. Each write sends a change notification on the caller's URI, except an insert that
 * failed.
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

/**
 * Content provider over the ITEMS table in LanralorItems.db. The item path covers the whole table
 * and item/<itemId> covers the rows carrying that itemId.
 */
public class ItemProvider extends ContentProvider {

	// used for the UriMacher
    private static final int AREAS = 1;
    /**
     * The segment after item is read as an itemId, not as the _id row key.
     */
    private static final int AREA_ID = 2;
    
    /**
     * Set only in onCreate, so these are null until the provider has been created.
     */
    public static String AUTHORITY;
    public static Uri contentUri;

    public static final String KEY_ROW_ID = "_id";
    
    protected static final String DATABASE_NAME = "LanralorItems.db";
    protected static final int DATABASE_VERSION = 25;
    
    /**
     * The table name is the same as the one in ItemConfigProvider, but it lives in a separate
     * database file, so the two tables stay apart.
     */
    public static final String TABLE_ITEMS = "ITEMS";
    public static final String COLUMN_ITEM_ID = "itemId";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_ITEM_DESCRIPTION = "itemDescription";
    public static final String COLUMN_DEFAULT_PRICE = "defaultPrice";
    public static final String COLUMN_DEFAULT_COST = "defaultCost";
    public static final String COLUMN_HISTORY = "history";
    public static final String COLUMN_CREATION_DATE = "creationDate";
    public static final String COLUMN_CREATEDBY = "createdBy";
    public static final String COLUMN_CREATEDBY_SUBUSER = "createdBySubUser";
    public static final String COLUMN_LAST_UPDATE_DATE = "lastUpdateDate";
    public static final String COLUMN_LASTUPDATEDBY = "lastUpdatedBy";
    public static final String COLUMN_LASTUPDATEDBY_SUBUSER = "lastUpdatedBySubUser";
    public static final String COLUMN_LAST_UPDATE_ID = "lastUpdateId";
    public static final String COLUMN_SOURCE = "source";
    public static final String COLUMN_EXTERNAL_ID = "externalId";
    public static final String COLUMN_EXTERNAL_DISPLAY_NAME = "externalDisplayName";

    private DatabaseHelper dbHelper;
	/**
	 * Opened once in onCreate and reused by every data method. It is null if opening failed.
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
				// name, history, creationDate, createdBy and lastUpdateDate are NOT NULL, so
				// insert throws unless the values supply them.
				String createTable = "CREATE TABLE " + TABLE_ITEMS + " ( "
						+ KEY_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , "
						+ COLUMN_ITEM_ID + " INTEGER DEFAULT NULL , "
						+ COLUMN_NAME + " VARCHAR NOT NULL , "
						+ COLUMN_ITEM_DESCRIPTION + " VARCHAR DEFAULT NULL , "
						+ COLUMN_DEFAULT_PRICE + " DOUBLE  DEFAULT NULL , "
						+ COLUMN_DEFAULT_COST + " DOUBLE  DEFAULT NULL, "
						+ COLUMN_HISTORY + " VARCHAR NOT NULL, "
						+ COLUMN_CREATION_DATE + " INTEGER NOT NULL, "
						+ COLUMN_CREATEDBY + " VARCHAR NOT NULL, "
						+ COLUMN_CREATEDBY_SUBUSER + " VARCHAR , "
						+ COLUMN_LAST_UPDATE_DATE + " INTEGER NOT NULL, "
						+ COLUMN_LASTUPDATEDBY + " VARCHAR DEFAULT NULL, "
						+ COLUMN_LASTUPDATEDBY_SUBUSER + " VARCHAR DEFAULT NULL, "
						+ COLUMN_LAST_UPDATE_ID + " VARCHAR DEFAULT NULL, "
						+ COLUMN_SOURCE + " VARCHAR DEFAULT NULL, "
						+ COLUMN_EXTERNAL_ID + " INTEGER DEFAULT NULL, "
						+ COLUMN_EXTERNAL_DISPLAY_NAME + " VARCHAR DEFAULT NULL)";
				// Runs only when LanralorItems.db is first created. An SQLException is logged and
				// swallowed.
				db.execSQL(createTable);
			} catch (SQLException e) {
				Log.e("LanralorProviderItem", "onCreate SQLException: " + e);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}
	}
    
	@Override
	public boolean onCreate() {
		AUTHORITY = getContext().getPackageName() + ".customer.provider.items";
		contentUri = Uri.parse("content://" + AUTHORITY+ "/item");
        
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "item", AREAS);
        uriMatcher.addURI(AUTHORITY, "item/*", AREA_ID);
        
		dbHelper = new DatabaseHelper(getContext(), DATABASE_NAME, null, DATABASE_VERSION);

		try {
			// Opening creates the schema on first use. A failure makes onCreate return false.
			database = dbHelper.getWritableDatabase();
		} catch (SQLException e) {
			DbLogger.logError("LanralorProviderItem", "Failed to open: " + e);
			return false;
		}
		
		return true;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		int deleteCount = 0;
		String itemId = null;
		
		switch (uriMatcher.match(uri)) {
            case AREAS:
                // The caller's filter is used as given. A null where clears the whole table.
                deleteCount = database.delete(TABLE_ITEMS, where, whereArgs);
                break;
            case AREA_ID:
            	// For .../item/7, index 1 of the path segments is "7", and every row whose itemId
            	// is 7 is removed. The count of removed rows is returned.
            	itemId = uri.getPathSegments().get(1);
            	deleteCount = database.delete(TABLE_ITEMS, COLUMN_ITEM_ID+"=?", new String[] { itemId });
                break;
		}

		// Notifies even when the URI matched nothing and deleteCount is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		
		return deleteCount;
	}
	
	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return "";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = -1;
		Uri resourceUri = null;
		
		try {
			// A constraint failure, such as a missing NOT NULL column, is caught, which leaves id
			// at -1. The method then returns null and does not notify.
			id = database.insertOrThrow(TABLE_ITEMS, null, values);
		} catch (SQLException e) {
			Log.e("LanralorProviderItem", "insertWorkOrder SQLException: " + e);
		}
	
		if (id > 0) {
			// The appended number is the new _id, but item/<n> filters on itemId. A query on this
			// URI therefore looks for itemId equal to the row id.
			resourceUri = ContentUris.withAppendedId(contentUri, id);
			// notify the content resolver there's a change to the model
			getContext().getContentResolver().notifyChange(uri, null);
		}
		
		return resourceUri;
	}
	
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int numInserted = 0;
		
		// Only batches of two or more rows get a transaction. A single row is written directly.
		if( values.length > 1 ) database.beginTransaction();
		try {
			for(ContentValues cv : values) {
				// replaceOrThrow replaces on conflict. The only unique key here is _id, so a row
				// is overwritten only when the values carry an existing _id.
				long newID = database.replaceOrThrow(TABLE_ITEMS, null, cv);
				if(newID != -1) {
					numInserted++;
				}
			}
			if( values.length > 1 ) database.setTransactionSuccessful();
		}catch(SQLException e) {
			Log.e("LanralorProviderItem", "bulkInsert service SQLException: " + e);
			// the whole batch was rolled back, so nothing was stored
			numInserted = 0;
		} finally {
			// Commits only if setTransactionSuccessful was reached. Otherwise every row of the
			// batch is rolled back.
			if( values.length > 1 ) database.endTransaction();
		}
		// Observers hear about the call even if it failed and returned 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return numInserted;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String itemId = null;
		switch (uriMatcher.match(uri)) {
	        case AREAS:
	        	break;
	        case AREA_ID:
		    	itemId = uri.getPathSegments().get(1);
		    	break;
		}
		
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(TABLE_ITEMS);
		
		// itemId is null for the whole-table URI or for an unmatched one, so no extra term is
		// added.
		if (!TextUtils.isEmpty(itemId)) {
			builder.appendWhere(COLUMN_ITEM_ID + "=");
			// Quoted by the builder and ANDed with the caller's selection. item/7 with selection
			// name=? becomes itemId='7' AND (name=?).
			builder.appendWhereEscapeString(itemId);
		}
		
		Cursor c = builder.query(database, projection, selection, selectionArgs,
				null, null, sortOrder);
		
		// Ties the cursor to the requested URI, so change notifications on it reach the cursor's
		// observers.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		int updateCount = 0;
		String itemId = null;
		switch (uriMatcher.match(uri)) {
	        case AREAS:
	        	break;
	        case AREA_ID:
		    	itemId = uri.getPathSegments().get(1);
		    	break;
		}

		String idWhere = null;
		if (!TextUtils.isEmpty(itemId)) {
			// The segment is quoted and inner quotes are doubled, so 7 becomes '7'. SQLite's
			// INTEGER affinity on itemId lets that text match the number 7.
			idWhere = COLUMN_ITEM_ID + "=" + DatabaseUtils.sqlEscapeString(itemId);
		}

		// A null where keeps only the id term, which is null for the whole-table URI and so
		// updates every row. A given where is ANDed after the id term inside parentheses.
		if (where == null)
			where = idWhere;
		else if (idWhere != null)
			where = idWhere + " AND (" + where + ")";
		
		updateCount = database.update(TABLE_ITEMS, values, where, whereArgs);
		
		// Sent regardless of how many rows changed.
		getContext().getContentResolver().notifyChange(uri, null);
		return updateCount;
	}
	
	
}
