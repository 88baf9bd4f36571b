/*
 * Pages through the cached notes with one NoteDetailFragment per page, starting on the note whose
 * id arrives in the intent. The adapter and the page listener both index into notes, the list
 * taken from NoteCache, so a page position equals a list position. Selecting a page whose note is
 * unread marks it read through NoteProvider and stores the update count on the cached Note. The
 * work-order extras are only forwarded to each detail fragment.
 */
package com.lanralor.mobile;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lanralor.customer.model.Note;
import com.lanralor.customer.model.NoteProvider;
import com.lanralor.mobile.fragment.NoteDetailFragment;
import com.lanralor.mobile.res.ColorIds;
import com.lanralor.mobile.res.LayoutIds;
import com.lanralor.mobile.res.ViewIds;

import java.util.List;

public class NotePagerActivity extends AppCompatActivity {
    private List<Note> notes;
    private String workOrderNumber;
    private String workOrderAddress;
    private String workOrderId;

    /**
     * Packs the note id and work-order values under the keys onCreate reads back.
     */
    public static Intent createNotePagerIntent(Context context, long noteId, String woId, String woNumber, String woAddr) {
        Intent intent = new Intent(context, NotePagerActivity.class);
        intent.putExtra("noteId", noteId);
        intent.putExtra("workOrderId", woId);
        intent.putExtra("workOrderNumber", woNumber);
        intent.putExtra("workOrderAddress", woAddr);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.layoutNotePager);

        Window window = getWindow();
        window.setStatusBarColor(getResources().getColor(ColorIds.colorPrimary));

        // getExtras() must be non-null, so the activity needs to be started with extras, for
        // example through createNotePagerIntent; a missing noteId falls back to -1.
        long noteId = getIntent().getExtras().getLong("noteId", -1L);
        workOrderId = getIntent().getStringExtra("workOrderId");
        workOrderNumber = getIntent().getStringExtra("workOrderNumber");
        workOrderAddress = getIntent().getStringExtra("workOrderAddress");

        ViewPager noteViewPager = (ViewPager) findViewById(ViewIds.notePager);
        FragmentManager notePagerFm = getSupportFragmentManager();

        // Creates a fragment for each page on demand and keeps only the saved state of pages off
        // screen. getCount reads notes, which is assigned before the adapter is attached.
        FragmentStatePagerAdapter noteViewPagerAdapter = new FragmentStatePagerAdapter(notePagerFm) {
            @Override
            public int getCount() {
                return notes.size();
            }

            @Override
            public Fragment getItem(int pageNumber) {
                Note note = notes.get(pageNumber);
                return NoteDetailFragment.newInstance(note.getId(), workOrderId, workOrderNumber, workOrderAddress);
            }
        };

        NoteCache noteCache = NoteCache.getInstance(this, "", "", "");
        // notes must be assigned before setAdapter, which asks the adapter for its count.
        notes = noteCache.getNotes();

        noteViewPager.setAdapter(noteViewPagerAdapter);
        ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Note note = notes.get(position);

                // Only unread notes reach the provider, so paging back over a read note causes no
                // update.
                if (!note.isRead()) {
                    Uri uri = Uri.withAppendedPath(NoteProvider.contentUri, String.valueOf(note.getUuid()));

                    ContentValues values = new ContentValues();
                    values.put("read", 1);

                    int result = getContentResolver().update(uri, values, null, null);
                    // The row count is stored as the read state, for example 1 when one provider
                    // row changed.
                    note.setRead(result);
                }
            }
        };
        noteViewPager.addOnPageChangeListener(pageChangeListener);

        // For example, if the requested note is third in the list, indexOfNote yields 2 and the
        // pager opens on that page, firing the listener.
        int pos = noteCache.indexOfNote(noteId);
        noteViewPager.setCurrentItem(pos);
        // The pager starts on page zero, so selecting it again fires no callback.
        if (noteViewPager.getCurrentItem() == 0 && !notes.isEmpty()) {
            pageChangeListener.onPageSelected(0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu exists but has no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        // Any other item is reported as not handled, without deferring to the superclass.
        return false;
    }
}
