package com.zenvetia.bcr.worldcard.managers.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.models.AccountInfo;
import com.zenvetia.retrofit.models.AccountInfoExt;
import com.zenvetia.retrofit.models.AccountInfoLess;
import com.zenvetia.retrofit.models.AccountsShareContactToMe;
import java.util.ArrayList;

/**
 * Static helpers over the shared mSQL handle from DatabaseBase. Most methods do nothing, or return
 * an empty or default result, while mSQL is null.
 */
public class Card extends DatabaseBase {

    // ===============================================================================================================
    // ### BeSharedAccount ###########################################################################################
    // ===============================================================================================================

    public static void insertOrUpdateBeSharedAccountList(String cardGuid, ArrayList<AccountInfoLess> sharedAccountList)
    {
        Log.d("CardDb", "insertOrUpdateBeSharedAccountList [" + cardGuid + "][" + (sharedAccountList != null ? sharedAccountList.size() : 0) + "]");

        if (mSQL != null && sharedAccountList != null)
        {
            Log.d("CardDb", "insertOrUpdateBeSharedAccountList QUERY START");
            // Quotes are doubled so the value stays one SQL literal, e.g. O'Neil becomes O''Neil.
            // String.valueOf turns a null guid into the text "null", which then matches a row only
            // if one has that literal id.
            String SQL_SELECT = "SELECT * FROM BeSharedAccount WHERE CardID='" + String.valueOf(cardGuid).replace("'", "''") + "'";
            Cursor cursor = mSQL.rawQuery(SQL_SELECT, null);
            Log.d("CardDb", "insertOrUpdateBeSharedAccountList QUERY END");

            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    // Only the first matching row is read, and the cursor is closed before the
                    // update so it is not held open across the write.
                    String accountIdString = StringUtil.filterNull(getStringByColumnName(cursor, "AccountIdString"));
                    cursor.close();

                    // Merges rather than replaces. Ids already stored are kept, and each new valid
                    // guid not already in the string is appended, comma-separated. Example: stored
                    // "a1" with list [a1, b2] becomes "a1,b2". The presence test is a substring
                    // match on the whole string.
                    for (AccountInfoLess accountInfoLess : sharedAccountList)
                    {
                        if (!StringUtil.isValid(accountInfoLess.guid))
                            continue;

                        if (!accountIdString.contains(accountInfoLess.guid))
                        {
                            // A comma goes in only when something is already stored, so the result
                            // never starts with a comma.
                            if (StringUtil.isValid(accountIdString))
                                accountIdString += ",";
                            accountIdString += accountInfoLess.guid;
                        }
                    }

                    Log.d("CardDb", "insertOrUpdateBeSharedAccountList UPDATE START");
                    ContentValues ContentValues = new ContentValues();
                    ContentValues.clear();
                    ContentValues.put("CardID", cardGuid);
                    ContentValues.put("AccountIdString", accountIdString);
                    mSQL.update("BeSharedAccount", ContentValues, "CardID='" + String.valueOf(cardGuid).replace("'", "''") + "'", null);
                    Log.d("CardDb", "insertOrUpdateBeSharedAccountList UPDATE END");
                }
                else
                {
                    cursor.close();

                    String accountIdString = "";

                    for (AccountInfoLess accountInfoLess : sharedAccountList)
                    {
                        if (!StringUtil.isValid(accountInfoLess.guid))
                            continue;

                        if (StringUtil.isValid(accountIdString))
                            accountIdString += ",";
                        accountIdString += accountInfoLess.guid;
                    }

                    // If no entry carried a valid guid, no row is inserted, so a card never gets a
                    // row with an empty id list.
                    if (!StringUtil.isValid(accountIdString))
                        return;

                    Log.d("CardDb", "insertOrUpdateBeSharedAccountList INSERT START");
                    ContentValues ContentValues = new ContentValues();
                    ContentValues.clear();
                    ContentValues.put("CardID", cardGuid);
                    ContentValues.put("AccountIdString", accountIdString);
                    mSQL.insert("BeSharedAccount", null, ContentValues);
                    Log.d("CardDb", "insertOrUpdateBeSharedAccountList INSERT END");
                }
            }
        }
    }

    /**
     * With beTestcase true every account is returned. Otherwise only accounts whose
     * SubscriptionStatus is TEMPLATE_INVALIDATE, compared ignoring case, are dropped. A null
     * status is kept.
     */
    public static ArrayList<AccountInfoLess> queryAllOtherAccount(boolean beTestcase)
    {
        ArrayList<AccountInfoLess> accounts = new ArrayList<AccountInfoLess>();

        if (mSQL != null)
        {
            String SQL_SELECT = "SELECT * FROM Account";
            Cursor cursor = mSQL.rawQuery(SQL_SELECT, null);

            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    AccountInfoLess e = new AccountInfoLess();
                    e.guid = getStringByColumnName(cursor, "AccountID");
                    e.name = getStringByColumnName(cursor, "AccountName");
                    e.email = getStringByColumnName(cursor, "AccountEmail");
                    e.status = getStringByColumnName(cursor, "AccountStatus");
                    e.accountSubscriptionStatus = getStringByColumnName(cursor, "SubscriptionStatus");

                    // accounts with an invalidated template are left out unless all accounts are asked for
                    if (beTestcase || e.accountSubscriptionStatus == null || e.accountSubscriptionStatus.compareToIgnoreCase("TEMPLATE_INVALIDATE") != 0)
                        accounts.add(e);
                }

                cursor.close();
            }
        }

        return accounts;
    }

    /**
     * Never returns null. When mSQL is null or no row matches, the result is an AccountInfoLess
     * with all fields unset, so callers must check guid rather than null.
     */
    public static AccountInfoLess queryAccount(String accountGuid)
    {
        AccountInfoLess e = new AccountInfoLess();

        if (mSQL != null)
        {
            String SQL_SELECT = "SELECT * FROM Account WHERE AccountID='" + String.valueOf(accountGuid).replace("'", "''") + "'";
            Cursor cursor = mSQL.rawQuery(SQL_SELECT, null);

            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    e.guid = getStringByColumnName(cursor, "AccountID");
                    e.name = getStringByColumnName(cursor, "AccountName");
                    e.email = getStringByColumnName(cursor, "AccountEmail");
                    e.status = getStringByColumnName(cursor, "AccountStatus");
                    e.accountSubscriptionStatus = getStringByColumnName(cursor, "SubscriptionStatus");
                }

                cursor.close();
            }
        }

        return e;
    }

    public static ArrayList<AccountInfoLess> queryAccountByRole(String role)
    {
        ArrayList<AccountInfoLess> ses = new ArrayList<AccountInfoLess>();

        if (mSQL != null)
        {
            String SQL_SELECT = "SELECT * FROM Account WHERE AccountRole='" + String.valueOf(role).replace("'", "''") + "'";
            Cursor cursor = mSQL.rawQuery(SQL_SELECT, null);

            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    AccountInfoLess e = new AccountInfoLess();
                    e.guid = getStringByColumnName(cursor, "AccountID");
                    e.name = getStringByColumnName(cursor, "AccountName");
                    e.email = getStringByColumnName(cursor, "AccountEmail");
                    e.status = getStringByColumnName(cursor, "AccountStatus");
                    e.accountSubscriptionStatus = getStringByColumnName(cursor, "SubscriptionStatus");
                    ses.add(e);
                }

                cursor.close();
            }
        }

        return ses;
    }

    /**
     * Upsert: tries an update keyed by AccountID and inserts only when no row changed. Role is
     * written only when non-empty, so an update with a null or empty role keeps the stored
     * AccountRole.
     */
    public static void insertOrUpdateAccount(AccountInfo self, String role)
    {
        if (mSQL != null)
        {
            ContentValues ContentValues = new ContentValues();
            ContentValues.put("AccountID", self.guid);
            ContentValues.put("AccountName", self.name);
            ContentValues.put("AccountEmail", self.email);
            ContentValues.put("AccountStatus", self.status);
            ContentValues.put("SubscriptionStatus", self.accountSubscriptionStatus);

            if (role != null && role.length() > 0)
                ContentValues.put("AccountRole", role);

            // update returns the number of rows changed; 0 means no account with this guid exists
            // yet.
            if (mSQL.update("Account", ContentValues, "AccountID='" + String.valueOf(self.guid).replace("'", "''") + "'", null) <= 0)
                mSQL.insert("Account", null, ContentValues);
        }
    }

    /**
     * Changes only AccountName. An accountGuid with no stored row changes nothing and inserts
     * nothing.
     */
    public static void updateAccount(AccountsShareContactToMe self)
    {
        if (mSQL != null)
        {
            ContentValues ContentValues = new ContentValues();
            ContentValues.put("AccountName", self.accountName);
            mSQL.update("Account", ContentValues, "AccountID='" + String.valueOf(self.accountGuid).replace("'", "''") + "'", null);
        }
    }

    /**
     * Same as the other overload but keyed by guid. A missing row is not created.
     */
    public static void updateAccount(AccountInfoLess self)
    {
        if (mSQL != null)
        {
            ContentValues ContentValues = new ContentValues();
            ContentValues.put("AccountName", self.name);
            mSQL.update("Account", ContentValues, "AccountID='" + String.valueOf(self.guid).replace("'", "''") + "'", null);
        }
    }

    /**
     * Inserts without checking for an existing AccountID. insertOrUpdateAccountExt writes the same
     * columns as an upsert.
     */
    public static void insertAccount(AccountInfoExt accountInfoExt)
    {
        if (mSQL != null)
        {
            ContentValues ContentValues = new ContentValues();
            ContentValues.put("AccountID", accountInfoExt.guid);
            ContentValues.put("AccountName", accountInfoExt.name);
            ContentValues.put("AccountEmail", accountInfoExt.email);
            ContentValues.put("AccountStatus", accountInfoExt.status);
            ContentValues.put("AccountRole", accountInfoExt.role);
            ContentValues.put("SubscriptionStatus", accountInfoExt.accountSubscriptionStatus);
            mSQL.insert("Account", null, ContentValues);
        }
    }

    /**
     * Same contract as queryAccount, and it also fills role. An unknown guid gives an empty
     * object, not null.
     */
    public static AccountInfoExt queryAccountExt(String accountGuid)
    {
        AccountInfoExt e = new AccountInfoExt();

        if (mSQL != null)
        {
            String SQL_SELECT = "SELECT * FROM Account WHERE AccountID='" + String.valueOf(accountGuid).replace("'", "''") + "'";
            Cursor cursor = mSQL.rawQuery(SQL_SELECT, null);

            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    e.guid = getStringByColumnName(cursor, "AccountID");
                    e.name = getStringByColumnName(cursor, "AccountName");
                    e.email = getStringByColumnName(cursor, "AccountEmail");
                    e.status = getStringByColumnName(cursor, "AccountStatus");
                    e.role = getStringByColumnName(cursor, "AccountRole");
                    e.accountSubscriptionStatus = getStringByColumnName(cursor, "SubscriptionStatus");
                }

                cursor.close();
            }
        }

        return e;
    }

    /**
     * Unlike insertOrUpdateAccount, role is always put, so a null role writes NULL into
     * AccountRole on update.
     */
    public static void insertOrUpdateAccountExt(AccountInfoExt accountInfoExt)
    {
        if (mSQL != null)
        {
            ContentValues ContentValues = new ContentValues();
            ContentValues.put("AccountID", accountInfoExt.guid);
            ContentValues.put("AccountName", accountInfoExt.name);
            ContentValues.put("AccountEmail", accountInfoExt.email);
            ContentValues.put("AccountStatus", accountInfoExt.status);
            ContentValues.put("AccountRole", accountInfoExt.role);
            ContentValues.put("SubscriptionStatus", accountInfoExt.accountSubscriptionStatus);
            if (mSQL.update("Account", ContentValues, "AccountID='" + String.valueOf(accountInfoExt.guid).replace("'", "''") + "'", null) <= 0)
                mSQL.insert("Account", null, ContentValues);
        }
    }

    /**
     * A null where clause deletes every Account row.
     */
    public static void deleteAllAccount()
    {
        if (mSQL != null)
            mSQL.delete("Account", null, null);
    }

    // ===============================================================================================================
    // ### Others ####################################################################################################
    // ===============================================================================================================

    public static boolean isUnVerifiedCard(String uuid)
    {
        long count = 0;
        if (mSQL != null)
        {
            // The unverified group id is concatenated without escaping. Only the card uuid is
            // escaped.
            String SQL_SELECT = "SELECT COUNT(GUID) FROM WCCard WHERE GUID='" + String.valueOf(uuid).replace("'", "''") + "' AND GroupID='" + Global.DEFAULT_UUID.UNVERIFIED + "'";

            // longForQuery returns the first column of the first row, here the match count. It
            // stays 0, so false, when mSQL is null.
            count = DatabaseUtils.longForQuery(mSQL, SQL_SELECT, null);
        }
        return count > 0;
    }

    /**
     * Runs a REPLACE select over WCCard, WCCardField and Favorites in that order and closes each
     * cursor. Returns false when mSQL is null or either of the first two queries yields no cursor.
     * The Favorites cursor does not affect the result.
     */
    public static boolean replaceUUID(String source, String target)
    {
        if (mSQL != null)
        {
            String SQLtxt_WCCard;
            String SQLtxt_Favorites;
            String SQLtxt_Field;
            Cursor cursor = null;
            String escapedSource = String.valueOf(source).replace("'", "''");
            String escapedTarget = String.valueOf(target).replace("'", "''");

            SQLtxt_WCCard = "SELECT REPLACE (GUID,'" + escapedSource + "','" + escapedTarget + "') FROM WCCard";
            cursor = mSQL.rawQuery(SQLtxt_WCCard, null);
            if (cursor != null)
            {
                cursor.close();
            }
            else
            {
                return false;
            }

            SQLtxt_Field = "SELECT REPLACE (CardID,'" + escapedSource + "','" + escapedTarget + "') FROM WCCardField";
            cursor = mSQL.rawQuery(SQLtxt_Field, null);
            if (cursor != null)
            {
                cursor.close();
            }
            else
            {
                return false;
            }

            SQLtxt_Favorites = "SELECT REPLACE (CardID,'" + escapedSource + "','" + escapedTarget + "') FROM Favorites";
            cursor = mSQL.rawQuery(SQLtxt_Favorites, null);
            if (cursor != null)
            {
                cursor.close();
            }

            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Builds "<sortkey> IS NOT NULL AND (<sortkey>='a' OR <sortkey>='b')". sortkey is used as a
     * column name exactly as given, while the account values are quote-escaped. DISTINCT lists a
     * card once even when it matches several accounts.
     */
    public static ArrayList<String> queryCardByAccount(String sortkey, ArrayList<String> accounts)
    {
        ArrayList<String> cardList = new ArrayList<String>();
        String SQL_SELECT = "SELECT DISTINCT GUID FROM WCCard WHERE " + sortkey + " IS NOT NULL" + " AND (";
        String wheres = "";
        for (String e : accounts)
        {
            if (wheres.length() > 0)
                wheres += " OR ";
            wheres += sortkey + "='" + String.valueOf(e).replace("'", "''") + "'";
        }
        SQL_SELECT += wheres;
        SQL_SELECT += ")";

        Cursor cursor = mSQL.rawQuery(SQL_SELECT, null);

        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                String uuid = getStringByColumnName(cursor, "GUID");

                cardList.add(uuid);
            }

            cursor.close();
        }

        return cardList;
    }
}
