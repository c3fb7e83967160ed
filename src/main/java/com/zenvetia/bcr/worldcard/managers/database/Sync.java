/*
 * Keeps the local bookkeeping that drives contact and group synchronisation, through the shared
 * static SQLite handle mSQL inherited from DatabaseBase. GoogleGroupSync rows track categories and
 * GoogleContactSync rows track cards by GUID. Each row holds a Status flag and an Action code;
 * contact rows also hold stored tag values (the columns ending in SHA1) and a ServerStatus. Local
 * edits go through the updateContact and deleteContact paths: they read the current row, adjust
 * Action, clear the tags that no longer match, and write the row back through updateSyncContact.
 * Custom field definitions, sync errors and the saving of downloaded cards sit alongside. When
 * mSQL is null no method touches the database; each returns -1, false, null, 0 or an empty list
 * instead.
 */
package com.zenvetia.bcr.worldcard.managers.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.category.CategoryModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.models.sync.SyncEntry;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.models.CustomFieldContentDto;
import com.zenvetia.retrofit.models.CustomFieldDto;
import com.zenvetia.retrofit.models.SyncErrorContactInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

// GoogleContactSync Action values: 0 synced, 1 modified, 2 new, 3 deleted
public class Sync extends DatabaseBase {

    /**
     * Answers whether the category with this GUID is queued for deletion, meaning it has a
     * GoogleGroupSync row with Action 3. A null id is turned into the text "null" by
     * String.valueOf and is looked up as that literal text.
     */
    public static boolean isLocalDeleteCategory(String aUUID) {
        boolean isDelete = false;
        Cursor cursor;
        if (mSQL != null) {
            cursor = mSQL.rawQuery("SELECT * FROM GoogleGroupSync WHERE GUID=? AND Action=3", new String[]{String.valueOf(aUUID)});
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    isDelete = true;
                }

                cursor.close();
            }
        }
        return isDelete;
    }

    /**
     * Collects the category rows flagged with Status 1 for upload and marks the built-in ALL,
     * FAVORITES and UNFILED categories as system entries. It then fills in each display name from
     * the group table.
     */
    public static ArrayList<SyncEntry> querySyncCategoryListByUpload(Context mContext) {
        ArrayList<SyncEntry> list = new ArrayList<SyncEntry>();
        Cursor cursor;

        if (mSQL != null) {
            // Upload
            cursor = mSQL.rawQuery("SELECT * FROM GoogleGroupSync WHERE Status=1", null);
            if (cursor != null) {
                while(cursor.moveToNext()) {
                    SyncEntry entry = new SyncEntry();
                    entry.mStatus = getIntByColumnName(cursor, "Status");
                    entry.mAction = getIntByColumnName(cursor, "Action");
                    entry.mLocalID = getStringByColumnName(cursor, "GUID");
                    entry.mDisplayModifiedTime = getStringByColumnName(cursor, "ModifiedTime");

                    // The GUID is compared as text with String.valueOf of each default id, so a
                    // built-in category is recognised only when its stored GUID is exactly that
                    // text. A null GUID is never a system entry.
                    if (entry.mLocalID != null && (entry.mLocalID.compareTo(String.valueOf(Global.DEFAULT_UUID.ALL)) == 0
                            || entry.mLocalID.compareTo(String.valueOf(Global.DEFAULT_UUID.FAVORITES)) == 0
                            || entry.mLocalID.compareTo(String.valueOf(Global.DEFAULT_UUID.UNFILED)) == 0)) {
                        entry.mIsSystem = true;
                    }

                    list.add(entry);
                }

                cursor.close();
            }
        }

        // Names are looked up only after the cursor is closed, through a separate group query for
        // each entry. An entry whose group is not found keeps whatever name a new SyncEntry starts
        // with.
        for (SyncEntry entry : list) {
            GroupModel gm = DBManager.mGroup.queryGroup(mContext, entry.mLocalID);
            if (gm != null) {
                entry.mName = gm.mName;
            }
        }

        return list;
    }

    /**
     * Adds a category row without checking for an existing row with the same GUID. Returns the new
     * row id, or -1 when there is no database or SQLite rejects the insert.
     */
    public static long InsertSyncCategory(String localID, int status, int action) {
        long ret = -1;
        if (mSQL != null) {
            ContentValues aSync = new ContentValues();

            aSync.put("GUID", localID);
            aSync.put("Status", status);
            aSync.put("Action", action);

            ret = mSQL.insert("GoogleGroupSync", null ,aSync);
        }
        return ret;
    }

    /**
     * Upsert for a category: an existing row gets its Status and Action replaced, and a new row
     * with the GUID is inserted only when nothing was updated. The result is therefore a row count
     * when a row existed and a row id otherwise.
     */
    public static long updateOrInsertSyncCategory(String localID, int status, int action) {
        long ret = -1;

        if (mSQL != null) {
            ContentValues aSync = new ContentValues();

            aSync.put("Status", status);
            aSync.put("Action", action);

            ret = mSQL.update("GoogleGroupSync", aSync, "GUID=?", new String[]{String.valueOf(localID)});
            // update returns the number of changed rows, so 0 means the GUID has no row yet and
            // the insert path runs.
            if (ret <= 0) {
                aSync = new ContentValues();

                aSync.put("GUID", localID);
                aSync.put("Status", status);
                aSync.put("Action", action);

                ret = mSQL.insert("GoogleGroupSync", null ,aSync);
            }
        }
        return ret;
    }

    /**
     * Moves a category's sync row to a new GUID and sets Status and Action in the same update.
     * Nothing is inserted when no row has localID, and the return value is the number of rows
     * changed.
     */
    public static long updateCategoryGuid(String localID, String newGuid, int status, int action) {
        long ret = -1;

        if (mSQL != null) {
            ContentValues aSync = new ContentValues();

            aSync.put("GUID", newGuid);
            aSync.put("Status", status);
            aSync.put("Action", action);

            ret = mSQL.update("GoogleGroupSync", aSync, "GUID=?", new String[]{String.valueOf(localID)});
        }
        return ret;
    }

    /**
     * Same upsert as the overload above, but it also stores ModifiedTime, both on an updated row
     * and on a newly inserted one.
     */
    public static long updateOrInsertSyncCategory(String localID, String newModifiedTime, int status, int action) {
        long ret = -1;

        if (mSQL != null) {
            ContentValues aSync = new ContentValues();

            aSync.put("ModifiedTime", newModifiedTime);
            aSync.put("Status", status);
            aSync.put("Action", action);

            ret = mSQL.update("GoogleGroupSync", aSync, "GUID=?", new String[]{String.valueOf(localID)});
            if (ret <= 0) {
                aSync = new ContentValues();

                aSync.put("GUID", localID);
                aSync.put("ModifiedTime", newModifiedTime);
                aSync.put("Status", status);
                aSync.put("Action", action);

                ret = mSQL.insert("GoogleGroupSync", null ,aSync);
            }
        }
        return ret;
    }

    /**
     * Removes the category's sync row outright instead of marking it with Action 3. Returns the
     * number of rows deleted.
     */
    public static long deleteSyncCategory(String localID) {
        long ret = -1;

        if (mSQL != null) {
            ret = mSQL.delete("GoogleGroupSync", "GUID=?", new String[]{String.valueOf(localID)});
        }

        return ret;
    }

    /**
     * Records a new or changed card by passing every image flag as true. An existing row loses its
     * content, category, photo, front and rear tags, and a missing row is created with Action 2.
     * Despite the name, an existing row is updated in place.
     */
    public static long insertContact(String localID, String localDisplayModifiedTime) {
        // Initialize Parameters
        boolean isModifiedProfile = true, isModifiedFront = true, isModifiedRear = true;

        // Update Database
        return updateContact(localID, localDisplayModifiedTime, isModifiedProfile, isModifiedFront, isModifiedRear);
    }

    /**
     * Marks one card as changed and keeps separate display and sync times. Only the category tag
     * is cleared here, so the content, photo and image tags stay as stored; the boolean overload
     * clears those as well.
     */
    public static long updateContact(String localID, String localDisplayModifiedTime, String localSyncModifiedTime) {
        long ret = -1;

        // Get Sync Contact
        SyncEntry mSync = Sync.querySyncContact(localID);

        // Set Sync Entry
        if (mSync == null) {
            // No row yet, so the card is recorded as new (Action 2) with ServerStatus 0. This is
            // the combination in which deleteContact drops the row instead of writing a delete.
            SyncEntry entry = new SyncEntry();
            entry.mStatus = 1;
            entry.mAction = 2;
            entry.mServerStatus = 0;
            entry.mLocalID = localID;
            entry.mDisplayModifiedTime = localDisplayModifiedTime;
            entry.mSyncModifiedTime = localSyncModifiedTime;
            ret = Sync.insertSyncContact(entry);
        } else {
            mSync.mStatus = 1;

            // Action 2 is kept so that a card that is still new stays new, and every other value
            // becomes 1. For example, a synced row (0) or one marked deleted (3) becomes modified
            // (1).
            if (mSync.mAction != 2) {
                if (mSync.mAction != 1) {
                    mSync.mAction = 1;
                }
            }
            // An existing row always gets ServerStatus 2 here, whatever it held before.
            mSync.mServerStatus = 2;

            mSync.mDisplayModifiedTime = localDisplayModifiedTime;
            mSync.mSyncModifiedTime = localSyncModifiedTime;

            // Reset stored category ETag
            mSync.mCategoryETag = "";
            ret = Sync.updateSyncContact(mSync);
        }

        return ret;
    }

    /**
     * Bulk form of the boolean updateContact overload for many GUIDs. Instead of one query per
     * card, it reads the whole GoogleContactSync table once, sorts it, and finds each card by
     * binary search. guidList must not be null, because its size is logged first. It is also
     * sorted in place, so the caller sees it reordered.
     */
    public static void updateContact(ArrayList<String> guidList, String localDisplayModifiedTime, boolean isModifiedProfile, boolean isModifiedFront, boolean isModifiedRear) {
        Log.d("ZenveTia", "updateContact [" + guidList.size() + "]");
        // Validate Database
        if (mSQL != null) {
            // Query Sync Contact List
            ArrayList<SyncEntry> syncList = new ArrayList<SyncEntry>();
            ArrayList<String> syncUuidList = new ArrayList<String>();

            Log.d("ZenveTia", "updateContact QUERY START");
            // Every column is loaded so that updateSyncContact below writes back the unchanged
            // values as well as the modified ones.
            Cursor cursor = mSQL.rawQuery("SELECT * FROM GoogleContactSync", null);
            if (cursor != null) {
                while(cursor.moveToNext()) {
                    SyncEntry entry = new SyncEntry();

                    entry.mLocalID = getStringByColumnName(cursor, "GUID");
                    entry.mDisplayModifiedTime = getStringByColumnName(cursor, "ModifiedTime");
                    entry.mSyncModifiedTime = getStringByColumnName(cursor, "SyncModifiedTime");
                    entry.mETag = getStringByColumnName(cursor, "ContentSHA1");
                    entry.mPhotoETag = getStringByColumnName(cursor, "ProfileSHA1");
                    entry.mFrontETag = getStringByColumnName(cursor, "FrontImageSHA1");
                    entry.mRearETag = getStringByColumnName(cursor, "RearImageSHA1");
                    entry.mCategoryETag = getStringByColumnName(cursor, "CategorySHA1");
                    entry.mSharedAccountETag = getStringByColumnName(cursor, "SharedAccountSHA1");
                    entry.mStatus = getIntByColumnName(cursor, "Status");
                    entry.mAction = getIntByColumnName(cursor, "Action");
                    entry.mServerStatus = getIntByColumnName(cursor, "ServerStatus");

                    syncList.add(entry);
                    // syncUuidList holds the same GUIDs as syncList, one per entry, so that a
                    // position found in one list can be used in the other.
                    syncUuidList.add(entry.mLocalID);
                }

                cursor.close();
            }
            Log.d("ZenveTia", "updateContact QUERY END");

            // Sort Data
            Log.d("ZenveTia", "updateContact SORT START");
            // The lookup below relies on syncList and syncUuidList ending up in the same order, so
            // SyncEntryComparator must order entries exactly as CardIdComparator orders their
            // GUIDs. Arrays.binarySearch uses the strings' natural order, so CardIdComparator must
            // agree with that order too.
            Collections.sort(guidList, new CardIdComparator());
            Collections.sort(syncList, new SyncEntryComparator());
            Collections.sort(syncUuidList, new CardIdComparator());
            Log.d("ZenveTia", "updateContact SORT END");

            Log.d("ZenveTia", "updateContact UPDATE START");
            // Loop GUID List
            for (int vIdx = 0; vIdx < guidList.size(); vIdx++) {
                // Get GUID
                String localID = guidList.get(vIdx);

                // Binary Search Index
                int index = Arrays.binarySearch(syncUuidList.toArray(), localID);

                // A negative index means the GUID has no sync row. For example, with sorted ids
                // [a, c] a search for b returns -2, which leads to the insert branch.
                SyncEntry mSync = null;
                if (index >= 0) {
                    // Get Sync Entry
                    mSync = syncList.get(index);
                }

                // Set Sync Entry
                if (mSync == null) {
                    // A new row gets both times set to the single timestamp passed in, and the
                    // insert result is ignored in this bulk path.
                    SyncEntry entry = new SyncEntry();
                    entry.mStatus = 1;
                    entry.mAction = 2;
                    entry.mServerStatus = 0;
                    entry.mLocalID = localID;
                    entry.mDisplayModifiedTime = localDisplayModifiedTime;
                    entry.mSyncModifiedTime = localDisplayModifiedTime;
                    Sync.insertSyncContact(entry);
                } else {
                    mSync.mStatus = 1;

                    // Same Action rule as the single-card overloads: 2 stays, and anything else
                    // becomes 1.
                    if (mSync.mAction != 2) {
                        if (mSync.mAction != 1) {
                            mSync.mAction = 1;
                        }
                    }
                    mSync.mServerStatus = 2;

                    mSync.mDisplayModifiedTime = localDisplayModifiedTime;
                    mSync.mSyncModifiedTime = localDisplayModifiedTime;

                    // Reset stored ETags
                    mSync.mETag = "";
                    mSync.mCategoryETag = "";

                    // Image tags are cleared only for the parts the caller flags as changed, so
                    // unchanged photos and card images keep their stored tags. Content and
                    // category tags are cleared on every update.
                    if (isModifiedProfile) {
                        mSync.mPhotoETag = "";
                    }
                    if (isModifiedFront) {
                        mSync.mFrontETag = "";
                    }
                    if (isModifiedRear) {
                        mSync.mRearETag = "";
                    }

                    // Update Sync Contact
                    Sync.updateSyncContact(mSync);
                }
            }
            Log.d("ZenveTia", "updateContact UPDATE END");
        }
    }

    /**
     * Single-card form of the bulk update above, with the same Action and tag rules. It fetches
     * the row by GUID and returns the write result: a new row id, an updated row count, or -1.
     */
    public static long updateContact(String localID, String localDisplayModifiedTime, boolean isModifiedProfile, boolean isModifiedFront, boolean isModifiedRear) {
        long ret = -1;

        // Get Sync Contact
        SyncEntry mSync = Sync.querySyncContact(localID);

        // Set Sync Entry
        if (mSync == null) {
            SyncEntry entry = new SyncEntry();
            entry.mStatus = 1;
            entry.mAction = 2;
            entry.mServerStatus = 0;
            entry.mLocalID = localID;
            entry.mDisplayModifiedTime = localDisplayModifiedTime;
            // Both the display and sync times take the one timestamp given, unlike the
            // three-string overload, which keeps them apart.
            entry.mSyncModifiedTime = localDisplayModifiedTime;
            ret = Sync.insertSyncContact(entry);
        } else {
            mSync.mStatus = 1;

            if (mSync.mAction != 2) {
                if (mSync.mAction != 1) {
                    mSync.mAction = 1;
                }
            }
            mSync.mServerStatus = 2;

            mSync.mDisplayModifiedTime = localDisplayModifiedTime;
            mSync.mSyncModifiedTime = localDisplayModifiedTime;

            // Reset stored ETags
            mSync.mETag = "";
            mSync.mCategoryETag = "";

            if (isModifiedProfile) {
                mSync.mPhotoETag = "";
            }
            if (isModifiedFront) {
                mSync.mFrontETag = "";
            }
            if (isModifiedRear) {
                mSync.mRearETag = "";
            }
            ret = Sync.updateSyncContact(mSync);
        }

        return ret;
    }

    /**
     * A card that is still new (Action 2) and has ServerStatus 0 only loses its sync row. Any
     * other card, including one with no row at all, is written as Action 3 with Status 1 and the
     * current time.
     */
    public static long deleteContact(String localID) {
        long ret = -1;

        // Get Sync Contact
        SyncEntry mSync = Sync.querySyncContact(localID);

        // Set Sync Entry
        if (mSync != null && mSync.mAction == 2 && mSync.mServerStatus == 0) {
            ret = Sync.deleteSyncContact(localID);
        } else {
            final String mCurrentDateTime = DateTimeUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss.SSS");

            // The row is written from a fresh SyncEntry, so its stored tags and ServerStatus are
            // replaced by what a new SyncEntry holds rather than kept from the old row.
            SyncEntry entry = new SyncEntry();
            entry.mLocalID = localID;
            entry.mDisplayModifiedTime = mCurrentDateTime;
            entry.mSyncModifiedTime = mCurrentDateTime;
            entry.mStatus = 1;
            entry.mAction = 3;

            ret = Sync.updateSyncContact(entry);
        }

        return ret;
    }

    /**
     * Returns the sync row for one card, or null when there is none or no database. Only the first
     * matching row is read.
     */
    public static SyncEntry querySyncContact(String localID) {
        SyncEntry entry = null;
        Cursor cursor;

        if (mSQL != null) {
            cursor = mSQL.rawQuery("SELECT * FROM GoogleContactSync WHERE GUID=?", new String[]{String.valueOf(localID)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    entry = new SyncEntry();

                    entry.mLocalID = getStringByColumnName(cursor, "GUID");
                    entry.mDisplayModifiedTime = getStringByColumnName(cursor, "ModifiedTime");
                    entry.mSyncModifiedTime = getStringByColumnName(cursor, "SyncModifiedTime");
                    entry.mETag = getStringByColumnName(cursor, "ContentSHA1");
                    entry.mPhotoETag = getStringByColumnName(cursor, "ProfileSHA1");
                    entry.mFrontETag = getStringByColumnName(cursor, "FrontImageSHA1");
                    entry.mRearETag = getStringByColumnName(cursor, "RearImageSHA1");
                    entry.mCategoryETag = getStringByColumnName(cursor, "CategorySHA1");
                    entry.mSharedAccountETag = getStringByColumnName(cursor, "SharedAccountSHA1");
                    entry.mStatus = getIntByColumnName(cursor, "Status");
                    entry.mAction = getIntByColumnName(cursor, "Action");
                    entry.mServerStatus = getIntByColumnName(cursor, "ServerStatus");
                }

                cursor.close();
            }
        }

        return entry;
    }

    /**
     * Reads every contact sync row into memory with all its columns. Returns an empty list when
     * the table is empty or there is no database.
     */
    public static ArrayList<SyncEntry> querySyncContactList() {
        ArrayList<SyncEntry> list = new ArrayList<SyncEntry>();
        Cursor cursor;

        if (mSQL != null) {
            cursor = mSQL.rawQuery("SELECT * FROM GoogleContactSync", null);
            if (cursor != null) {
                while(cursor.moveToNext()) {
                    SyncEntry entry = new SyncEntry();

                    entry.mLocalID = getStringByColumnName(cursor, "GUID");
                    entry.mDisplayModifiedTime = getStringByColumnName(cursor, "ModifiedTime");
                    entry.mSyncModifiedTime = getStringByColumnName(cursor, "SyncModifiedTime");
                    entry.mETag = getStringByColumnName(cursor, "ContentSHA1");
                    entry.mPhotoETag = getStringByColumnName(cursor, "ProfileSHA1");
                    entry.mFrontETag = getStringByColumnName(cursor, "FrontImageSHA1");
                    entry.mRearETag = getStringByColumnName(cursor, "RearImageSHA1");
                    entry.mCategoryETag = getStringByColumnName(cursor, "CategorySHA1");
                    entry.mSharedAccountETag = getStringByColumnName(cursor, "SharedAccountSHA1");
                    entry.mStatus = getIntByColumnName(cursor, "Status");
                    entry.mAction = getIntByColumnName(cursor, "Action");
                    entry.mServerStatus = getIntByColumnName(cursor, "ServerStatus");

                    list.add(entry);
                }

                cursor.close();
            }
        }

        return list;
    }

    /**
     * Writes every column from the entry as a new row. Returns the row id, or -1 when there is no
     * database or SQLite rejects the insert.
     */
    public static long insertSyncContact(SyncEntry aSyncContact) {
        long ret = -1;
        if (mSQL != null) {
            ContentValues Sync = new ContentValues();

            Sync.put("GUID", aSyncContact.mLocalID);
            Sync.put("ModifiedTime", aSyncContact.mDisplayModifiedTime);
            Sync.put("SyncModifiedTime", aSyncContact.mSyncModifiedTime);
            Sync.put("ContentSHA1", aSyncContact.mETag);
            Sync.put("ProfileSHA1", aSyncContact.mPhotoETag);
            Sync.put("FrontImageSHA1", aSyncContact.mFrontETag);
            Sync.put("RearImageSHA1", aSyncContact.mRearETag);
            Sync.put("CategorySHA1", aSyncContact.mCategoryETag);
            Sync.put("SharedAccountSHA1", aSyncContact.mSharedAccountETag);
            Sync.put("Status", aSyncContact.mStatus);
            Sync.put("Action", aSyncContact.mAction);
            Sync.put("ServerStatus", aSyncContact.mServerStatus);

            ret = mSQL.insert("GoogleContactSync", null ,Sync);
        }
        return ret;
    }

    /**
     * Marks a card as changed after an edit and stamps SyncModifiedTime with the sync clock.
     * Unlike updateContact, it moves only Action 0 to 1, so a new card stays 2 and a card marked
     * deleted stays 3. It keeps ModifiedTime and all tags, except that it clears the photo tag
     * when aIsChangeImage is set.
     */
    public static void updateSyncContact(String localID, boolean aIsChangeImage) {
        SyncEntry mSync = Sync.querySyncContact(localID);

        Log.i("ZenveTia", "updateSyncContact getSyncEntry=" + mSync + ",aIsChangeImage=" + aIsChangeImage);

        // A missing row is inserted as new with only GUID, sync time, Status and Action filled in;
        // the other columns take the values of a fresh SyncEntry.
        if (mSync == null) {
            mSync = new SyncEntry();
            mSync.mLocalID = localID;
            mSync.mSyncModifiedTime = DateTimeUtil.getSyncNowDate();
            mSync.mStatus = 1;
            mSync.mAction = 2;
            Sync.insertSyncContact(mSync);
        } else {
            mSync.mSyncModifiedTime = DateTimeUtil.getSyncNowDate();
            mSync.mStatus = 1;

            if (mSync.mAction == 0) {
                mSync.mAction = 1;
            }

            if (aIsChangeImage) {
                mSync.mPhotoETag = "";
            }

            Log.i("ZenveTia", "updateSyncContact mPhotoETag=" + mSync.mPhotoETag + ",mFrontETag=" + mSync.mFrontETag
                            + ",mRearETag=" + mSync.mRearETag);
            Sync.updateSyncContact(mSync);
        }
    }

    /**
     * Upsert keyed by GUID that rewrites every column. Callers must pass a fully populated entry,
     * such as one read by querySyncContact, or the fields they leave out overwrite the stored
     * ones.
     */
    public static long updateSyncContact(SyncEntry aSyncContact) {
        long ret = -1;

        if (mSQL != null) {
            ContentValues Sync = new ContentValues();

            Sync.put("GUID", aSyncContact.mLocalID);
            Sync.put("ModifiedTime", aSyncContact.mDisplayModifiedTime);
            Sync.put("SyncModifiedTime", aSyncContact.mSyncModifiedTime);
            Sync.put("ContentSHA1", aSyncContact.mETag);
            Sync.put("ProfileSHA1", aSyncContact.mPhotoETag);
            Sync.put("FrontImageSHA1", aSyncContact.mFrontETag);
            Sync.put("RearImageSHA1", aSyncContact.mRearETag);
            Sync.put("CategorySHA1", aSyncContact.mCategoryETag);
            Sync.put("SharedAccountSHA1", aSyncContact.mSharedAccountETag);
            Sync.put("Status", aSyncContact.mStatus);
            Sync.put("Action", aSyncContact.mAction);
            Sync.put("ServerStatus", aSyncContact.mServerStatus);

            ret = mSQL.update("GoogleContactSync", Sync, "GUID=?", new String[]{String.valueOf(aSyncContact.mLocalID)});
            // No row matched the GUID, so the same values are inserted, and the result is then a
            // row id rather than a row count.
            if (ret <= 0) {
                ret = mSQL.insert("GoogleContactSync", null ,Sync);
            }
        }

        return ret;
    }

    /**
     * Removes a card's sync row outright and returns the number of rows deleted, so 0 means the
     * card had none.
     */
    public static long deleteSyncContact(String localID) {
        long ret = -1;

        if (mSQL != null) {
            ret = mSQL.delete("GoogleContactSync", "GUID=?", new String[]{String.valueOf(localID)});
        }

        return ret;
    }

    /**
     * Loads one custom field definition by GUID, or returns null when no definition has that GUID.
     * A returned object always carries a picklist, which is empty unless Attribute is exactly
     * PICKLIST.
     */
    public static CustomFieldDto queryCustomFieldSetting(String guid) {
        CustomFieldDto entry = null;
        Cursor cursor, cursor2;

        if (mSQL != null) {
            cursor = mSQL.rawQuery("SELECT * FROM CustomFieldSetting WHERE GUID=?", new String[]{String.valueOf(guid)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    entry = new CustomFieldDto();

                    entry.customFieldCategory = getStringByColumnName(cursor, "Category");
                    entry.customFieldContactAttribute = getStringByColumnName(cursor, "Attribute");
                    entry.customFieldName = getStringByColumnName(cursor, "Name");
                    entry.guid = getStringByColumnName(cursor, "GUID");

                    ArrayList<CustomFieldContentDto> CustomFieldContentList = new ArrayList<CustomFieldContentDto>();
                    if (StringUtil.isValid(entry.customFieldContactAttribute) && entry.customFieldContactAttribute.equals("PICKLIST")) {
                        // Picklist rows point at their definition through SettingGUID, while their
                        // own GUID identifies each option.
                        cursor2 = mSQL.rawQuery("SELECT * FROM CustomFieldSettingPickList WHERE SettingGUID=?", new String[]{String.valueOf(entry.guid)});
                        if (cursor2 != null) {
                            while(cursor2.moveToNext()) {
                                CustomFieldContentDto contentDto = new CustomFieldContentDto();
                                contentDto.content = getStringByColumnName(cursor2, "Content");
                                contentDto.guid = getStringByColumnName(cursor2, "GUID");
                                CustomFieldContentList.add(contentDto);
                            }
                            cursor2.close();
                        }
                    }

                    entry.picklistContents = CustomFieldContentList;
                }

                cursor.close();
            }
        }

        return entry;
    }

    /**
     * Applies the same mapping as queryCustomFieldSetting to every definition, with one extra
     * query per picklist field. Unlike most queries here, it returns null rather than an empty
     * list when there is no database.
     */
    public static ArrayList<CustomFieldDto> queryAllCustomFieldSetting() {
        ArrayList<CustomFieldDto> list = null;
        Cursor cursor, cursor2;

        if (mSQL != null) {
            list = new ArrayList<CustomFieldDto>();
            cursor = mSQL.rawQuery("SELECT * FROM CustomFieldSetting", null);
            if (cursor != null) {

                while(cursor.moveToNext()) {
                    CustomFieldDto entry = new CustomFieldDto();

                    entry.customFieldCategory = getStringByColumnName(cursor, "Category");
                    entry.customFieldContactAttribute = getStringByColumnName(cursor, "Attribute");
                    entry.customFieldName = getStringByColumnName(cursor, "Name");
                    entry.guid = getStringByColumnName(cursor, "GUID");

                    ArrayList<CustomFieldContentDto> CustomFieldContentList = new ArrayList<CustomFieldContentDto>();
                    if (StringUtil.isValid(entry.customFieldContactAttribute) && entry.customFieldContactAttribute.equals("PICKLIST")) {
                        cursor2 = mSQL.rawQuery("SELECT * FROM CustomFieldSettingPickList WHERE SettingGUID=?", new String[]{String.valueOf(entry.guid)});
                        if (cursor2 != null) {
                            while(cursor2.moveToNext()) {
                                CustomFieldContentDto contentDto = new CustomFieldContentDto();
                                contentDto.content = getStringByColumnName(cursor2, "Content");
                                contentDto.guid = getStringByColumnName(cursor2, "GUID");
                                CustomFieldContentList.add(contentDto);
                            }
                            cursor2.close();
                        }
                    }

                    entry.picklistContents = CustomFieldContentList;
                    list.add(entry);
                }

                cursor.close();
            }
        }

        return list;
    }

    /**
     * Replaces the whole custom field configuration by emptying both tables and refilling them
     * from the list. Returns the row id of the last definition inserted. Returns -1 when there is
     * no database or the list is null, and also for an empty list, which still clears both tables.
     */
    public static long updateCustomFieldSetting(ArrayList<CustomFieldDto> customFieldList) {
        Log.d("ZenveTia", "updateCustomFieldSetting");
        long ret = -1;

        if ((mSQL != null) && customFieldList != null) {

            // Clear Data
            mSQL.delete("CustomFieldSetting", null, null);
            mSQL.delete("CustomFieldSettingPickList", null, null);

            // Insert All
            for (CustomFieldDto field : customFieldList) {
                ContentValues Contact = new ContentValues();
                Contact.put("GUID", field.guid);
                Contact.put("Category", field.customFieldCategory);
                Contact.put("Attribute", field.customFieldContactAttribute);
                Contact.put("Name", field.customFieldName);
                // The Content column of a definition is always stored empty; picklist options live
                // in their own table.
                Contact.put("Content", "");

                Log.i("ZenveTia", String.format("CustomFieldDto: [%s][%s][%s]", field.guid, field.customFieldContactAttribute, field.customFieldName));
                ret = mSQL.insert("CustomFieldSetting", null ,Contact);

                // Options are stored only for PICKLIST fields, and a null option list stores none.
                // Their insert results do not affect the return value.
                if (StringUtil.isValid(field.customFieldContactAttribute) && field.customFieldContactAttribute.equals("PICKLIST") ) {
                    if (field.picklistContents != null) {
                        for (CustomFieldContentDto content : field.picklistContents) {
                            // Insert Picklist Content Data
                            ContentValues Picklist = new ContentValues();
                            Picklist.put("SettingGUID", field.guid);
                            Picklist.put("GUID", content.guid);
                            Picklist.put("Content", content.content);

                            Log.i("ZenveTia", String.format("CustomFieldContentDto: [%s][%s]", content.guid, content.content));
                            mSQL.insert("CustomFieldSettingPickList", null ,Picklist);
                        }
                    }
                }
            }
        }

        return ret;
    }


    /**
     * Stores a downloaded card as a completed card, with isSyncCategory and isImport false and
     * isAddToUnverified true. If the card's groups include UNVERIFIED, it then saves the card to
     * the batch for that category. Returns -1 when there is no database or the card insert fails,
     * 0 when the card is not in UNVERIFIED, and the batch result otherwise.
     */
    public static long saveSyncFieldToDatabase(Context mContext, CardModel cardModel, int importName) {
        long ret = -1;
        boolean insertCategory = false;
        if (mSQL != null) {
            // Save Field Data
            boolean isSyncCategory = false;
            boolean isImport = false;
            boolean isAddToUnverified = true;
            boolean isSucc = DBManager.mCard.insertCompletedCard(mContext, cardModel, isSyncCategory, isImport, isAddToUnverified);

            if (isSucc) {
                for (CategoryModel category: cardModel.mGroups) {
                    if (category.mGUID.equals(Global.DEFAULT_UUID.UNVERIFIED)) {
                        insertCategory = true;
                        break;
                    }
                }
                if (insertCategory) {
                    ret = DBManager.mBatch.saveCardModelToBatchBySync(mContext, cardModel, Global.DEFAULT_UUID.UNVERIFIED, 0, 1, true);
                    // When importName is 2, the card is saved to the batch a second time with the
                    // last argument false. That second result replaces the first as the return
                    // value.
                    if (importName == 2) {
                        ret = DBManager.mBatch.saveCardModelToBatchBySync(mContext, cardModel, Global.DEFAULT_UUID.UNVERIFIED, 0, 1, false);
                    }
                } else {
                    ret = 0;
                }
            }
        }
        return ret;
    }

    /**
     * Lists every recorded sync error; the CardID column carries the card GUID.
     */
    public static ArrayList<SyncErrorContactInfo> querySyncErrorList() {
        ArrayList<SyncErrorContactInfo> list = new ArrayList<SyncErrorContactInfo>();
        Cursor cursor;

        if (mSQL != null) {
            cursor = mSQL.rawQuery("SELECT * FROM SyncError", null);
            if (cursor != null) {
                while(cursor.moveToNext()) {
                    SyncErrorContactInfo errorEntry = new SyncErrorContactInfo();

                    errorEntry.mGuid = getStringByColumnName(cursor, "CardID");
                    errorEntry.mErrorCode = getIntByColumnName(cursor, "ReturnCode");
                    errorEntry.mDateTime = getStringByColumnName(cursor, "ErrorTime");
                    errorEntry.mMessage = getStringByColumnName(cursor, "ErrorMessage");

                    list.add(errorEntry);
                }

                cursor.close();
            }
        }

        return list;
    }

    /**
     * Counts cards with errors rather than error rows, using COUNT DISTINCT on CardID. Returns -1
     * when there is no database.
     */
    public static long querySyncErrorListCount() {
        long ret = -1;

        if (mSQL != null) {
            ret = DatabaseUtils.longForQuery(mSQL, "SELECT COUNT (DISTINCT CardID) FROM SyncError", null);
        }

        return ret;
    }

    /**
     * Clears the whole SyncError table and returns the number of rows deleted.
     */
    public static long deleteSyncErrorList() {
        long ret = -1;

        if (mSQL != null) {
            ret = mSQL.delete("SyncError", null, null);
        }

        return ret;
    }

    /**
     * Records the latest error for a card: every row with this CardID is overwritten with the new
     * code, time and message. A row is inserted only when none exists.
     */
    public static long updateSyncError(String mGuid, int mErrorCode, String mDateTime, String mMessage) {
        long ret = -1;

        if (mSQL != null) {
            ContentValues SyncError = new ContentValues();

            SyncError.put("CardID", mGuid);
            SyncError.put("ReturnCode", mErrorCode);
            SyncError.put("ErrorTime", mDateTime);
            SyncError.put("ErrorMessage", mMessage);

            ret = mSQL.update("SyncError", SyncError, "CardID=?", new String[]{String.valueOf(mGuid)});
            if (ret <= 0) {
                ret = mSQL.insert("SyncError", null ,SyncError);
            }
        }
        return ret;
    }

    /**
     * Clears the errors recorded for one card and returns the number of rows removed.
     */
    public static long deleteSyncError(String uuid) {
        long ret = -1;

        if (mSQL != null) {
            ret = mSQL.delete("SyncError", "CardID=?", new String[]{String.valueOf(uuid)});
        }

        return ret;
    }

    /**
     * Returns the GUIDs of cards that are new or modified (Action 2 or 1) and whose ServerStatus
     * is not 1. A row with a NULL ServerStatus is also left out, because SQL evaluates NULL != 1
     * as unknown.
     */
    public static ArrayList<String> queryUnUploadContactIdList() {
        ArrayList<String> list = new ArrayList<String>();
        Cursor cursor;

        if (mSQL != null) {
            cursor = mSQL.rawQuery("SELECT * FROM GoogleContactSync WHERE (Action=2 OR Action=1) AND ServerStatus!=1", null);
            if (cursor != null) {
                while(cursor.moveToNext()) {
                    SyncEntry entry = new SyncEntry();

                    entry.mLocalID = getStringByColumnName(cursor, "GUID");
                    entry.mStatus = getIntByColumnName(cursor, "Status");
                    entry.mAction = getIntByColumnName(cursor, "Action");
                    entry.mServerStatus = getIntByColumnName(cursor, "ServerStatus");
                    list.add(entry.mLocalID);
                }

                cursor.close();
            }
        }

        return list;
    }

    /**
     * Counts the cards whose Action is 0. Returns 0, not -1, when there is no database.
     */
    public static long countSyncedContact() {
        long ret = 0;

        if (mSQL != null) {
            ret = DatabaseUtils.longForQuery(mSQL, "SELECT COUNT(GUID) FROM GoogleContactSync WHERE Action=0", null);
        }

        return ret;
    }


    /**
     * Renames a card's GUID in GoogleContactSync only; category rows and SyncError rows keep the
     * old id.
     */
    public static boolean replaceUUID(String fromUUID, String toUUID) {
        boolean ret = false;
        if (mSQL != null) {
            ContentValues values = new ContentValues();
            values.put("GUID", toUUID);
            // Returns true once the update has run, and false only when there is no database.
            mSQL.update("GoogleContactSync", values, "GUID=?", new String[]{String.valueOf(fromUUID)});
            ret = true;
        }
        return ret;
    }
}
