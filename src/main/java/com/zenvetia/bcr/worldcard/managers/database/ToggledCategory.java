/*
 * Stores and reads category rows of the ToggledCategory table through the static SQLiteDatabase
 * handle mSQL from DatabaseBase. Most methods that use the handle first check it for null and then
 * return false, null, an empty list or nothing. Writers turn CategoryModel fields into
 * ContentValues. Readers rebuild CategoryModel objects, take the names of the All and Unfiled
 * categories from string resources, and in most cases count distinct card GUIDs in WCCard as the
 * contact count. loadCategoryList passes the result of queryCategoryNoCount to
 * bindCategoryHierarchy, which drops filtered GUIDs, converts the models to CategoryNode and
 * appends an empty sentinel node.
 */
package com.zenvetia.bcr.worldcard.managers.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.defs.GroupDefs;
import com.zenvetia.bcr.worldcard.models.category.CategoryModel;
import com.zenvetia.bcr.worldcard.models.category.CategoryNode;
import com.zenvetia.bcr.worldcard.team.R;

import java.util.ArrayList;

/**
 * Every method is static and works on the shared mSQL, so the database must already be open in
 * DatabaseBase before any of them can return data.
 */
public class ToggledCategory extends DatabaseBase {

    /*
     * category queries
     */

    public static boolean insertCategory(CategoryModel data) {
        // Stays false unless the insert returns a positive row ID, so a null handle, a failed
        // insert or an exception all give false.
        boolean rc = false;
        if (mSQL == null)
            return false;
        ContentValues args = new ContentValues();
        args.put("GUID", data.mGUID);
        args.put("Name", data.mName);
        args.put("Type", data.mType);
        args.put("UpdateTime", data.mUpdateTime);
        args.put("HasChildren", data.mHasChildren);
        // The model's toggle flag is stored under the column isToggled, which the readers below
        // turn back into a boolean with getInt(...) > 0.
        args.put("isToggled", data.mHasToggled);
        args.put("ParentCategoryGuid", data.mParentCategoryGUID);
        args.put("SecretaryAccountGuid", data.mSecretaryAccountGUID);
        try {
            // result: row ID or -1 if error
            if (mSQL.insertOrThrow("ToggledCategory", null, args) > 0) {
                rc = true;
            }
        } catch (SQLException e) {
            // SQLite errors such as constraint violations are only logged, so the caller learns of
            // them only through the false result.
            Log.d("DBManager", "SQLException: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("DBManager", "Exception: " + e.getMessage());
        }
        return rc;

    }

    /**
     * Inserts each model one at a time and reports success by counting the whole table afterwards.
     */
    public static boolean insertCategories(
        ArrayList<CategoryModel> categories) {
        boolean rc = false;
        if (mSQL == null)
            return false;

        for (CategoryModel category : categories) {
            // The boolean result of each insert is ignored, and a failed row shows up only as a
            // shortfall in the count below.
            insertCategory(category);
        }
        long rcCount = 0;
        // Counts every row in ToggledCategory, not just the rows added here, so rows that were
        // already in the table also affect the comparison.
        rcCount = DatabaseUtils.longForQuery(mSQL,
            "SELECT COUNT(*) FROM ToggledCategory", null);

        // True only when the table total equals the list size. For example, with 2 rows already
        // stored and 3 models inserted, the count is 5, not 3, so the method returns false.
        if (rcCount == categories.size())
            rc = true;
        return rc;
    }

    /**
     * Returns null when the handle is null or no row has this GUID, and otherwise only the first
     * matching row is read.
     */
    public static CategoryModel queryCategory(Context context, String guid) {
        Log.d("ZenveTia", "queryCategory START: [" + guid + "]");
        CategoryModel category = null;
        if (mSQL != null) {
            Cursor cursor = mSQL.rawQuery(
                "SELECT * FROM ToggledCategory WHERE GUID=?",
                new String[] { String.valueOf(guid) });
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String type = cursor.getString(cursor.getColumnIndex("Type"));
                    category = new CategoryModel();
                    // The GUID comes from the argument and not from the cursor, since the WHERE
                    // clause guarantees the two are equal.
                    category.mGUID = guid;
                    category.mType = type;
                    category.mUpdateTime = cursor.getString(cursor
                        .getColumnIndex("UpdateTime"));
                    category.mParentCategoryGUID = cursor.getString(cursor
                        .getColumnIndex("ParentCategoryGuid"));
                    category.mSecretaryAccountGUID = cursor.getString(cursor
                        .getColumnIndex("SecretaryAccountGuid"));
                    category.mHasChildren = cursor.getInt(cursor
                        .getColumnIndex("HasChildren")) > 0;
                    category.mHasToggled = cursor.getInt(cursor
                        .getColumnIndex("isToggled")) > 0;
                    // The display name depends on the Type column. ALL and OTHER get localized
                    // resource strings instead of the stored Name, and any other type uses the
                    // Name column.
                    if (type.compareTo("ALL") == 0) {
                        Resources res = context.getResources();
                        category.mName = res
                            .getString(R.string.Com_AllContacts);
                    } else if (type.compareTo("OTHER") == 0) {
                        Resources res = context.getResources();
                        category.mName = res
                            .getString(R.string.Com_DefaultCategory_UnFiled);
                    } else {
                        category.mName = cursor.getString(cursor
                            .getColumnIndex("Name"));
                    }
                }
                cursor.close();
            }
        }
        Log.d("ZenveTia", "queryCategory END: [" + category + "]");
        return category;
    }

    /**
     * The filter holds category GUIDs to leave out, and the list it returns always ends with the
     * empty sentinel node.
     */
    public static ArrayList<CategoryNode> loadCategoryList(Context context, String[] filter) {
        return bindCategoryHierarchy(queryCategoryNoCount(context), filter);
    }

    /**
     * Removes filtered entries from the list passed in, so the caller's list is changed, and then
     * builds one CategoryNode per remaining model.
     */
    public static ArrayList<CategoryNode> bindCategoryHierarchy(
        ArrayList<CategoryModel> categories, String[] filter) {
        // remove excluded categories.
        if (filter != null && filter.length > 0) {
            ArrayList<Integer> removes = new ArrayList<Integer>();
            for (int i = 0; i < categories.size(); i++) {
                for (String guid : filter) {
                    if (categories.get(i).mGUID.equals(guid)) {
                        // Each index is added at the front, so the list ends in descending order.
                        // Matches at 1 and 3 give [3, 1], and removing index 3 first keeps index 1
                        // pointing at the same element.
                        removes.add(0, i);
                        // Stops at the first matching filter GUID, so each category index is
                        // recorded at most once even if the filter repeats a GUID.
                        break;
                    }
                }
            }
            for (Integer i : removes) {
                // intValue() makes the call remove by position. Passing the Integer object would
                // pick remove(Object), which looks for an equal element in a list of models.
                categories.remove(i.intValue());
            }
        }

        // convert models to nodes
        ArrayList<CategoryNode> nodes = new ArrayList<CategoryNode>();
        for (CategoryModel category : categories) {
            CategoryNode node = new CategoryNode();
            node.mParentCategoryGUID = category.mParentCategoryGUID;
            node.mSecretaryAccountGUID = category.mSecretaryAccountGUID;
            node.mGUID = category.mGUID;
            node.mName = category.mName;
            node.mType = category.mType;
            node.mUpdateTime = category.mUpdateTime;
            node.mContactCount = category.mContactCount;
            // mHasToggled is not copied, so the nodes carry no toggle state.
            node.mHasChildren = category.mHasChildren;
            nodes.add(node);
        }

        // The sentinel has only its GUID set to GroupDefs.EMPTY_NODE_GUID and is appended even
        // when no categories remain.
        CategoryNode emptyCategory = new CategoryNode();
        emptyCategory.mGUID = GroupDefs.EMPTY_NODE_GUID;
        nodes.add(emptyCategory);
        return nodes;
    }

    /**
     * Returns the categories in this order: All first, then Unfiled, then custom categories in
     * cursor order, each with a contact count.
     */
    public static ArrayList<CategoryModel> queryCategories(Context context) {
        ArrayList<CategoryModel> rc = new ArrayList<CategoryModel>();
        if (mSQL == null)
            return rc;
        Cursor cursor = mSQL.rawQuery("SELECT * FROM ToggledCategory", null);

        if (cursor != null) {
            // These hold the ALL and OTHER rows until the loop ends, so they can be put in front
            // of the custom categories. If several rows share one of these types, only the last
            // one read is kept.
            CategoryModel allCategory = null;
            CategoryModel unfiledCategory = null;
            while (cursor.moveToNext()) {
                String guid = cursor.getString(cursor.getColumnIndex("GUID"));
                String type = cursor.getString(cursor.getColumnIndex("Type"));
                CategoryModel category = new CategoryModel();
                // general settings
                category.mGUID = guid;
                category.mType = type;
                category.mUpdateTime = cursor.getString(cursor
                    .getColumnIndex("UpdateTime"));
                category.mParentCategoryGUID = cursor.getString(cursor
                    .getColumnIndex("ParentCategoryGuid"));
                category.mSecretaryAccountGUID = cursor.getString(cursor
                    .getColumnIndex("SecretaryAccountGuid"));
                category.mHasChildren = cursor.getInt(cursor
                    .getColumnIndex("HasChildren")) > 0;
                category.mHasToggled = cursor.getInt(cursor
                    .getColumnIndex("isToggled")) > 0;

                // retrieve contact accumulation
                if (guid.equals(Global.DEFAULT_UUID.ALL)) {
                    category.mContactCount = (int) DatabaseUtils
                        .longForQuery(
                            mSQL,
                            "SELECT COUNT(DISTINCT GUID) FROM WCCard",
                            null);
                } else {
                    // Counts distinct card GUIDs whose GroupID equals this category, so a card
                    // stored in several rows for one group counts once.
                    category.mContactCount = (int) DatabaseUtils
                        .longForQuery(
                            mSQL,
                            "SELECT COUNT(DISTINCT GUID) FROM WCCard WHERE GroupID=?",
                            new String[] { String.valueOf(category.mGUID) });
                }

                // Set display name
                if (type.compareTo("ALL") == 0) {
                    Resources res = context.getResources();
                    category.mName = res
                        .getString(R.string.Com_AllContacts);
                    allCategory = category;
                } else if (type.compareTo("OTHER") == 0) {
                    Resources res = context.getResources();
                    category.mName = res
                        .getString(R.string.Com_DefaultCategory_UnFiled);
                    unfiledCategory = category;
                } else {
                    // Add custom categories to the correct position.
                    category.mName = cursor.getString(cursor
                        .getColumnIndex("Name"));
                    // Only custom categories are added during the loop.
                    rc.add(category);
                }
            }

            // place All category to the first element.
            if (unfiledCategory != null)
                rc.add(0, unfiledCategory);
            if (allCategory != null)
                rc.add(0, allCategory);
            cursor.close();
        }
        return rc;
    }

    /**
     * Works like queryCategories, except that rows come back sorted by UpdateTime. The custom part
     * of the result therefore follows ascending UpdateTime, compared by SQLite's ordering of the
     * stored values.
     */
    public static ArrayList<CategoryModel> queryCategoriesNoCount(
        Context context) {
        ArrayList<CategoryModel> rc = new ArrayList<CategoryModel>();
        if (mSQL == null)
            return rc;
        Cursor cursor = mSQL.rawQuery(
            "SELECT * FROM ToggledCategory ORDER BY UpdateTime ASC", null);

        if (cursor != null) {
            CategoryModel allCategory = null;
            CategoryModel unfiledCategory = null;
            while (cursor.moveToNext()) {
                String guid = cursor.getString(cursor.getColumnIndex("GUID"));
                String type = cursor.getString(cursor.getColumnIndex("Type"));
                CategoryModel category = new CategoryModel();
                // general settings
                category.mGUID = guid;
                category.mType = type;
                category.mUpdateTime = cursor.getString(cursor
                    .getColumnIndex("UpdateTime"));
                category.mParentCategoryGUID = cursor.getString(cursor
                    .getColumnIndex("ParentCategoryGuid"));
                category.mSecretaryAccountGUID = cursor.getString(cursor
                    .getColumnIndex("SecretaryAccountGuid"));
                category.mHasChildren = cursor.getInt(cursor
                    .getColumnIndex("HasChildren")) > 0;
                category.mHasToggled = cursor.getInt(cursor
                    .getColumnIndex("isToggled")) > 0;

                // retrieve contact accumulation
                if (guid.equals(Global.DEFAULT_UUID.ALL)) {
                    // Like queryCategories, it still runs one or two COUNT queries per row, so the
                    // cost grows with the number of categories.
                    category.mContactCount = (int) DatabaseUtils
                        .longForQuery(
                            mSQL,
                            "SELECT COUNT(DISTINCT GUID) FROM WCCard",
                            null);
                } else {
                    category.mContactCount = (int) DatabaseUtils
                        .longForQuery(
                            mSQL,
                            "SELECT COUNT(DISTINCT GUID) FROM WCCard WHERE GroupID=?",
                            new String[] { String.valueOf(category.mGUID) });
                }

                // Set display name
                if (type.compareTo("ALL") == 0) {
                    Resources res = context.getResources();
                    category.mName = res
                        .getString(R.string.Com_AllContacts);
                    allCategory = category;
                } else if (type.compareTo("OTHER") == 0) {
                    Resources res = context.getResources();
                    category.mName = res
                        .getString(R.string.Com_DefaultCategory_UnFiled);
                    unfiledCategory = category;
                } else {
                    // Add custom categories to the correct position.
                    category.mName = cursor.getString(cursor
                        .getColumnIndex("Name"));
                    rc.add(category);
                }
            }

            // place All category to the first element.
            if (unfiledCategory != null)
                rc.add(0, unfiledCategory);
            // Same final order as queryCategories: All, Unfiled, then custom categories in
            // UpdateTime order.
            if (allCategory != null)
                rc.add(0, allCategory);
            cursor.close();
        }
        return rc;
    }

    /**
     * True when at least one row has this GUID. A null handle or a null cursor gives false.
     */
    public static boolean queryCategoryExist(String guid) {
        if (mSQL != null) {
            Cursor cursor = mSQL
                .rawQuery("SELECT * FROM ToggledCategory WHERE GUID=?",
                    new String[] { String.valueOf(guid) });

            if (cursor != null) {
                // Every path that had a cursor closes it before returning.
                if (cursor.getCount() > 0) {
                    cursor.close();
                    return true;
                }
                cursor.close();
            }
        }

        return false;
    }

    /*
     * Retrieves categories of the card.
     */
    public static ArrayList<CategoryModel> queryCategoryOfCard(
        String cardGUID) {
        ArrayList<CategoryModel> rc = new ArrayList<CategoryModel>();
        // Unlike the other methods, this one does not check mSQL for null before querying.
        Cursor cardCursor = mSQL
            .rawQuery("SELECT * FROM WCCard WHERE GUID=?",
                new String[] { String.valueOf(cardGUID) });
        if (cardCursor != null) {
            while (cardCursor.moveToNext()) {
                CategoryModel category = new CategoryModel();
                // GroupID of the card row is the category GUID, which is then looked up in
                // ToggledCategory to fetch the name.
                category.mGUID = cardCursor.getString(cardCursor
                    .getColumnIndex("GroupID"));
                Cursor categoryCursor = mSQL.rawQuery(
                    "SELECT * FROM ToggledCategory WHERE GUID=?",
                    new String[] { String.valueOf(category.mGUID) });
                if (categoryCursor != null) {
                    if (categoryCursor.moveToFirst()) {
                        // Only the Name is filled in. If no category row matches, the model keeps
                        // its default name but is still added with its GUID.
                        category.mName = categoryCursor
                            .getString(categoryCursor
                                .getColumnIndex("Name"));
                    }
                    categoryCursor.close();
                }
                rc.add(category);
            }
            cardCursor.close();
        }
        return rc;
    }

    /**
     * Used by loadCategoryList. It returns every row in cursor order, without moving All or
     * Unfiled to the front, and each row gets a contact count.
     */
    public static ArrayList<CategoryModel> queryCategoryNoCount(
        Context context) {
        ArrayList<CategoryModel> rc = new ArrayList<CategoryModel>();
        if (mSQL == null)
            return rc;
        Cursor cursor = mSQL.rawQuery("SELECT * FROM ToggledCategory", null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                String guid = cursor.getString(cursor.getColumnIndex("GUID"));
                CategoryModel category = new CategoryModel();
                // general settings
                category.mGUID = guid;

                // Here the All and Unfiled names are chosen by a case-insensitive GUID match
                // instead of by the Type column. The count branch further down uses exact equals,
                // so a GUID that differs only in letter case is named All but counted by GroupID.
                if (category.mGUID.compareToIgnoreCase(Global.DEFAULT_UUID.ALL) == 0) {
                    Resources res = context.getResources();
                    category.mName = res
                        .getString(R.string.Com_AllContacts);
                } else if (category.mGUID.compareToIgnoreCase(Global.DEFAULT_UUID.UNFILED) == 0) {
                    Resources res = context.getResources();
                    category.mName = res
                        .getString(R.string.Com_DefaultCategory_UnFiled);
                } else {
                    category.mName = cursor.getString(cursor
                        .getColumnIndex("Name"));
                }

                category.mType = cursor.getString(cursor
                    .getColumnIndex("Type"));
                category.mUpdateTime = cursor.getString(cursor
                    .getColumnIndex("UpdateTime"));
                category.mParentCategoryGUID = cursor.getString(cursor
                    .getColumnIndex("ParentCategoryGuid"));
                category.mSecretaryAccountGUID = cursor.getString(cursor
                    .getColumnIndex("SecretaryAccountGuid"));
                category.mHasChildren = cursor.getInt(cursor
                    .getColumnIndex("HasChildren")) > 0;
                category.mHasToggled = cursor.getInt(cursor
                    .getColumnIndex("isToggled")) > 0;

                // retrieve contact accumulation
                if (guid.equals(Global.DEFAULT_UUID.ALL)) {
                    category.mContactCount = (int) DatabaseUtils
                        .longForQuery(
                            mSQL,
                            "SELECT COUNT(DISTINCT GUID) FROM WCCard",
                            null);
                } else {
                    // For the Unfiled row and custom categories, this counts cards whose GroupID
                    // is exactly the category GUID.
                    category.mContactCount = (int) DatabaseUtils
                        .longForQuery(
                            mSQL,
                            "SELECT COUNT(DISTINCT GUID) FROM WCCard WHERE GroupID=?",
                            new String[] { String.valueOf(category.mGUID) });
                }

                rc.add(category);
            }
            cursor.close();
        }
        return rc;
    }

    /**
     * Passing a null where clause deletes every row, while the table itself and its schema stay in
     * place.
     */
    public static void deleteToggledCategoryTable() {
        if (mSQL != null) {
            mSQL.delete("ToggledCategory", null, null);
        }
    }
}
