/*
 * Configures an AppIntro walkthrough. onCreate adds slides through the overridable addFragments,
 * then applies colours and the done label in addSettings, and hides the action bar if there is
 * one. The boolean extra read in addSettings decides both the done-button text and the screen that
 * startNextActivity opens. Done and Skip both lead there and close the walkthrough.
 */
package com.prireria.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.prireria.R;

public class IntroActivityBase extends AppIntro {

    /**
     * Parsed with Color.parseColor. The unselected indicator colour uses the eight-digit #AARRGGBB
     * form, so it carries an alpha channel.
     */
    public static final String SEPARATOR_COLOR = "#d8d8d8";
    public static final String SELECTED_INDICATOR_COLOR = "#cccccc";
    public static final String UNSELECTED_INDICATOR_COLOR = "#E6ffffff";

    /**
     * Defaults to true when the intent lacks the extra. It is set only in addSettings, so it is
     * valid only after onCreate.
     */
    boolean _shouldShowActivate;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Slides are added before the settings are applied, and subclasses change the slide set by
        // overriding this call.
        addFragments();

        addSettings();
        if(getSupportActionBar() != null)
            getSupportActionBar().hide();
    }


    protected void addFragments() {

        addSlide(AppIntroFragment.newInstance(getString(R.string.title_first_intro_fragment), getString(R.string.description_first_intro_fragment),
                R.drawable.group_4, ContextCompat.getColor(getBaseContext(), R.color.intro_fragments_background)));

        addSlide(AppIntroFragment.newInstance(getString(R.string.title_second_intro_fragment), getString(R.string.description_second_intro_fragment),
                R.drawable.group_9, ContextCompat.getColor(getBaseContext(), R.color.intro_fragments_background)));

        addSlide(AppIntroFragment.newInstance(getString(R.string.title_third_intro_fragment), getString(R.string.description_third_intro_fragment),
                R.drawable.ambulance, ContextCompat.getColor(getBaseContext(), R.color.intro_fragments_background)));

        addSlide(AppIntroFragment.newInstance(getString(R.string.title_fourth_intro_fragment), getString(R.string.description_fourth_intro_fragment),
                R.drawable.mua_walktrogh_3, ContextCompat.getColor(getBaseContext(), R.color.intro_fragments_background)));

    }



    protected void addSettings() {

        // Example: with no extra, the value is true, so the done label shows the activation text
        // and the next screen is AddUsersPhoneNumberActivity.
        _shouldShowActivate = getIntent().getBooleanExtra("key_walkthrough_activate", true);

        setSeparatorColor(Color.parseColor(SEPARATOR_COLOR));
        setColorSkipButton(Color.WHITE);
        setColorDoneText(Color.WHITE);
        setNextArrowColor(Color.WHITE);

        setIndicatorColor(Color.parseColor(SELECTED_INDICATOR_COLOR), Color.parseColor(UNSELECTED_INDICATOR_COLOR));

        setDoneText(getString(
                _shouldShowActivate ?
                        R.string.intro_activity_done_with_activation : R.string.intro_activity_done_without_activation));

    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        // Calling finish after starting the next screen keeps the walkthrough off the back stack.
        // Skip does the same below.
        super.onDonePressed(currentFragment);
        startNextActivity();
        finish();
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        startNextActivity();
        finish();
    }

    /**
     * Reads the flag cached by addSettings. A false value goes to MainActivity instead of the
     * phone number screen.
     */
    public void startNextActivity() {

        if (_shouldShowActivate)
            startActivity(new Intent(this, AddUsersPhoneNumberActivity.class));
        else
            startActivity(new Intent(this, MainActivity.class));
    }
}
