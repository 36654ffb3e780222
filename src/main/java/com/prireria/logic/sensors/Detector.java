package com.prireria.logic.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import com.prireria.logic.data.Definitions;
import com.prireria.logic.logger.Log;
import com.prireria.logic.logger.Logger;
import com.prireria.logic.receiver.GeneralReceiver;

/**
 * Fall detection on the accelerometer: a free fall (acceleration well below g) followed within
 * IMPACT_WINDOW_MS by an impact (acceleration well above g). The sensitivity is one of the values
 * of R.array.fallDetectionSensitivityValues: 0 low, 1 medium (the default), 2 high.
 */
public class Detector implements SensorEventListener {

    private static final String TAG = "Detector";

    public static final int SENSITIVITY_LOW = 0;
    public static final int SENSITIVITY_MEDIUM = 1;
    public static final int SENSITIVITY_HIGH = 2;

    private static final long IMPACT_WINDOW_MS = 1000;

    private static Detector mInstance;

    private SensorManager mSensorManager;
    private float mFreeFallThreshold;
    private float mImpactThreshold;
    // elapsedRealtime of the last free-fall sample; 0 while none is pending
    private long mFreeFallTime;

    private Detector(SensorManager sensorManager, int sensitivity) {
        mSensorManager = sensorManager;
        // Higher sensitivity: a weaker free fall and a weaker impact are enough.
        switch (sensitivity) {
            case SENSITIVITY_LOW:
                mFreeFallThreshold = 0.3f * SensorManager.GRAVITY_EARTH;
                mImpactThreshold = 3.0f * SensorManager.GRAVITY_EARTH;
                break;
            case SENSITIVITY_HIGH:
                mFreeFallThreshold = 0.5f * SensorManager.GRAVITY_EARTH;
                mImpactThreshold = 2.0f * SensorManager.GRAVITY_EARTH;
                break;
            case SENSITIVITY_MEDIUM:
            default:
                mFreeFallThreshold = 0.4f * SensorManager.GRAVITY_EARTH;
                mImpactThreshold = 2.5f * SensorManager.GRAVITY_EARTH;
                break;
        }
    }

    /**
     * Starts listening to the accelerometer; a running detector is replaced, so a new sensitivity
     * takes effect.
     */
    public static synchronized void start(Context context, int sensitivity) {
        destory();
        SensorManager sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer == null) {
            Log.e(TAG, "start ; no accelerometer");
            return;
        }
        Detector detector = new Detector(sensorManager, sensitivity);
        if (sensorManager.registerListener(detector, accelerometer, SensorManager.SENSOR_DELAY_GAME)) {
            mInstance = detector;
            Log.v(TAG, "start ; sensitivity = " + sensitivity);
        } else {
            Log.e(TAG, "start ; registerListener failed");
        }
    }

    /**
     * Stops listening; does nothing when not started.
     */
    public static synchronized void destory() {
        if (mInstance != null) {
            mInstance.mSensorManager.unregisterListener(mInstance);
            mInstance = null;
            Log.v(TAG, "destory");
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        double magnitude = Math.sqrt(x * x + y * y + z * z);
        long now = SystemClock.elapsedRealtime();

        if (magnitude < mFreeFallThreshold) {
            mFreeFallTime = now;
        } else if (mFreeFallTime != 0) {
            if (now - mFreeFallTime > IMPACT_WINDOW_MS) {
                mFreeFallTime = 0;
            } else if (magnitude > mImpactThreshold) {
                mFreeFallTime = 0;
                onFallDetected();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Same as the SOS key in GeneralReceiver: stores the start event and opens MainActivity,
     * which starts the countdown.
     */
    private void onFallDetected() {
        Logger.log(Logger.LogLevel.INFO, "FALL_DETECTION is called");
        GeneralReceiver.openNextActivity(Definitions.cFallDetectionEvent);
    }
}
