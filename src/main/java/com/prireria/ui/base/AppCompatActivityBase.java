/*
 * A base activity that subclasses extend to get a fixed creation sequence, one tracked dialog at a
 * time, a shared progress dialog, checks for location providers and airplane mode, speaker calls,
 * runtime-permission helpers, a confirm-or-reject claim flow and routing of soft keys. onCreate
 * calls the hook methods in a fixed order. onCreateAfterContentView loads the preferences and
 * builds the progress dialog that onResume, callWithSpeaker and onStartProgress later use, so it
 * must run first. Most dialog builders show a dialog and then pass it to setDialog, which
 * dismisses the one shown before. onResume registers a broadcast receiver that onPause
 * unregisters.
 */
package com.prireria.ui.base;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.prireria.R;
import com.prireria.logic.Utils;
import com.prireria.logic.UtilsBase;
import com.prireria.logic.application.SEAApplication;
import com.prireria.logic.data.DataStore;
import com.prireria.logic.data.Definitions;
import com.prireria.logic.events.TMUIEventManager;
import com.prireria.logic.interfaces.IlistenDeactivate;
import com.prireria.logic.interfaces.IpermissionHandle;
import com.prireria.logic.logger.Logger;
import com.prireria.logic.network.ITMRequest;
import com.prireria.logic.network.TMNetworkManager;
import com.prireria.logic.network.TMRequest;
import com.prireria.ui.AddUsersPhoneNumberActivity;
import com.prireria.ui.GetStartedActivity;
import com.prireria.ui.MainActivity;

import java.util.ArrayList;

public class AppCompatActivityBase extends BasicActivity implements IlistenDeactivate, IpermissionHandle
{
    /**
     * Time-unit factors that are multiplied together. For example, one day in milliseconds is 24 *
     * 60 * 60 * 1000 = 86,400,000.
     */
    public static final int MINUTE_IN_SECONDS = 60;
    public static final int HOUR_IN_MINUTES = 60;
    public static final int SECOND_IN_MILLISECONDS = 1000;
    protected static final String NEED_TO_SHOW_OVER_LOCK = "showOverLockScreen";
    public static final int DAY_IN_HOURS = 24;


    public static final int VALUE_IS_NOT_FROM_MAIN = 12;
    public static final String IS_NOT_FROM_MAIN = "isFromMAin";
    /**
     * checkIfNeedToGoToPermissionsScreen puts this value, 11, under the IS_FROM_SPLASH extra when
     * it opens GetStartedActivity.
     */
    public static final int VALUE_IS_FROM_SPLASH = 11;
    public static final String IS_FROM_SPLASH = "isFromSplash";
    public static final String IS_ONBOARDING_COMPLETED = "isOnBoardingCompleted";
    /**
     * callWithSpeaker writes true under this key into _sharedData just before it tries to place a
     * call.
     */
    public static final String IS_CALLED_FROM_APP = "isCalledFromApp";
    /**
     * Name of the private preferences file that onResume reads the call-to number from. This file
     * is separate from _sharedData.
     */
    public static final String PREFS_NAME = "CallFrom";
    public static final String IS_USER_ACTIVATED = "isUserActivate";
    public static final int DONT_SHOW_POPUP = -1;
    public static final String FALL_DETECTION_SENSITIVITY = "fallDetectionSensitivity";
    public static final String IS_FALL_DETECTION_ACTIVATED = "isFallDetectionActivated";

