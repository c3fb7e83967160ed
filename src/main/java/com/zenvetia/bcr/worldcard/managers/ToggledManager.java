/*
 * Lets the user pick which groups one or more cards belong to through a multi-choice dialog, then
 * writes that membership back to the card database on a background task. The dialog's labels and
 * checked states live in static fields. refreshGroupSelectingDialogItems rebuilds them from
 * ToggledCategory before each show, and the click listeners and the OK handler then read them by
 * index. Adding a group from the neutral button inserts a category, rebuilds the arrays while
 * keeping earlier ticks, and reopens the dialog. OK hands the ticked groups to SetGroupsTask,
 * which reports through the static listener stored by the latest show.
 */
package com.zenvetia.bcr.worldcard.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.Category;
import com.zenvetia.bcr.worldcard.managers.database.ToggledCategory;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.category.CategoryModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.util.ArrayList;
import java.util.UUID;

public class ToggledManager {
    /**
     * Checked state for each dialog row, indexed in the order
     * ToggledCategory.queryCategoriesNoCount returns groups; row 0 is the fallback row that is
     * ticked when nothing else is. It is shared by the dialog, its listeners and the OK handler,
     * so a second dialog shown meanwhile would overwrite it.
     */
    private static boolean[] mGroupSelectingCheckedItems = null;
    /**
     * Row labels, index for index with mGroupSelectingCheckedItems.
     */
    private static CharSequence[] mGroupSelectingItems = null;
    /**
     * Listener from the latest showGroupSelectingDialog call; SetGroupsTask reads it in
     * onPostExecute, so a newer show replaces the callback for a task that is still running.
     */
    private static OnSelectedGroupsListener mSelectedGroupsListener = null;

    /**
     * Callback told whether the choice was saved and which groups were chosen; cancel and empty
     * input report false with an empty list.
     */
    public static abstract class OnSelectedGroupsListener {
        public abstract void onFinish(boolean isSaved, ArrayList<CategoryModel> aSelectedGroups);
    }

    /**
     * Fills in the display name in place. The four default GUIDs always get their localized
     * string, overriding any stored name. Any other group is looked up by GUID only when its name
     * is null or empty. A null group or GUID is left untouched.
     */
    public static void updateGroupName(Context aContext, CategoryModel aGroup) {
        if (aGroup == null || aGroup.mGUID == null) {
            return;
        }
        if (aGroup.mGUID.equals(Global.DEFAULT_UUID.ALL)) {
            aGroup.mName = aContext.getResources().getString(
                    R.string.Com_DefaultCategory_All);
        } else if (aGroup.mGUID.equals(Global.DEFAULT_UUID.FAVORITES)) {
            aGroup.mName = aContext.getResources().getString(
                    R.string.Com_DefaultGroup_Favorites);
        } else if (aGroup.mGUID.equals(Global.DEFAULT_UUID.UNVERIFIED)) {
            aGroup.mName = aContext.getResources().getString(
                    R.string.Com_DefaultGroup_UnVerified);
        } else if (aGroup.mGUID.equals(Global.DEFAULT_UUID.UNFILED)) {
            aGroup.mName = aContext.getResources().getString(
                    R.string.Com_DefaultCategory_UnFiled);
        } else if (StringUtil.isNullOrEmpty(aGroup.mName)) {
            CategoryModel queryCategoryModel = Category.queryCategory(
                    aContext, aGroup.mGUID);
            if (queryCategoryModel != null) {
                aGroup.mName = queryCategoryModel.mName;
            }
        }
    }

    /* ++ load (visible) groups ++ */
    public static ArrayList<CategoryModel> loadVisibleGroups(Context aContext) {
        // Same query that builds the selecting dialog's rows, so callers see groups in the
        // dialog's row order.
        return ToggledCategory.queryCategoriesNoCount(aContext);
    }
    /* -- load groups -- */

