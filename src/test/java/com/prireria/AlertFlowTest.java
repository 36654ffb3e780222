package com.prireria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.prireria.logic.data.DataStore;
import com.prireria.logic.receiver.CallsReceiver;
import com.prireria.logic.service.AlertManagerService;
import com.prireria.ui.MainActivity;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;

/** Job 11: the main screen's long press, countdown, alert, abort and stop. */
public class AlertFlowTest extends AlertsTestBase {
    /**
     * The alert text the SMS assertions expect; no template is stored, so it has to equal the
     * app's default emergency message.
     */
    private static final String TEMPLATE = "I need help! This is an emergency. Please contact me.";
    private static final String VOICE = "+15550009";

    /**
     * One MotionEvent at (1,1) with the current uptime as both down and event time, dispatched
     * straight to the view, so its touch handling runs without any window input.
     */
    private static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    /** Holds the help area past number.of.ticks.while.pressing until the countdown shows. */
    private MainActivity pressIntoCountdown() throws Exception {
        MainActivity main = openMain(new Intent());
        View help = main.findViewById(R.id.send_help_layout);
        // Only DOWN is sent at first: the countdown appears only while the press is held long
        // enough, so UP waits until it is visible.
        touch(help, MotionEvent.ACTION_DOWN);
        waitFor(() -> visible(main, R.id.alert_countdown_layout));
        touch(help, MotionEvent.ACTION_UP);
        return main;
    }

