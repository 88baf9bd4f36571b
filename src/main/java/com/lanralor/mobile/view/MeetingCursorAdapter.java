/*
 * Renders one meeting row per cursor row, showing title, description, start and end times and a
 * day header. The cursor must follow the column order of MeetingLoaderCallbacks' projection: 1 is
 * start, 2 is title, 3 is description and 5 is end, with times as ISO 8601 strings with an offset.
 * newView inflates each row and bindView fills it. bindView also reads the previous row's start to
 * decide whether this row begins a new day, which groups correctly only when rows arrive in the
 * "startDate ASC" order that loader requests.
 */
package com.lanralor.mobile.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lanralor.mobile.res.LayoutIds;
import com.lanralor.mobile.res.ViewIds;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class MeetingCursorAdapter
        extends CursorAdapter
        implements Filterable {

    /**
     * Kept only to build the inflater.
     */
    private final Context context;
    @NonNull
    private final LayoutInflater inflater;

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView titleLabel = view == null ? null : (TextView) view.findViewById(ViewIds.meetingTitle);
        TextView subtitleLabel = view == null ? null : (TextView) view.findViewById(ViewIds.meetingStartTime);
        TextView descriptionLabel = view == null ? null : (TextView) view.findViewById(ViewIds.meetingDescription);
        TextView endTimeLabel = view == null ? null : (TextView) view.findViewById(ViewIds.meetingEndTime);
        TextView dayLabel = view == null ? null : (TextView) view.findViewById(ViewIds.meetingDay);
        if (titleLabel != null) titleLabel.setText(cursor == null ? null : cursor.getString(2));
        if (descriptionLabel != null) descriptionLabel.setText(cursor == null ? null : cursor.getString(3));
        String end = cursor == null ? null : cursor.getString(5);
        String start = cursor == null ? null : cursor.getString(1);
        Integer position = (cursor == null ? null : cursor.getPosition());
        // A null cursor makes this check throw, so binding requires a cursor even though the lines
        // above tolerate null.
        Intrinsics.checkNotNull(position);
        String prev = null;
        // Row 0 has no predecessor, so prev stays null and the first row always shows its day
        // header.
        if(position > 0) {
            boolean bahProjects = cursor.moveToPrevious();
            if (bahProjects) {
                prev = cursor.getString(1);
                // Moves back to the row being bound so the cursor's position is unchanged when
                // bindView returns. If moveToPrevious fails, the cursor has not moved and prev
                // stays null.
                cursor.moveToNext();
            }
        }

        // ISO8601 timestamps with a time zone offset
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ", Locale.US);
        // timeFormat and dayFormat use the device's default locale and time zone, so an input of
        // 14:05+00:00 prints as 2:05 PM only on a device set to UTC.
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a");

        SimpleDateFormat dayFormat = new SimpleDateFormat("EEE, d MMM yyyy");

        Date date;
        Date endDate;
        try {
            String stringDate_us = start;
            Intrinsics.checkNotNull(stringDate_us);
            // Either parse throws ParseException on text that doesn't fit the pattern, skipping
            // every label update below.
            date = iso8601Format.parse(stringDate_us);
            String endDate_us = end;
            Intrinsics.checkNotNull(endDate_us);
            endDate = iso8601Format.parse(endDate_us);
            if (subtitleLabel != null) {
                Intrinsics.checkNotNull(date);
                subtitleLabel.setText(timeFormat.format(date));
            }
            if (endTimeLabel != null) {
                Intrinsics.checkNotNull(endDate);
                endTimeLabel.setText(timeFormat.format(endDate));
            }

            if (prev != null) {
                Date prevDate = iso8601Format.parse(prev);
                Intrinsics.checkNotNull(prevDate);
                String prevFormatedStartDate = dayFormat.format(prevDate);
                String formatedStartDate = dayFormat.format(date);
                // Days are compared as formatted strings, not instants, so meetings at 09:00 and
                // 17:00 on the same local day share one header and the later row's label is
                // hidden.
                if (!Intrinsics.areEqual(prevFormatedStartDate, formatedStartDate)){
                    if (dayLabel != null) dayLabel.setVisibility(View.VISIBLE);
                    if (dayLabel != null) dayLabel.setText(formatedStartDate);
                }
                else{
                    if (dayLabel != null) dayLabel.setVisibility(View.GONE);
                }
            }else {
                // Reached for the first row or when the previous row could not be read.
                if (dayLabel != null) dayLabel.setVisibility(View.VISIBLE);
                if (dayLabel != null) dayLabel.setText(dayFormat.format(date));
            }
        } catch (ParseException e) {
            // On a parse failure the time and day labels keep whatever text and visibility they
            // already had.
            e.printStackTrace();
        }
    }

    public MeetingCursorAdapter(@NotNull Context context, Cursor cursor) {
        // Flags of 0 register no content observer, so new data reaches this adapter only through
        // swapCursor, as MeetingLoaderCallbacks does.
        super(context, cursor, 0);
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        LayoutInflater layoutInflater = LayoutInflater.from(this.context);
        Intrinsics.checkNotNullExpressionValue(layoutInflater, "from(mContext)");
        this.inflater = layoutInflater;
    }

    @Override
    public View newView(Context context, Cursor cursor, @NotNull ViewGroup parent) {
        // attachToRoot is false because the list attaches the row itself, while parent still
        // supplies layout params.
        View view = this.inflater.inflate(LayoutIds.meetingListItem, parent, false);
        Intrinsics.checkNotNullExpressionValue(view, "mInflater.inflate(R.layo…list_item, parent, false)");
        return view;
    }
}
