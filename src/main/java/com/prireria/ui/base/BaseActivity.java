/*
 * Gives activities shared screen behaviour. It drops the window title and installs the layout's
 * toolbar as an action bar whose up arrow acts as back. It also shows long snackbars that can wrap
 * to three lines, and a claim dialog the user must answer with accept or decline.
 */
package com.prireria.ui.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.prireria.R;

public class BaseActivity extends AppCompatActivityBase {

    @Override
    protected void onCreateBeforeSuper() {
        // Window features must be requested before any content is added, which is why this runs in
        // the pre-super hook.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void setupToolbar() {
        // The current layout must already be set and must contain a view with id toolbar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            // The title is hidden, so only the up arrow and the toolbar's own content show.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            changeUpArrowColor(this);
        }
    }

    @Override
    protected void showSnackBarMessage(String message, String action,
                                       View.OnClickListener listener, int viewId) {
        Snackbar snack = Snackbar
                .make(findViewById(viewId), message,
                        Snackbar.LENGTH_LONG)
                .setAction(action, listener);

        TextView textView = (TextView) snack.getView().findViewById(R.id.snackbar_text);
        // Lets longer messages wrap to three lines before they are cut.
        textView.setMaxLines(3);
        snack.show();

    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation is treated as a back press, and returning true marks the event as handled.
        onBackPressed();
        return true;
    }

    @Override
    protected void ShowClaimDialog(final View.OnClickListener acceptClick,
                                   final View.OnClickListener rejectClick) {
        // The dialog is not cancelable, so back or an outside touch does not close it. Each button
        // calls its listener with a null view and then dismisses, so both listeners must be
        // non-null and must not use the view argument.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // set title and message
        builder.setTitle(getString(R.string.claim_popup_title)).setMessage(getString(R.string.claim_popup_body))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.softkey_accept),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                acceptClick.onClick(null);
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(getString(R.string.softkey_decline),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                rejectClick.onClick(null);
                                dialog.dismiss();
                            }
                        });

        // create alert dialog
        AlertDialog alertDialog = builder.create();

        // show it
        alertDialog.show();
    }

}
