/*
 * Reads and writes the do-not-sell flag in the app's default shared preferences under
 * IS_DO_NOT_SELL_MY_DATA_KEY.
 */
package com.prireria.ui.doNotSellMyData

import android.content.Context
import android.preference.PreferenceManager

object DoNotSellMyDataUtils {

    fun setDoNotSellMyData(context: Context, doNotSellMyData: Boolean) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        with(sharedPreferences.edit()) {
            putBoolean(IS_DO_NOT_SELL_MY_DATA_KEY, doNotSellMyData)
            // apply() writes to disk asynchronously, but reads made through the same preferences
            // see the new value at once.
            apply()
        }
    }

    fun getDoNotSellMyData(context: Context): Boolean {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // Returns false when nothing has been stored yet.
        return sharedPreferences.getBoolean(IS_DO_NOT_SELL_MY_DATA_KEY, false)
    }
}
