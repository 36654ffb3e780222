/*
 * Sets a coloured Settings title on the toolbar and replaces the permission-result handling for
 * sending logs. A granted storage permission sends mail through Utils.sendMail, and a denial with
 * a rationale due asks again. A denial the user chose not to be asked about shows a snackbar whose
 * action opens the app's settings page, in place of the base class's dialog.
 */
package com.prireria.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.prireria.R;
import com.prireria.logic.Utils;

public class SettingsFragmentActivity extends SettingsFragmentActivityBase{

    @Override
    public void initiateActionBar(){
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            String title = getString(R.string.settings);
            // The span covers the whole title, from 0 to its length, so every character takes
            // toolbar_title_color.
            SpannableString spannableTitle = new SpannableString(title);
            spannableTitle.setSpan(
                    new ForegroundColorSpan(ContextCompat.getColor(this, R.color.toolbar_title_color)),
                    0,
                    title.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            getSupportActionBar().setTitle( spannableTitle );
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            // Runs only when an action bar exists, after the up button has been enabled.
            changeUpArrowColor(this);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // super is not called, so the base class's handling and its dialog never run for this
        // activity. The body runs once per requested permission; the storage request asks for one
        // permission, so it runs once and reads that result at index 0.
        for (int i = 0; i < permissions.length; i++) {
            if(requestCode == WRITE_EXTERNAL_STORAGE_REQUEST_CODE && grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission Granted
                    //calling the send mail method because we have the permission now
                    Utils.sendMail(this);
                } else if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Permission Denied
                    requestPermissionsMua(SettingsFragmentActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
                } else {
                    // Permission Denied
                    showSnackBarMessage( getString(R.string.snackbar_dont_ask_again_send_logs), getString(R.string.settings_send_logs_give_permission),new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {  //Go to app setting to manually give the permission
                            // The settings page is opened only on API 23 and later, where runtime
                            // permissions exist.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivityForResult(intent, GO_TO_SETTINGS_REQUEST_CODE);
                            }
                        }
                    },R.id.main_layout_settings);
                }
            }
        }
    }
}
