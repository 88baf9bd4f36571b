/*
 * Serves two related SQLite tables, badges and checkins, through Android's ContentProvider
 * interface, plus a join of the two that only query handles. onCreate builds the public content
 * URIs and the URI matcher from the app's package name and creates the helper without opening the
 * database. Each operation then asks the helper for a database, which creates the schema on first
 * use. Single-row URIs end in a numeric _id, which replaces any caller selection in delete and
 * update. Check-ins point at a badge through badgeId, and foreign keys are switched on for each
 * connection so that deleting a badge also deletes its check-ins.
 */
package com.lanralor.customer.model;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.lanralor.mobile.util.DbLogger;

public final class IdBadgeProvider extends ContentProvider
{
   /**
    * Static and filled by onCreate, so they stay null until the system creates this provider.
    */
   public static Uri badgeUri;
   public static Uri checkinUri;
   public static Uri badgeCheckinsUri;
   
   private SQLiteDatabase database;
   private BadgeDbHelper dbHelper;
   private static UriMatcher uriMatcher;
   
   private final static String dbName = "LanralorIdBadges.db";
   private final static int dbVersion = 31201;
   
   private static final String badgeTable = "badges";
   private static final String checkinTable = "checkins";
   
   /**
    * Match codes; BADGE_CHECKIN_JOIN has a case only in query.
    */
   private final static int BADGE_ALLROWS = 1;
   private final static int BADGE_SINGLE_ROW = 2;
   private final static int CHECKIN_ALLROWS = 3;
   private final static int CHECKIN_SINGLE_ROW = 4;
   private final static int BADGE_CHECKIN_JOIN = 5;
   
   public IdBadgeProvider(){}
   
   @Override public int delete(Uri uri, String selection, String[] selectionArgs)
   {
      int rowsAffected = 0;
      
      // The helper opens the database lazily, creating it on the first run, and the result is kept
      // in the shared field.
      database = dbHelper.getWritableDatabase();
      int uriType = uriMatcher.match(uri);
      String rowID = null;
      String table = null;
      
      switch(uriType)
      {
         case BADGE_ALLROWS:
         {
            table = badgeTable;
            break;
         }
         
         case BADGE_SINGLE_ROW:
         {
            // UriMatcher's # matches digits only, so this segment is numeric; the caller's
            // selection and args are replaced by the _id match.
            rowID = uri.getPathSegments().get(1);
            selection = "_id=?";
            selectionArgs = new String[]{ rowID };
            table = badgeTable;
            break;
         }
         
         case CHECKIN_ALLROWS:
         {
            table = checkinTable;
            break;
         }
         
         case CHECKIN_SINGLE_ROW:
         {
            rowID = uri.getPathSegments().get(1);
            selection = "_id=?";
            selectionArgs = new String[]{ rowID };
            table = checkinTable; 
            break;
         }
         
         // Unmatched and join URIs delete nothing and send no notification.
         default:
            return 0;
      }
      
      // Long.valueOf followed by toString normalises the digits, e.g. the segment 007 is bound as
      // 7.
      if (!TextUtils.isEmpty(rowID))
      {
         rowsAffected = database.delete(table, "_id=?", new String[]{ Long.valueOf(rowID).toString()});
      }
      else
      {
         // All-rows URIs apply the caller's selection as given; a null selection deletes every
         // row, and deleting badges cascades to their check-ins.
         rowsAffected = database.delete(table, selection, selectionArgs);
      }
      
      getContext().getContentResolver().notifyChange(uri, null);
      return rowsAffected;
   }
   
   /**
    * Returns null for the join URI and for unmatched URIs.
    */
   @Override public String getType(Uri uri)
   {
      int uriType = uriMatcher.match(uri);
      String type = null;
      
      switch (uriType)
      {         
         case BADGE_ALLROWS:
         {
            type = "vnd.android.cursor.dir/vnd.com.lanralor.customer.provider.idbadges.badges";
            break;
         }
         
         case BADGE_SINGLE_ROW:
         {
            type = "vnd.android.cursor.item/vnd.com.lanralor.customer.provider.idbadges.badges";
            break;
         }
         
         case CHECKIN_ALLROWS:
         {
            type = "vnd.android.cursor.dir/vnd.com.lanralor.customer.provider.idbadges.checkins";
            break;
         }
         
         case CHECKIN_SINGLE_ROW:
         {
            type = "vnd.android.cursor.item/vnd.com.lanralor.customer.provider.idbadges.checkins";
            break;
         }
      }
      
      return type;
   }
   
