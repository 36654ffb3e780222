/*
 * A broadcast receiver whose onReceive ignores every intent, so any broadcast it receives has no
 * effect.
 */
package com.prireria.logic.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SpecialButtonReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent){
    }
}
