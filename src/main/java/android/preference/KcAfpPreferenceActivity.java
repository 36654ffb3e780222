/*
 * PreferenceActivity subclass whose setAccessKeyEnabled ignores its flag and does nothing.
 */
package android.preference;

public class KcAfpPreferenceActivity extends PreferenceActivity {
    public void setAccessKeyEnabled(boolean isEnabled){}
}
