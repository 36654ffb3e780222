/*
 * Before each test the shared prefs get a signed-in, onboarded consumer with two contacts, SMS,
 * call and fine-location permissions are granted, and the DataStore and TMLocationManager
 * singletons, the SMS record and the started-service queue are reset. Subclasses open MainActivity
 * through openMain, which keeps each controller for teardown, and run AlertManagerService from the
 * intents the app recorded. RecordingSmsManager keeps every SMS in a static list shared across
 * threads, which is why tests wait on its size.
 */
package com.prireria;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.SmsManager;
import android.view.View;

import com.prireria.entities.ContactModel;
import com.prireria.logic.Utils;
import com.prireria.logic.data.DataStore;
import com.prireria.logic.location.TMLocationManager;
import com.prireria.logic.service.AlertManagerService;
import com.prireria.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** A signed-in, onboarded consumer with two emergency contacts, set up in the stored state. */
public abstract class AlertsTestBase extends AppTestBase {
    static final String CONTACT1 = "+15550001", CONTACT2 = "+15550002";

    /**
     * ShadowSmsManager keeps only the last message; the app sends one per contact on threads. Set
     * for every test in robolectric.properties, since SmsManager.getDefault() outlives a test.
     */
    @Implements(SmsManager.class)
    public static class RecordingSmsManager extends ShadowSmsManager {
        /**
         * Synchronized because sends come from the app's worker threads while the test thread
         * polls; static, so it survives each test and is cleared in setup.
         */
        static final List<String> sent = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        @Override
        protected void sendTextMessage(String to, String sc, String text, PendingIntent sentPI, PendingIntent deliveryPI) {
            // The shadow keeps its own last-message record; a single text over 160 characters is
            // left out of the list, so long texts appear only through the multipart path.
            super.sendTextMessage(to, sc, text, sentPI, deliveryPI);
            // a network takes no text longer than one SMS as a single message
            if (text.length() <= 160)
                sent.add(to + ": " + text);
        }

        /** The host has no SMS service to split a text; GSM 7-bit parts carry 153 characters. */
        @Implementation
        protected ArrayList<String> divideMessage(String text) {
            ArrayList<String> parts = new ArrayList<>();
            // Up to 160 characters stay one part; longer texts are cut into 153-character parts,
            // so 399 characters give 153, 153 and 93.
            int size = text.length() <= 160 ? 160 : 153;
            for (int at = 0; at < text.length(); at += size)
                parts.add(text.substring(at, Math.min(text.length(), at + size)));
            return parts;
        }

        @Implementation
        @Override
        protected void sendMultipartTextMessage(String to, String sc, ArrayList<String> parts,
                ArrayList<PendingIntent> sentPIs, ArrayList<PendingIntent> deliveryPIs) {
            super.sendMultipartTextMessage(to, sc, parts, sentPIs, deliveryPIs);
            // Parts are joined with nothing between them, so the recorded text equals the text
            // divideMessage was given.
            sent.add(to + ": " + String.join("", parts));
        }
    }

    protected SharedPreferences prefs;

    @Before
    public void signedInConsumer() throws Exception {
        prefs = app.getSharedData();
        prefs.edit().putBoolean("isUserActivate", true).putBoolean("IsConsumerUser", true)
                .putBoolean("isOnBoardingCompleted", true)
                .putString("UserName", "mua_15550000").putString("Password", "secret12").commit();
        Utils.storeListToSharedPrefs(prefs, new ArrayList<>(Arrays.asList(
                new ContactModel("Ann", CONTACT1, null, 1, "Mobile"),
                new ContactModel("Bob", CONTACT2, null, 2, "Mobile"))), "myEmergencyContacts");
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.CALL_PHONE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Singletons are reset so no state from an earlier test carries over.
        DataStore.getInstance().destory();
        TMLocationManager.mInstance = new TMLocationManager();
        RecordingSmsManager.sent.clear();
        shadowOf(app).clearStartedServices();
        // Any media source resolves to default media info, so MediaPlayer can be prepared and
        // played without real sound files.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    private final List<ActivityController<MainActivity>> screens = new ArrayList<>();

    /** Ends the screens a test opened, so their java.util.Timer threads stop. */
    @After
    public void closeScreens() throws Exception {
        // Lifecycle order pause, stop, destroy; the list is cleared so a repeat call does nothing.
        for (ActivityController<MainActivity> c : screens)
            c.pause().stop().destroy();
        screens.clear();
    }


    protected MainActivity openMain(Intent intent) {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        screens.add(c);
        return c.get();
    }

    protected static boolean visible(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The MainActivity intent the app started last. */
    protected Intent startedMain() {
        // getNextStartedActivity consumes the intent, so each call checks the next start in order.
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Runs AlertManagerService with the intent the app started (or a fresh one with the state). */
    protected ServiceController<AlertManagerService> runService(Intent intent) {
        // Created, then started with flags 0 and start id 1; later commands on the same controller
        // use id 2.
        return Robolectric.buildService(AlertManagerService.class, intent).create().startCommand(0, 1);
    }

    protected static Intent serviceIntent(int state) {
        return new Intent().putExtra(AlertManagerService.EXTRA_DATA, state);
    }

    /** The next started AlertManagerService intent. */
    protected Intent nextServiceIntent() {
        Intent i;
        // Other services' intents are consumed and skipped; null means none remain, and a later
        // call sees only intents started after this one.
        while ((i = shadowOf(app).getNextStartedService()) != null)
            if (i.getComponent().getClassName().equals(AlertManagerService.class.getName()))
                return i;
        return null;
    }
}
