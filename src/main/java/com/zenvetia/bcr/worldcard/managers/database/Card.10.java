package com.zenvetia.bcr.worldcard.managers.database;

import android.content.Context;
import android.database.Cursor;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The helper class for managing card-related data from SQLite database.
 */
public class Card extends DatabaseBase {


		private static void duplicateOtherCards(ArrayList<CardModel> list,
				ArrayList<ArrayList<CardModel>> newList)
	{
		// The caller's list is consumed: on return it is empty, and each group of two or more
		// cards with equal keys is added to newList, first card leading. Lists of 0 or 1 cards are
		// left untouched.
		if(list.size() > 1)
		{
			for(CardModel model : list)
			{
				// Keys are rebuilt for every card, so any mFieldString set earlier is replaced.
				model.mFieldString = sortFieldString(model);				
			}
			
			// Empty or null keys sort after non-empty ones, and the comparator stores "" into a
			// null key as a side effect. Grouping below scans the whole remaining list, so it does
			// not depend on this order.
			Collections.sort(list , new Comparator<CardModel>() {

				@Override
				public int compare(CardModel lhs, CardModel rhs) {
					if(lhs == rhs)
					{
						return 0;
					}
					else if(lhs == null && rhs != null)
					{
						if(rhs.mFieldString == null || rhs.mFieldString.length() == 0)
						{
							return 0;
						}
						else
						{
							return 1;
						}
					}
					else if(rhs == null && lhs != null)
					{
						if(lhs.mFieldString == null || lhs.mFieldString.length() == 0)
						{
							return 0;
						}
						else
						{
							return -1;
						}
					}
					else
					{
						if(lhs != null && (lhs.mFieldString == null || lhs.mFieldString.length() == 0))
						{
							lhs.mFieldString = "";
							if(rhs != null && (rhs.mFieldString == null || rhs.mFieldString.length() == 0))
							{
								rhs.mFieldString = "";
								return 0;
							}
							else
							{
								return 1;
							}	
						}
						else if(rhs != null && (rhs.mFieldString == null || rhs.mFieldString.length() == 0))
						{
							rhs.mFieldString = "";
							return -1;
						}
						else
						{
							return lhs.mFieldString.compareToIgnoreCase(rhs.mFieldString);
						}						
					}
				}			
				
			}); 
			
			while(list.size() > 0)
			{
				boolean isDuplication = false;
				ArrayList<CardModel> tmp = new ArrayList<CardModel>();
				CardModel firstitem = list.get(0);
				if(firstitem != null && firstitem.mFieldString != null)
				{
					for(int i=1 ; i<list.size() ; i++)
					{
						CardModel nextItem = list.get(i);
						if(nextItem != null && nextItem.mFieldString != null)
						{
							// Matching ignores case, while the key parts were sorted
							// case-sensitively. Cards whose keys are empty all compare equal and
							// therefore land in one group.
							if(firstitem.mFieldString.equalsIgnoreCase(nextItem.mFieldString))
							{
								tmp.add(nextItem);
								isDuplication = true;
							}		
						}
					}
				}
				else
				{
					for(int i=1 ; i<list.size() ; i++)
					{
						CardModel nextItem = list.get(i);
						if(nextItem != null && nextItem.mFieldString == firstitem.mFieldString)
						{
							tmp.add(nextItem);
							isDuplication = true;
						}
					}
				}
				if(isDuplication)
				{
					tmp.add(0, firstitem);
					newList.add(tmp);
					for(CardModel model : tmp)
					{
						// remove uses equals and drops the first match, so the group leaves the
						// list before the next pass and no card is grouped twice.
						list.remove(model);
					}
				}
				else
				{
					list.remove(firstitem);
				}
			}		
		}
	}
	
