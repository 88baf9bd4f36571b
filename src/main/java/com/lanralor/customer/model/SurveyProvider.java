/*
 * Stores survey templates, one JSON document per template id, in a SQLite table exposed through a
 * content provider, with a static lookup that returns a template's JSON. onCreate must run first:
 * it forms the package-qualified authority, publishes contentUri, registers the URI patterns and
 * opens the shared database. insert replaces a template with the same id, bulkInsert skips rows
 * that clash, and update changes nothing. The nested helper creates the table and migrates older
 * files, de-duplicating by template id.
 */
package com.lanralor.customer.model;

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

import com.lanralor.mobile.util.DbLogger;

/**
 * Content provider for survey table
 */
public class SurveyProvider extends ContentProvider {

    private final static String TAG = "PrvSurveyProvider";

    /**
     * Only a suffix; onCreate puts the package name in front of it.
     */
    private final static String AUTHORITY = "customer.provider.surveys";
    private static final int SURVEY = 1;
    private static final int SURVEY_ID = 2;
    private static final int SURVEY_DISTINCT = 3;
    private static final String SURVEY_BASE_PATH = "survey";
    /**
     * Assigned in onCreate, so it is null until the provider exists; getSurveyJson queries it.
     */
    public static Uri contentUri;

    private static final String SURVEYS_TABLE = "SURVEYS";

    private static UriMatcher uriMatcher;

    private SQLiteDatabase database;

    private SurveyDbHelper dbHelper;

    /**
     * An empty or null id returns null without a query; otherwise the lookup matches
     * surveyTemplateId case-insensitively through its NOCASE collation.
     */
    public static String getSurveyJson(String surveyId, Context context) {
        if (TextUtils.isEmpty(surveyId)) {
            return null;
        }

        String surveyJson = null;

        String where = "surveyTemplateId=?";
        Cursor cursor = context.getContentResolver().query(SurveyProvider.contentUri, null, where, new String[] { surveyId }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // With a null projection, column 3 is surveyJSON in the table's creation order.
                surveyJson = cursor.getString(3);
            }
            cursor.close();
        }

        if (TextUtils.isEmpty(surveyJson)) {
            // A missing template and an empty stored JSON both end here, with the id in the
            // message.
            throw new IllegalStateException("Template '" + surveyId + "' is empty");
        }

        return surveyJson;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int numInserted = 0;

        // No transaction: each row stands alone, so a failing row, such as a repeated
        // surveyTemplateId that the unique index rejects, is logged and skipped while the others
        // are kept.
        for (ContentValues contentValues : values) {

            try {

                long newId = database.insertOrThrow(SURVEYS_TABLE, null, contentValues);

                if (newId != -1) {
                    numInserted++;
                }

            } catch (SQLException ex) {
                Log.e(TAG, "bulkInsert survey SQLException: " + ex);
            }
        }

        return numInserted;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;

        switch (uriMatcher.match(uri)) {
            case SURVEY:
                count = database.delete(SURVEYS_TABLE, selection, selectionArgs);
                break;
            case SURVEY_ID:
                String serviceId = uri.getPathSegments().get(1);
                // Integer.valueOf throws NumberFormatException for a digit string beyond int
                // range.
                count = database.delete(SURVEYS_TABLE, "_id=?", new String[] { Integer.valueOf(serviceId).toString()});
                break;
        }

