/*
 * Exposes one SQLite table of per-work-order services through a content provider, plus static
 * helpers that read rows back into Service objects. onCreate must run first: it builds the
 * package-qualified authority, publishes contentUri, registers the URI patterns and opens the
 * database that every other method uses. Rows have an _id but are also unique per workOrderId and
 * serviceName, so insert and bulkInsert replace an existing row for the same pair instead of
 * failing. applyBatch runs the framework's per-operation dispatch inside one transaction, and the
 * nested helper creates and migrates the schema whose column order fromCursor reads by position.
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
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.lanralor.mobile.util.DbLogger;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Content provider for the service table
 */
public class ServiceProvider extends ContentProvider {

    private static final String TAG = "LanralorServiceProvider";

    /**
     * Only a suffix; onCreate puts the app's package name in front of it to form the real
     * authority.
     */
    private static final String AUTHORITY = "customer.provider.services";
    /**
     * Codes returned by uriMatcher for the whole table, one row by numeric id, and the distinct
     * path.
     */
    private static final int SERVICE = 1;
    private static final int SERVICE_ID = 2;
    private static final int SERVICE_DISTINCT = 3;
    private static final String SERVICE_BASE_PATH = "service";
    /**
     * Assigned in onCreate, so it stays null until the provider has been created; findService and
     * insert read it.
     */
    public static Uri contentUri;

    private static final String SERVICES_TABLE = "SERVICES";

    /**
     * Static but rebuilt on every onCreate from the package-qualified authority.
     */
    private static UriMatcher uriMatcher;

    /**
     * Opened once in onCreate and shared by every method; it stays null if opening failed.
     */
    private SQLiteDatabase database;

    private ServiceDbHelper dbHelper;

    /**
     * Deserialize cursor data into {@link Service}
     */
    public static Service fromCursor(Cursor cursor) {
        // Reads columns by position, so the cursor must carry every table column in creation
        // order, as a null projection gives; note that index 1 is workOrderId and index 2 is
        // workOrderNumber.
        Service service = new Service();
        service._id = cursor.getInt(0);
        service.workOrderNumber = cursor.getString(2);
        service.workOrderId = cursor.getString(1);
        service.serviceId = cursor.getString(3);
        service.serviceName = cursor.getString(4);
        service.status = cursor.getString(5);
        service.notes = cursor.getString(6);
        service.attribute1 = cursor.getString(7);
        service.attribute2 = cursor.getString(8);
        service.attribute3 = cursor.getString(9);
        service.attribute4 = cursor.getString(10);
        service.attribute5 = cursor.getString(11);
        service.attribute6 = cursor.getString(12);
        service.attribute7 = cursor.getString(13);
        service.attribute8 = cursor.getString(14);
        service.attribute9 = cursor.getString(15);
        service.attribute10 = cursor.getString(16);
        service.attribute11 = cursor.getString(17);
        service.attribute12 = cursor.getString(18);
        service.attribute13 = cursor.getString(19);
        service.attribute14 = cursor.getString(20);
        service.attribute15 = cursor.getString(21);
        service.owningUser = cursor.getString(22);
        // Both survey fields take the stored surveyTemplateId column.
        service.surveyTemplateId = service.survey = cursor.getString(23);
        // The column holds 0 or 1; any value other than 1 reads as false.
        service.surveyComplete = cursor.getInt(24) == 1;
        service.instructions = cursor.getString(25);
        // The options JSON is kept aside and parsed only after the remaining columns are read.
        String serviceOptions = cursor.getString(26);
        service.type = cursor.getString(27);
        service.surveyDynamic = cursor.getString(28);
        try {
            // parse the stored options JSON into the service
            service.parseOptions(serviceOptions);
        } catch (JSONException e) {
            // options that fail to parse are ignored
        }
        return service;
    }

