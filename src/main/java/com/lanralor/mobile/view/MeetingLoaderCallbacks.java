/*
 * Loads all meetings from MeetingProvider through a CursorLoader and hands each result to a
 * CursorAdapter. setCursorAdapter must be called before the first result or reset arrives, because
 * both callbacks throw when the adapter is unset.
 */
package com.lanralor.mobile.view;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.CursorAdapter;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.lanralor.customer.model.MeetingProvider;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class MeetingLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
    private final Context context;
    private CursorAdapter cursorAdapter;

    public MeetingLoaderCallbacks(@NotNull Context c) {
        Intrinsics.checkNotNullParameter(c, "c");
        this.context = c;
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = MeetingProvider.contentUri;
        String[] projection = {
            "meetingId",
            "startDate",
            "title",
            "meetingDescription",
            "_id",
            "endDate" };
        // id and args are ignored and no selection is applied, so every meeting is returned,
        // ordered by start time so adapter rows group by day. MeetingCursorAdapter reads these
        // columns by index, so their order here must not change.
        return  new CursorLoader(context, uri, projection, null, null, "startDate ASC");
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        Intrinsics.checkNotNullParameter(loader, "loader");
        // A null result is only logged, and the adapter keeps the cursor it already had.
        if (data == null) {
            Log.e(MeetingLoaderCallbacks.class.getSimpleName(), "onLoadFinished cursor is null");
        } else {
            CursorAdapter adapter = this.cursorAdapter;
            if (adapter == null) {
                Intrinsics.throwUninitializedPropertyAccessException("cursorAdapter");
            }

            // swapCursor hands back the previous cursor without closing it, so it is closed here.
            Cursor old = adapter.swapCursor(data);
            if (old != null) {
                old.close();
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        Intrinsics.checkNotNullParameter(loader, "loader");
        CursorAdapter adapter = this.cursorAdapter;
        if (adapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cursorAdapter");
        }

        // Detaches the cursor the loader is about to invalidate, leaving the adapter empty.
        Cursor old = adapter.swapCursor(null);
        if (old != null) {
            old.close();
        }
    }

    public final void setCursorAdapter(@NotNull CursorAdapter cursorAdapter) {
        Intrinsics.checkNotNullParameter(cursorAdapter, "cursorAdapter");
        this.cursorAdapter = cursorAdapter;
    }
}
