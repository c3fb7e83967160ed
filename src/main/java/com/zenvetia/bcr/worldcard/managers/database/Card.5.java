package com.zenvetia.bcr.worldcard.managers.database;

import android.content.Context;
import android.database.Cursor;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.category.CategoryModel;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.models.AccountInfoLess;
import java.util.ArrayList;

public class Card extends DatabaseBase {
	
    public static CardModel queryCompletedCard(Context context, String cardID) {
    	CardModel card = new CardModel();
    	Cursor cursor;
    	final String queryCardSQL = "SELECT * FROM WCCard WHERE GUID=?";
	    if(mSQL != null) {
	    	cursor = mSQL.rawQuery(queryCardSQL, new String[] { String.valueOf(cardID) });
	    	boolean isQueried = false;
	    	if(cursor != null) {
		    	// WCCard can return several rows for one GUID, one per group. The first row fills
		    	// the card and every row adds its group.
		    	while(cursor.moveToNext()) {
		    		if(!isQueried) {
			    		querySimpleCard(card, context, cursor, true);
			    		isQueried = true;
		    		}
					CategoryModel group = new CategoryModel();
					group.mGUID = cursor.getString(cursor.getColumnIndex("GroupID"));
					String sql = "SELECT * FROM MultiCategory WHERE GUID=?";
					// A group missing from MultiCategory is still added, with its name left unset.
					Cursor cursorCategory = mSQL.rawQuery(sql, new String[] { String.valueOf(group.mGUID) });
					if(cursorCategory != null) {
						if(cursorCategory.moveToFirst())
							group.mName = cursorCategory.getString(cursorCategory.getColumnIndex("Name"));
						cursorCategory.close();
					}
					card.mGroups.add(group);
				}
		    	cursor.close();
	    	}
	    	// Fields, names and shared accounts load only when a card row matched. The owner,
	    	// creator and editor lookups below run either way.
	    	if(isQueried) {
	    		ArrayList<CardFieldModel> cardFields = new ArrayList<CardFieldModel>();
	    		ArrayList<CardFieldModel> organizationMainFields = new ArrayList<CardFieldModel>();
	    		ArrayList<CardFieldModel> organizationFields = new ArrayList<CardFieldModel>();
	    		ArrayList<CardFieldModel> departmentFields = new ArrayList<CardFieldModel>();
	    		ArrayList<CardFieldModel> jobTitleFields = new ArrayList<CardFieldModel>();
	    		ArrayList<CardFieldModel> simpleCardFields = new ArrayList<CardFieldModel>();
	    		ArrayList<CardFieldModel> customCardFields = new ArrayList<CardFieldModel>();
	    		CardFieldModel mainNameField = new CardFieldModel();

				final String queryCardFieldSQL = "SELECT * FROM WCCardField WHERE CardID=?";
		    	// Fields are looked up by card.mID, while entries built below take the cardID
		    	// argument as their card ID.
		    	cursor = mSQL.rawQuery(queryCardFieldSQL, new String[] { String.valueOf(card.mID) });
		    	if(cursor != null) {
			    	while(cursor.moveToNext()) {
			    		CardFieldModel cardField = queryField(cursor);
			    		// Organization, department and job title fields (types 2, 4, 5) never
			    		// enter cardFields directly. They only reach it merged into type-100
			    		// entries.
			    		switch(cardField.mType) {
			    		case 1:
			    			// The first name field with a valid mData[8] supplies the main name
			    			// value and source. Every name field is still kept.
			    			String mainName = cardField.mData[8];
			    			if(!StringUtil.isValid(mainNameField.mValue)
			    					&& StringUtil.isValid(mainName)) {
			    				mainNameField.mValue = mainName;
			    				mainNameField.mSource = cardField.mSource;
			    			}
			    			cardFields.add(cardField);
			    			break;
			    		case 2:
			    			organizationFields.add(cardField);
			    			break;
		    			case 4:
		    				departmentFields.add(cardField);
		    				break;
		    			case 5:
		    				jobTitleFields.add(cardField);
		    				break;
		    			case 3:
			    			// When only the country code in mData[5] is present, the country name
			    			// is filled in before the combined address replaces mValue.
			    			if(!StringUtil.isValid(cardField.mData[4])
			    					&& StringUtil.isValid(cardField.mData[5])) {
			    				cardField.mData[4] = CardModelManager.getCountryNameByCode(context, cardField.mData[5], -1);
			    			}
				    		cardField.mValue = CardModelManager.getCombinedFullAddress(cardField.mData);
				    		cardFields.add(cardField);
				    		break;
		    			case 6:
		    				simpleCardFields.add(cardField);
		    				break;
		    			case 10:
		    				// Subtype 1001 marks custom fields. Other type-10 fields pass through
		    				// unchanged.
		    				if(cardField.mSubtype == 1001) {
		    					customCardFields.add(cardField);
		    				} else {
		    					cardFields.add(cardField);
		    				}
		    				break;
		    			default:
		    				cardFields.add(cardField);
		    				break;
			    		}
			    	}
			    	cursor.close();
			    	
			    	// Every organization field must carry a UUID to be merged by it.
			    	boolean isValid = true;
			    	for(CardFieldModel organizationField : organizationFields) {
			    		String uuid = organizationField.mData[10];
			    		if(!StringUtil.isValid(uuid)) {
			    			isValid = false;
			    			break;
			    		}
			    		
			    		// Type-100 layout: mData[0], [1] and [2] are the organization ID, value
			    		// and the organization's own mData[0]. [3] and [4] are the department ID
			    		// and value, [5] and [6] the job title ID and value, and [10] the UUID.
			    		boolean isFound = false;
			    		for(CardFieldModel organizationMainField : organizationMainFields) {
			    			String uuidMain = organizationMainField.mData[10];
			    			if(uuid.equals(uuidMain)) {
			    				organizationMainField.mSource = organizationField.mSource;
			    				organizationMainField.mIsMain = organizationField.mIsMain;
			    				// The list starts empty, so a match here means a second
			    				// organization field with the same UUID, which overwrites the
			    				// first one's data.
			    				organizationMainField.mData[0] = String.valueOf(organizationField.mID);
			    				organizationMainField.mData[1] = organizationField.mValue;
			    				organizationMainField.mData[2] = organizationField.mData[0];
			    				organizationMainField.mSyncData[0] = organizationField.mSyncData[0];
			    				
			    				isFound = true;
			    				break;
			    			}
			    		}
			    		if(!isFound) {
				    		CardFieldModel organizationMainField = new CardFieldModel();
				    		organizationMainField.mCardID = cardID;
				    		organizationMainField.mSource = organizationField.mSource;
				    		organizationMainField.mType = 100;
				    		organizationMainField.mIsMain = organizationField.mIsMain;
				    		organizationMainField.mData[0] = String.valueOf(organizationField.mID);
				    		organizationMainField.mData[1] = organizationField.mValue;
				    		organizationMainField.mData[2] = organizationField.mData[0];
				    		organizationMainField.mData[10] = organizationField.mData[10];
				    		organizationMainField.mValueType = 4;
				    		organizationMainField.mSyncData[0] = organizationField.mSyncData[0];
				    		organizationMainFields.add(organizationMainField);
			    		}
			    	}
			    	
			    	// Every department field must carry a UUID to be merged by it.
			    	if(isValid) {
				    	for(CardFieldModel departmentField : departmentFields) {
				    		String uuid = departmentField.mData[10];
				    		if(!StringUtil.isValid(uuid)) {
				    			isValid = false;
				    			break;
				    		}
				    		
				    		boolean isFound = false;
				    		for(CardFieldModel organizationMainField : organizationMainFields) {
				    			String uuidMain = organizationMainField.mData[10];
				    			if(uuid.equals(uuidMain)) {
				    				organizationMainField.mData[3] = String.valueOf(departmentField.mID);
				    				organizationMainField.mData[4] = departmentField.mValue;
				    				organizationMainField.mDepartmentSyncData[0] = departmentField.mSyncData[0];
				    				
				    				isFound = true;
				    				break;
				    			}
				    		}
				    		// A department whose UUID matches no organization gets its own entry
				    		// with no organization data.
				    		if(isFound)	continue;
			    			
				    		CardFieldModel organizationMainField = new CardFieldModel();
				    		organizationMainField.mCardID = cardID;
				    		organizationMainField.mSource = departmentField.mSource;
				    		organizationMainField.mType = 100;
				    		organizationMainField.mData[3] = String.valueOf(departmentField.mID);
				    		organizationMainField.mData[4] = departmentField.mValue;
				    		organizationMainField.mData[10] = departmentField.mData[10];
				    		organizationMainField.mValueType = 4;
				    		organizationMainField.mDepartmentSyncData[0] = departmentField.mSyncData[0];
				    		organizationMainFields.add(organizationMainField);
				    	}
			    	}
			    	
			    	// Every job title field must carry a UUID to be merged by it.
			    	if(isValid) {
				    	for(CardFieldModel jobTitleField : jobTitleFields) {
				    		String uuid = jobTitleField.mData[10];
				    		if(!StringUtil.isValid(uuid)) {
				    			isValid = false;
				    			break;
				    		}
				    		
				    		boolean isFound = false;
				    		for(CardFieldModel organizationMainField : organizationMainFields) {
				    			String uuidMain = organizationMainField.mData[10];
				    			if(uuid.equals(uuidMain)) {
				    				organizationMainField.mData[5] = String.valueOf(jobTitleField.mID);
				    				organizationMainField.mData[6] = jobTitleField.mValue;
				    				organizationMainField.mJobTitleSyncData[0] = jobTitleField.mSyncData[0];
				    				
				    				isFound = true;
				    				break;
				    			}
				    		}
				    		if(isFound)	continue;
			    			
				    		CardFieldModel organizationMainField = new CardFieldModel();
				    		organizationMainField.mCardID = cardID;
				    		organizationMainField.mSource = jobTitleField.mSource;
				    		organizationMainField.mType = 100;
				    		organizationMainField.mData[5] = String.valueOf(jobTitleField.mID);
				    		organizationMainField.mData[6] = jobTitleField.mValue;
				    		organizationMainField.mData[10] = jobTitleField.mData[10];
				    		organizationMainField.mValueType = 4;
				    		organizationMainField.mJobTitleSyncData[0] = jobTitleField.mSyncData[0];
				    		organizationMainFields.add(organizationMainField);
				    	}
			    	}
			    	
			    	// Unable to merge since some data don't have UUID.
		    		// Pair organization, department and job title fields by position instead.
			    	if(!isValid) {
			    		organizationMainFields.clear();
			    		int index = 0;
			    		for(CardFieldModel organizationField : organizationFields) {
			    			if(index < organizationMainFields.size()) {
						    	CardFieldModel organizationMainField = organizationMainFields.get(index);
								organizationMainField.mSource = organizationField.mSource;
					    		organizationMainField.mIsMain = organizationField.mIsMain;
					    		organizationMainField.mData[0] = String.valueOf(organizationField.mID);
					    		organizationMainField.mData[1] = organizationField.mValue;
					    		organizationMainField.mData[2] = organizationField.mData[0];
					    		organizationMainField.mSyncData[0] = organizationField.mSyncData[0];
			    			} else {
					    		CardFieldModel organizationMainField = new CardFieldModel();
					    		organizationMainField.mCardID = cardID;
					    		// Positional organization entries take source 0, while department
					    		// and job title entries created below copy their field's source.
					    		organizationMainField.mSource = 0;
					    		organizationMainField.mType = 100;
					    		organizationMainField.mIsMain = organizationField.mIsMain;
					    		organizationMainField.mData[0] = String.valueOf(organizationField.mID);
					    		organizationMainField.mData[1] = organizationField.mValue;
					    		organizationMainField.mData[2] = organizationField.mData[0];
					    		organizationMainField.mData[10] = cardID + String.valueOf(index);
					    		organizationMainField.mValueType = 4;
					    		organizationMainField.mSyncData[0] = organizationField.mSyncData[0];
					    		organizationMainFields.add(organizationMainField);
			    			}
							index++;
			    		}
			    		
			    		index = 0;
			    		for(CardFieldModel departmentField : departmentFields) {
			    			if(index < organizationMainFields.size()) {
				    			CardFieldModel organizationMainField = organizationMainFields.get(index);
			    				organizationMainField.mData[3] = String.valueOf(departmentField.mID);
			    				organizationMainField.mData[4] = departmentField.mValue;
			    				organizationMainField.mDepartmentSyncData[0] = departmentField.mSyncData[0];
			    			} else {
					    		CardFieldModel organizationMainField = new CardFieldModel();
					    		organizationMainField.mCardID = cardID;
					    		organizationMainField.mSource = departmentField.mSource;
					    		organizationMainField.mType = 100;
					    		organizationMainField.mData[3] = String.valueOf(departmentField.mID);
					    		organizationMainField.mData[4] = departmentField.mValue;
					    		// When an entry is appended here, index equals the list size, so
					    		// generated UUIDs follow positions. For card "C" with one
					    		// organization and three departments the entries are "C0", "C1"
					    		// and "C2", and the last two have no organization data.
					    		organizationMainField.mData[10] = cardID + String.valueOf(index);
					    		organizationMainField.mValueType = 4;
					    		organizationMainField.mDepartmentSyncData[0] = departmentField.mSyncData[0];
					    		organizationMainFields.add(organizationMainField);
			    			}
							index++;
			    		}
			    		
			    		index = 0;
			    		for(CardFieldModel jobTitleField : jobTitleFields) {
			    			if(index < organizationMainFields.size()) {
				    			CardFieldModel organizationMainField = organizationMainFields.get(index);
			    				organizationMainField.mData[5] = String.valueOf(jobTitleField.mID);
			    				organizationMainField.mData[6] = jobTitleField.mValue;
			    				organizationMainField.mJobTitleSyncData[0] = jobTitleField.mSyncData[0];
			    			} else {
				    			CardFieldModel organizationMainField = new CardFieldModel();
					    		organizationMainField.mCardID = cardID;
					    		organizationMainField.mSource = jobTitleField.mSource;
					    		organizationMainField.mType = 100;
					    		organizationMainField.mData[5] = String.valueOf(jobTitleField.mID);
					    		organizationMainField.mData[6] = jobTitleField.mValue;
					    		organizationMainField.mData[10] = cardID + String.valueOf(index);
					    		organizationMainField.mValueType = 4;
					    		organizationMainField.mJobTitleSyncData[0] = jobTitleField.mSyncData[0];
					    		organizationMainFields.add(organizationMainField);
			    			}
							index++;
			    		}
			    	}
			    	
					// Add organization main data into all card fields.
			    	cardFields.addAll(organizationMainFields);
			    	
			    	// Add the simple card fields into main card fields.
			    	cardFields.addAll(simpleCardFields);
			    	
					// Add all custom card fields into main card fields; the first one becomes the main one.
			    	for(int i = 0; i < customCardFields.size(); i++) {
			    		CardFieldModel customCardField = customCardFields.get(i);
			    		// The first custom field becomes the main type-104 entry. The rest keep
			    		// type 10 and get subtype 1003.
			    		if(i == 0) {
			    			customCardField.mType = 104;
			    			customCardField.mSubtype = 0;
			    			customCardField.mOrder = 0;
			    			customCardField.mIsMain = true;
			    		} else {
			    			customCardField.mSubtype = 1003;
			    		}
			    	}
			    	cardFields.addAll(customCardFields);
			    	
			    	// The type-105 main name is added only when some name field had a valid
			    	// mData[8].
			    	if(StringUtil.isValid(mainNameField.mValue)) {
			    		mainNameField.mCardID = cardID;
			    		mainNameField.mType = 105;
			    		mainNameField.mSubtype = 0;
			    		mainNameField.mOrder = 0;
			    		mainNameField.mIsMain = true;
			    		cardFields.add(mainNameField);
			    	}
		    	}
				// Groups 0, 3 and 4 are read below, so the result must hold at least five lists.
				// Group 0 is read with the name layout and group 3 with the type-100 layout.
				card.mNormalizedFields = CardModelManager.createNormalizedFields(cardFields);

		    	if(card.mNormalizedFields.get(0).size() > 0) {
					card.mFirstName = card.mNormalizedFields.get(0).get(0).mData[1];
					card.mLastName = card.mNormalizedFields.get(0).get(0).mData[3];
		    		card.mDisplayName = CardModelManager.getCombinedFullName(context, card.mFirstName, card.mNormalizedFields.get(0).get(0).mData[2], card.mLastName);
		    	}
		    	if(card.mNormalizedFields.get(3).size() > 0) {
					card.mDisplayCompany = card.mNormalizedFields.get(3).get(0).mData[1];
					card.mDisplayJobTitle = card.mNormalizedFields.get(3).get(0).mData[6];
		    	} else {
					card.mDisplayCompany = "";
					card.mDisplayJobTitle = "";
		    	}
		    	// Without address entries the display address, GPS and reserved values are reset.
		    	// Otherwise they are left as they are.
		    	if(card.mNormalizedFields.get(4).size() <= 0) {
		    		card.mDisplayAddress = "";
		    		card.mDisplayGPS = String.valueOf(0);
		    		card.mReserved1 = String.valueOf(0);
		    		card.mReserved2 = "";
		    	}
		    	card.mBeSharedAccountList = new ArrayList<>();
		    	
		    	String[] beSharedAccountList = queryBeSharedAccountList(card.mID);
		    	// Accounts that aren't found or have no valid GUID are skipped.
		    	for(String guid : beSharedAccountList) {
		    		AccountInfoLess accountInfo = queryAccount(guid);
		    		if(accountInfo != null && StringUtil.isValid(accountInfo.guid))
		    			card.mBeSharedAccountList.add(accountInfo);
		    	}
	    	}
	    	
		    AccountInfoLess info = DBManager.mCard.queryAccount(card.mOwnerGuid);
		    if(info != null) {
		    	card.mOwnerName = info.name;
		    }
		    info = DBManager.mCard.queryAccount(card.mCreatorGuid);
		    if(info != null) {
		    	card.mCreatorName = info.name;
		    }
		    info = DBManager.mCard.queryAccount(card.mEditorGuid);
		    if(info != null) {
		    	card.mEditorName = info.name;
		    }
	    }
		return card;
	}
	
