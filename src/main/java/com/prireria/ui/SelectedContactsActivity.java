/*
 * Lists the contacts passed in the launching intent and adds a floating button that opens contact
 * selection once READ_CONTACTS is granted. The base class calls initViews, initListeners,
 * setupToolbar and createSelectedContactsList in that order, so the FAB is found before its
 * listener is attached. On Android 6.0 and later, a missing permission triggers a runtime request.
 * Its result either proceeds or, when the user chose not to be asked again, shows a snackbar
 * linking to the app's system settings page.
 */
package com.prireria.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.prireria.R;
import com.prireria.ui.Adapters.ChooseContactRecyclerAdapter;

import java.util.ArrayList;

public class SelectedContactsActivity extends SelectedContactsActivityBase {
    private FloatingActionButton mFAB;
    private Toolbar mToolbar;

    /**
     * Request code matched in onRequestPermissionsResult; any other code is passed to the
     * superclass.
     */
    protected static final int REQUEST_CODE_ASK_PERMISSIONS = 1;
    protected static final int REQUEST_PERMISSION_SETTING = 2;

    @Override
    public void setupToolbar() {
        // The value 12 marks the setup flow, entered with "isFromMAin" set to 12, where the
        // toolbar shows no title and no up arrow.
        if (isNotFromMain == VALUE_IS_NOT_FROM_MAIN) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        } else {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setDisplayShowTitleEnabled(false);
                changeUpArrowColor(this);
            }
        }
    }

    @Override
    protected void initViews() {
        super.initViews();

        mFAB = (FloatingActionButton) findViewById(R.id.fabSelectedContactsActivity);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mFAB.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        mFAB.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The activity itself is the FAB's click listener, so clicks are told apart by view id.
        if(v.getId() == R.id.fabSelectedContactsActivity) { //add contact
            checkReadContactsPermission();
        }
    }

    protected void checkReadContactsPermission() {
        // Below API 23 permissions are granted at install time, so the request step is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissionsMua(SelectedContactsActivity.this, new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_CODE_ASK_PERMISSIONS);
                // Returns early; openNextActivity runs later from onRequestPermissionsResult if
                // the user grants the permission.
                return;
            }
        }

        openNextActivity();
    }



    @Override
    protected void createSelectedContactsList() {
        // getParcelableArrayListExtra returns null when the extra is missing. The same list is
        // passed as both list arguments of the adapter.
        ArrayList list = getIntent().getParcelableArrayListExtra(getString(R.string.select_contact_key));
        mContactsList.setLayoutManager(new LinearLayoutManager(this));

        mListAdapter = new ChooseContactRecyclerAdapter(this, list, list, true);
        mContactsList.setAdapter(mListAdapter);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // An empty result array comes back when the request is interrupted, and then
                // nothing happens.
                if(grantResults.length > 0) {
                    // Granted opens contact selection. Denied with no rationale due usually means
                    // "don't ask again" was chosen, so the snackbar offers the settings page.
                    // Denied with a rationale due does nothing, leaving the user free to tap the
                    // button again.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Permission Granted
                        openNextActivity();
                    } else if (!shouldShowRequestPermissionRationale(
                            android.Manifest.permission.READ_CONTACTS)) {
                        // Permission Denied
                        showRequestPermissionSnackbar();

                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions , grantResults );
        }
    }

    protected void showRequestPermissionSnackbar(){
        showSnackBarMessage( getString(R.string.permission_request_add_emergency_contact_activity), getString(R.string.setting_add_emergency_contact_activity), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {  //Go to app setting to manually give the permission
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The package URI points the settings screen at this app's own details
                        // page.
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
                    }
                },R.id.outer_layout);
    }



    @Override
    protected void createContactsList() {

    }
}
