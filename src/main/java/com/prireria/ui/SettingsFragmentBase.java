/*
 * Builds the settings screen from R.xml.preference and keeps two check boxes and a send-logs entry
 * in step with stored values. onCreate must run first, because it loads the preference XML and
 * sets _sharedData, which getPreferencesAndSetChecked and the beep listener both read. Every
 * change to the lock-screen popup box is written to DataStore and followed by an
 * AlertManagerService start with CHANGE_SCREEN_EVENTS_STATE. On M and later, turning the box on
 * while AccessablityDialog.canDrawOverlays is false stores false and shows a dialog whose button
 * calls turnOnLock, which sets the final state. Send logs asks for storage write permission on M
 * and later before calling Utils.sendMail.
 */
package com.prireria.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.Preference;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.prireria.R;
import com.prireria.logic.Utils;
import com.prireria.logic.application.SEAApplication;
import com.prireria.logic.data.DataStore;
import com.prireria.logic.interfaces.IlistenDeactivate;
import com.prireria.logic.interfaces.IpermissionHandle;
import com.prireria.logic.logger.Log;
import com.prireria.logic.service.AlertManagerService;
import com.prireria.ui.base.PreferenceFragmentBasic;

@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
public class SettingsFragmentBase extends PreferenceFragmentBasic implements IlistenDeactivate, IpermissionHandle {
    /**
     * Request code passed to requestPermissionsMua for storage write, and the value
     * onRequestPermissionsResult compares against.
     */
    private static final int REQUEST_WRITE_STORAGE = 1;

    /**
     * Read in onCreate from "intervalsToStopAlerts", defaulting to the first entry of
     * countIntervalsToStopAlertsListValues.
     */
    String intervalsUntilStopAlerts;
    /**
     * Read in onCreate from "fallDetectionSensitivity", defaulting to
     * Utils.getDefaultSensitivity().
     */
    int _fallDetectionSensitivity;
    /**
     * The private "CallFrom" preferences, assigned in onCreate and null before it.
     */
    SharedPreferences _sharedData;
    /**
     * Monitor created in onCreate; the thread started in onResume synchronizes on it, and onResume
     * always follows onCreate, so it is set by then.
     */
    Object _objectToWait;

