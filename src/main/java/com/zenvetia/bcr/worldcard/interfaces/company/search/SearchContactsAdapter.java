/*
 * Backs a RecyclerView of company contact search results with a flat list of typed rows: card
 * entries, section headers and a trailing load-more spinner row. putItems rebuilds the list from
 * CardModel objects without notifying the view, loadItem appends a spinner row and refreshes, and
 * updateItem changes one card's download flag. Binding reads selection state from the hosting
 * CompanySearchContactsActivity, so entry rows bind only when the Context passed in is that
 * activity. Row clicks and icon clicks go to one OnItemClickListener with both the adapter
 * position and the position among rows of the same type.
 */
package com.zenvetia.bcr.worldcard.interfaces.company.search;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.CompanySearchContactsActivity;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.util.ArrayList;

public class SearchContactsAdapter extends RecyclerView.Adapter<SearchContactsAdapter.ViewHolder> {
    
    /**
     * View type codes stored in each Item and returned by getItemViewType; onCreateViewHolder
     * picks a layout by them.
     */
    public static final int TYPE_ENTRY  				= 0;
    public static final int TYPE_SECTION 				= 1;
    public static final int TYPE_LOAD_MORE 				= 3;
    
    private Context mContext;
    /**
     * Single source of rows: getItemCount, getItemViewType and binding all index into it, and
     * putItems replaces its contents wholesale.
     */
    private ArrayList<Item> mItems = new ArrayList<Item>();
    private OnItemClickListener mOnItemClickListener;
    
    public static class Item{
    	public int mViewType;
    }
    
    public static class SectionItem extends Item{
    	public String mText;
        
        public SectionItem(String aText) {
        	mViewType 	= TYPE_SECTION;
        	mText 		= aText;
        }
    }
    
    public static class EntryItem extends Item{
    	public String 	mCardID;
    	public String 	mPrimaryText;
    	public String 	mSecondaryText;
    	public String 	mTertiaryText;
    	public boolean 	mHasDownload;

    	public EntryItem(String aCardID, String aPrimaryText, String aSecondaryText, String aTertiaryText, boolean aHasDownload) {
    		mViewType 		= TYPE_ENTRY;
    		mCardID 		= aCardID;
    		mPrimaryText 	= aPrimaryText;
    		mSecondaryText 	= aSecondaryText;
    		mTertiaryText 	= aTertiaryText;
    		mHasDownload 	= aHasDownload;
        }
    }
    
    /**
     * Placeholder row with no data, shown as a spinner while the next page loads.
     */
    public static class ProgressSectionItem extends Item{    	
    	public ProgressSectionItem() {
    		mViewType = TYPE_LOAD_MORE;
        }
    }
    
    /**
     * Adds the spinner row at the end and refreshes all rows; it stays until putItems clears the
     * list.
     */
    public void loadItem(){
    	mItems.add(new ProgressSectionItem());
    	notifyDataSetChanged();
    }
    
    /**
     * Out-of-range positions, such as -1 when no row is fully visible, fall back to the last row,
     * so the list must not be empty.
     */
    public Item getItem(int position){
    	if(position < 0 || position >= mItems.size()){
    		return mItems.get(mItems.size()-1);
    	}    	
    	return mItems.get(position);    	
    }
    
    /**
     * Rebuilds every row as an EntryItem from the given cards, dropping sections and the spinner;
     * a null list leaves it empty. It does not notify, so the caller must refresh the view.
     */
    public void putItems(ArrayList<CardModel> aCardList){
    	Log.d("ZenveTia", "putItems");
    	mItems.clear();
    	if(aCardList != null ){
    		Log.d("ZenveTia", "aCardList.size() = " + aCardList.size());
    		for(CardModel cardModel : aCardList){
    			mItems.add(new EntryItem(cardModel.mID, cardModel.mDisplayName, cardModel.mDisplayCompany, cardModel.mDisplayJobTitle, cardModel.mHasDownload));
    		}
    	}
    }
    
