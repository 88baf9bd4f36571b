/*
 * Lists the notes of one work order in a RecyclerView and opens the pager for a tapped note. The
 * work-order fields come from the arguments in onCreateView. loadNotes, run there and again in
 * every onResume, creates or reloads the shared NoteCache and binds its note list to the adapter.
 * Each row shows the last editor, update date and body, bold and coloured while unread. Tapping a
 * row marks its note read through NoteProvider before starting NotePagerActivity.
 */
package com.lanralor.mobile.fragment;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanralor.customer.model.Note;
import com.lanralor.customer.model.NoteProvider;
import com.lanralor.mobile.NoteCache;
import com.lanralor.mobile.NotePagerActivity;
import com.lanralor.mobile.R;

import java.util.List;

public class NoteListFragment extends Fragment {

    private RecyclerView recyclerView;
    private NoteAdapter adapter;
    private String workOrderId;
    private String workOrderNumber;
    private String workOrderAddress;
    private String workOrderEntity;


    /**
     * Row view for one note. It keeps the bound note so the click handler knows which note to mark
     * read and open.
     */
    private class NoteViewHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private Note note;
        private TextView titleView;
        private TextView dateView;
        private TextView bodyView;
        private ImageView attachmentIcon;

        public NoteViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.list_item_note, parent, false));
            itemView.setOnClickListener(this);

            titleView = (TextView) itemView.findViewById(R.id.list_note_title);
            dateView = (TextView)  itemView.findViewById(R.id.list_note_date);
            bodyView = (TextView)  itemView.findViewById(R.id.list_note_body);
            attachmentIcon = (ImageView)  itemView.findViewById(R.id.list_attachment_icon);
        }

        /**
         * Runs again each time a row is reused, so the read and unread branches both set every
         * style; otherwise colours could carry over from another note.
         */
        public void bind(Note note) {
            this.note = note;

            boolean isRead = note.isRead();
            titleView.setText(this.note.getLastUpdatedBySubUser());
            dateView.setText(String.valueOf(Note.formatDate(this.note.getLastUpdateDate())));
            bodyView.setText(this.note.getBody());

            Resources res = getResources();
            if (!isRead) {
                titleView.setTypeface(null, Typeface.BOLD);
                titleView.setTextColor(res.getColor(R.color.colorUnread));
                dateView.setTypeface(null, Typeface.BOLD);
                dateView.setTextColor(res.getColor(R.color.colorUnreadSecondary));

                bodyView.setTextColor(res.getColor(R.color.colorUnread));
            } else {
                titleView.setTypeface(null, Typeface.NORMAL);
                titleView.setTextColor(res.getColor(R.color.colorMuted));
                dateView.setTypeface(null, Typeface.NORMAL);
                dateView.setTextColor(res.getColor(R.color.colorMuted));
                bodyView.setTextColor(res.getColor(R.color.colorMuted));
            }
            // INVISIBLE rather than GONE keeps the icon's space in the row whether or not there is
            // an attachment.
            attachmentIcon.setVisibility(this.note.hasAttachment() ? View.VISIBLE : View.INVISIBLE);

        }

        @Override
        public void onClick(View v) {
            // An unread note is marked read in its provider row, found by UUID, and the note
            // stores the number of rows updated.
            if (!note.isRead()){
                Uri noteUri = (Uri.withAppendedPath(NoteProvider.contentUri, String.valueOf(note.getUuid())));

                ContentValues updateValues = new ContentValues();
                updateValues.put("read", 1);
                int updateCount = getActivity().getContentResolver().update(noteUri, updateValues, null, null);
                note.setRead(updateCount);
            }
            // Opens the pager at this note's id together with the work-order fields.
            Intent intent = NotePagerActivity.createNotePagerIntent(getActivity(), note.getId(), workOrderId, workOrderNumber, workOrderAddress);
            startActivity(intent);
        }

    }

    private class NoteAdapter extends RecyclerView.Adapter<NoteViewHolder> {

        /**
         * Holds the list given at construction. Later loads only notify the adapter, so it shows
         * whatever that list contains at the time.
         */
        private List<Note> notes;
        public NoteAdapter(List<Note> notes) {
            this.notes = notes;
        }

        @Override
        public void onBindViewHolder(NoteViewHolder holder, int position) {
            Note note = notes.get(position);
            holder.bind(note);
        }

        @Override
        public NoteViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            return new NoteViewHolder(inflater, viewGroup);
        }

        @Override
        public int getItemCount() {
            return notes.size();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_note_list, container, false);

        recyclerView = (RecyclerView) v.findViewById(R.id.note_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(),
                DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);

        // get the work order details
        Bundle args = getArguments();
        // The arguments must be present with these keys. They are read before loadNotes because it
        // passes them to the cache.
        workOrderId = args.getString("WO_ID");
        workOrderNumber = args.getString("WO_NUMBER");
        workOrderAddress = args.getString("WO_ADDR");
        workOrderEntity = args.getString("WO_ENTITY");

        loadNotes();

        return v;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Reloads each time the fragment returns to the foreground, so changes made while it was
        // hidden are shown.
        loadNotes();
    }

    private void loadNotes() {
        FragmentActivity activity = getActivity();
        NoteCache noteCache;
        // The first call only creates the cache; later calls also reload it with the same
        // work-order fields.
        if (!NoteCache.isInitialized()) {
            noteCache = NoteCache.getInstance(activity, workOrderId, workOrderAddress, workOrderEntity);
        }
        else{
            noteCache = NoteCache.getInstance(activity, workOrderId, workOrderAddress, workOrderEntity);
            noteCache.reload(activity, workOrderId, workOrderAddress, workOrderEntity);
        }

        List<Note> notes = noteCache.getNotes();
        // The adapter is created once. On later loads it is re-attached if the view was rebuilt,
        // then told that the whole data set changed.
        if (adapter == null) {
            adapter = new NoteAdapter(notes);
            recyclerView.setAdapter(adapter);
        }
        else {
            if (recyclerView.getAdapter() != adapter) {
                recyclerView.setAdapter(adapter);
            }
            adapter.notifyDataSetChanged();
        }
    }


}
