package com.zenvetia.bcr.worldcard.managers.database;

import android.content.ContentValues;
import android.content.Context;

import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.category.CategoryModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.bcr.worldcard.utilities.SyncUtil;
import com.zenvetia.retrofit.models.CustomFieldDto;
import java.util.ArrayList;

/**
 * Static helpers that write a card as rows in WCCard (one row per group, all sharing the card
 * GUID) and its fields in WCCardField.
 */
public class Card extends DatabaseBase {

    /**
     * Inserts the card fields and one card row for every group of the card
     * (Unfiled when the card has no group).
     */
    public static boolean insertCompletedCard(final Context context, final CardModel card, final boolean canUpdateModifiedTime, final boolean hasGuid, final boolean setId) {
        // The result stays true only if every insert succeeds, but a failed insert never stops the
        // remaining inserts.
        boolean isSuccess = false;

        if (mSQL != null) {
            isSuccess = true;

            // Field IDs come from this counter rather than from the database. Each stored field
            // takes the next value, so the IDs of one card are consecutive apart from skips.
            int FieldID = getMaxFieldID();

            // This per-card counter is combined with card.mID to give every stored row its own
            // sync key. Only rows that are actually built take a value; a skipped field or a hide
            // field does not advance it.
            int iCount = 0;

            // Get custom field object's guid & type
            final ArrayList<CustomFieldDto> customFields = Sync.queryAllCustomFieldSetting();

            // Copy the photo into every name field
            if (card.mNormalizedFields.get(10).size() > 0) {
                String imageData = card.mNormalizedFields.get(10).get(0).mValue;
                // When there is a photo but no name field, a default name field is created so the
                // photo value has a holder.
                if (card.mNormalizedFields.get(0).size() == 0) {
                    CardFieldModel field = CardModelManager.createDefaultNormalizedField(0);
                    card.mNormalizedFields.get(0).add(field);
                }
                for (CardFieldModel field : card.mNormalizedFields.get(0)) {
                    field.mData[8] = imageData;
                }
            }
            for (int fieldTypeOrdinal = 0; fieldTypeOrdinal < card.mNormalizedFields.size(); fieldTypeOrdinal++) {
                ArrayList<CardFieldModel> fields = card.mNormalizedFields.get(fieldTypeOrdinal);
                final int fieldType = CardModelManager.getFieldTypeByNormalizedFieldsOrdinal(fieldTypeOrdinal);
                // Order is the position within the list, so the first entry of each list is always
                // the main one.
                for (int fieldOrder = 0; fieldOrder < fields.size(); fieldOrder++) {
                    CardFieldModel field = fields.get(fieldOrder);
                    field.mCardID = card.mID;
                    field.mOrder = fieldOrder;
                    field.mIsMain = field.mOrder == 0;

                    String customFieldSettingGuid = null;

                    switch (fieldType) {
                        // Name Fields
                        case 1: {
                            // This runs even for an empty name so the card's display name is
                            // refreshed. The row itself is stored only when the value is
                            // non-empty, and an empty one takes no ID and no sync key.
                            updateDisplayNameByNameField(context, card, field, field.mIsMain);
                            if ((field.mValue != null) && (field.mValue.length() > 0)) {
                                FieldID++;
                                field.mID = FieldID;
                                field.mSyncData[0] = card.mID + (iCount++);
                                if (insertField(field, null) == false)
                                    isSuccess = false;
                            }
                            break;
                        }
                        // Organization Fields
                        case 100: {
                            // update display company, jobtitle for card
                            if (field.mIsMain)
                                updateDisplayCompanyByOrganizationField(context, card, field);

                            // Normalized field To WC field use
                            String dataFieldID = card.mID + String.valueOf(field.mOrder);

                            // One normalized organization field is split into three stored fields
                            // (types 2, 4 and 5). For example, if FieldID was 40, the company,
                            // department and job title get 41, 42 and 43, and iCount grows by
                            // three.
                            int companyFieldId = 0;
                            // save company
                            CardFieldModel OrigcardField1 = new CardFieldModel();

                            OrigcardField1.mCardID = card.mID;
                            FieldID++;
                            OrigcardField1.mID = FieldID;
                            companyFieldId = FieldID;
                            OrigcardField1.mSource = field.mSource;
                            OrigcardField1.mType = 2;
                            OrigcardField1.mOrder = field.mOrder;
                            OrigcardField1.mIsMain = field.mIsMain;
                            OrigcardField1.mRect = field.mRect;
                            OrigcardField1.mValue = field.mData[1];
                            OrigcardField1.mData[0] = field.mData[2];
                            // Every split row carries the card ID followed by the order, e.g. "C1"
                            // and order 2 give "C12". This links the rows back to the same
                            // normalized field.
                            OrigcardField1.mData[10] = dataFieldID;
                            OrigcardField1.mValueType = 4;
                            field.mSyncData[0] = OrigcardField1.mSyncData[0] = card.mID + (iCount++);
                            if (insertField(OrigcardField1, null) == false)
                                isSuccess = false;

                            // The normalized field keeps the stored IDs in mData[0], [3] and [5]
                            // and their sync keys in mSyncData[0..2], so it can be mapped back to
                            // the three rows.
                            field.mData[0] = String.valueOf(companyFieldId);

                            // save department
                            CardFieldModel OrigcardField2 = new CardFieldModel();
                            OrigcardField2.mCardID = card.mID;
                            FieldID++;
                            OrigcardField2.mID = FieldID;
                            OrigcardField2.mSource = field.mSource;
                            OrigcardField2.mType = 4;
                            OrigcardField2.mOrder = field.mOrder;
                            OrigcardField2.mIsMain = field.mIsMain;
                            OrigcardField2.mRect = field.mDepartmentRect;
                            OrigcardField2.mValue = field.mData[4];
                            OrigcardField2.mData[10] = dataFieldID;
                            OrigcardField2.mValueType = 1;
                            field.mSyncData[1] = OrigcardField2.mSyncData[0] = card.mID + (iCount++);
                            if (insertField(OrigcardField2, null) == false)
                                isSuccess = false;

                            field.mData[3] = String.valueOf(OrigcardField2.mID);

                            // save jobTitle
                            CardFieldModel OrigcardField3 = new CardFieldModel();
                            OrigcardField3.mCardID = card.mID;
                            FieldID++;
                            OrigcardField3.mID = FieldID;
                            OrigcardField3.mSource = field.mSource;
                            OrigcardField3.mType = 5;
                            OrigcardField3.mOrder = field.mOrder;
                            OrigcardField3.mIsMain = field.mIsMain;
                            OrigcardField3.mRect = field.mJobTitleRect;
                            OrigcardField3.mValue = field.mData[6];
                            OrigcardField3.mData[10] = dataFieldID;
                            OrigcardField3.mValueType = 1;
                            field.mSyncData[2] = OrigcardField3.mSyncData[0] = card.mID + (iCount++);
                            if (insertField(OrigcardField3, null) == false)
                                isSuccess = false;

                            field.mData[5] = String.valueOf(OrigcardField3.mID);
                            break;
                        }

                        // Fields that are not stored
                        case 105:
                            // The continue skips the rest of this iteration, so these fields take
                            // no ID and no sync key.
                            continue;

                        // Address Fields
                        case 3: {
                            // update display address, gps for card
                            if (field.mIsMain) {
                                // These display values are overwritten again after the loop from
                                // the first entry of list 4.
                                card.mDisplayAddress = CardModelManager.getMapSearchableAddress(field.mData);
                                card.mDisplayGPS = String.valueOf(0);
                                card.mReserved1 = String.valueOf(0);
                                card.mReserved2 = field.mData[5];
                            }

                            FieldID++;
                            field.mID = FieldID;
                            field.mSyncData[0] = card.mID + (iCount++);
                            if (insertField(field, null) == false)
                                isSuccess = false;
                            break;
                        }

                        // Other fields, including custom fields
                        default: {
                            // ID and sync key are taken before the value is checked, so a date
                            // that cannot be parsed below still uses up both numbers.
                            FieldID++;
                            field.mID = FieldID;
                            field.mSyncData[0] = card.mID + (iCount++);
                            // look up the contact attribute of the custom field
                            if (field.mType == 101 && customFields != null) {
                                // The first custom field setting whose guid matches wins. With no
                                // match, or no settings at all, null is passed.
                                for (CustomFieldDto cf : customFields) {
                                    if (cf.guid.equals(field.mData[1])) {
                                        customFieldSettingGuid = cf.customFieldContactAttribute;
                                        break;
                                    }
                                }
                            }
                            if (fieldType == 10) {
                                field.mValue = DateTimeUtil.parseDatePattern(field.mValue);
                                // A date that cannot be normalized is dropped without a row and
                                // without changing the result.
                                if (field.mValue != null && insertField(field, customFieldSettingGuid) == false)
                                    isSuccess = false;
                            } else {
                                if (insertField(field, customFieldSettingGuid) == false)
                                    isSuccess = false;
                            }
                            break;
                        }

                        // Birthday Fields
                        case 104: {
                            FieldID++;
                            field.mID = FieldID;
                            // store birthday as a custom date field
                            field.mType = 10;
                            field.mSubtype = 1001;
                            field.mSyncData[0] = card.mID + (iCount++);
                            // normalize the date format
                            field.mValue = DateTimeUtil.parseDatePattern(field.mValue);
                            // A birthday that cannot be normalized is skipped like any other
                            // unparsable date.
                            if (field.mValue != null && insertField(field, null) == false)
                                isSuccess = false;
                            break;
                        }
                        // Hide Fields
                        case 102: {
                            boolean isFavoriteCard = false;
                            boolean isUnverifiedCard = false;
                            for (CategoryModel category : card.mGroups) {
                                if (Global.DEFAULT_UUID.FAVORITES.equals(category.mGUID))
                                    isFavoriteCard = true;
                                else if (Global.DEFAULT_UUID.UNVERIFIED.equals(category.mGUID))
                                    isUnverifiedCard = true;
                            }
                            // An existing ID is kept and only a field marked -1 gets a new one.
                            // This case never sets a sync key.
                            if (field.mID == -1) {
                                FieldID++;
                                field.mID = FieldID;
                            }
                            // The stored value is rebuilt from the card's current Favorites and
                            // Unverified membership, so group changes reach this field on every
                            // insert.
                            field.mValue = SyncUtil.getHideField(
                                    card,
                                    isFavoriteCard,
                                    isUnverifiedCard,
                                    SyncUtil.parserHideFieldInfo(field.mValue));
                            if (insertField(field, null) == false)
                                isSuccess = false;
                            break;
                        }
                    }
                }
            }
            // After all fields are stored, the display values are taken again from the first entry
            // of lists 0, 3 and 4. This replaces anything the switch set. An empty list resets the
            // values to "", and section titles are cleared only in that case.
            if (card.mNormalizedFields.get(0).size() > 0) {
                card.mFirstName = card.mNormalizedFields.get(0).get(0).mData[1];
                card.mLastName = card.mNormalizedFields.get(0).get(0).mData[3];
                card.mDisplayName = CardModelManager.getCombinedFullName(context, card.mFirstName, card.mNormalizedFields.get(0).get(0).mData[2], card.mLastName);
            } else {
                card.mDisplayName = "";
                card.mFirstName = "";
                card.mLastName = "";
                card.mFirstNameSectionTitle = "";
                card.mLastNameSectionTitle = "";
            }
            if (card.mNormalizedFields.get(3).size() > 0) {
                card.mDisplayCompany = card.mNormalizedFields.get(3).get(0).mData[1];
                card.mDisplayJobTitle = card.mNormalizedFields.get(3).get(0).mData[6];
            } else {
                card.mDisplayCompany = "";
                card.mDisplayJobTitle = "";
                card.mCompanySectionTitle = "";
            }
            if (card.mNormalizedFields.get(4).size() > 0) {
                CardFieldModel addressField = card.mNormalizedFields.get(4).get(0);
                card.mDisplayAddress = CardModelManager.getMapSearchableAddress(addressField.mData);
                card.mReserved2 = addressField.mData[5];
            } else {
                card.mDisplayAddress = "";
                card.mReserved2 = "";
            }

            // Reset GPS strings of card
            card.mDisplayGPS = String.valueOf(0);
            card.mReserved1 = String.valueOf(0);

            String today = DateTimeUtil.convertUnixTimeToString(DateTimeUtil.getCurrentUnixTime(), "yyyy-MM-dd HH:mm:ss.SSS");

            // Modified time falls back to the created time, then to now. Created time then falls
            // back to modified time, so both are valid after this. Example: with neither set and
            // canUpdateModifiedTime false, both become now.
            if (canUpdateModifiedTime)
                card.mModifiedTime = today;
            if (!StringUtil.isValid(card.mModifiedTime)) {
                if (StringUtil.isValid(card.mCreatedTime)) {
                    card.mModifiedTime = card.mCreatedTime;
                } else {
                    card.mModifiedTime = today;
                }
            }
            if (!StringUtil.isValid(card.mCreatedTime))
                card.mCreatedTime = card.mModifiedTime;

            ContentValues initialValues = new ContentValues();

            initialValues.put("GUID", card.mID);
            initialValues.put("DisplayName", card.mDisplayName);
            initialValues.put("FirstName", card.mFirstName);
            initialValues.put("LastName", card.mLastName);
            initialValues.put("DisplayCompany", card.mDisplayCompany);
            initialValues.put("DisplayAddress", card.mDisplayAddress);
            initialValues.put("DisplayGPS", card.mDisplayGPS);
            initialValues.put("FirstNameSectionTitle", card.mFirstNameSectionTitle);
            initialValues.put("LastNameSectionTitle", card.mLastNameSectionTitle);
            initialValues.put("CompanySectionTitle", card.mCompanySectionTitle);
            initialValues.put("CreateTime", card.mCreatedTime);
            initialValues.put("ModifiedTime", card.mModifiedTime);
            initialValues.put("RecognizedTime", card.mRecognizedTime);
            initialValues.put("FrontRecogLang", card.mFrontRecognizedLang);
            initialValues.put("RearRecogLang", card.mRearRecognizedLang);
            initialValues.put("LastAction", card.mLastAction);
            initialValues.put("LastActionTime", card.mLastActionTime);
            initialValues.put("DisplayJobTitle", card.mDisplayJobTitle);
            initialValues.put("RawContactID", card.mRawContactID);
            initialValues.put("Reserved1", card.mReserved1);
            initialValues.put("Reserved2", card.mReserved2);
            initialValues.put("OldCardID", card.mOldCardID);
            initialValues.put("CreatorGUID", card.mCreatorGuid);
            initialValues.put("CreatorName", card.mCreatorName);
            initialValues.put("OwnerGUID", card.mOwnerGuid);
            initialValues.put("OwnerName", card.mOwnerName);
            initialValues.put("EditorGUID", card.mEditorGuid);
            initialValues.put("EditorName", card.mEditorName);

            boolean needRecheck = false;
            if (card.mGroups != null && card.mGroups.size() > 0) {
                // Each pass inserts one WCCard row per group. The pass restarts whenever a group
                // other than Unverified or Favorites no longer exists.
                do {
                    needRecheck = false;
                    for (CategoryModel category : card.mGroups) {
                        initialValues.put("GroupID", category.mGUID);
                        if (mSQL.insert("WCCard", null, initialValues) <= 0) {
                            isSuccess = false;
                        }

                        // Add the card to the favorites preference
                        if (category.mGUID.equals(Global.DEFAULT_UUID.FAVORITES)) {
                            insertFavoritePrefIfNotExist(card.mID);
                        }

                        // Check if group exists
                        if (!category.mGUID.equals(Global.DEFAULT_UUID.UNVERIFIED)
                                && !(category.mGUID.equals(Global.DEFAULT_UUID.FAVORITES))
                                && !DBManager.mCategory.queryCategoryExist(category.mGUID)) {
                            // The break right after the removal is required because the for-each
                            // would throw ConcurrentModificationException on its next step.
                            // deleteCard is called before the remaining groups are inserted again
                            // in the next pass.
                            card.mGroups.remove(category);
                            deleteCard(card.mID);
                            needRecheck = true;
                            break;
                        }
                    }
                    if (needRecheck) {
                        boolean isUnfiled = false;
                        // A card left with only Favorites, or with no group, also gets Unfiled so
                        // it still belongs to a regular group.
                        if (card.mGroups.size() == 1) {
                            for (CategoryModel category : card.mGroups) {
                                if (category.mGUID.equals(Global.DEFAULT_UUID.FAVORITES)) {
                                    isUnfiled = true;
                                    break;
                                }
                            }
                        } else if (card.mGroups.size() == 0)
                            isUnfiled = true;
                        if (isUnfiled) {
                            CategoryModel category = new CategoryModel();
                            category.mGUID = Global.DEFAULT_UUID.UNFILED;
                            card.mGroups.add(category);
                        }
                    }
                }
                while (needRecheck);
            } else {
                // A card with no groups is stored once under Unfiled.
                initialValues.put("GroupID", Global.DEFAULT_UUID.UNFILED);
                if (mSQL.insert("WCCard", null, initialValues) <= 0) {
                    isSuccess = false;
                }
            }
            Card mCard = DBManager.mCard;
            // The shared-account list is replaced as a whole: old entries are deleted before the
            // current list is written.
            mCard.deleteBeSharedAccountList(card.mID);
            mCard.insertOrUpdateBeSharedAccountList(card.mID, card.mBeSharedAccountList);
        }

        return isSuccess;
    }

