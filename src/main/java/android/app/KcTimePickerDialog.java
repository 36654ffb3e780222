/*
 * AlertDialog subclass for picking a time that includes seconds. The two short constructors pass
 * theme 0 to the full ones. Those hand the context and resolveDialogTheme's result to AlertDialog
 * and ignore the listener and the time values.
 */
package android.app;

import android.content.Context;
import android.widget.TimePicker;

public class KcTimePickerDialog extends AlertDialog {
    public KcTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute, int second, int isAm) {
        this(context, 0, listener, hourOfDay, minute, second, isAm);
    }

    public KcTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute, int second, boolean is24HourView) {
        this(context, 0, listener, hourOfDay, minute, second, is24HourView);
    }

    public KcTimePickerDialog(Context context, int theme, OnTimeSetListener listener, int hourOfDay, int minute, int second, int isAm) {
        super(context, resolveDialogTheme(context, theme));
    }

    public KcTimePickerDialog(Context context, int theme, OnTimeSetListener listener, int hourOfDay, int minute, int second, boolean is24HourView) {
        super(context, resolveDialogTheme(context, theme));
    }

    /**
     * Returns 0 whatever context and resource are given, so every constructor passes theme 0 to
     * AlertDialog.
     */
    static int resolveDialogTheme(Context context, int resid) {
        return 0;
    }

    public void setDialogTitle(String title) {}

    /**
     * Unlike the platform time-set listener, onTimeSet also carries seconds.
     */
    public interface OnTimeSetListener {
        void onTimeSet(TimePicker view, int hourOfDay, int minute, int second);
    }
}
