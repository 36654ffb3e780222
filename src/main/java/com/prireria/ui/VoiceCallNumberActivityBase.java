/*
 * Lets the user enter a country code and phone number for emergency voice calls, behind a checkbox
 * that also asks for the CALL_PHONE permission. onCreateAfterContentView reads the launch extra,
 * sets up views and listeners, then loads saved values. The text watchers keep mCountryCode and
 * mPhoneNumber current and refresh the menu item, which exists only after onCreateOptionsMenu has
 * stored mMenu. When the extra is 12, the screen shows a skip link and a Done item; both mark
 * onboarding complete, start the next screen, clear the task and restart services. Otherwise Save
 * just stores the values and finishes.
 */
package com.prireria.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.prireria.R;
import com.prireria.logic.Utils;
import com.prireria.logic.data.DataStore;
import com.prireria.ui.base.BaseActivity;

public class VoiceCallNumberActivityBase extends BaseActivity implements View.OnClickListener {
    public static final String IS_MAIN_FROM_PIN_CODE_ACTIVITY = "isMainFromPinCodeActivity";
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 1;
    protected static final int REQUEST_PERMISSION_SETTING = 2;
    /**
     * Null until onCreateOptionsMenu runs, so changeSaveButtonVisibility does nothing before then.
     */
    private Menu mMenu;
    protected EditText mPhoneNumberEditText;
    protected String mPhoneNumber;
    private String mCountryCode;
    protected CheckBox checkBox;
    /**
     * Copied from the "isFromMAin" extra; 12 puts initViews, onCreateOptionsMenu and
     * changeSaveButtonVisibility into the skip/Done mode, and any other value (default 0) into the
     * Save mode.
     */
    protected int isNotFromMain = 0;
    protected TextView skipTextView;
    private EditText mCountryCodeEditText;
    private boolean makeEmergencyCalls;


    @Override
    protected void onCreateBeforeSetContent() {
        super.onCreateBeforeSetContent();
    }

    @Override
    protected int getContentId() {
        return R.layout.activity_voice_call_number;
    }

    @Override
    protected void onCreateAfterContentView() {
        super.onCreateAfterContentView();
        // Extras are null when the activity starts without any, so isNotFromMain stays 0 and the
        // screen uses Save mode.
        Bundle extras = getIntent().getExtras();

        if (extras != null)
            isNotFromMain = extras.getInt(IS_NOT_FROM_MAIN, 0);
        // initViews must run after the extra is read, because it sets the skip link from
        // isNotFromMain, and before initListeners, which needs the views it finds.
        initViews();
        initListeners();
        makeEmergencyCalls = _sharedData.getBoolean("makeEmergencyCall", true);
        // The box follows the saved flag; unchecking fires its listener, which disables the phone
        // field.
        checkBox.setChecked(makeEmergencyCalls);
        mCountryCode = getCountryCode();
        mPhoneNumber = _sharedData.getString("callWithSpeakerNumWithoutCountryCode", "");
        // Listeners are already attached, so these setText calls fire afterTextChanged, which
        // copies the same strings back into the fields; the menu refresh is skipped because mMenu
        // is still null here.
        mCountryCodeEditText.setText(mCountryCode);
        mPhoneNumberEditText.setText(mPhoneNumber);
        setupToolbar();
    }

    protected void initViews() {
        skipTextView = findViewById(R.id.skipTextView_VoiceCallNumberActivity);
        if (isNotFromMain == VALUE_IS_NOT_FROM_MAIN) {
            skipTextView.setOnClickListener(this);
            skipTextView.setVisibility(View.VISIBLE);
        } else {
            skipTextView.setVisibility(View.GONE);
        }
        mCountryCodeEditText = findViewById(R.id.voice_call_number_country_code);
        mPhoneNumberEditText = findViewById(R.id.voice_call_number_phone);
        checkBox = findViewById(R.id.check_box_voice_call_number_activity);
    }

    @Override
    public void setupToolbar() {

    }

