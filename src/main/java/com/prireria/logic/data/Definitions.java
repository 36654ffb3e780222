/*
 * Holds the app's server constants: fixed host URLs, REST operation names, request field names,
 * preference keys and numeric codes. It also holds the six endpoint base paths, which setBaseUrl
 * rebuilds from a single host. Those bases are mutable statics and stay null until setBaseUrl
 * runs.
 */
package com.prireria.logic.data;

@SuppressWarnings("ALL")
public class Definitions {

    public static final String JSON_ANDROID_PHONE_APP = "600401";
    public static final String USER_TYPE = "938";

    //BASE URLs

    public static final String ArthurProduction = "https://prod-host.example";
    /**
     * The non-production hosts are not picked anywhere in this code; SEAApplication uses a stored
     * BaseUrl or falls back to the production one.
     */
    public static final String QA = "https://qa-host.example";
    public static final String Crnd = "https://dev-host.example";
    public static final String Integration = "https://int-host.example";


    public static final String uGetAppSettings = "getAppSettings";
    public static final String uSignUp = "signUpUser";
    public static final String uUpdateUser = "updateUser";
    public static final String uConfirmUserOperation = "confirmUserOperation";
    public static final String uActivateUser = "activateApp";
    public static final String uDeactivateUser = "deactivateApp";
    public static final String uRetrieveOneTimePIN = "retrieveOneTimePINExt";
    public static final String uSilentRetrieveCredentials = "retrieveCredentials";
    public static final String uGetUserDetails = "getUserDetails";



    public static String uBase;
    public static String uBase2;
    public static String uBase3;
    public static String uBase4;
    public static String uBase5;
    public static String uBase6;

    public static void setBaseUrl(String url)
    {
        uBase = url + "/rest/user/";
        uBase2 = url + "/rest/folder/";
        uBase3 = url + "/rest/message/";
        uBase4 = url + "/rest/dialoggroup/";
        uBase5 = url + "/rest/phonenumber/";
        uBase6 = url + "/rest/authorizeddevice/";
    }


    public static final String tClass = "class";
    public static final String uFormat = "format";

    public static final String adIdentifier = "identifier";
    public static final String adUserName = "username";
    public static final String adPassword = "password";
    public static final String adDeviceValue = "deviceValue";

    /**
     * Keys for stored values, several of which DataStore uses in the CallFrom preferences.
     * cStartAlertFromEvent holds one of the event codes below, and 0 there means none.
     */
    public final static String cNeedActivate = "Need_Activate";
    public final static String cIsConsumerUser = "IsConsumerUser";
    public final static String cUserName = "UserName";
    public final static String cPassword = "Password";
    public final static String cFirstName = "FirstName";
    public final static String cLastName = "LastName";
    public final static String cPhoneDeviceNumber = "PhoneDeviceNumber";
    public final static String cAuthorizedDeviceAuthDetails = "AuthorizedDeviceAuthenticationDetails";
    public final static String cAuthDetails = "AuthenticationDetails";
    public final static String cIPDeviceAuthDetails = "IPDeviceAuthenticationDetails";
    public final static String cExtraData = "ExtraData";
    public final static String cAppCommands = "APP_COMMANDS";
    public final static String cEventAction = "EventAction";
    public final static String cEventActivityAction = "EventActivityAction";
    public final static String cEventState = "EventState";
    public final static String cStartAlertFromEvent = "startAlertFromEventType";
    public final static String cLastAuthorizedTime = "LastAuthorizedTime";

    public final static String cSettingBillingStatus = "BILLING_ACTIVATE";
    public final static String cSettingRegistrationDate = "REGISTRATION_DATE";
    public final static String cBaseUrl = "BaseUrl";

    public final static String cStart = "telemessage.web.services.";

    /**
     * getID returns the fixed id given here rather than the ordinal, so reordering the constants
     * keeps their ids.
     */
    public enum ClaimResponse
    {
        NONE(0),
        REJECT(1),
        CONFIRM(2);

        private int id;
        ClaimResponse(int id)
        {
            this.id = id;
        }

        public int getID()
        {
            return id;
        }
    }

    // alert start event types
    public static final int cSpecialKeyEvent = 1;
    public static final int cFallDetectionEvent = 2;
    public static final int cPressEvent = 3;
    public static final int cGalmerioLockScreenEvent = 4;
    public static final int cClaimUser = 5;

    /**
     * DataStore stores this as a boolean, separately from the numeric start event codes above.
     */
    public static final String cScreenOnEvent = "screenOnEvent";

    /**
     * value() is package-private while mValue is public, so code outside this package reads the
     * field directly.
     */
    public static enum BillingActivate {
        NONE(0), ACCEPTED(1), DECLINED(2);
        public int mValue;

        BillingActivate(int value) {
            mValue = value;
        }

        int value() {
            return mValue;
        }
        ;
    }

}
