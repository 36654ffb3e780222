/*
 * Drives the main emergency screen: a long press on the help area blinks an image, then starts a
 * ticking countdown. The countdown either is aborted or ends by starting the alert service and a
 * speaker call, followed by a short "message sent" pause and a resend countdown. One shared Timer
 * field and the ScreenState value carry this flow, and changeScreenToState switches the visible
 * layouts and decides whether the help area still accepts touches. Alongside the alert flow it
 * handles the fall-detection toggle, the navigation drawer, consumer billing activation through
 * network requests, permission redirects and analytics events for each trigger, abort and stop.
 * Subclasses fill in the empty hooks; initViews must run before initListeners, and
 * setChangeableImageView must be called before any press starts.
 */
package com.prireria.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.prireria.R;
import com.prireria.logic.Utils;
import com.prireria.logic.alerts.ImmediateAlert;
import com.prireria.logic.application.SEAApplication;
import com.prireria.logic.data.DataStore;
import com.prireria.logic.data.Definitions;
import com.prireria.logic.interfaces.ICountable;
import com.prireria.logic.logger.Log;
import com.prireria.logic.network.ITMRequest;
import com.prireria.logic.network.TMNetworkManager;
import com.prireria.logic.network.TMRequest;
import com.prireria.logic.senddata.sms.GeneralSms;
import com.prireria.logic.service.AlertManagerService;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Implements the countdown, click, network-result and dialog callbacks itself, so it is passed as
 * the listener in several places below.
 */
