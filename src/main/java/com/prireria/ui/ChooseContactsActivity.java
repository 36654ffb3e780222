package com.prireria.ui;

import android.database.Cursor;
import android.support.design.widget.FloatingActionButton;
import android.view.View;

import com.prireria.R;
import com.prireria.entities.ContactModel;
import com.prireria.ui.Adapters.ChooseContactRecyclerAdapter;

import java.util.ArrayList;

/**
 * Contact chooser: rows come straight from the phone's contacts cursor, and once the list is loaded
 * the floating button appears, which saves the choice and moves on.
 */
public class ChooseContactsActivity extends ChooseContactsActivityBase implements View.OnClickListener {

    @Override
    public void createResyclerAdapter(Cursor cursor, ArrayList<ContactModel> chosenContacts) {
        // onPostExecute of the base attaches this adapter to the list.
        mRecyclerAdapter = new ChooseContactRecyclerAdapter(this, cursor, chosenContacts, false);
    }

    @Override
    public void stopProgressBar() {
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void changeFabVisibility(boolean visible) {
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fabSelectedContactsActivity);
        fab.setVisibility(visible ? View.VISIBLE : View.GONE);
        fab.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fabSelectedContactsActivity) {
            openNextActivity();
        }
    }
}
