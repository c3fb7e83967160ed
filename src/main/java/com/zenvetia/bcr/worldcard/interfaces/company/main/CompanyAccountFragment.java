/*
 * Single-choice dialog for picking which account's shared company contacts to show, reported
 * through a Handler. setAccount must run first: it stores and sorts the accounts and the GUID to
 * preselect. The list shows a combined entry at index 0, whose count is the sum of every account's
 * shared count, followed by the accounts shifted down by one. A tap sends ACCOUNT_SELECTED_DONE
 * with the chosen account, or a new entry with a null GUID for index 0, and closes the dialog;
 * back sends ACCOUNT_SELECTED_CANCEL.
 */
package com.zenvetia.bcr.worldcard.interfaces.company.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.retrofit.models.AccountsShareContactToMe;

import java.util.ArrayList;
import java.util.Collections;

public class CompanyAccountFragment extends DialogFragment {

    private Handler mHandler;
    private ArrayList<AccountsShareContactToMe> mAccounts = null ;
    private String mDefaultGuid = "";

    public static final int ACCOUNT_SELECTED_CANCEL = 100;
    public static final int ACCOUNT_SELECTED_DONE = 101;

    public void setHandler(Handler handler) { mHandler = handler; }
    /**
     * accounts must not be null, since Collections.sort would throw; the sort reorders the
     * caller's list in place.
     */
    public void setAccount(ArrayList<AccountsShareContactToMe> accounts, String defaultGuid) {
        mAccounts = accounts;
        mDefaultGuid = defaultGuid;
        Collections.sort(mAccounts, new ShareAccountComparator());
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int selectedIndex = 0;
        String[] items;
        int totalnum = 0;

        if(mAccounts != null && mAccounts.size() > 0) {
            // One extra slot holds the combined entry at index 0. Example: accounts A with 3 and B
            // with 5 give the items combined(8), A(3), B(5).
            items = new String[mAccounts.size() + 1];
            int count = 1;
            for(AccountsShareContactToMe account : mAccounts) {
                items[count] = account.accountName + "(" + account.sharedContactCount + ")";
                totalnum += account.sharedContactCount;
                count++;
            }
        } else {
            items = new String[1];
        }
        AccountsShareContactToMe sharedContact = new AccountsShareContactToMe();
        sharedContact.accountName = getResources().getString(R.string.Com_SharedCompanyContacts);
        sharedContact.accountGuid = null;
        items[0] = sharedContact.accountName + "(" + totalnum + ")";

        // Finds the default GUID ignoring case; a match at list index i selects row i+1, and no
        // match leaves the combined entry selected.
        for(int i=0; mAccounts != null && i<mAccounts.size(); i++) {
            AccountsShareContactToMe account = mAccounts.get(i);
            if((account.accountGuid!=null) && (account.accountGuid.equalsIgnoreCase(mDefaultGuid))){
                // Stores the account's own spelling of the GUID.
                mDefaultGuid = account.accountGuid;
                selectedIndex = i+1;
                break;
            }
        }

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (mHandler != null) {
                            Message msg = new Message();
                            msg.what = ACCOUNT_SELECTED_DONE;
                            // Row 0 gets a fresh entry with a null GUID and the combined label;
                            // other rows map back to mAccounts at which minus one.
                            if(which == 0) {
                                AccountsShareContactToMe sharedContact = new AccountsShareContactToMe();
                                sharedContact.accountName = getResources().getString(R.string.Com_SharedCompanyContacts);
                                sharedContact.accountGuid = null;
                                msg.obj = (Object) sharedContact;
                            }
                            else
                            {
                                msg.obj = (Object) mAccounts.get(which - 1);
                            }
                            mHandler.sendMessage(msg);
                        }
                        // The dialog closes on every tap, even when there is no handler.
                        dialog.dismiss();
                    }
                })
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                        // Back dismisses the dialog and reports a cancel; MENU and SEARCH are
                        // swallowed.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();
                            if (mHandler != null) {
                                Message msg = new Message();
                                msg.what = ACCOUNT_SELECTED_CANCEL;
                                mHandler.sendMessage(msg);
                            }
                            return true;
                        } else if (keyCode == KeyEvent.KEYCODE_SEARCH ||
                                keyCode == KeyEvent.KEYCODE_MENU) {
                            // Disable MENU and SEARCH buttons
                            return true;
                        }
                        return false;
                    }
                })
                .create();

        return dialog;
    }
}
