/*
 * Lists work orders from a cursor in a RecyclerView, either flat or under collapsible group
 * headers whose summaries come from setWorkOrders. expandedOffsets maps each header's list
 * position to the cursor position of its group's first row; toCursorPosition uses it to turn a
 * list position into a cursor row, and setGroupExpanded shifts the later headers when a group
 * opens or closes. getItemCount and getItemViewType read the same map and the expanded flags, so
 * all of them must change together. swapCursor must supply the expected columns before rows bind,
 * and a click on an item row reports that row's _id through OnWorkOrderClickListener.
 */
package com.lanralor.mobile.view;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanralor.mobile.res.DrawableIds;
import com.lanralor.mobile.res.LayoutIds;
import com.lanralor.mobile.res.ViewIds;
import com.lanralor.mobile.util.EvidenceTypeMapper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class WorkOrderAdapter extends RecyclerView.Adapter<WorkOrderAdapter.WorkOrderViewHolder> {

    /**
     * Owned by the caller; swapCursor replaces it without closing the old one.
     */
    Cursor cursor;

    /**
     * Keyed by the cursor position of each group's first row; expandedOffsets stores that same key
     * as its value, and setGroupExpanded reads it back as groupKey.
     */
    SparseArray<WorkOrderSummary> workOrders;
    /**
     * Header list position to first cursor row of its group, with keys kept in ascending order;
     * null means no grouping, and list positions are then cursor positions.
     */
    SparseIntArray expandedOffsets;
    // regular work order columns
    private int idColumn;
    private int workOrderNumberColumn;
    private int clientCodeColumn;
    private int address1Column;
    private int cityColumn;
    private int stateColumn;
    private int zipColumn;
    private int serviceSearchColumn;
    private int dueDateColumn;
    private int startDateColumn;
    private int fieldStatusColumn;
    /**
     * Short date and time in the default locale, used for the due and start dates.
     */
    private DateFormat dateFormat;
    private CompletionListener groupListener;
    private OnWorkOrderClickListener workOrderClickListener;
    private Rect itemPadding;

    public WorkOrderAdapter() {
        dateFormat = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT);
    }

    @Override
    public void onBindViewHolder(final WorkOrderViewHolder holder, int position) {
        if (getItemViewType(position) == ViewIds.workOrderItem) {
            // Without a cursor, or when the mapped row cannot be reached, the holder keeps
            // whatever text it showed before it was recycled.
            if (cursor != null && cursor.moveToPosition(toCursorPosition(position))) {
                holder.workOrderNumberView.setText(cursor.getString(workOrderNumberColumn));
                if (!cursor.isNull(clientCodeColumn)) {
                    holder.clientCodeView.setText(cursor.getString(clientCodeColumn));
                    holder.clientCodeView.setVisibility(View.VISIBLE);
                } else {
                    holder.clientCodeView.setText("");
                    holder.clientCodeView.setVisibility(View.GONE);
                }
                // Color and weight change only for a non-empty status; an empty status just hides
                // the view below.
                String status = cursor.getString(fieldStatusColumn);
                // "new", "updated", "in process"
                if (!TextUtils.isEmpty(status)) {
                    // "updated" shows in red, "new" in bold blue, and any other status in plain
                    // blue.
                    if (status.equals("in process")) {
                        holder.statusView.setTextColor(Color.parseColor("#006BDD"));
                        holder.statusView.setTypeface(null, Typeface.NORMAL);
                    } else if (status.equals("updated")) {
                        holder.statusView.setTextColor(Color.RED);
                        holder.statusView.setTypeface(null, Typeface.NORMAL);
                    } else if (status.equals("new")) {
                        holder.statusView.setTypeface(null, Typeface.BOLD);
                        holder.statusView.setTextColor(Color.parseColor("#006BDD"));
                    } else {
                        holder.statusView.setTextColor(Color.parseColor("#006BDD"));
                        holder.statusView.setTypeface(null, Typeface.NORMAL);
                    }
                }

                if (!TextUtils.isEmpty(status)) {
                    holder.statusView.setText(EvidenceTypeMapper.getLabel(status));
                    holder.statusView.setVisibility(View.VISIBLE);
                } else {
                    holder.statusView.setVisibility(View.GONE);
                }

                // String.valueOf turns a null address1 into "null" instead of throwing, and append
                // does the same for the other parts.
                StringBuilder sb = new StringBuilder(String.valueOf(cursor.getString(address1Column)));
                sb.append(", ").append(cursor.getString(cityColumn)).append(" ").
                        append(cursor.getString(stateColumn)).append(" ").append(cursor.getString(zipColumn));
                holder.addressView.setText(sb);
                holder.servicesView.setText(cursor.getString(serviceSearchColumn));
                // Dates are stored in seconds and scaled to milliseconds, so a stored 90 becomes
                // 90000; a stored 0 hides the due date, and a due time already past shows in red.
                long dueDate = cursor.getLong(dueDateColumn) * 1000L;
                long now = System.currentTimeMillis();
                if (dueDate != 0l) {
                    String dateString = dateFormat.format(new Date(dueDate));
                    if (now - dueDate > 0l) {
                        holder.dueDateView.setTextColor(Color.parseColor("#FF0000"));
                    } else {
                        holder.dueDateView.setTextColor(Color.parseColor("#666666"));
                    }
                    holder.dueDateView.setText("Due: " + dateString);
                    holder.dueDateView.setVisibility(View.VISIBLE);
                } else {
                    holder.dueDateView.setText("");
                    holder.dueDateView.setVisibility(View.GONE);
                }

                // A start time that is now or past, including a stored 0, hides the line, so it
                // only shows for work orders that cannot start yet.
                long startDate = cursor.getLong(startDateColumn) * 1000l;
                if (now - startDate >= 0) {
                    holder.startDateView.setText("");
                    holder.startDateView.setVisibility(View.GONE);
                } else {
                    String dateString = dateFormat.format(new Date(startDate));
                    holder.startDateView.setText("Start On or After: " + dateString);
                    holder.startDateView.setVisibility(View.VISIBLE);
                }
            }
            // The position is read at click time, not bind time, because expanding or collapsing a
            // group moves rows without rebinding them.
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (workOrderClickListener != null) {
                        workOrderClickListener.onWorkOrderClick(getItemId(holder.getAdapterPosition()));
                    }
                }
            });
        } else if (getItemViewType(position) == ViewIds.workOrderGroup) {
            // onCreateViewHolder builds a HeaderViewHolder for this view type, so the cast holds.
            final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            final WorkOrderSummary summary = workOrders.get(expandedOffsets.get(position));
            headerHolder.title.setText(summary.name);
            if (summary.interesting)
                headerHolder.title.setTypeface(null, Typeface.BOLD);
            else
                headerHolder.title.setTypeface(null, Typeface.NORMAL);

            initItemPadding(headerHolder.title.getContext());
            // Index 2 of getCompoundDrawables is the right-hand drawable; a rebound header reuses
            // its counter and only changes the text.
            CounterDrawable counter = (CounterDrawable) headerHolder.title.getCompoundDrawables()[2];
            if (counter == null) {
                counter = new CounterDrawable(String.valueOf(summary.count), false,
                        headerHolder.title.getResources());
                counter.setBounds(itemPadding);
            } else {
                counter.setText(String.valueOf(summary.count));
            }
            headerHolder.title.setCompoundDrawablesWithIntrinsicBounds(null, null, counter, null);
            if (summary.expanded)
                headerHolder.arrowIcon.setImageResource(DrawableIds.groupExpandedIcon);
            else
                headerHolder.arrowIcon.setImageResource(DrawableIds.groupCollapsedIcon);

            headerHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Read at click time, since expanding earlier groups may have moved this
                    // header.
                    int position = headerHolder.getAdapterPosition();
                    if (summary.expanded) {
                        headerHolder.arrowIcon.setImageResource(DrawableIds.groupCollapsedIcon);
                        collapseGroup(position);
                    } else {
                        headerHolder.arrowIcon.setImageResource(DrawableIds.groupExpandedIcon);
                        expandGroup(position);
                    }
                }
            });
        }
    }

    private void collapseGroup(int i) {
        setGroupExpanded(i, false);
    }

    private void expandGroup(int i) {
        setGroupExpanded(i, true);
    }

    /**
     * Example: groups keyed 0 with 3 rows and 3 with 2 rows start collapsed as {0→0, 1→3}.
     * Expanding position 0 finds the next header's value 3, so sizeDelta is 3 - 0 = 3; the second
     * header moves to position 4, giving {0→0, 4→3}, and list rows 1 to 3 are inserted. Collapsing
     * subtracts the same delta.
     */
    private void setGroupExpanded(int i, boolean expanded) {
        Integer groupKey = expandedOffsets.get(i);
        int start = expandedOffsets.indexOfKey(i) + 1;
        int end;
        // The last group has no next header, so its rows run to the end of the cursor, or to the
        // sum of all group counts when no cursor is set.
        if (start >= expandedOffsets.size() && cursor != null) {
            end = cursor.getCount();
        } else if (start >= expandedOffsets.size()) {
            end = 0;
            for (int j = 0; j < workOrders.size(); j++) {
                end += workOrders.valueAt(j).count;
            }
        } else {
            end = expandedOffsets.valueAt(start);
        }
        int sizeDelta = end - groupKey;
        start = expandedOffsets.indexOfKey(i) + 1;
        // Headers up to and including i keep their keys; only the headers after it shift by
        // sizeDelta.
        SparseIntArray newOffsets = new SparseIntArray();
        for (int j = 0; j < start; j++) {
            newOffsets.put(expandedOffsets.keyAt(j), expandedOffsets.valueAt(j));
        }
        for (int j = start; j < expandedOffsets.size(); j++) {
            int key = expandedOffsets.keyAt(j);
            int newKey;
            if (expanded) {
                newKey = key + sizeDelta;
            } else {
                newKey = key - sizeDelta;
            }
            newOffsets.put(newKey, expandedOffsets.get(key));
        }
        expandedOffsets = newOffsets;
        WorkOrderSummary summary = workOrders.get(groupKey);
        summary.expanded = expanded;
        workOrders.put(groupKey, summary);
        // The listener is told before the adapter sends its change notice.
        if (groupListener != null)
            groupListener.onFinished();
        // Rows are inserted or removed right after the header at i; the header is not rebound
        // here, so its arrow is set by the click handler.
        if (expanded)
            notifyItemRangeInserted(i + 1, sizeDelta);
        else
            notifyItemRangeRemoved(i + 1, sizeDelta);
    }

    /**
     * Example with {0→0, 4→3}: list position 2 lies after header 0, giving 0 + 2 - 1 = 1, and
     * position 5 lies after header 4, giving 3 + 5 - 5 = 3. A header position itself maps to the
     * last row of the group before it.
     */
    private int toCursorPosition(int listPosition) {
        int cursorPosition = expandedOffsets == null ? listPosition : 0;
        if (expandedOffsets != null) {
            for (int i = 0; i < expandedOffsets.size(); i++) {
                int offset = expandedOffsets.keyAt(i);
                Integer cursorOffset = expandedOffsets.valueAt(i);
                // the last header before listPosition owns the row; its rows start right after it
                if (cursorOffset != null && listPosition > offset) {
                    cursorPosition = expandedOffsets.valueAt(i) + listPosition - ++offset;
                }
            }
        }
        return cursorPosition;
    }

    public void setGroupListener(CompletionListener listener) {
        groupListener = listener;
    }

    /**
     * Returns the live array, so callers see the current expanded flags.
     */
    public SparseArray<WorkOrderSummary> getWorkOrders() {
        return workOrders;
    }

    /**
     * The expanded flag of each passed summary is cleared in place and the groups are laid out
     * collapsed at positions 0 to n-1; groups that were expanded are then reopened one by one,
     * looking each header up by value because earlier expansions move later headers. If no cursor
     * is set yet, the last group's size falls back to the sum of counts.
     */
    public void setWorkOrders(SparseArray<WorkOrderSummary> workOrders) {
        this.workOrders = workOrders;
        if (workOrders != null) {
            expandedOffsets = new SparseIntArray();
            ArrayList<Integer> overwrites = new ArrayList<>();
            for (int i = 0; i < workOrders.size(); i++) {
                WorkOrderSummary temp = workOrders.valueAt(i);
                if (temp.expanded) {
                    temp.expanded = false;
                    overwrites.add(workOrders.keyAt(i));
                }
                expandedOffsets.put(i, workOrders.keyAt(i));
            }
            // re-expand the groups that were expanded before
            for (Integer keyValue : overwrites) {
                int expandablePosition = expandedOffsets.indexOfValue(keyValue);
                if (expandablePosition >= 0)
                    expandGroup(expandedOffsets.keyAt(expandablePosition));
            }
        } else {
            expandedOffsets = null;
        }
        notifyDataSetChanged();
    }

    public void setOnWorkOrderClickListener(OnWorkOrderClickListener listener) {
        workOrderClickListener = listener;
    }

    /**
     * Columns are resolved once by name, and a missing one becomes an IllegalStateException; a
     * null cursor is stored without notifying or resetting the indexes.
     */
    public void swapCursor(Cursor newCursor) {
        this.cursor = newCursor;
        if (cursor != null) {
            try {
                idColumn = cursor.getColumnIndexOrThrow("_id");
                workOrderNumberColumn = cursor.getColumnIndexOrThrow("workOrderNumber");
                clientCodeColumn = cursor.getColumnIndexOrThrow("clientCode");
                address1Column = cursor.getColumnIndexOrThrow("address1");
                cityColumn = cursor.getColumnIndexOrThrow("city");
                stateColumn = cursor.getColumnIndexOrThrow("state");
                zipColumn = cursor.getColumnIndexOrThrow("zip");
                serviceSearchColumn = cursor.getColumnIndexOrThrow("serviceSearch");
                dueDateColumn = cursor.getColumnIndexOrThrow("dueDate");
                startDateColumn = cursor.getColumnIndexOrThrow("startDate");
                fieldStatusColumn = cursor.getColumnIndexOrThrow("fieldStatus");
            } catch (IllegalArgumentException e) {
                throw new IllegalStateException("This adapter is for a WorkOrderProvider cursor.");
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        // Example: two groups with 3 and 2 rows, only the first expanded, give 2 headers + 3 rows
        // = 5; without summaries the count is the cursor's row count.
        int result = 0;
        if (workOrders != null) {
            for (int i = 0; i < workOrders.size(); i++) {
                WorkOrderSummary summary = workOrders.valueAt(i);
                if (summary.expanded)
                    result += summary.count;
            }
            result += workOrders.size();
        } else if (cursor != null) {
            result += cursor.getCount();
        }
        return result;
    }

    @Override
    public long getItemId(int position) {
        // Headers, a closed cursor and rows that cannot be reached all report -1.
        long result = -1;
        if (getItemViewType(position) == ViewIds.workOrderItem && cursor != null && !cursor.isClosed()) {
            if (cursor.moveToPosition(toCursorPosition(position))) {
                result = cursor.getLong(idColumn);
            }
        }
        return result;
    }

    @Override
    public int getItemViewType(int position) {
        // View types are the layout view ids; a position is a header only when it is a key in
        // expandedOffsets.
        return expandedOffsets != null && expandedOffsets.indexOfKey(position) >= 0 ? ViewIds.workOrderGroup : ViewIds.workOrderItem;
    }

    @Override
    public WorkOrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Only the two types from getItemViewType are handled; any other type returns null.
        WorkOrderViewHolder result = null;
        if (viewType == ViewIds.workOrderGroup) {
            View v = inflater.inflate(LayoutIds.workOrderGroupItem, parent, false);
            final HeaderViewHolder holder = new HeaderViewHolder(v);
            result = holder;
            holder.title = (TextView) v.findViewById(ViewIds.groupTitle);
            holder.arrowIcon = (ImageView) v.findViewById(ViewIds.groupArrow);
            result.rootView = v;
        } else if (viewType == ViewIds.workOrderItem) {
            // inflate an element for the work order
            View v = inflater.inflate(LayoutIds.workOrderListItem, parent, false);
            // The click listener is set on each bind, so none is attached at creation.
            v.setOnClickListener(null);
            result = new WorkOrderViewHolder(v);
            result.rootView = v;
            result.workOrderNumberView = v.findViewById(ViewIds.workOrderNumber);
            result.clientCodeView = (TextView) v.findViewById(ViewIds.clientCode);
            result.statusView = (TextView) v.findViewById(ViewIds.fieldStatus);
            result.addressView = (TextView) v.findViewById(ViewIds.address);
            result.servicesView = (TextView) v.findViewById(ViewIds.services);
            result.dueDateView = (TextView) v.findViewById(ViewIds.dueDate);
            result.startDateView = (TextView) v.findViewById(ViewIds.startDate);
        }
        return result;
    }

    /**
     * Computed once on the first header bind and then reused; sp values scale with the font
     * setting, so at a scaled density of 2 the rect is (20, 0, 120, 40) pixels.
     */
    private void initItemPadding(Context context) {
        if (itemPadding == null) {
            Resources res = context.getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            float left = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, dm);
            float top = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 0, dm);
            float right = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 60, dm);
            float bottom = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, dm);
            itemPadding = new Rect(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
        }
    }

    /**
     * Fields are filled in onCreateViewHolder; a header holder only sets rootView plus its own
     * title and arrow.
     */
    public class WorkOrderViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        TextView workOrderNumberView, clientCodeView, statusView, addressView, servicesView, dueDateView, startDateView;

        public WorkOrderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class HeaderViewHolder extends WorkOrderViewHolder {
        TextView title;
        ImageView arrowIcon;

        public HeaderViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Receives the _id of the clicked row, or -1 when getItemId cannot read it.
     */
    public interface OnWorkOrderClickListener {
        void onWorkOrderClick(long workOrderId);
    }
}
