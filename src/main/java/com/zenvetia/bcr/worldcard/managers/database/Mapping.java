package com.zenvetia.bcr.worldcard.managers.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * Mapping Table 的自定類別.
 * Mapping Table:	Local DB 對應到 Google server 的 CardID, Raw id.
 */
public class Mapping extends DatabaseBase {

	/**
	 * 以 Card ID 及 Target Google 查詢對應到的 Raw id.
	 * @param cardId			名片的 UUID.
	 * @param targetGoogle		目標的 Google 帳號.
	 * @param context			內容上下文
	 * @return					對應到的 Raw id.
	 */
	public static String[] queryRawId(String cardId, String targetGoogle, Context context)
	{
		// Opens the database on demand, while Group and MySetting need it to be open already.
		if (mSQL == null) openDatabase(context);

		if (mSQL != null)
		{
			Cursor cursor = mSQL.rawQuery("SELECT RawId FROM Mapping_Table WHERE CardID = ? AND TargetGoogle=?",
				new String[]{String.valueOf(cardId), String.valueOf(targetGoogle)});
			
			if( cursor != null )
			{
				int cursorCount = 0;
				// The array is sized from the row count, so each row fills one slot.
				String[] results = new String[cursor.getCount()];
				while (cursor.moveToNext()) 
				{
					results[cursorCount] = cursor.getString(0);
					cursorCount++;		
				}
				
				cursor.close();
				
				// With no match the result is a one-element array holding an empty string, so
				// callers can always read index 0.
				if (cursorCount == 0)
					return new String[]{""};
				else
					return results;
			}
			else
			{
				cursor.close();
			}
		}

		return new String[]{""};
	}
	
	/**
	 * 刪除對應到 Raw id.
	 * @param rawId			Android 聯絡人編號.	
	 * @param context		內容資源
	 * @return				成功失敗旗標.  是否有刪除到資料  true/false
	 */
	public static boolean deleteRawId(String rawId, Context context) {
		if (mSQL == null) openDatabase(context);

		boolean f = false;
		if (mSQL != null) {
			int oldLen = mSQL.delete("Mapping_Table",
				"RawId = ?",
				new String[]{String.valueOf(rawId)});

			// True when at least one row was removed. Every row with this RawId is deleted.
			if (oldLen > 0) {
				f = true;
			}
		}
		return f;
	}
	
	/**
	 * 以 Raw id 及 Google id 查詢對應到的 Card ID.
	 * @param rawId				Android 聯絡人編號.
	 * @param googleId			Google 聯絡人編號.
	 * @param context			內容上下文
	 * @return					對應到的 Card ID.
	 */
	public static String queryCardId(String rawId, String googleId, Context context)
	{
		if (mSQL == null) openDatabase(context);
		
		if (mSQL != null)
		{
			Cursor cursor = null;
			
			// An empty googleId matches on RawId alone.
			if( googleId.equals("") )
			{
				cursor = mSQL.rawQuery("SELECT CardID FROM Mapping_Table WHERE RawId = ?", 
						new String[]{String.valueOf(rawId)});
			}
			else
			{
				cursor =	mSQL.rawQuery("SELECT CardID FROM Mapping_Table WHERE RawId = ? AND GoogleId = ?", 
							new String[]{String.valueOf(rawId), googleId});
			}

			if( cursor != null )
			{
				if (cursor.moveToNext()) 
				{
					// 先取值再關閉 cursor, 以免對已關閉的 cursor 呼叫 getString 而丟出例外.
					String CardID = cursor.getString(0);
					cursor.close();
					return CardID;		
				}
				else if( !googleId.equals("") )
				{
					// 找不到時只以 Raw id 再查一次
					cursor.close();
					cursor = mSQL.rawQuery("SELECT CardID FROM Mapping_Table WHERE RawId = ?", 
							new String[]{String.valueOf(rawId)});
					
					// When RawId and GoogleId match no row together, this retries on RawId alone,
					// so a row with a different GoogleId is still found.
					if (cursor.moveToNext())
					{
						String CardID = cursor.getString(0);
						cursor.close();
						return CardID;						
					}
				}
				cursor.close();
			}
			
			if( !cursor.isClosed() )
				cursor.close();
		}
		
		return "";
	}
	
	/**
	 * 以 Raw id 及 Card ID 查對應到的 Google id.
	 * @param cardId		名片的 UUID.
	 * @param rawId			Android 聯絡人編號.
	 * @param context		內容上下文
	 * @return				對應到的 Google id.
	 */
	public static String queryTargetGoogleId(String cardId, String rawId, Context context)
	{
		if (mSQL == null) openDatabase(context);

		if (mSQL != null)
		{
			// Takes only the first matching row and returns an empty string when none match.
			Cursor cursor = mSQL.rawQuery("SELECT GoogleId FROM Mapping_Table WHERE RawId = ? AND CardID = ?",
				new String[]{String.valueOf(rawId), String.valueOf(cardId)});
			
			if( cursor != null )
			{
				if (cursor.moveToNext()) {
					String GoolgeId = cursor.getString(0);
					cursor.close();
					return GoolgeId;
				}

				cursor.close();
			}

		}

		return "";
	}
	
	/**
	 * 以 Card ID 及 Raw id, 更新對應到的 Google id.
	 * @param cardId				名片的 UUID.
	 * @param rawId					Android 聯絡人編號.
	 * @param newTarget				新的 Google id.
	 * @param context				內容上下文
	 */
	public static boolean updateTargetGoogleId(String cardId, String rawId, String newTarget, Context context)
	{
		if (mSQL == null) openDatabase(context);

		boolean f = false;
		if (mSQL != null)
		{
			ContentValues mapping = new ContentValues();

			mapping.put("GoogleId", newTarget);				
			// Only rows matching both CardID and RawId get the new GoogleId.
			int oldLen = mSQL.update("Mapping_Table", mapping,
								"CardID=? AND RawId = ?",
								new String[]{String.valueOf(cardId), String.valueOf(rawId)});

			if (oldLen > 0)
			{
				f = true;
			}
		}

		return f;
	}
	
	/**
	 * 加入新 Mapping Table 資料.
	 * @param cardId				名片的 UUID.
	 * @param rawId					Android 聯絡人的編號.
	 * @param googleId				Google 聯絡人的編號. 
	 * @param targetGoogleId		目標 Google 帳號. 
	 * @param context				內容上下文
	 */
	public static boolean insertMappingTable(String cardId, String rawId, String googleId, String targetGoogleId, Context context)
	{
		if (mSQL == null) openDatabase(context);

		boolean f = false;
		if (mSQL != null)
		{
			ContentValues mapping = new ContentValues();
			mapping.put("CardID", cardId);
			mapping.put("RawId", rawId);
			mapping.put("TargetGoogle", targetGoogleId);
			mapping.put("GoogleId", googleId);
			
			long newId = mSQL.insert("Mapping_Table",
					null, mapping);
			
			// insert returns -1 on failure, so a positive row id means the row was added.
			if (newId > 0)
			{
				f = true;
			}
		}

		return f;
	}
}
