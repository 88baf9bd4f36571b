/*
 * Logs messages to Logcat and, once init has been called with a ContentResolver, also stores each
 * entry as a row through LogProvider's content URI. The static log methods share a single
 * instance, and before init they write only to Logcat. getLogHtml reads the newest rows back and
 * renders them as colored HTML, while clearOldLogs trims the table to the most recent entries.
 */
package com.lanralor.mobile.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ParagraphStyle;
import android.util.Log;

import com.lanralor.mobile.db.LogProvider;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DbLogger {
	private static DbLogger instance = null;
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Global switch read by logDebug; while it is false, debug messages reach neither Logcat nor
	 * the database.
	 */
	private static boolean debugEnabled = false;

	public static boolean isDebugEnabled() {
		return debugEnabled;
	}

	public static void setDebugEnabled(boolean debugEnabled) {
		DbLogger.debugEnabled = debugEnabled;
	}

	private ContentResolver resolver = null;
	
	private DbLogger(ContentResolver resolver) {
		this.resolver = resolver;
	}
	
	/**
	 * The level is stored as its enum ordinal and read back through LogLevel.values(), so
	 * reordering or inserting LogLevel constants would change how existing rows are labelled. An
	 * empty or null tag is saved as "TAGME".
	 */
	private void insertLog(LogProvider.LogLevel level, String tag, String msg) {
        if (TextUtils.isEmpty(tag))
            tag = "TAGME";

        final ContentValues values = new ContentValues();
        values.put("eventTimeMillis", System.currentTimeMillis());
        values.put("eventDescr", msg);

        values.put("logLevel", level.ordinal());
        values.put("tag", tag);

        resolver.insert(LogProvider.contentUri, values);
	}

	/**
	 * Reads columns by position: 1 is the level ordinal, 2 the tag, 3 the event time in
	 * milliseconds and 4 the message, so the query's column order must match. The result has the
	 * form "<date time> <level initial>/<tag>: <message>".
	 */
	private static String formatLogEntry(Cursor cursor, boolean includeEndline) {
		StringBuilder sb = new StringBuilder();
		Date d = new Date(cursor.getLong(3));
		sb.append( dateFormat.format(d) );
		sb.append(" ");
		sb.append(LogProvider.LogLevel.values()[cursor.getInt(1)].getInitial());
		sb.append('/');
		sb.append(cursor.getString(2));
		sb.append(": ");
		sb.append(cursor.getString(4));
        if (includeEndline) {
            sb.append("\n");
        }
        return sb.toString();

    }

    public static void logCritical(String tag, String msg) {
        Log.e(tag, msg);
        if (instance != null) {
            instance.insertLog(LogProvider.LogLevel.CRITICAL, tag, msg);
        }
    }

    public static void logDebug(String tag, String msg) {
		if (debugEnabled) {
            Log.d(tag, msg);
            if (instance != null) {
                instance.insertLog(LogProvider.LogLevel.DEBUG, tag, msg);
            }
        }
	}

    public static void logError(String tag, String msg) {
        // String.valueOf turns a null message into the text "null" for Logcat, while the database
        // row receives the original value.
        Log.e(tag, String.valueOf(msg));
        if (instance!=null) {
            instance.insertLog(LogProvider.LogLevel.ERROR, tag, msg);
        }
    }

    public static void logInfo(String tag, String msg) {

        // Only logInfo substitutes "LanralorLogger" for an empty tag before writing to Logcat, so
        // insertLog's "TAGME" fallback never applies to info entries.
        if (TextUtils.isEmpty(tag))
            tag = "LanralorLogger";

        Log.i(tag, msg);
        if (instance!=null) {
            instance.insertLog(LogProvider.LogLevel.INFO, tag, msg);
        }
    }

    public static void logNotice(String tag, String msg) {
        Log.i(tag, msg);
        if (instance!=null) {
            instance.insertLog(LogProvider.LogLevel.NOTICE, tag, msg);
        }
    }

    public static void logWarning(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
        if (instance!=null) {
            instance.insertLog(LogProvider.LogLevel.WARNING, tag, msg);
        }
    }

	public static void init(ContentResolver resolver) {
		getInstance(resolver);
	}
	
	/**
	 * Creates the instance on the first call only. Later calls return it and ignore their resolver
	 * argument, so the first resolver passed is used for all database writes.
	 */
	public static synchronized DbLogger getInstance(ContentResolver resolver)
	{
		if (instance == null)
		{
   		 instance = new DbLogger(resolver);
		}
		
		return instance;
	 }


    public static String getLogHtml(ContentResolver resolver, int maxEntries) {
        StringBuilder sb = new StringBuilder();
        // The sort clause carries the LIMIT, so rows come back newest first by _id, at most
        // maxEntries of them.
        Cursor cursor = resolver.query(LogProvider.contentUri, null, null, null, "_id DESC LIMIT " + maxEntries);
        ForegroundColorSpan green = new ForegroundColorSpan(Color.GREEN);
        ForegroundColorSpan blue = new ForegroundColorSpan(Color.BLUE);
        ForegroundColorSpan purple = new ForegroundColorSpan(Color.parseColor("#8c165b"));
        ForegroundColorSpan yellow = new ForegroundColorSpan(Color.parseColor("#dbb224"));
        ForegroundColorSpan red = new ForegroundColorSpan(Color.RED);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                LogProvider.LogLevel level = LogProvider.LogLevel.values()[cursor.getInt(1)];
                SpannableStringBuilder attr = new SpannableStringBuilder();
                int start = attr.length();
                // Each entry is parsed as HTML, tinted according to its level, and converted back
                // with Html.toHtml. INFO has no case and keeps the default color.
                attr.append(Html.fromHtml(formatLogEntry(cursor, false)));
                ForegroundColorSpan textColor = null;
                switch (level) {
                    case CRITICAL:
                    case ERROR:
                        textColor = red;
                        break;
                    case WARNING:
                        textColor = yellow;
                        break;
                    case NOTICE:
                        textColor = purple;
                        break;
                    case DEBUG:
                        textColor = blue;
                        break;
                }
                if (textColor != null) {
                    attr.setSpan(textColor, start, attr.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    attr.removeSpan(attr.getSpans(0, attr.length(), ParagraphStyle.class));
                }
                sb.append(Html.toHtml((Spanned) (attr.subSequence(0, attr.length()))));
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        String htmlLog = sb.toString();
        // Line breaks emitted by Html.toHtml are removed, so the result is one continuous HTML
        // string.
        htmlLog = htmlLog.replace("\n", "");
        return htmlLog;
    }

	public static int clearOldLogs(ContentResolver resolver)
	{
		// The subquery skips the 1000 newest ids and returns the next one, and all older rows are
		// deleted. With ids 1 to 1500 it returns 500, so rows 1 to 499 go. With 1000 rows or fewer
		// the subquery is NULL and nothing is deleted. Returns the number of deleted rows.
		return resolver.delete(LogProvider.contentUri, "_id < (SELECT _id FROM LOG ORDER BY _id DESC LIMIT 1000, -1);", null);
	}
}
