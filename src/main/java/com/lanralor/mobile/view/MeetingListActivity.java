/*
 * Opens the meeting list layout under an action bar and status bar tinted with the app color, and
 * finishes on the Up arrow.
 */
package com.lanralor.mobile.view;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.lanralor.mobile.res.ColorIds;
import com.lanralor.mobile.res.LayoutIds;

public final class MeetingListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        // Each action bar call is guarded, so a theme without an action bar still gets the status
        // bar color and the layout.
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
        // The color is resolved once through ContextCompat and used for both bars.
        int color = ContextCompat.getColor(this, ColorIds.actionBarColor);
        actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setBackgroundDrawable(new ColorDrawable(color));

        getWindow().setStatusBarColor(color);

        setContentView(LayoutIds.activityMeetingList);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item other than Up returns false, so it is not handled here.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }
}
