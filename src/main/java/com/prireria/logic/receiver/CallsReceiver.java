/*
 * A process-wide singleton that listens for telephony call-state and service-state changes and
 * records them in the "CallFrom" shared preferences. The call state decides whether a screen may
 * show over the lock screen: true when idle, false while ringing or off-hook. The call state also
 * drives the speakerphone. It is switched on two seconds into an off-hook call flagged as placed
 * by the app with an empty number, and switched off when the phone returns to idle. Each
 * service-state change is logged and its integer stored under SERVICE_STATE_KEY.
 */
package com.prireria.logic.receiver;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.prireria.logic.application.SEAApplication;
import com.prireria.logic.logger.Log;
import com.prireria.logic.logger.Logger;

public class CallsReceiver {
    /**
     * Created eagerly when the class is initialized. Registration therefore happens then and needs
     * SEAApplication.getInstance() to already return an application.
     */
    private static CallsReceiver _instance = new CallsReceiver();
    Context _context;
    /**
     * Name of the preference file that GeneralReceiver and IncomingSmsReceiver also open.
     */
    private static final String PREFS_NAME = "CallFrom";
    /**
     * Written true on idle and false on ringing or off-hook.
     */
    public static final String NEED_TO_SHOW_OVER_LOCK = "showOverLockScreen";
    /**
     * Read when a call goes off-hook and cleared when the call returns to idle.
     */
    private static final String IS_CALLED_FROM_APP = "isCalledFromApp";
    /**
     * Holds the last ServiceState integer reported to the listener.
     */
    public static final String SERVICE_STATE_KEY = "serviceStateKey";


    private PhoneStateListener mPhoneStateListener;

    public static CallsReceiver getInstance(){
        return _instance;
    }

    private CallsReceiver(){
        registerListener(SEAApplication.getInstance().getApplicationContext());
    }

    /**
     * Called only from the private constructor, so the single instance registers exactly once.
     */
    private void registerListener(Context context){

        _context = context;

        final SharedPreferences sharedPrefs = _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);




        mPhoneStateListener  = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                // The AudioManager comes from the captured context parameter, not from the
                // _context field.
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        Logger.log(Logger.LogLevel.INFO,"CallsReceiver CALL_STATE_IDLE");
                        sharedPrefs.edit().putBoolean(NEED_TO_SHOW_OVER_LOCK, true).commit();
                        // The app's call has ended even if the user turned the speaker off during it.
                        sharedPrefs.edit().putBoolean(IS_CALLED_FROM_APP, false).commit();
                        // Turns the speaker off at idle no matter who turned it on.
                        if (audioManager.isSpeakerphoneOn()) {
                            audioManager.setSpeakerphoneOn(false);
                        }
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        Logger.log(Logger.LogLevel.INFO," CallsReceiver CALL_STATE_OFFHOOK");
                        // Must be read before the idle branch clears it on a later call.
                        boolean isCalledFromApp = sharedPrefs.getBoolean(IS_CALLED_FROM_APP, false);
                        sharedPrefs.edit().putBoolean(NEED_TO_SHOW_OVER_LOCK, false).commit();
                        // turn the speaker on for a call placed by the app
                        // after 2 s, posted so that the main thread is not blocked meanwhile
                        if (isCalledFromApp && incomingNumber.equals("") && !audioManager.isSpeakerphoneOn()){
                            new Handler(Looper.getMainLooper()).postDelayed(() -> audioManager.setSpeakerphoneOn(true), 2000);
                        }
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        Logger.log(Logger.LogLevel.INFO, "CallsReceiver CALL_STATE_RINGING");
                        sharedPrefs.edit().putBoolean(NEED_TO_SHOW_OVER_LOCK, false).commit();
                        break;
                }
                super.onCallStateChanged(state, incomingNumber);

            }

            @Override
            public void onServiceStateChanged(ServiceState serviceState) {
                Log.v("Galmerio check", "onServiceStateChanged = " + serviceState.getState() );
                // Each case writes the same state back and logs its name. An unlisted state is not
                // logged but is still stored below.
                switch (serviceState.getState()) {
                    case ServiceState.STATE_IN_SERVICE:
                        serviceState.setState(ServiceState.STATE_IN_SERVICE);
                        Logger.log(Logger.LogLevel.INFO, "SERVICE STATE : SERVICE STATE IS: STATE_IN_SERVICE");
                        break;
                    case ServiceState.STATE_OUT_OF_SERVICE:
                        serviceState.setState(ServiceState.STATE_OUT_OF_SERVICE);
                        Logger.log(Logger.LogLevel.INFO, "SERVICE STATE : SERVICE STATE IS: STATE_OUT_OF_SERVICE");
                        break;
                    case ServiceState.STATE_EMERGENCY_ONLY:
                        serviceState.setState(ServiceState.STATE_EMERGENCY_ONLY);
                        Logger.log(Logger.LogLevel.INFO, "SERVICE STATE : SERVICE STATE IS: STATE_EMERGENCY_ONLY");
                        break;
                    case ServiceState.STATE_POWER_OFF:
                        serviceState.setState(ServiceState.STATE_POWER_OFF);
                        Logger.log(Logger.LogLevel.INFO, "SERVICE STATE : SERVICE STATE IS: STATE_POWER_OFF");
                        break;
                }
                sharedPrefs.edit().putInt(SERVICE_STATE_KEY, serviceState.getState()).commit();


            }
        };
        TelephonyManager  telephonyManager  =
                ( TelephonyManager ) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The flags are OR-ed, so one listener receives both call-state and service-state
        // callbacks.
        telephonyManager .listen(mPhoneStateListener,
                PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_CALL_STATE);

    }

    /**
     * Stops both callbacks. No method here registers the listener again, so this instance stays
     * silent afterwards.
     */
    public void unregisterListener(Context context){
        TelephonyManager  telephonyManager  =
                ( TelephonyManager ) context.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager .listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
    }


}