    /**
     * Returns true if any rows existed in WCCardField, WCCard or Favorites. Deletes from the
     * batch, sync-error and shared-account tables do not affect the result.
     */
    public static boolean deleteCompletedCard(String cardID) {
        boolean isSuccess = false;
        if (mSQL != null) {
            isSuccess = false;

            String[] whereArgs = new String[]{String.valueOf(cardID)};

            if (mSQL.delete("WCCardField", "CardID=?", whereArgs) > 0)
                isSuccess = true;
            if (mSQL.delete("WCCard", "GUID=?", whereArgs) > 0)
                isSuccess = true;

            if (mSQL.delete("Favorites", "CardID=?", whereArgs) > 0)
                isSuccess = true;

            mSQL.delete("WCCardField_Batch", "CardID=?", whereArgs);
            mSQL.delete("WCCard_Batch", "CardID=?", whereArgs);

            mSQL.delete("SyncError", "CardID=?", whereArgs);

            mSQL.delete("BeSharedAccount", "CardID=?", whereArgs);
        }

        return isSuccess;
    }

    /**
     * A type of 1 writes DisplayGPS and every other type writes Reserved1. All group rows of the
     * card match the GUID and are updated together.
     */
    public static boolean updateGPSOfCard(String cardID, int type, String gps_string) {
        boolean isSuccess = false;
        if (mSQL != null) {
            isSuccess = false;

            ContentValues contentValues = new ContentValues();
            if (type == 1)
                contentValues.put("DisplayGPS", gps_string);
            else
                contentValues.put("Reserved1", gps_string);

            if (mSQL.update("WCCard", contentValues,
                    "GUID=?", new String[]{String.valueOf(cardID)}) > 0)
                isSuccess = true;
        }
        return isSuccess;
    }

