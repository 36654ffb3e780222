/*
 * Shows the add-emergency-contact screen with a toolbar and an Add button. A tap on Add starts the
 * base class's READ_CONTACTS check, which leads on to contact selection.
 */
package com.prireria.ui;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import com.prireria.R;

public class AddEmergencyContactActivity extends AddEmergencyContactActivityBase implements View.OnClickListener {

    private Button mAddContactsButton;

    @Override
    protected void onCreateAfterContentView() {
        super.onCreateAfterContentView();

        setupToolbar();

        mAddContactsButton = (Button) findViewById(R.id.addButtonAddEmergencyContactActivity);
        mAddContactsButton.setOnClickListener(this);
    }

    // mehtod to setup toolbar
    @Override
    public void setupToolbar() {
        // With VALUE_IS_NOT_FROM_MAIN only the title is hidden and no up arrow appears; in every
        // other case the up arrow is shown and tinted.
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        if (isNotFromMain == VALUE_IS_NOT_FROM_MAIN) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }else if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            changeUpArrowColor(this);
        }
    }

    @Override
    public void onClick(View view) {
        // Only the Add button is handled; other views routed here are ignored.
        if (view.getId() == R.id.addButtonAddEmergencyContactActivity) {
            checkReadContactsPermission();
        }
    }

}
