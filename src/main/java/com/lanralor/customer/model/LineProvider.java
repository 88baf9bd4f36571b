/*
 * onCreate fills the static authority, URI and matcher, and opens the writable database that the
 * data methods then share. A line/<uuid> URI becomes a uuid filter for delete, query and update,
 * and the UNIQUE constraint on uuid means such a filter hits at most one row. bulkInsert writes
 * with replace semantics, so a batch can overwrite lines whose uuid is already stored. insert, by
 * contrast, fails on a duplicate uuid. Change notifications go out on the caller's URI after each
 * write, except a failed insert.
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
 * Content provider over the LINES table in LanralorLines.db. The line path covers the whole table
 * and line/<uuid> addresses one line.
 */
public class LineProvider extends ContentProvider {

	// used for the UriMacher
	private static final int AREAS = 1;
	/**
	 * The single segment after line is read as a uuid by delete, query and update.
	 */
	private static final int AREA_ID = 2;

	/**
	 * Assigned only in onCreate, so these are null before the provider exists.
	 */
	public static String AUTHORITY;
	public static Uri contentUri;

	/**
	 * A database file of its own, separate from the item providers' files.
	 */
	protected static final String DATABASE_NAME = "LanralorLines.db";
	protected static final int DATABASE_VERSION = 25;

	public static final String KEY_ROW_ID = "_id";
	public static final String COLUMN_LINE_ID = "lineId";
	public static final String COLUMN_ITEM_ID = "itemId";
	public static final String COLUMN_BLUEBOOK_REPAIR_ITEM_ID = "bluebookRepairItemId";
	public static final String COLUMN_DESCRIPTION = "description";
	public static final String COLUMN_COMMENT = "comment";
	public static final String COLUMN_COMPLETE = "complete";
	public static final String COLUMN_COST = "cost";
	public static final String COLUMN_PRICE = "price";
	public static final String COLUMN_QUANTITY = "quantity";
	public static final String COLUMN_CREATION_DATE = "creationDate";
	public static final String COLUMN_CREATEDBY = "createdBy";
	public static final String COLUMN_CREATEDBY_SUBUSER = "createdBySubUser";
	public static final String COLUMN_LAST_UPDATE_DATE = "lastUpdateDate";
	public static final String COLUMN_LASTUPDATEDBY = "lastUpdatedBy";
	public static final String COLUMN_LASTUPDATEDBY_SUBUSER = "lastUpdatedBySubUser";
	public static final String COLUMN_LAST_UPDATE_ID = "lastUpdateId";
	public static final String COLUMN_SHARE = "share";
	public static final String COLUMN_WORKORDER_ID = "workOrderId";
	public static final String COLUMN_IS_VIRTUAL = "isVirtual";
	public static final String COLUMN_UUID = "uuid";

	public static final String TABLE_LINES = "LINES";

