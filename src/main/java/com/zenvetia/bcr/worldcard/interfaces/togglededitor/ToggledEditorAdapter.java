/*
 * Shows the categories in the static ToggledEditorFragment.mEditableToggledList as rows of an
 * editor list, each with a name and a remove button. The adapter keeps no copy of the list, so its
 * count, items and names are read from that static list on every call and follow any change made
 * to it. Tapping a row's remove button records that row's category GUID and opens a confirmation
 * dialog. Confirming starts a SetToggledCategoryTask for that single GUID with the Handler given
 * at construction, and cancelling does nothing.
 */
package com.zenvetia.bcr.worldcard.interfaces.togglededitor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenvetia.bcr.worldcard.models.category.CategoryModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.retrofit.task.SetToggledCategoryTask;

import java.util.ArrayList;

public class ToggledEditorAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;

    /**
     * Not used by the adapter itself; it is passed to every SetToggledCategoryTask that the delete
     * dialog starts.
     */
    private Handler mHandler;
    /**
     * GUID of the row whose remove button was tapped last, kept in a field because the dialog's
     * Delete listener reads it later, after onClick has returned.
     */
    private String mDeleteCategoryGUID;

    public ToggledEditorAdapter(Context context, Handler handler) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mHandler = handler;
    }

    /**
     * Reads mName straight from the shared static list, so a position outside it throws
     * IndexOutOfBoundsException.
     */
    public String getGroupName(int position) {
        return ToggledEditorFragment.mEditableToggledList.get(position).mName;
    }

    @Override
    public int getCount() {
        return ToggledEditorFragment.mEditableToggledList.size();
    }

    @Override
    public Object getItem(int position) {
        return ToggledEditorFragment.mEditableToggledList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids follow the row position, not the category, so a row's id changes when the list is
        // reordered.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated on each call and convertView is not used; with a null parent, the
        // root layout params from the XML are not applied.
        View view = mInflater.inflate(R.layout.item_togglededitor_entry, null);
        // Bundles the row's views with the CategoryModel at this position, so the click listener
        // can find its category from the tapped view alone.
        ViewTag viewTag = new ViewTag(
                (FrameLayout) view.findViewById(R.id.click_remove),
                (TextView) view.findViewById(R.id.textView_GroupName),
                (TextView) view.findViewById(R.id.textView_NumberOfCards),
                ToggledEditorFragment.mEditableToggledList.get(position));

        view.setTag(viewTag);
        viewTag.mRemoveButton.setVisibility(View.VISIBLE);
        // Tagging the button too lets onClick recover this row's ViewTag from v without capturing
        // position.
        viewTag.mRemoveButton.setTag(viewTag);
        viewTag.mRemoveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ViewTag viewTag = (ViewTag) v.getTag();

                mDeleteCategoryGUID = viewTag.mCategoryModel.mGUID;

                // With setCancelable(false) the dialog can only be closed by its Delete or Cancel
                // button.
                new AlertDialog.Builder(mContext)
                        .setCancelable(false)
                        .setTitle(R.string.Data_AskDeleteToggledCategory)
                        .setMessage(R.string.Data_WarnDeleteToggledCategory)
                        .setPositiveButton(R.string.Data_Delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A one-element list holding the remembered GUID, passed with
                                // false as the task's fourth argument.
                                ArrayList<String> categoryGUIDList = new ArrayList<>();
                                categoryGUIDList.add(mDeleteCategoryGUID);
                                // THREAD_POOL_EXECUTOR lets the task run in parallel with other
                                // AsyncTasks instead of queuing behind them on the default serial
                                // executor.
                                new SetToggledCategoryTask(mContext, mHandler, categoryGUIDList, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing here, the dialog just gets dismissed
                            }
                        })
                        .show();
            }
        });

        String groupName = getGroupName(position);

        viewTag.mTextViewGroupName.setText(groupName);
        // The color comes from the R class of another package, not from this app's R.
        viewTag.mTextViewGroupName.setTextColor(mContext.getResources().getColor(com.zenvetia.tipsmanager.R.color.black));
        // The card-count view is cleared, so these rows never show a count.
        viewTag.mTextViewNumberOfCards.setText("");
        return view;
    }


    /**
     * Row holder kept both as the row's tag and as the remove button's tag.
     */
    class ViewTag {
        private FrameLayout mRemoveButton;
        private TextView mTextViewNumberOfCards;
        private TextView mTextViewGroupName;
        private CategoryModel mCategoryModel;

        public ViewTag(
                FrameLayout button,
                TextView textViewGroupName,
                TextView textViewNumberOfCards,
                CategoryModel categoryModel) {
            mRemoveButton = button;
            mTextViewGroupName = textViewGroupName;
            mTextViewNumberOfCards = textViewNumberOfCards;
            mCategoryModel = categoryModel;
        }
    }
}
