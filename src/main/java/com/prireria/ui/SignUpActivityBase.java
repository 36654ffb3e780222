/*
 * Runs the sign-up screen: it shows trial or cost text, checks the names on Next, then makes two
 * network requests in sequence. The activation request (ID 2) goes first, and a result of 0
 * triggers doLogin, which sends FIRST_NAME and LAST_NAME (ID 1). A null result from that update
 * saves the names, marks the user activated and opens AddEmergencyContactActivity. Subclasses
 * supply names and error display through protected hooks that do nothing here. The base
 * getNameText returns "", so without an override the first-name check fails.
 */
package com.prireria.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.prireria.R;
import com.prireria.logic.application.SEAApplication;
import com.prireria.logic.data.DataStore;
import com.prireria.logic.data.Definitions;
import com.prireria.logic.network.ITMRequest;
import com.prireria.logic.network.TMNetworkManager;
import com.prireria.logic.network.TMRequest;
import com.prireria.ui.base.BaseActivity;
import com.prireria.ui.doNotSellMyData.DoNotSellMyDataActivity;

import java.util.ArrayList;

public class SignUpActivityBase extends BaseActivity implements View.OnClickListener, ITMRequest {

    public static final String IS_FROM_SIGN_UP_ACTIVITY = "isFromSignUpActivity";
    /**
     * Request IDs are set on each request so onSuccess can tell which reply arrived.
     */
    private static final int UPDATE_USER_DETAILS_REQUEST = 1;
    private static final int ACTIVATE_APP_REQUEST = 2;

    private Button mNextButton;
    private TextView termsOfService;
    protected TextView doNotSellMyData;
    private TextView mExplainTextView;

    @Override
    protected void onCreateAfterContentView() {
        super.onCreateAfterContentView();
        setupToolbar();
        // initViews must precede initListeners, which uses mNextButton.
        initViews();
        initListeners();
    }

    @Override
    protected int getContentId() {
        return R.layout.activity_sign_up;
    }

