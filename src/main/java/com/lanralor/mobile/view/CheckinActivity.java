/*
 * Hosts the check-in screen: onCreate tints the action bar and status bar with the app color and
 * inflates the check-in layout, which holds the screen's content. The camera key is consumed, Up
 * finishes the activity, and onPause and onResume cancel and then re-check the UserInfo session.
 */
package com.lanralor.mobile.view;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.lanralor.customer.model.UserInfo;
import com.lanralor.mobile.res.ColorIds;
import com.lanralor.mobile.res.LayoutIds;

public final class CheckinActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme must provide an action bar, since ab is used without a null check.
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        Drawable colorDrawable = new ColorDrawable(getResources().getColor(ColorIds.actionBarColor));
        ab.setBackgroundDrawable(colorDrawable);

        getWindow().setStatusBarColor(getResources().getColor(ColorIds.actionBarColor));

        setContentView(LayoutIds.activityCheckin);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Consuming the camera key by returning true keeps it from the default handling.
            case KeyEvent.KEYCODE_CAMERA:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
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
        // Here the session check runs before super.onResume, while onPause cancels the timeout
        // before super.onPause.
        UserInfo.ensureSessionActive(CheckinActivity.this);
        super.onResume();
    }
}
