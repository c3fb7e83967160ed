/*
 * Queries the raw contacts of one account into parallel lists of raw contact ids, contact ids and
 * names, all in the ListView's row order, so a checked row position indexes both id lists. Check
 * state lives in the ListView's multiple-choice state. After each change the fragment sends the
 * checked count and the total to ContactListActivity's handler as WHAT_SELECT_NUMBER.
 */
package com.zenvetia.bcr.worldcard.interfaces.exchange;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.zenvetia.bcr.worldcard.activities.ContactListActivity;
import com.zenvetia.bcr.worldcard.activities.ImportContactMain;
import com.zenvetia.bcr.worldcard.interfaces.importPage.ImportCategoryFragment;
import com.zenvetia.bcr.worldcard.team.R;

import java.util.ArrayList;

/**
 * The phone contacts of one account (arguments ACCOUNT_NAME and ACCOUNT_CATEGORY, the account type),
 * to be checked for import. ContactListActivity's buttons arrive at mHandler: what 1001 with arg1 2000
 * checks all or, when all are checked, none; what 1002 hands the checked contacts (intent extras
 * CONTACT_ID and RAW_CONTACT_ID) to ImportCategoryFragment, which imports them.
 */
public class ContactListFragment extends Fragment {
    private ListView mListView;
    private final ArrayList<String> mContactIDs = new ArrayList<String>();
    private final ArrayList<String> mRawContactIDs = new ArrayList<String>();

    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive before the view exists are dropped.
            if (mListView == null) {
                return;
            }
            if (msg.what == 1001 && msg.arg1 == 2000) {
                // Checks every row unless all are already checked. Example: 3 of 5 checked checks
                // all; 5 of 5 unchecks all; with no rows 0 equals 0, so nothing changes.
                boolean check = countChecked() != mContactIDs.size();
                for (int i = 0; i < mContactIDs.size(); i++) {
                    mListView.setItemChecked(i, check);
                }
                // setItemChecked does not call the item click listener, so the count is reported
                // explicitly here.
                reportCount();
            } else if (msg.what == 1002) {
                importChecked();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mListView = new ListView(getActivity());
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // loadContacts fills the two id lists as a side effect, in the same order as the names it
        // returns.
        mListView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, loadContacts()));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ListView toggles the row's check before calling this listener, so the reported
                // count already includes the tap.
                reportCount();
            }
        });
        // Reports the starting state: nothing checked out of all rows.
        reportCount();
        return mListView;
    }

    /** The account's raw contacts that are not deleted, by name; the names are returned, the ids kept. */
    private ArrayList<String> loadContacts() {
        ArrayList<String> names = new ArrayList<String>();
        String accountName = getArguments() != null ? getArguments().getString(ImportContactMain.ACCOUNT_NAME) : null;
        String accountType = getArguments() != null ? getArguments().getString(ImportContactMain.ACCOUNT_CATEGORY) : null;
        ArrayList<String> args = new ArrayList<String>();
        // A null name or type is matched with IS NULL, because "=?" never matches NULL in SQL.
        // Example: with neither name nor type the query keeps only rows with both columns null and
        // passes no arguments.
        String selection = ContactsContract.RawContacts.DELETED + "=0 AND ";
        if (accountName != null) {
            selection += ContactsContract.RawContacts.ACCOUNT_NAME + "=? AND ";
            args.add(accountName);
        } else {
            selection += ContactsContract.RawContacts.ACCOUNT_NAME + " IS NULL AND ";
        }
        if (accountType != null) {
            selection += ContactsContract.RawContacts.ACCOUNT_TYPE + "=?";
            args.add(accountType);
        } else {
            selection += ContactsContract.RawContacts.ACCOUNT_TYPE + " IS NULL";
        }
        // Columns are read by index below: 0 is the raw contact id, 1 the contact id and 2 the
        // name. Rows come sorted by display name.
        Cursor cursor = getActivity().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts._ID, ContactsContract.RawContacts.CONTACT_ID,
                        ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY},
                selection, args.toArray(new String[0]), ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                mRawContactIDs.add(cursor.getString(0));
                mContactIDs.add(cursor.getString(1));
                String name = cursor.getString(2);
                // A contact without a display name shows Com_Other, which keeps all three lists
                // the same length.
                names.add(name != null ? name : getString(R.string.Com_Other));
            }
            cursor.close();
        }
        return names;
    }

    /**
     * Only positions below the id list size are counted. The null check covers a list that has no
     * checked-position state.
     */
    private int countChecked() {
        int count = 0;
        SparseBooleanArray checked = mListView.getCheckedItemPositions();
        for (int i = 0; i < mContactIDs.size(); i++) {
            if (checked != null && checked.get(i)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Reports only when hosted by ContactListActivity, with arg1 as the checked count and arg2 as
     * the total.
     */
    private void reportCount() {
        if (getActivity() instanceof ContactListActivity) {
            ((ContactListActivity) getActivity()).mHandler.obtainMessage(ContactListActivity.WHAT_SELECT_NUMBER,
                    countChecked(), mContactIDs.size()).sendToTarget();
        }
    }

    private void importChecked() {
        ArrayList<String> contactIDs = new ArrayList<String>();
        ArrayList<String> rawContactIDs = new ArrayList<String>();
        SparseBooleanArray checked = mListView.getCheckedItemPositions();
        for (int i = 0; i < mContactIDs.size(); i++) {
            if (checked != null && checked.get(i)) {
                contactIDs.add(mContactIDs.get(i));
                rawContactIDs.add(mRawContactIDs.get(i));
            }
        }
        // With nothing checked, the screen stays on the list.
        if (contactIDs.isEmpty()) {
            return;
        }
        // The ids go into the activity's own intent rather than fragment arguments, so the
        // ImportCategoryFragment that replaces this one must read them from there.
        getActivity().getIntent().putExtra("CONTACT_ID", contactIDs.toArray(new String[0]));
        getActivity().getIntent().putExtra("RAW_CONTACT_ID", rawContactIDs.toArray(new String[0]));
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.linearLayout_container, ImportCategoryFragment.newInstance(ImportCategoryFragment.TYPE_CONTACT, "", false))
                .commit();
    }
}
