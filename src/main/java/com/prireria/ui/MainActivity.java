/*
 * Alert screen built on MainActivityBase. Un-activated users are sent to MenuActivity, and users
 * flagged "Need_Activate" are sent to ReactivateActivity. Otherwise it sets up the views, toolbar,
 * drawer and stop-alert broadcast. It then either resumes the resend countdown of an alert already
 * running in AlertManagerService or handles the event flags held by DataStore. Event handling can
 * show the window over the lock screen and start the countdown. isLockScreen then controls the
 * toolbar and drawer, and whether the activity finishes when the countdown ends.
 */
package com.prireria.ui;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.prireria.R;
import com.prireria.logic.Utils;
import com.prireria.logic.data.DataStore;
import com.prireria.logic.data.Definitions;
import com.prireria.logic.service.AlertManagerService;

public class MainActivity extends MainActivityBase {

    /**
     * True only in lock-screen mode, which a screen-on event sets without a start-alert.
     * setMenuItemsEnabled and onCountdownFinished read it.
     */
    private boolean isLockScreen;

    @Override
    protected void showToolbar(boolean show) {
        if (show) {
            getSupportActionBar().show();
        } else {
            getSupportActionBar().hide();
        }
    }

    @Override
    protected void onCreateAfterContentView() {
        super.onCreateAfterContentView();

        // Checked before any view set-up, so the redirect paths finish without initialising the
        // views.
        if (!DataStore.getInstance().isUserActivated()) {

            startActivity(new Intent(this, MenuActivity.class));
            finish();

        } else if (_sharedData.getBoolean("Need_Activate", false)) {

            startActivity(new Intent(this, ReactivateActivity.class));
            finish();

        } else {

            initViews();
            initListeners();
            // Must come before the getSupportActionBar calls below, which rely on the toolbar
            // being installed.
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            changeUpArrowColor(this);

            initNavigationDrawer();

            registerToStopAlertBroadcast();
            //set the states
            setChangeableImageView((ImageView) findViewById(R.id.send_help_circle), R.drawable.yellow_circle, R.drawable.orange_circle);
            mCurrentState = MainActivityBase.ScreenState.TAP_FOR_HELP;

            // A positive start time means an alert is already running. The screen then jumps to
            // the resend state, shows minutes and clears the event flags instead of handling the
            // launch intent.
            if (AlertManagerService.alertStartTime() > 0) {
                handleOverLockScreen(false);
                mSecOrMinTextView.setText(R.string.minutes_short);
                mCountdownSubtitle.setText(R.string.alert_resend_countdown_subtitle);
                changeScreenToState(MainActivityBase.ScreenState.RESEND_MESSAGE);
                startResendTimer();
                resetEventFlags();
            } else {
                handleEvents(getIntent());
            }

        }
    }

    @Override
    protected void setMenuItemsEnabled(boolean enable) {
        // The toolbar shows only when enabled and not in lock-screen mode.
        showToolbar(enable && !isLockScreen);
    }

