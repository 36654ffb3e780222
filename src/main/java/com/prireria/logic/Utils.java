package com.prireria.logic;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.prireria.R;
import com.prireria.logic.events.TMUIEventManager;
import com.prireria.ui.base.AppCompatActivityBase;

/**
 * UtilsBase plus the toasts, dialogs and events the screens and services ask for.
 */
public class Utils extends UtilsBase {

    public static void showNoNetworkToast(Context context) {
        Toast.makeText(context, R.string.no_network_error, Toast.LENGTH_LONG).show();
    }

    public static void showToastMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The one-button dialog of the app's screens, whose button calls clickListener.
     */
    public static void showAlertDialog(Activity activity, String title, String message, View.OnClickListener clickListener, String buttonText, boolean isCancelable) {
        ((AppCompatActivityBase) activity).showAlertDialog(title, message, clickListener, buttonText, isCancelable);
    }

    /**
     * Services have no screen: the no-network event is shown by the foreground activity or as a
     * notification.
     */
    public static void showNoNetworkFromService(Context context) {
        TMUIEventManager.getInstance().startEvent(context, TMUIEventManager.NO_NETWORK_ALERT_EVENT);
    }
}