	/**
	 * Builds a comparison key for the card by sorting and concatenating its valid normalized field values.
	 */
	private static String sortFieldString(CardModel currentCard)
	{
		// A null card yields "", which makes it equal to every other card without valid fields.
		String outputString = "";
		if(currentCard != null)
		{
			ArrayList<String> tmpList = new ArrayList<String>();
			// Expects at least fourteen field groups. Each valid value becomes "type|subtype"
			// followed by the value with no separator, e.g. type 3, subtype 2, value "555" gives
			// "3|2555".
			for(CardFieldModel model : currentCard.mNormalizedFields.get(0))
			{
				for(int i=0 ; i<=7 ; i++)
				{
					if(StringUtil.isValid(model.mData[i]))
					{
						tmpList.add(String.valueOf(model.mType) + 
								"|" + String.valueOf(i) + model.mData[i]);
					}
				}			
			}
			for(CardFieldModel model : currentCard.mNormalizedFields.get(1))
			{
				if(StringUtil.isValid(model.mValue))
				{
					tmpList.add(String.valueOf(model.mType) + 
							"|" + String.valueOf(model.mSubtype) + 
							model.mValue);	
				}
			}
			for(CardFieldModel model : currentCard.mNormalizedFields.get(2))
			{
				if(StringUtil.isValid(model.mValue))
				{
					tmpList.add(String.valueOf(model.mType) + 
							"|" + String.valueOf(model.mSubtype) + 
							model.mValue);	
				}
			}
			// Only data slots 1, 2, 4 and 6 count for this group, so values in its other slots
			// never affect duplicate detection.
			for(CardFieldModel model : currentCard.mNormalizedFields.get(3))
			{
				if(StringUtil.isValid(model.mData[1]))
				{
					tmpList.add(String.valueOf(model.mType) + 
							"|" + String.valueOf(1) + model.mData[1]);
				}
				if(StringUtil.isValid(model.mData[2]))
				{
					tmpList.add(String.valueOf(model.mType) + 
							"|" + String.valueOf(2) + model.mData[2]);
				}
				if(StringUtil.isValid(model.mData[4]))
				{
					tmpList.add(String.valueOf(model.mType) + 
							"|" + String.valueOf(4) + model.mData[4]);
				}
				if(StringUtil.isValid(model.mData[6]))
				{
					tmpList.add(String.valueOf(model.mType) + 
							"|" + String.valueOf(6) + model.mData[6]);
				}
			}
			for(CardFieldModel model : currentCard.mNormalizedFields.get(4))
			{
				if(StringUtil.isValid(model.mValue))
				{
					tmpList.add(String.valueOf(model.mType) + 
							"|" + String.valueOf(model.mSubtype) + 
							model.mValue);	
				}
			}		
			for(CardFieldModel model : currentCard.mNormalizedFields.get(5))
			{
				if(StringUtil.isValid(model.mValue))
				{
					tmpList.add(String.valueOf(model.mType) + 
							"|" + String.valueOf(model.mSubtype) + 
							model.mValue);	
				}
			}
			for(CardFieldModel model : currentCard.mNormalizedFields.get(6))
			{
				if(StringUtil.isValid(model.mValue))
				{
					tmpList.add(String.valueOf(model.mType) + 
							"|" + String.valueOf(model.mSubtype) + 
							model.mValue);	
				}
			}
			for(CardFieldModel model : currentCard.mNormalizedFields.get(7))
			{
				if(StringUtil.isValid(model.mValue))
				{
					tmpList.add(String.valueOf(model.mType) + 
							"|" + String.valueOf(model.mSubtype) + 
							model.mValue);	
				}
			}
			// Groups 8 and 10 to 13 leave the subtype out, so two fields there differing only by
			// subtype yield the same entry.
			for(CardFieldModel model : currentCard.mNormalizedFields.get(8))
			{
				if(StringUtil.isValid(model.mValue))
				{
					tmpList.add(String.valueOf(model.mType) + 
							"|" + model.mValue);	
				}
			}
			for(CardFieldModel model : currentCard.mNormalizedFields.get(9))
			{
				if(StringUtil.isValid(model.mValue))
				{
					tmpList.add(String.valueOf(model.mType) + 
							"|" + String.valueOf(model.mSubtype) + 
							model.mValue);	
				}
			}
			for(CardFieldModel model : currentCard.mNormalizedFields.get(10))
			{
				if(StringUtil.isValid(model.mValue))
				{
					tmpList.add(String.valueOf(model.mType) + 
							"|" + model.mValue);	
				}
			}		
			for(CardFieldModel model : currentCard.mNormalizedFields.get(11))
			{
				if(StringUtil.isValid(model.mValue))
				{
					tmpList.add(String.valueOf(model.mType) + 
							"|" + model.mValue);	
				}
			}		
			for(CardFieldModel model : currentCard.mNormalizedFields.get(12))
			{
				if(StringUtil.isValid(model.mValue))
				{
					tmpList.add(String.valueOf(model.mType) + 
							"|" + model.mValue);	
				}
			}	
			for(CardFieldModel model : currentCard.mNormalizedFields.get(13))
			{
				if(StringUtil.isValid(model.mValue))
				{
					tmpList.add(String.valueOf(model.mType) + 
							"|" + model.mValue);	
				}
			}
			if(tmpList.size() > 0)
			{
				// Sorting makes the key independent of the order fields were stored in. Entries
				// are joined without a delimiter.
				Collections.sort(tmpList , new Comparator<String>() {

					@Override
					public int compare(String lhs, String rhs) {
						return lhs.compareTo(rhs);
					}				
					
				});
				for(String item : tmpList)
				{
					outputString = outputString + item;
				}
			}							
		}
		return outputString;		
	}
		
