/*
 * Reads and writes rows of the MultiCategory table through mSQL, the SQLiteDatabase handle
 * inherited from DatabaseBase. Methods that guard on a null mSQL return null, false, zero or an
 * empty list instead. Query methods turn rows into CategoryModel objects, use localized string
 * resources instead of the stored names of the ALL and OTHER categories, and count distinct WCCard
 * GUIDs per category. initDefaultCategory copies the special GUIDs into Global.DEFAULT_UUID, and
 * the methods that compare against those fields rely on it. For display, queryCategoryNoCount
 * feeds bindCategoryHierarchy, which links CategoryNode parents and children, keeps the root
 * level, sorts every level and appends an empty trailing node.
 */
package com.zenvetia.bcr.worldcard.managers.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.defs.GroupDefs;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.models.category.CategoryModel;
import com.zenvetia.bcr.worldcard.models.category.CategoryNode;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Category extends DatabaseBase {

    /**
     * Copies every model field into one MultiCategory row. insertOrThrow returns the new row id,
     * so a positive id means success; a null mSQL or any thrown exception leaves the result false.
     */
    public static boolean insertCategory(CategoryModel newCategory) {
        boolean result = false;

        if (mSQL != null) {
            ContentValues cv = new ContentValues();

            cv.put("GUID", newCategory.mGUID);
            cv.put("Name", newCategory.mName);
            cv.put("Type", newCategory.mType);
            cv.put("UpdateTime", newCategory.mUpdateTime);
            cv.put("HasChildren", newCategory.mHasChildren);
            cv.put("isToggled", newCategory.mHasToggled);
            cv.put("ParentCategoryGuid", newCategory.mParentCategoryGUID);
            cv.put("SecretaryAccountGuid", newCategory.mSecretaryAccountGUID);

            try {
                if (mSQL.insertOrThrow("MultiCategory", null, cv) > 0) {
                    // return true if no error occurred
                    result = true;
                }
            } catch (SQLException e) {
                // Constraint violations land here, such as a repeated GUID under the unique
                // primary key declared in createCategoryTable. They are only logged, so the caller
                // just sees false.
                Log.d("DBManager", "SQLException: " + e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("DBManager", "Exception: " + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Inserts each model through insertCategory and ignores each single result, then judges
     * success by counting every row in MultiCategory. Rows present before the call are counted
     * too: inserting 3 models into a table that already held 2 rows gives 5, not 3, and returns
     * false. A model rejected by insertCategory also lowers the count.
     */
    public static boolean insertCategories(ArrayList<CategoryModel> categories) {
        int count = 0;
        boolean result = false;

        if (mSQL != null) {
            for(CategoryModel category : categories) {
                insertCategory(category);
            }

            count = (int) DatabaseUtils.longForQuery(mSQL,
                    "SELECT COUNT(*) FROM MultiCategory",
                    null);
            if (count == categories.size()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Builds a model from the first row with this GUID, or returns null when no row matches or
     * mSQL is null. For the ALL and OTHER types the stored Name column is ignored in favour of a
     * localized string resource. mContactCount is not filled in here.
     */
    public static CategoryModel queryCategory(Context context, String categoryID) {
        CategoryModel result = null;

        Log.d("ZenveTia", "queryCategory START: [" + categoryID + "]");

        if (mSQL != null) {
            // String.valueOf turns a null id into the text "null", so a null id searches for that
            // literal GUID instead of failing.
            Cursor cursor = mSQL.rawQuery("SELECT * FROM MultiCategory WHERE GUID=?", new String[]{String.valueOf(categoryID)});

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String type = cursor.getString(cursor.getColumnIndex("Type"));
                    result = new CategoryModel();
                    result.mGUID = categoryID;
                    result.mType = type;
                    result.mUpdateTime = cursor.getString(cursor.getColumnIndex("UpdateTime"));
                    result.mParentCategoryGUID = cursor.getString(cursor.getColumnIndex("ParentCategoryGuid"));
                    result.mSecretaryAccountGUID = cursor.getString(cursor.getColumnIndex("SecretaryAccountGuid"));
                    // The BOOLEAN columns are read as integers: any positive value becomes true,
                    // and zero becomes false.
                    result.mHasChildren = cursor.getInt(cursor.getColumnIndex("HasChildren")) > 0 ? true : false;
                    result.mHasToggled = cursor.getInt(cursor.getColumnIndex("isToggled")) > 0 ? true : false;
                    if (type.compareTo("ALL") == 0) {
                        result.mName = context.getResources().getString(R.string.Com_AllContacts);
                    } else if (type.compareTo("OTHER") == 0) {
                        result.mName = context.getResources().getString(R.string.Com_DefaultCategory_UnFiled);
                    } else {
                        result.mName = cursor.getString(cursor.getColumnIndex("Name"));
                    }
                }
                cursor.close();
            }
        }

        Log.d("ZenveTia", "queryCategory END: [" + result + "]");

        return result;
    }

    /**
     * Loads every category with its contact count and returns ALL first, OTHER second, and the
     * rest in cursor order, unsorted. For example, rows N1, ALL, N2, OTHER come back as ALL,
     * OTHER, N1, N2. Naming and placement test the Type column, but the ALL count is chosen by
     * comparing the GUID with Global.DEFAULT_UUID.ALL.
     */
    public static ArrayList<CategoryModel> queryCategories(Context context) {
        ArrayList<CategoryModel> results = new ArrayList<CategoryModel>();
        CategoryModel allCategory = null;
        CategoryModel otherCategory = null;

        if (mSQL != null) {
            Cursor cursor = mSQL.rawQuery("SELECT * FROM MultiCategory", null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String guid = cursor.getString(cursor.getColumnIndex("GUID"));
                    String type = cursor.getString(cursor.getColumnIndex("Type"));
                    CategoryModel category = new CategoryModel();
                    category.mGUID = guid;
                    category.mType = type;
                    category.mUpdateTime = cursor.getString(cursor.getColumnIndex("UpdateTime"));
                    category.mParentCategoryGUID = cursor.getString(cursor.getColumnIndex("ParentCategoryGuid"));
                    category.mSecretaryAccountGUID = cursor.getString(cursor.getColumnIndex("SecretaryAccountGuid"));
                    category.mHasChildren = cursor.getInt(cursor.getColumnIndex("HasChildren")) > 0 ? true : false;
                    category.mHasToggled = cursor.getInt(cursor.getColumnIndex("isToggled")) > 0 ? true : false;

                    // Add contact number to each category information
                    if (guid.equals(Global.DEFAULT_UUID.ALL)) {
                        // The concept of ALL is whole card unique i.e all categories of cards
                        category.mContactCount = (int) DatabaseUtils.longForQuery(mSQL,
                                "SELECT COUNT(DISTINCT GUID) FROM WCCard",
                                null);
                    } else {
                        // WCCard can hold several rows for one card GUID, one for each GroupID, so
                        // DISTINCT makes a card count once per category.
                        category.mContactCount = (int) DatabaseUtils.longForQuery(mSQL,
                                "SELECT COUNT(DISTINCT GUID) FROM WCCard WHERE GroupID=?",
                                new String[]{String.valueOf(category.mGUID)});
                    }

                    // If several rows have the type ALL or OTHER, only the last one read is kept,
                    // and the earlier ones are left out of the result.
                    if (type.compareTo("ALL") == 0) {
                        allCategory = category;
                        allCategory.mName = context.getResources().getString(R.string.Com_AllContacts);
                    } else if (type.compareTo("OTHER") == 0) {
                        otherCategory = category;
                        otherCategory.mName = context.getResources().getString(R.string.Com_DefaultCategory_UnFiled);
                    } else {
                        category.mName = cursor.getString(cursor.getColumnIndex("Name"));
                        results.add(category);
                    }
                }

                // Make sure the other category comes right after the all category
                if (otherCategory != null) {
                    results.add(0, otherCategory);
                }

                // Make sure the all categories is always the first
                if (allCategory != null) {
                    // OTHER is inserted at index 0 first and ALL at index 0 second, which leaves
                    // ALL first and OTHER second. Swapping these two steps would swap their
                    // positions.
                    results.add(0, allCategory);
                }
                cursor.close();
            }
        }
        return results;
    }

    /**
     * Returns true when at least one MultiCategory row has this GUID. It also returns false when
     * mSQL or the cursor is null.
     */
    public static boolean queryCategoryExist(String categoryID) {
        if (mSQL != null) {
            Cursor cursor = mSQL.rawQuery("SELECT * FROM MultiCategory WHERE GUID=?", new String[]{String.valueOf(categoryID)});

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.close();
                    return true;
                }
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Copies the GUID of each non-NORMAL row into Global.DEFAULT_UUID: ALL goes to ALL, OTHER to
     * UNFILED, and FAVORITE to FAVORITES. Rows whose Type fails StringUtil.isValid are skipped. An
     * invalid GUID or any other type returns false at once, and fields already set keep their
     * values. Otherwise it returns true whenever mSQL is non-null, even if the cursor was null or
     * matched nothing.
     */
    public static boolean initDefaultCategory() {
        boolean result = false;
        Log.d("DBManager", "initDefaultCategory");
        if (mSQL != null) {
            // Rows with a NULL Type are not returned, because an SQL comparison against NULL is
            // never true.
            Cursor cursor = mSQL.rawQuery("SELECT GUID,Type FROM MultiCategory WHERE Type != 'NORMAL'", null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String type = cursor.getString(cursor.getColumnIndex("Type"));
                    if(StringUtil.isValid(type)) {
                        String guid = cursor.getString(cursor.getColumnIndex("GUID"));
                        if(StringUtil.isValid(guid)) {
                            switch (type) {
                                case "ALL":
                                    Global.DEFAULT_UUID.ALL = guid;
                                    Log.d("DBManager", "DEFAULT_UUID.ALL = " + Global.DEFAULT_UUID.ALL);
                                    break;
                                case "OTHER":
                                    Global.DEFAULT_UUID.UNFILED = guid;
                                    Log.d("DBManager", "DEFAULT_UUID.UNFILED = " + Global.DEFAULT_UUID.UNFILED);
                                    break;
                                case "FAVORITE":
                                    Global.DEFAULT_UUID.FAVORITES = guid;
                                    Log.d("DBManager", "DEFAULT_UUID.FAVORITES = " + Global.DEFAULT_UUID.FAVORITES);
                                    break;
                                default:
                                    return false;
                            }
                        } else return false;
                    }
                }
                cursor.close();
            }
            result = true;
            Log.d("DBManager", "initDefaultCategory success");
        }
        return result;
    }

    /**
     * Lists the categories of one card. Each WCCard row with this card GUID supplies one GroupID,
     * whose Name is then looked up in MultiCategory. Only mGUID and mName are set. When a group
     * has no MultiCategory row, the name is left unset, and ALL and OTHER keep their stored Name
     * rather than a localized one.
     */
    public static ArrayList<CategoryModel> queryCategoryOfCard(String cardID) {
        ArrayList<CategoryModel> results = new ArrayList<CategoryModel>();

        Cursor cursor = mSQL.rawQuery("SELECT * FROM WCCard WHERE GUID=?", new String[]{String.valueOf(cardID)});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                CategoryModel category = new CategoryModel();
                category.mGUID = cursor.getString(cursor.getColumnIndex("GroupID"));

                // Query name from category table.
                Cursor categoryCursor = mSQL.rawQuery("SELECT * FROM MultiCategory WHERE GUID=?", new String[]{String.valueOf(category.mGUID)});
                if (categoryCursor != null) {
                    if (categoryCursor.moveToFirst()) {
                        category.mName = categoryCursor.getString(categoryCursor.getColumnIndex("Name"));
                    }
                    categoryCursor.close();
                }

                results.add(category);
            }
            cursor.close();
        }

        return results;
    }

    /**
     * Builds a model for every row in cursor order, without sorting, and fills in each contact
     * count the same way queryCategories does. ALL and UNFILED are found by a case-insensitive
     * match of the GUID against Global.DEFAULT_UUID rather than by Type. Their names and the
     * bAssignParent step therefore depend on initDefaultCategory having filled those fields.
     */
    public static ArrayList<CategoryModel> queryCategoryNoCount(Context context, boolean bAssignParent) {
        ArrayList<CategoryModel> results = new ArrayList<CategoryModel>();

        if (mSQL != null) {
            Cursor cursor = mSQL.rawQuery("SELECT * FROM MultiCategory", null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String guid = cursor.getString(cursor.getColumnIndex("GUID"));
                    CategoryModel category = new CategoryModel();
                    category.mGUID = guid;
                    boolean bIsAllCategory = false;

                    if (category.mGUID.compareToIgnoreCase(Global.DEFAULT_UUID.ALL) == 0) {
                        bIsAllCategory = true;

                        category.mName = context.getResources().getString(R.string.Com_AllContacts);
                    } else if (category.mGUID.compareToIgnoreCase(Global.DEFAULT_UUID.UNFILED) == 0) {
                        category.mName = context.getResources().getString(R.string.Com_DefaultCategory_UnFiled);
                    } else {
                        category.mName = cursor.getString(cursor.getColumnIndex("Name"));
                    }
                    category.mType = cursor.getString(cursor.getColumnIndex("Type"));
                    category.mUpdateTime = cursor.getString(cursor.getColumnIndex("UpdateTime"));
                    category.mParentCategoryGUID = cursor.getString(cursor.getColumnIndex("ParentCategoryGuid"));
                    category.mSecretaryAccountGUID = cursor.getString(cursor.getColumnIndex("SecretaryAccountGuid"));
                    category.mHasChildren = cursor.getInt(cursor.getColumnIndex("HasChildren")) > 0 ? true : false;
                    category.mHasToggled = cursor.getInt(cursor.getColumnIndex("isToggled")) > 0 ? true : false;

                    // With bAssignParent, every category except ALL that has a null or empty
                    // parent GUID gets ALL's GUID as its parent. After this step ALL is the only
                    // category that can still lack a parent. For example, a top-level Clients
                    // category becomes a child of ALL once bindCategoryHierarchy links the nodes.
                    if (bAssignParent == true) {
                        // Assign parent key to ALL categories. (highest level)
                        if ((category.mParentCategoryGUID == null || category.mParentCategoryGUID.length() == 0) && bIsAllCategory == false) {
                            category.mParentCategoryGUID = Global.DEFAULT_UUID.ALL;
                        }
                    }

                    // Add contact number to each category information
                    if (guid.equals(Global.DEFAULT_UUID.ALL)) {
                        // The concept of ALL is whole card unique i.e all categories of cards
                        category.mContactCount = (int) DatabaseUtils.longForQuery(mSQL,
                                "SELECT COUNT(DISTINCT GUID) FROM WCCard",
                                null);
                    } else {
                        category.mContactCount = (int) DatabaseUtils.longForQuery(mSQL,
                                "SELECT COUNT(DISTINCT GUID) FROM WCCard WHERE GroupID=?",
                                new String[]{String.valueOf(category.mGUID)});
                    }
                    results.add(category);
                }
                cursor.close();
            }
        }

        return results;
    }

    /**
     * Removes all rows but keeps the table, because a null where clause makes
     * SQLiteDatabase.delete match every row.
     */
    public static void deleteCategoryTable() {
        if (mSQL != null) {
            mSQL.delete("MultiCategory", null, null);
        }
    }

    /**
     * GUID is declared as the unique primary key, which is why insertCategory rejects a repeated
     * GUID. The two BOOLEAN columns are read back with getInt elsewhere in this class.
     */
    public static void createCategoryTable() {
        if (mSQL != null) {
            mSQL.rawQuery("CREATE TABLE MultiCategory" +
                    " (" +
                    "GUID TEXT UNIQUE PRIMARY KEY,Name TEXT,Type TEXT,HasChildren BOOLEAN,isToggled BOOLEAN,UpdateTime TEXT,ParentCategoryGuid TEXT,SecretaryAccountGuid TEXT" +
                    ");", null);
        }

    }

    /**
     * Query category hierarchy
     *
     * @param context current context
     * @param categoryGUID category guid
     * @param bIsJapaneseLocale is Japanese locale or not
     * @return category hierarchy
     */
    public static int queryCategoryHierarchyByGuid(Context context, String categoryGUID, boolean bIsJapaneseLocale) {
        // bAssignParent is true, so every parentless category sits under ALL, and no GUIDs are
        // excluded before the tree is built.
        ArrayList<CategoryModel> groups = DBManager.mCategory.queryCategoryNoCount(context, true);
        List<CategoryNode> nodes = DBManager.mCategory.bindCategoryHierarchy(groups, null, bIsJapaneseLocale);
        int level = DBManager.mCategory.queryLevelByGuid(nodes, categoryGUID);
        // queryLevelByGuid gives -1 for a GUID found nowhere in the tree, and this method reports
        // it as 0. Callers therefore cannot tell a missing GUID from a node whose level is 0.
        if (level == -1) {
            level = 0;
        }
        return level;
    }

    /**
     * Searches depth-first, checking each node before its children, and the first match ends the
     * search at every depth of recursion. Returns the matched node's getLevel() value, or -1 when
     * nothing in this subtree matches.
     */
    private static int queryLevelByGuid(List<CategoryNode> nodes, String guid) {
        int level = -1;

        for (CategoryNode node : nodes) {
            if (node.mGUID.compareTo(guid) == 0) {
                level = node.getLevel();
                break;
            } else {
                //Check children if possible.
                if (node.mChildren != null && node.mChildren.size() > 0) {
                    // A -1 from a subtree lets the loop go on to the next sibling, while any level
                    // of 0 or more stops it.
                    level = queryLevelByGuid(node.mChildren, guid);

                    //return level if found level of target category.
                    if (level >= 0) {
                        break;
                    }
                }
            }
        }

        return level;
    }

    /**
     * Builds the display tree from every category, with the parentless ones placed under ALL and
     * the excluded GUIDs removed.
     */
    public static ArrayList<CategoryNode> loadCategoryList(Context context, String[] excludedGuids, boolean bJapaneseLocale) {
        ArrayList<CategoryModel> datalist = DBManager.mCategory.queryCategoryNoCount(context, true);
        return bindCategoryHierarchy(datalist, excludedGuids, bJapaneseLocale);
    }

    /**
     * Turns a flat model list into a tree of CategoryNode objects and returns its sorted root
     * level. When GUIDs are excluded, the caller's dataList itself is changed. A node whose parent
     * GUID is not in the list is neither a root nor anyone's child, so it drops out of the
     * returned tree along with its descendants.
     */
    public static ArrayList<CategoryNode> bindCategoryHierarchy(ArrayList<CategoryModel> dataList, String[] excludedGuids, boolean bJapaneseLocale) {
        if (excludedGuids != null && excludedGuids.length > 0) {
            ArrayList<Integer> indexes = new ArrayList<>();
            for (int ii = 0; ii < dataList.size(); ii++) {
                for (String excludeGuid : excludedGuids) {
                    if (dataList.get(ii).mGUID.equals(excludeGuid)) {
                        // Adding each index at the front stores the indexes in descending order;
                        // for example, matches at 1 and 3 give [3, 1]. Removing 3 first leaves
                        // index 1 still pointing at its element, while ascending removal would
                        // shift later positions.
                        indexes.add(0, ii);
                        break;
                    }
                }
            }

            for (int index : indexes) {
                // index is an unboxed int, so this calls remove(int) by position. remove(Object)
                // would look for an Integer element and remove nothing.
                dataList.remove(index);
            }
        }

        ArrayList<CategoryNode> categories = new ArrayList<>();
        // Copies the model fields into new nodes; mParent and mChildren are filled in by the next
        // loop.
        for (CategoryModel category : dataList) {
            CategoryNode node = new CategoryNode();
            node.mParentCategoryGUID = category.mParentCategoryGUID;
            node.mSecretaryAccountGUID= category.mSecretaryAccountGUID;
            node.mGUID = category.mGUID;
            node.mName = category.mName;
            node.mType = category.mType;
            node.mUpdateTime = category.mUpdateTime;
            node.mContactCount = category.mContactCount;
            node.mHasChildren = category.mHasChildren;
            node.mHasToggled = category.mHasToggled;
            categories.add(node);
        }

        //Bind node information.
        for (CategoryNode node : categories) {
            // Compares every pair of nodes, so the work grows with the square of the category
            // count. A target without a parent can only become node's parent. Otherwise, a target
            // whose parent is node is added once to node's children, and only when that step is
            // not taken can the target become node's parent.
            for (CategoryNode targetNode : categories) {
                if (targetNode.mParentCategoryGUID == null) {
                    if (node.mParentCategoryGUID != null && targetNode.mGUID.compareTo(node.mParentCategoryGUID) == 0) {
                        node.mParent = targetNode;
                    }
                    continue;
                } else {
                    if (targetNode.mParentCategoryGUID.compareTo(node.mGUID) == 0 && !node.mChildren.contains(targetNode)) {
                        node.mChildren.add(targetNode);
                        continue;
                    } else {
                        if (node.mParentCategoryGUID != null && targetNode.mGUID.compareTo(node.mParentCategoryGUID) == 0) {
                            node.mParent = targetNode;
                        }
                    }
                }
            }
        }

        // Only parentless nodes are returned at the top; all other kept nodes are reached through
        // mChildren.
        return getRootNodes(categories, bJapaneseLocale);
    }

    /**
     * Sort children first and then add into parent node children.
     *
     * @param nodes category nodes
     * @param bJapaneseLocale is Japanese locale or not
     * @return category node list which are sorted by category name
     */
    private static ArrayList<CategoryNode> sortName(List<CategoryNode> nodes, boolean bJapaneseLocale) {
        // Sorts bottom-up: each node's children are replaced by their sorted copy before this
        // level itself is sorted. Any filtering that sortCategory applies therefore happens at
        // every depth.
        for (CategoryNode node : nodes) {
            if (node.getChildren() != null && node.getChildren().size() > 0) {
                node.setChildren(sortName(node.getChildren(), bJapaneseLocale));
            }
        }
        return sortCategory(nodes, bJapaneseLocale);
    }

    /**
     * Sort category node list.
     *
     * @param nodes category nodes
     * @param bJapaneseLocale is Japanese locale or not
     * @return category node list which are sorted by category name
     */
    public static ArrayList<CategoryNode> sortCategory(List<CategoryNode> nodes, boolean bJapaneseLocale) {
        // Returns a new list ordered as ALL, UNFILED, secretary categories, then normal
        // categories. Under a Japanese locale CJK names come before the others; otherwise they
        // come last. A node with a non-empty secretary account GUID always counts as a secretary
        // category, even if it is a default one. FAVORITES and UNVERIFIED nodes without one match
        // the default branch but go into no list, so they are left out. The result is empty when
        // mSQL is null.
        ArrayList<CategoryNode> resultLocaleNodes = new ArrayList<>();
        if (mSQL != null) {
            ArrayList<CategoryNode> cjkNodes = new ArrayList<>();
            ArrayList<CategoryNode> otherNodes = new ArrayList<>();
            ArrayList<CategoryNode> defaultNodes = new ArrayList<>();
            ArrayList<CategoryNode> secretaryCategoryNodes = new ArrayList<>();

            //Split secretary, default and normal categories
            for (CategoryNode node : nodes) {
                if (node.mSecretaryAccountGUID != null && node.mSecretaryAccountGUID.length() > 0) {
                    secretaryCategoryNodes.add(node);
                } else if (node.mGUID.equals(Global.DEFAULT_UUID.FAVORITES)
                        || node.mGUID.equals(Global.DEFAULT_UUID.ALL)
                        || node.mGUID.equals(Global.DEFAULT_UUID.UNVERIFIED)
                        || node.mGUID.equals(Global.DEFAULT_UUID.UNFILED)) {
                    if (!node.mGUID.equals(Global.DEFAULT_UUID.FAVORITES) && !node.mGUID.equals(Global.DEFAULT_UUID.UNVERIFIED)) {
                        defaultNodes.add(node);
                    }
                } else {
                    //Split English/Other language category
                    boolean bIsCJK = false;
                    if (StringUtil.isValid(node.mName)) {
                        char[] charArray = node.mName.toCharArray();
                        for (char c : charArray) {
                            // Any character at or above 0x3000 marks the whole name as CJK.
                            // "Sales" has every character below it and goes to otherNodes, as does
                            // a name that StringUtil.isValid rejects.
                            if (c >= 0x3000) {
                                bIsCJK = true;
                                break;
                            }
                        }
                    }
                    if (bIsCJK == true) {
                        cjkNodes.add(node);
                    } else {
                        otherNodes.add(node);
                    }
                }
            }

            //Move ALL item to first entry
            for (CategoryNode node : defaultNodes) {
                if (node.mGUID.equals(Global.DEFAULT_UUID.ALL)) {
                    resultLocaleNodes.add(node);
                    break;
                }
            }

            //Move UNFILED item to second entry
            for (CategoryNode node : defaultNodes) {
                if (node.mGUID.equals(Global.DEFAULT_UUID.UNFILED)) {
                    resultLocaleNodes.add(node);
                    break;
                }
            }

            //Secretary categories will show below default categories.
            if (secretaryCategoryNodes.size() > 0) {
                //Sort by name.
                Collections.sort(secretaryCategoryNodes, new CategoryNameComparator());
                for (CategoryNode node : secretaryCategoryNodes) {
                    resultLocaleNodes.add(node);
                }
            }

            //Sort Japanese and English category by name.
            Collections.sort(cjkNodes, new CategoryNameComparator());
            // CJK names use the case-sensitive comparator and the others use the case-insensitive
            // one; for example, Beta, alpha, Alpha sort as Alpha, alpha, Beta.
            Collections.sort(otherNodes, new CustomNameComparator());

            //Merge into result group list.
            if (bJapaneseLocale) {
                for (CategoryNode node : cjkNodes) {
                    resultLocaleNodes.add(node);
                }
                for (CategoryNode node : otherNodes) {
                    resultLocaleNodes.add(node);
                }
            } else {
                for (CategoryNode node : otherNodes) {
                    resultLocaleNodes.add(node);
                }
                for (CategoryNode node : cjkNodes) {
                    resultLocaleNodes.add(node);
                }
            }
        }
        return resultLocaleNodes;
    }

    /**
     * Get root nodes from provided nodes.
     *
     * @param nodes category nodes
     * @param bJapaneseLocale is Japanese locale or not
     * @return root node list
     */
    private static ArrayList<CategoryNode> getRootNodes(List<CategoryNode> nodes, boolean bJapaneseLocale) {
        // Roots are nodes whose parent GUID is null or empty. When the models come from
        // queryCategoryNoCount with bAssignParent true, every other parentless category has
        // already been moved under ALL.
        ArrayList<CategoryNode> rootNodes = new ArrayList<>();
        for (CategoryNode node : nodes) {
            if (node.mParentCategoryGUID == null || node.mParentCategoryGUID.length() == 0) {
                rootNodes.add(node);
            }
        }

        ArrayList<CategoryNode> sortedNodes = sortName(rootNodes, bJapaneseLocale);

        //create empty last entry of category.
        CategoryNode emptyNode = new CategoryNode();
        // Appended after sorting, so this placeholder always stays last; only its GUID is set.
        emptyNode.mGUID = GroupDefs.EMPTY_NODE_GUID;
        sortedNodes.add(emptyNode);

        return sortedNodes;
    }

    /**
     * Comparator for category name.
     */
    private static class CategoryNameComparator implements Comparator<CategoryNode> {

        /**
         * Uses case-sensitive String order, in which every uppercase ASCII letter comes before
         * every lowercase one: "Zed" sorts before "apple" because 'Z' is 90 and 'a' is 97. As a
         * nested class it shadows the package's top-level CategoryNameComparator, which compares
         * GroupModel, so the sorts in Category use this one.
         */
        @Override
        public int compare(CategoryNode lhs, CategoryNode rhs) {
            return lhs.mName.compareTo(rhs.mName);
        }
    }

    /**
     * Comparator for case insensitive.
     */
    private static class CustomNameComparator implements Comparator<CategoryNode> {
        /**
         * Compares character by character, ignoring case. Only when every shared character
         * matches ignoring case does a shorter name win; with equal lengths, the case-sensitive
         * order breaks the tie. For example, "zebra" is less than "Zed" at the third character,
         * "Ab" is less than "abc" because it is shorter, and "AB" is less than "ab" because 'A'
         * (65) is less than 'a' (97). An invalid lhs name always sorts first.
         */
        @Override
        public int compare(CategoryNode lhs, CategoryNode rhs) {
            int result = 0;

            if (!StringUtil.isValid(lhs.mName)) {
                result = -1;
            } else if (!StringUtil.isValid(rhs.mName)) {
                result = 1;
            } else {
                for (int ii = 0; ii < lhs.mName.length() && ii < rhs.mName.length(); ii++) {
                    // Wrapping each character in a one-character String allows
                    // compareToIgnoreCase. Its result is the difference of the case-folded
                    // characters, so only its sign matters.
                    result = String.valueOf(lhs.mName.charAt(ii)).compareToIgnoreCase(String.valueOf(rhs.mName.charAt(ii)));
                    if (result != 0) {
                        break;
                    }
                    if (ii < lhs.mName.length() - 1 && ii < rhs.mName.length() - 1) {
                        continue;
                    }
                    if (lhs.mName.length() < rhs.mName.length()) {
                        result = -1;
                        break;
                    }
                    if (rhs.mName.length() < lhs.mName.length()) {
                        result = 1;
                        break;
                    }
                    result = lhs.mName.compareTo(rhs.mName);
                    if (result != 0) {
                        break;
                    }
                }
            }

            return result;
        }
    }

    /**
     * Counts distinct GUIDs in MultiCategory, including the ALL and OTHER rows as well as the
     * normal ones, and returns 0 when mSQL is null.
     */
    public static int queryAllCategoryCount() {
        int count = 0;

        if (mSQL != null) {
            count = (int) DatabaseUtils.longForQuery(mSQL,
                    "SELECT COUNT(DISTINCT GUID) FROM MultiCategory",
                    null);
            return count;
        }
        return count;
    }

    /**
     * Unlinks cards from every local category whose GUID, compared case-insensitively, is missing
     * from cloudCategories. The MultiCategory rows themselves are not deleted here. ALL and OTHER
     * are among the local categories, so they are unlinked too when the list lacks their GUIDs. A
     * null or empty list does nothing, so it never clears every link at once.
     */
    public static void updateCategoryOfCardByCategoryID(Context context, ArrayList<CategoryModel> cloudCategories) {
        if (cloudCategories != null && cloudCategories.size() > 0) {
            //Remove card links of local categories that are missing from the given list.
            ArrayList<CategoryModel> forceDeleteList = new ArrayList<>();
            ArrayList<CategoryModel> localCategories = DBManager.mCategory.queryCategories(context);
            if (localCategories != null) {
                for (CategoryModel localModel : localCategories) {
                    boolean isCloudFound = false;
                    for (CategoryModel cloudModel : cloudCategories) {
                        if (localModel.mGUID.compareToIgnoreCase(cloudModel.mGUID) == 0) {
                            isCloudFound = true;
                            break;
                        }
                    }

                    if (!isCloudFound) {
                        forceDeleteList.add(localModel);
                    }
                }
            }

            if (forceDeleteList.size() > 0) {
                for (CategoryModel deleteModel : forceDeleteList) {
                    DBManager.mCard.deleteGroupOfCardByCategoryID(deleteModel.mGUID);
                }
            }
        }
    }
}
