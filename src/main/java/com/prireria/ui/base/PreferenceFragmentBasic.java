/*
 * Plain PreferenceFragment subclass with no added behaviour.
 */
package com.prireria.ui.base;

import android.preference.PreferenceFragment;

public class PreferenceFragmentBasic extends PreferenceFragment {
}
