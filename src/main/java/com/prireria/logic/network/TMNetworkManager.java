package com.prireria.logic.network;

import android.content.Context;
import android.util.Pair;

import com.prireria.logic.data.DataStore;
import com.prireria.logic.data.Definitions;
import com.prireria.logic.logger.Log;
import com.prireria.logic.network.requests.ActivateUserRequest;
import com.prireria.logic.network.requests.ConfirmCommandRequest;
import com.prireria.logic.network.requests.FormatPhoneNumberRequest;
import com.prireria.logic.network.requests.GetAppSettingsRequest;
import com.prireria.logic.network.requests.RetrieveOneTimePINRequest;
import com.prireria.logic.network.requests.SignUpRequest;
import com.prireria.logic.network.requests.SilentRetrieveCredentialsRequest;
import com.prireria.logic.network.requests.TMGetUserDetails;
import com.prireria.logic.network.requests.TMUpdateUserRequest;

import java.util.ArrayList;

/**
 * Builds the server requests, sets their URL and extra data, and starts them on their own thread.
 * Results reach the given listener on the main looper.
 */
public class TMNetworkManager implements ITMNetorkManager {

    private static final String TAG = "TMNetworkManager";

    /**
     * Delivery codes of the credentials request, the same the one-time PIN request sends by SMS.
     */
    private static final String RETRIEVE_BY_SMS = "2";

    private static TMNetworkManager mInstance;

    public static synchronized TMNetworkManager getInstance() {
        if (mInstance == null) {
            mInstance = new TMNetworkManager();
        }
        return mInstance;
    }

    private TMNetworkManager() {
    }

    @Override
    public void onFinish(TMRequest request) {
        Log.v(TAG, "onFinish ; request = " + request.getClass().getSimpleName() + " id = " + request.getID());
    }

    /**
     * Billing activation with the stored user name and password.
     */
    public TMRequest activateUserRequest(Context context, ITMRequest listener) {
        return startBillingRequest(context, listener, Definitions.uActivateUser);
    }

    /**
     * Billing deactivation; the same request as activation at its own URL.
     */
    public TMRequest deactivateUserRequest(Context context, ITMRequest listener) {
        return startBillingRequest(context, listener, Definitions.uDeactivateUser);
    }

    private TMRequest startBillingRequest(Context context, ITMRequest listener, String action) {
        ActivateUserRequest request = new ActivateUserRequest(context, listener, this);
        request.setUrl(Definitions.uBase + action);
        request.setMessageData(new String[]{DataStore.getInstance().userName(), DataStore.getInstance().password()});
        request.startRequest();
        return request;
    }

    /**
     * Sends the given user fields as name/value pairs.
     */
    public TMRequest updateUserRequest(Context context, ITMRequest listener, ArrayList<Pair<String, Object>> userProperties) {
        TMUpdateUserRequest request = new TMUpdateUserRequest(context, listener, this);
        request.setUrl(Definitions.uBase + Definitions.uUpdateUser);
        request.setMessageData(userProperties);
        request.startRequest();
        return request;
    }

    /**
     * Checks the one-time PIN; on success the request stores the user name and password.
     */
    public TMRequest silentRetrieveCredentialsRequest(Context context, ITMRequest listener, String loginId, String pin) {
        SilentRetrieveCredentialsRequest request = new SilentRetrieveCredentialsRequest(context, listener, this);
        request.setUrl(Definitions.uBase + Definitions.uSilentRetrieveCredentials);
        request.setMessageData(new String[]{loginId, RETRIEVE_BY_SMS, RETRIEVE_BY_SMS, pin});
        request.startRequest();
        return request;
    }

    public TMRequest getAppSettingsRequest(Context context, ITMRequest listener) {
        GetAppSettingsRequest request = new GetAppSettingsRequest(context, listener, this);
        request.setUrl(Definitions.uBase + Definitions.uGetAppSettings);
        request.startRequest();
        return request;
    }

    public TMRequest getUserDetails(Context context, ITMRequest listener) {
        TMGetUserDetails request = new TMGetUserDetails(context, listener, this);
        request.setUrl(Definitions.uBase + Definitions.uGetUserDetails);
        request.startRequest();
        return request;
    }

    /**
     * Answers a server command; a status of 1 or more sends it as a claim answer.
     */
    public TMRequest confirmCommandRequest(Context context, ITMRequest listener, int opId, int status) {
        ConfirmCommandRequest request = new ConfirmCommandRequest(context, listener, this);
        request.setUrl(Definitions.uBase + Definitions.uConfirmUserOperation);
        request.setMessageData(Integer.valueOf(opId));
        request.setStatus(status);
        request.startRequest();
        return request;
    }

    /**
     * Asks the server to format the number; the number goes in the URL path.
     */
    public TMRequest formatPhoneNumberRequest(Context context, ITMRequest listener, String phoneNumber) {
        FormatPhoneNumberRequest request = new FormatPhoneNumberRequest(context, listener, this);
        request.setUrl(Definitions.uBase5 + Definitions.uFormat + "/" + phoneNumber);
        request.startRequest();
        return request;
    }

    /**
     * Signs the number up; the request stores "mua_" + number as the user name.
     */
    public TMRequest signUpRequest(Context context, ITMRequest listener, String phoneNumber) {
        SignUpRequest request = new SignUpRequest(context, listener, this);
        request.setUrl(Definitions.uBase + Definitions.uSignUp);
        request.setMessageData(phoneNumber);
        request.startRequest();
        return request;
    }

    /**
     * Asks the server to send a one-time PIN by SMS or by a voice call.
     */
    public TMRequest retrieveOneTimePINRequest(Context context, ITMRequest listener, boolean sendAsVoice) {
        RetrieveOneTimePINRequest request = new RetrieveOneTimePINRequest(context, listener, this, sendAsVoice);
        request.setUrl(Definitions.uBase + Definitions.uRetrieveOneTimePIN);
        request.startRequest();
        return request;
    }
}
