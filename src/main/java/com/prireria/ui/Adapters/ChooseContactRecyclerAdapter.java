/*
 * Shows phone contacts as checkable rows in a RecyclerView and tracks which ones the user picks,
 * up to CONTACTS_CHOSEN_LIMIT. Rows come either from an in-memory list or, when mContactsList is
 * null, from a contacts cursor read row by row through getContactModer. ValueFilter narrows the
 * rows in one of two ways. In list mode it filters mNonFilteredContactsList by name and
 * publishResults swaps in mContactsList. In cursor mode it runs a new content-provider query into
 * _searchCursor and leaves mContactsList null, so getItemCount and onBindViewHolder read from that
 * cursor. Toggling a row updates mChosenContactsList, which bound rows check to restore their
 * state, and optional focus handling reports the focused row's check state through
 * ItemFocusedCallBack.
 */
package com.prireria.ui.Adapters;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.prireria.R;
import com.prireria.entities.ContactModel;
import com.prireria.logic.Utils;

import java.util.ArrayList;
import java.util.Collections;

public class ChooseContactRecyclerAdapter extends RecyclerView.Adapter<ChooseContactRecyclerAdapter.ViewHolder> implements Filterable {
    public static final int CONTACTS_CHOSEN_LIMIT = 10;
    /**
     * Created lazily by getFilter and reused for every search.
     */
    ValueFilter valueFilter;
    private Cursor _contactCursor = null;
    /**
     * Holds the latest cursor-mode search. While it is open it replaces _contactCursor for
     * counting and binding, and ValueFilter closes it before each replacement.
     */
    private Cursor _searchCursor = null;
    /**
     * A private copy of the caller's chosen list, so toggling rows never changes the list passed
     * in; it is re-sorted after each change.
     */
    private ArrayList<ContactModel> mChosenContactsList;
    private ArrayList<ContactModel> mContactsList;
    // track original contacts. Used for searching
    private ArrayList<ContactModel> mNonFilteredContactsList;
    private Context mContext;
    private boolean mIsDefaultChecked;
    private Utils utils;
    /**
     * While set through setIsSearching, binding does not move focus to row 0.
     */
    private boolean _isSearching;
    /**
     * Set only by the boolean constructors; when true, binding row 0 outside a search makes it
     * focusable and requests focus.
     */
    private boolean mRequestFocused;

    private ItemFocusedCallBack itemFocusedCallBack;

    /**
     * Cursor mode: mContactsList stays null so every row is read from the cursor. Focus reporting
     * goes through the callback, and mRequestFocused stays false.
     */
    public ChooseContactRecyclerAdapter(Context context, Cursor contactCursor,
                                        ArrayList<ContactModel> chosenList, boolean isDefaultChecked,
                                        ItemFocusedCallBack itemFocusedCallBack) {
        mContext = context;
        mContactsList = null; // We're going to use cursor.
        mNonFilteredContactsList = null;
        utils = new Utils();
        if (chosenList == null)
            mChosenContactsList = new ArrayList<ContactModel>();
        else {
            mChosenContactsList = new ArrayList<ContactModel>(chosenList);
        }
        mIsDefaultChecked = isDefaultChecked;
        this.itemFocusedCallBack = itemFocusedCallBack;
        _isSearching = false;
        _contactCursor = contactCursor;
    }

    /**
     * Cursor mode without a callback; focus on the first row is controlled by requestFscused
     * instead.
     */
    public ChooseContactRecyclerAdapter(Context context, Cursor contactCursor,
                                        ArrayList<ContactModel> chosenList, boolean isDefaultChecked,
                                        boolean requestFocused) {
        mContext = context;
        mContactsList = null; // We're going to use cursor.
        mNonFilteredContactsList = null;
        _contactCursor = contactCursor;
        utils = new Utils();
        if (chosenList == null)
            mChosenContactsList = new ArrayList<ContactModel>();
        else {
            mChosenContactsList = new ArrayList<ContactModel>(chosenList);
        }
        mIsDefaultChecked = isDefaultChecked;
        _isSearching = false;
        mRequestFocused = requestFocused;
    }

    /**
     * List mode: the same list object serves as both the shown rows and the unfiltered source for
     * searches, so a filter result replaces only mContactsList.
     */
    public ChooseContactRecyclerAdapter(Context context, ArrayList<ContactModel> contactsList,
                                        ArrayList<ContactModel> chosenList, boolean isDefaultChecked,
                                        ItemFocusedCallBack itemFocusedCallBack) {
        mContext = context;
        mContactsList = contactsList;
        mNonFilteredContactsList = mContactsList;
        utils = new Utils();
        if (chosenList == null)
            mChosenContactsList = new ArrayList<ContactModel>();
        else {
            mChosenContactsList = new ArrayList<ContactModel>(chosenList);
        }
        mIsDefaultChecked = isDefaultChecked;
        this.itemFocusedCallBack = itemFocusedCallBack;
        _isSearching = false;
    }

