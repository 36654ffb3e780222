package com.prireria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.widget.EditText;

import com.prireria.logic.application.SEAApplication;
import com.prireria.logic.data.DataStore;
import com.prireria.ui.AddPincodeActivity;
import com.prireria.ui.AddUsersPhoneNumberActivity;
import com.prireria.ui.MainActivity;
import com.prireria.ui.ReactivateActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;


import restserver.RestServer;

public class BillingTest extends AppTestBase {


    /**
     * Signs a consumer in through the phone-number and PIN screens, so the server holds the user
     * with the credentials DataStore stores, then marks the user activated. Returns the login.
     */
    static String signIn(RestServer server) throws InterruptedException {
        // The helper is static, so it reaches the application through the SEAApplication singleton
        // rather than the test's app field.
        SEAApplication app = SEAApplication.getInstance();
        AddUsersPhoneNumberActivity phone = Robolectric.buildActivity(AddUsersPhoneNumberActivity.class).setup().get();
        ((EditText) phone.findViewById(R.id.phoneNumberEditText)).setText("5551234567");
        phone.findViewById(R.id.next_button_add_users_phone_number_activity).performClick();
        // The PIN screen is started only once the server answers, so the looper is pumped until
        // that start shows up.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null); // the PIN screen
        // Clearing the queue keeps the next wait from seeing the PIN screen's start a second time.
        shadowOf(app).clearNextStartedActivities();
        // The login is read from DataStore after the phone screen has set it; the server keeps the
        // last PIN it issued under this login.
        String login = DataStore.getInstance().userName();
        AddPincodeActivity pin = Robolectric.buildActivity(AddPincodeActivity.class).setup().get();
        ((EditText) pin.findViewById(R.id.pinCodeEditText_AddPinCodeActivity)).setText(server.lastPin(login));
        pin.findViewById(R.id.nextButton_AddPinCodeActivity).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null); // the sign-up screen
        shadowOf(app).clearNextStartedActivities();
        // Activation and onboarding are set directly instead of going through the sign-up screen.
        DataStore.getInstance().setUserActivated(true);
        app.getSharedData().edit().putBoolean("isOnBoardingCompleted", true).commit();
        return login;
    }

    /**
     * Returns 0 when the preference was never written; the test sees 1 after an accepted
     * activation and 2 after a deactivation.
     */
    private int billingPref() {
        return app.getSharedData().getInt("BILLING_ACTIVATE", 0);
    }

    /**
     * Returns null until a dialog has been shown.
     */
    private static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Taps the drawer's billing item and confirms its dialog. */
    private static void tapBillingItem(Menu drawer) {
        // Invokes the menu item as a tap would; the item opens a confirmation dialog, whose
        // positive button is pressed next.
        drawer.performIdentifierAction(R.id.menu_de_re_activate, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void drawerActivatesDeactivatesAndIsRefusedWhileUnpaid() throws Exception {
        String login = signIn(server);
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu drawer = ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu();
        // A newly signed-in user has no billing yet, so the item offers reactivation.
        assertEquals(main.getString(R.string.reactivate), drawer.findItem(R.id.menu_de_re_activate).getTitle().toString());

        // With the server paid, activation is accepted, and the item then offers deactivation.
        server.setPaid(true);
        tapBillingItem(drawer);
        waitFor(() -> billingPref() == 1);
        assertEquals(RestServer.BILLING_ACCEPTED, server.field(login, "BILLING_ACTIVATE"));
        assertEquals(main.getString(R.string.deactivate), drawer.findItem(R.id.menu_de_re_activate).getTitle().toString());

        // The same item now deactivates; the paid flag plays no part in this step.
        tapBillingItem(drawer);
        waitFor(() -> billingPref() == 2);
        assertEquals(RestServer.BILLING_DECLINED, server.field(login, "BILLING_ACTIVATE"));
        assertEquals(main.getString(R.string.reactivate), drawer.findItem(R.id.menu_de_re_activate).getTitle().toString());

        // Unpaid: activation is refused with the error dialog, and both the preference and the
        // server keep their deactivated values.
        server.setPaid(false);
        tapBillingItem(drawer);
        String error = main.getString(R.string.activation_error_popup_msg);
        waitFor(() -> error.equals(latestDialogMessage()));
        assertEquals(2, billingPref());
        assertEquals(RestServer.BILLING_DECLINED, server.field(login, "BILLING_ACTIVATE"));
    }

    @Test
    public void needActivateOpensReactivateWhoseActivationIsRefusedWhileUnpaid() throws Exception {
        String login = signIn(server);
        // Need_Activate makes MainActivity start ReactivateActivity during create, so only create
        // is run.
        app.getSharedData().edit().putBoolean("Need_Activate", true).commit();
        Robolectric.buildActivity(MainActivity.class).create();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ReactivateActivity.class.getName(), next.getComponent().getClassName());

        ReactivateActivity reactivate = Robolectric.buildActivity(ReactivateActivity.class, next).setup().get();
        reactivate.findViewById(R.id.reactivateButton_ReactivateActivity).performClick();
        // Against this server, the screen's refusal shows the no-connection message.
        String error = reactivate.getString(R.string.sign_in_no_connection_error);
        waitFor(() -> error.equals(latestDialogMessage()));
        // The refused activation leaves the flag set, starts no further screen and leaves the
        // server at BILLING_NONE.
        assertTrue(app.getSharedData().getBoolean("Need_Activate", false));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(RestServer.BILLING_NONE, server.field(login, "BILLING_ACTIVATE"));
    }
}
