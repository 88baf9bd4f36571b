/*
 * Stores work orders in one SQLite table, WORK_ORDERS, and exposes it through a content provider
 * whose URIs address either the whole table or one row by _id. onCreate builds the authority and
 * the shared static contentUri from the package name, then opens the database through the nested
 * helper, which creates or migrates the schema to version 28. insert, bulkInsert, update, delete
 * and query all act on that one open database and notify the requested URI so observing cursors
 * reload, while applyBatch wraps a whole batch of them in one transaction. The static helpers find
 * or delete the current user's work orders by number through the content resolver, and
 * cursorToWorkOrder turns a full-width row into a WorkOrder by column position.
 */
package com.lanralor.customer.model;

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
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.util.DbLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;

public class WorkOrderProvider extends ContentProvider {
	protected static final String TAG = "AcmeProviderWorkOrder";

	/**
	 * Opened once in onCreate and used by every operation below; it stays null if opening failed,
	 * in which case onCreate reports false.
	 */
	private WorkOrderDbHelper dbHelper;
	private SQLiteDatabase database;

	/**
	 * Static and null until onCreate runs, so the static helpers below only work once this
	 * provider has been created in the same process.
	 */
	public static Uri contentUri;

	public static String authority;

	private static final int ALL_WORK_ORDERS = 1;
	private static final int SINGLE_WORK_ORDER = 2;
	/**
	 * Rebuilt in onCreate; any URI that matches neither pattern yields UriMatcher.NO_MATCH.
	 */
	private static UriMatcher uriMatcher;

	SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.US);

	/**
	 * Reads purely by column index, so the cursor must carry every column in the table's declared
	 * order, as a null projection gives; index 32 (serviceSearch) is not read. The caller
	 * positions the cursor and keeps ownership; it is neither moved nor closed here.
	 */
	public static WorkOrder cursorToWorkOrder(Cursor cur) {
		WorkOrder wo = new WorkOrder();
		wo._id = cur.getInt(0);
		wo.workOrderNumber = cur.getString(3);
		wo.workOrderId = cur.getString(1);
		wo.status = cur.getString(4);
		wo.fieldStatus = cur.getString(40);
		wo.invoiceNumber = cur.getString(5);
		wo.address1 = cur.getString(6);
		wo.address2 = cur.getString(7);
		wo.city = cur.getString(8);
		wo.state = cur.getString(9);
		wo.zip = cur.getString(10);
		wo.country = cur.getString(11);
		wo.gpsLatitude = cur.getString(12);
		wo.gpsLongitude = cur.getString(13);
		wo.notes = cur.getString(14);
		wo.attribute1 = cur.getString(15);
		wo.attribute2 = cur.getString(16);
		wo.attribute3 = cur.getString(17);
		wo.attribute4 = cur.getString(18);
		wo.attribute5 = cur.getString(19);
		wo.attribute6 = cur.getString(20);
		wo.attribute7 = cur.getString(21);
		wo.attribute8 = cur.getString(22);
		wo.attribute9 = cur.getString(23);
		wo.attribute10 = cur.getString(24);
		wo.attribute11 = cur.getString(25);
		wo.attribute12 = cur.getString(26);
		wo.attribute13 = cur.getString(27);
		wo.attribute14 = cur.getString(28);
		wo.attribute15 = cur.getString(29);
		wo.crew = cur.getString(30);
		wo.owningUser = cur.getString(31);
		wo.workOrderInfo = cur.getString(33);
		wo.broker = cur.getString(34);
		wo.lastAction = cur.getString(35);
		wo.instructions = cur.getString(36);
		wo.dueDate = cur.getString(37);
		wo.startDate = cur.getLong(45);
		wo.unpublished = cur.getInt(38);
		wo.clientCode = cur.getString(2);
		wo.lastUpdateId = cur.getString(41);
		wo.type = cur.getString(42);
		wo.typeName = cur.getString(43);
		wo.typeDefault = cur.getInt(44);
		wo.lastViewDate = cur.getLong(46);
		wo.reference = cur.getString(47);
		wo.clientInstructions = cur.getString(48);
		wo.description = cur.getString(49);
		wo.propertyId = cur.getInt(50);
		wo.meetingId = cur.getInt(51);
		wo.customerId = cur.getInt(52);
		wo.customerName = cur.getString(53);
		// Column 39 holds the JSON options text; a JSONException is ignored so a malformed value
		// still yields the rest of the work order.
		try {
			wo.parseOptions(cur.getString(39));
		} catch (JSONException e) {
			// Nothing to do.
		}

		// A Location is built only when both strings are non-empty and not both exactly "0": "0"
		// and "12.5" builds one, "0" and "0" does not. The test is textual, so "0.0" counts as
		// non-zero.
		if (!TextUtils.isEmpty(wo.gpsLatitude)
				&& !TextUtils.isEmpty(wo.gpsLongitude)
				&& (wo.gpsLatitude.compareTo("0") != 0 || wo.gpsLongitude
						.compareTo("0") != 0)) {
			wo.loc = new Location("WorkOrdersDatabase");
			wo.loc.setLatitude(Double.parseDouble(wo.gpsLatitude));
			wo.loc.setLongitude(Double.parseDouble(wo.gpsLongitude));
		}

		// Empty coordinates are normalised to null together; a "0","0" pair keeps its strings but
		// has no loc.
		if (TextUtils.isEmpty(wo.gpsLatitude)
				|| TextUtils.isEmpty(wo.gpsLongitude)) {
			wo.gpsLatitude = null;
			wo.gpsLongitude = null;
		}

		return wo;
	}

	/**
	 * Deletes every row the current user owns with this number, plus its jobs and uploads, and
	 * returns the number of work order rows deleted. The NOCASE collations make the number and
	 * owner match case-insensitively, and COALESCE turns a null type into '' so untyped,
	 * empty-typed and "local" rows all match.
	 */
	public static int deleteWorkOrdersByNumber(String number, Context con) {
		UserInfo user = UserInfo.getInstance(con);
		// Get all matching work orders that belong to the current user.
		Cursor cur = con.getContentResolver().query(contentUri, new String[] {
				"workOrderId" },
				"workOrderNumber=? AND owningUser=? AND COALESCE(type, '') IN('',?)",
				new String[] { number, user.email, "local" }, null);
		int removed = 0;
		if (cur != null) {
			// moveToNext returns false once past the last row, which ends the loop; an empty
			// result returns 0.
			while (cur.moveToNext() && !cur.isAfterLast()) {
				// Found matching work order, delete it from db, and uploads db
				// and jobs table
				String id = cur.getString(0);
				// Each row is deleted by its workOrderId, so two rows sharing that id are removed
				// by one call and counted together.
				removed += con.getContentResolver().delete(contentUri,
						"workOrderId=?", new String[] { id });
				// The related deletes key on the same workOrderId: job rows in ServiceProvider,
				// and upload rows whose key1 is the id and whose fileType is "workOrder".
				if (removed > 0) {
					// Delete any related jobs from database
					con.getContentResolver().delete(ServiceProvider.contentUri,
							"workOrderId=?", new String[] { id });
					// Delete any uploads from database.
					con.getContentResolver().delete(UploadsProvider.contentUri,
							"key1=? AND fileType=?",
							new String[] { id, "workOrder" });
				}
			}
			cur.close();
		}
		return removed;
	}

	/**
	 * Returns the first of the current user's work orders with this number, or null when there is
	 * no signed-in user with an email or no matching row. Matching follows the same number, owner
	 * and type rule as deleteWorkOrdersByNumber.
	 */
	public static WorkOrder findWorkOrderByNumber(String number, Context con) {
		WorkOrder wo = null;
		UserInfo user = UserInfo.getInstance(con);
		if (user == null || TextUtils.isEmpty(user.email)) {
			DbLogger.logError(TAG, "UserInfo required, but unavailable.");
			return wo;
		}
		// A null projection returns all columns in table order, which cursorToWorkOrder requires.
		Cursor cur = con.getContentResolver().query(contentUri, null,
				"workOrderNumber=? AND owningUser=? AND COALESCE(type, '') IN('',?)",
				new String[] { number, user.email, "local" }, null);
		if (cur != null) {
			if (cur.moveToFirst()) {
				wo = cursorToWorkOrder(cur);
			}
			cur.close();
		}
		return wo;
	}

	/**
	 * super.applyBatch runs each operation through this provider's insert, update or delete, all
	 * on the same database, inside one transaction. If any operation throws,
	 * setTransactionSuccessful is skipped and endTransaction rolls back everything earlier in the
	 * batch.
	 */
	@Override
	public ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		database.beginTransaction();
		try {
			ContentProviderResult[] result = super.applyBatch(operations);
			database.setTransactionSuccessful();
			return result;
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Inserts each ContentValues into WORK_ORDERS and returns how many succeeded; a row that
	 * fails, for example one without the NOT NULL workOrderId, is logged and skipped, so three
	 * values with one bad row return 2. Only batches of two or more rows are wrapped in a
	 * transaction, and an empty array inserts nothing, still notifies and returns 0.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int inserted = 0;
		if (values.length > 1) {
			database.beginTransaction();
		}
		for (ContentValues cv : values) {
			try {
				long rowID = database.insertOrThrow("WORK_ORDERS", null, cv);
				if (rowID != -1)
					inserted += 1;
			} catch (SQLException ex) {
				// The failing row is skipped and the loop goes on, so the transaction below still
				// commits the rows that did go in.
				Log.e(TAG, "bulkInsert WorkOrder SQLException: " + ex);
			}
		}
		if (values.length > 1) {
			database.setTransactionSuccessful();
			database.endTransaction();
		}
		// The notification is sent even when nothing was inserted.
		getContext().getContentResolver().notifyChange(uri, null);
		return inserted;
	}

	/**
	 * The table URI deletes with the caller's selection, and a null selection deletes every row;
	 * the item URI deletes only the row whose _id is its last segment. An unmatched URI deletes
	 * nothing, still notifies and returns 0.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		switch (uriMatcher.match(uri)) {
		case ALL_WORK_ORDERS:
			int deleted = database.delete("WORK_ORDERS", selection,
					selectionArgs);
			getContext().getContentResolver().notifyChange(uri, null);
			return deleted;

		case SINGLE_WORK_ORDER:
			String id = uri.getPathSegments().get(1);
			int deleted2 = database.delete("WORK_ORDERS", "_id=?",
					new String[] { (new Integer(id).toString()) });
			getContext().getContentResolver().notifyChange(uri, null);
			return deleted2;
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		// Maps the two URI shapes to directory and item MIME types; any other URI throws
		// IllegalArgumentException.
		switch (uriMatcher.match(uri)) {
		case ALL_WORK_ORDERS:
			return "vnd.lanralor.cursor.dir/workorder";
		case SINGLE_WORK_ORDER:
			return "vnd.lanralor.cursor.item/workorder";
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long rowID = -1;
		try {
			rowID = database.insertOrThrow("WORK_ORDERS", null, values);

		} catch (SQLException ex) {
			Log.e(TAG, "insertWorkOrder SQLException: " + ex);
		}

		if (rowID > 0) {
			Uri insertedUri = ContentUris.withAppendedId(contentUri, rowID);
			// The URI passed in is notified, not the new item URI; observers of the table URI
			// receive the change.
			getContext().getContentResolver().notifyChange(uri, null);
			return insertedUri;
		} else {
			return null;
		}
	}

	/**
	 * Runs when the provider is created and must finish before any static helper is used, since it
	 * sets authority, contentUri and uriMatcher. The authority is the package name plus
	 * ".customer.provider.workorders", so it depends on the installed package and must agree with
	 * the provider's declared authority.
	 */
	@Override
	public boolean onCreate() {
		authority = getContext().getPackageName()
				+ ".customer.provider.workorders";
		contentUri = Uri.parse("content://" + authority + "/workorder");

		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(authority, "workorder", ALL_WORK_ORDERS);
		uriMatcher.addURI(authority, "workorder/#", SINGLE_WORK_ORDER);

		boolean retVal;

		// Version 28 is the schema version onUpgrade migrates to; the database file is opened
		// here, which triggers the helper's onCreate on first use or onUpgrade when the stored
		// version is older.
		dbHelper = new WorkOrderDbHelper(getContext(), "LanralorWorkOrders.db",
				null, 28);
		try {
			// On SQLException the provider reports failure and database stays null for every later
			// call.
			database = dbHelper.getWritableDatabase();
			retVal = true;
		} catch (SQLException ex) {
			DbLogger.logError(TAG, "Failed to open: " + ex);
			retVal = false;
		}

		return retVal;
	}

	/**
	 * Builds a query on WORK_ORDERS; for an item URI it adds "_id=<id>" as a where clause, which
	 * SQLiteQueryBuilder ANDs with the caller's selection. An unmatched URI is treated like the
	 * table URI and queries the whole table.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		String singleRow = null;

		switch (uriMatcher.match(uri)) {
		case ALL_WORK_ORDERS:
			break;
		case SINGLE_WORK_ORDER:
			singleRow = uri.getPathSegments().get(1);
			break;
		}

		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("WORK_ORDERS");

		if (!TextUtils.isEmpty(singleRow)) {
			builder.appendWhere("_id" + "=" + singleRow);
		}

		Cursor cur = builder.query(database, projection, selection,
				selectionArgs, null, null, sortOrder);
		// Registering the request URI lets this cursor be notified when a write notifies the same
		// URI or, for the table URI, one beneath it.
		cur.setNotificationUri(getContext().getContentResolver(), uri);
		return cur;
	}

	/**
	 * Updates rows and returns the count; for an item URI the id restriction is combined with the
	 * caller's selection, and an unmatched URI is treated like the table URI.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		String singleRow = null;

		switch (uriMatcher.match(uri)) {
		case ALL_WORK_ORDERS:
			break;
		case SINGLE_WORK_ORDER:
			singleRow = uri.getPathSegments().get(1);
			break;
		}

		String where = null;

		// With URI workorder/15 and selection "status=?", the clause becomes "_id=15 AND
		// (status=?)"; the parentheses keep an OR inside the selection from escaping the id
		// restriction.
		if (!TextUtils.isEmpty(singleRow)) {
			where = "_id" + "=" + singleRow;
		}

		if (selection != null) {
			if (where != null) {
				where += " AND (" + selection + ")";
			} else {
				where = selection;
			}
		}

		// With neither an id nor a selection, where stays null and every row in the table is
		// updated.
		int updated = database.update("WORK_ORDERS", values, where,
				selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return updated;
	}

	/**
	 * Creates and migrates the WORK_ORDERS table; Android calls onCreate for a new database file
	 * and onUpgrade when the stored version is below the version passed in.
	 */
	private static class WorkOrderDbHelper extends SQLiteOpenHelper {
		/**
		 * Kept so onUpgrade can look up the current user when it reassigns owners.
		 */
		private Context context;

		public WorkOrderDbHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
			this.context = context;
		}

		/**
		 * Builds the full current schema; its column order is what cursorToWorkOrder indexes, so a
		 * new column must be appended at the end and mapped there too. A SQLException here is only
		 * logged, leaving no table.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				db.execSQL("CREATE TABLE WORK_ORDERS ( "
						+ "_id                    INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL, "
						+ "workOrderId            VARCHAR NOT NULL, "
						+ "clientCode             VARCHAR, "
						+ "workOrderNumber        VARCHAR COLLATE NOCASE, "
						+ "status                 VARCHAR COLLATE NOCASE, "
						+ "invoiceNumber          VARCHAR, "
						+ "address1               VARCHAR COLLATE NOCASE, "
						+ "address2               VARCHAR COLLATE NOCASE, "
						+ "city                   VARCHAR COLLATE NOCASE, "
						+ "state                  VARCHAR COLLATE NOCASE, "
						+ "zip                    VARCHAR, "
						+ "country                VARCHAR, "
						+ "gpsLatitude            VARCHAR, "
						+ "gpsLongitude           VARCHAR, "
						+ "notes                  VARCHAR, "
						+ "attribute1             VARCHAR, "
						+ "attribute2             VARCHAR, "
						+ "attribute3             VARCHAR, "
						+ "attribute4             VARCHAR, "
						+ "attribute5             VARCHAR, "
						+ "attribute6             VARCHAR, "
						+ "attribute7             VARCHAR, "
						+ "attribute8             VARCHAR, "
						+ "attribute9             VARCHAR, "
						+ "attribute10            VARCHAR, "
						+ "attribute11            VARCHAR, "
						+ "attribute12            VARCHAR, "
						+ "attribute13            VARCHAR, "
						+ "attribute14            VARCHAR, "
						+ "attribute15            VARCHAR, "
						+ "crew                   VARCHAR, "
						+ "owningUser             VARCHAR COLLATE NOCASE, "
						+ "serviceSearch          VARCHAR, "
						+ "workOrderInfo          VARCHAR, "
						+ "broker                 VARCHAR, "
						+ "lastAction             VARCHAR DEFAULT 'photos', "
						+ "instructions           VARCHAR, "
						+ "dueDate                VARCHAR, "
						+ "unpublished            INTEGER DEFAULT 0,"
						+ "options                VARCHAR, " // JSON formated
																// text.
						+ "fieldStatus            VARCHAR, "
						+ "lastUpdateId           VARCHAR, "
						+ "type                   VARCHAR, "
						+ "typeName               VARCHAR, "
						+ "typeDefault            INT DEFAULT 0, "
						+ "startDate              INT DEFAULT 0,"
						+ "lastViewDate           INT DEFAULT 0,"
						+ "reference              VARCHAR DEFAULT NULL,"
						+ "clientInstructions     VARCHAR DEFAULT NULL,"
						+ "description            VARCHAR DEFAULT NULL,"
						+ "propertyId            INT DEFAULT 0,"
						+ "meetingId             INTEGER DEFAULT 0,"
						+ "customerId            INTEGER DEFAULT 0,"
						+ "customerName            VARCHAR DEFAULT NULL"

						+ ")");

			} catch (SQLException ex) {
				Log.e(TAG, "onCreate SQLException: " + ex);
			}
		}

		/**
		 * Moves an existing table from oldVersion to the current schema, mostly by adding columns
		 * and keeping rows.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d(TAG, "WorkOrderProvider Old Version: " + oldVersion);
			Log.d(TAG, "WorkOrderProvider New Version: " + newVersion);

			// Versions up to 14 are not migrated: the table is dropped and rebuilt empty, losing
			// all stored work orders.
			if (oldVersion <= 14) {
				db.execSQL("DROP TABLE IF EXISTS WORK_ORDERS");
				onCreate(db);
				return;
			}
			// Each step tests oldVersion <= n rather than equality, so one upgrade runs every
			// later step in turn, except that step 19 builds the current schema and ends there;
			// from 20, the steps for 20 through 27 all run. All of them share
			// one transaction and commit only if setTransactionSuccessful is reached.
			db.beginTransaction();
			try {
				if (oldVersion <= 15) {
					db.execSQL("ALTER TABLE WORK_ORDERS ADD COLUMN  broker VARCHAR;");
				}

				if (oldVersion <= 16) {
					db.execSQL("ALTER TABLE WORK_ORDERS ADD COLUMN  lastAction VARCHAR;");
				}

				if (oldVersion <= 17) {
					db.execSQL("ALTER TABLE WORK_ORDERS ADD COLUMN  instructions VARCHAR;");
					db.execSQL("ALTER TABLE WORK_ORDERS ADD COLUMN  dueDate VARCHAR;");
				}

				if (oldVersion <= 18) {
					db.execSQL("ALTER TABLE WORK_ORDERS ADD COLUMN  unpublished INTEGER DEFAULT 0;");
				}

				if (oldVersion <= 19) {
					// The old table is renamed, a fresh table with the full current schema is
					// created, the rows are copied, and the old table is dropped.
					db.execSQL("ALTER TABLE WORK_ORDERS RENAME TO WORK_ORDERS_tmp;");

					db.execSQL("CREATE TABLE WORK_ORDERS ( "
							+ "_id                    INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL, "
							+ "workOrderId            VARCHAR NOT NULL, "
							+ "clientCode             VARCHAR, "
							+ "workOrderNumber        VARCHAR COLLATE NOCASE, "
							+ "status                 VARCHAR COLLATE NOCASE, "
							+ "invoiceNumber          VARCHAR, "
							+ "address1               VARCHAR COLLATE NOCASE, "
							+ "address2               VARCHAR COLLATE NOCASE, "
							+ "city                   VARCHAR COLLATE NOCASE, "
							+ "state                  VARCHAR COLLATE NOCASE, "
							+ "zip                    VARCHAR, "
							+ "country                VARCHAR, "
							+ "gpsLatitude            VARCHAR, "
							+ "gpsLongitude           VARCHAR, "
							+ "notes                  VARCHAR, "
							+ "attribute1             VARCHAR, "
							+ "attribute2             VARCHAR, "
							+ "attribute3             VARCHAR, "
							+ "attribute4             VARCHAR, "
							+ "attribute5             VARCHAR, "
							+ "attribute6             VARCHAR, "
							+ "attribute7             VARCHAR, "
							+ "attribute8             VARCHAR, "
							+ "attribute9             VARCHAR, "
							+ "attribute10            VARCHAR, "
							+ "attribute11            VARCHAR, "
							+ "attribute12            VARCHAR, "
							+ "attribute13            VARCHAR, "
							+ "attribute14            VARCHAR, "
							+ "attribute15            VARCHAR, "
							+ "crew                   VARCHAR, "
							+ "owningUser             VARCHAR COLLATE NOCASE, "
							+ "serviceSearch          VARCHAR, "
							+ "workOrderInfo          VARCHAR, "
							+ "broker                 VARCHAR, "
							+ "lastAction             VARCHAR DEFAULT 'photos', "
							+ "instructions           VARCHAR, "
							+ "dueDate                VARCHAR, "
							+ "unpublished            INTEGER DEFAULT 0,"
							+ "options                VARCHAR, " // JSON
																	// formated
																	// text.
							+ "fieldStatus            VARCHAR, "
							+ "lastUpdateId           VARCHAR, "
							+ "type                   VARCHAR, "
							+ "typeName               VARCHAR, "
							+ "typeDefault            INT DEFAULT 0, "
							+ "startDate              INT DEFAULT 0,"
							+ "lastViewDate           INT DEFAULT 0,"
							+ "reference              VARCHAR DEFAULT NULL,"
							+ "clientInstructions     VARCHAR DEFAULT NULL,"
							+ "description            VARCHAR DEFAULT NULL,"
							+ "propertyId            INT DEFAULT 0,"
							+ "meetingId             INTEGER DEFAULT 0,"
							+ "customerId            INTEGER DEFAULT 0,"
							+ "customerName            VARCHAR DEFAULT NULL"
							+ ")");

					// Only the listed columns are copied; columns missing from this list, such as
					// clientCode and all later ones, take their declared defaults or null.
					db.execSQL("INSERT INTO WORK_ORDERS (_id, workOrderId, workOrderNumber, status, "
							+ "invoiceNumber, address1, address2, city, state, zip, country, gpsLatitude, "
							+ "gpsLongitude, notes, attribute1, attribute2, attribute3, attribute4, "
							+ "attribute5, attribute6, attribute7, attribute8, attribute9, attribute10, "
							+ "attribute11, attribute12, attribute13, attribute14, attribute15, crew, "
							+ "owningUser, serviceSearch, workOrderInfo, broker, lastAction, "
							+ "instructions, dueDate, unpublished) "
							+ "SELECT _id, workOrderId, workOrderNumber, status, invoiceNumber, "
							+ "address1, address2, city, state, zip, country, gpsLatitude, gpsLongitude,"
							+ " notes, attribute1, attribute2, attribute3, attribute4, attribute5, attribute6, "
							+ "attribute7, attribute8, attribute9, attribute10, attribute11, attribute12, "
							+ "attribute13, attribute14, attribute15, crew, owningUser, serviceSearch, "
							+ "workOrderInfo, broker, lastAction, instructions, dueDate, unpublished "
							+ "FROM WORK_ORDERS_tmp;");

					db.execSQL("DROP TABLE WORK_ORDERS_tmp;");

					// After the copy, every row whose status is "Ad Hoc" (matched
					// case-insensitively through the NOCASE collation) is given the current user's
					// email as owner; with no email the owners are left as copied.
					String username = UserInfo.getInstance(context).email;

					if (username != null) {
						ContentValues cv = new ContentValues();
						cv.put("owningUser", username);
						db.update("WORK_ORDERS", cv, "status=?",
								new String[] { "Ad Hoc" });
					}

					// The rebuilt table already has every current column, so no later step applies.
					db.setTransactionSuccessful();
					return;
				}

				if (oldVersion <= 20) {
					db.execSQL("ALTER TABLE WORK_ORDERS ADD COLUMN options VARCHAR;");
				}

				if (oldVersion <= 21) {
					db.execSQL("ALTER TABLE WORK_ORDERS ADD COLUMN fieldStatus VARCHAR;");
				}

				if (oldVersion <= 22) {
					db.execSQL("ALTER TABLE WORK_ORDERS ADD COLUMN lastUpdateId VARCHAR;");
				}

				if (oldVersion <= 23) {
					db.execSQL("ALTER TABLE WORK_ORDERS ADD COLUMN type VARCHAR;");
					db.execSQL("ALTER TABLE WORK_ORDERS ADD COLUMN typeName VARCHAR;");
					db.execSQL("ALTER TABLE WORK_ORDERS ADD COLUMN typeDefault INT DEFAULT 0;");

					// The three type columns are added first so the old table has the same column
					// count as the rebuilt one, because SELECT * copies by position and relies on
					// both tables listing their columns in the same order.
					db.execSQL("ALTER TABLE WORK_ORDERS RENAME TO WORK_ORDERS_tmp;");

					db.execSQL("CREATE TABLE WORK_ORDERS ( "
							+ "_id                    INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL, "
							+ "workOrderId            VARCHAR NOT NULL, "
							+ "clientCode             VARCHAR, "
							+ "workOrderNumber        VARCHAR COLLATE NOCASE, "
							+ "status                 VARCHAR COLLATE NOCASE, "
							+ "invoiceNumber          VARCHAR, "
							+ "address1               VARCHAR COLLATE NOCASE, "
							+ "address2               VARCHAR COLLATE NOCASE, "
							+ "city                   VARCHAR COLLATE NOCASE, "
							+ "state                  VARCHAR COLLATE NOCASE, "
							+ "zip                    VARCHAR, "
							+ "country                VARCHAR, "
							+ "gpsLatitude            VARCHAR, "
							+ "gpsLongitude           VARCHAR, "
							+ "notes                  VARCHAR, "
							+ "attribute1             VARCHAR, "
							+ "attribute2             VARCHAR, "
							+ "attribute3             VARCHAR, "
							+ "attribute4             VARCHAR, "
							+ "attribute5             VARCHAR, "
							+ "attribute6             VARCHAR, "
							+ "attribute7             VARCHAR, "
							+ "attribute8             VARCHAR, "
							+ "attribute9             VARCHAR, "
							+ "attribute10            VARCHAR, "
							+ "attribute11            VARCHAR, "
							+ "attribute12            VARCHAR, "
							+ "attribute13            VARCHAR, "
							+ "attribute14            VARCHAR, "
							+ "attribute15            VARCHAR, "
							+ "crew                   VARCHAR, "
							+ "owningUser             VARCHAR COLLATE NOCASE, "
							+ "serviceSearch          VARCHAR, "
							+ "workOrderInfo          VARCHAR, "
							+ "broker                 VARCHAR, "
							+ "lastAction             VARCHAR DEFAULT 'photos', "
							+ "instructions           VARCHAR, "
							+ "dueDate                VARCHAR, "
							+ "unpublished            INTEGER DEFAULT 0,"
							+ "options                VARCHAR, " // JSON
																	// formated
																	// text.
							+ "fieldStatus            VARCHAR, "
							+ "lastUpdateId           VARCHAR, "
							+ "type                   VARCHAR, "
							+ "typeName               VARCHAR, "
							+ "typeDefault            INT DEFAULT 0" + ")");

					db.execSQL("INSERT INTO WORK_ORDERS SELECT * FROM WORK_ORDERS_tmp;");

					db.execSQL("DROP TABLE WORK_ORDERS_tmp;");
				}

				// Steps 24 to 27 only append columns, so the table's column order ends up matching
				// the order in onCreate.
				if (oldVersion <= 24) {
					db.execSQL("ALTER TABLE WORK_ORDERS ADD COLUMN startDate INT DEFAULT 0;");
				}
				
				if (oldVersion <= 25) {
					db.execSQL("ALTER TABLE WORK_ORDERS ADD COLUMN lastViewDate INT DEFAULT 0;");
					db.execSQL("ALTER TABLE WORK_ORDERS ADD COLUMN reference VARCHAR DEFAULT NULL;");
					db.execSQL("ALTER TABLE WORK_ORDERS ADD COLUMN clientInstructions VARCHAR DEFAULT NULL;");
					db.execSQL("ALTER TABLE WORK_ORDERS ADD COLUMN description VARCHAR DEFAULT NULL;");
					db.execSQL("ALTER TABLE WORK_ORDERS ADD COLUMN propertyId INT DEFAULT 0;");
				}
				
				if (oldVersion <= 26) {
					db.execSQL("ALTER TABLE WORK_ORDERS ADD COLUMN meetingId INT DEFAULT 0;");
				}
				
				if (oldVersion <= 27) {
					db.execSQL("ALTER TABLE WORK_ORDERS ADD COLUMN customerId INT DEFAULT 0;");
					db.execSQL("ALTER TABLE WORK_ORDERS ADD COLUMN customerName VARCHAR DEFAULT NULL;");
				}

				db.setTransactionSuccessful();
				Log.i(TAG, "WorkOrderProvider database upgrade from version " + oldVersion
						+ " to version " + newVersion + " successful!");

			} catch (Error e) {
				// Only java.lang.Error is caught here; a SQLException is not, so it propagates
				// after finally ends the transaction uncommitted.
				Log.e(TAG, "WorkOrderProvider database upgrade failed.  Old version: " + oldVersion
						+ " New version: " + newVersion + ", Error: " + e.getMessage());
				// Something went wrong.. just re-create.
				db.execSQL("CREATE TABLE WORK_ORDERS ( "
						+ "_id                    INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL, "
						+ "workOrderId            VARCHAR NOT NULL, "
						+ "clientCode             VARCHAR, "
						+ "workOrderNumber        VARCHAR COLLATE NOCASE, "
						+ "status                 VARCHAR COLLATE NOCASE, "
						+ "invoiceNumber          VARCHAR, "
						+ "address1               VARCHAR COLLATE NOCASE, "
						+ "address2               VARCHAR COLLATE NOCASE, "
						+ "city                   VARCHAR COLLATE NOCASE, "
						+ "state                  VARCHAR COLLATE NOCASE, "
						+ "zip                    VARCHAR, "
						+ "country                VARCHAR, "
						+ "gpsLatitude            VARCHAR, "
						+ "gpsLongitude           VARCHAR, "
						+ "notes                  VARCHAR, "
						+ "attribute1             VARCHAR, "
						+ "attribute2             VARCHAR, "
						+ "attribute3             VARCHAR, "
						+ "attribute4             VARCHAR, "
						+ "attribute5             VARCHAR, "
						+ "attribute6             VARCHAR, "
						+ "attribute7             VARCHAR, "
						+ "attribute8             VARCHAR, "
						+ "attribute9             VARCHAR, "
						+ "attribute10            VARCHAR, "
						+ "attribute11            VARCHAR, "
						+ "attribute12            VARCHAR, "
						+ "attribute13            VARCHAR, "
						+ "attribute14            VARCHAR, "
						+ "attribute15            VARCHAR, "
						+ "crew                   VARCHAR, "
						+ "owningUser             VARCHAR COLLATE NOCASE, "
						+ "serviceSearch          VARCHAR, "
						+ "workOrderInfo          VARCHAR, "
						+ "broker                 VARCHAR, "
						+ "lastAction             VARCHAR DEFAULT 'photos', "
						+ "instructions           VARCHAR, "
						+ "dueDate                VARCHAR, "
						+ "unpublished            INTEGER DEFAULT 0,"
						+ "options                VARCHAR, " // JSON formated
																// text.
						+ "fieldStatus            VARCHAR, "
						+ "lastUpdateId           VARCHAR, "
						+ "type                   VARCHAR, "
						+ "typeName               VARCHAR, "
						+ "typeDefault            INT DEFAULT 0, "
						+ "startDate              INT DEFAULT 0,"
						+ "lastViewDate           INT DEFAULT 0,"
						+ "reference              VARCHAR DEFAULT NULL,"
						+ "clientInstructions     VARCHAR DEFAULT NULL,"
						+ "description            VARCHAR DEFAULT NULL,"
						+ "propertyId            INT DEFAULT 0,"
						+ "meetingId             INTEGER DEFAULT 0,"
						+ "customerId            INTEGER DEFAULT 0,"
						+ "customerName            VARCHAR DEFAULT NULL"
						+ ")");
			} finally {
				// Runs on every path, including the early return after step 19, and commits only
				// what setTransactionSuccessful marked.
				db.endTransaction();
			}
		}

	}
}
