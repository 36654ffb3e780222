package com.prireria.logic;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import com.prireria.R;
import com.prireria.logic.events.TMUIEventManager;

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
     * One-button dialog; the button closes it and calls clickListener with a null View.
     */
    public static void showAlertDialog(Activity activity, String title, String message, final View.OnClickListener clickListener, String buttonText, boolean isCancelable) {
        showDialog(activity, title, message, buttonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                clickListener.onClick(null);
            }
        }, null, isCancelable);
    }

    /**
     * Services have no screen: the no-network event is shown by the foreground activity or as a
     * notification.
     */
    public static void showNoNetworkFromService(Context context) {
        TMUIEventManager.getInstance().startEvent(context, TMUIEventManager.NO_NETWORK_ALERT_EVENT);
    }
}
