/*
 * Dispatches app broadcasts by action. Phone-state and screen-on actions are ignored, and the
 * event action is forwarded to TMUIEventManager. The launch action logs an analytics event and
 * opens the next screen. An SOS key press starts the same screen only if the key is still held
 * after one second. openNextActivity picks the screen. A user who is activated and finished
 * onboarding gets MainActivity with the event type stored first. Otherwise, if no activity is in
 * the foreground, the launcher menu opens, plus an LCD hint when onboarding is incomplete. If the
 * app is in the foreground but not ready, nothing opens.
 */
package com.prireria.logic.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.prireria.R;
import com.prireria.logic.Utils;
import com.prireria.logic.application.SEAApplication;
import com.prireria.logic.data.DataStore;
import com.prireria.logic.data.Definitions;
import com.prireria.logic.events.TMUIEventManager;
import com.prireria.logic.logger.Log;
import com.prireria.logic.logger.Logger;
import com.prireria.ui.MainActivity;
import com.prireria.ui.MenuActivity;
import com.prireria.ui.base.BaseActivity;

public class GeneralReceiver extends BroadcastReceiver {
    /**
     * Extra value that marks a launch from the lock screen; any other value or no extra counts as
     * the special button.
     */
    static final String INTENT_EXTRA_INFO = "intent from startscreen";
    public static final String GALMERIO_INTENT = "com.galmerio.launch.req.mua";
    private static final String INTENT_EXTRA_KEY_NAME = "STARTSCREEN";
    public static final String INTENT_ACTION_SOS_KEY_DOWN = "com.sonim.intent.action.SOS_KEY_DOWN";
    public static final String INTENT_ACTION_SOS_KEY_UP = "com.sonim.intent.action.SOS_KEY_UP";
    protected FirebaseAnalytics mFirebaseAnalytics;


    /**
     * Overwritten on every broadcast, so it always holds the most recent receiver context.
     */
    private Context mCtx = null;
    private static final String IS_CALLED_FROM_APP = "isCalledFromApp";
    /**
     * Notification id passed with the three-line LCD hint.
     */
    private static final int LCD_ID = 4848;
    /**
     * Used both to schedule and to cancel the delayed long-press message, so the key-up broadcast
     * removes only that message.
     */
    public static final int MESSAGE_NUMBER = 100;


    @Override
    public void onReceive(Context context, Intent intent) {
        mCtx = context;

        Log.v("GeneralReceiver", "action = " + intent.getAction());
        if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED) || intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            // nothing to do for these actions
        }

        else if(intent.getAction().equals(Definitions.cEventAction))
        {
            TMUIEventManager.getInstance().handleEvent();
        }
        else if ( intent.getAction().equals(GALMERIO_INTENT)) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(mCtx);
            Bundle params = new Bundle();
            boolean isFromLockScreen = false;
            String intentExtra = intent.getStringExtra(INTENT_EXTRA_KEY_NAME);
            // The extra must match exactly; a different string leaves isFromLockScreen false.
            if ((intentExtra != null) && (intent.getStringExtra(INTENT_EXTRA_KEY_NAME).equals(INTENT_EXTRA_INFO))) {
            isFromLockScreen = true;
            }

            // Uses the same string as key and value, so the event parameter only names the trigger
            // source.
            if (isFromLockScreen)
                 params.putString(mCtx.getString(R.string.mua_alert_triggered_from_lock_screen),mCtx.getString(R.string.mua_alert_triggered_from_lock_screen));
            else
                params.putString(mCtx.getString(R.string.mua_alert_triggered_from_speaker_button),mCtx.getString(R.string.mua_alert_triggered_from_speaker_button));
            mFirebaseAnalytics.logEvent(mCtx.getString(R.string.mua_alert_triggered), params);

            Logger.log(Logger.LogLevel.INFO, isFromLockScreen?"KEY_LOCK_SCREEN is called":"KEY_SPECIAL_BUTTON is called");

            // Lock-screen launches pass cGalmerioLockScreenEvent and button launches pass
            // cSpecialKeyEvent; openNextActivity stores it for MainActivity.
            openNextActivity(isFromLockScreen ? Definitions.cGalmerioLockScreenEvent : Definitions.cSpecialKeyEvent);

        }

        //for Key LongPress Action
        else if(intent.getAction().equals(INTENT_ACTION_SOS_KEY_DOWN)) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(mCtx);
            Message msg = handler.obtainMessage();
            msg.what = MESSAGE_NUMBER;
            handler.sendMessageDelayed(msg, 1000);
        }
        else if(intent.getAction().equals(INTENT_ACTION_SOS_KEY_UP)) {
            handler.removeMessages(MESSAGE_NUMBER);
        }
    }



    /**
     * The no-argument Handler binds to the Looper of the thread that first initializes this class.
     */
    static Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            // The analytics event is logged before msg.what is checked, so any message delivered
            // here logs it. Only MESSAGE_NUMBER opens the activity.
            Context context = SEAApplication.getInstance();
            Bundle params = new Bundle();
            params.putString(context.getString(R.string.mua_alert_triggered_from_speaker_button), context.getString(R.string.mua_alert_triggered_from_speaker_button));
            FirebaseAnalytics.getInstance(context).logEvent(context.getString(R.string.mua_alert_triggered), params);
            Logger.log(Logger.LogLevel.INFO, "KEY_SPECIAL_BUTTON is called");
            if(msg.what ==MESSAGE_NUMBER){
                openNextActivity(Definitions.cSpecialKeyEvent);
            }

        }
    };

    public static void openNextActivity(int eventType) {

        DataStore dataStore = DataStore.getInstance();
        Context context = SEAApplication.getInstance();

        // Reads the same "CallFrom" preferences that CallsReceiver writes.
        SharedPreferences sharedPrefs = context.getSharedPreferences("CallFrom",Context.MODE_PRIVATE);

        if (dataStore.isUserActivated() && sharedPrefs.getBoolean("isOnBoardingCompleted", false)) {
            // Set before the activity starts so MainActivity can read which event launched it.
            DataStore.getInstance().setStartAlertFromEvent(eventType);
            Intent mainActivityIntent = new Intent(context, MainActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required because the context here is the application, not
            // an activity.
            mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(mainActivityIntent);
        } else if (!BaseActivity.isOnForground) {

            Intent intent = new Intent(context, MenuActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            context.startActivity(intent);
            if( !sharedPrefs.getBoolean("isOnBoardingCompleted", false) ) {
                String line1 = context.getString(R.string.flip_open_to_setup_alerts_text_one);
                String line2 = context.getString(R.string.flip_open_to_setup_alerts_text_two);
                String line3 = context.getString(R.string.flip_open_to_setup_alerts_text_three);
                // Passed to Utils.notifyLcdWithThreeLines together with LCD_ID.
                int duration = 5;

                Utils.notifyLcdWithThreeLines(context, line1, line2, line3, LCD_ID, duration);
            }

        }
    }

}
