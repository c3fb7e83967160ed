/*
 * Owns the app's local SQLite database file. The constructor registers the file name and schema
 * version 3, and Android's SQLiteOpenHelper calls onCreate the first time a missing file is
 * opened, or onUpgrade when the stored version is older. onCreate builds the whole current schema
 * from the string constants: cards and their fields, batch work tables, groups and categories,
 * sync state, settings, favorites, shared accounts, accounts and custom field settings. onUpgrade
 * moves older files forward step by step, and for version 1 it seeds MultiCategory from WCGroup
 * through upgradeVersion1. onCreate only runs for new files, so any column added to a CREATE
 * statement also needs an upgrade step for existing ones.
 */
package com.zenvetia.bcr.worldcard.models.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {
    private static final String TAG = "DBHelper";
    /**
     * Public, so other code can refer to the file by name. Changing it makes the helper open a
     * different, empty database instead of the existing file.
     */
    public static final String DATABASE_NAME = "worldcard.sqlite";
    /**
     * SQLiteOpenHelper stores this number in the file, and raising it triggers onUpgrade on
     * existing installs, so each increase needs a matching step there.
     */
    private static final int DATABASE_VERSION = 3;

    // Database table
    private static final String CREATE_CARD_TABLE =
            "CREATE TABLE WCCard (" +
                    "RecordID INTEGER UNIQUE PRIMARY KEY," +    // 0 for insert.
                    "GUID TEXT," +
                    "GroupID INTEGER," +
                    "DisplayName TEXT," +        // short information
                    "FirstName TEXT," +            // For Google Sync
                    "LastName TEXT," +            // For Google Sync
                    "DisplayCompany TEXT," +        // short information
                    "DisplayAddress TEXT," +        // For Google Sync
                    "DisplayGPS TEXT," +             // GPS
                    "FirstNameSectionTitle TEXT," +
                    "LastNameSectionTitle TEXT," +
                    "CompanySectionTitle TEXT," +
                    "CreateTime TEXT," +
                    "ModifiedTime TEXT," +
                    "RecognizedTime TEXT," +
                    "FrontRecogLang INTEGER," +
                    "RearRecogLang INTEGER," +
                    "LastAction INTEGER," +
                    "LastActionTime TEXT," +
                    "DisplayJobTitle TEXT," +
                    "RawContactID TEXT," +
                    "Reserved1 TEXT," +
                    "Reserved2 TEXT," +
                    "OldCardID TEXT," +        // Recognize the card, it may save as multiple group. Record previous card GUID, and generate new GUID for each card.
                    "CreatorGUID TEXT," +
                    "CreatorName TEXT," +
                    "OwnerGUID TEXT," +
                    "OwnerName TEXT," +
                    "EditorGUID TEXT," +
                    "EditorName TEXT" +
                    ");";

    /**
     * One row per card field, grouped by the CardID text column. The table has no primary key, so
     * repeated (CardID, FieldID) pairs are not rejected, and lookups rely on idx_WCCardField.
     */
    private static final String CREATE_CARD_FIELD_TABLE =
            "CREATE TABLE WCCardField (" +
                    "CardID TEXT," +
                    "FieldID INTEGER," +
                    "FieldSource INTEGER," +    // 0:Dest Only, 1:OCR Only, 2:OCR & Dest
                    "FieldType INTEGER," +    // TYP_XXXX
                    "FieldSubtype INTEGER," +        // 0:Normal, 1:Main
                    "FieldOrder INTEGER," +          // Avoid user re-org
                    "MainField BOOLEAN ," +
                    "FieldValue TEXT," +
                    "Data1 TEXT," +        // Customer ID
                    "Data2 TEXT," +        // For TYP_ADDRESS, {ZipCodeString}, {No} or {No}{ZipCodeString}
                    "Data3 TEXT," +        // For TYP_ADDRESS, {GPS},{GPS1};{GPS2};{GPS3}
                    "Data4 TEXT," +        // Text length
                    "Data5 TEXT," +        // Text TOP
                    "Data6 TEXT," +        // Text LEFT
                    "Data7 TEXT," +        // Text Width
                    "Data8 TEXT," +        // Text Height
                    "Data9 TEXT," +        // Image Block Top
                    "Data10 TEXT," +        // Image Block Left
                    "Data11 TEXT," +        // Image Block Width
                    "Data12 TEXT," +        // Image Block Height
                    "Data13 TEXT," +        // Keep original value, if field is FieldType.TYP_GENDER
                    "ValueType INTEGER," +        // MobilePhone, FacebookNotes, ...
                    "data_sync1 TEXT," +        // Sync flag when download public image from server
                    "data_sync2 TEXT," +        // Reserved
                    "data_sync3 TEXT," +        // Reserved
                    "data_sync4 TEXT" +            // Reserved
                    ");";

    /**
     * Work table for batch cards. Status, Language, ImageProcess and GroupID carry the meanings
     * noted beside the BatchModel fields mStatus, mTransLang, mImageSource and mGroupID. RecordID
     * is the integer primary key, so SQLite assigns it when an insert leaves it out.
     */
    private static final String CREATE_BATCH_CARD_TABLE =
            "CREATE TABLE WCCard_Batch (" +
                    "RecordID INTEGER UNIQUE PRIMARY KEY," +
                    "CardID TEXT," +
                    "Status INTEGER," +            // 0:Back to RecogTextActivity, 1:Go to the next, OK.
                    "Angle INTEGER, " +
                    "ZoomSize INTEGER," +
                    "Language INTEGER," +        // Pairs of language
                    "ImageProcess INTEGER," +    // Image source: Public image=0, Private image=1
                    "GroupID INTEGER," +        // User category
                    "Data1 TEXT," +
                    "Data2 TEXT," +
                    "Data3 TEXT" +
                    ");";

    /**
     * Per-field rectangles (Left, Top, Right, Bottom) for batch cards, grouped by CardID. FieldID
     * is the integer primary key and is assigned by SQLite when omitted.
     */
    private static final String CREATE_BATCH_CARD_FIELD_TABLE =
            "CREATE TABLE WCCardField_Batch (" +
                    "FieldID INTEGER UNIQUE PRIMARY KEY," +
                    "CardID TEXT," +
                    "data_sync1 TEXT," +        // Sync flag when download public image from server
                    "Left INTEGER," +
                    "Top INTEGER," +
                    "Right INTEGER," +
                    "Bottom INTEGER," +
                    "Data1 TEXT," +
                    "Data2 TEXT," +
                    "Data3 TEXT" +            // Reserved
                    ");";

    /**
     * SQLite can use the leading column of a composite index, so this index serves lookups by GUID
     * alone as well as by GUID plus GroupID. It can only be created after WCCard exists.
     */
    private static final String CREATE_CARD_INDEX = "CREATE INDEX idx_WCCard ON WCCard(GUID, GroupID);";
    /**
     * Same idea for WCCardField on (CardID, FieldID); it must follow that table's creation.
     */
    private static final String CREATE_CARD_FIELD_INDEX = "CREATE INDEX idx_WCCardField ON WCCardField(CardID, FieldID);";

    /**
     * upgradeVersion1 reads GUID, Name, Type and ModifiedTime from this table by name, so renaming
     * those columns breaks migration of version 1 files.
     */
    private static final String CREATE_GROUP_TABLE =
            "CREATE TABLE WCGroup (" +
                    "GUID TEXT UNIQUE PRIMARY KEY," +
                    "Name TEXT," +
                    "Type TEXT," +
                    "ModifiedTime TEXT," +
                    "CategoryOrder INTEGER" +
                    ");";

    /**
     * One row per synced card GUID, with separate text columns for SHA1 values of content,
     * profile, both images, category and shared accounts, plus Status, Action and ServerStatus
     * integers. Nothing here enforces one row per GUID.
     */
    private static final String CREATE_CONTACT_SYNC_TABLE =
            "CREATE TABLE GoogleContactSync (" +
                    "RecordID INTEGER UNIQUE PRIMARY KEY," +
                    "GUID TEXT," +
                    "SyncModifiedTime TEXT," +
                    "ModifiedTime TEXT," +
                    "ContentSHA1 TEXT," +
                    "ProfileSHA1 TEXT," +
                    "FrontImageSHA1 TEXT," +
                    "RearImageSHA1 TEXT," +
                    "CategorySHA1 TEXT," +
                    "SharedAccountSHA1 TEXT," +
                    "Status INTEGER," +
                    "Action INTEGER," +
                    "ServerStatus INTEGER" +
                    ");";

    /**
     * Group-level counterpart of GoogleContactSync, holding only a modified time and Status and
     * Action integers per GUID.
     */
    private static final String CREATE_GROUP_SYNC_TABLE =
            "CREATE TABLE GoogleGroupSync (" +
                    "RecordID INTEGER UNIQUE PRIMARY KEY," +
                    "GUID TEXT," +
                    "ModifiedTime TEXT," +
                    "Status INTEGER," +
                    "Action INTEGER" +
                    ");";

    /**
     * Generic settings store: each row pairs a Name with an integer Value and two text extras,
     * keyed by DataID.
     */
    private static final String CREATE_SETTING_TABLE =
            "CREATE TABLE Setting (" +
                    "DataID INTEGER UNIQUE PRIMARY KEY," +
                    "DataType INTEGER," +
                    "Name TEXT," +
                    "Value INTEGER," +
                    "EXT1 TEXT," +
                    "EXT2 TEXT" +
                    ");";

    /**
     * The DESC note marks descending sort for FavoritesOrder. CardID has no unique constraint, so
     * one card can have several rows.
     */
    private static final String CREATE_FAVORITES_TABLE =
            "CREATE TABLE Favorites (" +
                    "CardID TEXT," +
                    "FavoritesOrder INTEGER," +    // DESC
                    "PrefAction INTEGER," +
                    "Ext1 TEXT," +
                    "Ext2 TEXT" +
                    ");";

    /**
     * One row per card and shared account pair, with no key, so a repeated pair is stored twice.
     */
    private static final String CREATE_BE_SHARED_ACCOUNT_TABLE =
            "CREATE TABLE BeSharedAccount (" +
                    "CardID TEXT," +
                    "AccountIdString TEXT" +
                    ");";

    /**
     * Failure records per card, each with a return code, time and message. Rows are not
     * deduplicated by CardID.
     */
    private static final String CREATE_SYNC_ERROR_TABLE =
            "CREATE TABLE SyncError (" +
                    "CardID TEXT," +
                    "ReturnCode INTEGER," +
                    "ErrorTime TEXT," +
                    "ErrorMessage TEXT" +
                    ");";

    /**
     * Keeping SubscriptionStatus last makes new files match upgraded ones, because onUpgrade
     * appends it with ALTER TABLE, which adds columns at the end.
     */
    private static final String CREATE_ACCOUNT_TABLE =
            "CREATE TABLE Account (" +
                    "AccountID TEXT UNIQUE PRIMARY KEY," +
                    "AccountName TEXT," +
                    "AccountEmail TEXT," +
                    "AccountStatus TEXT," +
                    "AccountRole TEXT," +
                    "SubscriptionStatus TEXT" +
                    ");";

    private static final String CREATE_CUSTOM_FIELD_SETTING_TABLE =
            "CREATE TABLE CustomFieldSetting (" +
                    "GUID TEXT UNIQUE PRIMARY KEY," +
                    "Category TEXT," +
                    "Attribute TEXT," +
                    "Name TEXT," +
                    "Content TEXT" +
                    ");";

    /**
     * Rows carry a SettingGUID alongside their own GUID, with no key or constraint, so several
     * rows may share either value.
     */
    private static final String CREATE_CUSTOM_FIELD_SETTING_PICK_LIST_TABLE =
            "CREATE TABLE CustomFieldSettingPickList (" +
                    "SettingGUID TEXT," +
                    "GUID TEXT," +
                    "Content TEXT" +
                    ");";

    /**
     * Public, like the ToggledCategory and Mapping_Table statements, so code outside this class
     * can execute it; onUpgrade also runs it for version 1 files. Its columns line up with
     * CategoryModel's GUID, name, type, children, toggled, update time, parent and secretary
     * fields.
     */
    public static final String CREATE_MULTI_CATEGORY_TABLE =
            "CREATE TABLE MultiCategory (" +
                    "GUID TEXT UNIQUE PRIMARY KEY," +
                    "Name TEXT," +
                    "Type TEXT," +
                    "HasChildren BOOLEAN," +
                    "isToggled BOOLEAN," +
                    "UpdateTime TEXT," +
                    "ParentCategoryGuid TEXT," +
                    "SecretaryAccountGuid TEXT" +
                    ");";

    /**
     * Same columns as MultiCategory. Running it on a file that already has the table fails, and
     * onCreate and the version 1 upgrade each run it at most once per file.
     */
    public static final String CREATE_TOGGLED_CATEGORY_TABLE =
            "CREATE TABLE ToggledCategory (" +
                    "GUID TEXT UNIQUE PRIMARY KEY," +
                    "Name TEXT," +
                    "Type TEXT," +
                    "HasChildren BOOLEAN," +
                    "isToggled BOOLEAN," +
                    "UpdateTime TEXT," +
                    "ParentCategoryGuid TEXT," +
                    "SecretaryAccountGuid TEXT" +
                    ");";

    /**
     * Rows tie a CardID to GoogleId, TargetGoogle and RawId texts; there is no key, so a card can
     * have several rows.
     */
    public static final String CREATE_MAPPING_TABLE = "CREATE TABLE Mapping_Table (CardID TEXT,GoogleId TEXT,TargetGoogle TEXT,RawId TEXT);";


    /**
     * No file is opened here: SQLiteOpenHelper creates or migrates the database only when a
     * database is first requested, so construction does no schema work.
     */
    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * SQLiteOpenHelper calls this inside a transaction when the file has no schema version yet.
     * Rethrowing leaves that transaction uncommitted, so no partial schema or version is saved,
     * and the next open tries again.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate");
        // Statements run in order. An exception skips all remaining ones and is logged, then
        // rethrown.
        try {
            // Create table
            db.execSQL(CREATE_CARD_TABLE);
            db.execSQL(CREATE_CARD_FIELD_TABLE);
            db.execSQL(CREATE_GROUP_TABLE);
            // The index statements must come after the tables they index; moving them above WCCard
            // or WCCardField would make onCreate fail.
            db.execSQL(CREATE_CARD_INDEX);
            db.execSQL(CREATE_CARD_FIELD_INDEX);
            db.execSQL(CREATE_BATCH_CARD_TABLE);
            db.execSQL(CREATE_BATCH_CARD_FIELD_TABLE);
            db.execSQL(CREATE_CONTACT_SYNC_TABLE);
            db.execSQL(CREATE_GROUP_SYNC_TABLE);
            db.execSQL(CREATE_SETTING_TABLE);
            db.execSQL(CREATE_FAVORITES_TABLE);
            db.execSQL(CREATE_BE_SHARED_ACCOUNT_TABLE);
            db.execSQL(CREATE_ACCOUNT_TABLE);
            db.execSQL(CREATE_CUSTOM_FIELD_SETTING_TABLE);
            db.execSQL(CREATE_CUSTOM_FIELD_SETTING_PICK_LIST_TABLE);
            db.execSQL(CREATE_SYNC_ERROR_TABLE);
            db.execSQL(CREATE_MULTI_CATEGORY_TABLE);
            db.execSQL(CREATE_TOGGLED_CATEGORY_TABLE);
            db.execSQL(CREATE_MAPPING_TABLE);

        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Exception: " + e.getMessage());
            // This compiles although e is declared as Exception because the try block throws only
            // unchecked exceptions, and Java's precise rethrow keeps onCreate free of a throws
            // clause.
            throw e;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade (" + oldVersion + "," + newVersion + ")");
        // With an equal or older stored version, nothing changes.
        if (oldVersion < newVersion) {

            // Limited to version 1 because CREATE TABLE fails when the table already exists, which
            // would abort the upgrade for a file that has these tables.
            if (oldVersion == 1) {

                // MultiCategory must exist before upgradeVersion1 inserts into it, so the three
                // creates come first.
                db.execSQL(CREATE_MULTI_CATEGORY_TABLE);
                db.execSQL(CREATE_TOGGLED_CATEGORY_TABLE);
                db.execSQL(CREATE_MAPPING_TABLE);
                upgradeVersion1(db);

            }
            // Versions 1 and 2 both lack the SubscriptionStatus column
            if (oldVersion <= 2) {
                // Existing Account rows get NULL in the new column.
                db.execSQL("ALTER TABLE Account ADD SubscriptionStatus TEXT;");
            }

        }
    }

    /**
     * Copies every WCGroup row into MultiCategory, mapping ModifiedTime to UpdateTime and writing
     * false for HasChildren and isToggled. ParentCategoryGuid and SecretaryAccountGuid stay NULL,
     * and WCGroup is left unchanged. Example: a row (g1, Work, T, t0) becomes (g1, Work, T, false,
     * false, t0, NULL, NULL).
     */
    private void upgradeVersion1(SQLiteDatabase db) {

        // Get CategoryModel from WcGroup.
        String tableName = "WCGroup";

        // A query given only the table name returns all columns and all rows, in no set order.
        Cursor cursor = db.query(tableName, null, null, null, null, null, null, null);
        if (cursor != null) {
            // moveToFirst returns false on an empty WCGroup, so the loop never runs and nothing is
            // inserted.
            boolean hasNext = cursor.moveToFirst();

            while (hasNext) {
                // Columns are looked up by name on each pass, so their order in WCGroup does not
                // matter.
                String guid = cursor.getString(cursor.getColumnIndex("GUID"));
                String name = cursor.getString(cursor.getColumnIndex("Name"));
                String type = cursor.getString(cursor.getColumnIndex("Type"));
                String modifiedTime = cursor.getString(cursor.getColumnIndex("ModifiedTime"));

                ContentValues cv = new ContentValues();
                cv.put("GUID", guid);
                cv.put("Name", name);
                cv.put("Type", type);
                cv.put("HasChildren", false);
                cv.put("isToggled", false);
                cv.put("UpdateTime", modifiedTime);
                // insert returns -1 instead of throwing when a row is rejected, such as a GUID
                // already present in MultiCategory, and the loop goes on to the next row.
                db.insert("MultiCategory", null, cv);

                hasNext = cursor.moveToNext();
            }
            // Closed only after the loop, once every row has been read.
            cursor.close();
        }
    }


}
