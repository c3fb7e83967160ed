/*
 * Saves a card record parsed into WCXFModel into the SQLite tables WCCard and WCCardField, and
 * checks whether an incoming card matches one already stored. The duplicate checks compare
 * ModifiedTime values as strings after turning "T" into a space and dropping "Z", so the order of
 * yyyy-MM-dd HH:mm:ss text follows time order. saveWCXFModel writes one WCCard row per category,
 * then the field rows, either inline or through the private insert helpers, each group starting at
 * a FieldID read as the current maximum plus one. doPhoneticSection builds the section-title
 * strings stored with a card, using getHiraganaIndex and isKoreanPhonetic. Direct queries and
 * inserts here go through the mSQL handle, and further card reads go through DBManager.mCard.
 */
package com.zenvetia.bcr.worldcard.managers.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.zenvetia.bcr.wcxf.WCXFModel;
import com.zenvetia.bcr.wcxf.WCXFModel.WCCardAddressDetail;
import com.zenvetia.bcr.wcxf.WCXFModel.WCCardCompany;
import com.zenvetia.bcr.wcxf.WCXFModel.WCCardName;
import com.zenvetia.bcr.wcxf.WCXFModel.WCCardRecord;
import com.zenvetia.bcr.wcxf.WCXFModel.WCCardUserDefine;
import com.zenvetia.bcr.wcxf.WCXFModel.WCXFDate;
import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.defs.UIDefs;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.category.CategoryModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.AddressUtil;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.cpn.JNISDK_CPN;
import com.zenvetia.phonetic.JNISDK_PHONETIC;
import com.zenvetia.retrofit.models.AccountInfoLess;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds only static methods and no instance state of its own; mSQL is not declared here and is
 * reached through DatabaseBase.
 */
public class WCXF extends DatabaseBase {

	/**
	 * Result codes of the duplicate checks. Values 1, 2 and 3 are also the codes
	 * compareModifiedTime returns, so findDuplicateCardByInfo's result can be read against these
	 * constants.
	 */
	public static final class DUPLICATE_STATUS {
		public static final int ERROR = -1;
		public static final int NONE = 0;
		public static final int DUPLICATE_SAME = 1;
		public static final int DUPLICATE_REPLACE = 2;
		public static final int DUPLICATE_CANCEL = 3;
		public static final int NOT_FOUND = 4;
	}
	
	/**
	 * Looks up stored WCCard rows whose GUID equals strOldCardID and classifies the incoming scan
	 * time against their ModifiedTime. Returns NOT_FOUND when mSQL is null, when no row matches,
	 * or when every matching row has a null ModifiedTime. Returns DUPLICATE_SAME on the first row
	 * with an equal time; otherwise the last compared row decides. The GroupID of each row
	 * compared before an equal one is appended to oGroups as a GroupModel carrying only mID.
	 * strScanTime must be non-null.
	 */
	public static int findDuplicateCardByCardID(String strOldCardID, String strScanTime, ArrayList<GroupModel> oGroups) {
		int ret = DUPLICATE_STATUS.NOT_FOUND;

		if (mSQL == null) {
			return ret;
		}
		// saveWCXFModel writes one row per category under the same GUID, so several rows can match
		// here, each with its own GroupID.
		Cursor cDuplicate = mSQL.rawQuery("SELECT * FROM WCCard WHERE GUID=?", new String[]{String.valueOf(strOldCardID)});
		if (cDuplicate != null) {
			if (cDuplicate.getCount() > 0) { //Find
				// cmp keeps the result of the last compared row; if every row is skipped for a
				// null time it stays 0 and ret stays NOT_FOUND.
				int cmp = 0;
				//Time format to yyyy-MM-dd HH:mm:ss
				String strScanTime2 = strScanTime.replace("T", " ").replace("Z", "");
				while (cDuplicate.moveToNext()) {
					String strQueryTime = cDuplicate.getString(cDuplicate.getColumnIndex("ModifiedTime"));
					if (strQueryTime == null) {
						continue;
					}
					//Time format to yyyy-MM-dd HH:mm:ss
					strQueryTime = strQueryTime.replace("T", " ").replace("Z", "");
					// Case-insensitive string order stands in for time order, which holds only
					// while both strings share the same layout and precision. Example: a stored
					// time later than the scan time gives cmp > 0.
					cmp = strQueryTime.compareToIgnoreCase(strScanTime2);
					if (cmp == 0) { //It is duplicate card
						ret = DUPLICATE_STATUS.DUPLICATE_SAME;
						break;
					}
					
					// Reached only for rows whose time differs, so a row found equal adds no
					// group, and neither does any row after it.
					String strGroup = cDuplicate.getString(cDuplicate.getColumnIndex("GroupID"));
					if (strGroup != null && strGroup.length() > 0) {
						GroupModel oTemp = new GroupModel();
						oTemp.mID = strGroup;
						oGroups.add(oTemp);
					}
				}
				// Uses the last non-null comparison. A stored time newer than the scan gives
				// DUPLICATE_CANCEL, and an older one gives DUPLICATE_REPLACE. After the
				// DUPLICATE_SAME break cmp is 0, so neither branch runs.
				if (cmp > 0) { //New card data
					ret = DUPLICATE_STATUS.DUPLICATE_CANCEL;
				} else if (cmp < 0) { //Old card data
					ret = DUPLICATE_STATUS.DUPLICATE_REPLACE;
				}
			}
		}
		if (cDuplicate != null) {
			cDuplicate.close();
		}
		
		return ret;
	}
	
	/**
	 * In-memory variant. It scans oCards for the first card whose mOldCardID equals strOldCardID
	 * and classifies that card's mModifiedTime against strScanTime by the same rules as the
	 * database variant. Only that first match is used, because the method returns from inside the
	 * loop. Returns NOT_FOUND when no card matches. strScanTime must be non-null, and so must the
	 * matched card's mModifiedTime.
	 */
	public static int findDuplicateCardByCardID(String strOldCardID, 
												String strScanTime, 
												CopyOnWriteArrayList<CardModel> oCards, 
												ArrayList<CategoryModel> oGroups) {
		int ret = DUPLICATE_STATUS.NOT_FOUND;

		//Time format to yyyy-MM-dd HH:mm:ss
		String strScanTime2 = strScanTime.replace("T", " ").replace("Z", "");
		int cmp = 0;
		for (CardModel oCard : oCards) {
			if (StringUtil.isValid(oCard.mOldCardID) && oCard.mOldCardID.equals(strOldCardID)) { //Find
				//Time format to yyyy-MM-dd HH:mm:ss
				String strQueryTime = oCard.mModifiedTime.replace("T", " ").replace("Z", "");

				// Example: a stored time later than the scan gives cmp > 0 and DUPLICATE_CANCEL;
				// an earlier one gives DUPLICATE_REPLACE; an equal one gives DUPLICATE_SAME.
				cmp = strQueryTime.compareToIgnoreCase(strScanTime2);
				if (cmp == 0) { //It is duplicate card
					ret = DUPLICATE_STATUS.DUPLICATE_SAME;
				} else {
					if (cmp > 0) { //New card data
						ret = DUPLICATE_STATUS.DUPLICATE_CANCEL;
					} else if (cmp < 0) { //Old card data
						ret = DUPLICATE_STATUS.DUPLICATE_REPLACE;
					}
				}
				
				Card oCardDB = DBManager.mCard;
				// Replaces the matched card's mGroups with the groups read for its mID. The caller
				// sees this through the shared oCards list. Each group with a valid GUID is then
				// copied into oGroups as a new CategoryModel holding only mGUID; null entries and
				// invalid GUIDs are skipped.
				oCard.mGroups = Card.queryGroupsOfCard(oCard.mID);
				for (CategoryModel oG : oCard.mGroups) {
					if (oG == null || !StringUtil.isValid(oG.mGUID)) {
						continue;
					}
					CategoryModel oTemp = new CategoryModel();
					oTemp.mGUID = oG.mGUID;
					oGroups.add(oTemp);
				}
				return ret;
			}
		}
		
		return ret;
	}

