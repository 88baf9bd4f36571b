/*
 * Binds the rows of a Cursor of ID badges to RecyclerView items, rebuilding an IdBadge from each
 * row to show its number, validation status, dates, thumbnail and a colored action icon. Positions
 * can be hidden: getItemViewType returns 1 for them, onCreateViewHolder gives them an empty View,
 * and onBindViewHolder binds only type 0. The valid and invalid id lists and the map of validation
 * tasks come from setters and must be set before items bind. swapCursor replaces the data and
 * clears all hidden positions.
 */
package com.lanralor.mobile.fragment;

import android.content.ContentValues;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.workorders.sync.BadgeValidationTask;

import com.lanralor.customer.model.IdBadge;
import com.lanralor.mobile.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public class IdBadgeAdapter extends
        RecyclerView.Adapter<IdBadgeAdapter.BadgeViewHolder> {

    public class BadgeViewHolder extends RecyclerView.ViewHolder {
        ImageView actionView;
        TextView dateView;
        /**
         * The layout's original date colors, captured at creation so each bind can undo the red
         * used for expired badges.
         */
        ColorStateList dateColors;
        ImageView thumbnailView;
        TextView titleView;
        TextView statusView;
        TextView extraView;
        View rootView;
        public BadgeViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface BadgeActionListener {
        void onItemClick(int position);
        void onItemAction(int action, int position);
    }

    private Cursor cursor;
    private BadgeActionListener actionListener;
    private ArrayList<String> invalidIds;
    private ArrayList<String> validIds;
    /**
     * Keyed by badge row id; a reference whose task has been collected makes the badge show as
     * OFFLINE.
     */
    private HashMap<String, WeakReference<BadgeValidationTask>> validationTasks;
    /**
     * 12-hour clock with an AM/PM marker.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.ENGLISH);
    private HashSet<Integer> hiddenPositions;
    /**
     * Added to each creation date before formatting; while it is zero, no creation date is shown.
     */
    private long timeOffset;

    public final HashSet<Integer> getHiddenPositions() {
        // Returns a copy, so callers cannot change the adapter's set; empty when nothing is
        // hidden.
        return hiddenPositions == null ? new HashSet<Integer>() : new HashSet<Integer>(hiddenPositions);
    }

    public void hidePosition(int position) {
        if (null == hiddenPositions) {
            hiddenPositions = new HashSet<>();
        }
        hiddenPositions.add(position);
        // Notifying the change makes RecyclerView ask for the view type again, so the item is
        // rebound as the empty type 1 view.
        notifyItemChanged(position);
    }

    @Override
    public void onBindViewHolder(final BadgeViewHolder holder, final int position) {
        if (cursor != null && !cursor.isClosed() && holder.getItemViewType() == 0) {
            // The cursor is moved for this row and restored at the end, so other readers keep
            // their position.
            int oldPos = cursor.getPosition();

            cursor.moveToPosition(position);

            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, values);

            final IdBadge idBadge = IdBadge.fromContentValues(values, holder.rootView.getContext());


            // A running task shows RUNNING, a task that exists but is not running keeps the state
            // from the row, and a collected task shows OFFLINE.
            if (validationTasks.containsKey(idBadge.getRowId())) {
                BadgeValidationTask bvt = validationTasks.get(idBadge.getRowId()).get();

                if (bvt != null) {
                    if (bvt.getStatus().equals(AsyncTask.Status.RUNNING)) {
                        idBadge.setValidationState(IdBadge.ValidationState.RUNNING);
                    }
                } else {
                    idBadge.setValidationState(IdBadge.ValidationState.OFFLINE);
                }

            }

            final Resources resources = holder.statusView.getResources();

            // Every other state shows the first name in the status line and the surname in the
            // extra line.
            switch (idBadge.getValidationState()) {
                case INVALID:
                    holder.statusView.setText(resources.getString(R.string.validation_status) +": " + resources.getString(R.string.invalid).toLowerCase(Locale.ENGLISH));
                    holder.statusView.setTextColor(Color.RED);
                    holder.extraView.setVisibility(View.GONE);
                    break;
                case RUNNING:
                    holder.statusView.setText(resources.getString(R.string.validating));
                    holder.statusView.setTextColor(resources.getColor(android.R.color.secondary_text_light));
                    holder.extraView.setVisibility(View.GONE);
                    break;
                case OFFLINE:
                    holder.statusView.setText(resources.getString(R.string.validation_status) +": " + resources.getString(R.string.offline).toLowerCase(Locale.ENGLISH));
                    holder.statusView.setTextColor(resources.getColor(android.R.color.secondary_text_light));
                    holder.extraView.setVisibility(View.GONE);
                    break;
                default:
                    holder.statusView.setText(idBadge.getFirstName());
                    holder.extraView.setVisibility(View.VISIBLE);
                    holder.extraView.setText(idBadge.getSurname());
                    holder.statusView
                            .setTextColor(resources.getColor(android.R.color.secondary_text_light));
                    break;
            }

            // Holders are reused, so text and color are reset first; otherwise a previous badge's
            // date or red color would remain.
            holder.dateView.setText(null);
            holder.dateView.setTextColor(holder.dateColors);
            // A creation time of 1000 ms with an offset of 3600000 is formatted as 3601000 ms.
            if (idBadge.getCreationDate() != null && timeOffset != 0) {
                holder.dateView.setText(resources.getString(R.string.created) +": " + dateFormat.format(new Date(idBadge.getCreationDate() + timeOffset)));
                holder.dateView.setVisibility(View.VISIBLE);
            }
            if (idBadge.getPhotoPath() != null) {
                holder.thumbnailView.setImageBitmap(idBadge.loadScaledPhoto(64));
            } else {
                holder.thumbnailView.setImageResource(R.drawable.id_badge_placeholder);
            }
            holder.actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is captured when the item is bound; action 0 is the only action
                    // this adapter sends.
                    actionListener.onItemAction(0, position);
                }
            });

            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onItemClick(position);
                }
            });

            holder.titleView.setText(idBadge.getIdNumber().toUpperCase(Locale.ENGLISH));

            // Runs after the creation date, so an expiry date replaces it in the same view; a past
            // expiry turns the text red.
            if (idBadge.getExpires() != null && idBadge.getExpires() > 0) {
                if (idBadge.getExpires() < System.currentTimeMillis()) {
                    holder.dateView.setTextColor(Color.RED);
                }
                holder.dateView.setText(idBadge.getExpiresText());
                holder.dateView.setVisibility(View.VISIBLE);
            }

            if (invalidIds.contains(idBadge.getRowId())) {
                // The filter multiplies by the first color and adds the second; invalid is checked
                // first, so an id in both lists shows red.
                holder.actionView.setColorFilter(new LightingColorFilter(Color.RED, Color.parseColor("#770000")));
            } else if (validIds.contains(idBadge.getRowId())) {
                holder.actionView.setColorFilter(new LightingColorFilter(Color.GREEN, Color.parseColor("#007700")));
            } else {
                holder.actionView.setColorFilter(null);
            }

            cursor.moveToPosition(oldPos);
        }
    }

    @Override
    public BadgeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Hidden positions (type 1) keep this bare placeholder view.
        BadgeViewHolder holder = new BadgeViewHolder(new View(parent.getContext()));

        if (viewType == 0) {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.id_badge_item, parent, false);

                holder = new BadgeViewHolder(itemView);
                holder.rootView = itemView;
                holder.thumbnailView = (ImageView) itemView
                        .findViewById(R.id.badge_thumbnail);
                holder.titleView = (TextView) itemView
                        .findViewById(R.id.badge_title);
                holder.statusView = (TextView) itemView
                        .findViewById(R.id.badge_status);
                holder.extraView = (TextView) itemView
                        .findViewById(R.id.badge_extra);
                holder.dateView = (TextView) itemView
                        .findViewById(R.id.badge_date);
                holder.dateColors = holder.dateView.getTextColors();
                holder.actionView = (ImageView) itemView
                        .findViewById(R.id.badge_action);
        }
        return holder;
    }

    public void setTimeOffset(long timeOffset) {
        this.timeOffset = timeOffset;
    }

    public void setActionListener(BadgeActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setInvalidIds(ArrayList<String> invalidIds) {
        this.invalidIds = invalidIds;
    }

    public void setValidIds(ArrayList<String> validIds) {
        this.validIds = validIds;
    }

    public void setValidationTasks(HashMap<String, WeakReference<BadgeValidationTask>> validationTasks) {
        this.validationTasks = validationTasks;
    }

    public void unhidePosition(int position) {
        if (hiddenPositions != null) {
            if (hiddenPositions.contains(position)) {
                // Unhiding a position that is not hidden throws, but only when some position has
                // been hidden since the last swapCursor.
                hiddenPositions.remove(position);
                notifyItemChanged(position);
            } else {
                throw new IllegalStateException("Item at " + position + " is not hidden");
            }
        }
    }

    public void swapCursor(Cursor cursor) {
        // Hidden positions refer to rows of the old cursor, so they are dropped with it.
        hiddenPositions = null;
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null or closed cursor gives an empty list.
        return cursor != null && !cursor.isClosed() ? cursor.getCount() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 marks a hidden position, type 0 a normal badge row.
        return hiddenPositions != null && hiddenPositions.contains(position) ? 1 : 0;
    }
}
