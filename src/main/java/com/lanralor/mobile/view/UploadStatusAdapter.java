/*
 * Shows one row per upload record from a cursor, turning the record's type, status and key columns
 * into a date line, a description line, a colored status line and an icon or thumbnail.
 * CursorAdapter calls newView to inflate a row and bindView to fill it, and bindView reads labels
 * from the default shared preferences and string resources as it goes. Picture and video rows
 * start a background ThumbnailLoadTask whose bitmap comes back through ImageBinder. Each running
 * task is tracked per ImageView, so a recycled row can cancel it and cancelPendingTasks can stop
 * all of them at once. getPendingDeleteCount scans the whole cursor and then puts it back where it
 * was.
 */
package com.lanralor.mobile.view;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import androidx.cursoradapter.widget.CursorAdapter;

import com.lanralor.mobile.model.LanralorConfig.ConfigKey;
import com.lanralor.mobile.res.DrawableIds;
import com.lanralor.mobile.res.LayoutIds;
import com.lanralor.mobile.res.StringIds;
import com.lanralor.mobile.res.ViewIds;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

public class UploadStatusAdapter extends CursorAdapter implements Filterable {

    /**
     * When false, the check box is hidden on the next bind of each row; setCheckVisible changes it
     * without refreshing rows already bound.
     */
    private boolean checkVisible = false;
    /**
     * These four view fields are overwritten on each bindView call and only point into the row
     * bound last, so they hold no per-row state.
     */
    private CheckedTextView primaryCheck;
    private TextView dateView;
    private TextView detailView;
    private TextView statusView;
    /**
     * Twelve-hour clock with an AM/PM marker in the default locale; SimpleDateFormat is not
     * thread-safe, and it is only used from bindView here.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
    private SharedPreferences prefs;
    private String serviceLabel;
    /**
     * Read once in loadLabels, so a later change to this preference shows only in a new adapter;
     * bindView uses it for rows with no evidence type.
     */
    private String evidenceTypeLabel;
    private final LayoutInflater inflater;
    private Cursor cursor;
    private Context context;
    private ImageBinder imageBinder;
    /**
     * Maps each thumbnail view to the load started for it; the weak reference does not keep the
     * task reachable, so get() may return null once it has been collected.
     */
    private Map<ImageView, WeakReference<ThumbnailLoadTask>> pendingTasks;