    // Finds cards matching the record by name, then by e-mail or company, and compares their modified time
    public static int findDuplicateCardByInfo(Context context, WCXFModel pWCXF, CopyOnWriteArrayList<CardModel> pCards, LinkedList<String> pDuplicateCard) {
        // Works in stages. Names pick the candidate cards; then work, home and other e-mail, and
        // finally company name, are compared with the candidates' normalized fields. Each hit
        // appends the candidate's ID to pDuplicateCard and sets cmp to 1, 2 or 3 through
        // compareModifiedTime, so a later stage runs only while no earlier stage has found a hit.
        // Returns 0 both when no name matches and when names match but nothing else does.
        // Otherwise it returns the code of the last hit, and one stage can add several IDs.
        int ret = DUPLICATE_STATUS.NONE;
        ArrayList<String> oCardsIDMatchName = new ArrayList<String>();
        WCCardRecord oCard = pWCXF.mWCCardRecord;
        boolean bIsDuplicate = false;

        //Find First Name, Last Name in Database
        if (oCard.mNameArray.size() > 0) {
            // For each name in the record at most one card is taken: the first card in pCards not
            // already chosen whose first and last names equal it exactly, with case counted.
            // Example: a record with two names can select two different cards.
            for (WCCardName pWCName : oCard.mNameArray) {
                String strFN = StringUtil.filterNull(pWCName.mFirst);
                String strLN = StringUtil.filterNull(pWCName.mLast);

                for (CardModel pCard : pCards) {
                    if (!oCardsIDMatchName.contains(pCard.mID)) {
                        if (strFN.equals(pCard.mFirstName) &&
                                strLN.equals(pCard.mLastName)) {
                            oCardsIDMatchName.add(pCard.mID);
                            break;
                        }
                    }
                }
            }
        } else { //No Name
            // When the record has no names, the only candidate is the first card whose first and
            // last names are both invalid according to StringUtil.isValid.
            for (CardModel pCard : pCards) {
                if (!oCardsIDMatchName.contains(pCard.mID) &&
                        !StringUtil.isValid(pCard.mFirstName) &&
                        !StringUtil.isValid(pCard.mLastName)) {
                    oCardsIDMatchName.add(pCard.mID);
                    break;
                }
            }
        }

        // Return if no card matches the name
        if (oCardsIDMatchName.size() == 0) {
            return ret;
        }

        // Get Card list from WorldCard by the matched ID list
        ArrayList<CardModel> oCardsMatchName = new ArrayList<CardModel>();
        // Candidates are reloaded as complete cards through DBManager.mCard. The e-mail stages
        // below read index 2 of their mNormalizedFields, and the company stage reads index 3.
        for (String sid : oCardsIDMatchName) {
            Card oCardDB = DBManager.mCard;
            oCardsMatchName.add(oCardDB.queryCompletedCard(context, sid));
        }

        // Holds the last compareModifiedTime result. A value of 0 means no hit yet, and it gates
        // the home e-mail, other e-mail and company stages.
        int cmp = 0;
        //Work Email
        if (oCard.mEmail.mWorkArray.size() > 0) {
            for (CardModel pCard : oCardsMatchName) {
                bIsDuplicate = false;
                // Within one candidate the scan stops at the first non-empty field that equals any
                // work e-mail, ignoring case. Later candidates are still checked, so each of them
                // may add its ID too.
                for (CardFieldModel pField : pCard.mNormalizedFields.get(2)) { //Get Email
                    if (pField.mValue != null && pField.mValue.length() > 0) {
                        for (String strEmail : oCard.mEmail.mWorkArray) {
                            if (strEmail != null && strEmail.equalsIgnoreCase(pField.mValue)) {
                                // The stored time is passed as strOld and the record's time as
                                // strNew. Both must be non-null, because compareModifiedTime
                                // compares them directly.
                                cmp = compareModifiedTime(pCard.mModifiedTime,
                                        oCard.mModifiedTime.getDateString());
                                pDuplicateCard.add(pCard.mID);
                                bIsDuplicate = true;
                                break;
                            }
                        }
                    }
                    if (bIsDuplicate)
                        break;
                }
            }
        }

        // Runs only when the work e-mail stage found nothing. The per-candidate succeeded flag
        // plays the same role as bIsDuplicate in the other stages.
        if (cmp == 0 && oCard.mEmail.mHomeArray.size() > 0) {
            for (CardModel pCard : oCardsMatchName) {
                boolean succeeded = false;
                for (CardFieldModel pField : pCard.mNormalizedFields.get(2)) { //Get Email
                    if (pField.mValue != null && pField.mValue.length() > 0) {
                        for (String strEmail : oCard.mEmail.mHomeArray) {
                            if (strEmail != null && strEmail.equalsIgnoreCase(pField.mValue)) {
                                cmp = compareModifiedTime(pCard.mModifiedTime,
                                        oCard.mModifiedTime.getDateString());
                                pDuplicateCard.add(pCard.mID);
                                succeeded = true;
                                break;
                            }
                        }
                    }
                    if (succeeded)
                        break;
                }
            }
        }

        // Same check against the record's list of other e-mail addresses, again run only while cmp
        // is still 0.
        if (cmp == 0 && oCard.mEmail.mOtherArray.size() > 0) {
            for (CardModel pCard : oCardsMatchName) {
                boolean succeeded = false;
                for (CardFieldModel pField : pCard.mNormalizedFields.get(2)) { //Get Email
                    if (pField.mValue != null && pField.mValue.length() > 0) {
                        for (String strEmail : oCard.mEmail.mOtherArray) {
                            if (strEmail != null && strEmail.equalsIgnoreCase(pField.mValue)) {
                                cmp = compareModifiedTime(pCard.mModifiedTime,
                                        oCard.mModifiedTime.getDateString());
                                pDuplicateCard.add(pCard.mID);
                                succeeded = true;
                                break;
                            }
                        }
                    }
                    if (succeeded)
                        break;
                }
            }
        }

        // Runs only when no e-mail stage found a hit. Each non-empty value in the candidate's
        // organization fields is compared, ignoring case, with every non-null company name in the
        // record.
        if (cmp == 0 && oCard.mCompanyArray.size() > 0) {
            for (CardModel pCard : oCardsMatchName) {
                bIsDuplicate = false;
                //Organization : Company, Department, JobTitle
                for (CardFieldModel pField : pCard.mNormalizedFields.get(3)) { //Get Organization
                    if (pField.mValue != null && pField.mValue.length() > 0) {
                        for (WCCardCompany pWCCardCompnay : oCard.mCompanyArray) {
                            if (pWCCardCompnay.mName != null &&
                                    pWCCardCompnay.mName.equalsIgnoreCase(pField.mValue)) {
                                cmp = compareModifiedTime(pCard.mModifiedTime,
                                        oCard.mModifiedTime.getDateString());
                                pDuplicateCard.add(pCard.mID);
                                bIsDuplicate = true;
                                break;
                            }
                        }
                    }
                    if (bIsDuplicate)
                        break;
                }
            }
        }

        // Returns the compareModifiedTime code: 1 for equal times, 2 when the stored time is older
        // and 3 when it is newer. These numbers coincide with DUPLICATE_SAME, DUPLICATE_REPLACE
        // and DUPLICATE_CANCEL.
        return cmp;
	}


    /**
     * Normalizes both timestamps by replacing "T" with a space and removing "Z". It then maps
     * their case-insensitive order to a code: 1 when equal, 2 when strOld sorts first, and 3 when
     * it sorts after. Both arguments must be non-null, because strOld is dereferenced and
     * compareToIgnoreCase rejects a null argument. Example: an older strOld gives a negative
     * compare, which becomes 2.
     */
    private static int compareModifiedTime(String strOld, String strNew) {
        int ret = 0;
        int cmp = 0;
        //Format Old Time
        if (strOld != null) {
            strOld = strOld.replace("T", " ").replace("Z", "");
        }

        //Format New Time
        if (strNew != null) {
            strNew = strNew.replace("T", " ").replace("Z", "");
        }

        //Compare
        cmp = strOld.compareToIgnoreCase(strNew);

        if (cmp == 0) { //It is duplicate card
            ret = 1;
        } else {
            if (cmp < 0) { //New card data
                ret = 2;
            } else if (cmp > 0) { //Old card data
                ret = 3;
            }
        }
        return ret;
    }