	/**
	 * Gets a CardModel instance from a row of the WCCard table together with its fields in WCCardField.
	 * If isContainNonMutualField is checked, the card model will contain all of related fields.
	 * 
	 * @param cardCursor
	 *        					 The card dataset from WCCard table. The cursor has to point to the valid row position.
	 * @param isContainNonMutualField
	 *      				 	 Check to contain all of related fields. Else, only fields of type 1 and 7 and the
	 *                                       combined company, department and job title fields will be added.
	 * @return CardModel 	 Return a CardModel object when arguments are valid, else an object with default value.
	 */
		public static CardModel queryCardForCheckingDuplication(Context context, Cursor cardCursor, boolean isContainNonMutualField){
		// When mSQL or the cursor is null, this default model is returned with only its initial
		// values and no normalized fields.
		CardModel card = new CardModel();
		boolean isQueried = false;
		if (mSQL != null){
			if(cardCursor != null){
				// The cursor is read at its current row and never moved, so the caller positions
				// it first.
				card.mID = cardCursor.getString(cardCursor.getColumnIndex("GUID"));
				card.mDisplayName = cardCursor.getString(cardCursor.getColumnIndex("DisplayName"));
				card.mFirstName = cardCursor.getString(cardCursor.getColumnIndex("FirstName"));
				card.mLastName = cardCursor.getString(cardCursor.getColumnIndex("LastName"));
				card.mDisplayCompany = cardCursor.getString(cardCursor.getColumnIndex("DisplayCompany"));
				card.mCreatedTime = cardCursor.getString(cardCursor.getColumnIndex("CreateTime"));
				card.mModifiedTime = cardCursor.getString(cardCursor.getColumnIndex("ModifiedTime"));
				// An empty display name is replaced by the combined first and last name, with an
				// empty middle part.
				if(card.mDisplayName == null || card.mDisplayName.length() == 0) {
					card.mDisplayName = CardModelManager.getCombinedFullName(context, card.mFirstName, "", card.mLastName);
				}
				isQueried = true;
			}
			if(isQueried){
				ArrayList<CardFieldModel> nonMacthFields = new ArrayList<CardFieldModel>();
				ArrayList<CardFieldModel> matchedFields = new ArrayList<CardFieldModel>();
				ArrayList<CardFieldModel> companyFields = new ArrayList<CardFieldModel>();
				ArrayList<CardFieldModel> deptFields = new ArrayList<CardFieldModel>();
				ArrayList<CardFieldModel> jobTitleFields = new ArrayList<CardFieldModel>();
				Cursor cardFieldCursor = mSQL.rawQuery("SELECT * FROM WCCardField WHERE CardID=?",
						new String[] { String.valueOf(card.mID) });
				// Without a field cursor the normalized fields are built from an empty list.
				if(cardFieldCursor != null){
					while(cardFieldCursor.moveToNext()){
						CardFieldModel field = queryField(cardFieldCursor);
						// Types 1 and 7 are always kept and types 2, 4 and 5 are merged into
						// combined records; other types are kept only when isContainNonMutualField
						// is set.
						switch (field.mType) {
						case 1:
							nonMacthFields.add(field);
							break;
						case 2:
							companyFields.add(field);
							break;
						case 4:
							deptFields.add(field);
							break;
						case 5:
							jobTitleFields.add(field);
							break;
						case 7:
							nonMacthFields.add(field);
							break;
						default:
							if(isContainNonMutualField) {
								nonMacthFields.add(field);
							}
							break;
						}
					}
					cardFieldCursor.close();
					// Combine company, department and job title fields that share the same key in mData[10].
					boolean canMatch = true;
					for(CardFieldModel companyField : companyFields)
					{
						if(StringUtil.isValid(companyField.mData[10])) {
							
							boolean isFind = false;
							for(CardFieldModel queryField : matchedFields)
							{
								// Keys are compared case-sensitively. A second company field with
								// the same key overwrites the first one's company slots instead of
								// adding a record.
								if(companyField.mData[10].
										equals(queryField.mData[10]))
								{
									queryField.mSource = companyField.mSource;
									queryField.mIsMain = companyField.mIsMain;
									queryField.mData[0] = String.valueOf(companyField.mID);
									queryField.mData[1] = companyField.mValue;
									queryField.mData[2] = companyField.mData[0];
									queryField.mSyncData[0] = companyField.mSyncData[0];
									isFind = true;
									break;
								}					
							}
							if(!isFind)
							{
								CardFieldModel removeValuesModel = new CardFieldModel();
								removeValuesModel.mCardID = card.mID;
								removeValuesModel.mSource = companyField.mSource;
								removeValuesModel.mType = 100;
								removeValuesModel.mIsMain = companyField.mIsMain;
								removeValuesModel.mData[0] = String.valueOf(companyField.mID);
								removeValuesModel.mData[1] = companyField.mValue;
								removeValuesModel.mData[2] = companyField.mData[0];
								removeValuesModel.mData[10] = companyField.mData[10];
								removeValuesModel.mValueType = 4;
								removeValuesModel.mSyncData[0] = companyField.mSyncData[0];
								matchedFields.add(removeValuesModel);
							}
						}
						else
						{
							// One company field without a key stops the keyed pass, and the
							// department and job title passes are skipped too.
							canMatch = false;
							break;
						}
					}
					if(canMatch)
					{
						for(CardFieldModel deptField : deptFields)
						{
							if(StringUtil.isValid(deptField.mData[10])) {
								
								boolean isFind = false;
								for(CardFieldModel queryField : matchedFields)
								{
									if(deptField.mData[10].
											equals(queryField.mData[10]))
									{
										queryField.mData[3] = String.valueOf(deptField.mID);
										queryField.mData[4] = deptField.mValue;
										queryField.mDepartmentSyncData[0] = deptField.mSyncData[0];
										isFind = true;
										break;
									}					
								}
								if(!isFind)
								{
									CardFieldModel removeValuesModel = new CardFieldModel();
									removeValuesModel.mCardID = card.mID;
									removeValuesModel.mSource = deptField.mSource;
									removeValuesModel.mType = 100;
									removeValuesModel.mData[3] = String.valueOf(deptField.mID);
									removeValuesModel.mData[4] = deptField.mValue;
									removeValuesModel.mData[10] = deptField.mData[10];
									removeValuesModel.mValueType = 4;
									removeValuesModel.mDepartmentSyncData[0] = deptField.mSyncData[0];
									matchedFields.add(removeValuesModel);
								}
							}
							else
							{
								canMatch = false;
								break;
							}
						}					
					}

					if(canMatch)
					{
						for(CardFieldModel jobTitleField : jobTitleFields)
						{
							if(StringUtil.isValid(jobTitleField.mData[10])) {
								
								boolean isFind = false;
								for(CardFieldModel queryField : matchedFields)
								{
									if(jobTitleField.mData[10].
											equals(queryField.mData[10]))
									{
										queryField.mData[5] = String.valueOf(jobTitleField.mID);
										queryField.mData[6] = jobTitleField.mValue;
										queryField.mJobTitleSyncData[0] = jobTitleField.mSyncData[0];
										isFind = true;
										break;
									}					
								}
								if(!isFind)
								{
									CardFieldModel removeValuesModel = new CardFieldModel();
									removeValuesModel.mCardID = card.mID;
									removeValuesModel.mSource = jobTitleField.mSource;
									removeValuesModel.mType = 100;
									removeValuesModel.mData[5] = String.valueOf(jobTitleField.mID);
									removeValuesModel.mData[6] = jobTitleField.mValue;
									removeValuesModel.mData[10] = jobTitleField.mData[10];
									removeValuesModel.mValueType = 4;
									removeValuesModel.mJobTitleSyncData[0] = jobTitleField.mSyncData[0];
									matchedFields.add(removeValuesModel);
								}
							}
							else
							{
								canMatch = false;
								break;
							}
						}						
					}

					// Without usable keys, pair the company, department and job title fields by position.
					if(!canMatch)
					{
						// Any field without a key in mData[10] discards the partial keyed result,
						// and records are rebuilt by position: the i-th company, department and
						// job title fields share the i-th record. Two companies and one department
						// give two records, with the department on the first.
						matchedFields.clear();
						int count = 0;
						for(CardFieldModel Model : companyFields)
						{
							if(count < matchedFields.size())
							{
								CardFieldModel tmp = matchedFields.get(count);
								tmp.mSource = Model.mSource;
								tmp.mIsMain = Model.mIsMain;
								tmp.mData[0] = String.valueOf(Model.mID);
								tmp.mData[1] = Model.mValue;
								tmp.mData[2] = Model.mData[0];
								tmp.mSyncData[0] = Model.mSyncData[0];
							}
							else
							{
								CardFieldModel tmp = new CardFieldModel();
								tmp.mCardID = card.mID;
								// A record created from a company field here gets source 0, while
								// department and job title records keep their field's source.
								tmp.mSource = 0;
								tmp.mType = 100;
								tmp.mIsMain = Model.mIsMain;
								tmp.mData[0] = String.valueOf(Model.mID);
								tmp.mData[1] = Model.mValue;
								tmp.mData[2] = Model.mData[0];
								// The synthesized key is the card ID followed by the position, so
								// card "abc" gets "abc0", "abc1" and so on.
								tmp.mData[10] = card.mID + String.valueOf(count);
								tmp.mValueType = 4;
								tmp.mSyncData[0] = Model.mSyncData[0];
								matchedFields.add(tmp);
							}
							++count;
						}
						count = 0;
						for(CardFieldModel deptModel : deptFields)
						{
							if(count < matchedFields.size())
							{
								CardFieldModel tmp = matchedFields.get(count);
								tmp.mData[3] = String.valueOf(deptModel.mID);
								tmp.mData[4] = deptModel.mValue;
								tmp.mDepartmentSyncData[0] = deptModel.mSyncData[0];
							}
							else
							{
								CardFieldModel tmp = new CardFieldModel();
								tmp.mCardID = card.mID;
								tmp.mSource = deptModel.mSource;
								tmp.mType = 100;
								tmp.mData[3] = String.valueOf(deptModel.mID);
								tmp.mData[4] = deptModel.mValue;
								tmp.mData[10] = card.mID + String.valueOf(count);
								tmp.mValueType = 4;
								tmp.mDepartmentSyncData[0] = deptModel.mSyncData[0];
								matchedFields.add(tmp);
							}
							++count;
						}
						count = 0;
						for(CardFieldModel jobTitleModel : jobTitleFields)
						{
							if(count < matchedFields.size())
							{
								CardFieldModel tmp = matchedFields.get(count);
								tmp.mData[5] = String.valueOf(jobTitleModel.mID);
								tmp.mData[6] = jobTitleModel.mValue;
								tmp.mJobTitleSyncData[0] = jobTitleModel.mSyncData[0];
							}
							else
							{
								CardFieldModel tmp = new CardFieldModel();
								tmp.mCardID = card.mID;
								tmp.mSource = jobTitleModel.mSource;
								tmp.mType = 100;
								tmp.mData[5] = String.valueOf(jobTitleModel.mID);
								tmp.mData[6] = jobTitleModel.mValue;
								tmp.mData[10] = card.mID + String.valueOf(count);
								tmp.mValueType = 4;
								tmp.mJobTitleSyncData[0] = jobTitleModel.mSyncData[0];
								matchedFields.add(tmp);
							}
							++count;
						}
					}
					// Combined records follow the plain fields in the list passed to
					// createNormalizedFields.
					nonMacthFields.addAll(matchedFields);

				}


				card.mNormalizedFields = CardModelManager.createNormalizedFields(nonMacthFields);
			}
		}
		return card;
	}		
	