    /** "message sent" for 2 s, then the resend countdown, stopped with "I'm OK"; forgets the SMS so far. */
    private void imOkDuringResend(MainActivity main) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> visible(main, R.id.alert_countdown_layout));
        // Cleared here so the size checks that follow count only the abort messages, not the alert
        // SMS already sent.
        RecordingSmsManager.sent.clear();
        main.findViewById(R.id.countdown_abort).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    }

    @Test
    public void longPressAlertsContactsWithLocationThenImOkStops() throws Exception {
        // With a speaker number stored, the alert also places a call to it, which the assertions
        // below expect.
        prefs.edit().putString("call.with.speaker.num", VOICE).commit();
        DataStore.getInstance().setAddLocation(true);
        // A fresh GPS fix, accuracy 10 m and time now, as the last known location; with
        // setAddLocation(true) its coordinates are added to each text.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(32.1);
        here.setLongitude(34.8);
        here.setAccuracy(10);
        here.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        MainActivity main = pressIntoCountdown();
        waitFor(() -> visible(main, R.id.message_sent));
        Intent start = nextServiceIntent();
        assertEquals(AlertManagerService.START_ALERT, start.getIntExtra(AlertManagerService.EXTRA_DATA, 0));
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + VOICE, call.getDataString());

        // Under the test runner startService only records the intent, so the service is created
        // and given it here; sending happens on other threads, hence waitFor.
        ServiceController<AlertManagerService> service = runService(start);
        waitFor(() -> RecordingSmsManager.sent.size() == 2);
        String link = " http://maps.google.com/?q=32.1,34.8";
        assertTrue(RecordingSmsManager.sent.contains(CONTACT1 + ": " + TEMPLATE + link));
        assertTrue(RecordingSmsManager.sent.contains(CONTACT2 + ": " + TEMPLATE + link));
        assertTrue(AlertManagerService.inAlert());
        // the service places the speaker call too, 2 s after its first send
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("tel:" + VOICE, shadowOf(app).getNextStartedActivity().getDataString());

        imOkDuringResend(main);
        assertTrue(visible(main, R.id.tap_for_help_text));
        waitFor(() -> RecordingSmsManager.sent.size() == 2);
        String ok = main.getString(R.string.abort_message_im_ok);
        assertTrue(RecordingSmsManager.sent.contains(CONTACT1 + ": " + ok));
        assertTrue(RecordingSmsManager.sent.contains(CONTACT2 + ": " + ok));

        // The abort's service intent goes to the same service instance as start id 2; afterwards
        // no alert is active and no resend alarm is left.
        service.withIntent(nextServiceIntent()).startCommand(0, 2);
        assertFalse(AlertManagerService.inAlert());
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
    }

    @Test
    public void businessAlertGoesToSmsNumberAndImOkToSmsForMessages() throws Exception {
        // For a business user the alert goes to the sms.number setting instead of the contacts,
        // starting with the <LOC> prefix, and the abort goes to sms.for.messages with the cancel
        // text.
        DataStore.getInstance().setConsumerUser(false);
        MainActivity main = pressIntoCountdown();
        waitFor(() -> visible(main, R.id.message_sent));
        ServiceController<AlertManagerService> service = runService(nextServiceIntent());
        waitFor(() -> !RecordingSmsManager.sent.isEmpty());
        assertTrue(RecordingSmsManager.sent.get(0).startsWith(app.getSettings().getSetting("sms.number") + ": <LOC>"));

        imOkDuringResend(main);
        waitFor(() -> !RecordingSmsManager.sent.isEmpty());
        assertEquals(app.getSettings().getSetting("sms.for.messages") + ": "
                + main.getString(R.string.cancel_message_choose_abort_message_activity), RecordingSmsManager.sent.get(0));
        service.withIntent(nextServiceIntent()).startCommand(0, 2);
    }

    @Test
    public void abortDuringCountdownSendsNothing() throws Exception {
        MainActivity main = pressIntoCountdown();
        main.findViewById(R.id.countdown_abort).performClick();
        assertTrue(visible(main, R.id.tap_for_help_text));
        String shown = ((TextView) main.findViewById(R.id.alert_countdown_text)).getText().toString();
        // past a tick of the countdown: it no longer runs
        long end = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(shown, ((TextView) main.findViewById(R.id.alert_countdown_text)).getText().toString());
        assertNull(nextServiceIntent());
        assertTrue(RecordingSmsManager.sent.isEmpty());
    }

    @Test
    public void closingDuringCountdownRestoresTheVolume() throws Exception {
        // Volume 3 is the baseline; the countdown raises music to the stream maximum, and closing
        // the screens must put the 3 back.
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        pressIntoCountdown();
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == max);
        // The @After method called early; the second call at teardown does nothing because it
        // clears its list.
        closeScreens();
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void pressWithoutContactsOffersToAddThem() throws Exception {
        // With no stored contact list, a press must show the no_contacts snackbar and never start
        // the countdown.
        prefs.edit().remove("myEmergencyContacts").commit();
        MainActivity main = openMain(new Intent());
        touch(main.findViewById(R.id.send_help_layout), MotionEvent.ACTION_DOWN);
        // idle runs what the press posted without advancing the clock, so no countdown tick can
        // pass before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        TextView snack = main.findViewById(R.id.snackbar_text);
        assertEquals(main.getString(R.string.no_contacts), snack.getText().toString());
        assertFalse(visible(main, R.id.alert_countdown_layout));
    }

    @Test
    public void speakerComesOnForTheAppsCallOnly() throws Exception {
        prefs.edit().putString("call.with.speaker.num", VOICE).commit();
        // a CallsReceiver on this test's app (the singleton keeps the first app's context)
        Constructor<CallsReceiver> create = CallsReceiver.class.getDeclaredConstructor();
        create.setAccessible(true);
        // The singleton is replaced with a fresh instance from the private constructor, and its
        // listener is read by reflection so the test can report call states directly.
        setStatic(CallsReceiver.class, "_instance", create.newInstance());
        Field listener = CallsReceiver.class.getDeclaredField("mPhoneStateListener");
        listener.setAccessible(true);
        PhoneStateListener calls = (PhoneStateListener) listener.get(CallsReceiver.getInstance());
        AudioManager audio = app.getSystemService(AudioManager.class);

        // The service alone places the speaker call; once that start is seen, OFFHOOK is reported
        // for it and 2 s of looper time let the speaker come on.
        runService(serviceIntent(AlertManagerService.START_ALERT));
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        calls.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(audio.isSpeakerphoneOn());
        // the user turns the speaker off and hangs up, then places a call of their own
        audio.setSpeakerphoneOn(false);
        calls.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "");
        calls.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "");
        // The second OFFHOOK belongs to a call the app did not place, so the speaker must stay off
        // even after 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(audio.isSpeakerphoneOn());
    }
}