	/**
	 * Only type-1 fields are used. mData[1] and [3] are the first and last name, [2] is passed
	 * between them, and [5] and [7] hold their phonetics. Without updateAll only the first and
	 * last names and mValue change.
	 */
	private static void updateDisplayNameByNameField(Context context, CardModel card, CardFieldModel nameField, boolean updateAll) {
		if(card == null || nameField == null || nameField.mType != 1)	return;
		card.mFirstName = nameField.mData[1];
		card.mLastName = nameField.mData[3];
		if(updateAll) {
    		card.mDisplayName = CardModelManager.getCombinedFullName(context, card.mFirstName, nameField.mData[2], card.mLastName);
    		if(StringUtil.isValid(card.mFirstName)) {
    			String firstPhonetic = StringUtil.filterNull(nameField.mData[5]);
    			card.mFirstNameSectionTitle = CardModelManager.getPhoneticSection(context, StringUtil.filterNull(card.mFirstName).toCharArray(), firstPhonetic.length() > 0 ? firstPhonetic.charAt(0) : (char) -1);
    		} else {
    			card.mFirstNameSectionTitle = "";
    		}
    		if(StringUtil.isValid(card.mLastName)) {
    			String lastPhonetic = StringUtil.filterNull(nameField.mData[7]);
    			card.mLastNameSectionTitle = CardModelManager.getPhoneticSection(context, StringUtil.filterNull(card.mLastName).toCharArray(), lastPhonetic.length() > 0 ? lastPhonetic.charAt(0) : (char) -1);
    		} else {
    			card.mLastNameSectionTitle = "";
    		}
		}
		// mValue becomes the mode-0 and mode-1 names joined by "|", e.g. "X" and "Y" give "X|Y".
		// If either is null or empty, mValue keeps its old value.
		String fullNameLocal = CardModelManager.getCombinedFullName(context, card.mFirstName, nameField.mData[2], card.mLastName, 0);
		String fullNameDefault = CardModelManager.getCombinedFullName(context, card.mFirstName, nameField.mData[2], card.mLastName, 1);
		if(fullNameLocal != null && fullNameLocal.length() > 0 && fullNameDefault != null && fullNameDefault.length() > 0) {
			nameField.mValue = fullNameLocal + "|" + fullNameDefault;
		}
	}
	
	/**
	 * Only type-100 entries apply. Company and job title come from mData[1] and [6], and mData[2]
	 * supplies the company phonetic.
	 */
	private static void updateDisplayCompanyByOrganizationField(Context context, CardModel card, CardFieldModel organizationField) {
		if(card == null || organizationField == null || organizationField.mType != 100)	return;
		card.mDisplayCompany = StringUtil.filterNull(organizationField.mData[1]);
		card.mDisplayJobTitle = StringUtil.filterNull(organizationField.mData[6]);
		if(StringUtil.isValid(card.mDisplayCompany)) {
			String companyPhonetic = StringUtil.filterNull(organizationField.mData[2]);
			// The section title is taken from the trimmed company name, not the display value.
			card.mCompanySectionTitle = CardModelManager.getPhoneticSection(context, CardModelManager.getTrimCompany(card.mDisplayCompany).toCharArray(), companyPhonetic.length() > 0 ? companyPhonetic.charAt(0) : (char) -1);
		} else {
			card.mCompanySectionTitle = "";
		}
	}
}