    /**
     * Matches on workOrderId and serviceName; serviceName is declared COLLATE NOCASE, so the
     * comparison ignores case, and the unique index allows at most one matching row. Returns null
     * when nothing matches or the resolver gives no cursor.
     */
    public static Service findService(String serviceName, String workOrderId, Context context) {
        Cursor cursor = context.getContentResolver().query(ServiceProvider.contentUri, null,
                "workOrderId=? AND serviceName=?",
                new String[] { workOrderId, serviceName}, null);
        Service service = null;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                service = ServiceProvider.fromCursor(cursor);
            }
            cursor.close();
        }
        return service;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) {
        // super.applyBatch calls this provider's insert, update or delete for each operation on
        // the same database, so all of them join this one transaction.
        database.beginTransaction();

        ContentProviderResult[] results = null;
        try {

            results = super.applyBatch(operations);

            // Reached only if every operation applied; otherwise endTransaction rolls the whole
            // batch back.
            database.setTransactionSuccessful();

        } catch (OperationApplicationException oae) {
            // the transaction is rolled back and null is returned
        } finally {

            database.endTransaction();
        }

        // Null when an operation failed with OperationApplicationException.
        return results;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int numInserted = 0;

        // A single row is written without an explicit transaction; only calls with two or more
        // rows get one.
        if (values.length > 1) {

            database.beginTransaction();
        }

        try {
            for (ContentValues contentValues : values) {

                // REPLACE semantics: an existing row with the same workOrderId and serviceName is
                // deleted and the new one inserted under a new _id.
                long newId = database.replaceOrThrow("SERVICES", null, contentValues);
                if (newId != -1) {
                    numInserted++;
                }
            }

            if (values.length > 1) {

                database.setTransactionSuccessful();
            }
        } catch (SQLException ex) {
            Log.e(TAG, "bulkInsert service SQLException: " + ex);
            // On failure nothing from this call persists: a multi-row call is rolled back in the
            // finally block and a single failing row was never written, so zero is the correct
            // count.
            numInserted = 0;

        } finally {

            if (values.length > 1) {

                database.endTransaction();
            }
        }

        // Observers of uri are notified even when nothing was inserted.
        getContext().getContentResolver().notifyChange(uri, null);
        return numInserted;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;

        // URIs other than the table and single-row forms, including the distinct path, delete
        // nothing and return 0.
        switch (uriMatcher.match(uri)) {
            case SERVICE:
                count = database.delete(SERVICES_TABLE, selection, selectionArgs);
                break;
            case SERVICE_ID:
                String serviceId = uri.getPathSegments().get(1);
                // The # pattern accepts any run of digits, but Integer.valueOf throws
                // NumberFormatException for an id beyond int range.
                count = database.delete(SERVICES_TABLE, "_id=?", new String[] { Integer.valueOf(serviceId).toString()});
                break;
        }

        return count;
    }

    @Override
    public String getType(Uri uri) {

        switch (uriMatcher.match(uri)) {
            case SERVICE:
                return "vnd.lanralor.cursor.dir/" + SERVICE_BASE_PATH;
            case SERVICE_ID:
                return "vnd.lanralor.cursor.item/" + SERVICE_BASE_PATH;
            default:
                // The distinct path also ends here, as it has no MIME type of its own.
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowId = -1;

        try {

            // Uses REPLACE like bulkInsert, so a row for the same work order and service name is
            // overwritten.
            rowId = database.replaceOrThrow(SERVICES_TABLE, null, values);

        } catch (SQLException ex) {

            Log.e(TAG, "insertService SQLException: " + ex);

        }

        // replaceOrThrow gives -1 on failure and otherwise the new row id, which AUTOINCREMENT
        // keeps above zero; the result is contentUri with that id appended, for example
        // .../service/42.
        if (rowId > 0) {
            return ContentUris.withAppendedId(contentUri, rowId);
        }

        return null;
    }

    @Override
    public boolean onCreate() {
        boolean result = true;
        String packageContentAuthority = getContext().getPackageName() + "." + AUTHORITY;
        contentUri = Uri.parse("content://" + packageContentAuthority + "/" + SERVICE_BASE_PATH);

        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        uriMatcher.addURI(packageContentAuthority, SERVICE_BASE_PATH, SERVICE);
        uriMatcher.addURI(packageContentAuthority, SERVICE_BASE_PATH + "/#", SERVICE_ID);
        uriMatcher.addURI(packageContentAuthority, SERVICE_BASE_PATH + "/distinct", SERVICE_DISTINCT);

        // Version 12; opening the database runs the helper's onCreate for a new file or onUpgrade
        // for an older version.
        dbHelper = new ServiceDbHelper(getContext(), "LanralorServices.db", null, 12);

        try {

            database = dbHelper.getWritableDatabase();

        } catch (SQLException ex) {
            DbLogger.logError(TAG, "Failed to open: " + ex);
            // Returning false reports the failure and leaves database null.
            result = false;
        }

        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables(SERVICES_TABLE);

        String singleId = null;

        switch (uriMatcher.match(uri)) {
            case SERVICE_ID:
                singleId = uri.getPathSegments().get(1);
                break;
            case SERVICE_DISTINCT:
                sqLiteQueryBuilder.setDistinct(true);

        }

        if (!TextUtils.isEmpty(singleId)) {

            // singleId holds only digits because the # pattern matched; the builder ANDs this
            // clause with any caller selection.
            sqLiteQueryBuilder.appendWhere("_id=" + singleId);
        }

        // Only null is replaced, so an empty sort order passes through unchanged; the default
        // follows serviceName's NOCASE collation.
        if (sortOrder == null) {
            sortOrder = "serviceName";
        }

        Cursor cursor = sqLiteQueryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);

        // Lets the cursor be told of changes to this uri, such as the notification bulkInsert
        // sends.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        String singleId = null;

        switch (uriMatcher.match(uri)) {

            case SERVICE_ID:
                singleId = uri.getPathSegments().get(1);
                break;
        }

        if (!TextUtils.isEmpty(singleId)) {

            if (selection == null) {

                // For example .../service/7 with selection "status=?" becomes "_id=7 AND
                // (status=?)"; the parentheses keep an OR in the caller's selection inside the id
                // restriction.
                selection = "_id=" + singleId;
            } else {

                selection = "_id=" + singleId + " AND (" + selection + ")";
            }
        }

        // Other URIs use the caller's selection unchanged; the result is the number of rows
        // updated.
        return database.update(SERVICES_TABLE, values, selection, selectionArgs);
    }

    private static class ServiceDbHelper extends SQLiteOpenHelper {

        public ServiceDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        public void onCreate(SQLiteDatabase db) {
            // The column order here defines the positions fromCursor reads.
            String createSqlTable = "CREATE TABLE SERVICES ( _id                INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , workOrderId        VARCHAR NOT NULL , workOrderNumber    VARCHAR NOT NULL , serviceId          VARCHAR NOT NULL , serviceName        VARCHAR NOT NULL COLLATE NOCASE, status             VARCHAR , notes              VARCHAR , attribute1         VARCHAR , attribute2         VARCHAR , attribute3         VARCHAR , attribute4         VARCHAR , attribute5         VARCHAR , attribute6         VARCHAR , attribute7         VARCHAR , attribute8         VARCHAR , attribute9         VARCHAR , attribute10        VARCHAR , attribute11        VARCHAR , attribute12        VARCHAR , attribute13        VARCHAR , attribute14        VARCHAR , attribute15        VARCHAR , owningUser         VARCHAR COLLATE NOCASE,surveyTemplateId   VARCHAR ,surveyComplete     INTEGER DEFAULT 0 , instructions       VARCHAR ,options            VARCHAR ,type               VARCHAR, surveyDynamic  VARCHAR  )";
            try {
                db.execSQL(createSqlTable);
                // This index makes REPLACE inserts overwrite per work order and service name,
                // case-insensitively on serviceName through its column collation.
                db.execSQL("CREATE UNIQUE INDEX services_u1 ON SERVICES( workOrderId,serviceName);");

            } catch (SQLException ex) {
                // Errors are logged and not rethrown.
                Log.e(TAG, "onCreate SQLException: " + ex);
            }
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            DbLogger.logDebug(TAG, "ServiceProvider Old Version: "
                    + oldVersion);

            DbLogger.logDebug(TAG, "ServiceProvider New Version: "
                    + newVersion);

            // All migration steps share one transaction; endTransaction commits only if
            // setTransactionSuccessful was reached.
            db.beginTransaction();
            try {
                // The checks are cumulative, not exclusive: every block whose threshold is at or
                // above oldVersion runs, so a version 8 file gets all four, while a version 11
                // file gains only surveyDynamic.
                if (oldVersion <= 8) {
                    db.execSQL("ALTER TABLE SERVICES ADD COLUMN  instructions VARCHAR;");
                }
                if (oldVersion <= 9) {
                    db.execSQL("ALTER TABLE SERVICES ADD COLUMN options VARCHAR;" );
                }
                if (oldVersion <= 11) {
                    db.execSQL("ALTER TABLE SERVICES ADD COLUMN surveyDynamic VARCHAR;");
                }
                if (oldVersion <= 10) {
                    db.execSQL("ALTER TABLE SERVICES ADD COLUMN type VARCHAR;");
                    // rebuild the table with the current schema and copy the old rows over
                    db.execSQL("ALTER TABLE SERVICES RENAME TO SERVICES_tmp;");
                    // the renamed table keeps the index name, which the new table's index needs
                    db.execSQL("DROP INDEX IF EXISTS services_u1;");
                    String createSqlTable = "CREATE TABLE SERVICES ( _id                INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , workOrderId        VARCHAR NOT NULL , workOrderNumber    VARCHAR NOT NULL , serviceId          VARCHAR NOT NULL , serviceName        VARCHAR NOT NULL COLLATE NOCASE, status             VARCHAR , notes              VARCHAR , attribute1         VARCHAR , attribute2         VARCHAR , attribute3         VARCHAR , attribute4         VARCHAR , attribute5         VARCHAR , attribute6         VARCHAR , attribute7         VARCHAR , attribute8         VARCHAR , attribute9         VARCHAR , attribute10        VARCHAR , attribute11        VARCHAR , attribute12        VARCHAR , attribute13        VARCHAR , attribute14        VARCHAR , attribute15        VARCHAR , owningUser         VARCHAR COLLATE NOCASE,surveyTemplateId   VARCHAR ,surveyComplete     INTEGER DEFAULT 0 , instructions       VARCHAR ,options            VARCHAR ,type               VARCHAR, surveyDynamic  VARCHAR  )";
                    db.execSQL(createSqlTable);
                    db.execSQL("CREATE UNIQUE INDEX services_u1 ON SERVICES( workOrderId,serviceName);");
                    // Copies by column position; OR IGNORE drops any row that clashes on the
                    // unique index.
                    db.execSQL("INSERT OR IGNORE INTO SERVICES SELECT * FROM SERVICES_tmp");
                    db.execSQL("DROP TABLE SERVICES_tmp;");
                }

                db.setTransactionSuccessful();
                DbLogger.logInfo(TAG, "ServiceProvider database upgrade from version "
                        + oldVersion + " to version "
                        + newVersion + " successful!");
            } catch (Error error) {
                // Only Error is caught here; the transaction is then not marked successful, so
                // endTransaction rolls it back.
                DbLogger.logError(TAG, "ServiceProvider database upgrade failed.  Old version: "
                        + oldVersion + " New version: "
                        + newVersion + ", Error: " + error.getMessage());
            } finally {
                db.endTransaction();
            }
        }
    }
}