    /**
     * Sets the download flag of the first entry whose ID matches ignoring case, then refreshes all
     * rows even when nothing matched.
     */
    public void updateItem(String aCardID, boolean aHasDownload){
    	for(Item item: mItems){
    		if(item.mViewType != TYPE_ENTRY){
    			continue;
    		}
    		EntryItem entry = (EntryItem)item;    		    		
        	if(entry.mCardID.equalsIgnoreCase(aCardID)){
        		entry.mHasDownload = aHasDownload;
                break;            		
            }
    	}
    	notifyDataSetChanged();
    }

	/**
	 * Holds every view any row layout might use; ids absent from the inflated layout leave their
	 * field null, so each row type reads only its own fields.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder {
		public final FrameLayout 		mAction;
		public final FrameLayout 		mContainer;
		public final TextView 			mTextViewText;
		public final TextView 			mTextViewPrimaryText;
		public final TextView 			mTextViewSecondaryText;
		public final TextView 			mTextViewTertiaryText; 
		
	    public ViewHolder(View view) {
	        super(view);
	        mAction 				= view.findViewById(R.id.frameLayout_ActionButton);
	        mContainer 				= view.findViewById(R.id.frameLayout_Container);
	        mTextViewText 			= view.findViewById(R.id.textView_Text);
	        mTextViewPrimaryText 	= view.findViewById(R.id.textView_PrimaryTextLeft);
            mTextViewSecondaryText 	= view.findViewById(R.id.textView_SecondaryText);
            mTextViewTertiaryText 	= view.findViewById(R.id.textView_TertiaryText);
	    }
	}
	
	public SearchContactsAdapter(Context aContext, ArrayList<CardModel> aCardList) {
		mContext = aContext;
		putItems(aCardList);
	}
	
	@Override
	public int getItemViewType(int position){
		return mItems.get(position).mViewType;
	}
		
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = null;
        switch(viewType){
            case TYPE_ENTRY:
            	view = LayoutInflater.from(parent.getContext())
			 		.inflate(R.layout.item_company_entry, parent, false);
            	break;
            case TYPE_SECTION:
            	view = LayoutInflater.from(parent.getContext())
				 		.inflate(R.layout.item_company_section, parent, false);
            	break;
            // The load-more layout gets a ProgressViewHolder, a subclass, so it still fits this
            // adapter's holder type.
            case TYPE_LOAD_MORE:
            	view = LayoutInflater.from(parent.getContext())
				 		.inflate(R.layout.loadmore_progress_item, parent, false);
            	return new ProgressViewHolder(view);
        }
        return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
		// Computed once at bind time and captured by the listeners below along with position; the
		// listeners re-read the item itself at click time.
		final int typePosition = positionToTypePosition(position);
		int viewType = mItems.get(position).mViewType;
		// Load-more rows match no case and keep their layout as inflated.
		switch(viewType){
		case TYPE_ENTRY:
			holder.mContainer.setOnClickListener(new OnClickListener(){				   
				@Override
				public void onClick(View v) {
					if(mOnItemClickListener != null){	
						mOnItemClickListener.onItemClick(v, mItems.get(position).mViewType, position, typePosition);
					}
				}});
			
			holder.mContainer.setOnLongClickListener(new OnLongClickListener() {				
				@Override
				public boolean onLongClick(View v) {
					if(mOnItemClickListener != null){
						return mOnItemClickListener.onItemLongClick(v, mItems.get(position).mViewType, position, typePosition);
					}
					return false;
				}
			});
			
			// Highlights the row only when the activity shows a card viewer and this row's card ID
			// equals the selected one; every other case gives white.
			int bgColor = ((CompanySearchContactsActivity)mContext).mIsCardViewerLayoutExist == false ? 
					mContext.getResources().getColor(com.zenvetia.tipsmanager.R.color.white) : 
					((CompanySearchContactsActivity)mContext).mSelectedGroupCardID.equals(((EntryItem)mItems.get(position)).mCardID) ?
					mContext.getResources().getColor(R.color.background_ListView_Item_Selected) : 
					mContext.getResources().getColor(com.zenvetia.tipsmanager.R.color.white);
			holder.mContainer.setBackgroundColor(bgColor);
			
			// Falls back to a fixed no-name string when the name fails StringUtil.isValid.
			String primaryText = ((EntryItem)mItems.get(position)).mPrimaryText;
			if(StringUtil.isValid(primaryText)) {
				holder.mTextViewPrimaryText.setText(primaryText);
			}
			else {
				holder.mTextViewPrimaryText.setText(R.string.Com_NoName);
			}
			
			// A downloaded card shows the downloaded icon and disables the action frame. The click
			// listener sits on the icon itself and passes the icon as the view, so the listener
			// can tell it apart from a row click.
			ImageView iv = holder.mAction.findViewById(R.id.imageView_ActionIcon);
			if(iv != null){
				if(((EntryItem)mItems.get(position)).mHasDownload){
					iv.setImageResource(R.drawable.company_cloud_downloaded_action);
					holder.mAction.setEnabled(false);
				}else{
					iv.setImageResource(R.drawable.company_cloud_undownload_action);
					holder.mAction.setEnabled(true);
				}									
				iv.setOnClickListener(new OnClickListener(){				   
					@Override
					public void onClick(View v) {
						if(mOnItemClickListener != null){	
							mOnItemClickListener.onItemClick(v, mItems.get(position).mViewType, position, typePosition);
						}
					}});
			}
			
			holder.mTextViewSecondaryText.setText(((EntryItem)mItems.get(position)).mSecondaryText);
			holder.mTextViewTertiaryText.setText(((EntryItem)mItems.get(position)).mTertiaryText);
			
			// Holders are recycled, so the text style is reset to normal on every bind.
			holder.mTextViewPrimaryText.setTypeface(null, Typeface.NORMAL);
			holder.mTextViewPrimaryText.getPaint().setFakeBoldText(false);
			holder.mTextViewSecondaryText.setTypeface(null, Typeface.NORMAL);
			holder.mTextViewSecondaryText.getPaint().setFakeBoldText(false);
			holder.mTextViewTertiaryText.setTypeface(null, Typeface.NORMAL);
			holder.mTextViewTertiaryText.getPaint().setFakeBoldText(false);
			
			break;
		case TYPE_SECTION:
			holder.mTextViewText.setText(((SectionItem)mItems.get(position)).mText);
			break;             
		}
	}

	@Override
	public int getItemCount() {
		return mItems.size();
	}
	
	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}
	
	/**
	 * viewType and position are the adapter's; typePosition is the zero-based index among rows of
	 * the same type.
	 */
	public static interface OnItemClickListener {
		public abstract void onItemClick(View view, int viewType, int position, int typePosition);
		public abstract boolean onItemLongClick(View view, int viewType, int position, int typePosition);
    }
	
	// Convert to viewtype position
	public int positionToTypePosition(int position) {
		// Counts rows of the same type from 0 through position, starting at -1. With rows
		// [section, entry, entry, section, entry], position 4 counts entries 1, 2 and 4 and gives
		// 2. The cost grows linearly with position.
		int currentType = mItems.get(position).mViewType;
		int typePosition = -1;
		for(int i = 0 ; i <= position ; i++) {
			if(currentType == mItems.get(i).mViewType) typePosition++;
		}
		return typePosition;
	}
	
	/**
	 * Extends ViewHolder so onCreateViewHolder can return it; binding in this adapter never
	 * touches its spinner.
	 */
	public class ProgressViewHolder extends SearchContactsAdapter.ViewHolder {
	    public ProgressBar progressBar;
	    public ProgressViewHolder(View v) {
	        super(v);
	        progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
	    }
	}

	
}
