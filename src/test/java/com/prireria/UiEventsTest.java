/*
 * Tests how TMUIEventManager events reach the user. With no screen in front, an event posts a
 * notification whose tap opens a set activity. With a screen in front, the event shows a dialog
 * and posts no notification. A claim event shows a dialog. Declining keeps the user activated,
 * while accepting and then confirming deactivates the user and opens the phone-number screen, with
 * the server's claim status and command list checked after each answer.
 */
package com.prireria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import com.prireria.logic.Utils;
import com.prireria.logic.data.DataStore;
import com.prireria.logic.events.TMUIEventManager;
import com.prireria.ui.AboutDisclaimerActivity;
import com.prireria.ui.AddUsersPhoneNumberActivity;
import com.prireria.ui.MainActivity;
import com.prireria.ui.ReactivateActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class UiEventsTest extends AppTestBase {

    private static String message(AlertDialog dialog) {
        // String.valueOf gives "null" for a dialog without a message.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void eventWithoutScreenPostsNotificationWhoseTapRedirects() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each row holds the event id, the expected notification title resource, and the activity
        // the notification's tap opens.
        Object[][] cases = {
                {TMUIEventManager.GOTO_LOGIN_EVENT, R.string.please_do_signup_title, AddUsersPhoneNumberActivity.class},
                {TMUIEventManager.GOTO_REACTIVATE_EVENT, R.string.reactivate_event_title, ReactivateActivity.class},
                {TMUIEventManager.STOP_ALERT_EVENT, R.string.alerts_stopped_popup_title, MainActivity.class},
                {TMUIEventManager.CLAIM_USER_EVENT, R.string.notification_manager_claim_event_title, MainActivity.class},
                {TMUIEventManager.NO_NETWORK_ALERT_EVENT, R.string.network_error, MainActivity.class},
        };
        for (Object[] c : cases) {
            // Clears the singleton through reflection and removes EventState, so each case starts
            // with no manager instance and no stored event state.
            setStatic(TMUIEventManager.class, "mInstance", null);
            app.getSharedData().edit().remove("EventState").commit();
            int event = (Integer) c[0];
            // The no-network case goes through Utils.showNoNetworkFromService rather than
            // startEvent.
            if (event == TMUIEventManager.NO_NETWORK_ALERT_EVENT)
                Utils.showNoNetworkFromService(app);
            else
                TMUIEventManager.getInstance().startEvent(app, event);

            Notification n = shadowOf(nm).getAllNotifications().get(0);
            assertEquals(app.getString((Integer) c[1]), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            // Sending the content intent and idling performs the activity start the tap would
            // cause.
            n.contentIntent.send();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(((Class<?>) c[2]).getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void eventWithScreenInFrontShowsDialog() {
        // With this screen in front, the no-network event becomes a dialog with no_network_error.
        AboutDisclaimerActivity screen = Robolectric.buildActivity(AboutDisclaimerActivity.class).setup().get();
        Utils.showNoNetworkFromService(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.no_network_error), message(ShadowAlertDialog.getLatestAlertDialog()));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void claimDeclinedKeepsUserAndAcceptedLogsOut() throws Exception {
        // BillingTest.signIn returns the server login that the claim commands are queued for.
        String login = BillingTest.signIn(server);
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Queuing command 5 gives the claim event something to answer.
        server.addCommand(login, 5);
        TMUIEventManager.getInstance().startEvent(app, TMUIEventManager.CLAIM_USER_EVENT);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        String declined = main.getString(R.string.decline_success_failure_pop_up_body);
        // Declining empties the login's commands, sets CLAIM_STATUS to "1" and leaves the user
        // activated.
        waitFor(() -> declined.equals(message(ShadowAlertDialog.getLatestAlertDialog())));
        assertEquals("", server.field(login, "APP_COMMANDS"));
        assertEquals("1", server.field(login, "CLAIM_STATUS"));
        assertTrue(DataStore.getInstance().isUserActivated());

        server.addCommand(login, 5);
        TMUIEventManager.getInstance().startEvent(app, TMUIEventManager.CLAIM_USER_EVENT);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String accepted = main.getString(R.string.accept_success_pop_up_body);
        // Accepting empties the commands again and sets CLAIM_STATUS to "2".
        waitFor(() -> accepted.equals(message(ShadowAlertDialog.getLatestAlertDialog())));
        assertEquals("", server.field(login, "APP_COMMANDS"));
        assertEquals("2", server.field(login, "CLAIM_STATUS"));
        // Earlier starts are cleared, so the next read shows the screen that confirming the
        // acceptance opens.
        shadowOf(app).clearNextStartedActivities();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After confirming, the user is no longer activated and the phone-number screen opens.
        assertFalse(DataStore.getInstance().isUserActivated());
        assertEquals(AddUsersPhoneNumberActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
