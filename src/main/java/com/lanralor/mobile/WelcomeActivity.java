/*
 * Shows a five-page introduction, then opens HomeActivity. onCreate sets the status bar color,
 * loads the default preferences, and addSlides builds the pages with the skip button disabled.
 * Done and skip both end in finishIntro. finishIntro clears the firstRun preference with up to
 * five commit attempts and tells HomeActivity whether this was the first run.
 */
package com.lanralor.mobile;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.github.appintro.AppIntro;
import com.github.appintro.AppIntroFragment;
import com.github.appintro.model.SliderPage;
import com.github.appintro.model.SliderPagerBuilder;
import com.lanralor.mobile.res.ColorIds;
import com.lanralor.mobile.res.DrawableIds;
import com.lanralor.mobile.res.MiscIds;
import com.lanralor.mobile.util.DbLogger;

public class WelcomeActivity extends AppIntro {

    private SharedPreferences prefs;

    /**
     * commit pref changes, retry up to (5) times on failure, log warnings on failures
     * @param edit the editor to commit
     */
    private void commitWithRetry(SharedPreferences.Editor edit) {
        // With this limit the loop runs while ret_ct is 0 through 4, so commit is tried at most
        // five times.
        int ret_ent = 4;
        int ret_ct = 0;
        boolean ret = false;
        // Stops after the first successful commit. If all five attempts fail, a warning is logged
        // for each one and the method returns without signaling failure.
        while (ret_ct <= ret_ent && !ret) {
            ret = edit.commit();
            if (!ret) {
                DbLogger.logWarning("WelcomeActivity", "WelcomeActivity: commit() failure");
            }
            ret_ct++;
        }
    }

    private void finishIntro() {
        // clear the firstRun flag
        boolean firstRun = prefs.getBoolean("firstRun", true);
        if (firstRun) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("firstRun", false);
            // Only written when still set, so later runs of the intro skip the commit.
            commitWithRetry(edit);
        }

        // open the home activity screen
        Intent intent = new Intent(WelcomeActivity.this, HomeActivity.class);
        // The extra carries the old flag value: true on the first completion, false after that.
        intent.putExtra("doRefresh", firstRun);
        startActivity(intent);
        // Finishing removes the intro from the back stack, so Back from the home screen does not
        // return here.
        finish();
    }

    private void addSlides() {
        // One builder serves every slide. Each chain sets the same five fields before build, so no
        // value carries over from the slide before.
        SliderPagerBuilder builder = new SliderPagerBuilder();
        SliderPage greetingSlide = null;

        // With skip disabled, users finish through the done button. onSkipPressed would end the
        // same way.
        setSkipButtonEnabled(false);
        setImmersiveMode();
        setBarColor(ContextCompat.getColor(this, ColorIds.primary));

        greetingSlide = builder.title("Welcome to the new Exemplar Mobile App!")
                .titleTypefaceFontRes(MiscIds.miscId)
                .description("Swipe left to learn about the improvements we've made!")
                .imageDrawable(DrawableIds.welcome_intro)
                .backgroundColor(ContextCompat.getColor(this, ColorIds.primary))
                .build();

        SliderPage projectSlide = builder.title("New Home screen!")
                .titleTypefaceFontRes(MiscIds.miscId)
                .description("View your recent photos & projects as well as projects that are due soon. Tap 'All Projects' to see the full list of projects assigned to you.")
                .imageDrawable(DrawableIds.home_screen)
                .backgroundColor(ContextCompat.getColor(this, ColorIds.primary))
                .build();

        SliderPage menuSlide = builder.title("The Home Menu")
                .titleTypefaceFontRes(MiscIds.miscId)
                .description("Here you can access the Uploads list, Settings, and even submit a support request in the Help screen.")
                .imageDrawable(DrawableIds.home_menu)
                .backgroundColor(ContextCompat.getColor(this, ColorIds.primary))
                .build();

        SliderPage mapSlide = builder.title("Project Details screen improvements!")
                .titleTypefaceFontRes(MiscIds.miscId)
                .description("Swipe left and right on the map to switch between the map, street view, and property photos.")
                .imageDrawable(DrawableIds.project_details)
                .backgroundColor(ContextCompat.getColor(this, ColorIds.primary))
                .build();

        SliderPage finalSlide = builder.title("Thanks for using Exemplar!")
                .titleTypefaceFontRes(MiscIds.miscId)
                .description("Get Started!")
                .imageDrawable(DrawableIds.get_started)
                .backgroundColor(ContextCompat.getColor(this, ColorIds.primary))
                .build();

        // Slides appear in the order they are added here.
        addSlide(AppIntroFragment.newInstance(greetingSlide));
        addSlide(AppIntroFragment.newInstance(projectSlide));
        addSlide(AppIntroFragment.newInstance(menuSlide));
        addSlide(AppIntroFragment.newInstance(mapSlide));
        addSlide(AppIntroFragment.newInstance(finalSlide));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(getResources().getColor(ColorIds.primary));

        // Loaded before addSlides and before any button can call finishIntro, which reads it.
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        // create the intro slides
        addSlides();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        // The base handler runs first, then the shared finish logic.
        super.onDonePressed(currentFragment);
        finishIntro();

    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        finishIntro();
    }

}
