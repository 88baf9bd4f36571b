/*
 * Shows a settings screen that hosts a DevicePreferencesFragment inside the preferences container,
 * with an up button that returns to HomeActivity. On first creation a new fragment is made and
 * attached under the tag "PreferencesFragment". After recreation the same tag finds the fragment
 * that the fragment manager restored, so the attach step reuses it.
 */
package com.lanralor.customer.view;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.lanralor.mobile.HomeActivity;
import com.lanralor.mobile.res.ColorIds;
import com.lanralor.mobile.res.LayoutIds;
import com.lanralor.mobile.res.ViewIds;

public class LanralorPreferences extends AppCompatActivity {

    /**
     * Fragment shown in the container: looked up by tag after recreation, and created fresh
     * otherwise.
     */
    private DevicePreferencesFragment preferencesFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activityPreferences);

        // Configure the action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            // The action bar and, below, the status bar both take colorPrimary, so the two bars
            // match.
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(ColorIds.colorPrimary)));
        }
        this.getWindow().setStatusBarColor(getResources().getColor(ColorIds.colorPrimary));

        if (savedInstanceState != null) {
            // Look for preferences fragment, if it exists.
            preferencesFragment = (DevicePreferencesFragment) getSupportFragmentManager()
                    .findFragmentByTag("PreferencesFragment");
        } else if (preferencesFragment == null) {
            preferencesFragment = new DevicePreferencesFragment();
        }

        // replace swaps out whatever already occupies the container, so re-committing a restored
        // fragment still leaves a single copy under the tag.
        if (preferencesFragment != null && !preferencesFragment.isInLayout()) {
            // Attach the fragment unless it is already part of the layout.
            getSupportFragmentManager().beginTransaction().replace(ViewIds.preferencesContainer,
                    preferencesFragment, "PreferencesFragment").commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Return to HomeActivity
            Intent intent = new Intent(this, HomeActivity.class);
            // CLEAR_TOP finishes the activities above an existing HomeActivity in the task rather
            // than stacking another copy on top; finish() then removes this screen as well.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        // Returns true for every item, not just home, so no selection reaches the superclass
        // handler.
        return true;
    }
}
