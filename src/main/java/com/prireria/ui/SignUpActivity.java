/*
 * Supplies the name fields for the base sign-up flow: it reads first and last name from two
 * TextInputLayout wrappers, shows a per-field error and clears both errors. initViews calls the
 * base version first, so the base views and this class's wrappers are found together before any
 * click reaches getNameText.
 */
package com.prireria.ui;

import android.support.design.widget.TextInputLayout;

import com.prireria.R;

public class SignUpActivity extends SignUpActivityBase {

    /**
     * Wrapper whose error text marks an invalid first name.
     */
    protected TextInputLayout mFirstNameWrapper;
    protected TextInputLayout mLastNameWrapper;


    @Override
    protected void initViews() {
        super.initViews();
        mFirstNameWrapper = findViewById(R.id.first_name_wrapper);
        mLastNameWrapper = findViewById(R.id.last_name_wrapper);
    }

    @Override
    protected String getNameText(boolean first) {
        // Trimmed, so a name made only of spaces fails the base class length check.
        return first ? mFirstNameWrapper.getEditText().getText().toString().trim() : mLastNameWrapper.getEditText().getText().toString().trim();
    }

    @Override
    protected void setErrorMsg(boolean first) {
        if (first) {
            // Only the failing field gets an error, because the base returns after the first
            // failure.
            mFirstNameWrapper.setError(getString(R.string.first_name_error_msg));
        } else {
            mLastNameWrapper.setError(getString(R.string.last_name_error_msg));
        }
    }

    @Override
    protected void setTextError() {
        // Runs only after both names pass, and turns error display off on both wrappers.
        mFirstNameWrapper.setErrorEnabled(false);
        mLastNameWrapper.setErrorEnabled(false);
    }
}
