/*
 * Information dialog API that does not extend Dialog. Every constructor and method has an empty
 * body, so show, dismiss and the layout settings have no effect, and nothing is kept.
 */
package android.app;

import android.content.Context;
import android.content.DialogInterface;

public class KcInfomationDialog {
    public KcInfomationDialog(Context context, int themeResId, CharSequence message){}
    public KcInfomationDialog(Context context, int themeResId, int messageResId){}
    public KcInfomationDialog(Context context, int messageResId){}
    public KcInfomationDialog(Context context, int themeResId, CharSequence message, boolean isScroll){}
    public KcInfomationDialog(Context context, int themeResId, int messageResId, boolean isScroll){}
    public void show(){}
    public void setLayoutSystemAlert(){}
    public void setLayoutType(int type){}
    /**
     * The listener is not stored, so it is never called.
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener listener){}
    public void dismiss(){}
}
