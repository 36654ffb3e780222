/*
 * Verifies a PIN and chains network requests until the user is sent on. Tapping Next leads to a
 * credential request keyed by login id and PIN. onSuccess switches on each request's ID and
 * decides the next step: consumers get an app-settings request that may lead to a claim, to
 * sign-up or to a user-details request, while other users go straight to user details. The
 * user-details result then routes to the emergency-contact, sign-up or voice-number screen and
 * clears the task. Progress starts when a chain begins and stops in each branch that ends it.
 */
package com.prireria.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.prireria.R;
import com.prireria.logic.application.SEAApplication;
import com.prireria.logic.data.DataStore;
import com.prireria.logic.data.Definitions;
import com.prireria.logic.network.ITMRequest;
import com.prireria.logic.network.TMNetworkManager;
import com.prireria.logic.network.TMRequest;
import com.prireria.ui.base.BaseActivity;

public class AddPincodeActivityBase extends BaseActivity implements View.OnClickListener, ITMRequest {

    /**
     * Request IDs, set right after each request is created and read back in onSuccess to choose
     * the next step.
     */
    private static final int RETRIEVE_PASSWORD_REQUEST = 2;
    private static final int GET_APP_SETTINGS = 3;
    private static final int CONFIRM_REQUEST = 4;

    /**
     * Protected so subclasses can match the user-details step.
     */
    protected static final int GET_USER_DETAILS = 1;
    /**
     * Updated by the text watcher on every edit and stays null until the first edit.
     */
    protected String mPinCode;

    //UI components
    protected EditText mPinCodeEditText;
    protected Button mNextButton;

    @Override
    protected void onCreateAfterContentView() {
        super.onCreateAfterContentView();
        // initViews must run first so the views exist before initListeners attaches to them.
        initViews();
        initListeners();
    }


    protected void initViews() {
        mPinCodeEditText = (EditText) findViewById(R.id.pinCodeEditText_AddPinCodeActivity);
    }

