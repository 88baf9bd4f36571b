/*
 * Hosts PhotoEditorFragment. onCreate inflates the layout and finds the fragment it declares.
 * onResume re-checks the session and asks the fragment to load the image named by the FILE_PATH
 * and location extras. onActivityResult passes every result to that fragment before the default
 * handling, Up finishes the activity and onPause cancels the UserInfo timeout.
 */
package com.lanralor.mobile.view;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.lanralor.customer.model.UserInfo;
import com.lanralor.mobile.fragment.PhotoEditorFragment;
import com.lanralor.mobile.res.ColorIds;
import com.lanralor.mobile.res.LayoutIds;
import com.lanralor.mobile.res.ViewIds;

public class PhotoEditorActivity extends AppCompatActivity {
    private PhotoEditorFragment fragment;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This relies on onCreate having found the fragment; results for every request code are
        // passed on.
        fragment.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activityPhotoEditor);

        // The theme must provide an action bar, since ab is not checked for null.
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        Drawable colorDrawable = new ColorDrawable(getResources().getColor(ColorIds.actionBarColor));
        ab.setBackgroundDrawable(colorDrawable);

        getWindow().setStatusBarColor(getResources().getColor(ColorIds.actionBarColor));

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The cast expects the layout to declare a PhotoEditorFragment under this id.
        fragment =
                (PhotoEditorFragment) fragmentManager.findFragmentById(ViewIds.photoEditorFragment);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onPause() {
        UserInfo.cancelTimeout();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        UserInfo.ensureSessionActive(PhotoEditorActivity.this);

        // Loading happens on every resume, not only on first creation, so coming back to this
        // screen reloads the image from the same extras.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Both keys are required; if only one is present, no image is loaded.
            if (bundle.containsKey("FILE_PATH") && bundle.containsKey("location")) {
                fragment.loadImage(bundle.getString("FILE_PATH"), bundle.getString("location"));
            }
        }
    }
}
