/*
 * PreferenceFragment subclass whose setAccessKeyEnabled ignores its flag and does nothing.
 */
package android.preference;

public class KcAfpPreferenceFragment extends PreferenceFragment {
    public void setAccessKeyEnabled(boolean isEnabled){}
}
