/*
 * Exposes the NOTES table of LanralorNotes.db through the content provider interface. onCreate
 * sets the static authority, contentUri and matcher and opens one shared database. After that, the
 * data methods use it, and the write methods notify the caller's URI. delete and update address a
 * row by the uuid in the path segment, while query compares that segment with _id. The helper
 * discards and rebuilds the table when the stored schema version is 25 or lower.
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
 * Content provider over the NOTES table in LanralorNotes.db, addressed by "note" and
 * "note/<segment>".
 */
public class NoteProvider extends ContentProvider {

	/**
	 * Null until onCreate runs; insert returns row URIs built on contentUri.
	 */
	public static Uri contentUri;
	public static String authority;
	private static UriMatcher uriMatcher;
	private NoteDatabaseHelper dbHelper;
	/**
	 * Opened once in onCreate and shared by every data method; null if opening failed.
	 */
	private SQLiteDatabase database;

	private static class NoteDatabaseHelper extends SQLiteOpenHelper {

		public NoteDatabaseHelper(final Context context, final String name,
				final SQLiteDatabase.CursorFactory factory, final int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {
            String create = "";
            try {
            	// type, ref, body, visibleToRank, creationDate, createdBy, lastUpdateDate and uuid
            	// are NOT NULL without a default and must be in every inserted ContentValues; read
            	// defaults to 0 and attachmentValid to 1, which Note's accessors read as unread
            	// and valid.
            	create += "CREATE TABLE NOTES (";
            	create +=
						" _id                INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ,";
            	create += " noteId             INTEGER DEFAULT NULL,";
            	create += "type               INTEGER NOT NULL ,";
            	create += " ref                VARCHAR NOT NULL ,";
            	create += " body               VARCHAR NOT NULL ,";
            	create += " cc                 VARCHAR ,";
            	create +=
						" attachment         VARCHAR DEFAULT NULL,";
            	create +=
						" visibleToRank      INTEGER NOT NULL ,";
            	create +=
						" creationDate       INTEGER    NOT NULL,";
            	create += " createdBy          VARCHAR NOT NULL,";
            	create += " createdBySubUser   VARCHAR ,";
            	create +=
						" lastUpdateDate     INTEGER    NOT NULL,";
            	create +=
						" lastUpdatedBy      VARCHAR DEFAULT NULL,";
            	create +=
						" lastUpdatedBySubUser VARCHAR DEFAULT NULL,";
            	create +=
						" lastUpdateId       VARCHAR DEFAULT NULL,";
            	create +=
						" attachmentName     VARCHAR DEFAULT NULL,";
            	create +=
						" attachmentExt      VARCHAR DEFAULT NULL,";
            	create += " read               INTEGER DEFAULT 0,";
            	create += " attachmentHash     VARCHAR DEFAULT NULL,";
                create += "attachmentValid    INTEGER DEFAULT 1,";
            	create += "uuid               VARCHAR NOT NULL UNIQUE";
            	create += " )";

                db.execSQL(create);
            } catch (SQLException ex) {
                // Logged only, so the database still opens when the table could not be created.
                Log.e("LanralorProviderNotes", "onCreate SQLException: " + ex);
            }
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
                              final int newVersion) {
			// The helper is opened at version 26, so any older file loses every note and gets the
			// current schema; unlike the meeting helper, this runs without a transaction.
			if (oldVersion <= 25) {
				final String DROP_TABLE = "DROP TABLE IF EXISTS NOTES";
				db.execSQL(DROP_TABLE);

				onCreate(db);
			}
		}
	}
	
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		// Replace keyed on the UNIQUE uuid overwrites an existing note with the same uuid. Only
		// batches of two or more rows get a transaction; an empty array returns 0 but still
		// notifies.
		long id = 0;
		int count = 0;
		if (values.length > 1) {
			database.beginTransaction();
		}
		try {
			try {
				for (ContentValues contentValues : values) {
					id = database.replaceOrThrow("NOTES", null, contentValues);
					if(id != -1) {
						++count;
					}
				}
				if (values.length > 1) {
					database.setTransactionSuccessful();
				}
			} catch (SQLException ex) {
				// The first SQLException ends the loop and the batch is not committed, so count
				// is reset to zero.
				count = 0;
				Log.e("LanralorProviderNotes", "bulkInsert service SQLException: " + ex);
			}
		} finally {
			if (values.length > 1) {
				database.endTransaction();
			}
		}
		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