    /**
     * Collects distinct CardID values from name rows (FieldType '1') where Data2 matches the first
     * name and Data4 matches the last name, also accepting rows where either column is NULL.
     * saveWCXFModel fills these two columns from WCCardName.mFirst and mLast. Null or empty IDs
     * are dropped, and an empty list comes back when nothing matches.
     */
    private static ArrayList<String> queryCardIDbyName(String pFirstName, String pLastName) {
        ArrayList<String> ret = new ArrayList<String>();

        String first = null;
        if (pFirstName != null) {
            // Single quotes are doubled because the values are placed in the SQL text as quoted
            // literals; for example, ab'c becomes ab''c.
            first = pFirstName.replace("'", "''");
        }

        String last = null;
        if (pLastName != null) {
            last = pLastName.replace("'", "''");
        }

        //Query cards by first, last, and then we will do compare by Email. Other
        final String strQuery = "SELECT DISTINCT CardID" +
                " FROM WCCardField" +
                " WHERE (Data2='" + first + "'" + " OR Data2 IS NULL)" +
                " AND (Data4='" + last + "'" + " OR Data4 IS NULL)" +
                " AND FieldType='1'"
                ; //It is Name

        Cursor c = mSQL.rawQuery(strQuery, null);
        if (c != null) {
            while (c.moveToNext()) {
                String strID = c.getString(c.getColumnIndex("CardID"));
                if (strID != null && strID.length() > 0) {
                    ret.add(strID);
                }
            }
            c.close();
        }

        return ret;
    }