    /**
     * The single dialog this activity tracks. setDialog dismisses the previous one if it is
     * showing before replacing it, and onStopProgress and onDestroy dismiss and clear it.
     */
    protected Dialog mDialog;
    /**
     * Lock object that the background threads started in onResume and
     * CheckIfAlreadyAlertingDifferentAlert synchronize on.
     */
    protected Object _objectToWait = new Object();
    /**
     * Refreshed on every onResume from PREFS_NAME, with the application setting as the fallback.
     */
    protected String _callTo;
    /**
     * Guard for the location dialog: buildAlertMessageNoGpsOrNetworkLocation sets it, either of
     * that dialog's buttons clears it, and while it is true no second dialog is built.
     */
    protected boolean _isDialogShown;
    /**
     * Obtained from the application in onCreateAfterContentView, so it stays null until that hook
     * has run.
     */
    protected SharedPreferences _sharedData;
    /**
     * Guard for the airplane-mode dialog. It works like _isDialogShown but is set and cleared only
     * by checkIfInAirplaneMode.
     */
    protected boolean _isAirplanemodeDialogShown;
    protected FirebaseAnalytics mFirebaseAnalytics;
    private ProgressDialog mProgressDialog;
    private boolean isEmptyCountryCode;
    private boolean isEmptyPhoneNumber;
    /**
     * True while the deactivation popup is up. It stops showDeactivatedPopup from stacking a
     * second copy.
     */
    boolean _isPopupShown;
    /**
     * Taken from the setting "show.only.manual.mode". When true,
     * chooseStateOfHomeButtonIfInMultipleMode leaves the home button untouched.
     */
    boolean _onlyManualMode;
    boolean _dialogFirstClick = true;
    public static final String MAKE_EMERGENCY_CALL_WITH_SPEAKER = "makeEmergencyCall";
    public static final String USER_NUMBER = "userNumber";
    public static final String NUMBER_TO_CALL_TO_WITH_SPEAKER_SPLITTED_COUNTRY_CODE = "callWithSpeakerNumCountryCode";
    public static final String USER_NUMBER_SPLITTED_WITHOUT_COUNTRY_CODE = "userNumberSplittedWithoutCountryCode";
    public static final String USER_NUMBER_SPLITTED_COUNTRY_CODE = "userNumberSplittedCoutryCode";
    public static final String MAKE_BEEP_SOUNDS = "makeBeepsSounds";
    public static final String USER_SHOW_LOCKSCREEN_POPUP = "ShowLockscreenPopup";
    /**
     * Static, so every activity built on this class shares it. Each onResume sets it and each
     * onPause clears it.
     */
    public static boolean isOnForground = false;
    public static final String STARTING_ALERT = "starting_alert";
    public static final String INTERVALS_TO_STOP_ALERTS_SHARED_PREFS = "intervalsToStopAlertsInSharedPrefs";
    public static final String INTERVALS_TO_STOP_ALERTS= "intervalsToStopAlerts";
    public static final int EXIT_APP = -1;
    public static final String NUMBER_TO_CALL_TO_WITH_SPEAKER_SPLITTED_WITHOUT_COUNTRY_CODE = "callWithSpeakerNumWithoutCountryCode";
    public static final String EMERGENCY_CONTACTS = "myEmergencyContacts";

    /**
     * Subclasses override the hooks rather than onCreate. The order is: the pre-super hook, the
     * framework onCreate, the pre-content hook, setContentView with getContentId, and then
     * onCreateAfterContentView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        onCreateBeforeSuper();

        super.onCreate(savedInstanceState);

        onCreateBeforeSetContent();

        // Subclasses return their layout resource id from getContentId; the default returns -1.
        setContentView(getContentId());

        onCreateAfterContentView();
    }

    /**
     * Passing null dismisses the current dialog if it is showing and clears it. Callers show the
     * new dialog first and then register it here.
     */
    public void setDialog(Dialog dialog) {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = dialog;
    }

    protected void onCreateBeforeSuper() {
    }

    protected void onCreateBeforeSetContent() {
    }

    protected int getContentId() {
        return -1;
    }

    /**
     * Subclasses that override this must call super. _sharedData and mProgressDialog are assigned
     * only here, and onResume, callWithSpeaker and onStartProgress use them.
     */
    protected void onCreateAfterContentView() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        _sharedData = ((SEAApplication)getApplicationContext()).getSharedData();