	public static CopyOnWriteArrayList<CardModel> querySearchedCardList(Context context, String keyword)
	  {
		CopyOnWriteArrayList<CardModel> cardList = new CopyOnWriteArrayList<CardModel>();
	    ArrayList<String> cardIds = new ArrayList<String>();
	    // A null or empty keyword, or no database, returns an empty list.
	    if ((mSQL != null) && (keyword != null) && (keyword.length() > 0)) {
	      // The same "%keyword%" pattern is bound once for FieldValue and each of Data1 to Data9,
	      // ten placeholders in all. Fields of type 101 are never searched. DISTINCT returns each
	      // card once, in no stated order.
	      Cursor cursor = mSQL.rawQuery("SELECT DISTINCT CardID FROM WCCardField WHERE FieldType!=101 AND (FieldValue LIKE ? OR Data1 LIKE ?" + " OR Data2 LIKE ?" + " OR Data3 LIKE ?" + " OR Data4 LIKE ?" + " OR Data5 LIKE ?" + " OR Data6 LIKE ?" + " OR Data7 LIKE ?" + " OR Data8 LIKE ?" + " OR Data9 LIKE ?)", new String[] {
	          "%" + keyword + "%", "%" + keyword + "%", "%" + keyword + "%", "%" + keyword + "%", "%" + keyword + "%", "%" + keyword + "%", "%" + keyword + "%", "%" + keyword + "%", "%" + keyword + "%", "%" + keyword + "%" });
	      if (cursor != null) {
	        while (cursor.moveToNext()) {
	          cardIds.add(cursor.getString(cursor.getColumnIndex("CardID")));
	        }
	        cursor.close();
	      }
	      Iterator<String> iterator = cardIds.iterator();
	      while (iterator.hasNext())
	      {
	        String cardId = iterator.next();
	        // IDs for which querySimpleCard returns null are left out of the result.
	        CardModel card = querySimpleCard(context, cardId);
	        if (card != null) {
	          cardList.add(card);
	        }
	      }
	    }
	    return cardList;
	  }

}
