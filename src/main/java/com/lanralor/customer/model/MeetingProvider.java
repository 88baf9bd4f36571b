/*
 * Exposes one SQLite table of meetings through the Android content provider interface. onCreate
 * must run first: it derives the authority and contentUri from the package name, registers the two
 * URI patterns and opens the database through the nested helper, which creates or rebuilds the
 * MEETINGS table. After that, query, insert, bulkInsert, update and delete all work on that one
 * shared SQLiteDatabase. Each of them except query notifies observers of the URI it was given, so
 * cursors returned by query, which carry their query URI as notification URI, can refresh.
 * fromCursor turns a row read back into a Meeting by column position.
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
 * Content provider over the MEETINGS table in LanralorMeetings.db. A URI ending in "meeting"
 * addresses the whole table. A URI of the form "meeting/<segment>" addresses the rows matched by
 * that segment.
 */
public class MeetingProvider extends ContentProvider {

    /**
     * Set by onCreate, so both are null until the provider has been created; insert builds the
     * returned row URIs on contentUri rather than on the caller's URI.
     */
    public static Uri contentUri;
    public static String authority;

    /**
     * Static and rebuilt by each onCreate; code 1 is the bare table URI and code 2 is any single
     * path segment after it.
     */
    private static UriMatcher uriMatcher;
    private MeetingDatabaseHelper dbHelper;
    /**
     * Opened once in onCreate and used by every data method; it stays null when opening failed.
     */
    private SQLiteDatabase database;

    /**
     * Opened on LanralorMeetings.db at version 1, so SQLiteOpenHelper calls onCreate for a new
     * file and onUpgrade when the stored version is lower.
     */
    private static class MeetingDatabaseHelper extends SQLiteOpenHelper {
        public MeetingDatabaseHelper(Context context, String name,
            SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
	        String create = "";
	        try {
		        // uuid is UNIQUE, which is what lets bulkInsert's replace overwrite an existing
		        // meeting with the same uuid; meetingId, uuid, startDate, roomId, creationDate,
		        // createdBy and lastUpdateDate are NOT NULL without a default and must be present
		        // in every inserted ContentValues.
		        create += "CREATE TABLE MEETINGS (";
		        create += " _id                INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL ,";
		        create += " meetingId          INTEGER NOT NULL ,";
		        create += " uuid               VARCHAR NOT NULL UNIQUE,";
		        create += "startDate          VARCHAR NOT NULL ,";
		        create += " endDate            VARCHAR DEFAULT NULL ,";
		        create += " roomId             VARCHAR NOT NULL ,";
		        create += " title              VARCHAR DEFAULT NULL,";
		        create += " meetingDescription VARCHAR DEFAULT NULL,";
		        create += " guestEmail         VARCHAR DEFAULT NULL ,";
		        create += " workerEmail        VARCHAR DEFAULT NULL ,";
		        create += " creationDate       INTEGER    NOT NULL,";
		        create += " createdBy          VARCHAR NOT NULL,";
		        create += " createdBySubUser   VARCHAR ,";
		        create += " lastUpdateDate     INTEGER    NOT NULL,";
		        create += " lastUpdatedBy      VARCHAR DEFAULT NULL,";
		        create += " lastUpdatedBySubUser VARCHAR DEFAULT NULL,";
		        create += " lastUpdateId       VARCHAR DEFAULT NULL";
		        create += " )";

                db.execSQL(create);
	        } catch (SQLException ex) {
		        // The exception is logged and not rethrown, so the database still opens even when
		        // the table was not created.
		        Log.e( "LanralorProviderMeetings" ,  "onCreate SQLException: " + ex);
	        }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
            int newVersion) {
            // setTransactionSuccessful is reached only when no Error is thrown, and endTransaction
            // in finally then commits the drop and recreate together, otherwise rolls them back.
            db.beginTransaction();
            try {
	            // A stored version up to 1 discards all meeting rows and rebuilds the table with
	            // the onCreate schema; higher versions leave the table untouched.
	            if (oldVersion <= 1) {
		            final String DROP_TABLE = "DROP TABLE IF EXISTS MEETINGS";
		            db.execSQL(DROP_TABLE);
		            onCreate(db);
	            }

            	db.setTransactionSuccessful();
            }
            catch(Error ex)
            {
	            // Only Error is caught here; it is logged with both versions and the same CREATE
	            // statement as onCreate is run again.
	            Log.e( "LanralorProviderMeetings" ,
			            "MeetingProvider database upgrade failed.  Old version: " +
					            oldVersion + " New version: " + newVersion + ", Error: " +
					            ex.getMessage() );

	            String create = "";
	            create += "CREATE TABLE MEETINGS (";
	            create += " _id                INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL ,";
	            create += " meetingId          INTEGER NOT NULL ,";
	            create += " uuid               VARCHAR NOT NULL UNIQUE,";
	            create += "startDate          VARCHAR NOT NULL ,";
	            create += " endDate            VARCHAR DEFAULT NULL ,";
	            create += " roomId             VARCHAR NOT NULL ,";
	            create += " title              VARCHAR DEFAULT NULL,";
	            create += " meetingDescription VARCHAR DEFAULT NULL,";
	            create += " guestEmail         VARCHAR DEFAULT NULL ,";
	            create += " workerEmail        VARCHAR DEFAULT NULL ,";
	            create += " creationDate       INTEGER    NOT NULL,";
	            create += " createdBy          VARCHAR NOT NULL,";
	            create += " createdBySubUser   VARCHAR ,";
	            create += " lastUpdateDate     INTEGER    NOT NULL,";
	            create += " lastUpdatedBy      VARCHAR DEFAULT NULL,";
	            create += " lastUpdatedBySubUser VARCHAR DEFAULT NULL,";
	            create += " lastUpdateId       VARCHAR DEFAULT NULL";
	            create += " )";

	            db.execSQL(create);
            }
            finally {
            	db.endTransaction();
            }

        }
    }

