/*
 * Adds the Next button and white field tint to the PIN entry screen; Next submits the PIN when one
 * has been typed and otherwise shows a snackbar.
 */
package com.prireria.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.Button;

import com.prireria.R;

public class AddPincodeActivity extends AddPincodeActivityBase {

    @Override
    protected void onCreateAfterContentView() {
        super.onCreateAfterContentView();

        mPinCodeEditText.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.nextButton_AddPinCodeActivity) {
            if (isValidInput()) {
                onPinCodeRequest();
            } else {
                showSnackBarMessage(getString(R.string.pin_code_snack_bar_message), null, null, R.id.addPinCodeLayout);
            }
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Must be set here because the base class calls initListeners right after initViews and
        // attaches its click listener to mNextButton.
        mNextButton = (Button) findViewById(R.id.nextButton_AddPinCodeActivity);
    }


}