	private DatabaseHelper dbHelper;
	/**
	 * The connection opened in onCreate and used by every data method. It is null if opening
	 * failed.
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
				// description, cost, price, quantity, creationDate, createdBy, lastUpdateDate,
				// workOrderId and uuid are NOT NULL. complete, share and isVirtual default to 0,
				// and uuid must be unique across the table.
				String createTable = "CREATE TABLE " + TABLE_LINES + " ( "
						+ KEY_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , "
						+ COLUMN_LINE_ID + " VARCHAR DEFAULT NULL,"
						+ COLUMN_ITEM_ID + " INTEGER DEFAULT NULL , "
						+ COLUMN_BLUEBOOK_REPAIR_ITEM_ID + " INTEGER DEFAULT NULL , "
						+ COLUMN_DESCRIPTION + " VARCHAR NOT NULL , "
						+ COLUMN_COMMENT + " VARCHAR DEFAULT NULL , "
						+ COLUMN_COMPLETE + " INTEGER DEFAULT 0, "
						+ COLUMN_COST + " DOUBLE NOT NULL, "
						+ COLUMN_PRICE + " DOUBLE NOT NULL , "
						+ COLUMN_QUANTITY + " INTEGER NOT NULL , "
						+ COLUMN_CREATION_DATE + " INTEGER NOT NULL, "
						+ COLUMN_CREATEDBY + " VARCHAR NOT NULL, "
						+ COLUMN_CREATEDBY_SUBUSER + " VARCHAR , "
						+ COLUMN_LAST_UPDATE_DATE + " INTEGER NOT NULL, "
						+ COLUMN_LASTUPDATEDBY + " VARCHAR DEFAULT NULL, "
						+ COLUMN_LASTUPDATEDBY_SUBUSER + " VARCHAR DEFAULT NULL, "
						+ COLUMN_LAST_UPDATE_ID + " VARCHAR DEFAULT NULL, "
						+ COLUMN_SHARE + " INTEGER DEFAULT 0, "
						+ COLUMN_WORKORDER_ID + " VARCHAR NOT NULL, "
						+ COLUMN_IS_VIRTUAL +" INTEGER DEFAULT 0,"
						+ COLUMN_UUID + " VARCHAR NOT NULL UNIQUE)";

				// Runs once, when the database file is created. An SQLException is logged and not
				// rethrown.
				db.execSQL(createTable);
			} catch (SQLException e) {
				Log.e("LanralorProviderLines", "onCreate SQLException: " + e);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}
	}

	@Override
	public boolean onCreate() {
		AUTHORITY = getContext().getPackageName() + ".customer.provider.lines";
		contentUri = Uri.parse("content://" + AUTHORITY + "/line");

		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, "line", AREAS);
		uriMatcher.addURI(AUTHORITY, "line/*", AREA_ID);

		dbHelper = new DatabaseHelper(getContext(), DATABASE_NAME, null, DATABASE_VERSION);

		try {
			// The first open builds the LINES table. If it throws, onCreate returns false.
			database = dbHelper.getWritableDatabase();
		} catch (SQLException e) {
			DbLogger.logError("LanralorProviderLines", "Failed to open: " + e);
			return false;
		}

		return true;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		int deleteCount = 0;
		String uuid = null;

		switch (uriMatcher.match(uri)) {
			case AREAS:
				// The caller's where is passed through. A null where deletes all lines.
				deleteCount = database.delete(TABLE_LINES, where, whereArgs);
				break;
			case AREA_ID:
				// For .../line/abc the uuid is "abc". Because uuid is UNIQUE, at most one row is
				// deleted.
				uuid = uri.getPathSegments().get(1);
				deleteCount = database.delete(TABLE_LINES, COLUMN_UUID + "=?", new String[] { uuid });
				break;
		}

		// Sent even when no row matched.
		getContext().getContentResolver().notifyChange(uri, null);

		return deleteCount;
	}

	@Override
	public String getType(Uri uri) {
		// Every URI gets an empty type string.
		return "";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = -1;
		Uri resourceUri = null;

		try {
			// A missing NOT NULL column or a uuid that already exists throws. That is caught, so
			// the method returns null and sends no notification.
			id = database.insertOrThrow(TABLE_LINES, null, values);
		} catch (SQLException e) {
			Log.e("LanralorProviderLines", "insertWorkOrder SQLException: " + e);
		}

		if (id > 0) {
			// The appended number is the new _id, whereas line/<segment> is looked up as a uuid.
			resourceUri = ContentUris.withAppendedId(contentUri, id);
			// notify the content resolver there's a change to the model
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return resourceUri;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int numInserted = 0;

		// A transaction is used only for batches larger than one row.
		if( values.length > 1 ) database.beginTransaction();
		try {
			for(ContentValues cv : values) {
				// If the uuid already exists, the conflicting row is deleted and the new one is
				// inserted with a fresh _id. Resending a batch therefore refreshes the stored
				// lines.
				long newID = database.replaceOrThrow(TABLE_LINES, null, cv);
				if(newID != -1) {
					numInserted++;
				}
			}
			if( values.length > 1 ) database.setTransactionSuccessful();
		}catch(SQLException e) {
			Log.e("LanralorProviderLines", "bulkInsert service SQLException: " + e);
			// The batch was rolled back when a transaction was open, so the count is reset to 0.
			numInserted = 0;
		} finally {
			// Commits only after setTransactionSuccessful. Otherwise the batch is undone.
			if( values.length > 1 ) database.endTransaction();
		}
		// Notifies whether or not the batch succeeded.
		getContext().getContentResolver().notifyChange(uri, null);
		return numInserted;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String uuid = null;
		switch (uriMatcher.match(uri)) {
			case AREAS:
				break;
			case AREA_ID:
				uuid = uri.getPathSegments().get(1);
				break;
		}

		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(TABLE_LINES);

		// uuid stays null for the whole-table URI and for unmatched URIs, so no filter is added.
		if (!TextUtils.isEmpty(uuid)) {
			builder.appendWhere(COLUMN_UUID + "=");
			// Quoted and ANDed with the caller's selection, for example uuid='abc' AND
			// (workOrderId=?).
			builder.appendWhereEscapeString(uuid);
		}

		Cursor c = builder.query(database, projection, selection, selectionArgs,
				null, null, sortOrder);

		// Observers of the cursor are told about notifyChange calls on this same URI.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
					  String[] whereArgs) {
		int updateCount = 0;
		String uuid = null;
		switch (uriMatcher.match(uri)) {
			case AREAS:
				break;
			case AREA_ID:
				uuid = uri.getPathSegments().get(1);

				break;
		}

		String idWhere = null;
		if (!TextUtils.isEmpty(uuid)) {
			// The uuid is quoted and inner quotes are doubled, so abc becomes 'abc'.
			idWhere = COLUMN_UUID + "=" + DatabaseUtils.sqlEscapeString(uuid);
		}
		// line/abc with where "complete=?" becomes uuid='abc' AND (complete=?). A null where keeps
		// only the id term. On the whole-table URI a null where updates every line.
		if (where == null)
			where = idWhere;
		else if (idWhere != null)
			where = idWhere + " AND (" + where + ")";

		updateCount = database.update(TABLE_LINES, values, where, whereArgs);

		// Sent regardless of updateCount.
		getContext().getContentResolver().notifyChange(uri, null);
		return updateCount;
	}
}
