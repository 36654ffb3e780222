package com.prireria.ui;

import android.support.v7.widget.Toolbar;

import com.prireria.R;

/**
 * Voice call number screen with its toolbar installed, so the Save or Done menu item shows.
 */
public class VoiceCallNumberActivity extends VoiceCallNumberActivityBase {

    @Override
    public void setupToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // 12 marks the end of onboarding; there is no up arrow, since the earlier screens were
        // closed with finishAffinity.
        if (isNotFromMain != VALUE_IS_NOT_FROM_MAIN) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            changeUpArrowColor(this);
        }
    }
}
