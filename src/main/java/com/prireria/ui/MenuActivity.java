/*
 * Routing screen with an empty layout that always finishes after handing off. Un-activated users
 * go to the intro, and users with completed onboarding go through
 * checkIfNeedToGoToPermissionsScreen. Anyone else goes to contact setup if they are a consumer
 * user, or to the voice-call number screen otherwise.
 */
package com.prireria.ui;

import android.content.Intent;

import com.prireria.R;
import com.prireria.logic.data.DataStore;
import com.prireria.ui.base.BaseActivity;

public class MenuActivity extends BaseActivity {

    @Override
    protected void onCreateAfterContentView() {
        super.onCreateAfterContentView();

        if(!checkIsLoggedIn()) {
            startActivity(new Intent(this, IntroActivity.class));
        } else if (_sharedData.getBoolean("isOnBoardingCompleted", false)) {
            onBoardingCompleted();
        } else {

            if (DataStore.getInstance().isConsumerUser()) {
                Intent intent = new Intent(this, AddEmergencyContactActivity.class);
                // Both setup screens receive 12 under the "isFromMAin" key.
                intent.putExtra(IS_NOT_FROM_MAIN, VALUE_IS_NOT_FROM_MAIN);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, VoiceCallNumberActivity.class);
                intent.putExtra(IS_NOT_FROM_MAIN, VALUE_IS_NOT_FROM_MAIN);
                startActivity(intent);
            }

        }

        // Runs on every branch, so this screen never stays on the back stack.
        finish();
    }

    private boolean checkIsLoggedIn() {
        return DataStore.getInstance().isUserActivated();
    }

    private void onBoardingCompleted() {

        startNextActivity();
    }


    public void startNextActivity() {

        checkIfNeedToGoToPermissionsScreen();
    }




    @Override
    protected int getContentId() {
        return R.layout.splash_layout_empty;
    }



}