    //method to init views listener
    protected void initListeners() {
        // Throws if the subclass's initViews has not assigned mNextButton.
        mNextButton.setOnClickListener(this);
        mPinCodeEditText.addTextChangedListener(new TextWatcher() {
            @Override//do nothing here
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override//do nothing here
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mPinCode = s.toString();
            }
        });

    }

    //method to disable submit button
    private void disableButton() {
        mNextButton.setEnabled(false);
    }

    //method to enable submit button
    private void enableButton() {
        mNextButton.setEnabled(true);
    }

    //method to check if the input is valid
    protected boolean isValidInput() {
        // Only null or empty fails; the PIN's length and characters are not checked.
        return !TextUtils.isEmpty(mPinCode);
    }

    //method to submit the pin code
    protected void onPinCodeRequest() {
        // Consumer users log in with their user name, everyone else with the device phone number.
        String loginId = DataStore.getInstance().isConsumerUser() ? DataStore.getInstance().userName() : DataStore.getInstance().getPhoneDeviceNumber();

        TMRequest request = TMNetworkManager.getInstance().silentRetrieveCredentialsRequest(this, this, loginId, mPinCode);
        request.setID(RETRIEVE_PASSWORD_REQUEST);

        onStartProgress();
    }

    @Override
    public void onSuccess(TMRequest request) {
        TMRequest nextRequest;
        switch (request.getID()) {
            case RETRIEVE_PASSWORD_REQUEST: {
                // A null result means the credentials were accepted; anything else is the error
                // text to show.
                if (request.getResult() == null) {
                    if (DataStore.getInstance().isConsumerUser()) {
                        // Consumers need app settings before user details; other users skip that
                        // step.
                        nextRequest = TMNetworkManager.getInstance().getAppSettingsRequest(this, this);
                        nextRequest.setID(GET_APP_SETTINGS);
                    } else {
                        nextRequest = TMNetworkManager.getInstance().getUserDetails(this, this);
                        nextRequest.setID(GET_USER_DETAILS);
                    }
                } else {
                    onStopProgress();
                    // the result is an error message
                    String errorMessage = request.getResult();
                    showAlertDialog(getString(R.string.error), errorMessage);
                }
                break;
            }

            case GET_APP_SETTINGS: {
                // Index 0 holds the return code and index 1 a Boolean that, when true, routes to
                // the claim flow.
                Object[] objects = (Object[]) request.getResult();
                int returnCode = (int) objects[0];

                switch (returnCode) {
                    case 0:
                        if ((Boolean) objects[1]) {
                            onStopProgress();
                            // handle claim in base Activity
                            handleClaim();
                        } else {
                            nextRequest = TMNetworkManager.getInstance().getUserDetails(this, this);
                            nextRequest.setID(GET_USER_DETAILS);
                        }
                        break;
                    // Return codes 37, 45 and 55 all send the user to sign-up; any other nonzero
                    // code shows the general error.
                    case 37:
                    case 45:
                    case 55:
                        onStopProgress();
                        //Showing Sign Up Activity for new CUSTOMER
                        Intent signUpIntent = new Intent(this, SignUpActivity.class);
                        startActivity(signUpIntent);
                        break;

                    default:
                        onStopProgress();
                        showAlertDialog(getString(R.string.error), getString(R.string.signup_general_error));
                        break;
                }
                break;
            }
            case GET_USER_DETAILS: {
                // Every outcome of this step ends the chain, so progress stops up front.
                onStopProgress();

                int returnCode = (int) request.getResult();

                if (returnCode == 0) {

                    if (DataStore.getInstance().isConsumerUser()) {
                        SharedPreferences preferences = SEAApplication.getInstance().getSharedData();
                        // need to check if we have names and billing Activate
                        String fName = preferences.getString("FirstName", null);
                        String lName = preferences.getString("LastName", null);
                        // Activation needs both names non-empty and a billing state other than
                        // NONE.
                        boolean isActivated = !TextUtils.isEmpty(fName) && !TextUtils.isEmpty(lName);

                        // BILLING_ACTIVATE is kept as an enum ordinal; a stored value outside the
                        // enum's range throws ArrayIndexOutOfBoundsException.
                        Definitions.BillingActivate billingActivate = Definitions.BillingActivate.values()[preferences.getInt("BILLING_ACTIVATE", 0)];
                        isActivated = isActivated && billingActivate != Definitions.BillingActivate.NONE;
                        if (isActivated) {
                            DataStore.getInstance().setUserActivated(true);
                            Intent intent = new Intent(this, AddEmergencyContactActivity.class);
                            intent.putExtra(IS_NOT_FROM_MAIN, VALUE_IS_NOT_FROM_MAIN);
                            startActivity(intent);
                            // finishAffinity clears this task's screens, so Back cannot return to
                            // the PIN flow.
                            finishAffinity();
                        } else {
                            // open Sign up to continue
                            Intent signUpIntent = new Intent(this, SignUpActivity.class);
                            signUpIntent.putExtra(IS_NOT_FROM_MAIN, VALUE_IS_NOT_FROM_MAIN);
                            startActivity(signUpIntent);
                            finishAffinity();
                        }
                    } else {
                        // this is subscriber
                        DataStore.getInstance().setUserActivated(true);

                        Intent intent = new Intent(this, VoiceCallNumberActivity.class);
                        intent.putExtra(IS_NOT_FROM_MAIN, VALUE_IS_NOT_FROM_MAIN);
                        startActivity(intent);
                        finishAffinity();
                    }
                } else {
                    // Progress was already stopped at the top of this case.
                    showAlertDialog(getString(R.string.error), getString(R.string.signup_general_error));
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    public void onFailure(TMRequest request) {
        // Any failed request in the chain ends it here with the no-connection message.
        onStopProgress();
        showAlertDialog(getString(R.string.error), getString(R.string.sign_in_no_connection_error));
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void handleClaimFinish() {
        // After a claim, the chain picks up again at user details, whose result goes through the
        // GET_USER_DETAILS case in onSuccess.
        onStartProgress();
        TMRequest tmRequest = TMNetworkManager.getInstance().getUserDetails(this, this);
        tmRequest.setID(GET_USER_DETAILS);

    }

    private void gotoNextScreen() {
    }

    protected void showSnackBar() {

    }


    @Override
    protected int getContentId() {
        // Must contain pinCodeEditText_AddPinCodeActivity and whatever views the subclass looks
        // up.
        return R.layout.activity_add_pincode;
    }
}
