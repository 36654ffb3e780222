/*
 * Callback for sub-display screen-state changes, notification cancellation and key events. The
 * four key methods have the same signatures as KeyEvent.Callback.
 */
package com.galmerio.sublcd.proxy.client;

import android.view.KeyEvent;

public interface ISubLcdCallback {
    void onScreenStateChanged(int event);
    void onNotificationCancel(String pkg, int id);
    boolean onKeyDown(int keyCode, KeyEvent event);
    boolean onKeyLongPress(int keyCode, KeyEvent event);
    boolean onKeyMultiple(int keyCode, KeyEvent event);
    boolean onKeyUp(int keyCode, KeyEvent event);
}
