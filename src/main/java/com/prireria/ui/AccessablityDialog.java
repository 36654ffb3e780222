/*
 * Asks the user for the display-over-other-apps permission with a dialog that cannot be dismissed
 * by back or by tapping outside. OK dismisses it and opens the system overlay-permission screen
 * for this package with startActivityForResult and request code 9111, so the calling activity sees
 * the outcome in its onActivityResult. The two startDialog overloads differ only in Cancel: one
 * runs a caller-supplied listener, the other just dismisses. canDrawOverlays reports whether the
 * permission is already held and can be checked first to decide whether the dialog is needed.
 */
package com.prireria.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.prireria.R;

public class AccessablityDialog {

    /**
     * A non-null listener becomes the Cancel handler so the caller can react to a refusal; a null
     * listener falls back to the overload whose Cancel only dismisses.
     */
    public static void startDialog (final Activity context ,DialogInterface.OnClickListener listener){
        if (listener != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // Non-cancelable, so the only ways out are the two buttons and the caller's Cancel
            // listener cannot be skipped.
            builder.setCancelable(false);
            builder.setTitle("Please enable display over other apps permission");
            builder.setMessage("If you don't enable it Mobile Urgent Alert won't work in sleep mode.");
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();
                    final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + context.getPackageName()));
                    // The caller must match 9111 in onActivityResult to tell this return apart
                    // from its other results.
                    context.startActivityForResult(intent, 9111);
                }
            });
            builder.setNegativeButton(R.string.cancel, listener);
            builder.show();
        } else {
            startDialog(context);
        }
    }


    public static void startDialog(final Activity context){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setTitle("Please enable display over other apps permission");
        builder.setMessage("If you don't enable it Mobile Urgent Alert won't work in sleep mode.");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
                final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + context.getPackageName()));
                context.startActivityForResult(intent, 9111);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Settings.canDrawOverlays exists from API 23.
     */
    public static boolean canDrawOverlays (Context context) {
        return Settings.canDrawOverlays(context);
    }

}
