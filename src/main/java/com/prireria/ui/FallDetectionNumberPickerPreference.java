/*
 * Number picker preference for fall detection sensitivity, built on NumberPickerPreferenceBase.
 * The picker shows the labels array, and its index selects the matching entry from the values
 * array, which is stored as an int under "fallDetectionSensitivity". Saving also starts
 * AlertManagerService with 7.
 */
package com.prireria.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import com.prireria.R;
import com.prireria.logic.service.AlertManagerService;

public class FallDetectionNumberPickerPreference extends NumberPickerPreferenceBase{

    public FallDetectionNumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected String[] getEntryValues(Context context){
        return context.getResources().getStringArray(R.array.fallDetectionSensitivityValues);
    }

    @Override
    protected void setEntries(Context context) {
        mEntries = context.getResources().getStringArray(R.array.fallDetectionSensitivityValuesToShow);
    }

    @Override
    protected String returnPrefsVal(SharedPreferences sharedPreferences) {
        // With nothing stored, the default is the second value, at index 1; values must parse as
        // integers.
        return String.valueOf(sharedPreferences.getInt("fallDetectionSensitivity",
                Integer.parseInt(mEntryValues[1])));
    }

    @Override
    protected void editSharedPrefs(SharedPreferences.Editor editor) {
        editor.putInt("fallDetectionSensitivity",
                Integer.parseInt(mEntryValues[mNumberPicker.getValue()]));
        AlertManagerService.startService(getContext(), AlertManagerService.RESTART_FALL_DETECTION);
    }

}