    protected void initViews() {
        mNextButton = findViewById(R.id.next_btn_sign_up_activity);
        termsOfService = findViewById(R.id.terms_of_service_tv);
        doNotSellMyData = findViewById(R.id.do_not_sell_my_data_text_view);
        // LinkMovementMethod makes links in the terms text clickable.
        termsOfService.setMovementMethod(LinkMovementMethod.getInstance());
        doNotSellMyData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SignUpActivityBase.this, DoNotSellMyDataActivity.class);
                startActivity(intent);
            }
        });

        // OR keeps the existing paint flags and adds underline.
        doNotSellMyData.setPaintFlags(doNotSellMyData.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        doNotSellMyData.setTextColor(getResources().getColor(android.R.color.white));
        mExplainTextView = findViewById(R.id.explain_text_view);
        // The stored ordinal indexes BillingActivate.values(); the default 0 picks the first
        // constant, and an ordinal past the end throws ArrayIndexOutOfBoundsException.
        Definitions.BillingActivate activateStatus = Definitions.BillingActivate.values()[SEAApplication.getInstance().getSharedData().getInt("BILLING_ACTIVATE", 0)];
        long regDate = SEAApplication.getInstance().getSharedData().getLong("REGISTRATION_DATE", 0);
        int daysLeft = 0;
        // 0 means no registration date is stored, so only the cost-based trial text is shown.
        if (regDate == 0) {
            String cost = ((SEAApplication) getApplication()).getSettings().getSetting("service.cost");
            mExplainTextView.setText(String.format(getString(R.string.explain_text_view_trial_days), cost));
        } else {

            // Integer division floors to whole days, e.g. 163,800,000 ms (45.5 hours) / 86,400,000
            // = 1, giving daysLeft 29.
            long days = (System.currentTimeMillis() - regDate) / ((1000 * 60 * 60 * 24));
            // trial period is 30 days from registration
            daysLeft = 30 - (int) days;
            // Text is shown while not ACCEPTED and daysLeft ≥ 0; day 30 shows 0 days, day 31 gives
            // -1 and clears it.
            if (activateStatus != Definitions.BillingActivate.ACCEPTED && daysLeft >= 0) {
                String cost = ((SEAApplication) getApplication()).getSettings().getSetting("service.cost");
                mExplainTextView.setText(String.format(getString(R.string.explain_text_view_trial_days_left), daysLeft, cost));
            } else {
                mExplainTextView.setText("");
            }
        }

    }

    private void initListeners() {
        mNextButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.next_btn_sign_up_activity) {
            hideKeyboard();
            String firstName = getNameText(true);
            String lastName = getNameText(false);
            // The first name is checked before the last, and only the first failing field is
            // flagged before returning.
            if (firstName.length() == 0 || containsIllegals(firstName)) {
                setErrorMsg(true);
                return;
            }
            if (lastName.length() == 0 || containsIllegals(lastName)) {
                setErrorMsg(false);
                return;
            }
            // Errors are cleared only when both names pass.
            setTextError();
            activateUser();

        }
    }

    /**
     * Base hooks: an empty name, no illegal characters and no error display, meant to be
     * overridden.
     */
    protected String getNameText(boolean first) {
        return "";
    }

    protected boolean containsIllegals(String name) {
        return false;
    }

    protected void setErrorMsg(boolean first) {
    }

    protected void setTextError() {
    }

    protected void activateUser() {
        TMRequest activateUseRequest = TMNetworkManager.getInstance().activateUserRequest(this, this);
        activateUseRequest.setID(ACTIVATE_APP_REQUEST);
        // Progress stays on through both requests; it stops on an activation error, on the update
        // reply or on any failure.
        onStartProgress();
    }

    /**
     * Only reached from onSuccess after activation returns 0; it sends the same names that passed
     * validation.
     */
    private void doLogin() {
        ArrayList<Pair<String, Object>> userProperties = new ArrayList<Pair<String, Object>>();
        userProperties.add(new Pair<String, Object>("FIRST_NAME", getNameText(true)));
        userProperties.add(new Pair<String, Object>("LAST_NAME", getNameText(false)));
        TMRequest updateUserPropertiesRequest = TMNetworkManager.getInstance().updateUserRequest(this, this, userProperties);
        updateUserPropertiesRequest.setID(UPDATE_USER_DETAILS_REQUEST);
    }

    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        // The keyboard is hidden only when some view has focus.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public boolean validateUserName(String userName) {
        // True for any non-empty string, spaces included.
        if (userName.length() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public void onSuccess(TMRequest request) {
        if (request.getID() == ACTIVATE_APP_REQUEST) {
            // For the activation request, a result of 0 counts as success.
            int activateRequestResult = (int) request.getResult();
            if (activateRequestResult == 0) {
                doLogin();
            } else {
                showAlertDialog(getString(R.string.error), getString(R.string.signup_general_error));
                onStopProgress();
            }
        } else if (request.getID() == UPDATE_USER_DETAILS_REQUEST) {
            // Progress stops before the result is checked, so both outcomes end it.
            onStopProgress();
            String error = (String) request.getResult();
            if (error == null) { // no error
                SharedPreferences editor = SEAApplication.getInstance().getSharedData();
                // Each name is written in its own edit and committed synchronously.
                editor.edit().putString("FirstName", getNameText(true)).commit();
                editor.edit().putString("LastName", getNameText(false)).commit();
                DataStore.getInstance().setUserActivated(true);
                Intent intent = new Intent(this, AddEmergencyContactActivity.class);
                intent.putExtra(IS_NOT_FROM_MAIN, VALUE_IS_NOT_FROM_MAIN);
                startActivity(intent);
                // finishAffinity also finishes the activities below this one in the task that
                // share its affinity, so Back does not return to sign-up.
                finishAffinity();
            } else {
                showAlertDialog(getString(R.string.error), error);
            }
        }
    }

    @Override
    public void onFailure(TMRequest request) {
        // Either request failing ends progress and shows the same no-connection error.
        onStopProgress();
        showAlertDialog(getString(R.string.error), getString(R.string.sign_in_no_connection_error));
    }


}
