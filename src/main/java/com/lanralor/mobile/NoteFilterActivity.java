/*
 * Lets the user switch four note filters on or off and stores them as booleans in the default
 * shared preferences. onCreate reads the four flags under the same keys that saveFilterPreferences
 * writes. It shows a check drawable on each row whose flag is on, and wires each row's click to
 * flip its flag and redraw its indicator together. Changes live only in fields until the save menu
 * item is chosen, so leaving any other way discards them. NoteListActivity reads the same keys to
 * choose its filter icon.
 */
package com.lanralor.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.lanralor.mobile.res.ColorIds;
import com.lanralor.mobile.res.DrawableIds;
import com.lanralor.mobile.res.LayoutIds;
import com.lanralor.mobile.res.MenuIds;
import com.lanralor.mobile.res.ViewIds;

public class NoteFilterActivity extends AppCompatActivity {
    /**
     * Working copy of the filters, seeded from preferences in onCreate and written back only by
     * saveFilterPreferences. Each of the four is stored on its own, so any combination is
     * possible.
     */
    private boolean includeProjectNotes;
    private boolean includePropertyNotes;
    private boolean onlyUnreadNotes;
    private boolean onlyAttachmentNotes;

    TextView projectNotesView, propertyNotesView, unreadNotesView, attachmentNotesView;

    /**
     * The intent carries no extras, because the screen takes all of its state from shared
     * preferences.
     */
    public static Intent createIntent(Context context){
        Intent intent = new Intent(context, NoteFilterActivity.class);
        return intent;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.layoutNoteFilter);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(ColorIds.colorPrimary)));
        Window window = getWindow();
        window.setStatusBarColor(getResources().getColor(ColorIds.colorPrimary));

        // A key that was never saved reads as false, so on first use every filter is off and no
        // row shows a check.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        onlyUnreadNotes = prefs.getBoolean("onlyUnreadNotes", false);
        onlyAttachmentNotes = prefs.getBoolean("onlyAttachmentNotes", false);
        includeProjectNotes = prefs.getBoolean("includeProjectNotes", false);
        includePropertyNotes = prefs.getBoolean("includePropertyNotes", false);

        // This one instance is shared by every row drawn on at creation; setFilterIndicator loads
        // a fresh drawable each time it turns a row on.
        Drawable checkDrawable = getApplicationContext().getResources().getDrawable(DrawableIds.drawableIndicator);

        projectNotesView = (TextView) findViewById(ViewIds.projectNotesFilter);
        // Only the right-hand slot is used. The null arguments clear the other slots, and a null
        // right slot is how a row shows as unchecked.
        projectNotesView.setCompoundDrawablesWithIntrinsicBounds(null,null, includeProjectNotes ? checkDrawable : null, null);
        projectNotesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The indicator is drawn from the old value before the flag flips. For example, a
                // row at false gets the check and its flag becomes true.
                setFilterIndicator((TextView) v, includeProjectNotes);
                includeProjectNotes = !includeProjectNotes;
            }
        });

        propertyNotesView = (TextView) findViewById(ViewIds.propertyNotesFilter);
        propertyNotesView.setCompoundDrawablesWithIntrinsicBounds(null,null, includePropertyNotes ? checkDrawable : null, null);
        propertyNotesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFilterIndicator((TextView) v, includePropertyNotes);
                includePropertyNotes = !includePropertyNotes;
            }
        });

        unreadNotesView = (TextView) findViewById(ViewIds.unreadNotesFilter);
        unreadNotesView.setCompoundDrawablesWithIntrinsicBounds(null,null, onlyUnreadNotes ? checkDrawable : null, null);
        unreadNotesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFilterIndicator((TextView) v, onlyUnreadNotes);
                onlyUnreadNotes = !onlyUnreadNotes;
            }
        });

        attachmentNotesView = (TextView) findViewById(ViewIds.attachmentNotesFilter);
        attachmentNotesView.setCompoundDrawablesWithIntrinsicBounds(null,null, onlyAttachmentNotes ? checkDrawable : null, null);
        attachmentNotesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFilterIndicator((TextView) v, onlyAttachmentNotes);
                onlyAttachmentNotes = !onlyAttachmentNotes;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.menuNoteFilter, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // This is the only path that writes the flags. finish() follows, so the list screen's
        // onResume reads the new values and updates its filter icon.
        if(id == ViewIds.saveFilterItem){
            saveFilterPreferences();
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void saveFilterPreferences(){
        Context context = this.getApplicationContext();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("includeProjectNotes", includeProjectNotes);
        editor.putBoolean("includePropertyNotes", includePropertyNotes);
        editor.putBoolean("onlyUnreadNotes", onlyUnreadNotes);
        editor.putBoolean("onlyAttachmentNotes", onlyAttachmentNotes);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so other readers in this process see the new values immediately.
        editor.apply();
    }

    // isChecked is the state before the toggle, so the indicator is cleared when it was set
    private void setFilterIndicator(TextView filterView, boolean isChecked){
        // The drawable is loaded anew on every call, and the right slot is cleared when isChecked
        // is true.
        filterView.setCompoundDrawablesWithIntrinsicBounds(null,null, isChecked ? null : getApplicationContext().getResources().getDrawable(DrawableIds.drawableIndicator), null);
    }
}
