/*
 * Runs as a foreground service that drives a repeating emergency alert and keeps fall detection
 * and a screen-on receiver alive in the background. Commands arrive as an int extra, sent through
 * the static startService helper and dispatched in onStartCommand. START_ALERT sends the first
 * alert request, may place a phone call and schedules ALERT_TICK alarms through AlarmManager; each
 * tick sends again until a count or wall-clock limit is reached, and then stopAlert runs. The last
 * send time lives in a static field and in shared preferences, so a service revived with a null
 * intent can resume the loop. After every command the service stops itself once the user is not
 * activated or nothing is left to run.
 */
package com.prireria.logic.service;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.prireria.R;
import com.prireria.logic.Utils;
import com.prireria.logic.UtilsBase;
import com.prireria.logic.application.SEAApplication;
import com.prireria.logic.data.DataStore;
import com.prireria.logic.events.TMUIEventManager;
import com.prireria.logic.location.TMLocationManager;
import com.prireria.logic.logger.Log;
import com.prireria.logic.logger.Logger;
import com.prireria.logic.senddata.sms.ConsumerImmediateSMS;
import com.prireria.logic.senddata.sms.ImmediateSMS;
import com.prireria.logic.sensors.Detector;
import com.prireria.ui.MainActivity;

import java.util.Timer;
import java.util.TimerTask;

public class AlertManagerService extends Service {

    private static final String TAG = "AlertManagerService";

    /**
     * Intent extra key holding one of the command codes below; a missing extra reads as 0, which
     * the switch in onStartCommand sends to its default branch.
     */
    public static final String EXTRA_DATA = "extra";
    public static final int START_ALERT = 1;
    public static final int STOP_ALERT = 2;
    public static final int CHANGE_FALL_DETECTION_STATE = 3;
    public static final int ALERT_TICK = 4;
    public static final int CHANGE_SCREEN_EVENTS_STATE = 5;
    public static final int RESTART_FALL_DETECTION = 7;
    /**
     * The foreground notification is posted under NOTIFICATION_ID + 96 = 102, while stopAlert
     * cancels id 6 itself.
     */
    private static final int NOTIFICATION_ID = 6;
    /**
     * Preference key for mAlertStartTime, the elapsedRealtime of the latest alert send; a stored 0
     * means no alert is running.
     */
    public static final String ALERT_START_TIME = "alert_state";
    /**
     * Preference key for the wall-clock time of the first send, which handleAlert uses to cap the
     * total alerting time.
     */
    private static final String ALERT_START_TIME_CURRENT_TIME_MILLIS = "alert_start_current_time";

    /**
     * Static so that inAlert() and alertStartTime() can be read without a service instance; it
     * uses the elapsedRealtime base, and 0 means not alerting.
     */
    private static long mAlertStartTime;
    private static long mAlertStartTimeCurrentTimeMillis;
    private BroadcastReceiver mScreenReceiver;
    /**
     * The pending ALERT_TICK alarm, kept so that stopAlert and onDestroy can cancel it.
     */
    private PendingIntent mPendingIntent;
    /**
     * Makes onServiceRestarted restore state only once per service instance.
     */
    private boolean mServiceInit;
    private TMLocationManager mLocationManager;
    private ImmediateSMS mAlert;
    /**
     * Ordinal of the last counted send, persisted under "intervalsToStopAlertsInSharedPrefs" so
     * that counting continues across restarts.
     */
    private int mCountAlertsSent;
    private SharedPreferences mSharedPreferences;

    /**
     * Partial wake lock held only while fall detection is on, so sensor reading goes on with the
     * screen off.
     */
    PowerManager.WakeLock mWakeLock;
    private MediaPlayer _mediaPlayer;
    private AudioManager _audioManager;
    /**
     * Stream volume saved before beeping so stopBeeps can restore it; -1 means nothing is saved.
     */
    private int _userVolume = -1;
    /**
     * One-shot delay used when an alert must go out before any location is known; see
     * startAlerting.
     */
    private Timer mEmptyLocationTimer;

