/*
 * Drives the permission screen shown before the main screen. On creation it reads once from
 * DataStore whether the user is activated and caches the answer. That flag picks the title and
 * explanation text and decides which permissions the button requests: SEND_SMS alone for consumer
 * users, SEND_SMS plus fine location for other activated users, or five permissions for
 * un-activated users. The results arrive in onRequestPermissionsResult, which moves on, asks
 * again, or shows a snack bar that opens the app's settings page when no rationale is offered.
 * Returning from settings lands in onActivityResult, which rechecks the permissions and asks again
 * if needed.
 */
package com.prireria.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.prireria.R;
import com.prireria.logic.data.DataStore;
import com.prireria.logic.logger.Log;
import com.prireria.ui.base.BaseActivity;

public class GetStartedActivityBase extends BaseActivity implements View.OnClickListener {

    /**
     * The two settings codes come back through onActivityResult and the two permission codes
     * through onRequestPermissionsResult. Within each pair the values must differ, or the dispatch
     * branches would be mixed up.
     */
    protected static final int GO_TO_SETTINGS_REQUEST_CODE = 10;
    private static final int GENERAL_PERMISSIONS_REQUEST_CODE = 1;
    protected static final int GO_TO_SETTINGS_LOCATION_AND_SMS_REQUEST_CODE = 12;
    private static final int SMS_PERMISSION_REQUEST_CODE = 2;
    protected static final String TAG = "GetStartedActivityBase";

    private Button mGiveAccessBtn;
    /**
     * This is a cached copy. checkPermissions and setTextUiElements read only this copy, so a
     * later change in DataStore is not seen until the activity is created again.
     */
    private boolean mIsUserActivated;
    /**
     * Its text is replaced with a "don't ask again" explanation once the system stops offering a
     * rationale for a denied permission.
     */
    protected TextView mGetStartedExplain;
    private TextView mGetStartedTitle;

    /**
     * initViews must run before initListeners and setTextUiElements, because both use the views it
     * finds. The activation flag must also be read before setTextUiElements uses it.
     */
    @Override
    protected void onCreateAfterContentView() {

        Log.d(TAG, "onCreateAfterContentView");

        super.onCreateAfterContentView();
        initViews();
        initListeners();

        mIsUserActivated = DataStore.getInstance().isUserActivated();

        setTextUiElements();
        setupToolbar();
    }

