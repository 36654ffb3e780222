package com.prireria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.prireria.logic.data.DataStore;
import com.prireria.logic.data.Definitions;
import com.prireria.logic.network.TMNetworkManager;
import com.prireria.logic.network.TMRequest;
import com.prireria.logic.service.AuthorizeCheckerService;
import com.prireria.ui.SignUpActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import restserver.RestServer;

public class AuthorizeCheckerServiceTest extends AppTestBase {
    /**
     * One day in milliseconds: 24*60*60 is 86,400 as an int, and multiplying by 1000L makes the
     * result the long 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private static final String LOGIN = SignInTest.LOGIN;


    @Test
    public void rejectedUserIsAskedToSignInAgain() throws Exception {
        activatedUser();
        DataStore.getInstance().setPassword("revoked"); // credentials the server no longer accepts
        appStarts();
        // The check runs over the network, so the main looper is pumped until notification 1
        // carries the sign-up prompt title.
        waitFor(() -> app.getString(R.string.please_do_signup_title).equals(notificationTitle()));
        // A rejected check leaves the last authorized time at its 0 default.
        assertEquals(0, app.getSharedData().getLong(Definitions.cLastAuthorizedTime, 0));
    }

    @Test
    public void claimCommandAsksForClaim() throws Exception {
        activatedUser();
        // Queues command code 5 for the user before the restart so the first check receives it;
        // the test expects the claim notification in answer.
        server.addCommand(LOGIN, 5);
        appStarts();
        waitFor(() -> app.getString(R.string.notification_manager_claim_event_title).equals(notificationTitle()));
    }

    @Test
    public void endedTrialAsksForReactivation() throws Exception {
        activatedUser();
        // Billing deactivated, as the drawer's Deactivate does.
        TMNetworkManager.getInstance().deactivateUserRequest(app, null);
        // The deactivation request is asynchronous; waiting for BILLING_DECLINED on the server
        // makes sure it has landed before the app restarts.
        waitFor(() -> RestServer.BILLING_DECLINED.equals(server.field(LOGIN, "BILLING_ACTIVATE")));
        // Registration is placed 31 days and one hour ago (2,678,400,000 + 3,600,000 ms before
        // now), so the trial counts as over with an hour to spare.
        server.setRegistrationDate(LOGIN, String.valueOf(System.currentTimeMillis() - 31 * DAY - 3600_000));
        appStarts();
        SharedPreferences prefs = app.getSharedPreferences("CallFrom", Context.MODE_PRIVATE);
        // The check writes Need_Activate to the "CallFrom" preferences; the notification title is
        // read only after the flag is set.
        waitFor(() -> prefs.getBoolean("Need_Activate", false));
        assertEquals(app.getString(R.string.reactivate_event_title), notificationTitle());
    }

    @Test
    public void checkWithinADayMakesNoRequest() throws Exception {
        activatedUser();
        ServiceController<AuthorizeCheckerService> service = appStarts();
        // Waits for the first check to record its time, so the second start below falls within a
        // day of it.
        waitFor(() -> app.getSharedData().getLong(Definitions.cLastAuthorizedTime, 0) != 0);
        // A queued claim command would raise a notification if the second start ran a check, so a
        // null title shows that it did not.
        server.addCommand(LOGIN, 5);
        // Second start on the same service instance, with start id 2.
        service.startCommand(0, 2);
        // A request sent after that start has been answered, so a check sent by it would be too.
        TMRequest later = TMNetworkManager.getInstance().getUserDetails(app, null);
        waitFor(() -> !later.isAlive());
        // Delivers any callbacks still posted to the main looper before the notification is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notificationTitle());
    }

    /** A consumer signed in and activated through the phone number, PIN and sign-up screens. */
    private void activatedUser() throws Exception {
        server.setPaid(true);
        // SignInTest.signIn returns the intent that opens the sign-up screen; setup brings that
        // screen to resumed.
        ActivityController<SignUpActivity> signUp =
                Robolectric.buildActivity(SignUpActivity.class, SignInTest.signIn(server)).setup();
        SignInTest.name(signUp.get(), R.id.first_name_wrapper, "Ann");
        SignInTest.name(signUp.get(), R.id.last_name_wrapper, "Lee");
        signUp.get().findViewById(R.id.next_btn_sign_up_activity).performClick();
        SignInTest.nextScreen();
        // Takes the sign-up screen through the rest of its lifecycle so it does not stay alive
        // into the test.
        signUp.pause().stop().destroy();
    }

    /** The app starts again and SEAApplication starts the check service for the activated user. */
    private ServiceController<AuthorizeCheckerService> appStarts() {
        // Clears services started earlier, so the search below sees only those started by this
        // onCreate.
        shadowOf(app).clearStartedServices();
        app.onCreate();
        Intent intent = shadowOf(app).getNextStartedService();
        // Skips intents for other services until it reaches the one for AuthorizeCheckerService.
        while (!intent.getComponent().getClassName().equals(AuthorizeCheckerService.class.getName()))
            intent = shadowOf(app).getNextStartedService();
        // Builds the service from that intent and delivers its first start with flags 0 and start
        // id 1.
        return Robolectric.buildService(AuthorizeCheckerService.class, intent).create().startCommand(0, 1);
    }

    private String notificationTitle() {
        // Only notification id 1 is read; the result is null when nothing has been posted under
        // that id.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }
}