    @Override
    public void onCreate() {
        super.onCreate();

        // startForeground is called at once in onCreate because, on Android O and later,
        // startService launches this class with startForegroundService, which requires it
        // promptly.
        Notification dataNotification = showStatusBarNotification();
        startForeground(NOTIFICATION_ID + 96, dataNotification);

        mSharedPreferences = SEAApplication.getInstance().getSharedData();
        // Reloading the persisted count lets a revived service continue the tick numbering instead
        // of restarting at zero.
        mCountAlertsSent = mSharedPreferences.getInt("intervalsToStopAlertsInSharedPrefs", 0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            //that mean the service was killed and now restart
            Log.v(TAG, "onStartCommand ; service restarted");
            onServiceRestarted();
        } else {
            int state = intent.getIntExtra(EXTRA_DATA, 0);
            Log.v(TAG, "onStartCommand ; state = " + state);
            switch (state) {
                case START_ALERT: {
                    startAlert();
                    break;
                }
                case STOP_ALERT: {
                    stopAlert();
                    break;
                }
                case CHANGE_FALL_DETECTION_STATE: {
                    handleFallDetectionState();
                    break;
                }
                case ALERT_TICK: {
                    // A tick comes from the alarm set in postAlertDelay; passing false means no
                    // phone call is made and beeps may play.
                    handleAlert(false);
                    break;
                }

                case CHANGE_SCREEN_EVENTS_STATE: {
                    handleScreenReceiverEvents();
                    break;
                }

                case RESTART_FALL_DETECTION: {
                    restartFallDetection();
                    break;
                }

                default: {
                    onServiceRestarted();
                    break;
                }
            }
        }
        //stop the service if there is nothing left for it to run
        handleFinishJob();

        // When nothing is left to do, START_NOT_STICKY keeps the system from reviving the service;
        // otherwise START_STICKY brings it back with a null intent, which leads to
        // onServiceRestarted.
        return (shouldFinishService() ? START_NOT_STICKY : START_STICKY);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; all interaction goes through startService intents.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy");
        // Cancelling the alarm keeps a pending tick from starting the service again after it is
        // destroyed.
        if (mPendingIntent != null) {
            ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(mPendingIntent);
            mPendingIntent = null;
        }

        if (mScreenReceiver != null) {
            unregisterReceiver(mScreenReceiver);
            mScreenReceiver = null;
        }

        // Detector is torn down here only when the fall-detection preference is still on.
        if (mSharedPreferences.getBoolean("isFallDetectionActivated", false))
            Detector.destory();

        stopLocation();
        stopBeeps();
        releaseWakeLock();
    }

    /**
     * Static entry point for sending a command; on Android O and later startForegroundService is
     * used, which onCreate answers with startForeground.
     */
    public static void startService(Context context, int state) {
        Intent intent = new Intent(context, AlertManagerService.class);
        intent.putExtra(EXTRA_DATA, state);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(intent);
        else
            context.startService(intent);
    }

    private void handleFinishJob() {
        if (shouldFinishService()) {
            stopSelf();
        }
    }

    /**
     * True when the user is not activated, or when fall detection is off, no alert is running and
     * the lock-screen popup is not wanted. Example: an activated user with fall detection off, no
     * alert and the popup off gives true, so the service stops; turning any one of those three on
     * keeps it running.
     */
    private boolean shouldFinishService() {
        return (!DataStore.getInstance().isUserActivated() ||
                (!mSharedPreferences.getBoolean("isFallDetectionActivated", false) &&
                        !inAlert() && !showOverLockScreen()));
    }

    /**
     * Rebuilds runtime state after the process was killed: it re-applies the screen receiver and
     * fall detection, reloads the last send time from preferences and, if an alert was running,
     * resumes the tick loop.
     */
    private void onServiceRestarted() {
        Log.v(TAG, "onServiceRestarted");
        if (!mServiceInit) {
            mServiceInit = true;
            if (DataStore.getInstance().isUserActivated()) {
                handleScreenReceiverEvents();
                handleFallDetectionState();
                mAlertStartTime = mSharedPreferences.getLong(ALERT_START_TIME, 0);
                if (inAlert()) {
                    startLocation();

                    // send.interval is stored in seconds and converted to milliseconds here; a
                    // non-numeric value makes parseLong throw.
                    long interval = 1000 * Long
                            .parseLong(SEAApplication.getInstance()
                                    .getSettings().getSetting("send.interval"));

                    // Example with interval 60000 ms and last send at elapsed 100000: at now =
                    // 130000 the next tick is set for 160000; at now = 200000, or when now is
                    // below the stored value because elapsedRealtime restarted at reboot, a send
                    // happens at once.
                    if (SystemClock.elapsedRealtime() >= mAlertStartTime &&
                            (SystemClock.elapsedRealtime() - mAlertStartTime) <= interval) {
                        postAlertDelay(mAlertStartTime + interval);
                    } else {
                        handleAlert(false);
                    }
                }
            }
        }
    }

