/*
 * Exposes one SQLite table of customer records through Android's ContentProvider interface, under
 * an authority built from the app's package name. onCreate must run first: it fills the static
 * authority, contentUri and URI matcher, and opens the single database connection that query,
 * insert, bulkInsert, delete and update then reuse. The path customer addresses all rows, while
 * customer/<value> narrows query, update and delete to rows whose customerId equals that value.
 * Each write notifies observers of the URI it was called with.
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

public class CustomerProvider extends ContentProvider {

	/**
	 * Static so other classes can read the authority and content URI, but both stay null until the
	 * system has called onCreate on this provider.
	 */
	public static String authority;

	private static UriMatcher uriMatcher;
	public static Uri contentUri;

	private CustomerDbHelper dbHelper;
	private SQLiteDatabase database;
	private static final String dbName = "LanralorCustomers.db";
	private static final int dbVersion = 1;
	private static final String customerTable = "CUSTOMERS";

	/**
	 * Match codes returned by uriMatcher: ALLROWS for the bare customer path, SINGLE_ROW for
	 * customer/<value>.
	 */
	private static final int ALLROWS = 1;
	private static final int SINGLE_ROW = 2;

	private static class CustomerDbHelper extends SQLiteOpenHelper {

		public CustomerDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file is first created; _id is the SQLite row id, while
			// customerId is the separate key that single-row URIs match against.
			String newTableQueryString = "CREATE TABLE " + customerTable + " ( _id                    INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , "
					+ "customerId             INTEGER NOT NULL , " + "companyName            VARCHAR NOT NULL , " + "address1               VARCHAR DEFAULT NULL , "
					+ "address2               VARCHAR DEFAULT NULL , " + "address3               VARCHAR DEFAULT NULL, " + "city                   VARCHAR DEFAULT NULL, "
					+ "state                  VARCHAR DEFAULT NULL, " + "zip                    VARCHAR DEFAULT NULL, " + "creationDate           INTEGER NOT NULL, "
					+ "createdBy              VARCHAR NOT NULL, " + "createdBySubUser       VARCHAR NOT NULL, " + "lastUpdateDate         INTEGER NOT NULL, "
					+ "lastUpdatedBy          VARCHAR DEFAULT NULL, " + "lastUpdatedBySubUser   VARCHAR DEFAULT NULL, " + "lastUpdateId           VARCHAR DEFAULT NULL " + ")";

			// A failure is only logged, so the helper still finishes opening and later statements
			// then run without the table existing.
			try {
				db.execSQL(newTableQueryString);
			} catch (SQLException e) {
				Log.e("LanralorProviderCustomer", "onCreate SQLException: " + e);
			}
		}

		/**
		 * The schema is at version 1, so there is no upgrade step to run.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// no op
		}
	}

	@Override
	public boolean onCreate() {

		String myPackage = getContext().getPackageName() + ".customer.provider.customers";

		authority = myPackage;
		contentUri = Uri.parse("content://" + authority + "/customer");

		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(authority, "customer", ALLROWS);
		// The * wildcard accepts any text segment, not just digits, because customerId lookups
		// escape the value rather than parse it as a number.
		uriMatcher.addURI(authority, "customer/*", SINGLE_ROW);

		dbHelper = new CustomerDbHelper(getContext(), dbName, null, dbVersion);

		try {
			// Opened once and kept for every later call; returning false reports the startup
			// failure to the system.
			database = dbHelper.getWritableDatabase();
		} catch (SQLException e) {
			DbLogger.logError("LanralorProviderCustomer", "Failed to open: " + e);
			return false;
		}

		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Any URI other than customer/<value>, unmatched ones included, gets no row filter and so
		// queries the whole table under the caller's selection.
		int uriType = uriMatcher.match(uri);
		String inRowID = null;

		switch (uriType) {
		case SINGLE_ROW:
			inRowID = uri.getPathSegments().get(1);
		}

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(customerTable);
		// sqlEscapeString wraps the value in single quotes, so customer/42 becomes the condition
		// customerId='42', which SQLite compares against the INTEGER column using numeric
		// affinity.
		if (!TextUtils.isEmpty(inRowID))
			queryBuilder.appendWhere("customerId=" + DatabaseUtils.sqlEscapeString(inRowID));

		Cursor cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
		// Ties the cursor to this URI so the notifyChange calls in the write methods can refresh
		// it.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return "";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Stays -1 if insertOrThrow throws, in which case the method returns null and sends no
		// notification.
		long id = -1;
		Uri insertedId = null;

		try {
			id = database.insertOrThrow(customerTable, null, values);
		} catch (SQLException e) {
			Log.e("LanralorProviderCustomer", "insertCustomer SQLException: " + e);
		}

		if (id > 0) {
			// The appended number is the SQLite row id (_id), e.g. row 7 gives .../customer/7.
			insertedId = ContentUris.withAppendedId(contentUri, id);
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return insertedId;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int numInserted = 0;

		// A transaction is used only for more than one value. If an SQLException occurs, the batch
		// rolls back and the returned count is zero.
		if(values.length > 1)
			database.beginTransaction();

		try{

			for (ContentValues cv : values) {
				// replaceOrThrow performs INSERT OR REPLACE, so a row whose primary key collides
				// with an existing one overwrites it instead of failing.
				long newID = database.replaceOrThrow(customerTable, null, cv);

				if (newID != -1) {
					numInserted++;
				}
			}

			if(values.length > 1)
				database.setTransactionSuccessful();

		}catch(SQLException e){
			Log.e("LanralorProviderCustomer", "bulkInsert service SQLException: " + e);
			numInserted = 0;
		}finally{

			if(values.length > 1)
				database.endTransaction();
		}

		// Observers are notified even when nothing was inserted.
		getContext().getContentResolver().notifyChange(uri, null);
		return numInserted;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int rowsAffected = 0;
		// Unmatched URIs leave rowsAffected at 0 but still notify observers.
		int uriType = uriMatcher.match(uri);
		String rowID;
		switch (uriType) {
		case ALLROWS:
			rowsAffected = database.delete(customerTable, selection, selectionArgs);
			break;
		case SINGLE_ROW:
			rowID = uri.getPathSegments().get(1);
			// The segment is bound as a parameter, so its text reaches the customerId comparison
			// unchanged.
			rowsAffected = database.delete(customerTable, "customerId=?", new String[] { rowID });
			break;
		default:
			break;
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return rowsAffected;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

		int rowsAffected = 0;
		int uriType = uriMatcher.match(uri);
		String rowID = null;
		switch (uriType) {
		case SINGLE_ROW:
			rowID = uri.getPathSegments().get(1);
		}
		String rowWhere = null;
		if (!TextUtils.isEmpty(rowID)) {
			rowWhere = "customerId=" + DatabaseUtils.sqlEscapeString(rowID);
		}

		// Worked cases: customer/42 with selection city=? becomes customerId='42' AND (city=?);
		// customer/42 with no selection becomes customerId='42'; plain customer with no selection
		// stays null, which updates every row.
		if (selection != null) {
			if (rowWhere != null) {
				selection = rowWhere + " AND (" + selection + ")";
			}
		} else {
			selection = rowWhere;
		}

		// selectionArgs bind only the caller's placeholders, because the customerId part is
		// inlined as an escaped literal.
		rowsAffected = database.update(customerTable, values, selection, selectionArgs);

		getContext().getContentResolver().notifyChange(uri, null);
		return rowsAffected;
	}

}
