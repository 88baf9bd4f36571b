/*
 * Hosts a ScreenShareFragment for one meeting. onCreate reads meetingId from the intent extras,
 * looks up an existing fragment by tag after recreation, then calls configureStream. That call
 * adds a new fragment only when none was found, so a restored fragment is not replaced.
 */
package com.lanralor.mobile;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.lanralor.mobile.fragment.ScreenShareFragment;
import com.lanralor.mobile.res.ColorIds;
import com.lanralor.mobile.res.LayoutIds;
import com.lanralor.mobile.res.MenuIds;
import com.lanralor.mobile.res.ViewIds;

public class VideoChatConfigurationActivity extends AppCompatActivity {

    private static final String TAG = VideoChatConfigurationActivity.class.getSimpleName();

    private Fragment configFragment;
    /**
     * Stays null when the intent has no extras. If extras exist without the key, getLong gives 0.
     */
    private Long meetingId;

    public void configureStream(Long meetingId) {
            try {
                    // Guards against adding a second fragment when one was restored or created
                    // earlier.
                    if (configFragment == null) {
                        configFragment = ScreenShareFragment.newInstance(this, meetingId);
                        showFragment(configFragment);
                    }
            } catch (Exception e) {
                    Log.e(TAG, "Failed to go back to configure stream.");
                    e.printStackTrace();

            }
    }

    public void showFragment(Fragment videoFragment) {
    getSupportFragmentManager().beginTransaction()
            .replace(ViewIds.fragment_container, videoFragment, ScreenShareFragment.class.getName())
            .commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_video_chat_configuration);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(ColorIds.primary)));
        getWindow().setStatusBarColor(getResources().getColor(ColorIds.primary));

        Bundle extras =  getIntent().getExtras();
        if (extras != null) {
            meetingId =
                    extras.getLong("meetingId");
        }

        if (savedInstanceState != null) {
            // Only a recreated activity can already hold the fragment, so the lookup is skipped on
            // first launch.
            configFragment = getSupportFragmentManager().findFragmentByTag(ScreenShareFragment.class.getName());
        }

        configureStream(meetingId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(MenuIds.menu_video_chat_configuration, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == ViewIds.action_close) {
            // Closing the screen ends the activity. Other menu items go to the default handling.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
