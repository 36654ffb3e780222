/*
 * A checkbox preference built from XML attributes whose setOnChangedListener only forwards to
 * setOnPreferenceChangeListener, so either call sets the same single listener.
 */
package com.prireria.ui;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

/**
 * Checkbox preference whose change listener is set through setOnChangedListener.
 */
public class CustomCheckBoxPreference extends CheckBoxPreference {

    public CustomCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnChangedListener(OnPreferenceChangeListener listener) {
        setOnPreferenceChangeListener(listener);
    }
}
