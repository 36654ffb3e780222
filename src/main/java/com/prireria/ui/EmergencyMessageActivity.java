/*
 * Concrete message screen that adds a done button and a settings snackbar to
 * EmergencyMessageActivityBase. The done button is hidden when the "isFromMAin" extra is 12, which
 * leaves the Next menu item as the way to save.
 */
package com.prireria.ui;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;

import com.prireria.R;

public class EmergencyMessageActivity extends EmergencyMessageActivityBase {

    @Override
    protected void showRequestPermissionSnackbar() {
        // The action opens this app's details page in system settings, where location permission
        // can be granted after "never ask again".
        showSnackBarMessage(getString(R.string.to_add_location_to_message_emergency_message_activity),
                getString(R.string.setting_add_emergency_contact_activity), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
                    }
                }, R.id.emergency_message_activity_layout);
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Called from super.onCreateAfterContentView, so the button is bound before the listener
        // below is set.
        mDoneButton = (Button) findViewById(R.id.emergency_message_done_button);
        if (isNotFromMain == VALUE_IS_NOT_FROM_MAIN) {
            mDoneButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreateAfterContentView() {
        super.onCreateAfterContentView();
        mDoneButton.setOnClickListener(this);
        mMessageEditText.getBackground().setColorFilter(ContextCompat.getColor(this, android.R.color.white), PorterDuff.Mode.SRC_IN);
    }
}