    private void initListeners() {

        mCountryCodeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit updates the cached value that isValidInput reads, then re-checks
                // whether the menu action may be shown.
                mCountryCode = editable.toString();
                changeSaveButtonVisibility();
            }
        });
        mPhoneNumberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                mPhoneNumber = editable.toString();
                changeSaveButtonVisibility();
            }
        });
        // Unchecking clears the phone text, which empties mPhoneNumber through the watcher, and
        // disables the field. Checking only asks for the permission if it is not yet granted, and
        // a denial unchecks the box again in onRequestPermissionsResult.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                changeSaveButtonVisibility();
                if (isChecked) {
                    onCheckCallPermission();
                } else {
                    mPhoneNumberEditText.setText("");
                }
                mPhoneNumberEditText.setEnabled(isChecked);
            }
        });
    }

    /**
     * Same rule in both modes: with the box unchecked the action is always visible, so the user
     * can save with calls turned off; with it checked the action appears only when both code and
     * number are non-empty.
     */
    private void changeSaveButtonVisibility() {
        if (mMenu != null) {
            if (isNotFromMain == VALUE_IS_NOT_FROM_MAIN) {
                MenuItem done = mMenu.findItem(R.id.action_done);
                if (checkBox.isChecked()) {
                    done.setTitle(R.string.save_menu_voice_call_number_activity);
                    done.setVisible(isValidInput());
                } else if (!checkBox.isChecked()) {
                    done.setVisible(true);
                }
            } else {
                MenuItem save = mMenu.findItem(R.id.action_save);
                if (!checkBox.isChecked()) {
                    save.setVisible(true);
                } else {
                    save.setVisible(isValidInput());
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.mMenu = menu;
        // At inflation only isValidInput decides visibility; the checkbox state is first applied
        // on the next text or checkbox change.
        if (isNotFromMain == VALUE_IS_NOT_FROM_MAIN) {
            getMenuInflater().inflate(R.menu.menu_with_done, menu);
            MenuItem done = menu.findItem(R.id.action_done);
            if (!isValidInput()) {
                done.setVisible(false);
            }
        } else {
            getMenuInflater().inflate(R.menu.menu_with_save, menu);
            MenuItem save = menu.findItem(R.id.action_save);
            if (!isValidInput()) {
                save.setVisible(false);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                saveChanges();
                return true;
            case R.id.action_done:
                doneChanges();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    protected void doneChanges() {
        // The combined number is plain concatenation, so code "+1" and number "5550100" store
        // "+15550100". The two parts are also stored separately so onCreateAfterContentView and
        // getCountryCode can refill the fields.
        String callWithSpeaker = mCountryCodeEditText.getText().toString() + mPhoneNumberEditText.getText().toString();
        _sharedData.edit().putString("call.with.speaker.num", callWithSpeaker).apply();
        _sharedData.edit().putString("callWithSpeakerNumCountryCode", mCountryCodeEditText.getText().toString()).apply();
        _sharedData.edit().putString("callWithSpeakerNumWithoutCountryCode",
                mPhoneNumberEditText.getText().toString()).apply();
        _sharedData.edit().putBoolean("isOnBoardingCompleted", true).apply();
        _sharedData.edit().putBoolean("makeEmergencyCall", checkBox.isChecked()).apply();
        // The next screen is started first, then finishAffinity closes this activity and those
        // below it in the task, so Back cannot return to this flow.
        openNextActivity();
        finishAffinity();
        Utils.restartServices(this);
    }

    protected void saveChanges() {
        String callWithSpeaker = mCountryCodeEditText.getText().toString() + mPhoneNumberEditText.getText().toString();
        _sharedData.edit().putString("call.with.speaker.num", callWithSpeaker).apply();
        _sharedData.edit().putString("callWithSpeakerNumCountryCode", mCountryCodeEditText.getText().toString()).apply();
        _sharedData.edit().putString("callWithSpeakerNumWithoutCountryCode",
                mPhoneNumberEditText.getText().toString()).apply();
        _sharedData.edit().putBoolean("makeEmergencyCall", checkBox.isChecked()).apply();
        finish();
    }

    private void onSkip() {
        // Unchecking fires the checkbox listener, which clears the phone text and disables the
        // field before the false flag is stored.
        checkBox.setChecked(false);
        _sharedData.edit().putBoolean("makeEmergencyCall", checkBox.isChecked()).apply();
        _sharedData.edit().putBoolean("isOnBoardingCompleted", true).apply();
        openNextActivity();
        finishAffinity();
        Utils.restartServices(this);
    }

    public boolean isValidInput() {
        // True only when both cached strings are non-null and non-empty; a string of spaces counts
        // as input.
        return !(TextUtils.isEmpty(mCountryCode) || TextUtils.isEmpty(mPhoneNumber));
    }


    protected void onCheckCallPermission() {
        // Below API 23 the permission is granted at install, so nothing is requested. If it is
        // already granted, nothing happens either and the box stays checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissionsMua(this, new String[]{android.Manifest.permission.CALL_PHONE},
                        REQUEST_CODE_ASK_PERMISSIONS);
                return;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // setChecked(true) fires the listener only if the box was not already checked.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkBox.setChecked(true);
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // After a denial, a false rationale result means the system dialog will not be
                    // shown again, so the snackbar points the user to the app's settings page
                    // instead.
                    if (!shouldShowRequestPermissionRationale(android.Manifest.permission.CALL_PHONE)) {
                        showRequestPermissionSnackbar();
                    }
                    // commit writes synchronously, so the disabled flag is stored before
                    // setChecked(false) triggers the listener that clears the number.
                    _sharedData.edit().putBoolean("makeEmergencyCall", false).commit();
                    checkBox.setChecked(false);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    protected void showRequestPermissionSnackbar() {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.layoutVoiceCallNumber),
                R.string.snack_bar_voice_call_number_activity, Snackbar.LENGTH_LONG)
                .setAction(getText(R.string.setting_voice_call_number_activity), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // A "package" URI with this app's package name selects its details page in
                        // system settings.
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
                    }
                }).setActionTextColor(Color.WHITE);

        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        // Lets the snackbar message wrap to three lines instead of being cut off.
        textView.setMaxLines(3);
        snackbar.show();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.skipTextView_VoiceCallNumberActivity) {
            onSkip();
        }
    }

    protected String getCountryCode() {
        // Falls back to the country code from string resources when none has been saved.
        return _sharedData.getString("callWithSpeakerNumCountryCode", getString(R.string.voice_call_number_country_code));
    }

    private void openNextActivity() {
        Intent intentNext;
        // Consumer users go to BusinessAccountScreenActivity with "isFromMAin" set to 12; all
        // other users go to MainActivity with no extras.
        if (DataStore.getInstance().isConsumerUser()) {
            intentNext = new Intent(this, BusinessAccountScreenActivity.class);
            intentNext.putExtra(IS_NOT_FROM_MAIN, VALUE_IS_NOT_FROM_MAIN);
        } else {
            intentNext = new Intent(this, MainActivity.class);
        }
        startActivity(intentNext);
    }

}
