package com.prireria.ui;

import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.prireria.R;
import com.prireria.logic.data.DataStore;
import com.prireria.logic.network.ITMRequest;
import com.prireria.logic.network.TMNetworkManager;
import com.prireria.logic.network.TMRequest;
import com.prireria.ui.base.BaseActivity;

/**
 * Sign-in by phone number as a consumer user. The requests run in a chain, format the number, sign
 * it up, then send the one-time PIN by SMS, and each step is routed by its request ID; the pin code
 * screen opens at the end.
 */
public class AddUsersPhoneNumberActivityBase extends BaseActivity implements View.OnClickListener, ITMRequest {

    private static final int FORMAT_PHONE_NUMBER_REQUEST = 1;
    private static final int SIGN_UP_REQUEST = 2;
    private static final int RETRIEVE_PIN_REQUEST = 3;

    protected String mCountryCode;
    protected String mPhoneNumber;

    //UI components
    protected EditText mCountryCodeEditText;
    protected EditText mPhoneNumberEditText;
    protected Button mNextButton;

    @Override
    protected void onCreateAfterContentView() {
        super.onCreateAfterContentView();
        setupToolbar();
        // Order matters: subclasses assign the views in initViews that initListeners then uses.
        initViews();
        initListeners();
        mCountryCode = _sharedData.getString(USER_NUMBER_SPLITTED_COUNTRY_CODE, getString(R.string.voice_call_number_country_code));
        setCountryCodeText(mCountryCode);
    }

    @Override
    protected int getContentId() {
        return R.layout.activity_add_users_phone_number;
    }

    protected void initViews() {
        mPhoneNumberEditText = (EditText) findViewById(R.id.phoneNumberEditText);
    }

    //method to init views listener
    protected void initListeners() {
        mPhoneNumberEditText.addTextChangedListener(new TextWatcher() {
            @Override//do nothing here
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override//do nothing here
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // mPhoneNumber follows the text on every edit, so isValidInput checks what is on
                // screen.
                mPhoneNumber = s.toString();
            }
        });
    }

    protected void setCountryCodeText(String countryCode) {
    }

    protected String getCountryCode() {
        return mCountryCode;
    }

    //method to check if the input is valid: digits only, with an optional leading "+"
    protected boolean isValidInput() {
        return !TextUtils.isEmpty(mPhoneNumber) && (mCountryCode + mPhoneNumber).matches("\\+?[0-9]+");
    }

    protected void saveChanges() {
        String countryCode = getCountryCode();
        _sharedData.edit().putString(USER_NUMBER, countryCode + mPhoneNumber)
                .putString(USER_NUMBER_SPLITTED_COUNTRY_CODE, countryCode)
                .putString(USER_NUMBER_SPLITTED_WITHOUT_COUNTRY_CODE, mPhoneNumber).apply();
    }

    //method to submit the phone number
    protected void onPhoneNumberRequest() {
        DataStore.getInstance().setConsumerUser(true);
        TMRequest request = TMNetworkManager.getInstance().formatPhoneNumberRequest(this, this, _sharedData.getString(USER_NUMBER, ""));
        request.setID(FORMAT_PHONE_NUMBER_REQUEST);

        onStartProgress();
    }

    @Override
    public void onSuccess(TMRequest request) {
        TMRequest nextRequest;
        switch (request.getID()) {
            case FORMAT_PHONE_NUMBER_REQUEST: {
                // The result is the number as the server writes it, which is what later sign-ins
                // (also the business switch) send.
                String formattedNumber = request.getResult();
                if (formattedNumber == null || !formattedNumber.matches("\\+?[0-9]+")) {
                    onStopProgress();
                    showAlertDialog(getString(R.string.error), getString(R.string.signup_general_error));
                    break;
                }
                _sharedData.edit().putString(USER_NUMBER, formattedNumber).apply();
                nextRequest = TMNetworkManager.getInstance().signUpRequest(this, this, formattedNumber);
                nextRequest.setID(SIGN_UP_REQUEST);
                break;
            }
            case SIGN_UP_REQUEST:
                // A number signed up before gets a non-zero code here yet may still sign in, so the
                // PIN request is what decides.
                nextRequest = TMNetworkManager.getInstance().retrieveOneTimePINRequest(this, this, false);
                nextRequest.setID(RETRIEVE_PIN_REQUEST);
                break;

            case RETRIEVE_PIN_REQUEST:
                onStopProgress();
                if ((int) request.getResult() == 0) {
                    startActivity(new Intent(this, AddPincodeActivity.class));
                } else {
                    showAlertDialog(getString(R.string.error), getString(R.string.signup_general_error));
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onFailure(TMRequest request) {
        onStopProgress();
        showAlertDialog(getString(R.string.error), getString(R.string.sign_in_no_connection_error));
    }

    @Override
    public void onClick(View v) {

    }
}
