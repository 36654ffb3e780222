/*
 * Shows a full-screen transparent window above the lock screen and passes touches on its layout to
 * the touch listener inherited from TouchScreenActivity. When the inherited counter finishes, the
 * activity closes itself; the other hooks do nothing.
 */
package com.prireria.ui;

import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.prireria.R;

public class OverLockScreenActivity extends TouchScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because a window feature cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.over_lockscreen);

        Window window = getWindow();

        // The system-alert window type together with FLAG_SHOW_WHEN_LOCKED lets this window appear
        // over the keyguard.
        window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setFormat(PixelFormat.TRANSLUCENT);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setGravity(Gravity.CENTER);

         FrameLayout layout = (FrameLayout) findViewById(R.id.send_help_layout);
        layout.setOnTouchListener(mOnTouchListener);
    }

    @Override
    void setAlert() {
    }

    @Override
    void onCounterFinished() {
        finish();
    }

    @Override
    void onCounterStarted() {

    }

    @Override
    void onDrawerOpen() {

    }

    @Override
    void onPressTooShort() {

    }
}
