/*
 * Shows the service cost taken from the app settings and, when the reactivate button is pressed,
 * sends an activation request with this screen as its callback. A result of 0 clears the
 * Need_Activate flag and opens MainActivity. Any other result, or a network failure, shows an
 * error dialog.
 */
package com.prireria;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.prireria.logic.application.SEAApplication;
import com.prireria.logic.network.ITMRequest;
import com.prireria.logic.network.TMNetworkManager;
import com.prireria.logic.network.TMRequest;
import com.prireria.ui.MainActivity;
import com.prireria.ui.base.BaseActivity;

public class ReactivateActivityBase extends BaseActivity implements View.OnClickListener, ITMRequest {

    protected Button reactivateButton;
    protected TextView _descriptionTextview;

    @Override
    protected void onCreateAfterContentView() {
        super.onCreateAfterContentView();
        reactivateButton = (Button) findViewById(R.id.reactivateButton_ReactivateActivity);
        _descriptionTextview = (TextView) findViewById(R.id.text_description);

        // The cost string is inserted through String.format, so the description resource must hold
        // a matching placeholder.
        String cost = ((SEAApplication)getApplication()).getSettings().getSetting("service.cost");
        _descriptionTextview.setText(String.format(getString(R.string.description1_reactivate_activity),
                cost));
        reactivateButton.setOnClickListener(this);

        setupToolbar();
    }

    @Override
    protected int getContentId() {
        return R.layout.activity_reactivate;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.reactivateButton_ReactivateActivity) {
            // The progress indicator starts right after the request is sent, and both onSuccess
            // and onFailure stop it.
            TMNetworkManager.getInstance().activateUserRequest(this, this);
            onStartProgress();
        }
    }

    @Override
    public void onSuccess(TMRequest request) {
        onStopProgress();

        // 0 counts as success; every other integer is treated as a refused activation.
        if (((Integer) request.getResult()) == 0) {
            SEAApplication.getInstance().getSharedData().edit()
                    .putBoolean("Need_Activate", false).commit();
            startActivity(new Intent(this,MainActivity.class));
            // finish removes this screen, so Back from MainActivity does not return to it.
            finish();
        } else {
            showAlertDialog(getString(R.string.error), getString(R.string.reactivate_event_popup_msg));
        }
    }

    @Override
    public void onFailure(TMRequest request) {
        onStopProgress();
        showAlertDialog(getString(R.string.error), getString(R.string.sign_in_no_connection_error));
    }

}