    public UploadStatusAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
        this.cursor = cursor;
        this.context = context;
        inflater = LayoutInflater.from(context);
        imageBinder = new ImageBinder();
        pendingTasks = new HashMap<>();
        // prefs is still null here, so loadLabels fetches and caches the default
        // SharedPreferences.
        loadLabels(context);
    }

    private void loadLabels(Context context) {
        if (prefs == null)
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The defaults apply when the key has never been written.
        serviceLabel = prefs.getString(ConfigKey.service_label.toString(), "Service");
        evidenceTypeLabel = prefs.getString(ConfigKey.evidence_type_label.toString(), "Evidence Type");
    }

    /** Cancels the thumbnail load still running for this view, so it cannot set a stale bitmap. */
    private void cancelPendingLoad(ImageView imageView) {
        // A missing entry or an already collected task needs no cancel, and the entry is removed
        // either way so the map stops holding the view.
        WeakReference<ThumbnailLoadTask> pending = pendingTasks.get(imageView);
        if (pending != null) {
            ThumbnailLoadTask prevTask = pending.get();
            if (prevTask != null)
                prevTask.cancel(true);
        }
        pendingTasks.remove(imageView);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the list adds the row itself; bindView fills it
        // afterwards.
        return inflater.inflate(LayoutIds.uploadListItem, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // The work order and survey labels are read on every bind, unlike the cached labels, so
        // they follow preference changes at once.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String workOrderLabel = prefs.getString(ConfigKey.wo_label.toString(), "Work Order");

        // Indices are looked up by name on each bind, so the cursor only needs these column names,
        // not a fixed column order.
        int timestamp = cursor.getColumnIndex("gpsTimestamp");
        int fileType = cursor.getColumnIndex("fileType");
        int workOrderNumberIndex = cursor.getColumnIndex("key2");
        int serviceColumnIndex = cursor.getColumnIndex("key4");
        int evidenceColumnIndex = cursor.getColumnIndex("evidenceType");
        int uploadStatusIdx = cursor.getColumnIndex("uploadStatus");
        int errorMsgIdx = cursor.getColumnIndex("errorMsg");
        int mediaId = cursor.getColumnIndex("recNo");
        int failureCountIdx = cursor.getColumnIndex("failureCount");
        int filePathIdx = cursor.getColumnIndex("filePath");

        // gpsTimestamp is read as milliseconds since the epoch, which is what Date takes.
        Date time = new Date(cursor.getLong(timestamp));
        String typeLabel = cursor.getString(fileType);
        String evidenceTypeString = cursor.getString(evidenceColumnIndex);

        String surveyLabel;
        // A row whose evidence type is "_checkin" gets the check-in string resource in place of
        // the configured survey label.
        if ("_checkin".equals(evidenceTypeString)) {
            surveyLabel = this.context.getResources().getString(StringIds.checkInLabel);
        } else {
            surveyLabel = prefs.getString(ConfigKey.survey_label.toString(), "Survey");
        }

        primaryCheck = view.findViewById(android.R.id.text1);
        if (checkVisible)
            primaryCheck.setVisibility(View.VISIBLE);
        else
            primaryCheck.setVisibility(View.GONE);
        dateView = view.findViewById(android.R.id.text2);
        detailView = view.findViewById(ViewIds.uploadDescription);
        statusView = view.findViewById(ViewIds.uploadStatus);

        // fileType picks the description; for example a survey row with key2 "A1" and key4 "B2"
        // reads "Survey for A1 / B2" under the default label. Any other type, including picture
        // and video, falls to the last branch.
        if ("survey".equals(typeLabel)) {
            dateView.setText(dateFormat.format(time));
            detailView.setText(surveyLabel + " for " + cursor.getString(workOrderNumberIndex) + " / " + cursor.getString(serviceColumnIndex));
        } else if ("completion".equals(typeLabel)) {
            dateView.setText(dateFormat.format(time));
            detailView.setText(cursor.getString(workOrderNumberIndex) + " [" + cursor.getString(evidenceColumnIndex) + "]");
        } else if ("tracking".equals(typeLabel)) {
            dateView.setText(dateFormat.format(time));
            detailView.setText("[GPS]");
        } else if ("checkin".equals(typeLabel)) {
            dateView.setText(dateFormat.format(time));
            detailView.setText(this.context.getResources().getString(StringIds.checkInLabel) + " for " + cursor.getString(workOrderNumberIndex));
        } else if ("workOrder".equals(typeLabel)) {
            dateView.setText(dateFormat.format(time));
            detailView.setText(workOrderLabel + " sync for " + cursor.getString(workOrderNumberIndex));
        } else {
            dateView.setText(dateFormat.format(time));
            // The service part is added only when present, so a row with work order "A1", no
            // service and evidence "Roof" reads "A1 / Roof".
            String detailString = cursor.getString(workOrderNumberIndex) + " / ";
            if (!TextUtils.isEmpty(cursor.getString(serviceColumnIndex)))
                detailString += cursor.getString(serviceColumnIndex) + " / ";
            if (TextUtils.isEmpty(cursor.getString(evidenceColumnIndex))) {
                detailString += "Unknown " + evidenceTypeLabel;
            } else {
                String evidenceStr = cursor.getString(evidenceColumnIndex);
                if (evidenceStr.equals("_checkin")) {
                    detailString += this.context.getResources().getString(StringIds.checkInLabel);
                }
                else
                    detailString += evidenceStr;
            }
            detailView.setText(detailString);
        }

        final String uploadStatus = cursor.getString(uploadStatusIdx);
        boolean isMediaThumbnail = false;

        // PICTURE is the default; only "picture" and "video" rows set isMediaThumbnail, and only
        // those load a thumbnail.
        ThumbnailLoadTask.MediaType type = ThumbnailLoadTask.MediaType.PICTURE;
        if ("picture".equals(typeLabel)) {
            isMediaThumbnail = true;
        }
        if ("video".equals(typeLabel)) {
            type = ThumbnailLoadTask.MediaType.VIDEO;
            isMediaThumbnail = true;
        }
        // The checks run in this order and use contains, so the first matching marker wins; a
        // status holding both UPLOAD_ERROR and UPLOAD_COMPLETE shows as failed. UPLOAD_RUNNING
        // must match exactly, and any other value shows "Upload Pending".
        if (uploadStatus == null) {
            statusView.setTextColor(Color.RED);
            statusView.setText("UNKNOWN UPLOAD STATUS");
        }
        else if (uploadStatus.contains("UPLOAD_ERROR")) {
            statusView.setTextColor(Color.RED);
            statusView.setText("Upload FAILED and will not be attempted again until you select retry.\n"+cursor.getString(errorMsgIdx));
        }
        else if (uploadStatus.contains("UPLOAD_COMPLETE")) {
            statusView.setText("Upload Complete");
            statusView.setTextColor(Color.rgb(0, 153, 0));
        }
        else if (uploadStatus.contains("PENDING_MARK_COMPLETE")) {
            statusView.setText("Upload Pending "+workOrderLabel+" Completion");
            statusView.setTextColor(Color.rgb(33, 90, 196));
        }
        else if (uploadStatus.contains("PENDING_SURVEY_COMPLETE")) {
            statusView.setText("Upload Pending "+surveyLabel+" Completion");
            statusView.setTextColor(Color.rgb(33, 90, 196));
        }
        else if (uploadStatus.contains("PENDING_GROUP_COMPLETE")) {
            statusView.setText("Upload Pending Photo Completion");
            statusView.setTextColor(Color.rgb(33, 90, 196));
        }
        else if (uploadStatus.contains("PENDING_WORKORDER_SYNC")) {
            statusView.setText("Upload Pending "+workOrderLabel+" Sync");
            statusView.setTextColor(Color.rgb(33, 90, 196));
        }
        else if (uploadStatus.equals("UPLOAD_RUNNING")) {
            StringBuilder sb = new StringBuilder();
            sb.append("Uploading");
            // failureCount counts earlier failed tries, so a count of 2 shows "Uploading (attempt
            // 3)" and zero shows just "Uploading".
            int failureCount = cursor.getInt(failureCountIdx);
            if (failureCount > 0) {
                sb.append(" (");
                sb.append("attempt ");
                sb.append((failureCount+1));
                sb.append(")");
            }
            statusView.setText(sb.toString());
            statusView.setTextColor(Color.rgb(33, 90, 196));
        }
        else {
            statusView.setText("Upload Pending");
            statusView.setTextColor(Color.rgb(33, 90, 196));
        }

        ImageView imageView = (ImageView) view.findViewById(ViewIds.uploadThumbnail);
        long imageId = cursor.getLong(mediaId);
        ContentResolver cr = context.getContentResolver();
        Resources resources = context.getResources();
        // A recycled view may still have a load running for its previous row; cancelling it stops
        // a late bitmap from replacing the icon set below.
        if (!isMediaThumbnail) {
            cancelPendingLoad(imageView);
        }
        if (isMediaThumbnail) {
            // The tag holds the row id whose thumbnail this view shows or is loading, so rebinding
            // the same row skips a new load; imageId is boxed to Long for equals.
            if (imageView.getTag()== null || !imageView.getTag().equals(imageId)) {
                if (imageView.getTag()!=null) {
                    cancelPendingLoad(imageView);
                }
                // Clearing the old bitmap first keeps the previous row's picture off screen while
                // the new one loads.
                imageView.setImageBitmap(null);
                ThumbnailLoadTask task = new ThumbnailLoadTask(cr, imageView, imageBinder,
                        type, cursor.getString(filePathIdx));
                // The task is recorded before execute so cancelPendingLoad and cancelPendingTasks
                // can reach it as soon as it runs.
                pendingTasks.put(imageView, new WeakReference<ThumbnailLoadTask>(task));
                try {
                    task.execute(imageId);
                }
                catch(RejectedExecutionException e) {
                    // The executor queue is full, so this thumbnail is skipped
                    pendingTasks.remove(imageView);
                }
                imageView.setTag(imageId);
            }
        } else if ("survey".equals(typeLabel)) {
            // Non-media rows clear the tag, so if this view is later bound to a media row the null
            // tag forces a load.
            imageView.setImageDrawable(resources.getDrawable(DrawableIds.surveyIcon));
            imageView.setTag(null);
        }
        else if (!isMediaThumbnail) {
            imageView.setImageDrawable(resources.getDrawable(DrawableIds.uploadItemIcon));
            imageView.setTag(null);
        }
        else { // blank out views without a thumbnail.
            imageView.setImageDrawable(null);
            imageView.setTag(null);
        }
    }

    /**
     * Receives the finished thumbnail for a view; a null bitmap leaves the view as bindView
     * cleared it.
     */
    private class ImageBinder implements ThumbnailCallback {
        @Override
        public void onThumbnailLoaded(Bitmap bitmap, ImageView view) {
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Returns how many tasks were still reachable and not yet cancelled; entries stay in the map,
     * and a second call returns zero for the tasks this call cancelled.
     */
    public int cancelPendingTasks() {
        int activeTasks = 0;
        for (Map.Entry<ImageView, WeakReference<ThumbnailLoadTask>> entry : pendingTasks.entrySet()) {
            ThumbnailLoadTask task = entry.getValue().get();
            if (task != null && !task.isCancelled()) {
                task.cancel(true);
                ++activeTasks;
            }
        }
        return activeTasks;
    }

    /**
     * Returns how many rows are completed uploads, the rows a purge without ids deletes. The
     * cursor is left where it was.
     */
    public int getPendingDeleteCount() {
        int pendingDeletes = 0;
        Cursor cursor = getCursor();
        if (cursor != null) {
            int position = cursor.getPosition();
            int uploadStatusIdx = cursor.getColumnIndex("uploadStatus");
            // Position -1 puts the cursor before the first row so moveToNext visits each row; the
            // match is exact equality, unlike the contains checks in bindView.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                if ("UPLOAD_COMPLETE".equals(cursor.getString(uploadStatusIdx)))
                    ++pendingDeletes;
            }
            cursor.moveToPosition(position);
        }
        return pendingDeletes;
    }

    /**
     * Takes effect when rows are next bound; no change notice is sent here.
     */
    public void setCheckVisible(boolean shouldShow) {
        checkVisible = shouldShow;
    }
}