        _isDialogShown = false;
        _isAirplanemodeDialogShown = false;
        _isPopupShown = false;
        // A non-empty setting turns manual-only mode on only when it equals "1". For example, "0"
        // gives false, while "1" or a missing or empty setting gives true.
        String onlyManualMode = ((SEAApplication)getApplicationContext()).getSettings().getSetting("show.only.manual.mode");
        if (!TextUtils.isEmpty(onlyManualMode)) {
            _onlyManualMode = onlyManualMode.equals("1");
        }
        else {
            _onlyManualMode = true;
        }
        // Builds the progress dialog but does not show it; onStartProgress shows it later.
        makeProgressBar();
    }

    /**
     * Tints the support library's back-arrow drawable with up_arrow_color using SRC_ATOP and sets
     * it as the home-as-up indicator. The activity must have a support action bar, because the
     * value returned by getSupportActionBar is used without a null check.
     */
    public static void changeUpArrowColor(AppCompatActivity activity) {
        final Drawable backArrow = ContextCompat.getDrawable(activity, R.drawable.abc_ic_ab_back_material);
        backArrow.setColorFilter(ContextCompat.getColor(activity, R.color.up_arrow_color), PorterDuff.Mode.SRC_ATOP);
        activity.getSupportActionBar().setHomeAsUpIndicator(backArrow);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isOnForground = true;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // The value stored under "call.with.speaker.num" in PREFS_NAME wins. Only when that key is
        // absent is the application setting of the same name used.
        _callTo = prefs.getString("call.with.speaker.num", ((SEAApplication) getApplicationContext()).getSettings().getSetting("call.with.speaker.num"));

        // The defaults differ: a missing country-code key reads as "+1" and so counts as not
        // empty, while a missing phone-number key reads as "" and counts as empty.
        isEmptyCountryCode = _sharedData.getString(NUMBER_TO_CALL_TO_WITH_SPEAKER_SPLITTED_COUNTRY_CODE, "+1").isEmpty();
        isEmptyPhoneNumber = _sharedData.getString(NUMBER_TO_CALL_TO_WITH_SPEAKER_SPLITTED_WITHOUT_COUNTRY_CODE, "").isEmpty();

        DataStore.getInstance().isUserActivated();

        new Thread(new Runnable() {
            public void run() {
                synchronized (_objectToWait) {

                }
            }
        }).start();


        // This must stay paired with unregisterReceiver in onPause. Android throws
        // IllegalArgumentException when unregistering a receiver that is not registered.
        this.registerReceiver(mReceiver, new IntentFilter(Definitions.cEventActivityAction));

        // Called with false on resume. mReceiver makes the same call with true when the broadcast
        // arrives.
        TMUIEventManager.getInstance().handleActivityEvent(this,false);
    }

    /**
     * Any broadcast with the action Definitions.cEventActivityAction received while this activity
     * is resumed is forwarded to the event manager with true.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TMUIEventManager.getInstance().handleActivityEvent(AppCompatActivityBase.this,true);
        }
    };

    @Override
    protected void onPause() {
        super.onPause();

        isOnForground = false;
        this.unregisterReceiver(this.mReceiver);
    }


    /**
     * Shows the settings prompt when either the GPS provider or the network provider is off, so
     * both must be on for nothing to happen. _isDialogShown stops a repeat call from opening a
     * second prompt.
     */
    public void checkIfLocationModulesAreAvailable() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE );

        if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER )||
                !manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER )) {
            if (!_isDialogShown) {
                buildAlertMessageNoGpsOrNetworkLocation();
            }
        }
    }

    /**
     * Check if phone is in Airplane mode
     * if yes show dialog
     * else do nothing
     */
    protected void checkIfInAirplaneMode() {
        // Reads AIRPLANE_MODE_ON with a default of 0, so any nonzero value means airplane mode is
        // on.
        if (android.provider.Settings.System.getInt(getApplicationContext().getContentResolver(),
                android.provider.Settings.System.AIRPLANE_MODE_ON, 0) != 0)
        {
            // The dialog is not cancelable, so only its two buttons close it, and each clears this
            // guard so the check can prompt again later.
            if (!_isAirplanemodeDialogShown) {
                _isAirplanemodeDialogShown = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.please_exit_airplane_mode))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.disable_airplane), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                _isAirplanemodeDialogShown = false;
                                startActivity(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS));
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                                _isAirplanemodeDialogShown = false;
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                setDialog(alertDialog);
            }
        }
    }

    /**
     * Disables the button and shows an indeterminate progress dialog titled please_wait. After
     * delay milliseconds, for example 3000 for three seconds, it enables the button again and
     * dismisses the dialog. new Handler() binds to the calling thread's Looper, so this must be
     * called from a thread that has one, such as the UI thread.
     */
    public void setDelayForButton(final Button btn, final int delay, String progressMessage) {

        btn.setEnabled(false);

        final ProgressDialog myProgressDialog = ProgressDialog.show(this, getString(R.string.please_wait), progressMessage, true);

        final Handler handler = new Handler();

        final Runnable reEnableButton = new Runnable() {
            @Override
            public void run() {
                AppCompatActivityBase.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btn.setEnabled(true);
                        myProgressDialog.dismiss();
                    }
                });
            }
        };

        handler.postDelayed(reEnableButton, delay);

        // Registered as the tracked dialog, so a later setDialog or onStopProgress can close it
        // before the delay ends. The button is still enabled again when the delay runs out.
        setDialog(myProgressDialog);
    }

    private void buildAlertMessageNoGpsOrNetworkLocation() {

        // Set before the dialog is built so that checkIfLocationModulesAreAvailable skips repeat
        // prompts while this one is open.
        _isDialogShown = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.open_location_module))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.enable_location_provider), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        _isDialogShown = false;
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        _isDialogShown = false;
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        setDialog(alertDialog);
    }

    /**
     * Places a call only when callTo is non-empty and either the MAKE_EMERGENCY_CALL_WITH_SPEAKER
     * preference is on (it defaults to true) or isEmergencyCall is true. For example, with a
     * non-empty number, the preference off and isEmergencyCall false, nothing happens. callTo must
     * be non-null because equals is called on it.
     */
    public void callWithSpeaker(final String callTo, boolean isEmergencyCall)
    {
        boolean isEmergencyCallOn = _sharedData.getBoolean(MAKE_EMERGENCY_CALL_WITH_SPEAKER, true);

        if ((!callTo.equals("") && isEmergencyCallOn) || (!callTo.equals("") && isEmergencyCall))
        {
            // commit writes synchronously, so the flag is stored before the call intent is
            // started.
            _sharedData.edit().putBoolean(AppCompatActivityBase.IS_CALLED_FROM_APP, true).commit();
            // Only a non-emergency call waits two seconds, on the calling thread, before dialing;
            // an emergency call proceeds at once.
            if (!isEmergencyCall) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // The number is passed through UtilsBase.encryptIt before it is logged.
            Logger.log(Logger.LogLevel.INFO , "calling to: " + UtilsBase.encryptIt(callTo));
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + callTo));

            // Without the CALL_PHONE permission no call is started, even though IS_CALLED_FROM_APP
            // has already been written as true.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                startActivity(callIntent);
            }
        }
    }


    /**
     * setDialog(null) dismisses the tracked dialog. The progress dialog is dismissed and set to
     * null only when it is showing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        setDialog(null);
        if(mProgressDialog!=null){
            if(mProgressDialog.isShowing()){
                mProgressDialog.dismiss();
                mProgressDialog=null;
            }
        }
    }

    protected void goToSelection() {
    }

    /**
     * The three soft-key hooks are called from dispatchKeyEvent. Returning true consumes the
     * key-up event; the default false lets the framework handle it.
     */
    protected boolean onSoftKeyLeftClick() {
        return false;
    }

    protected boolean onSoftKeyRightClick() {
        return false;
    }

    protected boolean onSoftKeyDPADClick() {
        return false;
    }

    /*
     * container screens can override this setupToolbar for the right toolbar view
     */
    public void setupToolbar() {
    }

    /*
     * container screens can override this method to make their own implementation
     */
    protected void setHomeButton() {
        // Only layouts that contain main_manu_button get the handler, which routes clicks to
        // goToSelection.
        Button mainMenuButton = (Button) findViewById(R.id.main_manu_button);
        if (mainMenuButton != null) {
            mainMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToSelection();
                }
            });
        }
    }

    /*
     * shows or hides the home button, unless only manual mode is on
     */
    public void chooseStateOfHomeButtonIfInMultipleMode(boolean visible) {
        // Does nothing when manual-only mode is on or when the layout has no main_manu_button.
        // GONE removes the button from the layout, not just from view.
        if (!_onlyManualMode) {
            View homeButton = findViewById(R.id.main_manu_button);
            if (homeButton == null) {
                return;
            }

            if (visible) {
                homeButton.setVisibility(View.VISIBLE);
            } else {
                homeButton.setVisibility(View.GONE);
            }
        }
    }

    protected void showSnackBarMessage(String message, String actionTitle, View.OnClickListener onClickListener, int buttonTextColor) {
    }

    protected void handleAlertDetected(Intent intent) {
    }

    /**
     * Any child activity that returns RESULT_OK finishes this activity, whatever the requestCode
     * was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            finish();
        }
    }


    public void CheckIfAlreadyAlertingDifferentAlert(final String alertType , final Intent intent)
    {
        new Thread(new Runnable() {
            public void run() {
                synchronized (_objectToWait) {
                    return;
                }
            }
        }).start();
    }


    /**
     * permission handlers: requestPermissionsMua, checkSelfPermissionMua, permissionsToAsk
     */
    @Override
    public void requestPermissionsMua(IpermissionHandle handler, String[] permissions,
                                      int requestCode) {
        // A null or empty list sends no request, so no result callback arrives. handler must be
        // an Activity, or the cast fails.
        if((permissions != null) && (permissions.length > 0)){
            ActivityCompat.requestPermissions((Activity) handler, permissions, requestCode);
        }


    }

    /**
     * Delegates to ContextCompat, which returns PERMISSION_GRANTED or PERMISSION_DENIED.
     */
    @Override
    public int checkSelfPermissionMua(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    /**
     * Below API 23 the result is always an empty array. From API 23 on it keeps the permissions
     * from the input that are not granted, in their input order. For example, {CALL_PHONE,
     * SEND_SMS} with only SEND_SMS granted gives {CALL_PHONE}. An empty result makes
     * requestPermissionsMua send nothing. permissionWeNeed must be non-null on API 23 and up.
     */
    @Override
    public String[] permissionsToAsk(Activity activity,String[] permissionWeNeed) {
        String[] notGrantedPermissionsWeNeed = new String[]{};

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> arrayOfNotGrantedPermissionsWeNeed = new ArrayList<>();
            for (final String permission : permissionWeNeed) {
                if (checkSelfPermissionMua(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    arrayOfNotGrantedPermissionsWeNeed.add(permission);
                }
            }
            notGrantedPermissionsWeNeed = arrayOfNotGrantedPermissionsWeNeed.toArray(
                    new String[arrayOfNotGrantedPermissionsWeNeed.size()]);
        }

        return notGrantedPermissionsWeNeed;
    }


    /**
     * onClickListener receives the index of the chosen item as its which argument.
     * onCancelListener runs when the dialog is cancelled, for example with the back key.
     */
    public void openSingleChoiceList(String title, String[] items, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setItems(items, onClickListener);
        builder.setOnCancelListener(onCancelListener);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        setDialog(alertDialog);
    }

    public void showAlertDialog(final String title, final String alert) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // Setting Dialog Title
        alertDialog.setTitle(title);

        // Setting Dialog Message
        alertDialog.setMessage(alert);

        // A null listener means OK only closes the dialog.
        alertDialog.setPositiveButton(R.string.ok, null);

        // Showing Alert Message
        AlertDialog alertDialogShowed = alertDialog.create();
        alertDialogShowed.show();

        setDialog(alertDialogShowed);
    }
    public void showGeneralAlertDialog(final String title, final String alert) {
        // Uses the support-library dialog with DialogeTheme. It is not cancelable, so only OK,
        // which dismisses it, closes it.
        android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(this, R.style.DialogeTheme);
        alertDialog.setTitle(title)
                .setMessage(alert)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                    }
                });
        android.support.v7.app.AlertDialog dialog = alertDialog.create();

        dialog.show();
        setDialog(dialog);
    }

    @Override
    public void showDeactivatedPopup() {
        if (_isPopupShown) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String cost = ((SEAApplication)getApplication()).getSettings().getSetting("service.cost");
        builder.setTitle(getString(R.string.activate_service))
                .setMessage(String.format(getString(R.string.activate_description), cost))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.activate), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        String activationNumber = ((SEAApplication)getApplication()).getSettings().getSetting("sms.for.messages");
                        DataStore.getInstance().setUserActivated(true);
                        _isPopupShown = false;
                    }
                })
                .setNegativeButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                        _isPopupShown = false;
                        finish();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // Set only after show, alongside the check at the top of the method, to block a second
        // popup until a button is pressed.
        _isPopupShown = true;
        setDialog(alertDialog);
    }
    /**
     * Hook for subclasses that show the claim prompt and call one of the two listeners.
     * handleClaim uses only this hook, so without an override no prompt appears and no request is
     * sent.
     */
    protected void ShowClaimDialog(View.OnClickListener onUserConfirmed , View.OnClickListener onUserDecline){}

    /**
     * The positive button calls clickListener.onClick(null). The listener must be non-null and
     * must not use its View argument.
     */
    public void showAlertDialog(final String title, final String alert, final View.OnClickListener clickListener, final String buttonText, boolean isCancelable) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(title);
        alertDialog.setMessage(alert);
        alertDialog.setCancelable(isCancelable);
        alertDialog.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                clickListener.onClick(null);
            }
        });
        AlertDialog dialog = alertDialog.create();
        dialog.show();
        setDialog(dialog);
    }

    /**
     * Both the confirm path and the reject path send confirmCommandRequest with
     * Definitions.cClaimUser and the matching ClaimResponse id, then show the progress dialog.
     * Each callback first hides the progress dialog. Only a successful confirm ends in logout and
     * AddUsersPhoneNumberActivity; every other outcome calls handleClaimFinish once OK is pressed.
     */
    public void handleClaim(){
        ShowClaimDialog(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TMNetworkManager.getInstance().confirmCommandRequest(AppCompatActivityBase.this, new ITMRequest() {
                    @Override
                    public void onSuccess(TMRequest tmRequest) {
                        // onStopProgress also dismisses the tracked mDialog, so a claim dialog a
                        // subclass registered through setDialog closes here.
                        onStopProgress();
                        // The result is cast to Integer and unboxed, so the request must carry an
                        // Integer. 0 counts as success and any other value as failure.
                        if( ((Integer)tmRequest.getResult()) == 0){
                            Utils.showAlertDialog(AppCompatActivityBase.this
                                    ,getString(R.string.accept_success_pop_up_title)
                                    ,getString(R.string.accept_success_pop_up_body)
                                    ,new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // finishAffinity closes this task's activities first.
                                            // Logout then runs, and the phone-number screen starts
                                            // on its own.
                                            finishAffinity();
                                            Utils.logOut(AppCompatActivityBase.this);
                                            Intent intent = new Intent(AppCompatActivityBase.this, AddUsersPhoneNumberActivity.class);
                                            startActivity(intent);
                                        }
                                    }
                                    ,getString(R.string.ok)
                                    ,false);
                        }else{
                            showAlertDialog(getString(R.string.accept_failure_pop_up_title)
                                    ,getString(R.string.accept_failure_pop_up_body)
                                    ,new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            handleClaimFinish();
                                        }
                                    }
                                    ,getString(R.string.ok)
                                    ,false);
                        }

                    }

                    @Override
                    public void onFailure(TMRequest tmRequest) {
                        onStopProgress();
                        showAlertDialog(getString(R.string.error)
                                ,getString(R.string.sign_in_no_connection_error)
                                ,new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        handleClaimFinish();
                                    }
                                }
                                ,getString(R.string.ok)
                                ,false);
                    }
                }, Definitions.cClaimUser , Definitions.ClaimResponse.CONFIRM.getID());
                // Shown after the request is issued; both callbacks hide it again.
                onStartProgress();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TMNetworkManager.getInstance().confirmCommandRequest(AppCompatActivityBase.this, new ITMRequest() {
                    @Override
                    public void onSuccess(TMRequest tmRequest) {
                        onStopProgress();
                        if( ((Integer)tmRequest.getResult()) == 0){
                            // Both branches show the same title and body and end in
                            // handleClaimFinish, so on the reject path the result value does not
                            // change what the user sees.
                            showAlertDialog(getString(R.string.decline_success_failure_pop_up_title)
                                    ,getString(R.string.decline_success_failure_pop_up_body)
                                    ,new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            handleClaimFinish();
                                        }
                                    }
                                    ,getString(R.string.ok)
                                    ,false);
                        }else{
                            showAlertDialog(getString(R.string.decline_success_failure_pop_up_title)
                                    ,getString(R.string.decline_success_failure_pop_up_body)
                                    ,new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            handleClaimFinish();
                                        }
                                    }
                                    ,getString(R.string.ok)
                                    ,false);
                        }

                    }

                    @Override
                    public void onFailure(TMRequest tmRequest) {
                        onStopProgress();
                        showAlertDialog(getString(R.string.error)
                                ,getString(R.string.sign_in_no_connection_error)
                                ,new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        handleClaimFinish();
                                    }
                                }
                                ,getString(R.string.ok)
                                ,false);
                    }
                }, Definitions.cClaimUser , Definitions.ClaimResponse.REJECT.getID());
                onStartProgress();
            }
        });
    }

    /**
     * The message is the fixed text "Please wait" rather than a string resource. Because it is not
     * cancelable, only onStopProgress or onDestroy removes it.
     */
    protected void makeProgressBar() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(-3);
        mProgressDialog.setMessage("Please wait");
        mProgressDialog.setCancelable(false);
    }

    protected void handleClaimFinish() {
    }

    /**
     * mProgressDialog is null until onCreateAfterContentView has run, so this must not be called
     * before that hook.
     */
    public void onStartProgress(){
        mProgressDialog.show();
    }

    /**
     * Besides the progress dialog, this dismisses and forgets whatever dialog was last registered
     * through setDialog.
     */
    public void onStopProgress(){
        if(mProgressDialog != null){
            if(mProgressDialog.isShowing()){
                mProgressDialog.dismiss();
            }
        }
        if(mDialog != null){
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * On API 23 and up, a missing SEND_SMS permission opens GetStartedActivity with IS_FROM_SPLASH
     * set to 11; in every other case MainActivity opens. This activity is not finished.
     */
    protected void checkIfNeedToGoToPermissionsScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(this,
                        android.Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            Intent getStartedIntent = new Intent(this, GetStartedActivity.class);
            getStartedIntent.putExtra(IS_FROM_SPLASH, VALUE_IS_FROM_SPLASH);
            startActivity(getStartedIntent);
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
    }

    /**
     * Only key-up events for SOFT_LEFT, SOFT_RIGHT and DPAD_CENTER reach the hooks. Key-down
     * events and all other keys always go to super. A hook that returns true consumes only the up
     * event, since the matching down event has already reached super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        boolean result = false;
        if (action == KeyEvent.ACTION_UP) {
            int keyCode = event.getKeyCode();
            switch (keyCode) {
                case KeyEvent.KEYCODE_SOFT_LEFT:
                    result = onSoftKeyLeftClick();
                    break;
                case KeyEvent.KEYCODE_SOFT_RIGHT:
                    result = onSoftKeyRightClick();
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                     result = onSoftKeyDPADClick();
                    break;
            }
        }

        if (result) {
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }
}
