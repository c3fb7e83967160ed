/*
 * Dialog that lets the user pick one or more contact categories and reports the choice through a
 * Handler. setCategory must run before the dialog is built: it puts the OTHER category first and
 * drops ALL and FAVORITE. The multi-choice list keeps the first entry exclusive of all others and
 * never lets the selection become empty. The OK button sends the chosen categories as a list with
 * CATEGORY_SELECTED_DONE, and the back key sends CATEGORY_SELECTED_CANCEL.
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
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.retrofit.models.CategoryInfoMultiLayer;

import java.util.ArrayList;

public class CategoryAccountFragment extends DialogFragment {

    private Handler mHandler;
    private ArrayList<CategoryInfoMultiLayer> mCategories = new ArrayList<CategoryInfoMultiLayer>();

    /**
     * Message what codes sent to the handler; they differ from the 100 and 101 used by
     * CompanyAccountFragment.
     */
    public static final int CATEGORY_SELECTED_CANCEL = 200;
    public static final int CATEGORY_SELECTED_DONE = 201;

    public void setHandler(Handler handler) { mHandler = handler; }
    /**
     * Appends to mCategories without clearing it; only the first OTHER category is taken, and it
     * goes first.
     */
    public void setCategory(ArrayList<CategoryInfoMultiLayer> categories) {
        for(CategoryInfoMultiLayer category : categories) {
            if(category.categoryType.equalsIgnoreCase("OTHER")) {
                mCategories.add(category);
                break;
            }
        }
        for(CategoryInfoMultiLayer category : categories) {
            // Skips ALL and FAVORITE, and also OTHER, which was already added above.
            if(category.categoryType.equalsIgnoreCase("ALL")|category.categoryType.equalsIgnoreCase("FAVORITE")|category.categoryType.equalsIgnoreCase("OTHER")) {
                continue;
            } else {
                mCategories.add(category);
            }
        }
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With no categories, no dialog is created and null is returned.
        if(mCategories != null && mCategories.size() > 0) {
            // Checked flags indexed like mCategories and items; the listener below keeps them in
            // step with the list view.
            final boolean[] selectedCategories = new boolean[mCategories.size()];
            String[] items = new String[mCategories.size()];
            int count = 0;
            for(CategoryInfoMultiLayer category : mCategories) {
                // setCategory has already removed ALL and FAVORITE, so count ends equal to the
                // list size and every item slot is filled.
                if(category.categoryType.equalsIgnoreCase("ALL") || category.categoryType.equalsIgnoreCase("FAVORITE")) {
                    continue;
                }
                else
                if(category.categoryType.equalsIgnoreCase("OTHER")) {
                    // OTHER is shown under a localized label instead of its own name.
                    items[count] = getResources().getString(R.string.Com_DefaultCategory_UnFiled);
                    count++;
                }
                else {
                    items[count] = category.name;
                    count++;
                }
            }
            // The first entry starts checked; it is OTHER when the input had one, otherwise the
            // first remaining category.
            selectedCategories[0] = true;
            final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setMultiChoiceItems(items, selectedCategories, new DialogInterface.OnMultiChoiceClickListener() {
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            // Checking or unchecking entry 0 clears all the others; touching any
                            // other entry clears entry 0, so entry 0 and the rest are never
                            // checked together.
                            if(which == 0) {
                                for(int i = 1; i < selectedCategories.length; i++) {
                                    selectedCategories[i] = false;
                                    ((AlertDialog) dialog).getListView().setItemChecked(i, selectedCategories[i]);
                                }
                            } else {
                                selectedCategories[0] = false;
                                ((AlertDialog) dialog).getListView().setItemChecked(0, selectedCategories[0]);
                            }
                            // Example with three entries: entry 0 is checked and the user checks
                            // entry 2, so entry 0 is cleared and the flags become false, false,
                            // true.
                            selectedCategories[which] = isChecked;

                            int checked_count = 0;
                            for(int i = 0; i < selectedCategories.length; i++) {
                                if(selectedCategories[i]) {
                                    checked_count++;
                                }
                            }
                            // If the user unchecks the last checked entry, entry 0 is checked
                            // again, so the selection is never left empty.
                            if(checked_count == 0) {
                                selectedCategories[0] = true;
                                ((AlertDialog) dialog).getListView().setItemChecked(0, selectedCategories[0]);
                            }
                        }
                    })
                    .setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Handled by the click listener set on the positive button after show()
                        }
                    })
                    .setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // User cancelled the dialog
                        }
                    })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                            // Back dismisses the dialog and reports a cancel; returning true
                            // consumes the key.
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                dialog.dismiss();
                                if (mHandler != null) {
                                    Message msg = new Message();
                                    msg.what = CATEGORY_SELECTED_CANCEL;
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
                    .show();

            // The button is fetched after show() because AlertDialog creates its buttons only
            // then; replacing its listener keeps the dialog open when the OK click should not
            // close it.
            Button positve = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positve.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (mHandler != null) {
                        ArrayList<CategoryInfoMultiLayer> categorys = new ArrayList();
                        for(int i = 0; i < mCategories.size(); i++) {
                            // Collects the checked categories in list order.
                            if(selectedCategories[i]) {
                                categorys.add(mCategories.get(i));
                            }
                        }
                        if(categorys.size() > 0) {
                            Message msg = new Message();
                            msg.what = CATEGORY_SELECTED_DONE;
                            msg.obj = (Object) categorys;
                            mHandler.sendMessage(msg);
                            try {
                                dialog.dismiss();
                            }
                            catch( Exception e ) {
                                e.printStackTrace();
                            }
                        } else {
                            // With nothing selected, the dialog stays open and a hint is shown.
                            Toast toast = Toast.makeText(
                                    getActivity(), getActivity().getResources().getString(R.string.Tip_SelectImportCategory),
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    else {
                        // With no handler, OK only closes the dialog.
                        try {
                            dialog.dismiss();
                        }
                        catch( Exception e ) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            return dialog;
        }
        else {
            return null;
        }
    }
}
