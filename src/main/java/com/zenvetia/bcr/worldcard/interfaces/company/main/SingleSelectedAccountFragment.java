/*
 * Shows a single-choice dialog of accounts and posts the chosen one to a Handler. setAccount
 * filters and sorts the accounts into mAccounts, whose order matches the dialog rows; without it
 * the dialog lists nothing. The selected row index lives in mSelectedIndex, which is updated on
 * each tap and read when OK is pressed. Back posts a cancel message, while the Cancel button only
 * dismisses.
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
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.models.AccountInfoLess;

import java.util.ArrayList;
import java.util.Collections;

/*
 * Dialog Fragment for user to select single(only one) company/account from a list.
 */
public class SingleSelectedAccountFragment extends DialogFragment {

    private ArrayList<AccountInfoLess> mAccounts = new ArrayList<>();
    private Handler mHandler;
    private String mTitle;
    /**
     * Starts at 0, so the first row is pre-selected and OK without a tap returns the first
     * account.
     */
    private int mSelectedIndex = 0;
    /**
     * Message.what codes posted to mHandler; distinct from the multi-select dialog's 102 and 103.
     */
    public static final int ACCOUNT_SELECTED_CANCEL = 104;
    public static final int ACCOUNT_SELECTED_DONE = 105;

    public void setHandler(Handler handler, String title) {
        mHandler = handler;
        mTitle = title;
    }

    /**
     * Keeps only accounts with a valid status that is neither RESIGNED nor DELETED and whose
     * subscription status is not TEMPLATE_INVALIDATE, then sorts them; repeated calls add to what
     * earlier calls kept.
     */
    public void setAccount(ArrayList<AccountInfoLess> accounts) {
        for(AccountInfoLess aAccount : accounts) {
            if(StringUtil.isValid(aAccount.status) &&
                    !aAccount.status.equals("RESIGNED") &&
                    !aAccount.status.equals("DELETED") &&
                    !aAccount.accountSubscriptionStatus.equals("TEMPLATE_INVALIDATE")){
                mAccounts.add(aAccount);
            }
        }

        Collections.sort(mAccounts, new AccountInfoLessComparator());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Row names in mAccounts order, so a row index is also an mAccounts index.
        String[] ArrayName = new String[mAccounts.size()];
        int i = 0;
        for(AccountInfoLess aAccount : mAccounts) {
            ArrayName[i++] = aAccount.name;
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(StringUtil.filterNull(mTitle))
                .setSingleChoiceItems(ArrayName, mSelectedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Records the tapped row only; nothing is sent until OK.
                        mSelectedIndex = which;
                    }
                })
                .setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The bound check covers an empty list, where index 0 has no account; then
                        // OK just dismisses with no message.
                        if (mHandler != null && mSelectedIndex < mAccounts.size()) {
                            Message msg;
                            msg = new Message();
                            msg.what = SingleSelectedAccountFragment.ACCOUNT_SELECTED_DONE;
                            msg.obj = mAccounts.get(mSelectedIndex);
                            mHandler.sendMessage(msg);
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {
                    // Dismisses without posting any message.
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Back dismisses and posts ACCOUNT_SELECTED_CANCEL; Search and Menu are
                        // swallowed; other keys get default handling.
                        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                            dialog.dismiss();
                            if (mHandler != null) {
                                Message msg;
                                msg = new Message();
                                msg.what = SingleSelectedAccountFragment.ACCOUNT_SELECTED_CANCEL;
                                mHandler.sendMessage(msg);
                            }
                            return true;
                        } else if ((keyCode == KeyEvent.KEYCODE_SEARCH) || (keyCode == KeyEvent.KEYCODE_MENU)) {
                            return true;
                        }
                        return false;
                    }
                })
                .create();
    }
}
