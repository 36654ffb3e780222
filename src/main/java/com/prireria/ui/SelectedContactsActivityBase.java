/*
 * Shows the contacts passed in the intent, lets the user confirm them and stores the adapter's
 * selected list as emergency contacts. onCreateAfterContentView reads the "isFromMAin" extra, then
 * runs initViews, initListeners, setupToolbar and createSelectedContactsList in that order;
 * subclasses override these hooks. The value 12 marks a guided setup: it shows a Next menu that
 * saves and moves to the emergency message screen, keeps this screen when opening contact
 * selection, and ignores Back. Any other value shows Save, which saves and closes.
 */
package com.prireria.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import com.prireria.R;
import com.prireria.logic.Utils;
import com.prireria.ui.Adapters.ChooseContactRecyclerAdapter;

import java.util.ArrayList;

public class SelectedContactsActivityBase extends ChooseContactsActivity {
    protected RecyclerView mContactsList;
    protected ChooseContactRecyclerAdapter mListAdapter;
    /**
     * Stays 0 when no extras exist, which means the normal, non-setup mode.
     */
    protected int isNotFromMain = 0 ;

    @Override
    protected void onCreateAfterContentView(){
        super.onCreateAfterContentView();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            isNotFromMain = extras.getInt(IS_NOT_FROM_MAIN, 0);
        }
        // initViews must run before createSelectedContactsList, which uses mContactsList.
        initViews();
        initListeners();
        setupToolbar();
        createSelectedContactsList();
    }

    @Override
    protected int getContentId(){
        return R.layout.activity_selected_contacts;
    }

    @Override
    public void setupToolbar(){

    }

    protected void initListeners() {
    }


    protected void createSelectedContactsList() {
        ArrayList list = getIntent().getParcelableArrayListExtra(getString(R.string.select_contact_key));
        mContactsList.setLayoutManager(new LinearLayoutManager(this));

        mListAdapter = new ChooseContactRecyclerAdapter(this, list, list, true);
        mContactsList.setAdapter(mListAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps items from being added twice if the menu is built again.
        menu.clear();
        if (isNotFromMain == VALUE_IS_NOT_FROM_MAIN) {
            getMenuInflater().inflate(R.menu.menu_with_next, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_with_save, menu);
        }
        return true;
    }

    protected void showSnackBar(){
        Snackbar.make(findViewById(R.id.outer_layout), R.string.selected_contacts_snackbar, Snackbar.LENGTH_LONG)
                .setActionTextColor(Color.WHITE)
                .show();
    }


    protected void onActionSave(){
        // At least one selected contact is required; otherwise a snackbar is shown and nothing is
        // saved.
        if(mListAdapter.getSelectedContactsCount() > 0) {
            saveChanges();
            finish();
        }else{
            showSnackBar();
        }
    }

    protected void onActionNext() {
        if (mListAdapter.getSelectedContactsCount() > 0) {
            saveChanges();
            openEmergencyMessageActivity();
        }else{
            showSnackBar();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                onActionSave();
                return true;
            case R.id.action_next:
                onActionNext();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    protected void openNextActivity() {
        Intent intent = new Intent(this, ChooseContactsActivity.class);
        // Passes the current selection under the same key this screen reads, along with the mode
        // flag, so the chooser runs in the same flow.
        intent.putParcelableArrayListExtra(getString(R.string.select_contact_key), mListAdapter.getSelectedList());
        intent.putExtra(IS_NOT_FROM_MAIN, isNotFromMain);
        startActivity(intent);
        // In setup mode this screen stays on the back stack; otherwise it closes.
        if (isNotFromMain != VALUE_IS_NOT_FROM_MAIN) {
            finish();
        }
    }

    protected void initViews(){
        mContactsList = (RecyclerView) findViewById(R.id.recyclerViewSelectedContactsActivity);
    }

    private void openEmergencyMessageActivity() {
        Intent intent = new Intent(this, EmergencyMessageActivity.class);
        // Always passes 12, so the next screen runs in setup mode.
        intent.putExtra(IS_NOT_FROM_MAIN, VALUE_IS_NOT_FROM_MAIN);
        startActivity(intent);
    }

    private void saveChanges() {
        // Replaces the list stored under "myEmergencyContacts" in _sharedData with the current
        // selection.
        Utils.storeListToSharedPrefs(_sharedData, mListAdapter.getSelectedList(), "myEmergencyContacts");
    }

    @Override
    public void onBackPressed() {
        // Back does nothing in setup mode, so the user leaves only through Next.
        if (isNotFromMain != VALUE_IS_NOT_FROM_MAIN) {
            super.onBackPressed();
        }
    }

}
