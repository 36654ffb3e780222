/*
 * Screen that switches between a setup state and a danger state. In the setup state the interval
 * controls and set button show; in the danger state the in-danger layout shows and the check-in
 * button turns red. The _inDangerMode flag records the state. Each switch method updates that flag
 * and invalidates the options menu, which onPrepareOptionsMenu then hides while in danger mode.
 * onResume wires the check-in button so that a click enters danger mode and puts both the check-in
 * and cancel buttons on a delay.
 */
package com.prireria.ui.dangermode;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prireria.R;
import com.prireria.logic.alerts.DangerZoneAlert;
import com.prireria.ui.MainActivity;
import com.prireria.ui.base.BaseActivity;

public class DangerModeActivity extends BaseActivity {
    private ImageView _timeCounterText;
    private Integer _dangerZoneTimeCounter = 5;
    private Button _setButton;
    private Button _checkInButton;
    private Button _minusButton;
    private Button _plusButton;
    private LinearLayout intervalLayout;
    private Button _cancelButton;
    private long _startingTime;
    private Thread _updateCounterThread;
    private LinearLayout _inDangerModeLayout;
    private TextView _timeTextView;
    private DangerZoneAlert _dangerZoneAlert;
    private boolean _regularButton = false;
    boolean _inDangerMode = false;
    private int _delayBetweenCheckin;
    private Long _time;


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false while in danger mode keeps the menu from showing; the two show methods
        // invalidate the menu so this check runs again after each switch.
        return !_inDangerMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }



    @Override
    protected void onResume() {
        super.onResume();
        CheckIfAlreadyAlertingDifferentAlert(
                DangerZoneAlert.class.getName(),
                new Intent(this, MainActivity.class));
        // The click handler is attached only when resuming outside danger mode, and the delay
        // reads _delayBetweenCheckin at click time, not when the listener is set.
        if (!_inDangerMode) {
            _checkInButton.setOnClickListener(view -> {
                showInDangerMode();
                setDelayForButton(_checkInButton, this._delayBetweenCheckin,
                        getString(R.string.sending___));

                setDelayForButton(_cancelButton, this._delayBetweenCheckin,
                        getString(R.string.sending___));
            });
        }

        checkIfLocationModulesAreAvailable();

        checkIfInAirplaneMode();
    }

    @SuppressLint("NewApi")
    public void showNotInDangerMode() {
        this._inDangerModeLayout.setVisibility(View.GONE);
        this._cancelButton.setVisibility(View.GONE);

        intervalLayout.setVisibility(View.VISIBLE);
        chooseStateOfHomeButtonIfInMultipleMode(true);
        this._setButton.setVisibility(View.VISIBLE);
        this._inDangerMode = false;
        try {
            invalidateOptionsMenu();
        } catch (Exception e) {

        }
    }

    @SuppressLint("NewApi")
    public void showInDangerMode() {
        this.intervalLayout.setVisibility(View.GONE);
        this._setButton.setVisibility(View.GONE);
        chooseStateOfHomeButtonIfInMultipleMode(false);
        this._inDangerModeLayout.setVisibility(View.VISIBLE);
        this._inDangerMode = true;
        try {
            invalidateOptionsMenu();
        } catch (Exception e) {

        }
        // Any earlier thread is interrupted and dropped before a new one starts, so at most one is
        // referenced; the interrupt only flags that thread and does not cancel a UI update it has
        // already posted.
        if (_updateCounterThread != null) {
            _updateCounterThread.interrupt();
            _updateCounterThread = null;
        }
        _updateCounterThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // View changes must run on the main thread, so the background thread only posts
                // the button update back to it.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        _regularButton = true;
                        _checkInButton.setBackgroundResource(R.drawable.red_button);
                    }
                });
            }
        });
        _updateCounterThread.start();

    }
}