    public ChooseContactRecyclerAdapter(Context context, ArrayList<ContactModel> contactsList,
                                        ArrayList<ContactModel> chosenList, boolean isDefaultChecked,
                                        boolean requestFocused) {
        mContext = context;
        mContactsList = contactsList;
        mNonFilteredContactsList = mContactsList;
        utils = new Utils();
        if (chosenList == null)
            mChosenContactsList = new ArrayList<ContactModel>();
        else {
            mChosenContactsList = new ArrayList<ContactModel>(chosenList);
        }
        mIsDefaultChecked = isDefaultChecked;
        _isSearching = false;
        mRequestFocused = requestFocused;
    }

    /**
     * Delegates with requestFocused false and no callback, so rows get no focus handling.
     */
    public ChooseContactRecyclerAdapter(Context context, ArrayList<ContactModel> contactsList,
                                        ArrayList<ContactModel> chosenList, boolean isDefaultChecked) {
        this(context, contactsList, chosenList, isDefaultChecked, false);
    }

    /**
     * Same as the list overload but for a cursor: no callback and no initial focus.
     */
    public ChooseContactRecyclerAdapter(Context context, Cursor contactCursor,
                                        ArrayList<ContactModel> chosenList, boolean isDefaultChecked) {
        this(context, contactCursor, chosenList, isDefaultChecked, false);
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()) // Context from parent
                .inflate(R.layout.item_contacts, parent, false); // Parent
        return new ViewHolder(v);
    }

    /**
     * Reads one phone data row at the cursor's current position, so callers must move the cursor
     * first. The row's _ID is passed as the id argument, and the TYPE code is turned into a label
     * by generatePhoneNumberType.
     */
    public ContactModel getContactModer(Cursor cursor) {
        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
        long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
        String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        String phoneType = generatePhoneNumberType(cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)), cursor);
        return new ContactModel(name, number, null, id, phoneType);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final ContactModel contactModel;
        // A non-null mContactsList means list mode, including after a list-mode filter. Otherwise
        // the position indexes the search cursor if it is open, or else the full cursor.
        if (mContactsList != null) {
            contactModel = mContactsList.get(position);
        } else {
            getCurrentCursor().moveToPosition(position);
            contactModel = getContactModer(getCurrentCursor());
        }
        holder.contactName.setText(contactModel.getContactName());
        holder.contactPhoneNumber.setText(contactModel.getPhoneType() + ": " + contactModel.getPhoneNumber());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // if the user has already checked the maximum number of contacts and wants to select
                // another one, only show a toast.
                if (!holder.contactChosen.isChecked() && (getSelectedContactsCount() + 1 > CONTACTS_CHOSEN_LIMIT)) {
                    Utils.showToastMessage(mContext, mContext.getString(R.string.choose_contacts_limit_toast, String.valueOf(CONTACTS_CHOSEN_LIMIT)));
                } else {

                    holder.contactChosen.setChecked(!holder.contactChosen.isChecked());

                    if (itemFocusedCallBack != null)

                        itemFocusedCallBack.onItemFocused(holder.contactChosen.isChecked());

                    // The callback is told first, then the shared selection list is updated with
                    // the new check state.
                    setSelectedList(holder.contactChosen.isChecked(), contactModel);

                }

            }
        });
        // Reset before matching because a holder may carry an old check state. A row counts as
        // chosen when both its id and phone number match an entry in the selection.
        holder.contactChosen.setChecked(false);
        for (ContactModel selectedContact : getSelectedList()) {
            if (selectedContact.getPersonId() == contactModel.getPersonId() &&
                    selectedContact.getPhoneNumber().equals(contactModel.getPhoneNumber())) {
                holder.contactChosen.setChecked(true);
                break;
            }
        }
        // Only row 0 takes focus, and not during a search, so binding filtered results does not
        // move focus.
        if (mRequestFocused) {
            if (position == 0 && !_isSearching) {
                holder.itemView.setFocusable(true);
                holder.itemView.requestFocus();
            }
        }
        // With a callback, every row is focusable and reports its check state whenever it gains or
        // loses focus, and once at bind time if it already holds focus.
        if (itemFocusedCallBack != null) {
            holder.itemView.setFocusable(true);
            if (position == 0 && !_isSearching) {

                holder.itemView.requestFocus();
            }
            if (holder.itemView.hasFocus()) {
                itemFocusedCallBack.onItemFocused(holder.contactChosen.isChecked());
            }
            holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    itemFocusedCallBack.onItemFocused(holder.contactChosen.isChecked());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        if (mContactsList != null) {
            return mContactsList.size();
        }
        // Cursor-mode count, which is 0 when the search cursor has been closed but not cleared.
        return getCurrentCursorCount();
    }

    public ArrayList<ContactModel> getSelectedList() {
        return mChosenContactsList;
    }

    public int getSelectedContactsCount() {
        return mChosenContactsList.size();
    }

    /**
     * Adding skips duplicates as judged by ContactModel.equals. Removal matches by phone number
     * only and removes the first such entry; breaking right after remove stops the loop over the
     * list it just changed.
     */
    private void setSelectedList(boolean isSelected, ContactModel contactModel) {

        if (isSelected) {
            if (!mChosenContactsList.contains(contactModel))
                mChosenContactsList.add(contactModel);
        } else {
            for (ContactModel contact : mChosenContactsList) {
                if (contact.getPhoneNumber().equals(contactModel.getPhoneNumber())) {
                    mChosenContactsList.remove(contact);
                    break;
                }
            }
        }
        // Requires ContactModel to be Comparable; the list is re-sorted after each add or remove.
        Collections.sort(mChosenContactsList);
    }

    @Override
    public Filter getFilter() {
        if (valueFilter == null) {
            valueFilter = new ValueFilter();
        }
        return valueFilter;
    }

    public void setIsSearching(boolean isSearching) {
        _isSearching = isSearching;
    }

    private int getCurrentCursorCount() {
        if (_searchCursor != null) {
            if (!_searchCursor.isClosed()) {
                return _searchCursor.getCount();
            }
            return 0;
        }
        return _contactCursor.getCount();
    }

    /**
     * Falls back to the full cursor when there is no search cursor or it has been closed.
     */
    private Cursor getCurrentCursor() {
        if (_searchCursor == null || _searchCursor.isClosed()) {
            return _contactCursor;
        }
        return _searchCursor;
    }

    /**
     * Maps the Phone.TYPE code to a display label. TYPE_CUSTOM reads the user-defined LABEL column
     * from the same row, and any code not listed here, including mobile, shows as "Mobile".
     */
    private String generatePhoneNumberType(int type, Cursor cursor) {
        String phoneType;
        switch (type) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                phoneType = "Home Fax";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                phoneType = "Work Fax";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                phoneType = "Home";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                phoneType = "Main";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                phoneType = "Other";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                phoneType = "Pager";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
                phoneType = "Radio";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                phoneType = "Work";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                phoneType = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                break;
            default:
                phoneType = "Mobile";
                break;
        }
        return phoneType;
    }

    /**
     * Returning the position gives every row its own view type, so RecyclerView never reuses a
     * holder from one position for another.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView contactName;
        public TextView contactPhoneNumber;
        public TextView contactPhoneType;
        public ImageView contactImage;
        public CheckBox contactChosen;

        public ViewHolder(View v) {
            super(v);

            contactName = (TextView) v.findViewById(R.id.contact_name);
            contactPhoneNumber = (TextView) v.findViewById(R.id.contact_phone_number);
            contactChosen = (CheckBox) v.findViewById(R.id.contact_chosen_checkbox);
            // Initial state only; onBindViewHolder resets it and recomputes it from the selection
            // on every bind.
            contactChosen.setChecked(mIsDefaultChecked);
        }
    }

    private class ValueFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            if (constraint != null && constraint.length() > 0) {
                ArrayList<ContactModel> filterList = new ArrayList<ContactModel>();
                if (mNonFilteredContactsList != null) {
                    for (int i = 0; i < mNonFilteredContactsList.size(); i++) {
                        // Case-insensitive substring match: the query "an" matches "Dana" because
                        // both sides are upper-cased before contains.
                        if ((mNonFilteredContactsList.get(i).getContactName().toUpperCase())
                                .contains(constraint.toString().toUpperCase())) {
                            filterList.add(mNonFilteredContactsList.get(i));
                        }
                    }
                    results.count = filterList.size();
                    results.values = filterList;
                } else {
                    // The query text is a bound LIKE argument wrapped in %, so "an" becomes
                    // "%an%". The mimetype argument and the HAS_PHONE_NUMBER test limit results to
                    // phone rows, sorted by display name then type.
                    String[] selectionArgs = new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                            "%" + constraint + "%"};

                    String WHERE_CLAUSE = "mimetype = ? " +
                            " AND " +
                            "(" + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ? " + "AND " +
                            ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + " > 0 " + ")";

                    // The new cursor goes back in results.values; publishResults swaps it in on
                    // the UI thread, which counts and binds the rows.
                    results.values = mContext.getContentResolver().query(
                            ContactsContract.Data.CONTENT_URI,
                            null,
                            WHERE_CLAUSE,
                            selectionArgs,
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + ""
                                    + ", " + ContactsContract.CommonDataKinds.Phone.TYPE);

                }

            } else {
                // An empty or null query restores the full list in list mode. In cursor mode
                // results stays empty, so publishResults closes and drops the search cursor and the
                // full cursor is shown again.
                if (mNonFilteredContactsList != null) {
                    results.count = mNonFilteredContactsList.size();
                    results.values = mNonFilteredContactsList;
                }


            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // In cursor mode results.values holds the new search cursor, or null for an empty
            // query; the old one is closed here, on the thread that reads it.
            if (mNonFilteredContactsList == null) {
                if (_searchCursor != null) {
                    _searchCursor.close();
                }
                _searchCursor = (Cursor) results.values;
            } else {
                mContactsList = (ArrayList<ContactModel>) results.values;
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Receives the check state of the row that focus moved to or from, and of a row just toggled
     * by a click.
     */
    public interface ItemFocusedCallBack {
        void onItemFocused(boolean focused);
    }
}
