/*
 * Lets the user pick emergency contacts from the device's phone numbers. onCreateAfterContentView
 * binds the list and, once the contacts permission is granted, starts CreateContactListAsyncTask,
 * which queries phone data rows in the background and hands the cursor and previously chosen
 * contacts to createResyclerAdapter. onPostExecute then attaches mRecyclerAdapter, re-applies the
 * search text and calls the progress and FAB hooks. The search box filters the same adapter as the
 * user types. openNextActivity saves the selection and moves to SelectedContactsActivity, or to
 * AddEmergencyContactActivity when nothing is chosen. Since the hooks are empty here,
 * mRecyclerAdapter stays null unless createResyclerAdapter is overridden.
 */
package com.prireria.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;

import com.prireria.R;
import com.prireria.entities.ContactModel;
import com.prireria.logic.Utils;
import com.prireria.ui.Adapters.ChooseContactRecyclerAdapter;
import com.prireria.ui.base.BaseActivity;

import java.util.ArrayList;

public class ChooseContactsActivityBase extends BaseActivity {

    protected ProgressBar mProgressBar;
    protected ChooseContactRecyclerAdapter mRecyclerAdapter;
    protected SearchView mSearchView;
    /**
     * Copy of the "isFromMAin" intent extra, 0 when absent; it is forwarded to the next screen,
     * and 12 keeps this one alive after a selection.
     */
    private int isNotFromMain = 0;

    private static final int REQUEST_CODE_ASK_PERMISSIONS = 1;
    protected MenuItem mMyActionMenuItem;

    protected RecyclerView mRecyclerView;
    private ArrayList<ContactModel> mContactList;

    @Override
    protected int getContentId() {
        return R.layout.activity_choose_contacts;
    }

    @Override
    protected void onCreateAfterContentView() {
        super.onCreateAfterContentView();
        Bundle extra = getIntent().getExtras();
        // Extras are null when the activity is started without any, which leaves the default of 0.
        if (extra != null)
            isNotFromMain = extra.getInt(IS_NOT_FROM_MAIN, 0);
        setupToolbar();
        mContactList = new ArrayList<>();
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerViewSelectedContactsActivity);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // The list arrives asynchronously, once the contacts permission is granted, so
        // mRecyclerAdapter is still null right after this call.
        checkReadContactsPermission();

    }

    protected void setFocus() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.choose_contacts_activity_menu, menu);
        mMyActionMenuItem = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) mMyActionMenuItem.getActionView();
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Filtering already ran in onQueryTextChange, so submit only collapses the search
                // view; returning false keeps the default submit handling.
                if (!mSearchView.isIconified()) {
                    mSearchView.setIconified(true);
                }
                mMyActionMenuItem.collapseActionView();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // filter the contact list by the user input
                if (mRecyclerAdapter != null)
                    mRecyclerAdapter.getFilter().filter(newText);
                return false;
            }
        });
        return true;
    }

    protected void openNextActivity() {
        // Requires mRecyclerAdapter to exist; the selection is both persisted under
        // "myEmergencyContacts" and passed in the intent.
        if (mRecyclerAdapter.getSelectedContactsCount() > 0) {
            Utils.storeListToSharedPrefs(_sharedData, mRecyclerAdapter.getSelectedList(), "myEmergencyContacts");
            Intent intent = new Intent(this, SelectedContactsActivity.class);
            intent.putParcelableArrayListExtra(getString(R.string.select_contact_key), mRecyclerAdapter.getSelectedList());
            intent.putExtra(IS_NOT_FROM_MAIN, isNotFromMain);
            startActivity(intent);
            // With the flag at 12 this screen stays on the back stack; otherwise it is closed.
            if (isNotFromMain != VALUE_IS_NOT_FROM_MAIN)
                finish();
        } else {
            Intent intent = new Intent(this, AddEmergencyContactActivity.class);
            intent.putExtra(IS_NOT_FROM_MAIN, isNotFromMain);
            startActivity(intent);
            finish();
        }
    }

    //request permissions
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // An empty grantResults array means the request was interrupted; only an explicit
                // grant loads the list.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    createContactsList();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    //request permissions
    private void checkReadContactsPermission() {
        int hasReadContactsPermission = PackageManager.PERMISSION_GRANTED;
        //check API version - for older android versions no need to ask for permission
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasReadContactsPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
            if (hasReadContactsPermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissionsMua(this, new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_CODE_ASK_PERMISSIONS);
                return;
            }
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                createContactsList();
            }
        });
        thread.start();
    }

    protected void createContactsList() {

        new CreateContactListAsyncTask().execute();
    }

    public void createResyclerAdapter(ArrayList<ContactModel> contacts, ArrayList<ContactModel> selectedContacts) {

    }

    /**
     * Receives the open phone-data cursor and the contacts from the intent extra, which are null
     * when that extra is absent; whatever it assigns to mRecyclerAdapter is what onPostExecute
     * attaches.
     */
    public void createResyclerAdapter(Cursor cursor, ArrayList<ContactModel> chosenContacts) {

    }


    //call async task to create contact list
    public class CreateContactListAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            ContentResolver contentResolver = getContentResolver();

            // Filtering data rows to the phone MIME type gives one row per number, so a contact
            // with two numbers yields two rows, kept adjacent by sorting on display name then
            // phone type.
            String selection = ContactsContract.Data.MIMETYPE + " = ? ";
            String[] selectionArgsPhones = new String[]{
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};
            final Cursor cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, null, selection, selectionArgsPhones, ContactsContract.Data.DISPLAY_NAME + ", " + ContactsContract.CommonDataKinds.Phone.TYPE);
            final ArrayList<ContactModel> chosenContacts;
            // Uses the key that openNextActivity writes into its outgoing intent; null when the
            // starting intent lacks it.
            chosenContacts = getIntent().getParcelableArrayListExtra(getString(R.string.select_contact_key));

            // Adapter creation touches views, so it is posted to the main thread; because it is
            // posted before doInBackground returns, it is queued ahead of onPostExecute, which
            // reads the adapter it sets.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    createResyclerAdapter(cursor, chosenContacts);
                }
            });

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mRecyclerView.setAdapter(mRecyclerAdapter);
            // Re-applies any query typed while loading to the newly attached adapter.
            if (mRecyclerAdapter != null && mSearchView != null && mSearchView.getQuery().length() > 0)
                mRecyclerAdapter.getFilter().filter(mSearchView.getQuery());

            stopProgressBar();
            changeFabVisibility(true);
        }
    }

    public void changeFabVisibility(boolean visible) {
    }

    public void stopProgressBar() {

    }
}