    /* ++ group selecting ++ */
    private static void refreshGroupSelectingDialogItems(
            Context aContext, ArrayList<String> aCardIDs, boolean isRetainArray) {
        // Rebuilds both static arrays for the current group list. With isRetainArray the previous
        // ticks are copied into the new array by position and new rows start unchecked. Otherwise
        // ticks come from the card's stored groups, which are queried only for a single card, so
        // with several cards every row starts unchecked.
        ArrayList<CategoryModel> aGroups = ToggledCategory.queryCategoriesNoCount(aContext);

        // keep old selecting before reload
        boolean[] aCheckedItems = new boolean[0];
        if (isRetainArray) {
            // Copy taken before the field is reallocated below, so the old ticks survive.
            aCheckedItems = mGroupSelectingCheckedItems.clone();
        }

        // init selecting with new content
        mGroupSelectingCheckedItems = new boolean[aGroups.size()];

        // retain old selecting
        if (isRetainArray) {
            // Copies by position, so a tick stays on the right group only if earlier groups keep
            // their index in the new list.
            System.arraycopy(
                    aCheckedItems, 0, mGroupSelectingCheckedItems, 0, aCheckedItems.length);
        }

        // query the old selecting to know whether it was selected or not
        ArrayList<CategoryModel> aSelectedGroups = new ArrayList<>();
        // Only a single card has one stored membership that can be shown as pre-ticked rows.
        if (aCardIDs.size() == 1) {
            aSelectedGroups = Card.queryGroupsOfCard(aCardIDs.get(0));
        }
        ArrayList<CharSequence> aGroupsName = new ArrayList<>();
        for (int i = 0; i < aGroups.size(); i++) {
            CategoryModel aGroup = aGroups.get(i);
            updateGroupName(aContext, aGroup);
            aGroupsName.add(aGroup.mName);
            // Retained ticks are kept as they are; only the names are refreshed for each row.
            if (isRetainArray) {
                continue;
            }

            mGroupSelectingCheckedItems[i] = false;
            for (CategoryModel aSelectedGroup : aSelectedGroups) {
                if (aGroup.mGUID.equals(aSelectedGroup.mGUID)) {
                    mGroupSelectingCheckedItems[i] = true;
                    break;
                }
            }
        }

        // set default check "Unfiled" if need
        boolean isUnfiledSelected = true;
        // Row 0 ends up true only when no row at all is ticked; for example ticks [false, true,
        // false] leave row 0 false, and all false sets row 0 true.
        for (boolean item : mGroupSelectingCheckedItems) {
            if (item) {
                isUnfiledSelected = false;
                break;
            }
        }
        mGroupSelectingCheckedItems[0] = isUnfiledSelected;

        // Labels were built in the same loop as the ticks, so index i of both arrays is the same
        // group.
        mGroupSelectingItems =
                aGroupsName.toArray(new CharSequence[aGroupsName.size()]);
    }

