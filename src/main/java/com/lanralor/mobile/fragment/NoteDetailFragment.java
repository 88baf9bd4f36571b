/*
 * Shows one note of a work order in full and lets the user edit it or open its attachment.
 * newInstance packs the note id and work-order fields into arguments. onCreate looks the note up
 * in NoteCache, reads the API base URL and registers the edit launcher, and onCreateView then
 * fills the toolbar, text fields and attachment row from that note. When the attachment file is
 * not yet on disk or not marked valid, AttachmentDownloadTask fetches it into the app's
 * Downloads/notes folder, then enables the row and flags the note's provider record as valid.
 * Edits made in NoteActivity come back through the launcher callback and are copied into both the
 * note and the visible fields.
 */
package com.lanralor.mobile.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.lanralor.customer.model.Note;
import com.lanralor.customer.model.NoteProvider;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.mobile.NoteActivity;
import com.lanralor.mobile.NoteCache;
import com.lanralor.mobile.R;
import com.lanralor.mobile.model.LanralorConfig;
import com.lanralor.mobile.util.DbLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class NoteDetailFragment extends Fragment {

    /**
     * Note shown by this fragment, looked up in onCreate. It stays null when there are no
     * arguments or the cache has no note with the id, and the later steps check for that.
     */
    private Note note;
    private String workOrderId;
    private String workOrderNumber;
    private String workOrderAddress;
    private RelativeLayout attachmentLayout;
    private TextView attachmentView;
    private String webApiBaseUrl;
    /**
     * Zero-based index of the note in the cache and the cache's note count, used for the toolbar's
     * "n of m" title.
     */
    private int position;
    private int count;
    private TextView bodyView;
    private TextView typeView;
    private TextView updatedByView;
    private TextView dateView;
    /**
     * Starts NoteActivity for editing. It is registered in onCreate, before the fragment starts,
     * as the activity-result API requires, and stays null when onCreate returned early.
     */
    private ActivityResultLauncher<Intent> attachmentLauncher;

    /**
     * Puts the note id and work-order fields into the argument bundle so they survive fragment
     * re-creation; onCreate reads them back by the same keys.
     */
    public static NoteDetailFragment newInstance(long noteId, String workOrderId, String workOrderNumber, String workOrderAddress) {
        Bundle args = new Bundle();
        args.putSerializable("noteId", noteId);
        args.putSerializable("workOrderId", workOrderId);
        args.putSerializable("workOrderNumber", workOrderNumber);
        args.putSerializable("workOrderAddress", workOrderAddress);

        NoteDetailFragment fragment = new NoteDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        // Without arguments no note is set, so onCreateView shows an empty body and a disabled
        // edit button.
        if (args == null){
            return;
        }
        long id = args.getLong("noteId");
        workOrderId = getArguments().getString("workOrderId");
        workOrderNumber = getArguments().getString("workOrderNumber");
        workOrderAddress = getArguments().getString("workOrderAddress");

        FragmentActivity activity = getActivity();
        NoteCache cache = NoteCache.getInstance(activity, workOrderId, workOrderAddress, workOrderAddress);
        note = cache.findNoteById(id);
        // An id missing from the cache leaves note null and skips the count, URL and launcher
        // set-up below.
        if (note == null) {
            return;
        }

        // These give the toolbar title; for example, index 2 in a cache of 7 notes is shown as "3
        // of 7".
        count = cache.getNotes().size();
        position = cache.indexOfNote(id);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Base URL for attachment downloads; onCreateView builds the download address from it.
        webApiBaseUrl = settings.getString(LanralorConfig.ConfigKey.web_api_base_url.toString(), "https://api.example/srv/");

        attachmentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {

            @Override
            public void onActivityResult(ActivityResult activityResult) {
                // Result code 1 carries the edited note back. Each extra is copied into the note
                // and its view, with defaults of type 0, the current time in seconds for the
                // update date, and rank 80 for visibility when an extra is absent.
                if (activityResult.getResultCode() == 1){
                    if (note == null){
                        return;
                    }
                    Intent data = activityResult.getData();
                    if (data == null){
                        return;
                    }
                    String body = data.getStringExtra("body");
                    note.setBody(body);
                    bodyView.setText(body);
                    int type = data.getIntExtra("type", 0);
                    typeView.setText(type==0 ? "Project" : "Property");
                    note.setType(type);
                    long lastUpdatedDate = data.getLongExtra("lastUpdatedDate", System.currentTimeMillis() / 1000);
                    dateView.setText(Note.formatDate(lastUpdatedDate));
                    // The update fields may have been hidden in onCreateView for a never-edited
                    // note, so they are made visible again here.
                    dateView.setVisibility(View.VISIBLE);
                    String lastUpdatedBy = data.getStringExtra("lastUpdatedBy");
                    updatedByView.setText("Updated By: " + lastUpdatedBy);
                    updatedByView.setVisibility(View.VISIBLE);
                    String cc = data.getStringExtra("cc");
                    note.setCc(cc);
                    int visibleToRank = data.getIntExtra("visibleTo", 80);
                    note.setVisibleToRank(visibleToRank);
                }
                else if (activityResult.getResultCode() == 2){
                    // Result code 2 closes the host activity instead of updating the view.
                    Activity activity = getActivity();
                    if (activity != null){
                        activity.finish();
                    }
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_note, container, false);

        // Body
        bodyView = v.findViewById(R.id.note_body);
        // Toolbar set-up, including the edit button, only runs when the layout has a toolbar; the
        // casts assume the host is an AppCompatActivity.
        Toolbar toolbar = v.findViewById(R.id.note_toolbar);
        if (toolbar != null){
            ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorToolbar)));

            TextView titleView = toolbar.findViewById(R.id.toolbar_title);
            titleView.setText((position +1) + " of " + count);

            final Drawable upArrow = toolbar.getNavigationIcon();
            if(upArrow != null)
                upArrow.setColorFilter(getResources().getColor(R.color.colorIcon), PorterDuff.Mode.SRC_ATOP);

            // The up arrow finishes the host activity rather than navigating inside it.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity activity = getActivity();
                    if (activity != null){
                        activity.finish();
                    }
                }
            });

            // edit note button
            Button addBtn = v.findViewById(R.id.edit_button);
            // Editing needs a note, permission to enter notes, and a user rank no higher than the
            // note's visibility rank. For example, rank 50 on a note visible to 80 can edit, and
            // rank 90 cannot. With no note the rank defaults to 0 and the button is disabled
            // anyway.
            int visibility = note != null ? note.getVisibleToRank() : 0;
            UserInfo userInfo = UserInfo.getInstance(getContext());
            if (note == null || !userInfo.canEnterNotes() || userInfo.rank > visibility){
                addBtn.setEnabled(false);
            }

            //allow note editing
            addBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty work order id means the work order has not been synced, so a toast
                    // is shown instead of opening the editor.
                    if (!TextUtils.isEmpty(workOrderId)) {

                        Intent i = NoteActivity.createIntent(getActivity(), note.getNoteId(), workOrderNumber, workOrderId, workOrderAddress);
                        try{
                            // The editor's result returns through the launcher callback registered
                            // in onCreate.
                            attachmentLauncher.launch(i);
                        }
                        catch (ActivityNotFoundException e1){
                            DbLogger.logError("NoteFragment", "Cannot launch Note Activity.");
                        }
                    }
                    else {
                        Toast.makeText(getContext(), "Work Order ID hasn't been set. Please make sure work order has been synced before editing notes.", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        // The body scrolls inside its own view and is blank when no note was found.
        if (bodyView != null) {
            String body = note != null ? note.getBody() : "";
            bodyView.setText(body);
            bodyView.setMovementMethod(new ScrollingMovementMethod());
        }

        // Without a note, the remaining fields keep whatever the layout defines.
        if (note == null) {
            return v;
        }

        // Type
        String type = note.getType() == 0 ? "Project" : "Property";
        typeView = v.findViewById(R.id.note_type);
        typeView.setText("Type: " + type);

        // Created By
        TextView nameView = v.findViewById(R.id.note_created_by);
        nameView.setText("Created By: " + note.getCreatedBySubUser());

        // Creation date
        long creationDate = note.getCreationDate();
        long lastUpdateDate = note.getLastUpdateDate();
        TextView createdDateView = v.findViewById(R.id.note_created_date); // Displays date created
        createdDateView.setText(Note.formatDate(creationDate));

        // Updated By and update date
        updatedByView = v.findViewById(R.id.note_updated_by);
        dateView = v.findViewById(R.id.note_updated_date);

        // Equal creation and update times mean the note was never edited, so the update fields are
        // hidden; the launcher callback shows them again after an edit.
        if (creationDate != lastUpdateDate) {
            updatedByView.setText("Updated By: " + note.getLastUpdatedBySubUser());
            dateView.setText(Note.formatDate(lastUpdateDate));
        }
        else{
            updatedByView.setVisibility(View.GONE);
            dateView.setVisibility(View.GONE);
        }

        // attachment
        attachmentLayout = v.findViewById(R.id.attachment_layout);
        // The attachment row starts disabled and muted. It is enabled only once a valid file is
        // known to exist, either here or in the download task.
        attachmentLayout.setEnabled(false);
        attachmentView = v.findViewById(R.id.attachment_name);
        attachmentView.setTextColor(getResources().getColor(R.color.colorMuted));

        if (!note.hasAttachment()) {
            attachmentLayout.setVisibility(View.GONE);
        }
        else {
            // handle clicking on an attachment
            String ext = note.getAttachmentExt();
            // The cached file is "<noteId>.<ext>" in the app's external Downloads/notes folder,
            // e.g. notes/42.pdf, the name the download task writes.
            String path = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + File.separator + "notes" + File.separator + note.getNoteId() + "." + ext;
            final File file = new File(path);
            String state = Environment.getExternalStorageState();

            // The external files directory is used only when storage is mounted; otherwise the row
            // stays disabled and a toast explains why.
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                // The file is opened directly only when it exists and the note marks its
                // attachment valid. A missing file or an invalid flag starts a fresh download to
                // the same path.
                if (file.exists() && note.isAttachmentValid()) {
                    attachmentLayout.setEnabled(true);
                    attachmentView.setTextColor(getResources().getColor(R.color.colorLink));
                } else {
                    // Doesn't exist or isn't valid yet
                    String url = webApiBaseUrl.replace("/srv/", "") + note.getAttachment();
                    // The "/srv/" segment is removed from the base URL before the attachment path
                    // is appended. The task holds this fragment weakly and writes to the path
                    // built above.
                    new AttachmentDownloadTask(this).execute(url);
                }
            } else {
                Toast.makeText(getContext(), getResources().getString(R.string.external_storage_unavailable), Toast.LENGTH_LONG).show();
            }

            attachmentView.setText(note.getAttachmentName());
            attachmentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks do nothing until the file can be read. The captured file is the same
                    // path the download task writes, so a finished download makes it openable.
                    if (file.canRead()) {

                        // FileProvider turns the app-private file into a content URI that a viewer
                        // can read through the granted read permission; the authority has to match
                        // the provider the app declares.
                        Uri selectedUri = FileProvider.getUriForFile(getContext(), "com.lanralor.mobile3.direct.customer.fileprovider", file);
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, selectedUri);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        List<ResolveInfo> resInfoList =
                                getContext().getPackageManager().queryIntentActivities(
                                        intent, PackageManager.MATCH_DEFAULT_ONLY);

                        // A toast replaces the viewer launch when no installed app handles the
                        // file or the launch throws.
                        if (resInfoList.size() > 0) {
                            try {
                                Intent viewerIntent = new Intent(android.content.Intent.ACTION_VIEW, selectedUri);
                                viewerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivity(viewerIntent);
                            } catch (Exception e) {
                                Toast.makeText(getContext(), getResources().getString(R.string.cannot_open_attachment), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getContext(), getResources().getString(R.string.cannot_open_attachment), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }
        return v;
    }

    /**
     * Downloads a note's attachment off the main thread and updates the owning fragment
     * afterwards. It is static, so it keeps no implicit reference to the fragment.
     */
    private static class AttachmentDownloadTask extends AsyncTask<String, String, String> {

        /**
         * Weak, so a destroyed fragment can be collected while the download runs. Each callback
         * re-reads it and does nothing if it is gone or being removed.
         */
        private WeakReference<NoteDetailFragment> ownerRef;

        private String fileName;
        private String folderPath;
        /**
         * Set only after the whole file has been written; onPostExecute checks it before enabling
         * the row.
         */
        private boolean downloaded;

        AttachmentDownloadTask(NoteDetailFragment fragment) {
            ownerRef = new WeakReference<>(fragment);
        }

        @Override
        protected String doInBackground(String... aurl) {

            NoteDetailFragment owner = ownerRef.get();
            // A missing or removing fragment makes the task return an empty result, so no toast
            // follows.
            if (owner != null && !owner.isRemoving()) {

                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(aurl[0]).openConnection();
                    UserInfo userInfo = UserInfo.getInstance(owner.getContext());
                    String auth = userInfo.email + ":" + userInfo.password;
                    // Sends the stored email and password as an HTTP Basic header, Base64-encoded
                    // without line breaks.
                    connection.setRequestProperty("Authorization", "Basic " + new String(Base64.encode(auth.getBytes(), Base64.NO_WRAP)));
                    connection.setRequestMethod("GET");

                    connection.connect();
                    InputStream input = connection.getInputStream();
                    BufferedInputStream bis = new BufferedInputStream(input, 8 * 1024);

                    // The name is the note id plus the extension, so note 42 with "pdf" gives
                    // "42.pdf", the name onCreateView looks for.
                    fileName = owner.note.getNoteId() + "." + owner.note.getAttachmentExt();
                    Context context = owner.getContext();
                    // A detached fragment has no context, which ends the task with the failure
                    // message.
                    if (context == null)
                        return "Unable to download attachment";

                    folderPath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                            + File.separator + "notes" + File.separator;
                    File file = new File(folderPath);
                    // Creates the notes folder on the first download.
                    if (!file.exists())
                        file.mkdirs();

                    File target = new File(folderPath + fileName);
                    String folderCanonical = file.getCanonicalPath() + File.separator;
                    // The target's canonical path must lie inside the notes folder. An extension
                    // containing "../" would resolve elsewhere, so the write is refused.
                    if (!target.getCanonicalPath().startsWith(folderCanonical)) {
                        bis.close();
                        return "Unable to download attachment";
                    }

                    OutputStream output = new FileOutputStream(target);
                    // Copies in 1 KB chunks from the 8 KB buffered stream until read returns -1 at
                    // the end of the stream.
                    byte data[] = new byte[1024];
                    int count;
                    while ((count = bis.read(data)) != -1) {
                        output.write(data, 0, count);
                    }

                    output.flush();
                    output.close();
                    bis.close();
                    downloaded = true;

                } catch (Exception e) {
                    // Any network or file error is logged and reported through the returned
                    // failure message.
                    Log.e("Error: ", String.valueOf(e.getMessage()), e);
                    return "Unable to download attachment";
                }
                // An empty string means success; onPostExecute shows a toast only for a non-empty
                // result.
                return "";
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            NoteDetailFragment owner = ownerRef.get();
            if (owner != null && !owner.isRemoving()) {
                // After a download the row becomes a clickable link. The provider row, found by
                // UUID, is flagged valid only if the note was not already, and the note stores the
                // number of updated rows as its flag.
                if (downloaded) {
                    owner.attachmentLayout.setEnabled(true);
                    owner.attachmentView.setTextColor(Color.parseColor("#0099cc"));
                    if (!owner.note.isAttachmentValid()) {
                        Uri note = Uri.withAppendedPath(NoteProvider.contentUri, owner.note.getUuid());
                        ContentValues updateValues = new ContentValues();
                        updateValues.put("attachmentValid", 1);
                        int updateCount = owner.getContext().getContentResolver().update(note, updateValues, null, null);
                        owner.note.setAttachmentValid(updateCount);

                    }
                }
                if (!result.equals("")) {
                    Context ctx = owner.getContext();
                    if(ctx != null)
                        Toast.makeText(ctx, result, Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            NoteDetailFragment owner = ownerRef.get();
            // Defers to the base implementation only while the fragment is still present.
            if (owner != null && !owner.isRemoving()) {
                super.onPreExecute();
            }
        }
    }
}
