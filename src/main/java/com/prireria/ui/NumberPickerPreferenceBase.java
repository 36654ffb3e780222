/*
 * Shows a settings dialog with a wheel picker whose labels are minute counts derived from stored
 * interval multipliers, and saves the chosen multiplier. The constructor loads the value array and
 * builds the labels once. onCreateDialogView restores the picker position from the "CallFrom"
 * preferences file, and onDialogClosed writes the pick back and updates the summary. Subclasses
 * can override getEntryValues, returnPrefsVal and editSharedPrefs to reuse the same flow with
 * another array or key. mCurrentSelectedIndex caches the last known position for getSelectedVal.
 */
package com.prireria.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.prireria.R;
import com.prireria.logic.application.SEAApplication;
import com.prireria.ui.base.AppCompatActivityBase;

public class NumberPickerPreferenceBase extends DialogPreference {
    protected NumberPicker mNumberPicker;
    protected String[] mEntries;
    protected String[] mEntryValues;
    /**
     * -1 means no position is known yet; getSelectedVal resolves it lazily from the stored
     * preference.
     */
    private int mCurrentSelectedIndex = -1 ;


    public NumberPickerPreferenceBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Values must be loaded before setEntries, which sizes the label array from them and
        // computes each label from one of them.
        mEntryValues = getEntryValues(context);
        setEntries(context);
    }

    protected String[] getEntryValues(Context context){
        return context.getResources().getStringArray(R.array.countIntervalsToStopAlertsListValues);
    }

    protected void setEntries(Context context){
        // The send interval setting is read in seconds and must parse as an integer, as must every
        // entry value below.
        int timeInSec = Integer.parseInt(SEAApplication.getInstance().getSettings().getSetting("send.interval"));
        mEntries = new String[mEntryValues.length];

        for (int i=0 ; i<mEntryValues.length ; i++) {
            // Each label is the multiplier times the interval, in whole minutes, truncated by
            // integer division; for example multiplier 3 with a 30-second interval gives 90/60 =
            // 1, shown as "1Min".
            int mins = (Integer.parseInt(mEntryValues[i])*timeInSec)/AppCompatActivityBase.MINUTE_IN_SECONDS ;
            mEntries[i] = String.valueOf(mins) + "Min";
        }
    }

    @Override
    protected View onCreateDialogView() {
        View view;

        LayoutInflater inflater = (LayoutInflater) getContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.number_picker_dialog, null);

        mNumberPicker = (NumberPicker) view.findViewById(R.id.number_picker);
        // Blocking descendant focus keeps the picker's inner text field from taking focus and
        // opening the keyboard.
        mNumberPicker.setDescendantFocusability(android.widget.NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mNumberPicker.setMinValue(0);
        // Picker positions 0 to length-1 map one-to-one onto the indices of mEntries and
        // mEntryValues.
        mNumberPicker.setMaxValue(mEntries.length-1);
        mNumberPicker.setDisplayedValues(mEntries);

        SharedPreferences prefs=getContext().getSharedPreferences("CallFrom", Context.MODE_PRIVATE);
        String number = returnPrefsVal(prefs);
        // A stored value equal to the first entry, or no stored value at all (which defaults to
        // it), selects position 0 directly. Otherwise the matching index is searched for and
        // cached.
        if(!number.equals(mEntryValues[0])) {
            for (int i = 0; i <mEntryValues.length ; i++) {
                if (number.equals(mEntryValues[i])) {
                    mNumberPicker.setValue(i);
                    mCurrentSelectedIndex = i ;
                    break;
                }
            }
        }else {
            mNumberPicker.setValue(0);
        }

        mNumberPicker.setWrapSelectorWheel(false);

        return view;
    }

    protected String returnPrefsVal(SharedPreferences prefs){
        return prefs.getString("intervalsToStopAlerts", mEntryValues[0]);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            SharedPreferences.Editor editor = getContext().getSharedPreferences("CallFrom", Context.MODE_PRIVATE).edit();
            editSharedPrefs(editor);
            editor.commit();
            // Caches the accepted position so later getSelectedVal calls skip the preferences
            // lookup.
            mCurrentSelectedIndex = mNumberPicker.getValue() ;
            setSummary(mEntries[mNumberPicker.getValue()]);
        }

    }

    protected void editSharedPrefs(SharedPreferences.Editor editor){
        editor.putString("intervalsToStopAlerts", mEntryValues[mNumberPicker.getValue()]);
    }

    /**
     * Returns the label for the current position. It uses the cached index when one is set;
     * otherwise it finds the stored value in mEntryValues and caches that index first.
     */
    public String getSelectedVal() {
        SharedPreferences prefs=getContext().getSharedPreferences("CallFrom", Context.MODE_PRIVATE);
        String number = returnPrefsVal(prefs);
        int index = mCurrentSelectedIndex ;

        if ( mCurrentSelectedIndex == -1 ) {
            if(number.equals(mEntryValues[0])) {
                mCurrentSelectedIndex = 0;
                return mEntries[0];
            }else{
                for (int i = 0; i < mEntryValues.length; i++) {
                    if (number.equals(mEntryValues[i])) {
                        mCurrentSelectedIndex = i;
                        break;
                    }
                }
                return mEntries[mCurrentSelectedIndex];
            }
        }else {
            return mEntries[index];
        }
    }
}