    /**
     * Reads by position, so the cursor must have exactly the table's column order, as from a query
     * with a null projection; columns 0, 1, 10 and 13 (_id, meetingId, creationDate,
     * lastUpdateDate) are read as longs and the rest as strings.
     */
    public static Meeting fromCursor(final Cursor cursor) {
        final Meeting meeting = new Meeting();
        meeting.setRowId(cursor.getLong(0));
        meeting.setMeetingId(cursor.getLong(1));
        meeting.setUuid(cursor.getString(2));
        meeting.setStartDate(cursor.getString(3));
        meeting.setEndDate(cursor.getString(4));
        meeting.setRoomId(cursor.getString(5));
        meeting.setTitle(cursor.getString(6));
        meeting.setMeetingDescription(cursor.getString(7));
        meeting.setGuestEmail(cursor.getString(8));
        meeting.setWorkerEmail(cursor.getString(9));
        meeting.setCreationDate(cursor.getLong(10));
        meeting.setCreatedBy(cursor.getString(11));
        meeting.setCreatedBySubUser(cursor.getString(12));
        meeting.setLastUpdateDate(cursor.getLong(13));
        meeting.setLastUpdatedBy(cursor.getString(14));
        meeting.setLastUpdatedBySubUser(cursor.getString(15));
        meeting.setLastUpdateId(cursor.getString(16));

        return meeting;
    }

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		// Uses replace, so a row whose uuid already exists removes the old row and stores the new
		// one instead of failing. A transaction is opened only for two or more rows; a single row
		// is written on its own, and an empty array writes nothing and returns 0.
		long id = 0;
		int count = 0;
		if (values.length > 1) {
			database.beginTransaction();
		}
		try {
			try {
				for (ContentValues contentValues : values) {
					id = database.replaceOrThrow("MEETINGS", null, contentValues);
					if(id != -1) {
						++count;
					}
				}
				if (values.length > 1) {
					database.setTransactionSuccessful();
				}
			} catch( SQLException ex) {
				// The first SQLException ends the loop. In a batch, the transaction then ends
				// without success and none of its rows are kept, so count is reset to zero.
				count = 0;
				Log.e( "LanralorProviderMeetings" , "bulkInsert service SQLException: " + ex);
			}
		} finally {
			if (values.length > 1) {
				database.endTransaction();
			}
		}
		// Observers are notified even when no row was stored.
		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}


	/* Delete one or more meetings. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rowsDeleted = 0;
        // Code 1 deletes by the caller's selection, where a null selection removes every row; code
        // 2 deletes the row whose uuid equals the segment and ignores the caller's selection; an
        // unmatched URI deletes nothing, returns 0 and still notifies.
        switch (uriMatcher.match(uri)) {
        case 1:
            rowsDeleted = database.delete("MEETINGS", selection,
                selectionArgs);
            break;

        case 2:
            // Segment 1 is the part after "meeting", e.g. "abc" for …/meeting/abc, and it is
            // passed as a bound argument.
            final String uuid = uri.getPathSegments().get(1);
            rowsDeleted = database.delete("MEETINGS", "uuid=?",
                new String[] { uuid });
            break;

        default:
            break;
        }

        getContext().getContentResolver().notifyChange(uri, null);

        return rowsDeleted;
    }

    /* ignore */
    @Override
    public String getType(Uri uri) {
        // Every URI reports an empty MIME type.
        return "";
    }

    /* Insert a new meeting. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The URI argument does not pick a table or row; values always go into MEETINGS.
        Uri newUri = null;
        long id = -1;

	    try {
		    id = database.insertOrThrow("MEETINGS", null, values);
	    } catch ( SQLException ex) {
		    Log.e( "LanralorProviderMeetings" , "insertMeeting SQLException: " + ex);
	    }

        // id stays -1 when insertOrThrow threw, so null is returned and nothing is notified; on
        // success the new _id is appended to contentUri, e.g. id 7 gives …/meeting/7.
        if (id > 0) {
            newUri = ContentUris.withAppendedId(contentUri, id);
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return newUri;
    }

    /* Called after creation. */
    @Override
    public boolean onCreate() {
        // The authority is the package name plus a fixed suffix; reading it back from the parsed
        // Uri keeps the matcher's authority identical to the one contentUri carries.
        authority = getContext().getPackageName()
            + ".customer.provider.meetings";
        contentUri = Uri.parse("content://" + authority + "/meeting");
        authority = contentUri.getAuthority();

        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(authority, "meeting", 1);
        uriMatcher.addURI(authority, "meeting/*", 2);

        dbHelper = new MeetingDatabaseHelper(getContext(),
            "LanralorMeetings.db", null, 1);
        boolean result = true;
        try {
            // The file is created or upgraded here, so a failure makes onCreate return false and
            // leaves database null.
            database = dbHelper.getWritableDatabase();
        } catch (SQLException e) {
	        DbLogger.logError("LanralorProviderMeetings", "Failed to open: " + e);
            result = false;
        }
        return result;
    }


	/* Query the database. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
        String[] selectionArgs, String sortOrder) {
        String uuid = null;
        // Only code 2 sets uuid, then falls through to the break; code 1 and unmatched URIs query
        // the whole table with the caller's selection alone.
        switch (uriMatcher.match(uri)) {
        case 2:
            uuid = uri.getPathSegments().get(1);
        default:
            break;
        }

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("MEETINGS");

        if (!TextUtils.isEmpty(uuid)) {
            // Restricts to uuid equal to the segment, which is quoted as a string literal.
            // The caller's selection is combined with it by AND.
            queryBuilder.appendWhere("uuid" + "=");
            queryBuilder.appendWhereEscapeString(uuid);
        }

        final Cursor cursor = queryBuilder.query(database, projection, selection,
            selectionArgs, null, null, sortOrder);

        // Ties the cursor to the query URI, so the notifyChange calls in the write methods reach
        // it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    /* Update a meeting. */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        String uuid = null;
        switch (uriMatcher.match(uri)) {
        case 2:
            uuid = uri.getPathSegments().get(1);
        default:
            break;
        }

        // For …/meeting/abc with selection "title=?" the clause becomes uuid='abc' AND (title=?).
        // sqlEscapeString quotes the segment and doubles any single quote in it. The caller's
        // selectionArgs fill only the caller's placeholders, because the uuid is inlined. With no
        // segment and no selection, mSelection stays null and every row is updated.
        String mSelection = null;

        if (!TextUtils.isEmpty(uuid)) {
            mSelection = "uuid" + "=" + DatabaseUtils.sqlEscapeString(uuid);
        }
        if (selection != null) {
            if (mSelection != null) {
                mSelection = mSelection + " AND (" + selection + ")";
            }
            else {
                mSelection = selection;
            }
        }

        int rowsUpdated = database.update("MEETINGS", values, mSelection,
            selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);


        return rowsUpdated;
    }

}
