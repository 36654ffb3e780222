/*
 * Dialog subclass whose three constructors pass their arguments straight to Dialog. Its
 * getSoftkeyBar returns null, so callers must handle a missing bar.
 */
package android.app;

import android.content.Context;

import com.galmerio.fp.view.SoftkeyBar;

public class KcAfpDialog extends Dialog {
    public KcAfpDialog(Context context) {
        super(context);
    }

    protected KcAfpDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public KcAfpDialog(Context context, int theme) {
        super(context, theme);
    }

    public SoftkeyBar getSoftkeyBar(){ return null; }
}
