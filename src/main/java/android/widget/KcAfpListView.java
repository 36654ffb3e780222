/*
 * ListView subclass whose four constructors forward unchanged to the matching ListView
 * constructors. Its setAccessKeyEnabled has an empty body and ignores the flag.
 */
package android.widget;

import android.content.Context;
import android.util.AttributeSet;

public class KcAfpListView extends ListView {

    /**
     * This form relies on the ListView constructor that takes a style resource, which exists from
     * API level 21.
     */
    public KcAfpListView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public KcAfpListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public KcAfpListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KcAfpListView(Context context) {
        super(context);
    }

    public void setAccessKeyEnabled(boolean isEnabled){}

}
