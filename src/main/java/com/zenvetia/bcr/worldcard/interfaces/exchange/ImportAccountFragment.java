/*
 * Reads the account name and type of every raw contact that is not deleted, groups them by that
 * pair, and shows one two-line row per account. mAccounts keeps the pairs in row order, so a click
 * position maps back to the account passed as extras. Rows appear in the order each account first
 * shows up in the query, which is sorted by account name.
 */
package com.zenvetia.bcr.worldcard.interfaces.exchange;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.fragment.app.Fragment;

import com.zenvetia.bcr.worldcard.activities.ContactListActivity;
import com.zenvetia.bcr.worldcard.activities.ImportContactMain;
import com.zenvetia.bcr.worldcard.team.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The accounts that hold phone contacts, each with its number of contacts. Picking one opens
 * ContactListActivity for that account (request 100, which ImportContactMain waits for).
 */
public class ImportAccountFragment extends Fragment {
    private static final String KEY_NAME = "name";
    private static final String KEY_DETAIL = "detail";

    private final ArrayList<String[]> mAccounts = new ArrayList<String[]>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        ArrayList<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        loadAccounts(rows);
        listView.setAdapter(new SimpleAdapter(getActivity(), rows, android.R.layout.simple_list_item_2,
                new String[]{KEY_NAME, KEY_DETAIL}, new int[]{android.R.id.text1, android.R.id.text2}));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Valid because mAccounts and the rows were filled in the same loop, in the same
                // order.
                String[] account = mAccounts.get(position);
                Intent intent = new Intent(getActivity(), ContactListActivity.class);
                intent.putExtra(ImportContactMain.ACCOUNT_NAME, account[0]);
                intent.putExtra(ImportContactMain.ACCOUNT_CATEGORY, account[1]);
                // Started from the activity, not the fragment, so the result arrives in the
                // activity's onActivityResult with request 100.
                getActivity().startActivityForResult(intent, 100);
            }
        });
        return listView;
    }

    /** Groups the raw contacts that are not deleted by account (name, type); a local contact has neither. */
    private void loadAccounts(ArrayList<Map<String, String>> rows) {
        LinkedHashMap<String, Integer> counts = new LinkedHashMap<String, Integer>();
        LinkedHashMap<String, String[]> accounts = new LinkedHashMap<String, String[]>();
        Cursor cursor = getActivity().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.ACCOUNT_TYPE},
                ContactsContract.RawContacts.DELETED + "=0", null, ContactsContract.RawContacts.ACCOUNT_NAME);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String[] account = new String[]{cursor.getString(0), cursor.getString(1)};
                // Joins name and type with a newline; string concatenation turns a null into
                // "null". Example: ("Work", "T") gives "Work\nT", and a local contact gives
                // "null\nnull".
                String key = account[0] + "\n" + account[1];
                // put replaces the stored pair with an equal one, but LinkedHashMap keeps the
                // key's first insertion position.
                accounts.put(key, account);
                // Starts at 1 the first time a key is seen, then adds one per further raw contact
                // of that account.
                counts.put(key, counts.containsKey(key) ? counts.get(key) + 1 : 1);
            }
            cursor.close();
        }
        for (Map.Entry<String, String[]> entry : accounts.entrySet()) {
            String[] account = entry.getValue();
            mAccounts.add(account);
            HashMap<String, String> row = new HashMap<String, String>();
            row.put(KEY_NAME, account[0] != null ? account[0] : getString(R.string.Com_Other));
            // The detail is the type, two spaces, then the count; local contacts show only the
            // count. Example: type "T" with 12 contacts gives "T  12".
            row.put(KEY_DETAIL, (account[1] != null ? account[1] + "  " : "") + counts.get(entry.getKey()));
            rows.add(row);
        }
    }
}
