/*
 * Adds no behaviour of its own; its constructor only passes the context and attributes to
 * NumberPickerPreferenceBase.
 */
package com.prireria.ui;

import android.content.Context;
import android.util.AttributeSet;

public class
NumberPickerPreference extends NumberPickerPreferenceBase {

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

}
