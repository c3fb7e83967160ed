/*
 * The caller supplies the category list and the selected position through the constructor or
 * putItems, and putItems also refreshes the rows. Each row is a single-choice CheckedTextView, and
 * clicks report the row's position to the listener. The adapter never changes mSelectedPosition
 * itself, so the check mark moves only when the caller passes the new position back through
 * putItems.
 */
package com.zenvetia.bcr.worldcard.interfaces.importPage;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.models.category.CategoryModel;

import java.util.ArrayList;

/**
 * The categories an import can file its cards under, one checked row for the selected position (-1:
 * none).
 */
public class ImportCategoryAdapter extends RecyclerView.Adapter<ImportCategoryAdapter.ViewHolder> {

    public interface OnItemClickListener {
        /**
         * From this adapter, source and tag are always 0.
         */
        void onItemClick(View view, int source, int position, int tag);

        boolean onItemLongClick(View view, int source, int position, int tag);
    }

    private Activity mActivity;
    private ArrayList<CategoryModel> mCategoryList;
    private int mSelectedPosition;
    private OnItemClickListener mOnItemClickListener;

    public ImportCategoryAdapter(Activity activity, ArrayList<CategoryModel> categoryList, int selectedPosition) {
        mActivity = activity;
        // A null list becomes an empty one, so getItemCount returns 0 instead of throwing.
        mCategoryList = categoryList != null ? categoryList : new ArrayList<CategoryModel>();
        mSelectedPosition = selectedPosition;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * Replaces the activity used for inflating as well as the data, then re-binds every row.
     */
    public void putItems(FragmentActivity activity, ArrayList<CategoryModel> categoryList, int selectedPosition) {
        mActivity = activity;
        mCategoryList = categoryList != null ? categoryList : new ArrayList<CategoryModel>();
        mSelectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The cast holds because the root of the platform's single-choice layout is a
        // CheckedTextView.
        return new ViewHolder((CheckedTextView) LayoutInflater.from(mActivity)
                .inflate(android.R.layout.simple_list_item_single_choice, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mText.setText(mCategoryList.get(position).mName);
        // A selected position of -1, or any value outside the list, checks no row.
        holder.mText.setChecked(position == mSelectedPosition);
        holder.mText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so a row that has moved reports where it is
                // now.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(v, 0, position, 0);
                }
            }
        });
        holder.mText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = holder.getAdapterPosition();
                return position != RecyclerView.NO_POSITION && mOnItemClickListener != null
                        && mOnItemClickListener.onItemLongClick(v, 0, position, 0);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mCategoryList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final CheckedTextView mText;

        ViewHolder(CheckedTextView itemView) {
            super(itemView);
            mText = itemView;
        }
    }
}
