/*
 * Starting point for adding emergency contacts. On creation it reads the IS_NOT_FROM_MAIN extra
 * into isNotFromMain. If contacts are already saved it forwards them to SelectedContactsActivity
 * and closes itself. Otherwise checkReadContactsPermission either opens ChooseContactsActivity at
 * once or asks for READ_CONTACTS, and onRequestPermissionsResult then continues on a grant or,
 * after a refusal where no rationale should be shown, offers a snackbar leading to the app's
 * settings page. isNotFromMain is passed on to each started screen and decides whether this screen
 * finishes and how Back behaves.
 */
package com.prireria.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.prireria.R;
import com.prireria.entities.ContactModel;
import com.prireria.logic.Utils;
import com.prireria.ui.base.BaseActivity;

import java.util.ArrayList;

public class AddEmergencyContactActivityBase extends BaseActivity {

    //members data
    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;
    /**
     * Checked in onRequestPermissionsResult to pick out the READ_CONTACTS request.
     */
    protected static final int REQUEST_CODE_ASK_PERMISSIONS = 1;
    /**
     * Request code for returning from the app settings screen opened by the snackbar.
     */
    protected static final int REQUEST_PERMISSION_SETTING = 2;

    protected Toolbar mToolbar;

    /**
     * Stays 0 when the intent has no extras or no IS_NOT_FROM_MAIN value.
     */
    protected int isNotFromMain = 0;

    @Override
    protected void onCreateAfterContentView() {
        super.onCreateAfterContentView();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            isNotFromMain = extras.getInt(IS_NOT_FROM_MAIN, 0);
        }

        ArrayList<ContactModel> models = Utils.getEmergencyContacts(_sharedData, "myEmergencyContacts");
        // A null or empty list keeps the user here to add a first contact; any saved contact skips
        // straight to the selected-contacts screen.
        if (models != null && models.size() > 0) {
            Intent intent = new Intent(this, SelectedContactsActivity.class);
            intent.putExtra(IS_NOT_FROM_MAIN, isNotFromMain);
            // The saved contacts travel as a parcelable list under the key held in the
            // select_contact_key string, which the receiving screen must use too.
            intent.putParcelableArrayListExtra(getString(R.string.select_contact_key), models);

            startActivity(intent);
            // Finishing means Back from the selected-contacts screen does not land on this
            // redirect screen.
            finish();
        }
    }

    //method to check READ_CONTACT permission for API 23 and above
    //if permission granted then open choose contact activity
    //else ask user for this permission
    protected void checkReadContactsPermission() {
        // Below API 23 permissions are granted at install, so no runtime request is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(AddEmergencyContactActivityBase.this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissionsMua(AddEmergencyContactActivityBase.this,
                        new String[]{Manifest.permission.READ_CONTACTS},
                        REQUEST_CODE_ASK_PERMISSIONS);
            } else {
                openChooseContactsActivity();
            }
        } else {
            openChooseContactsActivity();
        }
    }

    //method to open Choose contact activity
    protected void openChooseContactsActivity() {
        Intent intent = new Intent(AddEmergencyContactActivityBase.this, ChooseContactsActivity.class);
        intent.putExtra(IS_NOT_FROM_MAIN, isNotFromMain);
        startActivity(intent);
        // Opened with VALUE_IS_NOT_FROM_MAIN this screen stays on the stack so Back returns to it;
        // any other value finishes it.
        if (isNotFromMain != VALUE_IS_NOT_FROM_MAIN)
            finish();
    }

    //method show snackbar with action to go to setting
    //if READ_CONTACT deny by user
    protected void showRequestPermissionSnackbar() {

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Go to application setting
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // A package-scheme URI with this app's package name points the settings intent at
                // this app's details page.
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
            }
        };

        // The snackbar text explains why contacts access is needed; its action opens settings
        // through the listener above.
        showSnackBarMessage(getString(R.string.permission_request_add_emergency_contact_activity), getString(R.string.setting_add_emergency_contact_activity),
                listener, R.id.layoutEmergencyContactActivity);
    }

    //Method to change Menu item icons color
    private void changeIconsColor() {

        changeIconColor(R.id.menu_voice_call_number);
        changeIconColor(R.id.menu_alert_contacts);
        changeIconColor(R.id.menu_template);
        changeIconColor(R.id.menu_settings);
        changeIconColor(R.id.menu_help);
    }

    private void changeIconColor(int id) {
        Drawable drawable = mNavigationView.getMenu().findItem(id).getIcon();
        if (drawable != null) {
            // mutate gives this drawable its own state, so the tint does not spread to other uses
            // of the same icon resource.
            drawable.mutate();
            drawable.setColorFilter(Color.parseColor("#F7F7F7"), PorterDuff.Mode.SRC_ATOP);
        }
    }

    //Override methods
    @Override
    public void onBackPressed() {
        // Opened with VALUE_IS_NOT_FROM_MAIN, Back just closes this screen instead of running the
        // default handling.
        if (isNotFromMain == VALUE_IS_NOT_FROM_MAIN) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    // Handle the result for requesting 'READ_CONTACTS' permission
    @TargetApi (Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // An empty result array means the request was interrupted; nothing happens then.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        openChooseContactsActivity();
                    } else {
                        // shouldShowRequestPermissionRationale is false once the user has chosen
                        // not to be asked again, so settings is the only path left; when it is
                        // true nothing is shown.
                        if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                            showRequestPermissionSnackbar();
                        }
                    }
                }
                break;
        }
    }


    @Override
    protected int getContentId() {
        // The drawer layout holding layoutEmergencyContactActivity, which the snackbar attaches
        // to.
        return R.layout.drawer_add_contact;
    }

    // method to setup toolbar
    @Override
    public void setupToolbar() {}
}
