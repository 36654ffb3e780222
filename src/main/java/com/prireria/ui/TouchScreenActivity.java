/*
 * Supplies the snackbar prompts for a touch-screen activity and the layout those snackbars attach
 * to. When a hold cannot start for lack of contacts, each prompt's action opens the matching
 * contact-setup screen.
 */
package com.prireria.ui;

import android.content.Intent;
import android.view.View;

import com.prireria.R;

public abstract class TouchScreenActivity extends TouchScreenActivityBase {

    /**
     * Should be overrided, if activity extend base activity directly.
     */
    @Override
    protected void showSnackBarEmergency() {
        // The action opens the emergency contact screen. After the user returns, onResume in the
        // base reloads the contact list, so the next press passes the check.
        showSnackBarMessage(getString(R.string.no_contacts), getString(R.string.add_contacts), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(TouchScreenActivity.this, AddEmergencyContactActivityBase.class));
            }
        }, R.id.coordinator_layout);
    }

    /**
     * Should be overrided, if activity extend base activity directly.
     */
    @Override
    protected void showSnackBarVoiceCall() {
        showSnackBarMessage(getString(R.string.no_voice_contact_base_activity), getString(R.string.add_contacts), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(TouchScreenActivity.this, VoiceCallNumberActivity.class));
            }
        }, R.id.coordinator_layout);
    }

    @Override
    protected int getCoordinatorLayout() {
        // Overrides the base default of -1, so the network-error snackbar shown from keyDownEvent
        // also attaches to coordinator_layout.
        return R.id.coordinator_layout;
    }
}
