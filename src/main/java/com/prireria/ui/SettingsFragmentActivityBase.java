/*
 * Hosts SettingsFragment below the toolbar layout and handles the results its features need. After
 * the content view is set, the fragment is placed in fragment_container and initiateActionBar is
 * called as a hook for subclasses. Storage permission results send logs by mail, ask again, or
 * show a dialog that leads to the app's settings page. A result for request code 9111 turns on the
 * fragment's lock.
 */
package com.prireria.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;

import com.prireria.R;
import com.prireria.logic.Utils;
import com.prireria.ui.base.BaseActivity;

public class SettingsFragmentActivityBase extends BaseActivity {
    /**
     * Kept so onActivityResult can reach the fragment this activity placed.
     */
    protected SettingsFragment settings;
    /**
     * Request code for the storage permission, checked in onRequestPermissionsResult.
     */
    protected static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 1;
    protected static final int GO_TO_SETTINGS_REQUEST_CODE = 10;
    Toolbar mToolbar;

    @Override
    protected void onCreateAfterContentView(){
        super.onCreateAfterContentView();
        settings = new SettingsFragment();
        // replace removes any fragment already in the container, so recreating the activity does
        // not stack copies.
        getFragmentManager().beginTransaction().replace(R.id.fragment_container, settings).commit();
        initiateActionBar();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0; i < permissions.length; i++) {
            if(requestCode == WRITE_EXTERNAL_STORAGE_REQUEST_CODE && grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission Granted
                    //calling the send mail method because we have the permission now
                    Utils.sendMail(this);
                } else if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Permission Denied
                    requestPermissionsMua(SettingsFragmentActivityBase.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
                } else {
                    // Permission Denied
                    showProtectedMethodAlertDialog();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked, so turnOnLock runs whenever request 9111 returns.
        if (requestCode == 9111) {
            // settings is null only if a result arrives before onCreateAfterContentView has run.
            if (this.settings != null)
                this.settings.turnOnLock();
        }
    }

    public void initiateActionBar(){
    }

    @Override
    protected int getContentId(){
        return R.layout.only_toolbar;
    }

    protected void showProtectedMethodAlertDialog(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(R.string.snackbar_dont_ask_again_send_logs)
                .setPositiveButton(R.string.settings_send_logs_give_permission, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // On versions below API 23 the button only closes the dialog.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivityForResult(intent, GO_TO_SETTINGS_REQUEST_CODE);
                        }
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        setDialog(alertDialog);
    }

}
