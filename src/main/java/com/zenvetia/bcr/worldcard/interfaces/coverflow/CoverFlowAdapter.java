/*
 * Supplies fixed-size card images to a cover-flow widget through the BaseAdapter contract. The
 * constructor sizes each cover from the screen width of the Activity it is given. putItem rebuilds
 * the EntryItem list from a card list and works out an index letter for each card from the stored
 * sort preferences. getView then loads each card's saved image at cover size, or draws a generated
 * image from the card's database record when none loads.
 */
package com.zenvetia.bcr.worldcard.interfaces.coverflow;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.BitmapUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.phonetic.JNISDK_PHONETIC;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Adapter supplying card images to the cover flow.
 */
public class CoverFlowAdapter extends BaseAdapter {
	/**
	 * Cover size in pixels, fixed at construction. getView decodes every card image to these
	 * bounds.
	 */
	private int mCoverWidth, mCoverHeight;
	public static final int TYPE_ENTRY = 0;

	/** The Context. */
	private Context mContext;

	/** The current List. */
	private List<Item> mItems = new ArrayList<>();

	public CoverFlowAdapter(Context context) {
		mContext = context;
		// The context must be an Activity, or this cast throws.
		Display display = ((Activity)mContext).getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		// Width is 34.375% of the display width, and height keeps a 7:11 ratio to the width. On a
		// display 1080 pixels wide: 1080 × 0.34375 = 371.25, truncated to 371, made even as 370,
		// and height 370 × 7 / 11 = 235.45, truncated to 235.
		mCoverWidth = (int) (size.x * 0.34375F);

		// Keep the cover width even
		if (mCoverWidth % 2 == 1) {
			mCoverWidth--;
		}

		mCoverHeight = (int) (mCoverWidth * 7.0F / 11.0F);
	}

	/**
	 * Gets the item card.
	 * 
	 * @param position
	 *            the position
	 * @return the item card
	 */
	public Item getItemCard(int position) {
		return mItems.get(position);
	}

	public int getItemCount() {
		return mItems.size();
	}

	public void putItem(CopyOnWriteArrayList<CardModel> cardList) {

		// This method changes only the data; the caller refreshes the view.
		if (cardList == null || cardList.size() <= 0) {
			mItems.clear();
			return;
		}

		// Locking the list only excludes other code that synchronizes on the same instance.
		// Iterating a CopyOnWriteArrayList reads a snapshot in any case.
		synchronized (cardList) {
			int sortField = AppPreferenceManager.getSortField(mContext);
			int sortLanguageMode = CardModelManager.getSortLangFromIndexMode(mContext);
			// Rows are built in a local list and swapped in at the end, so the old rows stay in
			// place until the new set is complete.
			List<Item> items = new ArrayList<>();

			// Only sort field values 0, 1, 4 and 5 produce rows. Any other value leaves the
			// adapter empty.
			switch (sortField) {
				case 0:
				case 1:
					for (CardModel card : cardList) {
						String sectionHeader = "";
						if (card.mLetter != null && card.mLetter.length() > 0) {
							switch (sortLanguageMode) {
								case 1:
								case 3:
									sectionHeader = (card.mLetter.toUpperCase());
									break;
								case 2:
									char first = card.mLetter.charAt(0);
									// Hiragana letters are indexed by their phonetic reading
									if (first >= '\u3041' && first <= '\u3093') {
										char[] phonetic = new char[1025];
										char[] mUniBuffer = new char[]{card.mLetter.charAt(0)};

										// The lookup gets the first character and the app's data
										// directory path as bytes. Only a result of 1 with a
										// non-blank reading sets the header to the index of the
										// reading's first character; every other outcome falls
										// back to the upper-cased letter.
										byte resault = JNISDK_PHONETIC.JPFindVoice(mUniBuffer, phonetic, (mContext.getApplicationInfo().dataDir + File.separator).getBytes(),
												(byte) 0);

										if (resault == 1) {
											String voice = String.valueOf(phonetic).trim();
											if (voice != null && voice.length() > 0) {
												sectionHeader += CardModelManager.getHiraganaIndex(voice.charAt(0));
											} else {
												sectionHeader = (card.mLetter.toUpperCase());
											}
										} else {
											sectionHeader = (card.mLetter.toUpperCase());
										}
									} else {
										sectionHeader = (card.mLetter.toUpperCase());
									}
									break;
								case 4:
									sectionHeader = (card.mLetter.toUpperCase());
									break;
								case 5:
									char ch = card.mLetter.charAt(0);
									// A letter that is '#' or sorts after '0' keeps its
									// upper-cased form. Anything else becomes its decimal char
									// code, so '0' becomes "48" and '!' becomes "33".
									if (ch == '#' || ch > '0') {
										sectionHeader = card.mLetter.toUpperCase();
									} else {
										sectionHeader = String.valueOf((int) ch);
									}
									break;
								case 6:
									sectionHeader = (card.mLetter.toUpperCase());
									break;
								case 7:
									sectionHeader = card.mLetter.toUpperCase();
									break;
								default:
									sectionHeader = card.mLetter.toUpperCase();
									break;
							}
						} else {
							// A card with no letter is given '#' on the shared CardModel itself,
							// not only in this row.
							card.mLetter = "#";
							sectionHeader = "#";
						}
						
						items.add(new EntryItem(card.mID, card.mDisplayName, card.mDisplayCompany, card.mDisplayJobTitle, sectionHeader, false));
					}
					break;
				case 4:
				case 5:
					for (CardModel card : cardList) {
						// These sort fields carry no index letter, so the header is empty.
						items.add(new EntryItem(card.mID, card.mDisplayName, card.mDisplayCompany, card.mDisplayJobTitle, "", false));
					}
					break;
			}

			mItems.clear();
			mItems.addAll(items);
		}
	}

	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	/**
	 * Ids are positions, so they change whenever putItem reorders the list.
	 */
	public long getItemId(int position) {
		return position;
	}

