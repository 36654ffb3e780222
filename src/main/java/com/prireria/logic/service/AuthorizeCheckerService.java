package com.prireria.logic.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.prireria.R;
import com.prireria.logic.application.SEAApplication;
import com.prireria.logic.data.DataStore;
import com.prireria.logic.data.Definitions;
import com.prireria.logic.events.TMUIEventManager;
import com.prireria.logic.logger.Log;
import com.prireria.logic.network.ITMRequest;
import com.prireria.logic.network.TMNetworkManager;
import com.prireria.logic.network.TMRequest;

/**
 * Checks the user with the server (getAppSettings) when the last successful check is a day old or
 * more, and then once a day by alarm. User disabled (45) asks for login, a listed help command (5)
 * asks for the claim, and an ended trial without accepted billing asks for reactivation.
 */
public class AuthorizeCheckerService extends Service implements ITMRequest {

    private static final String TAG = "AuthorizeCheckerService";

    public static final String EXTRA_DATA = "extra";
    public static final int CHECK_AUTHORIZATION = 1;
    public static final int STOP_SERVICE = 2;
    private static final int NOTIFICATION_ID = 7;

    private static final long CHECK_INTERVAL = AlarmManager.INTERVAL_DAY;
    private static final int TRIAL_DAYS = 30;
    private static final int RESULT_USER_DISABLED = 45;

    private SharedPreferences mSharedPreferences;
    private PendingIntent mPendingIntent;
    private TMRequest mRequest;

    @Override
    public void onCreate() {
        super.onCreate();
        // startForegroundService() needs startForeground soon after; onCreate covers every start.
        startForeground(NOTIFICATION_ID + 96, showStatusBarNotification());
        mSharedPreferences = SEAApplication.getInstance().getSharedData();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int state = intent == null ? CHECK_AUTHORIZATION : intent.getIntExtra(EXTRA_DATA, CHECK_AUTHORIZATION);
        Log.v(TAG, "onStartCommand ; state = " + state);

        if (state == STOP_SERVICE || !DataStore.getInstance().isUserActivated()) {
            stopSelf();
            return START_NOT_STICKY;
        }

        scheduleDailyCheck();
        checkTrial();
        if (isCheckDue()) {
            checkAuthorization();
        }
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy");
        if (mPendingIntent != null) {
            ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(mPendingIntent);
            mPendingIntent = null;
        }
        if (mRequest != null) {
            mRequest.cancelRequest();
            mRequest = null;
        }
    }

    /**
     * 2 stops the service; any other state (re)starts it and checks when due.
     */
    public static void startService(Context context, int state) {
        Intent intent = new Intent(context, AuthorizeCheckerService.class);
        intent.putExtra(EXTRA_DATA, state);
        if (android.os.Build.VERSION.SDK_INT >= 26)
            context.startForegroundService(intent);
        else
            context.startService(intent);
    }

    private boolean isCheckDue() {
        long lastCheck = mSharedPreferences.getLong(Definitions.cLastAuthorizedTime, 0);
        long now = System.currentTimeMillis();
        // A last check in the future (clock moved back) counts as due.
        return lastCheck > now || now - lastCheck >= CHECK_INTERVAL;
    }

    private void checkAuthorization() {
        // One request at a time.
        if (mRequest == null) {
            mRequest = TMNetworkManager.getInstance().getAppSettingsRequest(this, this);
        }
    }

    private void scheduleDailyCheck() {
        if (mPendingIntent != null)
            return;

        Intent checkIntent = new Intent(this, AuthorizeCheckerService.class);
        checkIntent.putExtra(EXTRA_DATA, CHECK_AUTHORIZATION);
        if (Build.VERSION.SDK_INT >= 26) {
            mPendingIntent = PendingIntent.getForegroundService(this, CHECK_AUTHORIZATION, checkIntent, 0);
        } else {
            mPendingIntent = PendingIntent.getService(this, CHECK_AUTHORIZATION, checkIntent, 0);
        }

        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        mgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + CHECK_INTERVAL,
                CHECK_INTERVAL, mPendingIntent);
    }

    /**
     * Trial of 30 days from REGISTRATION_DATE, counted as SignUpActivity does: over once more than
     * 30 whole days have passed and billing is not accepted. Runs on every start and alarm, from
     * the stored values, whether or not the server check runs.
     */
    private void checkTrial() {
        if (!DataStore.getInstance().isConsumerUser())
            return;

        long regDate = mSharedPreferences.getLong(Definitions.cSettingRegistrationDate, 0);
        // 0 means the trial has not started
        if (regDate == 0)
            return;

        int billing = mSharedPreferences.getInt(Definitions.cSettingBillingStatus, 0);
        long days = (System.currentTimeMillis() - regDate) / ((1000 * 60 * 60 * 24));
        int daysLeft = TRIAL_DAYS - (int) days;

        if (billing != Definitions.BillingActivate.ACCEPTED.mValue && daysLeft < 0) {
            Log.v(TAG, "checkTrial ; trial over");
            mSharedPreferences.edit().putBoolean(Definitions.cNeedActivate, true).commit();
            TMUIEventManager.getInstance().startEvent(this, TMUIEventManager.GOTO_REACTIVATE_EVENT);
        }
    }

    @Override
    public void onSuccess(TMRequest request) {
        mRequest = null;
        Object[] result = (Object[]) request.getResult();
        int resultCode = (Integer) result[0];
        Log.v(TAG, "onSuccess ; resultCode = " + resultCode);

        if (resultCode == RESULT_USER_DISABLED) {
            TMUIEventManager.getInstance().startEvent(this, TMUIEventManager.GOTO_LOGIN_EVENT);
        } else if (resultCode == 0) {
            if ((Boolean) result[1]) {
                TMUIEventManager.getInstance().startEvent(this, TMUIEventManager.CLAIM_USER_EVENT);
            }
            checkTrial();
            mSharedPreferences.edit().putLong(Definitions.cLastAuthorizedTime, System.currentTimeMillis()).commit();
        }
    }

    @Override
    public void onFailure(TMRequest request) {
        mRequest = null;
        Log.v(TAG, "onFailure ; error = " + request.getError());
    }

    /**
     * The foreground notification, on the channel AlertManagerService creates (SEAApplication
     * starts that service first).
     */
    private Notification showStatusBarNotification() {
        return new NotificationCompat.Builder(this, getString(R.string.chanel_id_alert_manager_service))
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.drawable.notification_icon)
                .setOngoing(true)
                .build();
    }
}