    @Override
    protected int getContentId() {
        return R.layout.activity_get_started;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode and data are never inspected. The real permission state is rechecked instead,
        // so it makes no difference how the user left the settings screen.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GO_TO_SETTINGS_REQUEST_CODE) {
            Log.d(TAG, "onActivityResult  requestCode == GO_TO_SETTINGS_REQUEST_CODE");
            doOnActivityResultSmsPermission();
        }
        if (requestCode == GO_TO_SETTINGS_LOCATION_AND_SMS_REQUEST_CODE) {
            Log.d(TAG, "onActivityResult  requestCode == GO_TO_SETTINGS_LOCATION_AND_SMS_REQUEST_CODE");
            doOnActivityResultSmsLocationPermission();
        }
    }

    /**
     * Runtime permissions exist only from M onward, so on older devices nothing happens and the
     * screen stays. If SEND_SMS is granted, MainActivity starts and this screen finishes.
     * Otherwise the permission is requested again under SMS_PERMISSION_REQUEST_CODE.
     */
    private void doOnActivityResultSmsPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermissionMua(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            } else {
                requestPermissionsMua(this, new String[]{Manifest.permission.SEND_SMS}, SMS_PERMISSION_REQUEST_CODE);
            }
        }
    }

    /**
     * Both permissions must be granted before moving on. Otherwise both are requested again under
     * SMS_PERMISSION_REQUEST_CODE, so the answer goes through the SMS branch of
     * onRequestPermissionsResult. That branch then picks consumer or non-consumer handling from
     * DataStore.
     */
    private void doOnActivityResultSmsLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermissionMua(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermissionMua(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            } else {
                requestPermissionsMua(this, new String[]{Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION}, SMS_PERMISSION_REQUEST_CODE);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Each request code routes to its own handler, and unknown codes are ignored.
        switch (requestCode) {
            case GENERAL_PERMISSIONS_REQUEST_CODE:
                Log.d(TAG, "onRequestPermissionsResult  requestCode == GENERAL_PERMISSIONS_REQUEST_CODE");

                if (grantResults.length > 0) {      // If request is cancelled, the result arrays are empty.
                    doOnPermissionsResultGeneral(grantResults);
                }
                break;

            case SMS_PERMISSION_REQUEST_CODE:
                Log.d(TAG, "onRequestPermissionsResult  requestCode == SMS_PERMISSION_REQUEST_CODE");

                if (grantResults.length > 0) {      // If request is cancelled, the result arrays are empty.
                    // Consumer users were asked only for SEND_SMS, so their handler reads only
                    // grantResults[0]. Other users were asked for SMS plus location, so every
                    // entry must be granted.
                    if (DataStore.getInstance().isConsumerUser()) {
                        doOnPermissionsResultSMSConsumerUser(grantResults);
                    } else {
                        doOnPermissionsResultSMSAndLocationCDRUser(grantResults);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Example: grantResults is {GRANTED, DENIED}, so allPermissionsGranted returns false. If the
     * system would still show a rationale for either permission, the pair is requested again. When
     * both rationale checks return false, the explanation text is replaced and the settings snack
     * bar is shown.
     */
    private void doOnPermissionsResultSMSAndLocationCDRUser(int[] grantResults) {
        if (allPermissionsGranted(grantResults)) {
            // permission was granted
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            // permission denied

            // Should we show an explanation?
            boolean shouldShowSMSRequestPermissionRationale = shouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS);
            boolean shouldShowLocationRequestPermissionRationale = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);

            if (shouldShowSMSRequestPermissionRationale || shouldShowLocationRequestPermissionRationale) {
                requestPermissionsMua(this, new String[]{Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION}, SMS_PERMISSION_REQUEST_CODE);
            } else {
                mGetStartedExplain.setText(getString(R.string.dont_ask_again_sms_and_location_explanation));
                showSmsAndLocationPermissionSnackBar();
            }

        }
    }

    /**
     * Only index 0 is read, which relies on SEND_SMS being the only entry in the consumer request.
     */
    private void doOnPermissionsResultSMSConsumerUser(int[] grantResults) {
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // permission was granted
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            // permission denied

            // Should we show an explanation?
            if (shouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS)) {
                requestPermissionsMua(this, new String[]{Manifest.permission.SEND_SMS}, SMS_PERMISSION_REQUEST_CODE);
            } else {
                mGetStartedExplain.setText(getString(R.string.dont_ask_again_explanation));
                showSmsPermissionSnackBar();
            }

        }
    }

    /**
     * Activated users get MainActivity without this screen finishing. Un-activated users always
     * get the phone number screen, but this screen finishes only when every permission was
     * granted. Example: {GRANTED, GRANTED, DENIED} starts AddUsersPhoneNumberActivity and leaves
     * this screen on the back stack.
     */
    private void doOnPermissionsResultGeneral(int[] grantResults) {

        DataStore.getInstance().isUserActivated();
        if (DataStore.getInstance().isUserActivated()) {
            // User is activated - start next activity

            startActivity(new Intent(this, MainActivity.class));
        } else {
            // User is un-activated - start the phone number screen

            startActivity(new Intent(this, AddUsersPhoneNumberActivity.class));

            if (allPermissionsGranted(grantResults)) {
                // permissions granted continue to next step
                finish();
            }
        }
    }

    @NonNull
    private Boolean allPermissionsGranted(int[] grantResults) {
        boolean permissionsGranted = true;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                permissionsGranted = false;
            }
        }
        return permissionsGranted;
    }

    /**
     * The action opens the system app-details settings page for this package. Coming back triggers
     * onActivityResult with GO_TO_SETTINGS_REQUEST_CODE, which rechecks only SEND_SMS. Below M the
     * action does nothing.
     */
    protected void showSmsPermissionSnackBar() {
        Log.d(TAG, "showSmsPermissionSnackBar");

        showSnackBarMessage(getString(R.string.snackbar_dont_ask_again_explanation), getString(R.string.settings_get_started_give_permission), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivityForResult(intent, GO_TO_SETTINGS_REQUEST_CODE);
                }
            }
        }, R.id.activity_get_started);
    }

    /**
     * Same as the SMS snack bar, except that it returns with the location-and-SMS code, so the
     * later recheck covers both permissions.
     */
    protected void showSmsAndLocationPermissionSnackBar() {
        Log.d(TAG, "showSmsAndLocationPermissionSnackBar");

        showSnackBarMessage(getString(R.string.snackbar_dont_ask_again_sms_and_location_explanation), getString(R.string.settings_get_started_give_permission), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivityForResult(intent, GO_TO_SETTINGS_LOCATION_AND_SMS_REQUEST_CODE);
                }
            }
        }, R.id.activity_get_started);
    }

    private void initViews() {
        mGiveAccessBtn = (Button) findViewById(R.id.give_access_btn);
        mGetStartedTitle = (TextView) findViewById(R.id.get_started_title);
        mGetStartedExplain = (TextView) findViewById(R.id.get_started_explain);
    }

    private void initListeners() {
        mGiveAccessBtn.setOnClickListener(this);
    }

    private void setTextUiElements() {

        // Activated users see the give-access wording. Un-activated users see the get-started
        // wording.
        if (mIsUserActivated) {
            mGetStartedTitle.setText(getString(R.string.give_access_title));
            mGetStartedExplain.setText(getString(R.string.give_access_explanation));
        } else {
            mGetStartedTitle.setText(getString(R.string.get_started_title));
            mGetStartedExplain.setText(getString(R.string.get_started_give_permission_explanation));
        }
    }


    @Override
    public void onClick(View view) {

        int id = view.getId();
        switch (id) {
            // Only the give-access button is handled; clicks from any other view are ignored.
            case R.id.give_access_btn:

                checkPermissions();
                break;
        }
    }

    /**
     * The candidate list is filtered through permissionsToAsk. A null or empty result skips the
     * dialog and goes straight to the next screen. The request code chosen here decides which
     * handler later receives the answer.
     */
    protected void checkPermissions() {

        if (mIsUserActivated) {
            Log.d(TAG, "checkPermissions  mIsUserActivated == true");

            String[] permissions;
            if (DataStore.getInstance().isConsumerUser()) {
                permissions = permissionsToAsk(this,
                        new String[]{
                                Manifest.permission.SEND_SMS
                        }
                );
            } else {
                permissions = permissionsToAsk(this,
                        new String[]{
                                Manifest.permission.SEND_SMS,
                                Manifest.permission.ACCESS_FINE_LOCATION
                        }
                );

            }

            // permissionsToAsk may return null, check it before reading the length
            if (permissions != null && permissions.length > 0) {
                // SMS_PERMISSION_REQUEST_CODE routes the answer to the SMS or SMS-and-location
                // handlers.
                requestPermissionsMua(this, permissions, SMS_PERMISSION_REQUEST_CODE);
            } else {
                // Unlike the permission-result paths, this one does not finish the current screen.
                startActivity(new Intent(this, MainActivity.class));
            }
        } else {
            Log.d(TAG, "checkPermissions  mIsUserActivated == false");


            String[] permissions = permissionsToAsk(this,
                    new String[]{
                            Manifest.permission.SEND_SMS,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.CALL_PHONE,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.READ_CONTACTS

                    }
            );

            // permissionsToAsk may return null, check it before reading the length
            if (permissions != null && permissions.length > 0) {
                // GENERAL_PERMISSIONS_REQUEST_CODE routes the answer to
                // doOnPermissionsResultGeneral.
                requestPermissionsMua(this, permissions, GENERAL_PERMISSIONS_REQUEST_CODE);
            } else {

                // This path also leaves the screen open, with no finish call.
                startActivity(new Intent(this, AddUsersPhoneNumberActivity.class));
            }

        }
    }
}
