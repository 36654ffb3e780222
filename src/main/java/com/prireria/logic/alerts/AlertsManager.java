/*
 * Base for the app's alert kinds: each subclass supplies its own start, stop, send and countdown
 * behaviour and a class name. This class holds the context and exposes the last SendAlert a
 * subclass published.
 */
package com.prireria.logic.alerts;

import android.content.Context;
import android.content.Intent;

import com.prireria.logic.senddata.SendAlert;
import com.prireria.ui.MainActivity;

public abstract class AlertsManager {

    protected Context _context;
    protected SendAlert _sendAlert;

    public AlertsManager(Context context) {
        _context = context;
    }
    public abstract void startAlerting();
    public abstract void stopAlerting();

    public SendAlert getSendAlert() {
        return _sendAlert;
    }

    /**
     * Opens MainActivity in a new task, which is needed when starting it from a non-activity
     * context, and passes whether the alert is starting.
     */
    public void showAlert(boolean isStartingAlert)
    {
        Intent alertActivity = new Intent(_context,MainActivity.class);
        alertActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        alertActivity.putExtra("starting_alert",isStartingAlert);
        _context.startActivity(alertActivity);
    };

    public abstract boolean sendAlert();
    public abstract void handleCountdown();
    public abstract String getAlertsClassName();
}
