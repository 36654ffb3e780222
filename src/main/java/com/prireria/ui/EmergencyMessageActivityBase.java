/*
 * Edits the emergency message template and the add-location flag. onCreateAfterContentView reads
 * the "isFromMAin" extra, binds views through the overridable initViews and attaches the text and
 * checkbox listeners; only then does it load saved values, so loading also refreshes the character
 * count. The message is saved to shared preferences and the flag to DataStore only when the text
 * is non-empty and entirely Basic Latin. Saving happens from the done button or, when the extra is
 * 12, from the Next menu item, which continues to VoiceCallNumberActivity. Ticking the location
 * box by hand triggers a fine-location permission check whose outcome sets the box.
 */
package com.prireria.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.prireria.R;
import com.prireria.logic.Utils;
import com.prireria.logic.data.DataStore;
import com.prireria.ui.base.BaseActivity;

public class EmergencyMessageActivityBase extends BaseActivity implements TextWatcher, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private static final int REQUEST_CODE_ASK_PERMISSIONS = 1;
    protected static final int REQUEST_PERMISSION_SETTING = 2;

    protected EditText mMessageEditText;
    private TextView mCharactersCount;
    protected CheckBox mAddLocationCheckbox;
    protected Button mDoneButton;
    /**
     * Copy of the "isFromMAin" extra, 0 when absent; 12 adds the Next menu item, and the subclass
     * reads it too.
     */
    protected int isNotFromMain = 0;

    @Override
    protected int getContentId() {
        return R.layout.activity_emergency_message;
    }

    @Override
    protected void onCreateAfterContentView() {
        super.onCreateAfterContentView();
        Bundle extra = getIntent().getExtras();
        if (extra != null)
            isNotFromMain = extra.getInt(IS_NOT_FROM_MAIN, 0);
        setupToolbar();
        initViews();
        // Listeners go on before readSharedPreferences so its setText and setChecked pass through
        // them; the checkbox listener will not prompt then, since the box is not pressed.
        mMessageEditText.addTextChangedListener(this);
        mAddLocationCheckbox.setOnCheckedChangeListener(this);
        readSharedPreferences();
    }

    /**
     * Runs before any listener is attached; an override must call super before using
     * mMessageEditText or mAddLocationCheckbox.
     */
    protected void initViews() {
        mMessageEditText = (EditText) findViewById(R.id.emergency_message_edit_text);
        mCharactersCount = (TextView) findViewById(R.id.emergency_message_characters_count);
        mAddLocationCheckbox = (CheckBox) findViewById(R.id.emergency_message_add_location_checkbox);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // action_next can be selected only when this menu was inflated, that is, when the extra is
        // 12.
        if (isNotFromMain == VALUE_IS_NOT_FROM_MAIN)
            getMenuInflater().inflate(R.menu.menu_with_next, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_next) {
            // On success the template is saved first, and the next screen gets 12 whatever this
            // screen's flag is; this screen stays open.
            if (!mMessageEditText.getText().toString().isEmpty() && isAscii(mMessageEditText.getText().toString())) {
                putSharedPreferences();
                Intent intent = new Intent(this, VoiceCallNumberActivity.class);
                intent.putExtra(IS_NOT_FROM_MAIN, VALUE_IS_NOT_FROM_MAIN);
                startActivity(intent);
            } else {
                showTemplateAlertDialog();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true only if every char is in BASIC_LATIN (U+0000 to U+007F): "Help" passes, "Café"
     * fails on 'é'. Empty text returns true, so callers test emptiness separately; chars are
     * tested singly, so an emoji's surrogate pair fails too.
     */
    protected boolean isAscii(CharSequence text) {
        for (int i = 0; i < text.length(); i++) {
            Character.UnicodeBlock block = Character.UnicodeBlock.of(text.charAt(i));
            if (block != Character.UnicodeBlock.BASIC_LATIN)
                return false;
        }
        return true;
    }

    public void setEditTextMaxLength(int length) {
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(length);
        mMessageEditText.setFilters(filters);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after every edit, setText included, keeping the counter in step with the text.
        onCountLength(String.valueOf(s.length()));
    }

    protected void onCountLength(String charactersLength) {
        mCharactersCount.setText(getString(R.string.count_text_view_emergency_message_activity_90, charactersLength));
    }

    private void readSharedPreferences() {
        // With no template saved, the default is the field's current text, so the layout's text is
        // kept.
        mMessageEditText.setText(_sharedData.getString(getString(R.string.template_emergency_message_key), mMessageEditText.getText().toString()));
        mAddLocationCheckbox.setChecked(DataStore.getInstance().isAddLocation());
        onCountLength(String.valueOf(mMessageEditText.getText().toString().length()));
    }

    protected void putSharedPreferences() {
        // The location flag goes to DataStore and the message to shared preferences; apply()
        // writes in the background.
        DataStore.getInstance().setAddLocation(mAddLocationCheckbox.isChecked());
        _sharedData.edit().putString(getString(R.string.template_emergency_message_key), mMessageEditText.getText().toString()).apply();
    }

    @Override
    public void onClick(View v) {
        if (!mMessageEditText.getText().toString().isEmpty() && isAscii(mMessageEditText.getText().toString())) {
            putSharedPreferences();
            finish();
        } else {
            showTemplateAlertDialog();
        }
    }

    protected void showTemplateAlertDialog() {
        // Picks the text by re-testing isAscii: non-Basic-Latin text gets the non-ASCII message,
        // and anything else reaching here was empty; both dialogs share a title and a do-nothing
        // button listener.
        if (!isAscii(mMessageEditText.getText().toString())) {
            Utils.showAlertDialog(this, getString(R.string.template_emergency_message_cannot_be_empty_title), getString(R.string.template_emergency_message_cannot_contain_non_ascii_chars),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    }, getString(R.string.ok), false);
        } else {
            Utils.showAlertDialog(this, getString(R.string.template_emergency_message_cannot_be_empty_title), getString(R.string.template_emergency_message_cannot_be_empty),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    }, getString(R.string.ok), false);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        onCountLength(String.valueOf(mMessageEditText.getText().toString().length()));
        // isPressed separates a user tap from setChecked calls, so restoring saved state or
        // handling a permission result never prompts again.
        if (button.isPressed() && isChecked) {
            checkLocationPermissions(true);
        }
    }

    protected void checkLocationPermissions(boolean isPressed) {

        int hasReadPermission = PackageManager.PERMISSION_GRANTED;
        //check API version - for older android versions no need to ask for permission
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            hasReadPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            if (hasReadPermission != PackageManager.PERMISSION_GRANTED) {
                // The box is unchecked while the request is pending; onRequestPermissionsResult
                // ticks it on grant.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_ASK_PERMISSIONS);
                mAddLocationCheckbox.setChecked(false);
            } else {
                // onCheckedChanged always passes true, so calls from this class never take this
                // auto-tick branch.
                if (isNotFromMain == VALUE_IS_NOT_FROM_MAIN && !isPressed) {
                    mAddLocationCheckbox.setChecked(true);
                }
            }
        } else {
            if (isNotFromMain == VALUE_IS_NOT_FROM_MAIN && !isPressed) {
                mAddLocationCheckbox.setChecked(true);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // Only the first result is read because one permission is requested; an empty
                // array from an interrupted request changes nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mAddLocationCheckbox.setChecked(true);
                } else if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_DENIED) {

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        boolean showRationale = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);
                        if (!showRationale) {
                            // user also checked "never ask again" - direct to the app settings
                            showRequestPermissionSnackbar();
                            mAddLocationCheckbox.setChecked(false);
                        }
                    }
                    // Every denial leaves the box unchecked, whether or not the snackbar appeared.
                    mAddLocationCheckbox.setChecked(false);
                }
                break;
        }
    }

    protected void showRequestPermissionSnackbar() {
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

    /**
     * Required by TextWatcher; the counter needs only afterTextChanged.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }
}
