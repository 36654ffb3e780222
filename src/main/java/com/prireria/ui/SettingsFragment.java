/*
 * Builds the settings screen from the base fragment and sets the summaries of two number-picker
 * preferences. The preferences are looked up in onCreate after the base has set up the screen.
 * Their summaries are refreshed from the stored values through getSelectedVal on every onResume,
 * so changes made elsewhere show up.
 */
package com.prireria.ui;

import android.annotation.TargetApi;
import android.os.Bundle;

import com.prireria.R;

@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
public class SettingsFragment extends SettingsFragmentBase {
    NumberPickerPreference _timeToStopAlertsPicker;
    FallDetectionNumberPickerPreference _fallDetectionSensitivityPicker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // findPreference returns null for an unknown key, and the cast requires this key's
        // preference to be a NumberPickerPreference.
        _timeToStopAlertsPicker = (NumberPickerPreference) this.findPreference(getString(R.string.pref_key_number_of_intervals_until_stop_alerts));
        _timeToStopAlertsPicker.setDefaultValue(intervalsUntilStopAlerts);

        _fallDetectionSensitivityPicker = (FallDetectionNumberPickerPreference) this.findPreference(getString(R.string.pref_list_key_fall_detection_sensitivity));
        _fallDetectionSensitivityPicker.setDefaultValue(_fallDetectionSensitivity);

    }

    @Override
    public void onResume() {
        super.onResume();
        _timeToStopAlertsPicker.setSummary(_timeToStopAlertsPicker.getSelectedVal());
        _fallDetectionSensitivityPicker.setSummary(_fallDetectionSensitivityPicker.getSelectedVal());
    }

}
