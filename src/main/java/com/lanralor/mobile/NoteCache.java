/*
 * Keeps one process-wide, in-memory list of notes read from the note content provider, filtered by
 * user preferences and ordered by newest update first. The first call to getInstance builds the
 * cache and runs reload with that call's instance, pool and user ids. Later calls ignore their
 * arguments and return the same object. The lookup methods scan the list in order, and
 * findNotesMissingFiles checks each note's attachment against files in the app's external
 * downloads "notes" folder. reload clears and refills the same list object, so a list already
 * taken from getNotes shows the new contents.
 */
package com.lanralor.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;

import androidx.preference.PreferenceManager;

import com.lanralor.customer.model.Note;
import com.lanralor.customer.model.NoteProvider;
import com.lanralor.customer.model.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NoteCache {

    /**
     * Created once by getInstance and never replaced, so the ids given on the first call are the
     * only ones the constructor uses.
     */
    private static NoteCache instance;
    /**
     * Becomes true only after the first construction has finished its reload.
     */
    private static boolean initialized = false;
    private List<Note> notes;
    
    /**
     * Read once in the constructor, so every reload filters by the rank the user had when the
     * cache was created.
     */
    private String userRank;
    
    private NoteCache(Context context, String instanceId, String poolId, String userId) {
        notes = new ArrayList<Note>();
        userRank = String.valueOf(UserInfo.getInstance(context).rank);
        reload(context, instanceId, poolId, userId);
        initialized = true;
    }
    
    /**
     * The arguments matter only when no instance exists yet; after that they are ignored and no
     * reload happens.
     */
    public static NoteCache getInstance(Context context, String instanceId, String poolId, String userId) {
        if(instance == null) {
            instance = new NoteCache(context, instanceId, poolId, userId);
        }
        
        return instance;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Returns list of ids for Notes which have attachments listed in the database,
     * but missing from the local filesystem.
     */
    public ArrayList<String> findNotesMissingFiles(Context context) {
        ArrayList<String> missingFileNoteRowIds = new ArrayList<String>();
        
        // If external storage is not mounted, no note is checked and the returned list is empty.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Note n;
            File noteFile;
            String path;
            String extension;
            
            int rowsReturned = notes.size();
            
            for (int i=0; i<rowsReturned;i++) {
                n = notes.get(i);
                
                // if there is an attachment, verify we actually have a valid file on the system
                if (n.hasAttachment()) {
                    extension = n.getAttachmentExt();
    
                    // For example, note id 42 with extension "pdf" resolves to <external downloads
                    // dir>/notes/42.pdf.
                    path = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + File.separator
                            + "notes" + File.separator + n.getNoteId() 
                            + "." + extension;
                    
                    noteFile = new File(path);
                    
                    // if the note exists, but is not flagged valid or is missing the file on the system,
                    // then it is a missing note.
                    if(!n.isAttachmentValid() || !noteFile.exists()) {
                        // The row id from getId is reported, not the note id that names the file.
                        missingFileNoteRowIds.add(String.valueOf(n.getId()));
                    }
                }
            }
        }

        return missingFileNoteRowIds;
    }
    
    /**
     * Matches on getNoteId and returns the first hit in list order, or null when none matches.
     */
    public Note findNoteByRef(long noteRef) {
        Note n;
        int rowsReturned = notes.size();
        for (int i=0; i<rowsReturned;i++) {
            n = notes.get(i);
            if (n.getNoteId()==noteRef) return n;
        }
        return null;
    }

    /**
     * Matches on the row id from getId, unlike findNoteByRef, and returns null when none matches.
     */
    public Note findNoteById(long id) {
        Note n;
        int rowsReturned = notes.size();
        for (int i=0; i<rowsReturned;i++) {
            n = notes.get(i);
            if (n.getId()==id) return n;
        }
        return null;
    }
    
    public List<Note> getNotes() {
        return notes;
    }
    
    /**
     * Returns the list position of the first note with this row id, or -1 when there is none.
     */
    public int indexOfNote(long rowId) {
        for(int i=0; i<notes.size(); i++) {
            Note n = notes.get(i);
            if(n.getId()==rowId) return i;
        }
        
        return -1;
    }
        
    /**
     * Retrieve all notes from the NoteProvider for this Project instance.
     * Results will be sorted by Note.lastUpdateDate
     */
    public void reload(Context context, String instanceId, String poolId, String userId) {
        notes.clear();
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        
        // All four filters default to false, so with no saved preferences every note type is
        // returned, read or unread, with or without an attachment.
        boolean includeProjectNotes = prefs.getBoolean("includeProjectNotes",false);
        boolean includePropertyNotes = prefs.getBoolean("includePropertyNotes",false);
        // if both or neither of project and property notes are included, the note list
        // doesn't need to be filtered by type
        boolean includeProjectAndPropertyNotes = (includeProjectNotes == includePropertyNotes);
        boolean onlyUnreadNotes = prefs.getBoolean("onlyUnreadNotes",false);
        boolean onlyAttachmentNotes = prefs.getBoolean("onlyAttachmentNotes",false);
        
        // ref may equal either the instance id or the pool id, ignoring case, and only notes
        // created by this user and visible at or above the user's rank are kept.
        String where = "ref IN (? , ?) COLLATE NOCASE AND createdBy=? AND visibleToRank>=?";
        // Arguments must stay in the same order as the placeholders, so each optional clause below
        // appends its value right after adding its "?".
        ArrayList<String> lSelectionArgs = new ArrayList<String>(Arrays.asList(instanceId,poolId,userId,userRank));
        String[] selectionArgs;
        
        if(!includeProjectAndPropertyNotes) {
            // filter by type: 0 for project notes, 1 for property notes
            where += " AND type=?";
            // Only one of the two flags is true here: project only gives "0", property only gives
            // "1".
            lSelectionArgs.add(includeProjectNotes ? "0" : "1");
        }
        
        if(onlyUnreadNotes) {
            where += " AND read=?";
            lSelectionArgs.add("0");
        }
        
        if(onlyAttachmentNotes) {
            where += " AND attachment IS NOT NULL";
        }
        
        selectionArgs = lSelectionArgs.toArray(new String[]{});
        
        // A null projection returns every column, and the fields are then read by column index, so
        // the provider's column order has to match these indexes.
        Cursor cursor = context.getContentResolver().query(NoteProvider.contentUri,null,where,selectionArgs,"lastUpdateDate DESC");
        // A null cursor leaves the list empty after the clear above.
        if (cursor != null) {
            Note n;
            long _id;
            while(cursor.moveToNext()) {
                _id = cursor.getLong(0);
                long noteId = cursor.getLong(1);
                int type = cursor.getInt(2);
                String ref = cursor.getString(3);
                String refCode = cursor.getString(4);
                String attachmentExt = cursor.getString(5);
                String attachmentCrc = cursor.getString(6);
                int visibleToRank = cursor.getInt(7);
                long insertDate = cursor.getLong(8);
                // Index 9 is not read, and the constructor gets userId in that position instead.
                String updatedBy = cursor.getString(10);
                long lastUpdateDate = cursor.getLong(11);
                String title = cursor.getString(12);
                String text = cursor.getString(13);
                String reminder = cursor.getString(14);
                String actionStatus = cursor.getString(15);
                String status = cursor.getString(16);
                int read = cursor.getInt(17);
                String tags = cursor.getString(18);
                int serverDeleted = cursor.getInt(19);
                String attachmentThumbnailFileName = cursor.getString(20);
                
                n = new Note(_id,  noteId, type, ref, refCode, attachmentExt, attachmentCrc, visibleToRank, 
                        insertDate, userId, updatedBy, lastUpdateDate, title, text, reminder, actionStatus, 
                        status, read, tags, serverDeleted, attachmentThumbnailFileName);
                notes.add(n);
            }
            cursor.close();
        }
    }
    
}
