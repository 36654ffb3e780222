/*
 * Phone number entry screen with an editable country code. It binds the country code field and the
 * Next button, tints both fields white and fills in the stored country code. A text watcher copies
 * each edit back into mCountryCode. Next checks the input, then saves it and submits the number,
 * or shows a snackbar when the input is not valid.
 */
package com.prireria.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.prireria.R;

public class AddUsersPhoneNumberActivity extends AddUsersPhoneNumberActivityBase {

    @Override
    protected void onCreateAfterContentView() {

        super.onCreateAfterContentView();

        // Both fields must be bound by the time super returns, or these calls throw.
        mCountryCodeEditText.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        mPhoneNumberEditText.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        // The field starts with the stored value in mCountryCode; the watcher then writes later
        // edits back to it.
        mCountryCodeEditText.setText(mCountryCode);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.next_button_add_users_phone_number_activity) {
            if (isValidInput()) {
                // saveChanges runs before onPhoneNumberRequest, so whatever it stores holds the
                // input that just passed isValidInput.
                saveChanges();
                onPhoneNumberRequest();
            } else {
                showSnackBarMessage(getString(R.string.user_phone_number_snack_bar_message), null, null, R.id.addUserPhoneNumberLayout);
            }
        }
    }

    @Override
    protected void setCountryCodeText(String countryCode) {
        // setText fires the watcher added in initListeners, so mCountryCode is updated too.
        mCountryCodeEditText.setText(countryCode);
    }

    //method to disable submit button
    private void disableButton() {
        mNextButton.setEnabled(false);
    }

    //method to enable submit button
    private void enableButton() {
        mNextButton.setEnabled(true);
    }

    @Override
    protected void initViews() {
        super.initViews();
        mCountryCodeEditText = (EditText) findViewById(R.id.country_code_add_users_phone_number_activity);
        // Bound here so initListeners can attach to both views.
        mNextButton = (Button) findViewById(R.id.next_button_add_users_phone_number_activity);
    }

    //method to init views listener
    @Override
    protected void initListeners() {
        // The base listeners are attached first, then the Next button and country code listeners.
        super.initListeners();
        mNextButton.setOnClickListener(this);
        mCountryCodeEditText.addTextChangedListener(new TextWatcher() {
            @Override//do nothing here
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override//do nothing here
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Copies each edit straight into mCountryCode, including an empty field.
                mCountryCode = s.toString();
            }
        });
    }

    @Override
    protected String getCountryCode() {
        // Reads the field's current text directly instead of mCountryCode.
        return mCountryCodeEditText.getText().toString();
    }
}