        return count;
    }

    @Override
    public String getType(Uri uri) {

        switch (uriMatcher.match(uri)) {
            case SURVEY:
                return "vnd.lanralor.cursor.dir/service";
            case SURVEY_ID:
                return "vnd.lanralor.cursor.item/service";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowId = -1;

        try {

            // CONFLICT_REPLACE deletes an existing row with the same surveyTemplateId and inserts
            // this one under a new _id.
            rowId = database.insertWithOnConflict(SURVEYS_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        } catch (SQLException ex) {

            Log.e(TAG, "insert survey SQLException: " + ex);

        }

        // Failure leaves rowId at -1, so null is returned.
        if (rowId > 0) {
            return ContentUris.withAppendedId(contentUri, rowId);
        }

        return null;
    }

    @Override
    public boolean onCreate() {
        boolean result = true;
        String packageContentAuthority = getContext().getPackageName() + "." + AUTHORITY;
        contentUri = Uri.parse("content://" + packageContentAuthority + "/" + SURVEY_BASE_PATH);

        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        uriMatcher.addURI(packageContentAuthority, SURVEY_BASE_PATH, SURVEY);
        uriMatcher.addURI(packageContentAuthority, SURVEY_BASE_PATH + "/#", SURVEY_ID);
        uriMatcher.addURI(packageContentAuthority, SURVEY_BASE_PATH + "/distinct", SURVEY_DISTINCT);

        // Version 4; opening runs the helper's onCreate or onUpgrade as needed.
        dbHelper = new SurveyDbHelper(getContext(), "LanralorMobileSurveys.db", null, 4);

        try {

            database = dbHelper.getWritableDatabase();

        } catch (SQLException ex) {
            DbLogger.logError(TAG, "Failed to open: " + ex);
            result = false;
        }

        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables(SURVEYS_TABLE);

        String singleId = null;

        switch (uriMatcher.match(uri)) {
            case SURVEY_ID:
                singleId = uri.getPathSegments().get(1);
                break;
            case SURVEY_DISTINCT:
                sqLiteQueryBuilder.setDistinct(true);

        }

        if (!TextUtils.isEmpty(singleId)) {

            sqLiteQueryBuilder.appendWhere("_id=" + singleId);
        }


        // Unlike the service provider, an empty sort order is also replaced here.
        if (TextUtils.isEmpty(sortOrder)) {
            sortOrder = "surveyName";
        }

        Cursor cursor = sqLiteQueryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);

        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        // Always returns 0 without touching the database.
        return 0;
    }

    private static class SurveyDbHelper extends SQLiteOpenHelper {

        public SurveyDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        public void onCreate(SQLiteDatabase db) {

            // surveyJSON is the fourth column, which getSurveyJson reads as index 3.
            String createSqlTable = "CREATE TABLE SURVEYS ( _id                INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , surveyTemplateId   VARCHAR NOT NULL COLLATE NOCASE, surveyName         VARCHAR NOT NULL , surveyJSON         VARCHAR NOT NULL )";
            try {
                db.execSQL(createSqlTable);
                // At most one template per id, compared case-insensitively through the column's
                // NOCASE collation.
                db.execSQL("CREATE UNIQUE INDEX surveys_u1 ON SURVEYS( surveyTemplateId);");

            } catch (SQLException ex) {
                Log.e(TAG, "onCreate SQLException: " + ex);
            }
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Both branches run inside one transaction that commits only if
            // setTransactionSuccessful is reached.
            db.beginTransaction();
            try {
                // A database at version 2 or below is rebuilt empty with the current schema, so it
                // skips the version 3 block.
                if (oldVersion <= 2) {
                    // dump all the old data
                    db.execSQL("DROP TABLE IF EXISTS SURVEYS");
                    /// create a NEW one
                    onCreate(db);
                } else if (oldVersion <= 3) {
                    // new constraint for version 4
                    // need to de-dupe by surveyTemplateId
                    db.execSQL("ALTER TABLE SURVEYS RENAME TO SURVEYS_tmp");

                    String createSqlTable = "CREATE TABLE SURVEYS ( _id                INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , surveyTemplateId   VARCHAR NOT NULL COLLATE NOCASE, surveyName         VARCHAR NOT NULL , surveyJSON         VARCHAR NOT NULL )";
                    db.execSQL(createSqlTable);
                    db.execSQL("CREATE UNIQUE INDEX surveys_u1 ON SURVEYS( surveyTemplateId);");
                    // Keeps one row per template id, grouping case-insensitively to match the new
                    // unique index; SQLite chooses which row of each group supplies the other
                    // columns.
                    db.execSQL("INSERT INTO SURVEYS SELECT * FROM SURVEYS_tmp GROUP BY surveyTemplateId COLLATE NOCASE");
                }

                db.setTransactionSuccessful();

                Log.i(TAG, "SurveyProvider database upgrade complete. Old version: " +
                        oldVersion + " New version: " + newVersion);

            } catch (Error error) {
                // Only Error is caught; the transaction then stays unmarked and endTransaction
                // rolls it back.
                Log.e(TAG, "SurveyProvider database upgrade failed.  Old version: " +
                        oldVersion + " New version: " + newVersion + ", Error: " + error.getMessage());

            } finally {

                db.endTransaction();
            }
        }
    }
}
