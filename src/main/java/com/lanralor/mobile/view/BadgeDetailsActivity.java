/*
 * Shows one ID badge on a screen of its own: onCreate reads the IdBadge parcelable from the
 * launching intent and fills title, name, expiry and status views, and a photo when the badge has
 * a path. The camera key is consumed and the Up arrow finishes the activity. onPause cancels the
 * UserInfo timeout and onResume calls ensureSessionActive, which ties the session check to this
 * screen being in front.
 */
package com.lanralor.mobile.view;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.lanralor.customer.model.IdBadge;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.mobile.R;
import com.lanralor.mobile.res.ColorIds;
import com.lanralor.mobile.res.LayoutIds;

import java.util.Locale;

/**
 * Styles the action bar and status bar with the app color, then shows the badge handed to it
 * (EXTRA_ID_BADGE) in the badge details layout.
 */
public final class BadgeDetailsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme must supply an action bar, because ab is used here without a null check.
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        // The same color resource tints both the action bar and, below, the status bar.
        Drawable colorDrawable = new ColorDrawable(getResources().getColor(ColorIds.actionBarColor));
        ab.setBackgroundDrawable(colorDrawable);

        getWindow().setStatusBarColor(getResources().getColor(ColorIds.actionBarColor));

        // The layout must be set before the findViewById calls below, or they would find no views.
        setContentView(LayoutIds.activityBadgeDetails);

        // The badge tapped in the check-in list, shown as its row shows it, with its status message.
        IdBadge badge = getIntent().getParcelableExtra("EXTRA_ID_BADGE");
        ((TextView) findViewById(R.id.badge_title)).setText(badge.getIdNumber().toUpperCase(Locale.ENGLISH));
        ((TextView) findViewById(R.id.badge_status)).setText(badge.getFirstName());
        ((TextView) findViewById(R.id.badge_extra)).setText(badge.getSurname());
        ((TextView) findViewById(R.id.badge_date)).setText(badge.getExpiresText());
        ((TextView) findViewById(R.id.badge_status_message)).setText(badge.getValidationStateMessage());
        // Without a photo path the thumbnail view keeps whatever the layout gives it.
        if (badge.getPhotoPath() != null) {
            ((ImageView) findViewById(R.id.badge_thumbnail)).setImageBitmap(badge.loadScaledPhoto(128));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Returning true consumes the camera button, so it never reaches the default key
            // handling.
            case KeyEvent.KEYCODE_CAMERA:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up arrow is handled; any other item returns false and is left to other
        // handlers.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onPause() {
        // The timeout is cancelled before super.onPause runs.
        UserInfo.cancelTimeout();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The session is checked after super.onResume, on every return to this screen.
        UserInfo.ensureSessionActive(this);
    }
}
