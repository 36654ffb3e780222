package com.prireria.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.prireria.R;
import com.prireria.logic.Utils;
import com.prireria.logic.data.DataStore;
import com.prireria.logic.network.ITMRequest;
import com.prireria.logic.network.TMNetworkManager;
import com.prireria.logic.network.TMRequest;
import com.prireria.ui.base.BaseActivity;

/**
 * Offers the business account. Switching logs the consumer out and signs the stored number in as a
 * device user: the one-time PIN goes out by SMS and the pin code screen opens. Opened at the end of
 * onboarding ("isFromMAin" 12), a Continue button leads to the main screen instead.
 */
public class BusinessAccountScreenActivity extends BaseActivity implements View.OnClickListener, ITMRequest {

    private int isNotFromMain = 0;

    @Override
    protected int getContentId() {
        return R.layout.activity_business_account_screen;
    }

    @Override
    protected void onCreateAfterContentView() {
        super.onCreateAfterContentView();
        Bundle extras = getIntent().getExtras();
        if (extras != null)
            isNotFromMain = extras.getInt(IS_NOT_FROM_MAIN, 0);
        setupToolbar();
        findViewById(R.id.switchToBusinessButton).setOnClickListener(this);
        View continueButton = findViewById(R.id.continueButton);
        continueButton.setOnClickListener(this);
        continueButton.setVisibility(isNotFromMain == VALUE_IS_NOT_FROM_MAIN ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        // From onboarding the earlier screens were closed with finishAffinity, so no up arrow.
        if (isNotFromMain == VALUE_IS_NOT_FROM_MAIN) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.continueButton) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else if (v.getId() == R.id.switchToBusinessButton) {
            // The number stored at sign-in survives logOut; device users sign in with it.
            String phoneNumber = _sharedData.getString(USER_NUMBER, "");
            Utils.logOut(this);
            DataStore.getInstance().setConsumerUser(false);
            DataStore.getInstance().setPhoneDeviceNumber(phoneNumber);
            TMNetworkManager.getInstance().retrieveOneTimePINRequest(this, this, false);
            onStartProgress();
        }
    }

    @Override
    public void onSuccess(TMRequest request) {
        onStopProgress();
        if ((int) request.getResult() == 0) {
            startActivity(new Intent(this, AddPincodeActivity.class));
        } else {
            showAlertDialog(getString(R.string.error), getString(R.string.signup_general_error));
        }
    }

    @Override
    public void onFailure(TMRequest request) {
        onStopProgress();
        showAlertDialog(getString(R.string.error), getString(R.string.sign_in_no_connection_error));
    }
}
