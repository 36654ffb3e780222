/*
 * Tests how broadcasts reach the app. These cover SOS key down and up pairs timed on the
 * Robolectric clock, the launch intent carrying a STARTSCREEN extra, and screen-on while the
 * lock-screen popup is enabled. Every broadcast is followed by idling the main looper, so
 * receivers and the work they post finish before the checks. Each test then checks which activity
 * was started, the alert-event code kept in DataStore, and what the opened MainActivity shows.
 */
package com.prireria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.prireria.logic.data.DataStore;
import com.prireria.logic.receiver.GeneralReceiver;
import com.prireria.logic.service.AlertManagerService;
import com.prireria.ui.MainActivity;
import com.prireria.ui.MenuActivity;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/** Job 14: the SOS key, the launch intent from the lock screen and screen-on over the lock screen. */
public class TriggersTest extends AlertsTestBase {

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Runs the receiver and anything it posted before the caller checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Holds the SOS key for the given time on the Robolectric clock. */
    private void sosKey(Duration held) {
        broadcast(new Intent(GeneralReceiver.INTENT_ACTION_SOS_KEY_DOWN));
        // Advances the clock by the held time, running tasks that fall due, so the key-up arrives
        // after exactly that hold.
        shadowOf(Looper.getMainLooper()).idleFor(held);
        broadcast(new Intent(GeneralReceiver.INTENT_ACTION_SOS_KEY_UP));
    }

    @Test
    public void sosKeyHeldOneSecondStartsCountdown() {
        // A half-second hold starts nothing. A one-second hold opens the main screen with event
        // code 1.
        sosKey(Duration.ofMillis(500));
        assertNull(shadowOf(app).getNextStartedActivity());

        sosKey(Duration.ofSeconds(1));
        Intent opened = startedMain();
        assertEquals(1, DataStore.getInstance().getStartAlertFromEvent());
        MainActivity main = openMain(opened);
        assertTrue(visible(main, R.id.alert_countdown_layout));
        // The event flag is cleared once the opened main screen has shown the countdown.
        assertFalse(DataStore.getInstance().isStartAlertFromEvent());
    }

    @Test
    public void sosKeyBeforeOnboardingOpensMenu() {
        // With onboarding marked incomplete, the SOS key opens the menu and flags no alert.
        prefs.edit().putBoolean("isOnBoardingCompleted", false).commit();
        sosKey(Duration.ofSeconds(1));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), opened.getComponent().getClassName());
        assertFalse(DataStore.getInstance().isStartAlertFromEvent());
    }

    @Test
    public void launchIntentFromLockScreenStartsCountdown() {
        broadcast(new Intent(GeneralReceiver.GALMERIO_INTENT).putExtra("STARTSCREEN", "intent from startscreen"));
        Intent opened = startedMain();
        // The lock-screen launch intent is recorded as event code 4.
        assertEquals(4, DataStore.getInstance().getStartAlertFromEvent());
        assertTrue(visible(openMain(opened), R.id.alert_countdown_layout));
    }

    @Test
    public void screenOnWithPopupOpensLockScreenMode() {
        DataStore.getInstance().setShowOverLockScreenPopup(true);
        // Running onCreate again with the popup enabled makes the app start the alert service,
        // which this test then runs.
        app.onCreate();
        ServiceController<AlertManagerService> service = runService(nextServiceIntent());
        // the state command again (the popup setting saved once more) keeps one receiver
        service.withIntent(serviceIntent(AlertManagerService.CHANGE_SCREEN_EVENTS_STATE)).startCommand(0, 2);
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Intent opened = startedMain();
        // Only one main screen is started for one screen-on broadcast.
        assertNull(shadowOf(app).getNextStartedActivity());
        // The screen-on extra puts the main screen in lock-screen mode: a back button, no action
        // bar and the tap-for-help text.
        assertTrue(opened.getBooleanExtra("key_from_screen_on", false));
        MainActivity main = openMain(opened);
        assertTrue(visible(main, R.id.back_button));
        assertFalse(main.getSupportActionBar().isShowing());
        assertTrue(visible(main, R.id.tap_for_help_text));
    }
}