    /**
     * Shows the multi-choice group dialog for the given cards. aToSaveDB decides whether
     * SetGroupsTask writes to the database or only reports the choice. isRetainArray keeps the
     * ticks from the previous dialog and is set when the dialog reopens itself after a group is
     * added. The listener is stored before the input check, so even the early exit reports through
     * it.
     */
    public static void showGroupSelectingDialog(
            final Context aContext, final ArrayList<String> aCardIDs, final boolean aToSaveDB,
            final boolean isRetainArray, final OnSelectedGroupsListener aOnSelectedGroupsListener) {
        mSelectedGroupsListener = aOnSelectedGroupsListener;

        // A null context or empty card list finishes at once with onFinish(false, empty list) and
        // shows no dialog.
        if (aContext == null || aCardIDs == null || aCardIDs.size() == 0) {
            mSelectedGroupsListener.onFinish(false, new ArrayList<CategoryModel>());
            return;
        }

        // refresh categories per show dialog
        refreshGroupSelectingDialogItems(aContext, aCardIDs, isRetainArray);

        DialogInterface.OnMultiChoiceClickListener
                aSelectingListener = new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // Row 0 is exclusive: ticking it clears all other rows. Unticking it is undone by
                // setting it back to true, so it can only be left by ticking another row.
                if (which == 0) {
                    if (isChecked) {
                        //ALL = unfiled for preventing a card with no category
                        for (int i = 0; i < mGroupSelectingCheckedItems.length; i++) {
                            mGroupSelectingCheckedItems[i] = false;
                        }
                    }
                    mGroupSelectingCheckedItems[which] = true;
                } else if (!isChecked) {
                    // Unticking a normal row re-ticks row 0 only when no row from 1 up is still
                    // ticked.
                    mGroupSelectingCheckedItems[which] = false;
                    // After uncheck, set check "Unfiled" if need
                    mGroupSelectingCheckedItems[0] = true;
                    for(int i=1; i<mGroupSelectingCheckedItems.length; i++) {
                        if (mGroupSelectingCheckedItems[i]) {
                            mGroupSelectingCheckedItems[0] = false;
                            break;
                        }
                    }
                } else {
                    // Ticking a normal row always clears row 0.
                    mGroupSelectingCheckedItems[which] = true;
                    mGroupSelectingCheckedItems[0] = false;
                }

                // The list view keeps its own checked state, so every row is pushed back to it
                // after the array changes; otherwise the rows changed above would not redraw.
                for (int i = 0; i < mGroupSelectingCheckedItems.length; i++) {
                    ((AlertDialog) dialog).getListView().setItemChecked(i, mGroupSelectingCheckedItems[i]);
                }
            }
        };

        // The dialog is given the static arrays directly, so the writes the listener makes to
        // mGroupSelectingCheckedItems are what OK reads.
        final AlertDialog selectingDialog = new AlertDialog.Builder(aContext)
                .setCancelable(false)
                .setMultiChoiceItems(
                        mGroupSelectingItems, mGroupSelectingCheckedItems, aSelectingListener)
                .setNeutralButton(R.string.Data_Add, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing, the click listener is replaced after show() so the dialog
                        // isn't dismissed automatically.
                    }
                })
                .setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ArrayList<CategoryModel> aInsertGroups = new ArrayList<>();
                        // Groups are queried again and matched to ticks by index, which relies on
                        // the list keeping the order the dialog was built from.
                        ArrayList<CategoryModel> aAllGroups =
                                ToggledCategory.queryCategoriesNoCount(aContext);
                        for (int i = 0; i < aAllGroups.size(); i++) {
                            CategoryModel aGroup = aAllGroups.get(i);
                            if (mGroupSelectingCheckedItems[i]) {
                                // A fresh model carries just the GUID and the localized name, so
                                // the query results are not changed.
                                CategoryModel aNewGroup = new CategoryModel();
                                aNewGroup.mGUID = aGroup.mGUID;
                                aNewGroup.mName = aGroup.mName;
                                updateGroupName(aContext, aNewGroup);
                                aInsertGroups.add(aNewGroup);
                            }
                        }
                        // Card IDs go in as the task's varargs, and the task runs on the thread
                        // pool rather than the serial executor.
                        new SetGroupsTask(aContext, aInsertGroups, aToSaveDB).executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR, aCardIDs.toArray(new String[aCardIDs.size()]));
                    }
                })
                .setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reports no change; nothing is written.
                        mSelectedGroupsListener.onFinish(false, new ArrayList<CategoryModel>());
                    }
                })
                .show();

        selectingDialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Set up the input
                        final EditText input = new EditText (aContext);
                        new AlertDialog.Builder(aContext)
                                .setCancelable(false)
                                .setMessage(R.string.Data_AddNewGroup)
                                .setView(input)
                                .setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Input is trimmed. A name that fails StringUtil.isValid
                                        // closes the prompt and leaves the group list unchanged.
                                        String aGroupName = input.getText().toString().trim();
                                        if (StringUtil.isValid(aGroupName)) {
                                            CategoryModel aNewGroup = new CategoryModel();
                                            // The new group gets a random GUID, its name passed
                                            // through filterTextOfField with 40, type NORMAL and a
                                            // millisecond timestamp.
                                            aNewGroup.mGUID = UUID.randomUUID().toString();
                                            aNewGroup.mName =
                                                    CardModelManager.filterTextOfField(aGroupName, 40);
                                            aNewGroup.mType = "NORMAL";
                                            aNewGroup.mUpdateTime =
                                                    DateTimeUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss.SSS");
                                            updateGroupName(aContext, aNewGroup);

                                            Category.insertCategory(aNewGroup);

                                            Log.d("*****", "getAdapter().getCount() = " + selectingDialog.getListView().getAdapter().getCount());
                                            Log.d("*****", "mGroupSelectingItems.length = " + mGroupSelectingItems.length);
                                            Log.d("*****", "mGroupSelectingCheckedItems.length = " + mGroupSelectingCheckedItems.length);

                                            // The rebuild keeps earlier ticks. Then the last row,
                                            // taken to be the new group, is ticked and row 0 is
                                            // cleared.
                                            refreshGroupSelectingDialogItems(aContext, aCardIDs, true);

                                            int scrollPosition = mGroupSelectingCheckedItems.length-1;
                                            mGroupSelectingCheckedItems[0] = false;
                                            mGroupSelectingCheckedItems[scrollPosition] = true;

                                            // make selectingDialog refresh
                                            try {
                                                // The open dialog still shows the old arrays, so it
                                                // is closed and shown again with isRetainArray true
                                                // to display the new row and ticks; the same
                                                // listener is passed on.
                                                selectingDialog.dismiss();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            showGroupSelectingDialog(aContext, aCardIDs, aToSaveDB, true, aOnSelectedGroupsListener);
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }
                });
    }
    /* -- group selecting -- */

    /* ++ set groups editing to DB ++ */
    public static class SetGroupsTask extends AsyncTask<String, Integer, Boolean> {
        private Context mContext = null;
        /**
         * Groups chosen in the dialog; onFinish also receives this list, without the Favorites
         * entry added per card.
         */
        private ArrayList<CategoryModel> mToInsertGroups = null;
        private ProgressDialog mProgressDialog = null;
        /**
         * When false, doInBackground still loads each card but writes nothing and reports success.
         */
        private boolean mToSaveDB = true;

        SetGroupsTask(Context aContext, ArrayList<CategoryModel> aInsertGroups, boolean aToSaveDB) {
            mContext = aContext;
            mToInsertGroups = aInsertGroups;
            mToSaveDB = aToSaveDB;
        }

        /**
         * Runs on the UI thread and shows a non-cancelable spinner until onPostExecute.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // setup progress dialog
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(mContext.getResources().getString(R.string.Tip_PleaseWait));

            // show progress dialog
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(final String... params) {
            boolean aSucceedSave = false;
            for (String aCardID : params) {
                // Each card is loaded in full so it can be rewritten whole.
                CardModel aCompletedCard = Card.queryCompletedCard(mContext, aCardID);
                ArrayList<CategoryModel> aCardGroups = new ArrayList<>(mToInsertGroups);
                // keep favorite info if DBData_mIsFavorite info is wrong
                if (CardModelManager.isFavorite(aCompletedCard.mGroups)) {
                    CategoryModel favoritesGroup = new CategoryModel();
                    favoritesGroup.mGUID = Global.DEFAULT_UUID.FAVORITES;
                    updateGroupName(mContext, favoritesGroup);
                    aCardGroups.add(favoritesGroup);
                }

                if (mToSaveDB) {
                    aCompletedCard.mGroups.clear();
                    aCompletedCard.mGroups.addAll(aCardGroups);
                    // Groups are replaced by deleting the card and inserting it again with the new
                    // list. The result is true if either step succeeded for any card; for example,
                    // with two cards where only the second insert works, it still returns true.
                    if (Card.deleteCard(aCardID)) {
                        aSucceedSave = true;
                    }
                    if (Card.insertCard(aCompletedCard, aCompletedCard.mGroups)) {
                        aSucceedSave = true;
                    }
                } else {
                    aSucceedSave = true;
                }
            }
            return aSucceedSave;
        }

        @Override
        protected void onPostExecute(final Boolean isSaved) {
            // dismiss loading dialog
            if (mContext instanceof Activity) {
                Activity act = (Activity) mContext;
                try {
                    if (mProgressDialog != null && mProgressDialog.isShowing() && !act.isFinishing()) {

                        mProgressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Uses the static listener, meaning the one from the latest show, and passes the
            // chosen groups without the per-card Favorites entry.
            if (mSelectedGroupsListener != null) {
                mSelectedGroupsListener.onFinish(isSaved, mToInsertGroups);
            }

            super.onPostExecute(isSaved);
        }
    }
    /* -- set groups editing to DB -- */
}