    @Override
    public void handleEvents(Intent intent) {
        // Acts only when DataStore holds a pending start-alert or screen-on event.
        if (DataStore.getInstance().isStartAlertFromEvent() || DataStore.getInstance().isScreenOnEvent()) {
            // For an intent other than the launch intent, the activity restarts unless a countdown
            // is running. The fresh instance then handles its own launch intent in the lock-screen
            // branch.
            if (intent != getIntent()) {
                if (mCurrentState != MainActivityBase.ScreenState.COUNTDOWN) {
                    finish();
                    startActivity(new Intent(this, MainActivity.class));
                }
            } else {
                // Show the window over the lock screen
                Window window = getWindow();
                // The system-alert window type, combined with the turn-screen-on and
                // show-when-locked flags, lets the screen appear above the keyguard. The
                // transparent, translucent, undimmed settings that follow keep the area around it
                // see-through.
                window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                window.addFlags(
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                // Layout
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT);
                window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                window.setFormat(PixelFormat.TRANSLUCENT);
                // Misc
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                window.setGravity(Gravity.CENTER);
                // Loaded before the branch because the consumer check below needs the contact
                // list.
                mContactsList = Utils.getEmergencyContacts(_sharedData, "myEmergencyContacts");

                if (DataStore.getInstance().isStartAlertFromEvent()) {
                    // The event type is saved before resetEventFlags clears the stored value,
                    // because onCountdownFinished and onClick read it later.
                    mStartEventType = DataStore.getInstance().getStartAlertFromEvent();
                    handleOverLockScreen(false);
                    resetEventFlags();

                    // A consumer user with no emergency contacts gets a snack bar leading to
                    // contact setup instead of the countdown. Other users always start the
                    // countdown.
                    if (DataStore.getInstance().isConsumerUser()) {
                        if(mContactsList == null || mContactsList.isEmpty())
                            showSnackBarEmergency();
                        else
                            onCountdownStarted();
                    } else {
                        onCountdownStarted();
                    }
                } else {
                    // A screen-on event alone enters lock-screen mode without starting a
                    // countdown.
                    handleOverLockScreen(true);
                    resetEventFlags();
                }
            }
        }
    }

    @Override
    public void onCountdownFinished() {
        super.onCountdownFinished();
        if (isLockScreen) {
            finish();
        } else {
            if ((mStartEventType == Definitions.cSpecialKeyEvent) || (mStartEventType == Definitions.cGalmerioLockScreenEvent) || (mStartEventType == Definitions.cFallDetectionEvent)) {
                finish();
            }
        }
    }


    @Override
    protected void showSnackBarEmergency() {
        showSnackBarMessage(getString(R.string.no_contacts), getString(R.string.add_contacts), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, AddEmergencyContactActivity.class));
            }
        }, R.id.coordinator_layout);
    }

    @Override
    public void resetEventFlags() {
        // Reset the event flags
        if (DataStore.getInstance().isStartAlertFromEvent()) {
            DataStore.getInstance().setStartAlertFromEvent(0);
        }
        if (DataStore.getInstance().isScreenOnEvent()) {
            DataStore.getInstance().setScreenOnEvent(false);
        }
    }

    /**
     * Lock-screen mode shows the back button and text, keeps the drawer closed and hides the
     * toolbar. Normal mode reverses all three.
     */
    private void handleOverLockScreen(boolean locked) {
        isLockScreen = locked;

        if (locked) {
            backButtonImageView.setVisibility(View.VISIBLE);
            backTextView.setVisibility(View.VISIBLE);
            _drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            showToolbar(false);
        } else {
            _drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            backButtonImageView.setVisibility(View.GONE);
            backTextView.setVisibility(View.GONE);
            showToolbar(true);
        }
    }

    @Override
    protected void initViews() {
        // The base views are found first, then the back controls that handleOverLockScreen
        // toggles.
        super.initViews();
        backButtonImageView = (ImageView) findViewById(R.id.back_button);
        backTextView = (TextView) findViewById(R.id.back_text);
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();
        switch (id) {
            case R.id.back_button:
                onBackPressed();
                break;
            case R.id.countdown_abort:
                onAbort();
                // After an abort, if the screen is back at TAP_FOR_HELP and the alert came from
                // event type 1, 2 or 4, the activity is closed through a back press.
                if (mCurrentState.equals(MainActivityBase.ScreenState.TAP_FOR_HELP) && ((mStartEventType == Definitions.cSpecialKeyEvent) || (mStartEventType == Definitions.cGalmerioLockScreenEvent) || (mStartEventType == Definitions.cFallDetectionEvent))) {
                    onBackPressed();
                }
                break;

        }

    }

    @Override
    protected void showSnackBarFallDetectionOn() {

        Utils.showAlertDialog(this, getString(R.string.fall_detection_popup_title)
                , getString(R.string.fall_detection_popup_msg)
                , new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //click on OK button -Do nothing
                    }
                }
                , getString(R.string.ok), false);
    }

    @Override
    protected int getContentId() {
        return R.layout.drawer_layout;
    }

}
