/*
 * putItems copies ImportActivity's static lists for the picked source into mItems. Local sources
 * add File objects and cloud sources add CloudEntry objects, and putItems records how many .wcxf
 * rows lead the list. onBindViewHolder reads the name, size and modified time from either type.
 * Clicks pass the position and mWCXFCount to the listener, which can then map a position p to the
 * .wcxf list when p < count, or to index p − count of the .vcf list. putItems does not notify, so
 * callers must call notifyDataSetChanged after it, as the delete handler does.
 */
package com.zenvetia.bcr.worldcard.interfaces.importPage;

import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.ImportActivity;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.cloudstorage.CloudEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * The import files of the source picked in ImportFragment (ImportActivity.mClickedPosition: 1 local
 * storage, 2 to 4 a cloud drive): the .wcxf files first, then the .vcf files, as ImportActivity's lists
 * hold them, so a row's position indexes those lists the way ImportSelectorFragment reads them. In edit
 * mode a local file's row shows a delete button that deletes the file.
 */
public class ImportAdapter extends RecyclerView.Adapter<ImportAdapter.ViewHolder> {

    public interface OnItemClickListener {
        /** viewType 0: the row was clicked; 1: its file was deleted. backupListCount is the number of .wcxf rows. */
        void onItemClick(View v, int viewType, int backupListCount, int position);

        /**
         * Returns whether the long click was consumed, and the adapter passes that result on to
         * the view.
         */
        boolean onItemLongClick(View v, int viewType, int backupListCount, int position);
    }

    /**
     * Read when a row is bound and when it is clicked. After changing it, the rows must be
     * re-bound for the delete buttons to appear or disappear.
     */
    public boolean mIsEditMode = false;

    private final ImportActivity mActivity;
    /**
     * Holds File or CloudEntry objects. Binding treats anything that is not a File as a
     * CloudEntry.
     */
    private final ArrayList<Object> mItems = new ArrayList<Object>();
    /**
     * The number of leading .wcxf rows. It is 0 when no source is picked or the cloud .wcxf list
     * is null.
     */
    private int mWCXFCount = 0;
    private OnItemClickListener mOnItemClickListener;

    public ImportAdapter(ImportActivity activity) {
        mActivity = activity;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /** Refills the rows from ImportActivity's lists of the picked source. */
    public void putItems() {
        mItems.clear();
        mWCXFCount = 0;
        // Any other value of mClickedPosition leaves the list empty. For local storage both lists
        // are used unchecked, so they must not be null.
        if (ImportActivity.mClickedPosition == 1) {
            mItems.addAll(ImportActivity.mLocalWCXFList);
            mWCXFCount = ImportActivity.mLocalWCXFList.size();
            mItems.addAll(ImportActivity.mLocalVCFList);
        } else if (ImportActivity.mClickedPosition >= 2 && ImportActivity.mClickedPosition <= 4) {
            // A null cloud list simply adds no rows.
            if (ImportActivity.mCloudWCXFList != null) {
                mItems.addAll(ImportActivity.mCloudWCXFList);
                mWCXFCount = ImportActivity.mCloudWCXFList.size();
            }
            if (ImportActivity.mCloudVCFList != null) {
                mItems.addAll(ImportActivity.mCloudVCFList);
            }
        }
    }

    public void clearItems() {
        mItems.clear();
        mWCXFCount = 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_import, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Object item = mItems.get(position);
        String name;
        long size;
        long modified;
        if (item instanceof File) {
            File file = (File) item;
            name = file.getName();
            size = file.length();
            modified = file.lastModified();
        } else {
            CloudEntry entry = (CloudEntry) item;
            // When a cloud entry has no name, the last segment of its path is shown.
            name = entry.mName != null ? entry.mName : new File(entry.mPath).getName();
            size = entry.mSize;
            modified = entry.mModifiedTime;
        }
        holder.mPrimaryText.setText(name);
        // Shows the size, two spaces, then the modified date and time in the device's date and
        // time formats.
        holder.mSecondaryText.setText(FileManager.getFileSizeString(size) + "  "
                + DateFormat.getDateFormat(mActivity).format(new Date(modified)) + " "
                + DateFormat.getTimeFormat(mActivity).format(new Date(modified)));
        // Only local files can be deleted, so cloud rows never show the button.
        holder.mDeleteButton.setVisibility(mIsEditMode && item instanceof File ? View.VISIBLE : View.GONE);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than taken from the bind, because rows
                // may have shifted since then. NO_POSITION means the row is being removed or
                // re-laid out.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && !mIsEditMode && mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(v, 0, mWCXFCount, position);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = holder.getAdapterPosition();
                // Unlike a short click, a long click is reported in edit mode too.
                return position != RecyclerView.NO_POSITION && mOnItemClickListener != null
                        && mOnItemClickListener.onItemLongClick(v, 0, mWCXFCount, position);
            }
        });
        holder.mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // The row under this holder may no longer be a local file by the time of the
                // click, so the type is checked again.
                if (position == RecyclerView.NO_POSITION || !(mItems.get(position) instanceof File)) {
                    return;
                }
                File file = (File) mItems.get(position);
                FileUtil.deleteFile(file.getAbsolutePath());
                // The file is in only one of the two lists. Removing it from the other has no
                // effect.
                ImportActivity.mLocalWCXFList.remove(file);
                ImportActivity.mLocalVCFList.remove(file);
                // The rows are rebuilt from the updated lists, so mWCXFCount is recounted before
                // the listener is called.
                putItems();
                notifyDataSetChanged();
                if (mOnItemClickListener != null) {
                    // Reports the deleted row's old position with the new count. Worked example:
                    // with 3 .wcxf and 2 .vcf rows, deleting row 1 reports position 1 with a count
                    // of 2.
                    mOnItemClickListener.onItemClick(v, 1, mWCXFCount, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView mPrimaryText;
        final TextView mSecondaryText;
        final ImageView mDeleteButton;

        ViewHolder(View itemView) {
            super(itemView);
            mPrimaryText = itemView.findViewById(R.id.textView_PrimaryText);
            mSecondaryText = itemView.findViewById(R.id.textView_SecondaryText);
            mDeleteButton = itemView.findViewById(R.id.imageView_Delete);
        }
    }
}
