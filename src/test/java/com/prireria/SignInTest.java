/*
 * Drives the phone-number, PIN and sign-up screens against the test's RestServer. Each helper
 * builds a screen, types into it and clicks its next button without waiting. Results are then read
 * from the application's started-activity queue through nextScreen, from server fields and from
 * the app's shared data. Replies that arrive later are awaited with waitFor, on a dialog's title
 * or message, or on a server value. signIn, nextScreen and name are static, so they need no test
 * instance.
 */
package com.prireria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;
import android.widget.TextView;

import com.prireria.logic.data.DataStore;
import com.prireria.logic.network.TMNetworkManager;
import com.prireria.ui.AddEmergencyContactActivity;
import com.prireria.ui.AddPincodeActivity;
import com.prireria.ui.AddUsersPhoneNumberActivity;
import com.prireria.ui.SignUpActivity;
import com.prireria.ui.VoiceCallNumberActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;


import restserver.RestServer;

public class SignInTest extends AppTestBase {
    /**
     * The server login for the ten digits 2025550143, once the country code 1 is added ahead of
     * them, as the MOBILE assertion below shows.
     */
    static final String LOGIN = "mua_12025550143";


    @Test
    public void phoneNumberSignsUpAndSendsPin() throws Exception {
        // Only ten digits are typed, and the app adds the leading 1 before sending and saving the
        // number.
        phoneScreen("2025550143");
        assertEquals(AddPincodeActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertEquals("12025550143", server.field(LOGIN, "MOBILE"));
        assertNotNull(server.lastPin(LOGIN));
        assertEquals("12025550143", app.getSharedData().getString("userNumber", null));
    }

    @Test
    public void badPhoneNumbersAreRefused() throws Exception {
        String snack = app.getString(R.string.user_phone_number_snack_bar_message);
        // An empty number and a dashed seven-character number are both refused on the screen with
        // a snackbar, so no number is saved.
        assertEquals(snack, snackbarText(phoneScreen("").get()));
        assertEquals(snack, snackbarText(phoneScreen("555-0143").get()));
        assertNull(app.getSharedData().getString("userNumber", null));
        // Too short: the server's format step refuses it.
        phoneScreen("123");
        waitFor(() -> dialogMessage().equals(app.getString(R.string.signup_general_error)));
        // No PIN exists for the login the three digits would form, so the server never sent one.
        assertNull(server.lastPin("mua_1123"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void consumerPinLeadsToSignUp() throws Exception {
        Intent next = signIn(server);
        assertEquals(SignUpActivity.class.getName(), next.getComponent().getClassName());
        // 12 is the isFromMAin value this flow passes on. The registration date the server holds
        // is saved in shared data as a long.
        assertEquals(12, next.getIntExtra("isFromMAin", 0));
        assertEquals(server.field(LOGIN, "REGISTRATION_DATE"),
                String.valueOf(app.getSharedData().getLong("REGISTRATION_DATE", 0)));
    }

    @Test
    public void emptyOrWrongPinIsRefused() throws Exception {
        phoneScreen("2025550143");
        Intent pinIntent = nextScreen();
        AddPincodeActivity pin = pinScreen(pinIntent, "").get();
        assertEquals(app.getString(R.string.pin_code_snack_bar_message), snackbarText(pin));
        // Appending a digit to the real PIN makes a wrong one, which the server rejects.
        pinScreen(pinIntent, server.lastPin(LOGIN) + "9");
        waitFor(() -> dialogMessage().equals(app.getString(R.string.invalid_activation_code)));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void deviceUserPinLeadsToVoiceCallNumber() throws Exception {
        // A device user skips the phone screen: the PIN is requested directly for the device
        // number.
        DataStore.getInstance().setConsumerUser(false);
        DataStore.getInstance().setPhoneDeviceNumber("15555550123");
        TMNetworkManager.getInstance().retrieveOneTimePINRequest(app, null, false);
        // Device PINs are kept under the bare number, while the password is kept under "dev_" plus
        // the number.
        waitFor(() -> server.lastPin("15555550123") != null);
        pinScreen(new Intent(app, AddPincodeActivity.class), server.lastPin("15555550123"));
        assertEquals(VoiceCallNumberActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertEquals(server.field("dev_15555550123", "PASSWORD"), DataStore.getInstance().password());
    }

    @Test
    public void claimCommandShowsClaimDialog() throws Exception {
        phoneScreen("2025550143");
        Intent pinIntent = nextScreen();
        // Queues command 5 for the login before the PIN check, so the check shows the claim dialog
        // instead of moving on.
        server.addCommand(LOGIN, 5);
        pinScreen(pinIntent, server.lastPin(LOGIN));
        waitFor(() -> app.getString(R.string.claim_popup_title).equals(dialogTitle()));
        // No screen starts while the claim dialog waits for an answer.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Once the claim is answered (here declined), the sign-in goes on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> app.getString(R.string.decline_success_failure_pop_up_title).equals(dialogTitle()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(SignUpActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void signUpChecksNamesAndShowsTrial() throws Exception {
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, signIn(server)).setup().get();
        // The trial text is filled with 30 days and the price $2.99.
        assertEquals(String.format(app.getString(R.string.explain_text_view_trial_days_left), 30, "$2.99"),
                ((TextView) signUp.findViewById(R.id.explain_text_view)).getText().toString());
        // With both names empty, only the first-name error shows. The last-name error appears only
        // once a first name is given.
        signUp.findViewById(R.id.next_btn_sign_up_activity).performClick();
        assertEquals(app.getString(R.string.first_name_error_msg), error(signUp, R.id.first_name_wrapper));
        name(signUp, R.id.first_name_wrapper, "Ann");
        signUp.findViewById(R.id.next_btn_sign_up_activity).performClick();
        assertEquals(app.getString(R.string.last_name_error_msg), error(signUp, R.id.last_name_wrapper));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void activationNeedsPaymentThenStoresNames() throws Exception {
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, signIn(server)).setup().get();
        name(signUp, R.id.first_name_wrapper, "Ann");
        name(signUp, R.id.last_name_wrapper, "Lee");
        signUp.findViewById(R.id.next_btn_sign_up_activity).performClick();
        // The refusal arrives as a failed request, and the screen reports every failure this way.
        waitFor(() -> dialogMessage().equals(app.getString(R.string.sign_in_no_connection_error)));
        // A refused activation stores no names on the server.
        assertNull(server.field(LOGIN, "FIRST_NAME"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Once the server marks the account paid, the same click stores both names and marks
        // billing accepted.
        server.setPaid(true);
        signUp.findViewById(R.id.next_btn_sign_up_activity).performClick();
        assertEquals(AddEmergencyContactActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertEquals("Ann", server.field(LOGIN, "FIRST_NAME"));
        assertEquals("Lee", server.field(LOGIN, "LAST_NAME"));
        assertEquals(RestServer.BILLING_ACCEPTED, server.field(LOGIN, "BILLING_ACTIVATE"));
    }


    /**
     * Signs +1 202 555 0143 in through the phone number and PIN screens, closing each screen as
     * the app leaves it; returns the intent of the screen the PIN check opens.
     */
    static Intent signIn(RestServer server) throws InterruptedException {
        ActivityController<?> phone = phoneScreen("2025550143");
        Intent pinIntent = nextScreen();
        phone.pause().stop().destroy();
        // Reads the PIN the server generated for LOGIN, so the check passes.
        ActivityController<?> pin = pinScreen(pinIntent, server.lastPin(LOGIN));
        Intent next = nextScreen();
        pin.pause().stop().destroy();
        return next;
    }

    /**
     * Returns the controller so callers can read the snackbar, or close the screen once its next
     * screen has been taken.
     */
    private static ActivityController<AddUsersPhoneNumberActivity> phoneScreen(String number) {
        ActivityController<AddUsersPhoneNumberActivity> c =
                Robolectric.buildActivity(AddUsersPhoneNumberActivity.class).setup();
        ((EditText) c.get().findViewById(R.id.phoneNumberEditText)).setText(number);
        c.get().findViewById(R.id.next_button_add_users_phone_number_activity).performClick();
        return c;
    }

    private static ActivityController<AddPincodeActivity> pinScreen(Intent intent, String pin) {
        ActivityController<AddPincodeActivity> c = Robolectric.buildActivity(AddPincodeActivity.class, intent).setup();
        ((EditText) c.get().findViewById(R.id.pinCodeEditText_AddPinCodeActivity)).setText(pin);
        c.get().findViewById(R.id.nextButton_AddPinCodeActivity).performClick();
        return c;
    }

    static Intent nextScreen() throws InterruptedException {
        // Peeking does not remove the intent, so the call below pops the same one. The application
        // comes from RuntimeEnvironment because the method is static.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String snackbarText(Activity activity) {
        // Idling lets the snackbar the click posted attach to the window. The result is null when
        // no snackbar is shown.
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns "" rather than null when no dialog is showing, so waitFor conditions can call
        // equals directly. A dialog without a message gives "null".
        return d == null || !d.isShowing() ? "" : String.valueOf(shadowOf(d).getMessage());
    }

    private static String dialogTitle() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || !d.isShowing() ? "" : String.valueOf(shadowOf(d).getTitle());
    }

    static void name(Activity a, int wrapper, String text) {
        ((TextInputLayout) a.findViewById(wrapper)).getEditText().setText(text);
    }

    private static String error(Activity a, int wrapper) {
        // Gives "null" when the layout shows no error.
        return String.valueOf(((TextInputLayout) a.findViewById(wrapper)).getError());
    }
}