    // Saves the card record into WCCard (once per category) and its fields into WCCardField
	public static boolean saveWCXFModel(Context context,
                                        WCXFModel pWCXF,
                                        ArrayList<CategoryModel> pCategories,
                                        String strOldCardID)
    {
		// Writes the record under its trimmed mUniqueID: one WCCard row per entry of pCategories,
		// then WCCardField rows whose CardID is that GUID. Returns false when a WCCard,
		// user-defined, name, organization, department or job-title insert reports -1, or when any
		// exception is thrown. Otherwise it returns true. With an empty pCategories no WCCard row
		// is written, but the field rows still are.
		Log.i("CardImport",String.format(Locale.US, "saveWCXFModel: [%d]", pCategories.size()));
		
		ContentValues oValues;
        boolean bIsWorldCardTeam = false;

        //Check Package name
        String name = context.getApplicationInfo().packageName;
        // The package name is matched ignoring case. A zero result marks the team build, which
        // changes how user-defined entries are stored further down.
        int result = name.compareToIgnoreCase("com.zenvetia.bcr.worldcard.team");

        try {
            bIsWorldCardTeam = (result == 0 ? true : false);

            //For WorldCard Account
            for (String strPPAccount : pWCXF.mWCCardRecord.mPPAccountArray) {
                MySetting.updateData(102, strPPAccount);
                break;
            }

            WCCardRecord oCard = pWCXF.mWCCardRecord;
            // mUniqueID must be non-null for trim(). The trimmed value becomes GUID in every
            // WCCard row and CardID in every field row.
            String strGUID = oCard.mUniqueID.trim();

            //Insert WCCard table
            for (CategoryModel pCategory : pCategories) {
                oValues = new ContentValues();
                oValues.put("GroupID", pCategory.mGUID);

                // The favorites category also records a favorite preference for this GUID through
                // the card DAO; the unverified category takes no extra step.
                if (pCategory.mGUID.equals(Global.DEFAULT_UUID.FAVORITES)) { //For favorite category
                    Card oCardDB = DBManager.mCard;
                    oCardDB.insertFavoritePrefIfNotExist(strGUID);
                } else if (pCategory.mGUID.equals(Global.DEFAULT_UUID.UNVERIFIED)) { //For unverified
                }

                //If Card Zero Name Initial Draw Nick Name
                if(oCard.mNameArray.size() <= 0 &&
                        oCard.mNickNameArray.size() > 0) {
                    oCard.mNameArray.add(new WCCardName());
                }

                //Name
                if (oCard.mNameArray.size() > 0) {
                    String strFN = oCard.mNameArray.get(0).mFirst;
                    String strLN = oCard.mNameArray.get(0).mLast;
                    String strMN = oCard.mNameArray.get(0).mMiddle;
                    String strFullName = oCard.mNameArray.get(0).mFull;

                    // FirstName holds the first and middle names combined by CardModelManager,
                    // while DisplayName takes mFull unchanged.
                    String strCombineFirstName = CardModelManager.getCombinedFirstName(strFN, strMN);

                    oValues.put("FirstName", strCombineFirstName);
                    oValues.put("LastName", strLN);
                    oValues.put("DisplayName", strFullName);

                    String strFirstNameSectionTitle = "";
                    // For a CJK first name the phonetic hint comes from the phonetic middle name,
                    // falling back to the phonetic first name, and the title is built from the
                    // combined name. For other names only the phonetic first name is used, and the
                    // title is built from mFirst. A hint of 0xFFFF is the value doPhoneticSection
                    // treats as no hint.
                    if (CardModelManager.isCJKString(strCombineFirstName)) {
                        char c = 0xFFFF;

                        if (strCombineFirstName != null && strCombineFirstName.length() > 0) {
                            if (oCard.mNameArray.get(0).mPhoneticMiddle != null &&
                                    oCard.mNameArray.get(0).mPhoneticMiddle.length() > 0) {
                                c = oCard.mNameArray.get(0).mPhoneticMiddle.charAt(0);
                            } else if (oCard.mNameArray.get(0).mPhoneticFirst != null &&
                                    oCard.mNameArray.get(0).mPhoneticFirst.length() > 0) {
                                c = oCard.mNameArray.get(0).mPhoneticFirst.charAt(0);
                            }

                            strFirstNameSectionTitle = doPhoneticSection(context, strCombineFirstName.toCharArray(), c);
                        }
                    } else {
                        if (oCard.mNameArray.get(0).mFirst != null &&
                                oCard.mNameArray.get(0).mFirst.length() > 0) {
                            char c = 0xFFFF;
                            if (oCard.mNameArray.get(0).mPhoneticFirst != null &&
                                    oCard.mNameArray.get(0).mPhoneticFirst.length() > 0) {
                                c = oCard.mNameArray.get(0).mPhoneticFirst.charAt(0);
                            }
                            strFirstNameSectionTitle = doPhoneticSection(context, oCard.mNameArray.get(0).mFirst.toCharArray(), c);
                        }
                    }
                    // Both section-title columns are written as empty strings when their source
                    // name is null or empty, so whenever a name exists these columns are always
                    // set.
                    oValues.put("FirstNameSectionTitle", strFirstNameSectionTitle);

                    String strLastNameSectionTitle = "";
                    if (oCard.mNameArray.get(0).mLast != null &&
                            oCard.mNameArray.get(0).mLast.length() > 0) {
                        char c = 0xFFFF;
                        if (oCard.mNameArray.get(0).mPhoneticLast != null &&
                                oCard.mNameArray.get(0).mPhoneticLast.length() > 0) {
                            c = oCard.mNameArray.get(0).mPhoneticLast.charAt(0);
                        }
                        strLastNameSectionTitle = doPhoneticSection(context, oCard.mNameArray.get(0).mLast.toCharArray(), c);
                    }
                    oValues.put("LastNameSectionTitle", strLastNameSectionTitle);
                }
                // CompanySectionTitle is written even when the first company has no name, and is
                // then empty. The title is built from getTrimCompany's result, while
                // DisplayCompany keeps the name as given.
                if (oCard.mCompanyArray.size() > 0) {
                    String strCompanyName = oCard.mCompanyArray.get(0).mName;
                    String strCompanyPhonetic = oCard.mCompanyArray.get(0).mPhonetic;
                    String strCompanySectionTitle = "";

                    if (strCompanyName != null && strCompanyName.length() > 0) {
                        oValues.put("DisplayCompany", strCompanyName);

                        char c = 0xFFFF;
                        if (strCompanyPhonetic != null && strCompanyPhonetic.length() > 0) {
                            c = strCompanyPhonetic.charAt(0);
                        }
                        strCompanySectionTitle = doPhoneticSection(context, CardModelManager.getTrimCompany(strCompanyName).toCharArray(), c);
                    }

                    oValues.put("CompanySectionTitle", strCompanySectionTitle);
                }

                if(oCard.mPositionArray.size() > 0) {
                    oValues.put("DisplayJobTitle", oCard.mPositionArray.get(0));
                }

                WCXFModel.WCCardAddressDetail oAddress = null;

                //Only the first work address is displayed
                if (oCard.mAddress.mWorkArray.size() > 0) {
                    oAddress = oCard.mAddress.mWorkArray.get(0);
                }

                String strFullAddress = null;
                // DisplayAddress and the columns after it are set only when
                // getMapSearchableAddress returns a non-empty string. Reserved2 takes the country
                // code, and DisplayGPS and Reserved1 start at 0.
                if (oAddress != null) {
                    strFullAddress = CardModelManager.getMapSearchableAddress(
                            oAddress.mStreet,
                            oAddress.mCity,
                            oAddress.mState,
                            oAddress.mZIP,
                            oAddress.mCountryCode);

                    if (strFullAddress != null &&
                            strFullAddress.length() > 0) {
                        oValues.put("DisplayAddress", strFullAddress);
                        oValues.put("Reserved2", oAddress.mCountryCode);
                        oValues.put("DisplayGPS", 0);
                        oValues.put("Reserved1", 0);
                    }
                }

                //Missing times default to the current time
                String strCurrentTime = DateTimeUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss.SSS");
                String strCreateTime = oCard.mCreateTime.getDateString();
                String strModifyTime = oCard.mModifiedTime.getDateString();
                String strRecognizedTime = oCard.mRecognizedTime.getDateString();

                // A missing create time resets all three times to now, even when the modified or
                // recognized time was present; otherwise each missing time is filled on its own.
                // Example: an empty create time with a set modified time leaves all three equal to
                // the current time.
                if(!StringUtil.isValid(strCreateTime)) {
                    strCreateTime = strCurrentTime;
                    strModifyTime = strCurrentTime;
                    strRecognizedTime = strCurrentTime;
                }

                //Modify time
                if(!StringUtil.isValid(strModifyTime)) {
                    strModifyTime = strCurrentTime;
                }

                //Recognize time
                if(!StringUtil.isValid(strRecognizedTime)) {
                    strRecognizedTime = strCurrentTime;
                }

                oValues.put("GUID", strGUID);
                oValues.put("CreateTime", strCreateTime);
                oValues.put("ModifiedTime", strModifyTime);
                oValues.put("RecognizedTime", strRecognizedTime);
                oValues.put("FrontRecogLang", oCard.mFrontRecogLang);
                oValues.put("RearRecogLang", oCard.mBackRecogLang);

                //Save Old Card ID data for future use
                oValues.put("OldCardID", strOldCardID);

                //Default Creator, Modify account to account data
                AccountInfoLess oAccount = new AccountInfoLess();
                // Creator, owner and editor all take the signed-in user's GUID and name from
                // AppPreferenceManager. The e-mail branch picks the public account when
                // getIsPublicURL is true.
                oAccount.guid = AppPreferenceManager.getInstance().getUserGUID(context);
                oAccount.name = AppPreferenceManager.getInstance().getUserName(context);
                //Check if is public account
                if(AppPreferenceManager.getInstance().getIsPublicURL(context)) {
                    oAccount.email = AppPreferenceManager.getInstance().getUserAccountPublic(context);
                } else {
                    oAccount.email = AppPreferenceManager.getInstance().getUserAccount(context);
                }

                //Default Creator, Owner, Modify to Account data
                oValues.put("CreatorGUID", oAccount.guid);
                oValues.put("CreatorName", oAccount.name);
                oValues.put("OwnerGUID", oAccount.guid);
                oValues.put("OwnerName", oAccount.name);
                oValues.put("EditorGUID", oAccount.guid);
                oValues.put("EditorName", oAccount.name);

                // A -1 from insert ends the whole save with false. No field rows have been written
                // at this point, because they follow the category loop.
                if ((mSQL.insert("WCCard", null, oValues)) == -1) {
                    return false;
                }

            } //for (CategoryModel pCategory : pCategories)

            //Insert WCCardField
            Card oCardDB = DBManager.mCard;
            // Field rows carry explicit FieldID values: the current maximum plus one, advanced by
            // one for each row written inline here.
            int nFieldID = oCardDB.getMaxFieldID() + 1;

            //UserDefine
            String mNote = "";
            // In the team build, user-defined entries do not become field rows. They are folded
            // into mNote as label:content lines and later appended to the note row. Example:
            // entries (A, x) and (B, y) give "A:x\nB:y\n".
            if (bIsWorldCardTeam) {
                for (WCCardUserDefine pUserDefine : oCard.mUserDefineArray) {
                    mNote = mNote + pUserDefine.mLabel + ":" + pUserDefine.mContent + "\n";
                } // for (WCCardUserDefine userDefine : ...)

            } else {
                int nUserDefinedOrder = 1;
                // Otherwise each entry becomes its own type 101 row, with FieldOrder counting from
                // 1. The content goes into FieldValue and the label into Data1, passed through
                // filterTextOfField with 256 and 64.
                for (WCCardUserDefine pUserDefine : oCard.mUserDefineArray) {

                    oValues = new ContentValues();
                    oValues.put("CardID", strGUID); //FK
                    oValues.put("FieldID", nFieldID++);     //PK
                    oValues.put("FieldSource", 0);
                    oValues.put("FieldType", 101);
                    oValues.put("FieldOrder", nUserDefinedOrder++);
                    oValues.put("FieldValue", CardModelManager.filterTextOfField(pUserDefine.mContent , 256));
                    oValues.put("Data1", CardModelManager.filterTextOfField(pUserDefine.mLabel, 64)); //Set label into Data1

                    if((mSQL.insert("WCCardField", null, oValues)) == -1) {
                        return false;
                    }
                } // for (WCCardUserDefine userDefine : ...)
            }

            //Name
            int nFullNameOrder = 0;
            // Writes one name row per WCCardName, with FieldOrder 0, 1, 2 by position. Data1 to
            // Data5 hold prefix, first, middle, last and suffix, and Data6 to Data8 hold the
            // phonetic parts. queryCardIDbyName reads Data2 and Data4 of these rows.
            for (WCCardName pWCName: oCard.mNameArray) {
                oValues = new ContentValues();
                oValues.put("CardID", strGUID); //FK
                oValues.put("FieldID", nFieldID++);     //PK
                oValues.put("FieldSource", 0);
                oValues.put("FieldType", 1);
                oValues.put("ValueType", 4);
                oValues.put("FieldOrder", nFullNameOrder);
                //Full field
                String strFull = CardModelManager.getCombinedFullName(context,
                        pWCName.mFirst, pWCName.mMiddle, pWCName.mLast, 0);

                //Get phonetic full name
                if(strFull != null && strFull.length() > 0) {
                    strFull = strFull + "|";
                    strFull = strFull + CardModelManager.getCombinedFullName(context,
                            pWCName.mFirst, pWCName.mMiddle, pWCName.mLast, 1);
                }

                oValues.put("FieldValue", strFull);
                oValues.put("Data1", CardModelManager.filterTextOfField(pWCName.mPrefix, 64));
                oValues.put("Data2", CardModelManager.filterTextOfField(pWCName.mFirst, 64));
                oValues.put("Data3", CardModelManager.filterTextOfField(pWCName.mMiddle, 64));
                oValues.put("Data4", CardModelManager.filterTextOfField(pWCName.mLast, 64));
                oValues.put("Data5", CardModelManager.filterTextOfField(pWCName.mSuffix, 64));

                oValues.put("Data6", CardModelManager.filterTextOfField(pWCName.mPhoneticFirst, 64));
                oValues.put("Data7", CardModelManager.filterTextOfField(pWCName.mPhoneticMiddle, 64));
                oValues.put("Data8", CardModelManager.filterTextOfField(pWCName.mPhoneticLast, 64));

                // Nicknames pair with names by index, so nicknames beyond the number of names are
                // not stored.
                if (oCard.mNickNameArray.size() > 0 &&
                        nFullNameOrder < oCard.mNickNameArray.size()) {
                    oValues.put("Data9", CardModelManager.filterTextOfField(oCard.mNickNameArray.get(nFullNameOrder), 64));
                }

                //Full Name and Phonetic Full Name
                oValues.put("Data10", pWCName.mFull);
                oValues.put("Data11", pWCName.mPhoneticFull);

                if((mSQL.insert("WCCardField", null, oValues)) == -1) {
                    return false;
                }

                nFullNameOrder++;
            }

            //Address Work
            oCardDB = DBManager.mCard;
            nFieldID = oCardDB.getMaxFieldID() + 1;
            // insertAddress always writes FieldType 3; the number passed before the ID becomes the
            // FieldSubtype of the rows for this list.
            insertAddress(strGUID, oCard.mAddress.mWorkArray, 301, nFieldID);

            //Address Home
            oCardDB = DBManager.mCard;
            nFieldID = oCardDB.getMaxFieldID() + 1;
            insertAddress(strGUID, oCard.mAddress.mHomeArray, 302, nFieldID);

            //Address Other
            oCardDB = DBManager.mCard;
            nFieldID = oCardDB.getMaxFieldID() + 1;
            insertAddress(strGUID, oCard.mAddress.mOtherArray, 303, nFieldID);

            //Organization
            oCardDB = DBManager.mCard;
            // Organization, department and job-title rows are written inline, so they share the
            // single running nFieldID read here.
            nFieldID = oCardDB.getMaxFieldID() + 1;
            int nOrganizationOrder = 0;
            // Data11 is set to the GUID followed by the row index, so the n-th company, department
            // and job title share one Data11 value. Example: GUID g gives g0 and g1 for the first
            // two rows of each kind.
            for (WCCardCompany pWCCardCompnay : oCard.mCompanyArray) {
                oValues = new ContentValues();
                oValues.put("CardID", strGUID); //FK
                oValues.put("FieldID", nFieldID++);     //PK
                oValues.put("FieldSource", 0);
                oValues.put("FieldType", 2);
                oValues.put("FieldSubtype", 0);
                oValues.put("ValueType", 4);
                oValues.put("FieldOrder", nOrganizationOrder);
                oValues.put("FieldValue", CardModelManager.filterTextOfField(pWCCardCompnay.mName, 128));
                oValues.put("Data1", CardModelManager.filterTextOfField(pWCCardCompnay.mPhonetic, 128));

                //SGI
                oValues.put("Data11", strGUID + nOrganizationOrder);

                if (mSQL.insert("WCCardField", null, oValues) == -1) {
                    return false;
                }
                nOrganizationOrder++;
            }

            //Department
            nOrganizationOrder = 0;
            for (String strDepartment : oCard.mDepartmentArray) {
                oValues = new ContentValues();
                oValues.put("CardID", strGUID); //FK
                oValues.put("FieldID", nFieldID++);     //PK
                oValues.put("FieldSource", 0);
                oValues.put("FieldType", 4);
                oValues.put("FieldSubtype", 0);
                oValues.put("ValueType", 1);
                oValues.put("FieldOrder", nOrganizationOrder);
                oValues.put("FieldValue", CardModelManager.filterTextOfField(strDepartment, 128));

                //SGI
                oValues.put("Data11", strGUID + nOrganizationOrder);

                if (mSQL.insert("WCCardField", null, oValues) == -1) {
                    return false;
                }
                nOrganizationOrder++;
            }

            //Job title
            nOrganizationOrder = 0;
            for (String strPosition : oCard.mPositionArray) {
                oValues = new ContentValues();
                oValues.put("CardID", strGUID); //FK
                oValues.put("FieldID", nFieldID++);     //PK
                oValues.put("FieldSource", 0);
                oValues.put("FieldType", 5);
                oValues.put("FieldSubtype", 0);
                oValues.put("ValueType", 1);
                oValues.put("FieldOrder", nOrganizationOrder);
                oValues.put("FieldValue", CardModelManager.filterTextOfField(strPosition, 128));

                //SGI
                oValues.put("Data11", strGUID + nOrganizationOrder);

                if (mSQL.insert("WCCardField", null, oValues) == -1) {
                    return false;
                }
                nOrganizationOrder++;
            }

            //Phone Work
            oCardDB = DBManager.mCard;
            nFieldID = oCardDB.getMaxFieldID() + 1;
            // Every phone row has FieldType 6 with the list's own FieldSubtype. For the work,
            // home, work fax, home fax and other lists, insertPhone also splits off an extension.
            insertPhone(strGUID, oCard.mPhone.mWorkArray, 601, nFieldID);

            //Phone Home
            oCardDB = DBManager.mCard;
            nFieldID = oCardDB.getMaxFieldID() + 1;
            insertPhone(strGUID, oCard.mPhone.mHomeArray, 602, nFieldID);

            //Phone Work Fax
            oCardDB = DBManager.mCard;
            nFieldID = oCardDB.getMaxFieldID() + 1;
            insertPhone(strGUID, oCard.mPhone.mWorkFaxArray, 607, nFieldID);

            //Phone Home Fax
            oCardDB = DBManager.mCard;
            nFieldID = oCardDB.getMaxFieldID() + 1;
            insertPhone(strGUID, oCard.mPhone.mHomeFaxArray, 608, nFieldID);

            //Phone Other
            oCardDB = DBManager.mCard;
            nFieldID = oCardDB.getMaxFieldID() + 1;
            insertPhone(strGUID, oCard.mPhone.mOtherArray, 609, nFieldID);

            //Phone iPhone
            oCardDB = DBManager.mCard;
            nFieldID = oCardDB.getMaxFieldID() + 1;
            insertPhone(strGUID, oCard.mPhone.mIPhoneArray, 605, nFieldID);

            //Phone Mobile
            oCardDB = DBManager.mCard;
            nFieldID = oCardDB.getMaxFieldID() + 1;
            insertPhone(strGUID, oCard.mPhone.mMobileArray, 603, nFieldID);

            //Phone Main
            oCardDB = DBManager.mCard;
            nFieldID = oCardDB.getMaxFieldID() + 1;
            insertPhone(strGUID, oCard.mPhone.mMainArray, 604, nFieldID);

            //Phone Google Voice
            oCardDB = DBManager.mCard;
            nFieldID = oCardDB.getMaxFieldID() + 1;
            insertPhone(strGUID, oCard.mPhone.mGoogleVoiceArray, 611, nFieldID);

            //Phone Pager
            oCardDB = DBManager.mCard;
            nFieldID = oCardDB.getMaxFieldID() + 1;
            insertPhone(strGUID, oCard.mPhone.mPagerArray, 606, nFieldID);

            //URL Home
            oCardDB = DBManager.mCard;
            nFieldID = oCardDB.getMaxFieldID() + 1;
            // insertGeneral writes FieldType and FieldSubtype as given, so the URL, e-mail, IM and
            // business-number groups below differ only in these two numbers and in the list
            // passed.
            insertGeneral(strGUID, 
                          oCard.mURL.mHomeArray, 
                          8, 
                          803, 
                          nFieldID);

            //URL Work
            oCardDB = DBManager.mCard;
            nFieldID = oCardDB.getMaxFieldID() + 1;
            insertGeneral(strGUID, 
                          oCard.mURL.mWorkArray, 
                          8, 
                          802, 
                          nFieldID);

            //URL HomePage
            oCardDB = DBManager.mCard;
            nFieldID = oCardDB.getMaxFieldID() + 1;
            insertGeneral(strGUID, 
                          oCard.mURL.mHomePageArray, 
                          8, 
                          801, 
                          nFieldID);

            //URL Blog
            oCardDB = DBManager.mCard;
            nFieldID = oCardDB.getMaxFieldID() + 1;
            insertGeneral(strGUID,
                          oCard.mURL.mBlogArray, 
                          8, 
                          809, 
                          nFieldID);

            //URL Profile
            oCardDB = DBManager.mCard;
            nFieldID = oCardDB.getMaxFieldID() + 1;
            insertGeneral(strGUID, 
                          oCard.mURL.mProfileArray, 
                          8, 
                          810, 
                          nFieldID);

            //URL Other
            oCardDB = DBManager.mCard;
            nFieldID = oCardDB.getMaxFieldID() + 1;
            insertGeneral(strGUID, 
                          oCard.mURL.mOtherArray, 
                          8, 
                          804, 
                          nFieldID);

            //Email Home
            oCardDB = DBManager.mCard;
            // The e-mail lists are written home first, then work, then other. FieldOrder restarts
            // at 0 in each call, so order is kept only within a list.
            nFieldID = oCardDB.getMaxFieldID() + 1;
            insertGeneral(strGUID, 
                          oCard.mEmail.mHomeArray, 
                          7, 
                          702, 
                          nFieldID);

            //Email Work
            oCardDB = DBManager.mCard;
            nFieldID = oCardDB.getMaxFieldID() + 1;
            insertGeneral(strGUID, 
                          oCard.mEmail.mWorkArray, 
                          7, 
                          701, 
                          nFieldID);

            //Email Other
            oCardDB = DBManager.mCard;
            nFieldID = oCardDB.getMaxFieldID() + 1;
            insertGeneral(strGUID, 
                          oCard.mEmail.mOtherArray, 
                          7, 
                          703, 
                          nFieldID);

            //IM (Work)
            //AIM
            oCardDB = DBManager.mCard;
            nFieldID = oCardDB.getMaxFieldID() + 1;
            insertGeneral(strGUID, 
                          oCard.mIM.mWork.mAIMArray, 
                          9, 
                          908, 
                          nFieldID);

            //Google Talk
            oCardDB = DBManager.mCard;
            nFieldID = oCardDB.getMaxFieldID() + 1;
            insertGeneral(strGUID, 
                          oCard.mIM.mWork.mGoogleTalkArray, 
                          9, 
                          907, 
                          nFieldID);

            //ICQ
            oCardDB = DBManager.mCard;
            nFieldID = oCardDB.getMaxFieldID() + 1;
            insertGeneral(strGUID, 
                          oCard.mIM.mWork.mICQArray, 
                          9, 
                          904, 
                          nFieldID);

            //Jabber
            oCardDB = DBManager.mCard;
            nFieldID = oCardDB.getMaxFieldID() + 1;
            insertGeneral(strGUID, 
                          oCard.mIM.mWork.mJabberArray, 
                          9, 
                          906, 
                          nFieldID);

            //MSN
            oCardDB = DBManager.mCard;
            nFieldID = oCardDB.getMaxFieldID() + 1;
            insertGeneral(strGUID, 
                          oCard.mIM.mWork.mMSNArray, 
                          9, 
                          902, 
                          nFieldID);

            //QQ
            oCardDB = DBManager.mCard;
            nFieldID = oCardDB.getMaxFieldID() + 1;
            insertGeneral(strGUID, 
                          oCard.mIM.mWork.mQQArray, 
                          9,
                          905,
                          nFieldID);

            //Yahoo!
            oCardDB = DBManager.mCard;
            nFieldID = oCardDB.getMaxFieldID() + 1;
            insertGeneral(strGUID, 
                          oCard.mIM.mWork.mYahooMessengerArray, 
                          9, 
                          903, 
                          nFieldID);

            //Skype
            oCardDB = DBManager.mCard;
            nFieldID = oCardDB.getMaxFieldID() + 1;
            insertGeneral(strGUID, 
                          oCard.mSkypeArray, 
                          9, 
                          901, 
                          nFieldID);

            //Unified Business Number
            oCardDB = DBManager.mCard;
            nFieldID = oCardDB.getMaxFieldID() + 1;
            insertGeneral(strGUID, 
                          oCard.mUnifiedBusinessNumberArray, 
                          14, 
                          0, 
                          nFieldID);

            //Notes, followed by the user defined text
            if (mNote.length() > 0 || (oCard.mNote != null && oCard.mNote.length() > 0)) { 
                ArrayList<String> oNotes = new ArrayList<String>();
                String strTempNote = ""; 

                if (oCard.mNote != null && oCard.mNote.length() > 0) {
                    strTempNote = strTempNote + oCard.mNote;
                    if (mNote.length() > 0) { 
                        strTempNote = strTempNote + "\n";
                    }
                }

                if (mNote.length() > 0) {
                    strTempNote = strTempNote + mNote;
                }

                oNotes.add(strTempNote);

                oCardDB = DBManager.mCard;
                nFieldID = oCardDB.getMaxFieldID() + 1;
                insertGeneral(strGUID, 
                              oNotes, 
                              11,
                              0, 
                              nFieldID);
            }


            //Date(Anniversary)
            oCardDB = DBManager.mCard;
            nFieldID = oCardDB.getMaxFieldID() + 1;
            insertDate(strGUID, 
                       oCard.mDate.mAnniversaryArray, 
                       10, 
                       1002,  
                       nFieldID);

            //Date(Other)
            oCardDB = DBManager.mCard;
            nFieldID = oCardDB.getMaxFieldID() + 1;
            insertDate(strGUID, 
                       oCard.mDate.mOtherArray, 
                       10, 
                       1003,  
                       nFieldID);

            //Birthday
            if (oCard.mBirthday != null && oCard.mBirthday.mMonth > 0) {
                // The birthday is wrapped in a one-element list so insertDate can write it. A null
                // birthday or a month of 0 skips it.
                ArrayList<WCXFDate> oBirthday = new ArrayList<WCXFDate>();
                oBirthday.add(oCard.mBirthday);

                oCardDB = DBManager.mCard;
                nFieldID = oCardDB.getMaxFieldID() + 1;
                insertDate(strGUID, 
                           oBirthday, 
                           10, 
                           1001, 
                           nFieldID);
            }

            //Sex
            oCardDB = DBManager.mCard;
            nFieldID = oCardDB.getMaxFieldID() + 1;
            // mSex must be non-null. insertSex writes a row only for its two recognized values.
            insertSex(strGUID, oCard.mSex, nFieldID);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
	}
	
	/**
	 * Writes a FieldType 12 row whose FieldValue is "0" for vWCXF_SEX_Male and "1" for
	 * vWCXF_SEX_Female, matched ignoring case. Any other value writes nothing and returns -1, the
	 * same result as a failed insert. pSex must be non-null.
	 */
	private static long insertSex(String pGUID, String pSex, int pID) {
		long ret = -1;
		//Add Sex field
		ContentValues oValues = new ContentValues();
		oValues.put("CardID", pGUID); //FK
		oValues.put("FieldID", pID);     //PK
		oValues.put("FieldSource", 0);
		oValues.put("FieldType", 12);
		oValues.put("ValueType", 1);
		
		if (pSex.equalsIgnoreCase("vWCXF_SEX_Male")) {
			oValues.put("FieldValue", "0");
			ret = mSQL.insert("WCCardField", null, oValues);
		} else if (pSex.equalsIgnoreCase("vWCXF_SEX_Female")) {
			oValues.put("FieldValue", "1");
			ret = mSQL.insert("WCCardField", null, oValues);
		}
		
		return ret;
	} //private static long insertSex(String pGUID, String pSex, int pID)
	
	/**
	 * Writes one row per date, with its getDateString text and ValueType 3. Returns the last
	 * insert's row ID. It returns -1 for an empty list, when every date string is empty, or on a
	 * failed insert, which also stops the loop.
	 */
	private static long insertDate(String pGUID, ArrayList<WCXFDate> pArray, int pType, int pSubType, int pID) {
		ContentValues oValues = new ContentValues();
		int nOrder = 0;
		long ret = -1;
		for (WCXFDate pWCDate : pArray) {
			oValues = new ContentValues();
			oValues.put("CardID", pGUID); //FK
			// FieldID advances for every date, including skipped empty ones, while FieldOrder
			// advances only for written rows. IDs can therefore have gaps, but the orders stay 0,
			// 1, 2.
			oValues.put("FieldID", pID++);     //PK
			oValues.put("FieldSource", 0);
			oValues.put("FieldType", pType);
			oValues.put("FieldSubtype", pSubType);
			oValues.put("ValueType", 3);
			oValues.put("FieldOrder", nOrder);
			String value = pWCDate.getDateString();
			oValues.put("FieldValue", value);
			
			if (value != null && value.length() > 0) {
				ret = mSQL.insert("WCCardField", null, oValues);
				if (ret == -1) {
					break;
				}
				nOrder++;
			}
		}
		
		return ret;
	}
	
	/**
	 * Writes one text row per string, with ValueType 1 and FieldOrder counting from 0. Each value
	 * goes through the filterTextOfField overload that takes the type and order. No entry is
	 * skipped here. Stops at the first failed insert and returns -1; otherwise it returns the last
	 * row ID, or -1 for an empty list.
	 */
	private static long insertGeneral(String pGUID, ArrayList<String> pArray, int pType, int pSubType, int pID) {
		ContentValues oValues = new ContentValues();
		int nOrder = 0;
		long ret = -1;
		for (String pWCURL : pArray) {
			oValues = new ContentValues();
			oValues.put("CardID", pGUID); //FK
			oValues.put("FieldID", pID++);     //PK
			oValues.put("FieldSource", 0);
			oValues.put("FieldType", pType);
			oValues.put("FieldSubtype", pSubType);
			oValues.put("ValueType", 1);			
			oValues.put("FieldOrder", nOrder);
			oValues.put("FieldValue", CardModelManager.filterTextOfField(pWCURL, pType, nOrder));
			ret = mSQL.insert("WCCardField", null, oValues);
			if (ret == -1) {
				break;
			}
			nOrder++;
		} //for (String pWCURL : pArray)
		
		return ret;
	}
	
	/**
	 * Writes one FieldType 6 row per number, with pType as FieldSubtype. Returns the last row ID,
	 * or -1 for an empty list or at the first failed insert.
	 */
	private static long insertPhone(String pGUID, ArrayList<String> pArray, int pType, int pID) {
		ContentValues oValues = new ContentValues();
		int nOrder = 0;
		long ret = -1;
		for (String strPhone : pArray) {	
			oValues = new ContentValues();
			oValues.put("CardID", pGUID); //FK
			oValues.put("FieldID", pID++);     //PK
			oValues.put("FieldSource", 0);
			oValues.put("FieldType", 6);
			oValues.put("FieldSubtype", pType);
			oValues.put("ValueType", 1);			
			oValues.put("FieldOrder", nOrder);
			//Work, home, work fax, home fax and other numbers get their extension split off
			if ((pType == 601) || 
				(pType == 602) ||
				(pType == 607) || 
				(pType == 608) ||
				(pType == 609)) {
				
				// The native CutExtension call fills oMain and oExt from the input. Both buffers
				// are one char longer than the input and start zero-filled, and trim() removes the
				// unused trailing zero chars. Example: main part "123" and extension "45" are
				// stored as "123,45"; with no extension only "123" is stored. strPhone must be
				// non-null.
				char[] oMain = new char[strPhone.length() + 1];
				char[] oExt = new char[strPhone.length() + 1];
				
				char[] oIn = strPhone.toCharArray();
				JNISDK_CPN.CutExtension(oIn, oMain, oExt);
				strPhone = String.valueOf(oMain).trim();
				String strExt = String.valueOf(oExt).trim();
				if (strExt != null && strExt.length() > 0) {
					strPhone += "," + strExt;
				}
			}
			// Every number, split or not, is passed through filterTextOfField with 32.
			oValues.put("FieldValue", CardModelManager.filterTextOfField(strPhone, 32));
			ret = mSQL.insert("WCCardField", null, oValues);	
			if (ret == -1) {
				break;
			}
			nOrder++;
		}
		
		return ret;
	} //private static long insertPhone(String pGUID, ArrayList<String> pArray, int pType, int pID)

	
	/**
	 * Writes one FieldType 3 row per address, with pType as FieldSubtype. FieldValue is the full
	 * text from AddressUtil.getFullAddress, and Data1 to Data8 keep the separate parts, the GPS
	 * value and the format. Returns the last row ID, or -1 for an empty list or at the first
	 * failed insert.
	 */
	private static long insertAddress(String pGUID, ArrayList<WCCardAddressDetail> pArray, int pType, int pID) {
		ContentValues oValues = new ContentValues();
		long ret = -1;
		int nOrder = 0; //Address order
		for (WCCardAddressDetail oAddress : pArray) {
			oValues = new ContentValues();
			oValues.put("CardID", pGUID); //FK
			oValues.put("FieldID", pID++);     //PK
			oValues.put("FieldSource", 0);
			oValues.put("FieldType", 3);
			oValues.put("FieldSubtype", pType);
			oValues.put("ValueType", 4);			
			// FieldOrder advances before the insert, so rows get 0, 1, 2 by position.
			oValues.put("FieldOrder", nOrder++);	
			//Compose the full address string
			String strAddress = AddressUtil.getFullAddress(oAddress.mStreet, oAddress.mCity,
                    oAddress.mState, oAddress.mZIP,
                    oAddress.mCountry, oAddress.mCountryCode, oAddress.mFormat, -1, (short) 1033, true);
			oValues.put("FieldValue", strAddress);
            
            //Address 各 Field 對應資料
			oValues.put("Data1", CardModelManager.filterTextOfField(oAddress.mStreet, 256)); //Street
			oValues.put("Data2", CardModelManager.filterTextOfField(oAddress.mCity, 64));  //City
			oValues.put("Data3", CardModelManager.filterTextOfField(oAddress.mState, 64)); //State
			oValues.put("Data4", CardModelManager.filterTextOfField(oAddress.mZIP, 64));   //ZIP
			oValues.put("Data5", CardModelManager.filterTextOfField(oAddress.mCountry, 64));//Country
			oValues.put("Data6", CardModelManager.filterTextOfField(oAddress.mCountryCode, 16));//country code
			oValues.put("Data7", oAddress.mGPS); //GPS
			oValues.put("Data8", oAddress.mFormat);
			
			ret = mSQL.insert("WCCardField", null, oValues);
			if (ret == -1) {
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns pText as given; neither pContext nor pPassword is read.
	 */
	public static String doProtected(Context pContext, String pPassword, String pText) {
		return pText;
	}
	
	/**
	 * For a non-empty name it builds a string of exactly eight chars, one per slot. The slots are:
	 * the first char (ASCII letters upper-cased), a KSFindVoice slot, a JPFindVoice slot, three
	 * CHFindVoice slots, an ASCII letter or THAI_TABLE slot, and a slot with some accented letters
	 * folded. A pPhonetic of 0xFFFF means no hint. Returns "" for a null or empty name. Each slot
	 * appends one char, so changing one shifts every later position.
	 */
	public static String doPhoneticSection(Context pContext, char[] pName, char pPhonetic )
	{
		String ret = "";
		if(pName != null && pName.length > 0 )
		{
			char cName = pName[0];
			String sz = String.valueOf(cName);

            if ((cName >= 'A' && cName <= 'Z') ||
                (cName >= 'a' && cName <= 'z')) {
                sz = String.valueOf(Character.toUpperCase(cName));
            }

            // Korean
            if(pPhonetic == 0xFFFF)
            {
                char cVoice;
                if ((cVoice = JNISDK_PHONETIC.KSFindVoice(cName, 0)) != 0xFFFF)
                {
                    sz += cVoice;
                }
                else
                {
                    sz += cName;
                }
            }
            else
            {
                if(isKoreanPhonetic(pPhonetic)) {
                    sz += pPhonetic;
                } else {
                    char cVoice;
                    if ((cVoice = JNISDK_PHONETIC.KSFindVoice(cName, 0)) != 0xFFFF)
                    {
                        sz += cVoice;
                    }
                    else
                    {
                        sz += pPhonetic;
                    }
                }
            }

            // Japanese
            char[] cInput = new char[1025];
            // JPFindVoice writes into cInput and gets the app data directory as bytes; a return of
            // 1 counts as found. The first char of the trimmed result is reduced to its row by
            // getHiraganaIndex. With a hint, the hint's row is used directly when it falls in
            // 0x3041 to 0x3093. Otherwise the lookup runs, with the hint as the fallback instead
            // of the first char.
            String dataDir = pContext.getApplicationInfo().dataDir + File.separator;

            if(pPhonetic == 0xFFFF)
            {
                if(JNISDK_PHONETIC.JPFindVoice(pName, cInput, dataDir.getBytes(), (byte) 0) == 1)
                {
                    String s = String.valueOf(cInput).trim();
                    if(s.length() > 0)
                        sz += getHiraganaIndex(s.charAt(0));
                    else
                        sz += cName;
                }
                else
                    sz += cName;
            }
            else
            {
                char cIndex = getHiraganaIndex(pPhonetic);
                if (cIndex >= 0x3041 && cIndex <= 0x3093) {
                    sz += cIndex;
                }
                else if (JNISDK_PHONETIC.JPFindVoice(pName, cInput, dataDir.getBytes(), (byte) 0) == 1)
                {
                    String s = String.valueOf(cInput).trim();
                    if (s.length() > 0)
                        sz += getHiraganaIndex(s.charAt(0));
                    else
                        sz += pPhonetic;
                }
                else
                    sz += pPhonetic;
            }

            char pChar;

            // Each of the three CHFindVoice lookups, with modes 1, 2 and 3, adds one char, falling
            // back to the first char when the result is 0xFFFF.
            if((pChar = JNISDK_PHONETIC.CHFindVoice(cName, 1)) != 0xFFFF)
                sz += pChar;
            else
                sz += cName;

            if((pChar = JNISDK_PHONETIC.CHFindVoice(cName, 2)) != 0xFFFF)
                sz += pChar;
            else
                sz += cName;

            if((pChar = JNISDK_PHONETIC.CHFindVoice(cName, 3)) != 0xFFFF)
                sz += pChar;
            else
                sz += cName;

            // ASCII letters add their upper case again here. Any other first char goes through
            // Thai2index over the whole name, and an index outside THAI_TABLE adds '#'. Because
            // bIndex is a signed byte, results above 127 are negative and also give '#'.
            if ((cName >= 'A' && cName <= 'Z') ||
                (cName >= 'a' && cName <= 'z')) {
                sz += Character.toUpperCase(cName);
            } else {
                // Thai
                byte bIndex = JNISDK_PHONETIC.Thai2index(pName);
                if(bIndex >= 0 && bIndex < UIDefs.THAI_TABLE.length)
                    sz += UIDefs.THAI_TABLE[bIndex];
                else
                    sz += '#';
            }

            // Latin letters, accented vowels folded to their base letter
            if((cName >= 'A' && cName <= 'Z') ||
                (cName >= 'a' && cName <= 'z')) {
                sz += Character.toUpperCase(cName);
            }
            else
            {
                // Only these chars are folded: À and à to A; É, Ë, Ê, è, ë and ê to E; Ü and ü to
                // U. Å, Ä, Ö and their lower-case forms give the upper-case letter, and any other
                // char is added unchanged.
                switch(cName)
                {
                    case 0x00C0: case 0x00E0: sz += 'A';break;
                    case 0x00C9: case 0x00CB: case 0x00CA: case 0x00E8: case 0x00EB: case 0x00EA: sz +='E';break;
                    case 0x00DC: case 0x00FC: sz += 'U';break;
                    default:
                    {
                        switch(cName)
                        {
                            case 0x00C5: case 0x00E5: sz += "Å"; break;
                            case 0x00C4: case 0x00E4: sz += "Ä"; break;
                            case 0x00D6: case 0x00F6: sz += "Ö"; break;
                            default: sz += cName;break;
                        }
                    } break;
                }
            }
            ret = sz;
		}

		return ret;
	}

    // Maps a kana character to the base hiragana of its row
    private static char getHiraganaIndex(char cIn) {
        // Each test is a String.contains on the joined group text, so sz matches any listed
        // hiragana, katakana or half-width katakana form, small and voiced forms included. The
        // result is the full-size unvoiced hiragana of the group; for example, ガ returns か
        // (0x304B). A char found in no group comes back unchanged.
        char cOut = cIn;
        String sz = String.valueOf(cIn);

        if("ぁ|あ|ァ|ア|ｧ|ｱ".contains(sz)) {
            cOut = 0x3042;
        } else if("ぃ|い|ィ|イ|ｨ|ｲ".contains(sz)) {
            cOut = 0x3044;
        } else if("ぅ|う|ゔ|ゥ|ウ|ｩ|ｳ".contains(sz)) {
            cOut = 0x3046;
        } else if("ぇ|え|ェ|エ|ｪ|ｴ".contains(sz)) {
            cOut = 0x3048;
        } else if("ぉ|お|ォ|オ|ｫ|ｵ".contains(sz)) {
            cOut = 0x304A;
        } else if("か|が|カ|ガ|ｶ".contains(sz)) {
            cOut = 0x304B;
        } else if("き|ぎ|キ|ギ|ｷ".contains(sz)) {
            cOut = 0x304D;
        } else if("く|ぐ|ク|グ|ｸ".contains(sz)) {
            cOut = 0x304F;
        } else if("け|げ|ケ|ゲ|ｹ".contains(sz)) {
            cOut = 0x3051;
        } else if("こ|ご|コ|ゴ|ｺ".contains(sz)) {
            cOut = 0x3053;
        } else if("さ|ざ|サ|ザ|ｻ".contains(sz)) {
            cOut = 0x3055;
        } else if("し|じ|シ|ジ|ｼ".contains(sz)) {
            cOut = 0x3057;
        } else if("す|ず|ス|ズ|ｽ".contains(sz)) {
            cOut = 0x3059;
        } else if("せ|ぜ|セ|ゼ|ｾ".contains(sz)) {
            cOut = 0x305B;
        } else if("そ|ぞ|ソ|ゾ|ｿ".contains(sz)) {
            cOut = 0x305D;
        } else if("た|だ|タ|ダ|ﾀ".contains(sz)) {
            cOut = 0x305F;
        } else if("ち|ぢ|チ|ヂ|ﾁ".contains(sz)) {
            cOut = 0x3061;
        } else if("っ|つ|づ|ッ|ツ|ヅ|ｯ|ﾂ".contains(sz)) {
            cOut = 0x3064;
        } else if("て|で|テ|デ|ﾃ".contains(sz)) {
            cOut = 0x3066;
        } else if("と|ど|ト|ド|ﾄ".contains(sz)) {
            cOut = 0x3068;
        } else if("な|ナ|ﾅ".contains(sz)) {
            cOut = 0x306A;
        } else if("に|ニ|ﾆ".contains(sz)) {
            cOut = 0x306B;
        } else if("ぬ|ヌ|ﾇ".contains(sz)) {
            cOut = 0x306C;
        } else if("ね|ネ|ﾈ".contains(sz)) {
            cOut = 0x306D;
        } else if("の|ノ|ﾉ".contains(sz)) {
            cOut = 0x306E;
        } else if("は|ば|ぱ|ハ|バ|パ|ﾊ".contains(sz)) {
            cOut = 0x306F;
        } else if("ひ|び|ぴ|ヒ|ビ|ピ|ﾋ".contains(sz)) {
            cOut = 0x3072;
        } else if("ふ|ぶ|ぷ|フ|ブ|プ|ﾌ".contains(sz)) {
            cOut = 0x3075;
        } else if("へ|べ|ぺ|ヘ|ベ|ペ|ﾍ".contains(sz)) {
            cOut = 0x3078;
        } else if("ほ|ぼ|ぽ|ホ|ボ|ポ|ﾎ".contains(sz)) {
            cOut = 0x307B;
        } else if("ま|マ|ﾏ".contains(sz)) {
            cOut = 0x307E;
        } else if("み|ミ|ﾐ".contains(sz)) {
            cOut = 0x307F;
        } else if("む|ム|ﾑ".contains(sz)) {
            cOut = 0x3080;
        } else if("め|メ|ﾒ".contains(sz)) {
            cOut = 0x3081;
        } else if("も|モ|ﾓ".contains(sz)) {
            cOut = 0x3082;
        } else if("ゃ|や|ャ|ヤ|ﾔ".contains(sz)) {
            cOut = 0x3084;
        } else if("ゅ|ゆ|ュ|ユ|ｭ".contains(sz)) {
            cOut = 0x3086;
        } else if("ょ|よ|ョ|ヨ|ｮ".contains(sz)) {
            cOut = 0x3088;
        } else if("ら|ラ|ﾗ".contains(sz)) {
            cOut = 0x3089;
        } else if("り|リ|ﾘ".contains(sz)) {
            cOut = 0x308A;
        } else if("る|ル|ﾙ".contains(sz)) {
            cOut = 0x308B;
        } else if("れ|レ|ﾚ".contains(sz)) {
            cOut = 0x308C;
        } else if("ろ|ロ|ﾛ".contains(sz)) {
            cOut = 0x308D;
        } else if("ゎ|わ|ヮ|ワ|ﾜ".contains(sz)) {
            cOut = 0x308F;
        } else if("ゐ|ヰ".contains(sz)) {
            cOut = 0x3090;
        } else if("ゑ|ヱ".contains(sz)) {
            cOut = 0x3091;
        } else if("を|ヲ|ｦ".contains(sz)) {
            cOut = 0x3092;
        } else if("ん|ン|ﾝ".contains(sz)) {
            cOut = 0x3093;
        }
        return cOut;
    } //private static char getHiraganaIndex(char cIn)

    /**
     * True only for 0x3131 through 0x314E inclusive, the consonant part of the Hangul
     * compatibility jamo block.
     */
    private static boolean isKoreanPhonetic(char c) {
        if (c >= 0x3131 && c <= 0x314E) {
            return true;
        }
        return false;
    } //private static boolean isKoreanPhonetic(char c)

}