    /**
     * Registers or drops the screen-on receiver to match showOverLockScreen, so repeated calls
     * follow preference changes.
     */
    private void handleScreenReceiverEvents() {
        if (showOverLockScreen()) {
            registerToScreenEvents();
        } else { // unregister from screen events if needed
            if (mScreenReceiver != null) {
                unregisterReceiver(mScreenReceiver);
                mScreenReceiver = null;
            }
        }
    }

    /**
     * alertStart is an absolute elapsedRealtime time, not a delay. The same request code, intent
     * and flags 0 yield a matching PendingIntent, so setting it again replaces the earlier alarm
     * rather than adding a second one.
     */
    private void postAlertDelay(long alertStart) {
        Intent alertIntent = new Intent(this, AlertManagerService.class);
        alertIntent.putExtra(EXTRA_DATA, ALERT_TICK);

        AlarmManager mgr = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);

        mPendingIntent = PendingIntent.getService(this, ALERT_TICK, alertIntent, 0);

        // From KitKat on, set may be deferred by the system, so setExact is used to keep ticks on
        // time; ELAPSED_REALTIME_WAKEUP wakes the device to deliver them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, alertStart, mPendingIntent);
        } else {
            mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, alertStart, mPendingIntent);
        }
    }

    /**
     * Releases only if still held and then drops the reference, so a second call does nothing.
     */
    public void releaseWakeLock() {
        if (mWakeLock != null) {
            Log.d(TAG, " mWakeLock.release");
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
            mWakeLock = null;
        }
    }

    /**
     * Reflects only the static field in this process; after a restart it is correct only once
     * onServiceRestarted has reloaded the stored value.
     */
    public static boolean inAlert() {
        return mAlertStartTime != 0;
    }

    /**
     * The lock-screen popup needs the DataStore flag and also Utils.isGalmerioBuild() returning
     * false.
     */
    private boolean showOverLockScreen() {
        return DataStore.getInstance().isShowOverLockScreenPopup() && !Utils.isGalmerioBuild();
    }

    /**
     * Builds a new alert sender for each send, choosing the consumer variant for consumer users;
     * note that sendInterval stays in seconds here. The emergency call is placed only on the first
     * alert and only when startAlerting reported a network; otherwise a no-network notice is
     * shown.
     */
    private void doAlert(boolean isFirstAlerting) {
        Log.v(TAG, "doAlert-start");
        long sendInterval = Long.parseLong(SEAApplication.getInstance().getSettings().getSetting("send.interval"));
        if (DataStore.getInstance().isConsumerUser()) {
            mAlert = new ConsumerImmediateSMS(this, sendInterval, "");
        } else {
            mAlert = new ImmediateSMS(this, sendInterval, "");
        }
        if (!startAlerting(isFirstAlerting)) {
            Utils.showNoNetworkFromService(this);
        } else {
            if (isFirstAlerting) {
                SharedPreferences sharedPref = getSharedPreferences("CallFrom", Context.MODE_PRIVATE);
                String speakerConfigurationValue = ((SEAApplication) getApplicationContext()).getSettings().
                        getSetting("call.with.speaker.num");
                // A number stored in the "CallFrom" preferences takes precedence over the number
                // from the settings.
                speakerConfigurationValue = sharedPref.getString("call.with.speaker.num", speakerConfigurationValue);
                callWithSpeaker(speakerConfigurationValue, false);
            }
        }
    }

    /**
     * Calls only when the number is non-empty and either makeEmergencyCall is set or
     * ignoreSettingsForCall is true; the only caller in this class passes false. The call is
     * started on a new thread, which waits 2 s first unless ignoreSettingsForCall is set.
     */
    private void callWithSpeaker(final String callWithSpeakerNumber, final boolean ignoreSettingsForCall) {


        boolean makeEmergencyCall = mSharedPreferences.getBoolean("makeEmergencyCall", true);
        if ((!callWithSpeakerNumber.equals("") && makeEmergencyCall) || (!callWithSpeakerNumber.equals("") && ignoreSettingsForCall)) {

            //Iniziate phone call
            mSharedPreferences.edit().putBoolean("isCalledFromApp", true).commit();
            new Thread(new Runnable() {
                public void run() {
                    if (!ignoreSettingsForCall) {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // The number is logged only after passing through UtilsBase.encryptIt.
                    Logger.log(Logger.LogLevel.INFO, "calling to: " + UtilsBase.encryptIt(callWithSpeakerNumber));
                    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + callWithSpeakerNumber));

                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service
                    // context.
                    callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // Without the CALL_PHONE permission the thread ends without dialing.
                    if (ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.CALL_PHONE) !=
                            PackageManager.PERMISSION_GRANTED) {
                        return;
                    }

                    startActivity(callIntent);
                }
            }).start();
        }
    }

    /**
     * Logs the analytics event, choosing the first-send or interval label.
     */
    private void sentEvent(boolean isFirstAlerting) {
        if (isFirstAlerting) {
            analyticsSentEvent(getString(R.string.mua_alert_sent_first));
        } else {
            analyticsSentEvent(getString(R.string.mua_alert_sent_interval));
        }
    }

    /**
     * The result is network availability sampled before sending. With a location manager, nothing
     * is sent while offline; without one, the request goes out whenever location is not required,
     * whatever the network state.
     */
    private boolean startAlerting(final boolean isFirstAlerting) {
        final boolean isNetworkConnected = Utils.isAvailableToSend();
        startLocation();
        try {
            // mAlert was just created by doAlert, so its receivers are registered anew on each
            // send; failures are only logged.
            mAlert.registerReceivers();
        } catch (Exception e) {
            Log.d(TAG, "error registering the alert's reciever");
        }
        if (mAlert != null) {
            if (mLocationManager != null) {
                mAlert.setLatLon(mLocationManager.getLatLon());
                if (isNetworkConnected) {
                    mLocationManager.startFetchLocation();
                    // With a location known, the request goes out at once with coordinates
                    // attached; otherwise the send waits 2 s for the location listener.
                    if (!TextUtils.isEmpty(mLocationManager.getLatLon())) {
                        mAlert.setLatLon(mLocationManager.getLatLon());
                        sentEvent(isFirstAlerting);
                        mAlert.runRequest();
                    } else {
                        Log.d(TAG, "wait before sending empty");
                        mEmptyLocationTimer = new Timer();
                        // The task cancels the timer on its first run, so it acts once. Example: a
                        // location at 1.5 s is sent by onUpdateLocation, and at 2 s the task finds
                        // a non-empty location and sends nothing more; with no fix, it sends
                        // without coordinates at 2 s.
                        mEmptyLocationTimer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                // The check and send are posted to the main looper so they run on
                                // the same thread as stopAlert and stopLocation, which null these
                                // fields.
                                new Handler(AlertManagerService.this.getMainLooper())
                                        .post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (mAlert != null && mEmptyLocationTimer != null) {
                                                    mEmptyLocationTimer.cancel();
                                                    mEmptyLocationTimer = null;
                                                    if (android.text.TextUtils.isEmpty(mLocationManager.getLatLon())) {
                                                        sentEvent(isFirstAlerting);
                                                        mAlert.runRequest();
                                                    }
                                                }
                                            }
                                        });
                            }
                        }, 2000, 2000);
                    }
                }
            } else {
                // This branch is reached when startLocation created no manager; the send happens
                // only if location is not required.
                if (!DataStore.getInstance().needAddLocation()) {
                    sentEvent(isFirstAlerting);
                    mAlert.runRequest();
                }
            }

            // Beeps play only on repeat ticks; makeBeeps checks the same key again in the
            // "CallFrom" preferences before playing.
            boolean makeBeepsSounds = mSharedPreferences.getBoolean("makeBeepsSounds", true);
            if (!isFirstAlerting && makeBeepsSounds) {
                makeBeeps();
            }
        }
        return isNetworkConnected;
    }

    /**
     * Synchronized with the beep task. It restores the saved volume, clears the -1 sentinel and
     * releases the player, so the next tick of the beep timer finds null and cancels it.
     */
    private synchronized void stopBeeps() {
        if (_audioManager != null) {
            _audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, _userVolume, AudioManager.FLAG_PLAY_SOUND);
            _userVolume = -1;
            _audioManager = null;
        }
        if (_mediaPlayer != null) {
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
    }

    private void makeBeeps() {
        // number.of.ticks sets how many one-second beeps play; it is parsed with Integer.parseInt.
        String beepsNumber = ((SEAApplication) getApplicationContext()).getSettings().getSetting("number.of.ticks");

        SharedPreferences sharedPref = getSharedPreferences("CallFrom", Context.MODE_PRIVATE);

        final boolean makeBeepsSounds = sharedPref.getBoolean("makeBeepsSounds", true);

        // A one-element array lets the anonymous TimerTask decrement the counter. With N ticks the
        // task plays N beeps at 1 s spacing, then stops the sound and cancels its timer.
        final int[] ticks = {Integer.parseInt(beepsNumber)};
        final Timer timer = new Timer();
        final TimerTask beepTask = new TimerTask() {
            @Override
            public void run() {
                // Holds the service's lock, so stopBeeps on the main thread cannot release the
                // player between the check and its use here.
                synchronized (AlertManagerService.this) {
                    if (ticks[0] > 0) {
                        // If the alert was stopped or the player released in the meantime, beeping
                        // ends early and the volume is restored.
                        if (mAlert != null && _mediaPlayer != null) {
                            if (makeBeepsSounds) {
                                _mediaPlayer.start();
                                _mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                                    public void onCompletion(MediaPlayer mp) {
                                        // Rewinding keeps the player prepared for the next tick's start.
                                        mp.seekTo(0);
                                    }

                                });
                            }
                        } else {
                            stopBeeps();
                            timer.cancel();
                        }
                    } else {
                        stopBeeps();
                        timer.cancel();
                    }
                    ticks[0] = ticks[0] - 1;
                }
            }
        };
        // Player and volume are set up before scheduling because the first run has a delay of 0.
        _mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.beep);

        _audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // The current music volume is saved before raising it to the maximum, so stopBeeps can put
        // it back.
        _userVolume = _audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        _audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                _audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                AudioManager.FLAG_PLAY_SOUND);

        timer.scheduleAtFixedRate(beepTask, 0, 1000);
    }

    /**
     * Sends one alert and decides whether to continue. It reads the count limit, checks a
     * wall-clock cap, sends unless the cap is passed, stores the send time, then schedules the
     * next tick or stops the alert and broadcasts the total time.
     */
    private void handleAlert(boolean isFirstAlerting) {
        String[] countValues = getBaseContext().getResources().getStringArray(R.array.countIntervalsToStopAlertsListValues);
        // The limit comes from "intervalsToStopAlerts", stored as a string, and defaults to the
        // first entry of the resource array.
        String countValue = mSharedPreferences.getString("intervalsToStopAlerts", countValues[0]);
        int counts = Integer.parseInt(countValue);

        int countAlertSentCurrent = mCountAlertsSent + 1;
        boolean stopCallToData = false;

        final long alertInterval = 1000 * Long
                .parseLong(SEAApplication.getInstance()
                        .getSettings().getSetting("send.interval"));

        mAlertStartTimeCurrentTimeMillis = mSharedPreferences.getLong(ALERT_START_TIME_CURRENT_TIME_MILLIS, 0);
        long currentTimeMillis = System.currentTimeMillis();
        if (mAlertStartTimeCurrentTimeMillis != 0) {
            // Wall-clock time is used because it survives reboots, unlike elapsedRealtime.
            // Example: counts 5 and interval 60000 ms give a cap of 330000 ms after the first
            // send; past that, sending stops.
            if ((currentTimeMillis - mAlertStartTimeCurrentTimeMillis) > (counts * alertInterval) + 30000) {
                stopCallToData = true;
            }
        }

        if (!stopCallToData) {
            doAlert(isFirstAlerting);
        }

        // Recorded in memory and committed synchronously, so a restart sees this send time and can
        // schedule the next tick from it.
        mAlertStartTime = SystemClock.elapsedRealtime();
        mSharedPreferences.edit().putLong(ALERT_START_TIME, mAlertStartTime).commit();

        // Set only on the first send. Because it is read at the top before being written, the
        // first call finds 0, after stopAlert cleared it, and skips the cap check.
        if (isFirstAlerting) {
            mAlertStartTimeCurrentTimeMillis = System.currentTimeMillis();
            mSharedPreferences.edit().putLong(ALERT_START_TIME_CURRENT_TIME_MILLIS, mAlertStartTimeCurrentTimeMillis).commit();
        }

        // Example with counts 3: calls one to three save counts 1 to 3 and schedule another tick;
        // the fourth call has already run doAlert, then finds 4 > 3 and stops.
        if (countAlertSentCurrent <= counts && !stopCallToData) {
            updateCountAlertSent(countAlertSentCurrent);

            postAlertDelay(mAlertStartTime + 1000 * Long
                    .parseLong(SEAApplication.getInstance()
                            .getSettings().getSetting("send.interval")));
        } else {
            Log.d(TAG, "stopAlert automatically after selected time");
            stopAlert();

            SEAApplication app = (SEAApplication) getBaseContext().getApplicationContext();
            int interval = Integer.parseInt(app.getSettings().getSetting("send.interval"));

            // broadcast that alerting stopped, with the total alerting time in minutes
            final Intent intent = new Intent("stop_alerting_after_n_times");
            // Total alerting time in whole minutes through integer division: counts 5 and a 60 s
            // interval give 5; counts 3 and 30 s give 90 / 60 = 1.
            intent.putExtra(EXTRA_DATA, (counts * interval) / 60);
            sendBroadcast(intent);

            TMUIEventManager.getInstance().startEvent(this, TMUIEventManager.STOP_ALERT_EVENT);
        }

    }

    /**
     * Commits synchronously so that the count survives the process being killed right after the
     * send.
     */
    private void updateCountAlertSent(final int count) {
        mCountAlertsSent = count;

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt("intervalsToStopAlertsInSharedPrefs", mCountAlertsSent);
        editor.commit();
    }

    /**
     * Last send time on the elapsedRealtime base, or 0 when no alert runs.
     */
    public static long alertStartTime() {
        return mAlertStartTime;
    }

    /**
     * The start time is written with apply, which is asynchronous, unlike the commit calls
     * elsewhere. startLocation runs first so the location manager exists before the first send;
     * the second call inside startAlerting does nothing, since it only creates a manager when none
     * is set.
     */
    private void startAlert() {
        long currentTime = SystemClock.elapsedRealtime();
        mSharedPreferences.edit().putLong("key_time_start_alerting", currentTime).apply();
        startLocation();
        handleAlert(true);
    }

    /**
     * Resets the count and both stored times to 0, cancels the pending tick and location work, and
     * clears mAlert so that pending beep, delay and location callbacks find null and send nothing.
     */
    private void stopAlert() {
        Log.d(TAG, "stopAlert");
        Log.v("Partner check", "alert completed. service = " + mSharedPreferences.getInt("serviceStateKey", 0));
        updateCountAlertSent(0);
        mAlertStartTime = 0;
        mSharedPreferences.edit().putLong(ALERT_START_TIME, mAlertStartTime).commit();

        mAlertStartTimeCurrentTimeMillis = 0;
        mSharedPreferences.edit().putLong(ALERT_START_TIME_CURRENT_TIME_MILLIS, mAlertStartTimeCurrentTimeMillis).commit();

        if (mPendingIntent != null) {
            ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(mPendingIntent);
            mPendingIntent = null;
        }

        stopLocation();

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // This cancels the notification with id NOTIFICATION_ID, which differs from the
            // foreground notification id.
            notificationManager.cancel(NOTIFICATION_ID);
        }

        mAlert = null;

        if (mEmptyLocationTimer != null) {
            mEmptyLocationTimer.cancel();
            mEmptyLocationTimer = null;
        }
        // Ending an alert may leave nothing to run, in which case the service stops here.
        handleFinishJob();
    }

    /**
     * When fall detection is on, it acquires the wake lock once, with no timeout, and starts
     * Detector with the saved sensitivity; when off, it tears Detector down and releases the lock.
     */
    private void handleFallDetectionState() {
        if (mSharedPreferences.getBoolean("isFallDetectionActivated", false)) {

            if (mWakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SensorRead");
                mWakeLock.acquire();
                Log.d(TAG, " mWakeLock.acquire");
            }
            SharedPreferences sharedPref = getSharedPreferences("CallFrom", Context.MODE_PRIVATE);
            int sensitivity = sharedPref.getInt("fallDetectionSensitivity", Utils.getDefaultSensitivity());
            Detector.start(this, sensitivity);
        } else {
            Detector.destory();
            releaseWakeLock();
        }
    }

    /**
     * Destroying and starting again applies a changed sensitivity; nothing happens while fall
     * detection is off.
     */
    private void restartFallDetection() {
        if (mSharedPreferences.getBoolean("isFallDetectionActivated", false)) {
            SharedPreferences sharedPref = getSharedPreferences("CallFrom", Context.MODE_PRIVATE);
            int sensitivity = sharedPref.getInt("fallDetectionSensitivity", Utils.getDefaultSensitivity());
            Detector.destory();
            Detector.start(this, sensitivity);
        }
    }

    private void registerToScreenEvents() {
        // A repeated state command replaces the receiver, so the earlier one is unregistered first.
        if (mScreenReceiver != null)
            unregisterReceiver(mScreenReceiver);
        // register receiver that handles screen on events
        mScreenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "Screen ONRECEIVE  performed");
                // Opens MainActivity only when no alert runs, the "showOverLockScreen" preference
                // (default true) and showOverLockScreen() both hold, and the user is activated.
                if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    Log.d(TAG, "Screen Is ON");
                    boolean isEnabled = mSharedPreferences.getBoolean("showOverLockScreen", true);
                    boolean shouldShowOnLockScreen = showOverLockScreen();
                    if (!inAlert() &&
                            isEnabled &&
                            shouldShowOnLockScreen &&
                            DataStore.getInstance().isUserActivated()) {

                        // The screen-on flag is set in DataStore before MainActivity is started
                        // with the key_from_screen_on extra.
                        DataStore.getInstance().setScreenOnEvent(true);
                        Intent mainIntent = new Intent(AlertManagerService.this, MainActivity.class);
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mainIntent.putExtra("key_from_screen_on", true);
                        startActivity(mainIntent);
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        registerReceiver(mScreenReceiver, intentFilter);
    }

    /**
     * Creates the location manager and its listener only when location is required and none
     * exists; onStopLocation clears the field through stopLocation, so a later call sets it up
     * again.
     */
    private void startLocation() {
        boolean needAddLocation = DataStore.getInstance().needAddLocation();
        if (mLocationManager == null && needAddLocation) {
            mLocationManager = TMLocationManager.getInstance();
            mLocationManager.initLocation(new TMLocationManager.ILocationListener() {
                @Override
                public void onUpdateLocation(Location location) {
                    Log.v(TAG, "onUpdateLocation; location = " + UtilsBase.encryptIt(location.toString()));
                    // While an alert is running, each location update sends the alert again with
                    // the new coordinates.
                    if (mAlert != null) {
                        analyticsSentEvent(getString(R.string.mua_alert_sent_location));
                        mAlert.setLatLon(mLocationManager.getLatLon());
                        mAlert.runRequest();
                    }
                }

                @Override
                public void onStopLocation() {
                    if (mLocationManager.getLocation() != null) {
                        Log.v(TAG, "stopLocation; location =" + UtilsBase.encryptIt(mLocationManager.getLocation().toString()));
                    }
                    stopLocation();
                }
            });
        }
    }

    /**
     * Logs the mua_alert_sent event, using the given name as both bundle key and value.
     */
    private void analyticsSentEvent(String eventName) {
        Bundle bundle = new Bundle();
        bundle.putString(eventName, eventName);
        FirebaseAnalytics.getInstance(getApplicationContext()).logEvent(getString(R.string.mua_alert_sent), bundle);
    }

    /**
     * The empty-location delay reads the location manager, so it is cancelled together with it.
     */
    private void stopLocation() {
        if (mLocationManager != null) {
            mLocationManager.stopLocation();
            mLocationManager = null;
        }
        if (mEmptyLocationTimer != null) {
            mEmptyLocationTimer.cancel();
            mEmptyLocationTimer = null;
        }
    }

    /**
     * Builds the ongoing foreground notification; on Android O and later the channel must exist
     * before posting, so it is created first, and tapping the notification opens MainActivity with
     * FLAG_ACTIVITY_SINGLE_TOP.
     */
    public Notification showStatusBarNotification() {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        String id = getString(R.string.chanel_id_alert_manager_service);
        String name = getString(R.string.chanel_name_alert_manager_service);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(id, name,
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Intent appIntent = new Intent(this, MainActivity.class);
        appIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingAppIntent = PendingIntent.getActivity(this, 0, appIntent, 0);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, id);
        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setContentTitle(getString(R.string.start_reporting_title));
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(getString(R.string.start_reporting_message));
        notificationBuilder.setStyle(style);
        notificationBuilder.setSmallIcon(R.drawable.notification_icon);
        notificationBuilder.setContentIntent(pendingAppIntent);
        notificationBuilder.setOngoing(true);

        return notificationBuilder.build();
    }

}
