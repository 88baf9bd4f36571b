/*
 * Shows the notes of one work order in a NoteListFragment and downloads note attachments that are
 * missing on the device. The work-order values arrive as intent extras and go both into the
 * fragment's arguments and to NoteCache, which reports which notes still lack files. The download
 * menu item is shown only while that lookup finds notes. startDownload attaches a headless
 * AttachmentDownloadFragment, and its DownloadCallback methods drive a progress dialog and toggle
 * the menu item. When nothing is left missing, they mark the affected notes' attachments valid in
 * NoteProvider. downloadVisible carries the item's state across recreation, and the filter icon
 * reflects the flags saved by NoteFilterActivity.
 */
package com.lanralor.mobile;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lanralor.customer.model.Note;
import com.lanralor.customer.model.NoteProvider;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.mobile.fragment.AttachmentDownloadFragment;
import com.lanralor.mobile.fragment.NoteListFragment;
import com.lanralor.mobile.model.LanralorConfig;
import com.lanralor.mobile.res.ColorIds;
import com.lanralor.mobile.res.DrawableIds;
import com.lanralor.mobile.res.LayoutIds;
import com.lanralor.mobile.res.MenuIds;
import com.lanralor.mobile.res.ViewIds;

import java.util.ArrayList;

public class NoteListActivity extends AppCompatActivity implements AttachmentDownloadFragment.DownloadCallback {

    /**
     * Copied from the launching intent's WO_* extras; any of them is null if the caller left that
     * extra out.
     */
    private String workOrderId, workOrderNumber, workOrderAddress, workOrderEntity;
    private NoteCache noteRepository;
    private ProgressDialog progressDialog;
    private FragmentManager fragmentManager;
    private MenuItem downloadMenuItem, filterMenuItem;
    private Context hostContext;
    private AttachmentDownloadFragment downloadFragment;
    /**
     * Snapshot of note ids that lacked attachment files when this instance was created;
     * finishDownload marks these notes valid once no note is missing files.
     */
    private ArrayList<String> noteIds;
    /**
     * Starts true, so the first menu build decides visibility from the missing-files lookup alone.
     * Once false, for example while a download runs, onCreateOptionsMenu keeps the item hidden
     * even when files are missing.
     */
    private boolean downloadVisible;
    private SharedPreferences preferences;

    public NoteListActivity() {
        downloadVisible = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.layoutNoteList);