	static class ViewHolder {
		public TextView text;
		public ImageView image;
	}

	// returns the cover view showing the card image
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;

		// A new view is inflated without a parent and its holder is stored as the tag. Recycled
		// views reuse that holder.
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.item_coverflow, null);
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.label);
			// The label is hidden when created and never shown by this adapter, so covers display
			// images only.
			holder.text.setVisibility(View.GONE);
			holder.image = (ImageView) convertView.findViewById(androidx.mediarouter.R.id.image);

			convertView.setTag(holder);

		} else {

			holder = (ViewHolder) convertView.getTag();
		}

		Item item = mItems.get(position);

		// putItem only adds EntryItems, so every row it builds passes this check.
		if (item == null || !(item instanceof EntryItem)) {
			return convertView;
		}

		EntryItem entryItem = (EntryItem) item;

		String cardId = entryItem.mCardID;

		Bitmap mCardBitmap = null;

		String path;

		// The stored image is tried first and decoded to the cover bounds. A missing file, or a
		// null from the decoder, leads to the generated image below.
		path = ImageManager.getCardImagePath(cardId, true);

		if (FileUtil.isFileExists(path)) {
			mCardBitmap = BitmapUtil.loadClearBitmapForCoverFlow(path, mCoverWidth, mCoverHeight);
		}

		if (mCardBitmap == null) {

			// Without a usable image, the card is read from the database and drawn into a
			// generated image through the Activity's inflater, so every such bind runs a query.
			CardModel card = Card.queryCompletedCard(mContext, cardId);

			if (holder.image != null)
				holder.image.setImageBitmap(ImageManager.createFakeCardImage(mContext, ((Activity) mContext).getLayoutInflater(), card, true, true));

		} else {
			if (holder.image != null) {
				holder.image.setImageBitmap(mCardBitmap);
			}
		}
		if (holder.text != null)
			holder.text.setText(entryItem.mPrimaryText);

		return convertView;
	}

	public static class Item {
		public int mViewType;
	}

	/**
	 * mLetter holds the section header computed in putItem, which is empty for sort fields 4 and
	 * 5.
	 */
	public static class EntryItem extends Item {
		public String mCardID;
		public String mPrimaryText;
		public String mSecondaryText;
		public String mTertiaryText;
		public String mLetter;
		public boolean mIsUnverified;

		public EntryItem(String cardID, String primaryText, String secondaryText, String tertiaryText, String letter, boolean isUnverified) {
			mViewType = TYPE_ENTRY;

			mCardID = cardID;
			mPrimaryText = primaryText;
			mSecondaryText = secondaryText;
			mTertiaryText = tertiaryText;
			mLetter = letter;
			mIsUnverified = isUnverified;
		}
	}

}
