/*
 * Stores app settings as rows in the Setting table, keyed by the integer DataType codes declared
 * here. init seeds five rows when the table is empty; DATABASE (103) is not among them. queryData
 * reads the Value of a type, updateData updates it or inserts a new row, and deleteData removes
 * the type's rows. Every method relies on mSQL having been opened already and does nothing when it
 * is null.
 */
package com.zenvetia.bcr.worldcard.managers.database;

import android.content.ContentValues;
import android.database.Cursor;

public class MySetting extends DatabaseBase {
	/**
	 * 設定資料的型態.
	 */
	public final static int GOOGLE_ACCOUNT = 100;
	public final static int SYNC_FINISH_TIME = 101;
	public final static int PP_ACCOUNT = 102;
	public final static int DATABASE = 103;
	public final static int SYNC_START_TIME_CATEGORY = 104;
	public final static int SYNC_START_TIME_CONTACT = 105;
	
	/**
	 * 初始化 Setting 資料表的內容資料.
	 */
	public static long init() {
		long f = 0;

		// queryDataCount is 0 only for an empty table, so seeding happens once and later calls add
		// no rows.
		if (mSQL != null && queryDataCount() == 0) {
			ContentValues toolbar = new ContentValues();

			// Each seed row uses the type code as both DataID and DataType, and leaves Value
			// unset.
			toolbar.put("DataID", GOOGLE_ACCOUNT);
			toolbar.put("DataType", GOOGLE_ACCOUNT);
			mSQL.insert("Setting", null, toolbar);
			// One ContentValues object is reused for every row, so it is cleared between inserts.
			toolbar.clear();

			toolbar.put("DataID", SYNC_FINISH_TIME);
			toolbar.put("DataType", SYNC_FINISH_TIME);
			mSQL.insert("Setting", null, toolbar);
			toolbar.clear();

			toolbar.put("DataID", PP_ACCOUNT);
			toolbar.put("DataType", PP_ACCOUNT);
			mSQL.insert("Setting", null, toolbar);
			toolbar.clear();
			
			toolbar.put("DataID", SYNC_START_TIME_CATEGORY);
			toolbar.put("DataType", SYNC_START_TIME_CATEGORY);
			mSQL.insert("Setting", null, toolbar);
			toolbar.clear();

			toolbar.put("DataID", SYNC_START_TIME_CONTACT);
			toolbar.put("DataType", SYNC_START_TIME_CONTACT);
			mSQL.insert("Setting", null, toolbar);
			toolbar.clear();
		}

		return f;
	}

	/**
	 * 計算 Setting 資料表資料的筆數.
	 */
	public static int queryDataCount() {
		int nCount = 0;
		if (mSQL != null) {

			// DISTINCT Name counts distinct names rather than rows, but any non-empty table still
			// gives at least 1.
			Cursor cursor = mSQL.rawQuery("SELECT DISTINCT Name FROM Setting", null);

			if(cursor != null)
			{
				nCount = cursor.getCount();
	
				cursor.close();
			}
		}

		return nCount;
	}

	/**
	 * 以 MyDataType 查詢對應到的資料內容.
	 * @param MyDataType	自定資料型態.
	 * @return				對應到的資料內容.
	 */
	
	public static String queryData(int MyDataType) {
		String myData = "";
		if (mSQL != null) {

			Cursor cursor = mSQL.rawQuery("SELECT * FROM Setting WHERE DataType="
					+ MyDataType,
					null);

			if(cursor != null)
			{
				// Only the first matching row's Value is used; when no row matches, the result is
				// "".
				if (cursor.getCount() > 0 && cursor.moveToNext()) {
					myData = cursor.getString(cursor.getColumnIndex("Value"));
				}
	
				cursor.close();
			}
		}
		return myData;
	}

	/**
	 * 更新項目
	 * @param type 		項目型態
	 * @param str_val 	值
	 * @return 			success > 0
	 */
	public static long updateData(int type, String str_val) {

		long f = 0;

		if (mSQL != null) {
			ContentValues cardInfo = new ContentValues();

			cardInfo.put("DataType", type);
			cardInfo.put("Value", str_val);

			// update returns the number of rows changed. If none changed, insert adds the row and
			// returns its id, or -1 on failure. For example, on a seeded table
			// updateData(GOOGLE_ACCOUNT, "x") returns 1.
			f = mSQL.update("Setting", cardInfo,
					"DataType=" + type, null);
			
			if (f <= 0) {
				f = mSQL.insert("Setting", null, cardInfo);
			}
		}

		return f;
	}

	public static long deleteData(int DataType) {
		long f = 0;

		if (mSQL != null) {
			// Returns the number of rows removed, or 0 when mSQL is null.
			f = mSQL.delete("Setting",
					"DataType=" + DataType,
					null);
		}
		return f;
	}
}
