/*
 * Turns press-and-hold on a view into an alert trigger. The touch listener sends ACTION_DOWN to
 * keyDownEvent and ACTION_UP to keyUpEvent. A down first checks for emergency contacts and a way
 * to send; only then does it record a start time. An up compares the hold length with a configured
 * number of seconds and calls onPressTooShort or onCounterFinished. onCreateAfterContentView reads
 * the settings and onResume reloads the contacts, and subclasses supply the hooks and the snackbar
 * prompts.
 */
package com.prireria.ui;

import android.view.MotionEvent;
import android.view.View;

import com.prireria.R;
import com.prireria.entities.ContactModel;
import com.prireria.logic.Utils;
import com.prireria.logic.alerts.AlertsManager;
import com.prireria.logic.application.SEAApplication;
import com.prireria.logic.data.DataStore;
import com.prireria.logic.logger.Log;
import com.prireria.logic.logger.Logger;
import com.prireria.ui.base.BaseActivity;

import java.util.ArrayList;

public abstract class TouchScreenActivityBase extends BaseActivity {

    protected static final int SECOND_IN_MILISECONDS = 1000;

    public ArrayList<ContactModel> mContactsList;

    /**
     * Parsed from the "number.of.ticks" setting, falling back to 4.
     */
    protected int _numOfTicks;
    /**
     * Minimum hold in seconds. keyUpEvent multiplies it by SECOND_IN_MILISECONDS, so 3 becomes
     * 3000 ms.
     */
    protected int _timeWhilePressing;
    protected AlertsManager _currentAlert;

    /**
     * A _startTime of 0 means no timed press is in progress.
     */
    long _startTime, _endTime;

    protected View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    return keyDownEvent();
                case MotionEvent.ACTION_UP:
                    return keyUpEvent();
            }
            // Any other action, such as a move, is consumed with no effect.
            return true;
        }
    };

    @Override
    protected void onCreateAfterContentView() {
        super.onCreateAfterContentView();

        String ticks = "4";
        try {
            // If reading the setting throws, ticks keeps "4".
            ticks = ((SEAApplication) getApplicationContext()).getSettings().getSetting("number.of.ticks");
        } catch (Exception e) {
            Log.d("onCreateAfterContentView", "onCreateAfterContentView", e);
        } // try

        try {
            // A null or non-numeric value makes parseInt throw, which the catch turns into 4.
            _numOfTicks = Integer.parseInt(ticks);
        } catch (Exception e) {
            Log.d("onCreateAfterContentView", "onCreateAfterContentView", e);
            _numOfTicks = 4;
        } // try

        String ticksWhilePressing = ((SEAApplication) getApplicationContext()).getSettings().getSetting("number.of.ticks.while.pressing");

        try {
            // A missing or non-numeric value falls back to 3 seconds.
            _timeWhilePressing = Integer.parseInt(ticksWhilePressing);
        } catch (Exception e) {
            Log.d("onCreateAfterContentView2", "onCreateAfterContentView2", e);
            _timeWhilePressing = 3;
        } // try
    }

    protected boolean keyDownEvent() {
        // Cleared until both checks below pass, so the release of a refused press measures nothing.
        _startTime = 0;
        boolean emergencyCall = _sharedData.getBoolean("makeEmergencyCall", true);
        // Consumer users need at least one emergency contact before alerting
        DataStore dataStore = DataStore.getInstance();
        // Only consumer users need a contact. Others go straight to the network check.
        if (dataStore.isConsumerUser()) {
            if (null == mContactsList || mContactsList.isEmpty()) {
                showSnackBarEmergency();
                return true;
            }
        }

        Log.v("Galmerio check", "before alert. service = " + _sharedData.getInt("serviceStateKey", 0));
        // Without a way to send, no timing starts, so _startTime stays 0 for the next release.
        if (!Utils.isAvailableToSend()) {
            showSnackBarMessage(getString(R.string.no_network_error), null, null, getCoordinatorLayout());
            return true;
        }
        _startTime = System.currentTimeMillis();
        onCounterStarted();

        Logger.log(Logger.LogLevel.INFO, "Start action down. at time: " + _startTime);
        return true;
    }

    protected boolean keyUpEvent() {
        // The release of a press that keyDownEvent refused finds _startTime at 0 and is ignored.
        if (_startTime == 0)
            return true;
        _endTime = System.currentTimeMillis();
        Logger.log(Logger.LogLevel.INFO, "Start action up. at time: " + _endTime);
        Logger.log(Logger.LogLevel.INFO, "total time is: " + (_endTime - _startTime));
        // With a threshold of 3, a 2500 ms hold is under 3000, so any running alert stops and
        // onPressTooShort runs. A hold of 3000 ms or more reaches onCounterFinished.
        if ((_endTime - _startTime) < (_timeWhilePressing * SECOND_IN_MILISECONDS)) {
            if (null != _currentAlert)
                _currentAlert.stopAlerting();
            onPressTooShort();
            Logger.log(Logger.LogLevel.INFO, "Canceling The Timer!!!!");
        } else {
            onCounterFinished();
        }
        return true;
    }

    /**
     * Acts only when an alert exists: it stops the alert, then calls onDrawerOpen.
     */
    protected void cancelPressing() {
        if (null != _currentAlert) {
            _currentAlert.stopAlerting();
            onDrawerOpen();
            Logger.log(Logger.LogLevel.INFO, "Canceling The Timer!!!!");
        }
    }

    abstract void setAlert();

    abstract void onCounterStarted();

    abstract void onPressTooShort();

    abstract void onCounterFinished();

    abstract void onDrawerOpen();

    protected abstract void showSnackBarEmergency();

    protected abstract void showSnackBarVoiceCall();

    /**
     * Default with no layout. Subclasses return a real view id.
     */
    protected int getCoordinatorLayout() {
        return -1;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume, so contacts saved on another screen are seen when the user
        // returns.
        mContactsList = Utils.getEmergencyContacts(_sharedData, "myEmergencyContacts");
    }

    private boolean isEmptyPhoneNumber, isEmptyCountryCode;
}
