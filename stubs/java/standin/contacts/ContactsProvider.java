// Stand-in for the phone's contacts provider (the host's, which Robolectric lacks): raw contacts, data rows and groups kept in SQLite.
package standin.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Answers ContactsContract's raw_contacts, data and groups URIs. Each raw contact is its own contact
 * (contact_id = _id, no aggregation). Queries on data see the raw contact's account, contact_id and
 * display_name (the name row's data1, else its parts joined) beside the data columns; deleting a raw
 * contact marks it deleted.
 */
public class ContactsProvider extends ContentProvider {
    private static final int RAW_CONTACTS = 1, RAW_CONTACT = 2, DATA = 3, DATA_ID = 4, GROUPS = 5, GROUP = 6;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts/#", RAW_CONTACT);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/#", DATA_ID);
        MATCHER.addURI(ContactsContract.AUTHORITY, "groups", GROUPS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "groups/#", GROUP);
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " account_name TEXT, account_type TEXT, deleted INTEGER NOT NULL DEFAULT 0, starred INTEGER NOT NULL DEFAULT 0,"
                        + " sourceid TEXT, sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)");
                StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " raw_contact_id INTEGER NOT NULL, mimetype TEXT, is_primary INTEGER NOT NULL DEFAULT 0,"
                        + " is_super_primary INTEGER NOT NULL DEFAULT 0, data_version INTEGER NOT NULL DEFAULT 0");
                for (int i = 1; i <= 14; i++) {
                    data.append(", data").append(i).append(" TEXT");
                }
                db.execSQL(data.append(", data15 BLOB)").toString());
                db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
                        + " title TEXT, deleted INTEGER NOT NULL DEFAULT 0, group_visible INTEGER NOT NULL DEFAULT 1,"
                        + " sourceid TEXT, system_id TEXT, sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)");
                // With no data1, the name as a phone joins its parts: prefix given middle family, suffix.
                String displayName = "(SELECT COALESCE(n.data1, NULLIF(TRIM(COALESCE(NULLIF(n.data4, '') || ' ', '')"
                        + " || COALESCE(NULLIF(n.data2, '') || ' ', '') || COALESCE(NULLIF(n.data5, '') || ' ', '')"
                        + " || COALESCE(n.data3, '')) || COALESCE(', ' || NULLIF(n.data6, ''), ''), ''))"
                        + " FROM data n WHERE n.raw_contact_id = r._id AND n.mimetype = '"
                        + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "' ORDER BY n._id LIMIT 1)";
                db.execSQL("CREATE VIEW view_raw_contacts AS SELECT r.*, " + displayName + " AS display_name FROM raw_contacts r");
                db.execSQL("CREATE VIEW view_data AS SELECT d.*, r.contact_id AS contact_id, r.account_name AS account_name,"
                        + " r.account_type AS account_type, r.deleted AS deleted, r.starred AS starred, r.sourceid AS sourceid,"
                        + " r.sync1 AS sync1, r.sync2 AS sync2, r.sync3 AS sync3, r.sync4 AS sync4, " + displayName + " AS display_name"
                        + " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String withId(Uri uri, String selection) {
        String byId = "_id=" + ContentUris.parseId(uri);
        return selection == null || selection.length() == 0 ? byId : byId + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                return db.query("view_raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case RAW_CONTACT:
                return db.query("view_raw_contacts", projection, withId(uri, selection), selectionArgs, null, null, sortOrder);
            case DATA:
                return db.query("view_data", projection, selection, selectionArgs, null, null, sortOrder);
            case DATA_ID:
                return db.query("view_data", projection, withId(uri, selection), selectionArgs, null, null, sortOrder);
            case GROUPS:
                return db.query("groups", projection, selection, selectionArgs, null, null, sortOrder);
            case GROUP:
                return db.query("groups", projection, withId(uri, selection), selectionArgs, null, null, sortOrder);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        long id;
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                id = db.insertOrThrow("raw_contacts", null, values);
                ContentValues contact = new ContentValues();
                contact.put("contact_id", id);
                db.update("raw_contacts", contact, "_id=?", new String[]{String.valueOf(id)});
                break;
            case DATA:
                id = db.insertOrThrow("data", null, values);
                break;
            case GROUPS:
                id = db.insertOrThrow("groups", null, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                return db.update("raw_contacts", values, selection, selectionArgs);
            case RAW_CONTACT:
                return db.update("raw_contacts", values, withId(uri, selection), selectionArgs);
            // Updating a data row here leaves data_version unchanged. The platform provider raises
            // it whenever the row changes.
            case DATA:
                return db.update("data", values, inDataView(selection), selectionArgs);
            case DATA_ID:
                return db.update("data", values, inDataView(withId(uri, selection)), selectionArgs);
            case GROUPS:
                return db.update("groups", values, selection, selectionArgs);
            case GROUP:
                return db.update("groups", values, withId(uri, selection), selectionArgs);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Deleting a raw contact or a group here only ever sets deleted to 1, even when the URI
     * carries the caller_is_syncadapter parameter. The platform provider removes those rows
     * outright for a sync adapter, and only marks them deleted for other callers.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues deleted = new ContentValues();
        deleted.put("deleted", 1);
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                return db.update("raw_contacts", deleted, selection, selectionArgs);
            case RAW_CONTACT:
                return db.update("raw_contacts", deleted, withId(uri, selection), selectionArgs);
            case DATA:
                return db.delete("data", inDataView(selection), selectionArgs);
            case DATA_ID:
                return db.delete("data", inDataView(withId(uri, selection)), selectionArgs);
            case GROUPS:
                return db.update("groups", deleted, selection, selectionArgs);
            case GROUP:
                return db.update("groups", deleted, withId(uri, selection), selectionArgs);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** Data rows are chosen through the view, so a selection may name the raw contact's columns. */
    private static String inDataView(String selection) {
        return "_id IN (SELECT _id FROM view_data" + (selection == null || selection.length() == 0 ? "" : " WHERE " + selection) + ")";
    }

    /**
     * This stub returns null for every URI. The platform provider returns the directory or item
     * MIME type for raw contacts, data and groups.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }
}