    /**
     * The card is rebuilt by deleting its field and card rows and inserting them again, with the
     * modified time set to now. Favorites and shared-account rows are not deleted here; the insert
     * rewrites the shared accounts itself.
     */
    public static boolean updateCompletedCard(final Context context, final CardModel card) {
        boolean isSuccess = false;

        if (mSQL != null) {
            isSuccess = false;
            String[] whereArgs = new String[]{String.valueOf(card.mID)};
            if (mSQL.delete("WCCardField", "CardID=?", whereArgs) > 0)
                isSuccess = true;
            if (mSQL.delete("WCCard", "GUID=?", whereArgs) > 0)
                isSuccess = true;
            mSQL.delete("WCCardField_Batch", "CardID=?", whereArgs);
            mSQL.delete("WCCard_Batch", "CardID=?", whereArgs);

            // The result is true if anything was deleted or the reinsert succeeded, so a partly
            // failed reinsert can still report true.
            if (insertCompletedCard(context, card, true, false, false)) {
                isSuccess = true;
            }
        }

        return isSuccess;
    }

    private static boolean insertCard(CardModel card, String groupID) {
        boolean isSuccess = false;
        if (mSQL != null) {
            // A row is written only for an existing group or for Unverified, which is matched
            // without case.
            if (DBManager.mCategory.queryCategoryExist(groupID) || (groupID.compareToIgnoreCase(Global.DEFAULT_UUID.UNVERIFIED) == 0)) {
                ContentValues initialValues = new ContentValues();
                initialValues.put("GUID", card.mID);
                initialValues.put("GroupID", groupID);
                initialValues.put("DisplayName", card.mDisplayName);
                initialValues.put("FirstName", card.mFirstName);
                initialValues.put("LastName", card.mLastName);
                initialValues.put("DisplayCompany", card.mDisplayCompany);
                initialValues.put("DisplayAddress", card.mDisplayAddress);
                initialValues.put("DisplayGPS", card.mDisplayGPS);
                initialValues.put("FirstNameSectionTitle", card.mFirstNameSectionTitle);
                initialValues.put("LastNameSectionTitle", card.mLastNameSectionTitle);
                initialValues.put("CompanySectionTitle", card.mCompanySectionTitle);
                initialValues.put("CreateTime", card.mCreatedTime);
                initialValues.put("ModifiedTime", card.mModifiedTime);
                initialValues.put("RecognizedTime", card.mRecognizedTime);
                initialValues.put("FrontRecogLang", card.mFrontRecognizedLang);
                initialValues.put("RearRecogLang", card.mRearRecognizedLang);
                initialValues.put("LastAction", card.mLastAction);
                initialValues.put("LastActionTime", card.mLastActionTime);
                initialValues.put("DisplayJobTitle", card.mDisplayJobTitle);
                initialValues.put("RawContactID", card.mRawContactID);
                initialValues.put("Reserved1", card.mReserved1);
                initialValues.put("Reserved2", card.mReserved2);
                initialValues.put("OldCardID", card.mOldCardID);
                initialValues.put("CreatorGUID", card.mCreatorGuid);
                initialValues.put("CreatorName", card.mCreatorName);
                initialValues.put("OwnerGUID", card.mOwnerGuid);
                initialValues.put("OwnerName", card.mOwnerName);
                initialValues.put("EditorGUID", card.mEditorGuid);
                initialValues.put("EditorName", card.mEditorName);

                // Any non-negative row ID counts as success here, while insertCompletedCard also
                // treats 0 as a failure.
                if (mSQL.insert("WCCard", null, initialValues) >= 0) {
                    isSuccess = true;
                }
            }
        }

        return isSuccess;
    }


}
