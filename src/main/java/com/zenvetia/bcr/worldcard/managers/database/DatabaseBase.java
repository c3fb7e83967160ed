/*
 * Keeps one static SQLite handle, mSQL, that every subclass shares for its CRUD work. openDatabase
 * creates a DBHelper lazily and opens or reopens the handle. closeDatabase closes the handle and
 * the helper and nulls both, so the next open starts fresh. Errors in open and close are logged
 * and swallowed, so openDatabase can return null and callers must check.
 */
package com.zenvetia.bcr.worldcard.managers.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.zenvetia.bcr.worldcard.models.database.DBHelper;

public class DatabaseBase {
	protected static final String TAG = "DBManager";

	/**
	 * Null until openDatabase succeeds, and null again after closeDatabase; subclass queries test
	 * it before use.
	 */
	protected static SQLiteDatabase mSQL;
	private static DBHelper mDBHelper;

	public static void Begin()
	{
		if (mDBHelper != null)
		{
			try
			{
				mSQL.execSQL("begin;");
			}
			catch (Exception e)
			{
				// 忽略錯誤
			}
		}
	}

	private static void End()
	{
		if (mDBHelper != null)
		{
			try
			{
				mSQL.execSQL("end;");
			}
			catch (Exception e)
			{
				// 忽略錯誤
			}
		}
	}
	
	/**
	 * 關閉機器裡的 SQLite 資料庫, 執行 CRUD 之前都要先呼叫 openDatabase().
	 */
	public static void closeDatabase() {
		Log.d(TAG, "closeDatabase");

		try {
			if (mSQL != null) {
				mSQL.close();
				// Nulling matters because openDatabase only reopens when mSQL is null or no longer
				// open.
				mSQL = null;
			}

			if (mDBHelper != null) {
				mDBHelper.close();
				mDBHelper = null;
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
			Log.d(TAG, "IllegalStateException: " + e.getMessage());
		} catch (SQLiteException e) {
			e.printStackTrace();
			Log.d(TAG, "SQLiteException: " + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "Exception: " + e.getMessage());
		}
	}

	/**
	 * 開啟機器裡的 SQLite 資料庫, 並取得 SQLiteDatabase 物件 mSQL, 做後續的 CRUD 操作.
	 */
	public static SQLiteDatabase openDatabase(Context context) {
		Log.d(TAG, "openDatabase");

		try {
			if (mDBHelper == null) {
				mDBHelper = new DBHelper(context);
			}

			// This also recovers a handle that was closed elsewhere without being nulled.
			if (mSQL == null || mSQL.isOpen() == false)
				mSQL = mDBHelper.getReadableDatabase();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			Log.d(TAG, "IllegalStateException: " + e.getMessage());
		} catch (SQLiteException e) {
			e.printStackTrace();
			Log.d(TAG, "SQLiteException: " + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "Exception: " + e.getMessage());
		}

		// Null if opening threw before any handle existed.
		return mSQL;
	}

	/**
	 * 用 ColumnName 取得 String 值.
	 */
	public static String getStringByColumnName(Cursor cursor, String columnName) {
		int columnIndex = cursor.getColumnIndex(columnName);

		// getColumnIndex gives -1 for a column the cursor lacks, and that case yields "" instead
		// of an exception.
		if (columnIndex >= 0)
			return cursor.getString(columnIndex);

		return "";
	}

	/**
	 * Uses the same lookup as the string version, but a missing column yields 0.
	 */
	public static int getIntByColumnName(Cursor cursor, String columnName) {
		int columnIndex = cursor.getColumnIndex(columnName);
		if (columnIndex >= 0) {
			return cursor.getInt(columnIndex);
		}
		return 0;
	}
	
}
