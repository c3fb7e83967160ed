/*
 * Shows a multi-choice dialog of accounts and reports the chosen ones to a Handler. The dialog
 * lists only what setHandler has classified, and setHandler does the setup: it sorts the accounts
 * and drops inactive ones. It moves the owner, boss and user accounts into a fixed leading list.
 * It splits the rest into rows shown in the dialog and, when hiding is requested, already-shared
 * accounts kept out of view. On OK, the leading accounts, hidden shared accounts and checked rows
 * go out together in one message, while Back posts a cancel message.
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
import java.util.Iterator;

public class MultipleSelectedAccountFragment extends DialogFragment {

    private ArrayList<AccountInfoLess> mAllAccounts = null;
    private String mUserGuid = null;
    private String mBossGuid = null;
    private String mOwnerGuid = null;
    private ArrayList<String> mSharedGuidList = null;
    private Handler mHandler;
    private String mTitle;

    /**
     * Message.what codes posted to mHandler: CANCEL when Back is pressed, DONE when OK is pressed.
     */
    public static final int ACCOUNT_SELECTED_CANCEL = 102;
    public static final int ACCOUNT_SELECTED_DONE = 103;

    /**
     * When true, accounts found in the shared GUID list are left out of the dialog but still
     * returned on OK; when false they are shown as rows that start checked.
     */
    private boolean mToHideShared = false;
    /**
     * Owner, boss and user accounts in that order, each added once even if one account holds
     * several roles; always placed first in the result.
     */
    private ArrayList<AccountInfoLess> mSharedAccountListFirst = new ArrayList<>();
    /**
     * Rows shown in the dialog; index i here matches index i in the name list and in the check
     * array built from them.
     */
    private ArrayList<AccountInfoLess> mUnSharedAccountList = new ArrayList<>();
    private ArrayList<String> mUnSharedAccountNameList = new ArrayList<>();
    /**
     * Already-shared accounts hidden from the dialog; filled only when mToHideShared is true.
     */
    private ArrayList<AccountInfoLess> mSharedAccountList = new ArrayList<>();
    /**
     * Pre-check flags parallel to mUnSharedAccountList. They are filled only when a shared GUID
     * list was given and mToHideShared is false, so the list is either as long as the row list or
     * empty.
     */
    private ArrayList<Boolean> mSharedAccountCheckedList = new ArrayList<>();

    /**
     * Stores the inputs and classifies every account into the lists above. A null or invalid role
     * GUID simply matches nothing. Returns the number of rows the dialog will show, which can be
     * zero.
     */
    public int setHandler(Handler handler, ArrayList<AccountInfoLess> accounts, String boss,
                           String owner, String user, ArrayList<String> SharedGuidList, boolean bToHideShared, String strTitle) {
        mHandler = handler;
        mAllAccounts = accounts;
        mUserGuid = user;
        mBossGuid = boss;
        mOwnerGuid = owner;
        mSharedGuidList = SharedGuidList;
        mToHideShared = bToHideShared;
        mTitle = strTitle;

        // Sorts the caller's list in place (mAllAccounts is the same list), so row order follows
        // AccountInfoLessComparator.
        Collections.sort(accounts, new AccountInfoLessComparator());

        AccountInfoLess ownerAccount = null;
        AccountInfoLess userAccount = null;
        AccountInfoLess bossAccount = null;

        Iterator itAccount = mAllAccounts.iterator();
        while (itAccount.hasNext()) {
            AccountInfoLess aAccount = (AccountInfoLess) itAccount.next();

            // Skips accounts with no valid status or GUID, resigned accounts and those whose
            // subscription status is TEMPLATE_INVALIDATE; such accounts appear nowhere, not even
            // as owner, boss or user.
            if(!StringUtil.isValid(aAccount.status) ||
                    aAccount.status.equals("RESIGNED") ||
                    aAccount.accountSubscriptionStatus.equals("TEMPLATE_INVALIDATE") ||
                    !StringUtil.isValid(aAccount.guid)) {
                continue;
            }

            // Role matching ignores case and tests owner before boss before user, and one account
            // may fill two roles. Example: owner GUID equal to boss GUID sets both ownerAccount
            // and bossAccount, and the user test is then not made for that account.
            if (StringUtil.isValid(mOwnerGuid) && aAccount.guid.equalsIgnoreCase(mOwnerGuid)) {
                if (StringUtil.isValid(mBossGuid) && aAccount.guid.equalsIgnoreCase(mBossGuid)) {
                    bossAccount = aAccount;
                    ownerAccount = aAccount;
                } else if (StringUtil.isValid(mUserGuid) && aAccount.guid.equalsIgnoreCase(mUserGuid)) {
                    userAccount = aAccount;
                    ownerAccount = aAccount;
                } else {
                    ownerAccount = aAccount;
                }
            } else if (StringUtil.isValid(mBossGuid) && aAccount.guid.equalsIgnoreCase(mBossGuid)) {
                if (StringUtil.isValid(mUserGuid) && aAccount.guid.equalsIgnoreCase(mUserGuid)) {
                    bossAccount = aAccount;
                    userAccount = aAccount;
                } else {
                    bossAccount = aAccount;
                }
            } else if (StringUtil.isValid(mUserGuid) && aAccount.guid.equalsIgnoreCase(mUserGuid)) {
                userAccount = aAccount;
            } else {
                // Without a shared GUID list every remaining account becomes a row with no
                // pre-check flag.
                if (mSharedGuidList == null) {
                    mUnSharedAccountList.add(aAccount);
                    mUnSharedAccountNameList.add(aAccount.name);
                    continue;
                }

                // The shared-GUID comparison is case-sensitive, unlike the role checks above; a
                // match goes to the hidden list instead of the rows.
                if (mToHideShared) {
                    boolean bIsSharedAccount = false;
                    Iterator itSharedGuid = mSharedGuidList.iterator();
                    while (itSharedGuid.hasNext()) {
                        String aSharedGuid = (String) itSharedGuid.next();

                        if(StringUtil.isValid(aSharedGuid)) {
                            if (aSharedGuid.equals(aAccount.guid)) {
                                bIsSharedAccount = true;
                                break;
                            }
                        }
                    }

                    if (bIsSharedAccount) {
                        mSharedAccountList.add(aAccount);
                    } else {
                        mUnSharedAccountList.add(aAccount);
                        mUnSharedAccountNameList.add(aAccount.name);
                    }
                } else {
                    // Shared accounts are shown here: every account becomes a row, and its flag
                    // records whether it starts checked.
                    boolean bIsSharedAccount = false;
                    Iterator itSharedGuid = mSharedGuidList.iterator();
                    while (itSharedGuid.hasNext()) {
                        String aSharedGuid = (String) itSharedGuid.next();
                        if(StringUtil.isValid(aSharedGuid)) {
                            if (aSharedGuid.equals(aAccount.guid)) {
                                bIsSharedAccount = true;
                                break;
                            }
                        }
                    }

                    mSharedAccountCheckedList.add(bIsSharedAccount);
                    mUnSharedAccountList.add(aAccount);
                    mUnSharedAccountNameList.add(aAccount.name);
                }
            }
        }

        // Builds the leading list in owner, boss, user order, skipping a role whose GUID equals
        // one already added. Example: owner A, boss A and user B give [A, B]; with no owner found,
        // boss B and user B give [B].
        if (ownerAccount != null && StringUtil.isValid(ownerAccount.guid)) {
            mSharedAccountListFirst.add(ownerAccount);

            if (bossAccount != null && StringUtil.isValid(bossAccount.guid) && !bossAccount.guid.equals(ownerAccount.guid)) {
                mSharedAccountListFirst.add(bossAccount);
            }

            if (userAccount != null && StringUtil.isValid(userAccount.guid)
                    && !userAccount.guid.equals(ownerAccount.guid)
                    && (bossAccount == null || !userAccount.guid.equals(bossAccount.guid))) {
                mSharedAccountListFirst.add(userAccount);
            }
        } else if (bossAccount != null && StringUtil.isValid(bossAccount.guid)) {
            mSharedAccountListFirst.add(bossAccount);

            if (userAccount != null && StringUtil.isValid(userAccount.guid) && !userAccount.guid.equals(bossAccount.guid)) {
                mSharedAccountListFirst.add(userAccount);
            }
        } else if (userAccount != null && StringUtil.isValid(userAccount.guid)) {
            mSharedAccountListFirst.add(userAccount);
        }

        return mUnSharedAccountNameList.size();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Names, row accounts and check flags share indexes, so 'which' in the listeners indexes
        // all three.
        String[] ArrayName = mUnSharedAccountNameList.toArray(new String[mUnSharedAccountNameList.size()]);
        final boolean[] arrayChecked = new boolean[mUnSharedAccountList.size()];

        // Pre-check the accounts that are already shared
        if (!mToHideShared) {
            // Copies the pre-check flags; the flag list is never longer than the check array
            // because both come from the same rows.
            for (int i = 0; i < mSharedAccountCheckedList.size(); i++) {
                if (mSharedAccountCheckedList.get(i))
                    arrayChecked[i] = true;
            }
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(StringUtil.filterNull(mTitle))
                .setMultiChoiceItems(ArrayName, arrayChecked, new DialogInterface.OnMultiChoiceClickListener() {
                    // If the tapped row's GUID matches the boss, owner or user GUID (ignoring
                    // case), the row is forced back to checked and arrayChecked is left as it was.
                    // Otherwise the new state is recorded for the OK handler.
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                        // Keep the boss, owner and user accounts always checked.
                        if (mBossGuid != null && mBossGuid.equalsIgnoreCase(mUnSharedAccountList.get(which).guid)) {
                            ((AlertDialog) dialog).getListView().setItemChecked(which, true);
                            return;
                        } else if (mOwnerGuid != null && mOwnerGuid.equalsIgnoreCase(mUnSharedAccountList.get(which).guid)) {
                            ((AlertDialog) dialog).getListView().setItemChecked(which, true);
                            return;
                        } else if (mUserGuid != null && mUserGuid.equalsIgnoreCase(mUnSharedAccountList.get(which).guid)) {
                            ((AlertDialog) dialog).getListView().setItemChecked(which, true);
                            return;
                        }
                        // Save the new checked state for the position specified
                        arrayChecked[which] = isChecked;
                    }
                })
                .setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener() {
                    // Builds the result as leading role accounts, then hidden shared accounts,
                    // then checked rows in display order; with no handler, OK only dismisses.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mHandler != null) {
                            boolean bSelected = false;
                            ArrayList<AccountInfoLess> accountList = new ArrayList<>();

                            accountList.addAll(mSharedAccountListFirst);
                            accountList.addAll(mSharedAccountList);

                            for (int i = 0; i < mUnSharedAccountList.size(); i++) {
                                if (arrayChecked[i]) {
                                    accountList.add(mUnSharedAccountList.get(i));
                                    bSelected = true;
                                }
                            }

                            // The list is sent only if at least one row is checked; otherwise obj
                            // is null even when role or hidden shared accounts exist. Example: an
                            // owner plus two hidden shared accounts and no checked row sends DONE
                            // with obj null.
                            Message msg;
                            msg = new Message();
                            msg.what = MultipleSelectedAccountFragment.ACCOUNT_SELECTED_DONE;

                            if (bSelected)
                                msg.obj = accountList;
                            else
                                msg.obj = null;

                            mHandler.sendMessage(msg);
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {
                    // Cancel only dismisses and posts no message, unlike Back.
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Back dismisses and posts ACCOUNT_SELECTED_CANCEL; Search and Menu are
                        // consumed so they do nothing; other keys get default handling.
                        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                            dialog.dismiss();
                            if (mHandler != null) {
                                Message msg;
                                msg = new Message();
                                msg.what = MultipleSelectedAccountFragment.ACCOUNT_SELECTED_CANCEL;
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