	@Override
	public int delete(final Uri uri, final String selection,
			final String[] selectionArgs) {
		int rowsDeleted = 0;
		// Code 1 uses the caller's selection, and a null selection deletes every note; code 2
		// deletes by the uuid segment, bound as an argument; other URIs delete nothing.
		switch (uriMatcher.match(uri)) {
		case 1:
			rowsDeleted = database.delete("NOTES", selection,
					selectionArgs);
			break;
		case 2:
			final String uuid = uri.getPathSegments().get(1);
			rowsDeleted = database.delete("NOTES", "uuid=?",
					new String[] { uuid });
			break;
		default:
			break;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsDeleted;
	}

	@Override
	public String getType(final Uri uri) {
		// Every URI reports an empty MIME type.
		return "";
	}

	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
		Uri newUri = null;
        long id = -1;

		try {
			id = database.insertOrThrow("NOTES", null, values);
		} catch (SQLException ex) {
			Log.e("LanralorProviderNotes", "insertNote SQLException: " + ex);
		}

		// id stays -1 after a failed insert, so null is returned without notifying; otherwise the
		// new _id is appended to contentUri, e.g. …/note/12.
		if (id > 0) {
			newUri = ContentUris.withAppendedId(contentUri, id);
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return newUri;
	}

	@Override
	public boolean onCreate() {
		// The authority is read back from the parsed Uri, so the matcher registers exactly the
		// authority carried by contentUri.
		authority = getContext().getPackageName()
				+ ".customer.provider.notes";
		contentUri = Uri.parse("content://" + authority + "/note");
		authority = contentUri.getAuthority();
		// -1 is UriMatcher.NO_MATCH, which match returns for URIs outside the two patterns.
		uriMatcher = new UriMatcher(-1);
		uriMatcher.addURI(authority, "note", 1);
		uriMatcher.addURI(authority, "note/*", 2);
        // Version 26 here is what the onUpgrade threshold of 25 is measured against.
        dbHelper = new NoteDatabaseHelper(getContext(),
                "LanralorNotes.db", null, 26);
		boolean result = true;
		try {
			database = dbHelper.getWritableDatabase();
		} catch (SQLException e) {
            DbLogger.logError("LanralorProviderNotes", "Failed to open: " + e);
			result = false;
		}

		return result;
	}

	@Override
	public Cursor query(final Uri uri, final String[] projection,
			final String selection, final String[] selectionArgs,
			final String sortOrder) {
		String id = null;
		// Only code 2 sets id and falls through to the break; other URIs query the whole table.
		switch (uriMatcher.match(uri)) {
		case 2:
			id = uri.getPathSegments().get(1);
		default:
			break;
		}
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("NOTES");
		// The segment is quoted as a text literal and compared with the INTEGER _id column, whose
		// affinity turns '5' into 5, so …/note/5 matches _id 5; the caller's selection is ANDed
		// with it.
		if (!TextUtils.isEmpty(id)) {
			queryBuilder.appendWhere("_id" + "=");
			queryBuilder.appendWhereEscapeString(id);
		}

		final Cursor cursor = queryBuilder.query(database, projection,
				selection, selectionArgs, null, null, sortOrder);
		// Ties the cursor to the query URI, so the write methods' notifyChange calls reach it.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		
		return cursor;
	}

	@Override
	public int update(final Uri uri, final ContentValues values,
			final String selection, final String[] selectionArgs) {
		String uuid = null;
		switch (uriMatcher.match(uri)) {
		case 2:
			uuid = uri.getPathSegments().get(1);
		default:
			break;
		}
		String mSelection = null;
		// For …/note/abc and selection "read=?" the clause becomes uuid='abc' AND (read=?);
		// selectionArgs fill only the caller's placeholders, and with neither part present every
		// note is updated.
		if (!TextUtils.isEmpty(uuid)) {
			mSelection = "uuid" + "=" + DatabaseUtils.sqlEscapeString(uuid);
		}
		if (selection != null) {
			if (mSelection != null) {
				mSelection = mSelection + " AND (" + selection + ")";
			} else {
				mSelection = selection;
			}
		}
		int rowsUpdated = database.update("NOTES", values, mSelection,
				selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);

		return rowsUpdated;
	}
}
