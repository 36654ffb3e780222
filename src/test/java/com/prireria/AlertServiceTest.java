/*
 * Runs AlertManagerService directly with START_ALERT, without the screen, and checks its timed
 * behaviour by advancing the main looper and redelivering the pending alarm's saved intent as a
 * new start command. Incoming SMS are simulated by broadcasting hand-built PDUs. The base class
 * resets the SMS record, prefs and DataStore before each test, so counts start from zero.
 */
package com.prireria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;

import com.prireria.logic.data.DataStore;
import com.prireria.logic.service.AlertManagerService;
import com.prireria.repositories.AppSettings;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Job 12: resends by alarm, the automatic stop, and the server's stop SMS. */
public class AlertServiceTest extends AlertsTestBase {

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    /** Lets send.interval pass and delivers the tick alarm to the running service. */
    private void tick(ServiceController<AlertManagerService> service) {
        // The alarm must exist before time advances; its PendingIntent holds the intent the
        // service scheduled, which is delivered to the same controller as start id 2.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertNotNull(alarm);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
        service.withIntent(shadowOf(alarm.operation).getSavedIntent()).startCommand(0, 2);
    }

    @Test
    public void ticksResendUntilTheChosenIntervalsThenStop() throws Exception {
        // Stopping after 12 intervals: the first send and 12 ticks give 13 rounds of two SMS, 26
        // in all, and the stop broadcast carries 12 * 300 / 60 = 60.
        prefs.edit().putString("intervalsToStopAlerts", "12").commit();
        ServiceController<AlertManagerService> service = runService(serviceIntent(AlertManagerService.START_ALERT));
        waitFor(() -> RecordingSmsManager.sent.size() == 2);
        assertTrue(RecordingSmsManager.sent.get(0).endsWith(": I need help! This is an emergency. Please contact me."));

        tick(service);
        waitFor(() -> RecordingSmsManager.sent.size() == 4);
        // Ticks 2 to 12; after the last one the service ends the alert itself and schedules no
        // further alarm.
        for (int i = 2; i <= 12; i++)
            tick(service);
        assertFalse(AlertManagerService.inAlert());
        assertNull(alarms().peekNextScheduledAlarm());
        // The stop notice is the last broadcast the app sent.
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent stopped = broadcasts.get(broadcasts.size() - 1);
        assertEquals("stop_alerting_after_n_times", stopped.getAction());
        assertEquals(12 * 300 / 60, stopped.getIntExtra(AlertManagerService.EXTRA_DATA, 0));
        boolean notified = false;
        // Any posted notification with that title satisfies the check; order and count are not
        // checked.
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            notified |= app.getString(R.string.alerts_stopped_popup_title).equals(n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(notified);
        waitFor(() -> RecordingSmsManager.sent.size() == 26);
    }

    /** An SMS-DELIVER pdu (GSM 7-bit) from 5555 with the given text. */
    private static byte[] pdu(String body) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] head = {0, 4, 4, (byte) 0x81, 0x55, 0x55, 0, 0, 0x42, 0x21, (byte) 0x81, 0x21, 0, 0, 0};
        o.write(head, 0, head.length);
        o.write(body.length());
        // Each character takes 7 bits, so n characters need ceil(7n / 8) bytes; "Hello" needs (35
        // + 7) / 8 = 5.
        byte[] ud = new byte[(body.length() * 7 + 7) / 8];
        for (int i = 0; i < body.length(); i++) {
            // Character i starts at bit 7i, that is byte 7i / 8 at offset 7i % 8. With offset 0 or
            // 1 its 7 bits fit in that byte; from 2 up they cross into the next. For i = 1 the
            // offset is 7: bit 0 lands at the top of ud[0] and bits 1 to 6 in ud[1].
            int bit = i * 7 % 8, at = i * 7 / 8, c = body.charAt(i);
            ud[at] |= (byte) (c << bit);
            if (bit > 1)
                ud[at + 1] |= (byte) (c >> (8 - bit));
        }
        o.write(ud, 0, ud.length);
        return o.toByteArray();
    }

    private void receiveSms(String body) {
        // Sent the way the platform delivers an incoming SMS, an Object[] of PDUs under "pdus"
        // with format "3gpp"; idle lets the receiver run before returning.
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu(body)}).putExtra("format", "3gpp"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void serverStopSmsStopsTheAlert() throws Exception {
        ServiceController<AlertManagerService> service = runService(serviceIntent(AlertManagerService.START_ALERT));
        waitFor(() -> RecordingSmsManager.sent.size() == 2);
        // Neither an ordinary text nor the stop text from a number other than the stored
        // sms.number may start a stop.
        receiveSms("Hello");
        receiveSms(app.getString(R.string.stop_alerts_sms_from_server));
        assertNull(nextServiceIntent());

        // the stop text counts when it comes from the server's number
        prefs.edit().putString("sms.number", "5555").commit();
        receiveSms(app.getString(R.string.stop_alerts_sms_from_server));
        // Now the service is started with STOP_ALERT and the same stop notice is broadcast as for
        // an automatic stop.
        Intent stop = nextServiceIntent();
        assertEquals(AlertManagerService.STOP_ALERT, stop.getIntExtra(AlertManagerService.EXTRA_DATA, 0));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals("stop_alerting_after_n_times", broadcasts.get(broadcasts.size() - 1).getAction());
        service.withIntent(stop).startCommand(0, 2);
        assertFalse(AlertManagerService.inAlert());
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void longTemplateGoesInPartsToEachContact() throws Exception {
        // Twenty 19-character phrases with 19 spaces make 399 characters, over 160, so the
        // template goes out in parts and must reach each contact whole.
        String template = String.join(" ", Collections.nCopies(20, "Please help me now!"));
        prefs.edit().putString(app.getString(R.string.template_emergency_message_key), template).commit();
        runService(serviceIntent(AlertManagerService.START_ALERT));
        waitFor(() -> RecordingSmsManager.sent.size() == 2);
        assertTrue(RecordingSmsManager.sent.contains(CONTACT1 + ": " + template));
        assertTrue(RecordingSmsManager.sent.contains(CONTACT2 + ": " + template));
    }

    @Test
    public void shortPasswordKeepsTheNumbersOutOfTheLog() throws Exception {
        // A shorter password than the base stores, with DataStore reset after the change as the
        // base does after its own setup.
        prefs.edit().putString("Password", "pw1").commit();
        DataStore.getInstance().destory();
        runService(serviceIntent(AlertManagerService.START_ALERT));
        waitFor(() -> RecordingSmsManager.sent.size() == 2);
        // The log must name the sent data yet contain no contact number.
        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "app.log").toPath()));
        assertTrue(log.contains("DATA THAT SENT IS"));
        assertFalse(log.contains(CONTACT1));
    }

    @Test
    public void repeatAlertBeepsAgainAfterABeepEnds() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records the shadow of every MediaPlayer the app creates, so the newest one after the
        // tick is the beep.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ServiceController<AlertManagerService> service = runService(serviceIntent(AlertManagerService.START_ALERT));
        waitFor(() -> RecordingSmsManager.sent.size() == 2);
        tick(service);
        ShadowMediaPlayer beep = players.get(players.size() - 1);
        // The beep must start, finish within a second of looper time, and then start again on the
        // same player.
        waitFor(() -> beep.getState() == ShadowMediaPlayer.State.STARTED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, beep.getState());
        // the next tick, a second later, beeps again
        waitFor(() -> beep.getState() == ShadowMediaPlayer.State.STARTED);
    }

    @Test
    public void settingsTheAlertCodeParsesAreNumbers() {
        AppSettings settings = app.getSettings();
        // parseLong throws on any non-numeric value and fails the test; the text keys below need
        // only be present.
        for (String key : new String[]{"send.interval", "attempts", "attempt.delay", "location.min.distance",
                "location.inteval.in.seconds", "location.min.accuracy", "location.valid.age", "location.best.age",
                "number.of.ticks", "number.of.ticks.while.pressing"})
            Long.parseLong(settings.getSetting(key));
        for (String key : new String[]{"call.with.speaker.num", "sms.number", "sms.for.messages", "dismiss.sms.errors"})
            assertNotNull(key, settings.getSetting(key));
    }
}