   @Override public Uri insert(Uri uri, ContentValues values)
   {
      database = dbHelper.getWritableDatabase();
      int uriType = uriMatcher.match(uri);
      long id = -1;
      Uri insertUri = null;
      String table = null;
      
      switch(uriType)
      {
         // Single-row and all-rows URIs insert the same way; the id in a single-row URI is
         // ignored, and SQLite assigns _id unless values carries one.
         case BADGE_SINGLE_ROW :
         {
            insertUri = badgeUri;
            table = badgeTable;
            break;
         }
         case BADGE_ALLROWS : 
         {
            insertUri = badgeUri;
            table = badgeTable;
            break;
         }
         case CHECKIN_SINGLE_ROW : 
         {
            insertUri = checkinUri;
            table = checkinTable;
            break;
         }
         case CHECKIN_ALLROWS : 
         {
            insertUri = checkinUri;
            table = checkinTable;
            break;
         }
      }
      
      try
      {
         // A repeated idNumber/checkInProvider/owningUser combination, compared without case,
         // violates the unique index; it throws here, is logged, and the method returns null.
         id = database.insertOrThrow(table, null, values);
      }
      catch(SQLiteException e)
      {
         DbLogger.logError("IdBadgeProvider", "IdBadgeProvider SQL error: " + e.getMessage());
      }
      
      if (id > 0)
      {
         insertUri = ContentUris.withAppendedId(insertUri, id);
         getContext().getContentResolver().notifyChange(uri, null);
         return insertUri;
      }
      else
      {
         return null;
      }
   }
   
   @Override public boolean onCreate()
   {
      String myPackage = this.getContext().getPackageName() + ".customer.provider.idbadges";
      
      badgeUri = Uri.parse("content://" + myPackage + "/idbadge");
      checkinUri = Uri.parse("content://" + myPackage + "/checkin");
      badgeCheckinsUri = Uri.parse("content://" + myPackage + "/idbadgecheckins");
      
      uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
      uriMatcher.addURI(myPackage, "idbadge", BADGE_ALLROWS);
      uriMatcher.addURI(myPackage, "idbadge/#", BADGE_SINGLE_ROW);
      uriMatcher.addURI(myPackage, "idbadgecheckins", BADGE_CHECKIN_JOIN);
      uriMatcher.addURI(myPackage, "checkin", CHECKIN_ALLROWS);
      uriMatcher.addURI(myPackage, "checkin/#", CHECKIN_SINGLE_ROW);
      
      // The database is not opened here; the first query or write opens it through the helper.
      dbHelper = new BadgeDbHelper(getContext(), dbName, null, dbVersion);      
      return true;
   }
   
   @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
   {
      database = dbHelper.getReadableDatabase();
      SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
      int uriType = uriMatcher.match(uri);
      String inRowId = null;

      switch(uriType)
      {
         case BADGE_ALLROWS:
         {
            queryBuilder.setTables(badgeTable);
            break;
         }
         
         case BADGE_SINGLE_ROW:
         {
            queryBuilder.setTables(badgeTable);
            inRowId = uri.getPathSegments().get(1);
            break;
         }
         
         case CHECKIN_ALLROWS:
         {
            queryBuilder.setTables(checkinTable);
            break;
         }
         
         case CHECKIN_SINGLE_ROW:
         {
            queryBuilder.setTables(checkinTable);
            inRowId = uri.getPathSegments().get(1);
            break;
         }
         
         case BADGE_CHECKIN_JOIN:
         {
            // The join lists both tables and filters them on badges._id=badgeId, so each result
            // row is one badge paired with one of its check-ins, and badges with no check-ins
            // don't appear.
            queryBuilder.setTables(badgeTable + "," + checkinTable);
            
            if(projection != null)
            {
               // Rewrites the caller's projection array in place so that every column comes from
               // badges, e.g. {"_id","idNumber"} becomes {"badges._id","badges.idNumber"}.
               for(int i = 0; i < projection.length; i++)
               {
                  projection[i] = badgeTable + "." + projection[i];
               }
            }
            
            queryBuilder.appendWhere(badgeTable + "._id=badgeId");
            break;
         }
         
         default:
         {
            // Unlike the write methods, query rejects unknown URIs with an exception instead of
            // returning an empty result.
            throw new IllegalArgumentException("Malformed URI");
         }
      }
      
      // Inlined without quoting; only the # patterns set inRowId, so the value is digits and the
      // condition reads, e.g., _id=5.
      if (!TextUtils.isEmpty(inRowId)) queryBuilder.appendWhere("_id=" + inRowId);
      Cursor cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
   
      // Ties the cursor to the requested URI, which the notifyChange calls in insert, update and
      // delete target.
      cursor.setNotificationUri(getContext().getContentResolver(), uri);
      return cursor;
   }

