/*
 * LinearLayout subclass for a bar of softkeys addressed by position, with constructors that
 * forward to LinearLayout. The setSoftkey overloads take a drawable, text or resource id, each
 * with a click listener and talkback text. These overloads, showSoftkey and hideSoftkey all have
 * empty bodies, so no child views are added or changed.
 */
package com.galmerio.fp.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SoftkeyBar extends LinearLayout {

    public SoftkeyBar(Context context) {
        super(context);
    }
    public SoftkeyBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public SoftkeyBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    /**
     * This form relies on the LinearLayout constructor with a style resource, available from API
     * level 21.
     */
    public SoftkeyBar(
            Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setSoftkey(int position, Drawable drawable,
            OnClickListener listener, String talkbackText) {
    }
    public void setSoftkey(int position, String title,
            OnClickListener listener, String talkbackText) {
    }
    public void setSoftkey(int position, int resId,
            OnClickListener listener, String talkbackText) {
    }
    public void showSoftkey(int position) {
    }
    public void hideSoftkey(int position) {
    }
}
