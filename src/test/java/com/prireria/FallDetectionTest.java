/*
 * Turns fall detection on from MainActivity's menu, then feeds the accelerometer a fall: steady
 * readings near 1 g, a brief near-zero reading, then a large spike. The overlay permission gates
 * the toggle. Once that permission is granted, the preference is set and the alert service is sent
 * a state-change intent. The test runs that intent so the service registers its sensor listener. A
 * detected fall must start MainActivity in the alert countdown.
 */
package com.prireria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.prireria.logic.data.DataStore;
import com.prireria.logic.service.AlertManagerService;
import com.prireria.ui.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

/** Job 13: the menu toggle starts the detector; a fall starts the countdown. */
public class FallDetectionTest extends AlertsTestBase {

    @Test
    public void toggleWithOverlayPermissionThenFallStartsCountdown() throws Exception {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));
        // The shadow accelerometer is registered before anything asks for it.
        sensors.addSensor(accelerometer);
        MainActivity main = openMain(new Intent());

        // without the overlay permission only the permission dialog shows
        ShadowSettings.setCanDrawOverlays(false);
        shadowOf(main).clickMenuItem(R.id.fall_detection);
        assertFalse(prefs.getBoolean("isFallDetectionActivated", false));
        // Nothing is sent to the service either.
        assertNull(nextServiceIntent());

        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(main).clickMenuItem(R.id.fall_detection);
        assertTrue(prefs.getBoolean("isFallDetectionActivated", false));
        Intent state = nextServiceIntent();
        assertEquals(AlertManagerService.CHANGE_FALL_DETECTION_STATE, state.getIntExtra(AlertManagerService.EXTRA_DATA, 0));
        // Running the intent makes the service register exactly one listener.
        runService(state);
        assertEquals(1, sensors.getListeners().size());

        // standing still, about 1 g
        for (int i = 0; i < 5; i++) {
            // Magnitude √(0.3²+9.7²+0.5²) = √94.43 ≈ 9.72 m/s², about 1 g, so no alert starts.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{0.3f, 9.7f, 0.5f}).build());
            // Advances the clock 100 ms per reading, 500 ms in all.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertNull(shadowOf(app).getNextStartedActivity());

        // √(0.2²+0.5²+0.3²) = √0.38 ≈ 0.62 m/s², close to free fall; the impact follows 300 ms
        // later.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0.2f, 0.5f, 0.3f}).build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // √(5²+30²+8²) = √989 ≈ 31.4 m/s², roughly 3.2 g, which is taken as the landing.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{5f, 30f, 8f}).build());
        Intent opened = startedMain();
        // The alert start source recorded for this fall is 2.
        assertEquals(2, DataStore.getInstance().getStartAlertFromEvent());
        MainActivity alerting = openMain(opened);
        assertTrue(visible(alerting, R.id.alert_countdown_layout));
    }
}