        // Kept so the anonymous click listener can pass the activity to Toast, since this inside
        // the listener refers to the listener.
        hostContext = this;

        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(ColorIds.colorPrimary)));
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        Window window = getWindow();
        window.setStatusBarColor(getResources().getColor(ColorIds.colorPrimary));

        Intent intent = getIntent();
        workOrderId = intent.getStringExtra("WO_ID");
        workOrderNumber = intent.getStringExtra("WO_NUMBER");
        workOrderAddress = intent.getStringExtra("WO_ADDR");
        workOrderEntity = intent.getStringExtra("WO_ENTITY");

        Bundle noteListBundle = new Bundle();
        noteListBundle.putString("WO_ID", workOrderId);
        noteListBundle.putString("WO_NUMBER", workOrderNumber);
        noteListBundle.putString("WO_ADDR", workOrderAddress);
        noteListBundle.putString("WO_ENTITY", workOrderEntity);

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        FloatingActionButton noteButton = (FloatingActionButton) findViewById(ViewIds.addNoteButton);
        UserInfo userInfo = UserInfo.getInstance(getApplicationContext());

        // INVISIBLE keeps the button's layout space, and the listener below is still attached;
        // users without note permission simply don't see it.
        if (!userInfo.canEnterNotes()) noteButton.setVisibility(View.INVISIBLE);

        noteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding a note requires a work order id. Without one, the user is told to sync
                // first instead of the note editor opening.
                if (workOrderId != null) {
                    Intent i = NoteActivity.createIntent(getApplicationContext(), -1L, workOrderNumber, workOrderId, workOrderAddress);
                    startActivity(i);
                } else {
                    Toast.makeText(hostContext, "Work Order ID hasn't been set. Please make sure work order has been synced before adding notes.", Toast.LENGTH_LONG).show();
                }
            }
        });

        // noteRepository serves every later lookup except onResume, which fetches the cache again
        // with the same arguments.
        noteRepository = NoteCache.getInstance(this, workOrderId, workOrderAddress, workOrderEntity);

        // noteIds is null on each new instance, so every creation, including recreation after
        // rotation, takes a fresh snapshot.
        if (noteIds == null) noteIds = noteRepository.findNotesMissingFiles(this);

        FragmentManager fm = getSupportFragmentManager();
        fragmentManager = fm;
        Fragment fragment = fm.findFragmentById(ViewIds.fragmentContainer);

        // After recreation the FragmentManager has already restored the list fragment into the
        // container, so a second copy isn't added on top of it.
        if (fragment == null) {
            fragment = createListFragment();
            fragment.setArguments(noteListBundle);
            fm.beginTransaction().add(ViewIds.fragmentContainer, fragment).commit();
        }
        else fragment.setArguments(noteListBundle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.menuNoteList, menu);

        boolean isMissingAttachments;
        // Re-queried on every menu build, so the item reflects downloads finished since onCreate.
        ArrayList missingAttachments = noteRepository.findNotesMissingFiles(getApplicationContext());
        String[] noteIds = (String[]) missingAttachments.toArray(new String[0]);

        downloadMenuItem = menu.findItem(ViewIds.downloadItem);
        // Example: with downloadVisible true and 3 notes missing files, the item shows. With
        // downloadVisible false, it stays hidden whatever the count. The result is stored back
        // into downloadVisible.
        if (downloadVisible) isMissingAttachments = noteIds.length > 0;
        else isMissingAttachments = false;

        downloadVisible = isMissingAttachments;
        downloadMenuItem.setVisible(isMissingAttachments);

        filterMenuItem = menu.findItem(ViewIds.filterItem);
        updateFilterIcon(filterMenuItem);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == ViewIds.downloadItem) {
            startDownload();
            return true;
        }

        if (id == ViewIds.filterItem) {
            // The filter screen writes to shared preferences; onResume re-reads them on return to
            // switch the icon.
            startActivity(NoteFilterActivity.createIntent(this));
            return true;
        }

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The reference is kept after dismissal, so later progress callbacks still find a non-null
        // dialog.
        if (null != progressDialog) progressDialog.dismiss();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Reads the key written in onSaveInstanceState; a missing key yields false.
        downloadVisible = savedInstanceState.getBoolean("downloadVisible");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // downloadMenuItem is null until the menu has been built, so on the first resume
        // visibility is left to onCreateOptionsMenu. Later resumes recompute it from the lookup
        // alone, ignoring the previous downloadVisible.
        if (downloadMenuItem != null) {
            NoteCache noteCache = NoteCache.getInstance(this, workOrderId, workOrderAddress, workOrderEntity);
            String[] missingAttachmentNoteIds = noteCache.findNotesMissingFiles(this).toArray(new String[0]);
            downloadVisible = missingAttachmentNoteIds.length > 0;
            downloadMenuItem.setVisible(downloadVisible);
        }

        if (filterMenuItem != null) {
            updateFilterIcon(filterMenuItem);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean("downloadVisible", downloadVisible);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Protected so a subclass can supply another list fragment; onCreate calls it only when the
     * container is empty.
     */
    protected Fragment createListFragment() {
        return new NoteListFragment();
    }

    private void updateFilterIcon(MenuItem filterMenuItem){
        SharedPreferences filterPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean onlyUnreadNotes = filterPrefs.getBoolean("onlyUnreadNotes", false);
        boolean onlyAttachmentNotes = filterPrefs.getBoolean("onlyAttachmentNotes", false);
        boolean includeProjectNotes = filterPrefs.getBoolean("includeProjectNotes", false);
        boolean includePropertyNotes = filterPrefs.getBoolean("includePropertyNotes", false);

        // Any one flag being true selects the on icon. All four false, which is also the default
        // when nothing was saved, selects the off icon.
        if(onlyUnreadNotes || onlyAttachmentNotes || includeProjectNotes || includePropertyNotes) {
            filterMenuItem.setIcon(DrawableIds.drawableFilterOn);
        } else {
            filterMenuItem.setIcon(DrawableIds.drawableFilterOff);
        }
    }

    /**
     * Returns the summed row counts from the NoteProvider updates; for example, two notes that
     * each update one row return 2. The caller in this class ignores the value.
     */
    private int finishDownload(String message, Context context) {
        int totalAttachmentBytes = 0;
        String noteId;


        // Scan for any pending downloads
        ArrayList<String> missingAttachmentNoteIds = noteRepository.findNotesMissingFiles(context);

        // Notes are marked valid only when no note still lacks files. A partial download marks
        // none of them and re-enables the menu item instead.
        if (missingAttachmentNoteIds.size() == 0) {
            for (int i = 0; i < noteIds.size(); i++) {
                noteId = noteIds.get(i);
                // Each id must parse as a long, or Long.valueOf throws NumberFormatException. A
                // null lookup result is skipped.
                Note note = noteRepository.findNoteById(Long.valueOf(noteId));
                if (note != null) {
                    // The provider row is addressed by the note's uuid appended to the content
                    // URI, not by its numeric id.
                    Uri uri = Uri.withAppendedPath(NoteProvider.contentUri, note.getUuid());
                    ContentValues values = new ContentValues();
                    values.put("attachmentValid", 1);
                    int count = getContentResolver().update(uri, values, null, null);
                    totalAttachmentBytes += count;
                    // The cached Note stores the update count as its attachment flag, for example
                    // 0 when no provider row matched.
                    note.setAttachmentValid(count);
                }
            }

            Toast.makeText(NoteListActivity.this, message, Toast.LENGTH_SHORT).show();
        } else {
            // Set flag to enable download option so download can be retried.
            if (downloadMenuItem != null) {
                // Both the retry flag and its toast depend on the menu item existing; without it,
                // this branch does nothing.
                downloadVisible = true;
                downloadMenuItem.setVisible(true);

                Toast.makeText(NoteListActivity.this, "There are still outstanding note attachments. Retry downloading.", Toast.LENGTH_SHORT).show();
            }
        }

        return totalAttachmentBytes;
    }

    /**
     * Start attachment downloader
     */
    private void startDownload() {
        // A downloader previously started by this instance is removed by its tag before a new one
        // is added.
        if (downloadFragment != null) {
            // remove any existing
            Fragment existingDownloadFragment = fragmentManager.findFragmentByTag("download_files_fragment");

            if (existingDownloadFragment != null) {
                fragmentManager.beginTransaction().remove(existingDownloadFragment).commit();
            }

            downloadFragment = null;
        }

        // The API base comes from shared preferences, with a built-in default when the key is
        // unset.
        String baseApiUrl = preferences.getString(LanralorConfig.ConfigKey.web_api_base_url.toString(), "https://www.service.example/srv/");
        downloadFragment = AttachmentDownloadFragment.newInstance(workOrderId, workOrderAddress, workOrderEntity, baseApiUrl);

        // Added with a tag and no container, so the fragment has no UI and is found again by the
        // same tag in onDownloadFinished.
        fragmentManager.beginTransaction().add(downloadFragment, "download_files_fragment").commit();
    }

    @Override
    public void onDownloadStarted(int totalFiles) {
        // Hiding the item at the start stops a second download from being started; this expects
        // the menu to have been built already.
        downloadVisible = false;
        downloadMenuItem.setVisible(downloadVisible);

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The dialog can't be cancelled, matching the empty onDownloadCancelled. Its max is the
        // file count, so progress is counted in files; for example, max 5 with progress 2.
        progressDialog.setCancelable(false);
        progressDialog.setMax(totalFiles);
        progressDialog.show();
    }

    @Override
    public void onDownloadProgress(String... progress) {
        // Only the first string is used, and it must be a decimal integer or Integer.parseInt
        // throws.
        String value = progress[0];
        if (progressDialog != null) {
            progressDialog.setProgress(Integer.parseInt(value));
        }
    }

    @Override
    public void onDownloadFinished(String message) {
        // Remove progress dialog
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // Remove download fragment
        Context context = null;

        // context stays null when this instance has no download fragment, for example after
        // recreation, and is passed on to finishDownload as it is.
        if (downloadFragment != null) {
            context = downloadFragment.getContext();
            int missingAttachments = noteRepository.findNotesMissingFiles(context).size();
            // For example, 0 missing hides the item, while 2 missing shows it so the user can
            // retry.
            downloadVisible = missingAttachments != 0;

            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(downloadVisible);
            }

            Fragment dlFragment = fragmentManager.findFragmentByTag("download_files_fragment");

            if (dlFragment != null) {
                fragmentManager.beginTransaction().remove(dlFragment).commit();
            }

            downloadFragment = null;
        }

        // Runs whether or not a download fragment was found, then either marks the snapshot notes
        // valid or re-offers the download, and shows a toast.
        finishDownload(message, context);
    }

    @Override
    public void onDownloadCancelled() {
        // Not cancellable
    }
}