    /**
     * Seeds the lock-screen box from DataStore and the beep box from "makeBeepsSounds" (default
     * true), then attaches listeners that persist later changes. Both keys must map to
     * CustomCheckBoxPreference entries in the XML, or the casts throw.
     */
    protected void getPreferencesAndSetChecked() {
        boolean isShowOverLockScreenPopup = DataStore.getInstance().isShowOverLockScreenPopup();
        boolean isMakeBeepsSounds = _sharedData.getBoolean("makeBeepsSounds", true);
        CustomCheckBoxPreference showOverLock = (CustomCheckBoxPreference) findPreference(getString(R.string.show_over_lockscreen_popup));
        CustomCheckBoxPreference makeBeep = (CustomCheckBoxPreference) findPreference(getString(R.string.make_beep_sound_key));
        showOverLock.setChecked(isShowOverLockScreenPopup);
        makeBeep.setChecked(isMakeBeepsSounds);
        showOverLock.setOnChangedListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is the proposed checked state, unboxed from a Boolean.
                boolean isChecked = (boolean) newValue;
                if (isChecked) {
                    // Only M and later gate the overlay; older versions store the value directly.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        if (AccessablityDialog.canDrawOverlays(getContext())) {
                            DataStore.getInstance().setShowOverLockScreenPopup(isChecked);
                            // The service is started again after the stored flag changes.
                            AlertManagerService.startService(getActivity().getBaseContext(), AlertManagerService.CHANGE_SCREEN_EVENTS_STATE);
                        } else {

                            // The flag stays false for as long as the dialog is open, e.g. tap on,
                            // dialog shown, flag false until turnOnLock runs.
                            DataStore.getInstance().setShowOverLockScreenPopup(false);
                            AccessablityDialog.startDialog(getActivity(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // turnOnLock checks the overlay again and sets the box,
                                    // DataStore and service to match.
                                    turnOnLock();
                                }
                            });
                            // The box is unchecked here, and false keeps the framework from
                            // checking it again; turnOnLock sets the final state.
                            showOverLock.setChecked(false);
                            return false;

                        }
                    } else {
                        DataStore.getInstance().setShowOverLockScreenPopup(isChecked);
                        AlertManagerService.startService(getActivity().getBaseContext(), AlertManagerService.CHANGE_SCREEN_EVENTS_STATE);
                    }
                } else {
                    // Turning the popup off needs no permission check.
                    DataStore.getInstance().setShowOverLockScreenPopup(isChecked);
                    AlertManagerService.startService(getActivity().getBaseContext(), AlertManagerService.CHANGE_SCREEN_EVENTS_STATE);
                }

                // Returning true lets the framework apply the new checked state.
                return true;
            }
        });
        makeBeep.setOnChangedListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                boolean isChecked = (boolean) newValue;
                // commit writes synchronously before the listener returns.
                _sharedData.edit().putBoolean("makeBeepsSounds", isChecked).commit();

                return true;
            }
        });

    }

    //region LifeCycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before any findPreference call, including those in
        // getPreferencesAndSetChecked.
        addPreferencesFromResource(R.xml.preference);
        _sharedData = getActivity().getBaseContext().getSharedPreferences("CallFrom", Context.MODE_PRIVATE);
        String[] countIntervalsToStopAlertsListValues = getActivity().getResources().getStringArray(R.array.countIntervalsToStopAlertsListValues);
        intervalsUntilStopAlerts = _sharedData.getString("intervalsToStopAlerts", countIntervalsToStopAlertsListValues[0]);
        _fallDetectionSensitivity = _sharedData.getInt("fallDetectionSensitivity", Utils.getDefaultSensitivity());
        getPreferencesAndSetChecked();
        // Falls back to the app setting "sms.number" when the shared preferences hold no value.
        String smsNumber = _sharedData.getString("sms.number", ((SEAApplication) getActivity().getApplicationContext()).getSettings().getSetting("sms.number"));
        // True only when the app setting is exactly the string "1".
        boolean allowEdit = ((SEAApplication) getActivity().getApplicationContext()).getSettings().getSetting("allow.edit.sms.number").equals("1");

        Preference sendLogs = findPreference(getString(R.string.send_logs_setting));
        sendLogs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // On M and later the mail is sent only if the permission is already granted;
                // otherwise only the request is made. The hosting activity must be a
                // SettingsFragmentActivity, which the cast requires.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    if (checkSelfPermissionMua(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissionsMua((SettingsFragmentActivity)getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
                    } else {
                        Utils.sendMail(getActivity());
                    }
                } else {
                    Utils.sendMail(getActivity());
                }

                // Returning false reports the click as not consumed.
                return false;
            }
        });

        _objectToWait = new Object();
        ServiceConnection mVoiceServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {

            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

            }
        };

    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume; showDeactivatedPopup does nothing in this class.
        if (!DataStore.getInstance().isUserActivated()) {
            showDeactivatedPopup();
        }

        // The thread only takes and releases the monitor of _objectToWait.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (_objectToWait) {
                }
            }
        }).start();
    }

    @Override
    public void onPause() {
        super.onPause();


    }

    @TargetApi(android.os.Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0; i < permissions.length; i++) {
            if (requestCode == REQUEST_WRITE_STORAGE) {
                int grantResult = grantResults[i];
            }
        }
    }
    //endregion

    @Override
    public void showDeactivatedPopup() {

    }

    @Override
    public void requestPermissionsMua(IpermissionHandle handler, String[] permissions, int requestCode) {
        // handler must be an Activity; any other implementation makes this cast throw
        // ClassCastException.
        ActivityCompat.requestPermissions((Activity) handler, permissions, requestCode);
    }

    @Override
    public int checkSelfPermissionMua(Context context, String permission) {
        // Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED.
        return ContextCompat.checkSelfPermission(context, permission);
    }

    @Override
    public String[] permissionsToAsk(Activity activity, String[] allPermissions) {
        // Returns an empty array whatever the input.
        return new String[0];
    }

    /**
     * Runs from the overlay dialog's button. It brings DataStore, the service and the check box
     * into agreement: checked and true when canDrawOverlays holds, otherwise unchecked and false.
     * The service is started in both branches.
     */
    public void turnOnLock() {
        Log.d("turnOnLock", "turnOnLock");
        CustomCheckBoxPreference showOverLockScreenPopup =
                (CustomCheckBoxPreference) findPreference(SettingsFragmentBase.this.getString(R.string.show_over_lockscreen_popup));
        if (AccessablityDialog.canDrawOverlays(getContext())) {

            DataStore.getInstance().setShowOverLockScreenPopup(true);
            AlertManagerService.startService(getActivity().getBaseContext(), AlertManagerService.CHANGE_SCREEN_EVENTS_STATE);
            showOverLockScreenPopup.setChecked(true);
        } else {

            DataStore.getInstance().setShowOverLockScreenPopup(false);
            AlertManagerService.startService(getActivity().getBaseContext(), AlertManagerService.CHANGE_SCREEN_EVENTS_STATE);
            showOverLockScreenPopup.setChecked(false);
        }

    }
}