public class MainActivityBase extends TouchScreenActivity implements ICountable, ImmediateAlert.CountdownEvents,
        View.OnClickListener, ITMRequest, DialogInterface.OnClickListener {

    /**
     * Screens the main view moves through. TAP_FOR_HELP accepts presses, COUNTDOWN runs the
     * pre-send countdown, MESSAGE_SENT shows a confirmation for two seconds, and RESEND_MESSAGE
     * counts down to the next send.
     */
    public enum ScreenState {
        TAP_FOR_HELP,
        COUNTDOWN,
        MESSAGE_SENT,
        RESEND_MESSAGE
    }
    /**
     * Intent extra passed to IntroActivity from the help menu item, always as false here.
     */
    public static final String KEY_WALKTHROUGH_ACTIVATE = "key_walkthrough_activate";
    public static final String KEY_FROM_ABORT_MESSAGE = "key_from_abort_message";
    /**
     * Key of the elapsed-realtime start of alerting, read from shared data by sendOnMuaStop to
     * compute how long the alert ran.
     */
    public static final String KEY_TIME_START_ALERTING = "key_time_start_alerting";
    public static final String KEY_FROM_SCREEN_ON = "key_from_screen_on";
    public static final String KEY_ALERT_DETECTED = "key_alert_detected";
    private static final String TAG = "MainActivity";
    private static final String IS_FIRST_START = "firstStart";
    /**
     * Request IDs set on the activate and deactivate requests so onSuccess and onFailure can tell
     * the two apart.
     */
    private static final int ACTIVATE = 1;
    private static final int DEACTIVATE = 2;
    protected static final String ACCEPT_FALL_DETECTION_KEY = "AcceptFallDetectionKey";
    protected static final String ISREAD_FALL_DETECTION_KEY = "IsReadFallDetectionKey";

    static {
        // Lets AppCompat inflate vector drawables from resources; done once when the class loads.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
    protected ImageView backButtonImageView;
    protected TextView backTextView;
    protected Menu mMenu;
    protected boolean mIsFallDetectionOn;
    protected ScreenState mCurrentState;
    /**
     * One Timer reused by the press blinking, the send countdown and the resend countdown. Stop
     * paths cancel it and set it to null so a later phase can create a fresh one.
     */
    protected Timer mTimer;
    protected Toolbar mToolbar;
    protected FrameLayout mSendHelpLayout;
    protected LinearLayout mTapForHelpLayout;
    protected LinearLayout mCountdownLayout;
    protected ImageView mAbortButton;
    protected TextView mMessageSent;
    protected TextView mSecOrMinTextView;
    protected TextView mCountdownSubtitle;
    protected TextView mCountdownText;
    /**
     * Drawable ids that timerTick alternates between while a press is held, set through
     * setChangeableImageView.
     */
    int _firstId;
    int _secondId;
    protected DrawerLayout _drawerLayout;
    protected NavigationView mNavigationView;
    /**
     * Which trigger started the alert, read by the analytics bundles and by abort handling: 1
     * speaker button, 2 fall detection, 3 screen press, 4 screen on, per the labels in
     * putBundleAnalytics. This class itself only ever sets 3.
     */
    protected int mStartEventType;
    /**
     * When false, the screen counts as opened from the lock screen; see fromLockScreen.
     */
    boolean showToolbar;
    boolean _isConsumer;
    private BroadcastReceiver mStopAlertsReceiver;
    private ImageView _changeableView;
    /**
     * Toggle read and flipped by timerTick. While it is false, the next tick shows _secondId and
     * sets it to true.
     */
    private boolean _firstImage;
    private Thread _blinkingThread;
    /**
     * Loaded in onResume from the CallFrom preferences, default true. Controls whether each
     * countdown second beeps and whether releaseMediaPlayer restores the volume.
     */
    private boolean mMakeBeeps;
    /**
     * Music-stream volume saved before the first beep forces the maximum. -1 means nothing is
     * saved yet, so later beeps of the same countdown keep the original value.
     */
    private int mUserVolume = -1;
    private MediaPlayer mMediaPlayer;
    private AudioManager mAudioManager;

    /**
     * Looks up the shared layout views. Must run after the content view is set and before
     * initListeners or changeScreenToState, which dereference these fields.
     */
    protected void initViews() {
        mToolbar = findViewById(R.id.toolbar);
        mSendHelpLayout = findViewById(R.id.send_help_layout);
        mTapForHelpLayout = findViewById(R.id.tap_for_help_text);
        mCountdownLayout = findViewById(R.id.alert_countdown_layout);
        mAbortButton = findViewById(R.id.countdown_abort);
        mMessageSent = findViewById(R.id.message_sent);
        mSecOrMinTextView = findViewById(R.id.alert_countdown_sec_or_min);
        mCountdownSubtitle = findViewById(R.id.alert_countdown_subtitle);
        mCountdownText = findViewById(R.id.alert_countdown_text);
        mNavigationView = findViewById(R.id.navigation_view);

    }

    /**
     * Attaches the press listener to the help area and this activity as click listener for abort
     * and back. backButtonImageView is not assigned in this class, so a subclass must set it
     * first.
     */
    protected void initListeners() {
        mSendHelpLayout.setOnTouchListener(mOnTouchListener);
        mAbortButton.setOnClickListener(this);

        backButtonImageView.setOnClickListener(this);

    }



    /**
     * Keeps the menu so onOptionsItemSelected can reach the fall-detection icon from the text
     * item. The icon is chosen from the flag loaded in onResume.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenu = menu;
        getMenuInflater().inflate(R.menu.main_activity_menu, menu);
        menu.findItem(R.id.fall_detection).setIcon(mIsFallDetectionOn ?
                R.drawable.fall_detection_on : R.drawable.fall_detection_off);


        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Both the icon item and the text item toggle fall detection and refresh the icon. The terms
     * snack bar appears only when the toggle left detection on. Other items go straight to the
     * superclass without it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.fall_detection:
                setFallDetection();
                item.setIcon(mIsFallDetectionOn ? R.drawable.fall_detection_on : R.drawable.fall_detection_off);
                result = true;
                break;
            case R.id.fall_detection_text:
                setFallDetection();
                mMenu.findItem(R.id.fall_detection).setIcon(mIsFallDetectionOn ? R.drawable.fall_detection_on : R.drawable.fall_detection_off);
                result = true;
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        if (mIsFallDetectionOn) {
            showSnackBarTermsAndConditionsFallDetection();
        }
        return result;
    }

    /**
     * Hook that defaults to showSnackBarFallDetectionOn, which is empty here; subclasses override
     * one or the other.
     */
    protected void showSnackBarTermsAndConditionsFallDetection() {
        showSnackBarFallDetectionOn();
    }

    protected void showAccessablityDialog() {
        AccessablityDialog.startDialog(this);
    }

    /**
     * For request code 9111 it repeats the overlay check. If the permission is now granted, it
     * turns detection on, persists it and calls the alert service the same way setFallDetection
     * does; otherwise it shows a toast. The options menu is invalidated for every request code, so
     * its icon is rebuilt from the flag.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 9111) {
            if (canDrawOverlays()) {
                mIsFallDetectionOn = true;
                _sharedData.edit().putBoolean("isFallDetectionActivated", mIsFallDetectionOn).apply();
                AlertManagerService.startService(this, AlertManagerService.CHANGE_FALL_DETECTION_STATE);

            } else {
                //show error message
                Toast.makeText(this, "Failed to start Mode", Toast.LENGTH_LONG).show();
            }
        }
        invalidateOptionsMenu();
    }

    protected boolean canDrawOverlays() {
        return AccessablityDialog.canDrawOverlays(this);
    }

    protected void showSnackBarFallDetectionOn() {
    }

    /**
     * Flips the detection flag, saves it under isFallDetectionActivated (which onResume reads
     * back) and calls AlertManagerService.startService with the same argument in every branch.
     * Turning it on from API 23 requires overlay permission. Without that permission only the
     * dialog is shown and the flag stays false.
     */
    protected void setFallDetection() {
        if (mIsFallDetectionOn) {
            mIsFallDetectionOn = false;
            _sharedData.edit().putBoolean("isFallDetectionActivated", mIsFallDetectionOn).apply();
            AlertManagerService.startService(this, AlertManagerService.CHANGE_FALL_DETECTION_STATE);
        } else {
            //Check if we need to request permissions for API 23
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (canDrawOverlays()) {
                    mIsFallDetectionOn = true;
                    _sharedData.edit().putBoolean("isFallDetectionActivated", mIsFallDetectionOn).apply();
                    AlertManagerService.startService(this, AlertManagerService.CHANGE_FALL_DETECTION_STATE);
                } else {
                    showAccessablityDialog();
                }
            } else {
                mIsFallDetectionOn = true;
                _sharedData.edit().putBoolean("isFallDetectionActivated", mIsFallDetectionOn).apply();
                AlertManagerService.startService(this, AlertManagerService.CHANGE_FALL_DETECTION_STATE);
            }
        }
    }

    protected void showToolbar(boolean show) {

    }

    /**
     * Intents delivered to an already running instance go to the handleEvents hook, which is empty
     * here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleEvents(intent);
    }

    public void resetEventFlags() {

    }

    public void handleEvents(Intent intent) {

    }

    protected boolean handleSpecialButton(Intent intent) {
        return false;
    }

    protected void updateToolbarState(Intent intent) {

    }

    @Override
    protected void onPause() {
        super.onPause();
    }
   /**
    * On API 23 and above it requires SEND_SMS for everyone and fine location only for non-consumer
    * users. If anything is missing it opens GetStartedActivity with the isFromSplash extra and
    * finishes this screen. Below API 23 it never redirects.
    */
   @Override
    protected void checkIfNeedToGoToPermissionsScreen(){
        boolean needPermissions = false;
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
           if (ActivityCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS)
                   != PackageManager.PERMISSION_GRANTED) {
               needPermissions = true;
           }
           if (!DataStore.getInstance().isConsumerUser()) {//employee need location permission
               if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                       != PackageManager.PERMISSION_GRANTED) {
                   needPermissions = true;
               }
           }
       }
       if(needPermissions){
           Intent intent = new Intent(this, GetStartedActivity.class);
           intent.putExtra(IS_FROM_SPLASH, VALUE_IS_FROM_SPLASH);
           startActivity(intent);
           finish();
       }
    }
    /**
     * The permission redirect runs first. Then the consumer-only drawer items and billing label
     * are refreshed, and last the beep and fall-detection preferences are reloaded. This way
     * changes made in other screens take effect each time this screen returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        checkIfNeedToGoToPermissionsScreen();
        boolean isConsumer = DataStore.getInstance().isConsumerUser();
        hideEnterpriseOptions(isConsumer);
        if(isConsumer){
            setDeactivateOrReactivate();
        }
        mMakeBeeps = getSharedPreferences("CallFrom", Context.MODE_PRIVATE).getBoolean("makeBeepsSounds", true);
        mIsFallDetectionOn = _sharedData.getBoolean("isFallDetectionActivated", false);
    }

    protected void onLegalAccepted(SharedPreferences sharedPrefs) {

    }




    protected void setDeactivateOrReactivate() {
        // The stored BILLING_ACTIVATE int is used as an index into BillingActivate.values(), so it
        // must hold a valid ordinal; a missing key reads as 0.
        Definitions.BillingActivate pref = Definitions.BillingActivate.values()[(SEAApplication.getInstance().getSharedData().getInt("BILLING_ACTIVATE", 0))];
        MenuItem item = mNavigationView.getMenu().findItem(R.id.menu_de_re_activate);

        // ACCEPTED shows a Deactivate entry and any other state shows Reactivate. The icon is
        // tinted again because setIcon replaces the earlier tinted one.
        if (pref == Definitions.BillingActivate.ACCEPTED) {
            item.setTitle(R.string.deactivate);
            item.setIcon(R.drawable.ic_cancel_white_24dp);
            changeIconColor(R.id.menu_de_re_activate);
        } else {
            item.setTitle(R.string.reactivate);
            item.setIcon(R.drawable.ic_check_circle_white_24dp);
            changeIconColor(R.id.menu_de_re_activate);
        }
    }

    protected void setMenuItemsEnabled(boolean enable) {

    }


    /**
     * The null check keeps repeated calls from registering a second receiver; onDestroy
     * unregisters it.
     */
    protected void registerToStopAlertBroadcast() {
        if (mStopAlertsReceiver == null) {
            mStopAlertsReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d(TAG, "mStopAlertsReceiver ONRECEIVE  performed");
                    String action = intent.getAction();
                    // On this action the blinking stops, any running timer is cancelled and the
                    // screen returns to TAP_FOR_HELP, wherever the flow was.
                    if (action.equals("stop_alerting_after_n_times")) {
                        Log.d(TAG, "got stopAlert broadcast");
                        stopBlinking();
                        if (mTimer != null) {
                            mTimer.cancel();
                            mTimer = null;
                        }

                        changeScreenToState(ScreenState.TAP_FOR_HELP);
                    }
                }
            };
            IntentFilter filter = new IntentFilter("stop_alerting_after_n_times");
            registerReceiver(mStopAlertsReceiver, filter);
        }
    }

    /**
     * Shows the fixed yellow circle rather than either blink image; callers that need the first
     * image set it afterwards. Requires setChangeableImageView to have been called.
     */
    private void stopBlinking() {
        _changeableView.setImageResource(R.drawable.yellow_circle);
    }

    /**
     * Must be called before any press, abort or stop broadcast, since stopBlinking and timerTick
     * dereference the stored view.
     */
    protected void setChangeableImageView(ImageView view, int firstImageId, int secondImageId) {
        _changeableView = view;
        _firstId = firstImageId;
        _secondId = secondImageId;
    }

    /**
     * With _firstImage true it shows _firstId and clears the flag; otherwise it shows _secondId
     * and sets the flag. Consecutive 500 ms ticks therefore swap the two images.
     */
    public void timerTick() {
        if (_firstImage) {
            _firstImage = false;
            _changeableView.setImageResource(_firstId);
        } else {
            _firstImage = true;
            _changeableView.setImageResource(_secondId);
        }
    }

    @Override
    public void onCounterFinish() {

    }

    @Override
    void onCounterFinished() {
        onCounterFinish();
    }

    @Override
    void setAlert() {

    }

    /**
     * Only a press that starts from TAP_FOR_HELP begins timing. Every 500 ms the task moves to the
     * UI thread and compares the wall-clock time since the press with _timeWhilePressing seconds.
     * With _timeWhilePressing 3, the image blinks about six times and the first tick after 3000 ms
     * starts the countdown.
     */
    @Override
    void onCounterStarted() {
        if (mCurrentState == ScreenState.TAP_FOR_HELP) {
            final long time = System.currentTimeMillis();
            mTimer = new Timer();
            mTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Once the press is long enough, onCountdownStarted cancels this timer
                            // before onPressEnough records the trigger, so this branch fires only
                            // once.
                            if (System.currentTimeMillis() - time > _timeWhilePressing * SECOND_IN_MILLISECONDS) {
                                //timer finished
                                onCountdownStarted();//Calling Listener to start countdown
                                onPressEnough();
                            } else {
                                // Already on the UI thread here, so this nested post runs the
                                // blink tick at once.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        timerTick();
                                    }
                                });
                            }
                        }
                    });
                }
            }, 0, 500);
        }
    }

    /**
     * Undoes a released press: stops blinking, logs the cancel, drops the timer and resets the
     * toggle. The next press then starts from a known state, with _firstId shown.
     */
    @Override
    void onPressTooShort() {
        stopBlinking();
        sendOnTriggerCanceled();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        _firstImage = false;
        _changeableView.setImageResource(_firstId);
    }

    /**
     * Marks the trigger as a screen press, type 3, so the later start and abort analytics name the
     * main or lock screen.
     */
    void onPressEnough() {
        mStartEventType = Definitions.cPressEvent;
        sendOnAlertTriggered();

    }

    /**
     * Opening the drawer cancels a press in progress the same way a short press does, but without
     * the analytics event.
     */
    @Override
    void onDrawerOpen() {
        stopBlinking();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        _firstImage = false;
        _changeableView.setImageResource(_firstId);
    }



    /**
     * The lock-screen case is inferred only from the toolbar flag.
     */
    protected boolean fromLockScreen() {
        return !showToolbar;
    }

    /**
     * Each analytics bundle uses the same string as key and value, chosen by whether the screen
     * counts as the lock screen.
     */
    private void sendOnAlertTriggered() {
        Bundle data = new Bundle();

        if (!fromLockScreen()) {
            data.putString(getString(R.string.mua_alert_triggered_from_main),
                    getString(R.string.mua_alert_triggered_from_main));
        } else {
            data.putString(getString(R.string.mua_alert_triggered_from_lock_screen),
                    getString(R.string.mua_alert_triggered_from_lock_screen));
        }
        mFirebaseAnalytics.logEvent(getString(R.string.mua_alert_triggered), data);
    }

    private void sendOnTriggerCanceled() {
        Bundle data = new Bundle();
        if (!fromLockScreen()) {
            data.putString(getString(R.string.mua_trigger_canceled_from_main),
                    getString(R.string.mua_trigger_canceled_from_main));
        } else {
            data.putString(getString(R.string.mua_trigger_canceled_from_lock_screen),
                    getString(R.string.mua_trigger_canceled_from_lock_screen));
        }
        mFirebaseAnalytics.logEvent(getString(R.string.mua_trigger_canceled), data);
    }

    private void sendOnAlertAborted() {
        Bundle data = putBundleAnalytics(true);
        mFirebaseAnalytics.logEvent(getString(R.string.mua_alert_aborted), data);
    }

    private void sendOnAlertStarted() {
        Bundle data = putBundleAnalytics(false);
        data.putInt(FirebaseAnalytics.Param.VALUE, 1);
        mFirebaseAnalytics.logEvent(getString(R.string.mua_alert_started), data);
    }

    /**
     * Builds the start or abort bundle from mStartEventType, with key and value identical. Type 4
     * always reports the lock screen, type 3 depends on fromLockScreen, and any other value yields
     * an empty bundle.
     */
    private Bundle putBundleAnalytics(boolean isAborted) {
        Bundle data = new Bundle();
        switch (mStartEventType) {
            case Definitions.cFallDetectionEvent: // fall detection
                data.putString(isAborted ? getString(R.string.mua_alert_aborted_from_detector) : getString(R.string.mua_alert_started_from_fall_detection),
                        isAborted ? getString(R.string.mua_alert_aborted_from_detector) : getString(R.string.mua_alert_started_from_fall_detection));
                break;
            case Definitions.cSpecialKeyEvent: // speaker button
                data.putString(isAborted ? getString(R.string.mua_alert_aborted_from_speaker_button) : getString(R.string.mua_alert_started_from_speaker_button),
                        isAborted ? getString(R.string.mua_alert_aborted_from_speaker_button) : getString(R.string.mua_alert_started_from_speaker_button));
                break;
            case Definitions.cPressEvent: // pressed on screen
                if (!fromLockScreen()) {
                    data.putString(isAborted ? getString(R.string.mua_alert_aborted_from_main) : getString(R.string.mua_alert_started_from_main),
                            isAborted ? getString(R.string.mua_alert_aborted_from_main) : getString(R.string.mua_alert_started_from_main));
                } else {
                    data.putString(isAborted ? getString(R.string.mua_alert_aborted_from_lock_screen) : getString(R.string.mua_alert_started_from_lock_screen),
                            isAborted ? getString(R.string.mua_alert_aborted_from_lock_screen) : getString(R.string.mua_alert_started_from_lock_screen));
                }
                break;

            case Definitions.cGalmerioLockScreenEvent: // screen on
                data.putString(isAborted ? getString(R.string.mua_alert_aborted_from_lock_screen) : getString(R.string.mua_alert_started_from_lock_screen),
                        isAborted ? getString(R.string.mua_alert_aborted_from_lock_screen) : getString(R.string.mua_alert_started_from_lock_screen));
                break;

        }
        return data;
    }

    /**
     * Logs the stop under the given event name, with the alert duration in whole seconds taken
     * from the stored elapsed-realtime start. A start stored 90500 ms before now gives "90". If
     * the key is absent the start is 0, and the value becomes the time since boot.
     */
    private void sendOnMuaStop(String stopCallFrom) {
        long alertingTime = (SystemClock.elapsedRealtime() - SEAApplication.getInstance().getSharedData().getLong(KEY_TIME_START_ALERTING, 0)) / SECOND_IN_MILLISECONDS;
        Bundle data = new Bundle();
        data.putString(FirebaseAnalytics.Param.VALUE, String.valueOf(alertingTime));
        mFirebaseAnalytics.logEvent(stopCallFrom, data);
    }

    /**
     * Wires the drawer menu and the hamburger toggle. Every item closes the drawer afterwards, and
     * returning false leaves the tapped item unhighlighted.
     */
    public void initNavigationDrawer() {
        mNavigationView = findViewById(R.id.navigation_view);
        mNavigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {

                switch (menuItem.getItemId()) {
                    case R.id.menu_template:
                        startActivityForResult(new Intent(MainActivityBase.this, EmergencyMessageActivity.class), 0);
                        break;
                    case R.id.menu_about:
                        startActivityForResult(new Intent(MainActivityBase.this, AboutDisclaimerActivity.class), 0);
                        break;
                    case R.id.menu_help:
                        Intent intent = new Intent(MainActivityBase.this, IntroActivity.class);
                        intent.putExtra(KEY_WALKTHROUGH_ACTIVATE, false);
                        startActivityForResult(intent, 0);
                        break;
                    case R.id.menu_settings:
                        startActivityForResult(new Intent(MainActivityBase.this, SettingsFragmentActivity.class), 0);
                        break;

                    case R.id.menu_alert_contacts:
                        startActivityForResult(new Intent(MainActivityBase.this, AddEmergencyContactActivity.class), 0);
                        break;

                    case R.id.menu_voice_call_number:
                        startActivityForResult(new Intent(MainActivityBase.this, VoiceCallNumberActivity.class), 0);
                        break;

                    // One dialog serves both directions. With billing ACCEPTED it asks to
                    // deactivate; otherwise it asks to activate, with the service.cost setting
                    // inserted into the message. This activity is the dialog listener, so the
                    // positive button lands in onClick(DialogInterface, int).
                    case R.id.menu_de_re_activate:
                        String blockId = "";

                        Definitions.BillingActivate pref = Definitions.BillingActivate.values()[(SEAApplication.getInstance().getSharedData().getInt("BILLING_ACTIVATE", 0))];

                        if (pref == Definitions.BillingActivate.ACCEPTED) {
                            Utils.showActivateAlertDialog(MainActivityBase.this, getString(R.string.deactivate_popup_title),
                                    getString(R.string.deactivate_popup_msg), MainActivityBase.this, getString(R.string.deactivate_dialog_positive_btn),
                                    getString(R.string.cancel_dialog_negative_btn), false);
                        } else {
                            blockId = ((SEAApplication) getApplication()).getSettings().getSetting("service.cost");
                            Utils.showActivateAlertDialog(MainActivityBase.this, getString(R.string.activate_popup_title),
                                    String.format(getString(R.string.activate_popup_msg), blockId), MainActivityBase.this, getString(R.string.activate_dialog_positive_btn),
                                    getString(R.string.cancel_dialog_negative_btn), false);
                        }

                        break;

                    case R.id.menu_switch_to_business:
                        startActivity(new Intent(MainActivityBase.this, BusinessAccountScreenActivity.class));
                        break;

                }
                // _drawerLayout is assigned later in this method, but before any item can be
                // tapped.
                _drawerLayout.closeDrawer(mNavigationView);
                return false;
            }
        });

        mNavigationView.getHeaderView(0);
        changeIconsColor();
        _drawerLayout = findViewById(R.id.drawer);
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, _drawerLayout, mToolbar, R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

            }

            // Any drawer movement cancels a press in progress, so dragging the drawer never builds
            // into an alert.
            public void onDrawerSlide(View drawerView, float slideOffset) {
                cancelPressing();
                super.onDrawerSlide(drawerView, slideOffset);

            }
        };
        _drawerLayout.addDrawerListener(actionBarDrawerToggle);

        // Subclasses can hide the hamburger through isDrawerIndicatorEnabled; syncState then
        // matches the icon to the drawer's current state.
        actionBarDrawerToggle.setDrawerIndicatorEnabled(isDrawerIndicatorEnabled());
        actionBarDrawerToggle.syncState();

    }

    protected boolean isDrawerIndicatorEnabled() {
        return true;
    }

    /**
     * Positive button of the activate/deactivate dialog. It reads the billing state again instead
     * of relying on the dialog, shows progress and sends the opposite request. The request is
     * tagged ACTIVATE or DEACTIVATE so the result callbacks know which one finished.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

        Definitions.BillingActivate pref = Definitions.BillingActivate.values()[(SEAApplication.getInstance().getSharedData().getInt("BILLING_ACTIVATE", 0))];
        onStartProgress();
        dialog.dismiss();
        if (pref == Definitions.BillingActivate.ACCEPTED)
            TMNetworkManager.getInstance().deactivateUserRequest(this, this).setID(DEACTIVATE);
        else
            TMNetworkManager.getInstance().activateUserRequest(this, this).setID(ACTIVATE);
    }

    private void changeIconsColor() {

        changeIconColor(R.id.menu_voice_call_number);
        changeIconColor(R.id.menu_alert_contacts);
        changeIconColor(R.id.menu_template);
        changeIconColor(R.id.menu_settings);
        changeIconColor(R.id.menu_help);
        changeIconColor(R.id.menu_de_re_activate);
        changeIconColor(R.id.menu_about);
        changeIconColor(R.id.menu_switch_to_business);

    }

    /**
     * mutate keeps the tint from spreading to other users of the same drawable; items without an
     * icon are skipped.
     */
    private void changeIconColor(int itemId) {
        MenuItem item = mNavigationView.getMenu().findItem(itemId);
        Drawable icon = item.getIcon();

        if (icon != null) {
            icon.mutate();
            icon.setColorFilter(Color.parseColor("#F7F7F7"), PorterDuff.Mode.SRC_ATOP);
        }

    }

    /**
     * Success clears Need_Activate and stores the new billing value with commit, which writes
     * synchronously, so setDeactivateOrReactivate reads the updated state when it relabels the
     * item. Other request IDs leave the preferences alone, but the label refresh and the progress
     * stop still happen.
     */
    @Override
    public void onSuccess(TMRequest request) {

        if (request.getID() == ACTIVATE) {
            SEAApplication.getInstance().getSharedData().edit().putBoolean("Need_Activate", false).commit();
            SEAApplication.getInstance().getSharedData().edit().putInt("BILLING_ACTIVATE", Definitions.BillingActivate.ACCEPTED.mValue).commit();
        } else if (request.getID() == DEACTIVATE) {
            SEAApplication.getInstance().getSharedData().edit().putBoolean("Need_Activate", false).commit();
            SEAApplication.getInstance().getSharedData().edit().putInt("BILLING_ACTIVATE", Definitions.BillingActivate.DECLINED.mValue).commit();
        }

        setDeactivateOrReactivate();
        onStopProgress();
    }

    /**
     * Progress stops for every failure. An error dialog appears only for the two known request
     * IDs, and the stored billing state is left unchanged.
     */
    @Override
    public void onFailure(TMRequest request) {

        onStopProgress();
        if (request.getID() == ACTIVATE) {
            showAlertDialog(getString(R.string.activation_error_popup_title), getString(R.string.activation_error_popup_msg));
        } else if (request.getID() == DEACTIVATE) {

            showAlertDialog(getString(R.string.deactivation_error_popup_title), getString(R.string.deactivation_error_popup_msg));
        }
    }

    /**
     * The alert contacts, message template, billing and business-switch entries are visible only
     * to consumer users.
     */
    protected void hideEnterpriseOptions(boolean isConsumer) {
        Menu menu = mNavigationView.getMenu();
        menu.findItem(R.id.menu_alert_contacts).setVisible(isConsumer);
        menu.findItem(R.id.menu_template).setVisible(isConsumer);
        menu.findItem(R.id.menu_de_re_activate).setVisible(isConsumer);
        menu.findItem(R.id.menu_switch_to_business).setVisible(isConsumer);
    }

    /**
     * Stops any running timer and removes the stop receiver before the activity goes away, so
     * neither calls back into a destroyed screen. A countdown's beep player is released and the
     * user's volume restored.
     */
    @Override
    public void onDestroy() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mMediaPlayer != null) {
            releaseMediaPlayer();
        }
        if (mStopAlertsReceiver != null) {
            unregisterReceiver(mStopAlertsReceiver);
            mStopAlertsReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Formats milliseconds as minutes and zero-padded seconds. For example, 125000 ms gives 2
     * minutes and 125 - 120 = 5 seconds, shown as "2:05". The resend countdown feeds it.
     */
    @Override
    public void onCounterTick(final long timeLeftMS) {
        final String formattedTime = String.format("%d:%02d", TimeUnit.MILLISECONDS.toMinutes(timeLeftMS),
                TimeUnit.MILLISECONDS.toSeconds(timeLeftMS) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeLeftMS)));
        updateCountdown(formattedTime);
    }

    protected void updateCountdown(String countdown) {
        mCountdownText.setText(countdown);
    }

    /**
     * Ends the press blinking. If nothing can be sent, it shows a no-network snack bar and stays
     * on the current screen. Otherwise it locks the menu, starts the send countdown, switches to
     * COUNTDOWN and clears the digits until the first tick, with seconds as the unit.
     */
    public void onCountdownStarted() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        stopBlinking();

        Log.v("Device check", "before alert. service = " + _sharedData.getInt("serviceStateKey", 0));
        if (!Utils.isAvailableToSend()) {
            showSnackBarMessage(getString(R.string.no_network_error), null, null, getCoordinatorLayout());

        } else {
            setMenuItemsEnabled(false);
            startTimer();
            changeScreenToState(ScreenState.COUNTDOWN);
            mCountdownText.setText("");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSecOrMinTextView.setText(getString(R.string.seconds_short));
                    mCountdownSubtitle.setText(getString(R.string.alert_countdown_subtitle));
                }
            });
        }
    }

    /**
     * Counts down once a second from _numOfTicks. With 5 it shows 5, 4, 3, 2, 1 on the ticks at 0
     * to 4 s and calls onCountdownFinished on the tick at 5 s. The counter lives in a one-element
     * array so the anonymous task can decrement it.
     */
    private void startTimer() {
        final int[] time = {_numOfTicks};
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (time[0] == 0) {
                            onCountdownFinished();
                        } else {
                            // Each beep replaces the previous player and raises the music stream
                            // to its maximum. The user's volume is saved only the first time, so
                            // releaseMediaPlayer can restore it.
                            if (mMakeBeeps) {
                                if (mMediaPlayer != null) {
                                    mMediaPlayer.release();
                                    mMediaPlayer = null;
                                }
                                mMediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.beep);
                                mAudioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

                                if (mUserVolume == -1)
                                    mUserVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                                        AudioManager.FLAG_PLAY_SOUND);
                                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        mMediaPlayer.reset();
                                    }
                                });
                                mMediaPlayer.start();
                            }

                            updateCountdown(String.valueOf(time[0]));
                        }
                        time[0]--;
                    }
                });
            }
        }, 0, SECOND_IN_MILLISECONDS);
    }

    protected void startResendTimer() {
        // Seconds left until the next send are the send.interval setting minus the seconds since
        // AlertManagerService.alertStartTime(). The setting must parse as a long. An interval of
        // 300 with 45 s elapsed leaves 255, shown as "4:15".
        long resendIntervalTime = Long.parseLong(SEAApplication.getInstance().getSettings().getSetting("send.interval"));
        int remains = (int) (resendIntervalTime - ((SystemClock.elapsedRealtime() - AlertManagerService.alertStartTime()) / SECOND_IN_MILLISECONDS));
        Log.v(TAG, "remains =" + remains);
        mTimer = new Timer();
        final int[] time = {remains};
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // While the screen is back at TAP_FOR_HELP, ticks update nothing. When the
                        // count reaches 0, the timer is cancelled and the sent screen is shown
                        // again, which starts the next resend cycle.
                        if (mCurrentState != ScreenState.TAP_FOR_HELP) {
                            if (mTimer != null && time[0] <= 0) {
                                mTimer.cancel();
                                mTimer = null;
                                Log.v(TAG, "time[0] <= 0");
                                showMessageSent();
                            } else
                                onCounterTick(time[0] * SECOND_IN_MILLISECONDS);
                        }
                        time[0]--;
                    }
                });
            }
        }, 0, SECOND_IN_MILLISECONDS);
    }

    /**
     * Runs when the countdown reaches zero. It re-enables the menu, stops the beeps and restores
     * the volume, starts the alert service and places the speaker call to _callTo. It then logs
     * the start and moves to MESSAGE_SENT.
     */
    public void onCountdownFinished() {
        setMenuItemsEnabled(true);
        if (mTimer != null) {
            mTimer.cancel();
        }
        releaseMediaPlayer();
        AlertManagerService.startService(this, AlertManagerService.START_ALERT);
        callWithSpeaker(_callTo, false);
        stopBlinking();
        sendOnAlertStarted();
        showMessageSent();
    }

    /**
     * An abort during COUNTDOWN cancels locally, before anything is sent. From the resend phase it
     * instead asks which abort message to send. Choosing one stops the alert through the service,
     * sends that message and returns to TAP_FOR_HELP; cancelling the chooser only logs and leaves
     * the resend countdown running.
     */
    protected void onAbort() {
        setMenuItemsEnabled(true);
        if (mCurrentState.equals(ScreenState.COUNTDOWN)) {
            stopBlinking();
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            changeScreenToState(ScreenState.TAP_FOR_HELP);
            sendOnAlertAborted();
            Utils.subLcdManagerCancelAll(getApplicationContext());
            releaseMediaPlayer();
        } else {
            //check if user want send abort message
            String[] messages = {getString(R.string.abort_message_im_ok), getString(R.string.abort_message_mistake)};
            openSingleChoiceList(getString(R.string.choose_abort_message_title), messages, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String stopCallFrom;
                    MessageType message = MessageType.IM_OK;
                    switch (which) {
                        case 0:
                            message = MessageType.IM_OK;
                            stopCallFrom = getString(R.string.mua_stop_ok);
                            sendOnMuaStop(stopCallFrom);
                            // Alerts started from the speaker button or the screen-on event also
                            // trigger onBackPressed and clear the sub-LCD.
                            if (mStartEventType == Definitions.cSpecialKeyEvent || mStartEventType == Definitions.cGalmerioLockScreenEvent) {
                                onBackPressed();
                                Utils.subLcdManagerCancelAll(getApplicationContext());
                            }
                            break;
                        case 1:
                            message = MessageType.MISTAKE;
                            stopCallFrom = getString(R.string.mua_stop_mistake);
                            sendOnMuaStop(stopCallFrom);
                            if (mStartEventType == Definitions.cSpecialKeyEvent || mStartEventType == Definitions.cGalmerioLockScreenEvent) {
                                onBackPressed();
                                Utils.subLcdManagerCancelAll(getApplicationContext());
                            }
                            break;
                    }
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                    AlertManagerService.startService(MainActivityBase.this, AlertManagerService.STOP_ALERT);
                    sendMessage(message);
                    changeScreenToState(ScreenState.TAP_FOR_HELP);
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mFirebaseAnalytics.logEvent(getString(R.string.mua_stop_cancel), null);
                    Utils.subLcdManagerCancelAll(getApplicationContext());
                }
            });

        }
    }

    /**
     * Shows the confirmation for 2000 ms, then moves to the resend countdown only if nothing has
     * changed the state in the meantime, such as a stop broadcast, and the screen is not destroyed.
     */
    private void showMessageSent() {
        changeScreenToState(ScreenState.MESSAGE_SENT);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mCurrentState == ScreenState.MESSAGE_SENT && !isDestroyed()) {
                    changeScreenToState(ScreenState.RESEND_MESSAGE);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mCurrentState == ScreenState.RESEND_MESSAGE) {
                                mSecOrMinTextView.setText(R.string.minutes_short);
                                mCountdownSubtitle.setText(R.string.alert_resend_countdown_subtitle);
                            }
                        }
                    });
                    startResendTimer();
                }
            }
        }, 2000);
    }

    /**
     * Only the abort button has an action here.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.countdown_abort:
                onAbort();
                break;

        }
    }

    /**
     * Stores the state and sets layout visibility. The help area gets its touch listener back only
     * in TAP_FOR_HELP, so no new press can start during a countdown or on the sent screen. The
     * abort button shows the abort image during COUNTDOWN and the stop image during
     * RESEND_MESSAGE.
     */
    protected void changeScreenToState(ScreenState state) {
        mCurrentState = state;
        switch (mCurrentState) {
            case TAP_FOR_HELP:
                mTapForHelpLayout.setVisibility(View.VISIBLE);
                mCountdownLayout.setVisibility(View.INVISIBLE);
                mAbortButton.setVisibility(View.INVISIBLE);
                mMessageSent.setVisibility(View.INVISIBLE);
                mSendHelpLayout.setOnTouchListener(mOnTouchListener);
                break;

            case COUNTDOWN:
            case RESEND_MESSAGE:
                mTapForHelpLayout.setVisibility(View.INVISIBLE);
                mCountdownLayout.setVisibility(View.VISIBLE);
                mAbortButton.setVisibility(View.VISIBLE);
                mMessageSent.setVisibility(View.INVISIBLE);
                mAbortButton.setImageResource(mCurrentState.equals(ScreenState.COUNTDOWN) ? R.drawable.abort : R.drawable.stop);
                mSendHelpLayout.setOnTouchListener(null);
                break;

            case MESSAGE_SENT:
                mTapForHelpLayout.setVisibility(View.INVISIBLE);
                mCountdownLayout.setVisibility(View.INVISIBLE);
                mAbortButton.setVisibility(View.INVISIBLE);
                mMessageSent.setVisibility(View.VISIBLE);
                mSendHelpLayout.setOnTouchListener(null);
                break;
        }
    }

    /**
     * Consumers send the chosen message text through GeneralSms without an explicit recipient.
     * Other users send fixed cancel or abort text to the number in the sms.for.messages setting. A
     * false runRequest result shows the no-network toast.
     */
    private void sendMessage(MessageType messageType) {
        String message = null;
        String sendTo = null;


        if (DataStore.getInstance().isConsumerUser()) {
            message = getString(messageType.getMessageId());
            if (!new GeneralSms(this, message).runRequest())
                Utils.showNoNetworkToast(this);
        } else {
            switch (messageType) {
                case IM_OK:
                    message = getString(R.string.cancel_message_choose_abort_message_activity);
                    break;

                case MISTAKE:
                    message = getString(R.string.abort_message_choose_abort_message_activity);
                    break;
            }
            sendTo = ((SEAApplication)getApplication()).getSettings().getSetting("sms.for.messages");
            if (!new GeneralSms(this, message, sendTo).runRequest())
                Utils.showNoNetworkToast(this);
        }
    }

    /**
     * Acts only when beeps are enabled: restores the saved music volume, resets the -1 marker, and
     * stops and frees the player.
     */
    private void releaseMediaPlayer() {
        if (mMakeBeeps) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mUserVolume, AudioManager.FLAG_PLAY_SOUND);
            mUserVolume = -1;
            Log.d("mMediaPlayer", mMediaPlayer == null ? "true" : "false");
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }

    }

    /**
     * Abort message choices, each holding the string resource shown to the user and sent by
     * consumers. Only IM_OK and MISTAKE are produced in this class.
     */
    public enum MessageType {
        IM_OK(R.string.abort_message_im_ok), MISTAKE(R.string.abort_message_mistake),
        TAKEN_CARE(R.string.abort_message_taken_care), CUSTOM(R.string.abort_message_custom);

        private int messageId;

        MessageType(int messageId) {
            this.messageId = messageId;
        }

        public int getMessageId() {
            return messageId;
        }

    }
}