   @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
   {
      database = dbHelper.getWritableDatabase();
      
      int rowsAffected = 0;
      int uriType = uriMatcher.match(uri);
      String rowID = null;
      String table = null;
      
      switch(uriType)
      {
         case BADGE_ALLROWS:
         {
            table = badgeTable;
            break;
         }
         
         case BADGE_SINGLE_ROW:
         {
            rowID = uri.getPathSegments().get(1);
            selection = "_id=?";
            selectionArgs = new String[]{ rowID };
            table = badgeTable;
            break;
         }
         
         case CHECKIN_ALLROWS:
         {
            table = checkinTable;
            break;
         }
         
         case CHECKIN_SINGLE_ROW:
         {
            rowID = uri.getPathSegments().get(1);
            selection = "_id=?";
            selectionArgs = new String[]{ rowID };
            table = checkinTable;
            break;
         }
         
         default:
            return 0;
      }
      
      // Same row handling as delete: single-row URIs update by normalised _id, and all-rows URIs
      // use the caller's selection, where null updates every row.
      if (!TextUtils.isEmpty(rowID))
      {
         rowsAffected = database.update(table, values, "_id=?", new String[]{Long.valueOf(rowID).toString()});
      }
      else
      {
         rowsAffected = database.update(table, values, selection, selectionArgs);
      }

      // Notifies observers even when no row changed; unmatched and join URIs have already returned
      // 0 before this point.
      getContext().getContentResolver().notifyChange(uri, null);
      return rowsAffected;
   }
   
   private final class BadgeDbHelper extends SQLiteOpenHelper
   {      
      public BadgeDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
      {
         super(context, name, factory, version);
      }
      
      @Override public void onCreate(SQLiteDatabase db)
      {
         // Enable Foreign Key Constraints
         db.execSQL("PRAGMA foreign_keys = ON;");
         
         String newTableQueryString =
            "CREATE TABLE " + badgeTable + " (" +
            "_id INTEGER PRIMARY KEY, " +
            "idNumber VARCHAR NOT NULL COLLATE NOCASE, " +
            "owningUser VARCHAR NOT NULL COLLATE NOCASE, " +
            "firstName VARCHAR COLLATE NOCASE, " +
            "surname VARCHAR COLLATE NOCASE, " +
            "photo VARCHAR, " +
            "expires INTEGER, " +         
            "checkInProvider VARCHAR NOT NULL COLLATE NOCASE, " +
            "validateUrl VARCHAR, " +
            "lastValidation INTEGER, " +
            "creationDate INTEGER, " +
            "validationState VARCHAR, " +
            "validationStateMessage VARCHAR, " +
            "parameters VARCHAR" +
            ");";         
         db.execSQL(newTableQueryString);
         
         // Unique across number, provider and owning user; those columns are declared COLLATE
         // NOCASE, so the index treats values that differ only in case as duplicates.
         String indexString = "CREATE UNIQUE INDEX " + badgeTable + "_u1 ON " + badgeTable +
         " (idNumber,checkInProvider,owningUser);";         
         db.execSQL(indexString);
                
         String newtableQueryString = 
            "CREATE TABLE " + checkinTable + " (" +
            "_id INTEGER PRIMARY KEY, " +
            "badgeId INTEGER NOT NULL, " +
            "lastCheckin INTEGER, " +
            "photo VARCHAR, " +
            "photoUuid VARCHAR, " +
            "key1 VARCHAR," +
            "FOREIGN KEY (badgeId) REFERENCES " + badgeTable +
                  " (_id" + 
                  ") ON DELETE CASCADE ON UPDATE NO ACTION" +
            ");";
         db.execSQL(newtableQueryString);
      }
      
      /**
       * Empty, so raising dbVersion updates the stored version number without changing the schema.
       */
      @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
      {
      }
      
      @Override
      public void onOpen(SQLiteDatabase sqLiteDatabase)
      {
         // Ensure foreign keys are always on
         sqLiteDatabase.execSQL("PRAGMA foreign_keys = ON;");
      }
   }
}
