/*
 * Static helpers on the shared mSQL connection manage two batch tables: WCCard_Batch holds one row
 * per scanned card side (status, group, export language, image source, side, angle, zoom,
 * recognition language), and WCCardField_Batch holds one field rectangle per row, keyed by CardID
 * and data_sync1. insertBatchCard(BatchModel) writes side rows that queryBatchCardCount later
 * regroups by CardID into BatchModels. Field rectangles are written by insertBatchCardField and
 * copied back onto a CardModel by querytBatchCardField, which matches on data_sync1. Most methods
 * do nothing and return false or -1 when no database is open; only queryBatchCardCount opens it
 * itself.
 */
package com.zenvetia.bcr.worldcard.managers.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;

import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.models.batch.BatchModel;
import com.zenvetia.bcr.worldcard.models.batch.ModelInfo;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;

import java.util.ArrayList;

/**
 * <pre>
 * 批次相關資料庫指令
 * </pre>
 */
public class Batch extends DatabaseBase {

    /**
     * 將BatchModel的資訊寫入批次資料表
     *
     * @param model Batch 掃描完成的資料
     * @return boolean 是否成功
     */
    public static boolean insertBatchCard(BatchModel model) {
        // No open database or an empty CardID gives false, and nothing is written.
        if (mSQL != null) {
            if (model.mCardID != null && model.mCardID.length() > 0) {
                // One ContentValues is reused for every side: card-level columns are put once and
                // the per-side columns are overwritten on each pass, so every inserted row shares
                // CardID, Status, GroupID, Data1 and Data3.
                ContentValues values = new ContentValues();
                boolean ret = true;

                values.put("CardID", model.mCardID);
                values.put("Status", model.mStatus);
                values.put("GroupID", model.mGroupID);
                // Stored as text; queryBatchCardCount reads column 8 back with Integer.valueOf.
                values.put("Data1", String.valueOf(model.mTransLang));
                // Only sources 1 and 2 are kept; any other value becomes "0", the same three cases
                // the read side maps back.
                if (model.mImageSource == 1) {
                    values.put("Data3", "1");
                } else if (model.mImageSource == 2) {
                    values.put("Data3", "2");
                } else {
                    values.put("Data3", "0");
                }

                // With no sides, no row is inserted but the method still returns true.
                if (model.mInfos != null && model.mInfos.size() > 0) {
                    for (ModelInfo info : model.mInfos) {
                        values.put("Data2", info.mCardSide);
                        values.put("Angle", info.mAngle);
                        values.put("ImageProcess", String.valueOf(info.mImageProcessType));
                        values.put("Language", info.mRecogLang);
                        values.put("ZoomSize", info.mZoomSize);
                        try {
                            // insert returns -1 on failure, so a row ID of 0 or more counts as
                            // success; ret is AND-ed, so one failed side makes the result false
                            // while the other sides are still inserted, and a thrown exception is
                            // printed and the loop moves on.
                            ret &= (mSQL.insert("WCCard_Batch", null, values) >= 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    return ret;
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Writes one batch row for a single side of an existing card and returns the new row ID, or -1
     * when no database is open, the card is null, or the insert fails or throws; angle 0, zoom 1
     * and Data3 "0" are fixed.
     */
    public static long saveCardModelToBatchBySync(Context context, CardModel cardModel, String groupId, int imageProcessType, int status, boolean isCardFront) {
        if (mSQL == null) {
            return -1;
        }
        if (cardModel == null) {
            return -1;
        }

        ContentValues values = new ContentValues();

        values.put("CardID", cardModel.mID);
        values.put("Status", status);
        values.put("Angle", 0);
        values.put("ZoomSize", 1);
        // Data2 stores the side as 1 for front and 2 for rear; queryBatchCardCount parses it into
        // ModelInfo.mCardSide.
        if (isCardFront) {
            values.put("Language", cardModel.mFrontRecognizedLang);
            values.put("Data2", 1);
        } else {
            values.put("Language", cardModel.mRearRecognizedLang);
            values.put("Data2", 2);
        }
        values.put("Data3", "0");

        values.put("ImageProcess", imageProcessType);

        // 未確認與全部群組改存為未分類群組
        if (groupId.equals(Global.DEFAULT_UUID.UNVERIFIED) || groupId.equals(Global.DEFAULT_UUID.ALL)) {
            groupId = Global.DEFAULT_UUID.UNFILED;
        }
        values.put("GroupID", groupId);

        //checkExportLang translate langauge
        values.put("Data1", AppPreferenceManager.getInstance().getExportLang(context));

        long deviceId = -1;
        try {
            deviceId = mSQL.insert("WCCard_Batch", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return deviceId;
    }

    /**
     * 刪除batch資料庫裡面的名片
     *
     * @param cardID 名片ID
     * @return boolean 是否成功
     */
    public static boolean deleteBatchCard(String cardID) {
        // True only when at least one row was deleted, so an unknown CardID gives false.
        boolean ret = false;

        try {
            // Removes every side row of the card, not only one.
            if (mSQL != null && mSQL.delete("WCCard_Batch", "CardID=?", new String[]{String.valueOf(cardID)}) > 0) {
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * 新增一張batch的名片
     *
     * @param cardID 名片ID
     * @param status 名片狀態
     * @return boolean 是否成功
     */
    public static boolean insertBatchCard(String cardID, int status) {
        // Only CardID and Status are set, so the other columns take the table defaults; success
        // here needs a row ID above 0.
        if (mSQL != null) {
            ContentValues values = new ContentValues();

            values.put("CardID", cardID);
            values.put("Status", status);
            try {
                return (mSQL.insert("WCCard_Batch", null, values) > 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 更新名片的狀態
     *
     * @param cardID 名片ID
     * @param status 名片狀態
     * @return boolean 是否成功
     */
    public static boolean updateBatchCard(String cardID, int status) {
        if (mSQL != null) {
            ContentValues values = new ContentValues();

            values.put("CardID", cardID);
            values.put("Status", status);
            try {
                // Writes the unchanged CardID plus the new status to every side row of the card;
                // true when at least one row changed.
                return (mSQL.update("WCCard_Batch", values, "CardID=?", new String[]{String.valueOf(cardID)}) > 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * [批次匯出] 搜尋BatchModel 依照RecordID排列
     *
     * @param context the context
     * @return cursor 產生的ArrayList
     */
    public static ArrayList<BatchModel> queryBatchCardCount(Context context) {
        // Reads pending rows (Status 0) in RecordID order and merges rows with the same CardID
        // into one BatchModel with one ModelInfo per row. Columns are read by position from SELECT
        // *: 1 CardID, 3 Angle, 4 ZoomSize, 5 Language, 6 ImageProcess, 7 GroupID, 8 Data1, 9
        // Data2, 10 Data3, so these indices depend on the table's column order.
        ArrayList<BatchModel> alCardID = new ArrayList<BatchModel>();

        // 直接取得資料
        if (mSQL == null) {
            // Unlike the other methods, this one opens the database itself when none is open.
            openDatabase(context);
        }
        if (mSQL != null) {
            Cursor cursor = mSQL.rawQuery("SELECT * FROM WCCard_Batch WHERE Status=0 ORDER BY RecordID COLLATE NOCASE ASC", null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    boolean isAlreadyAdd = false;
                    // Returns an empty list when nothing is pending or no database can be opened.
                    while (cursor.moveToNext()) {
                        isAlreadyAdd = false;
                        String cardID = cursor.getString(1);
                        if (cardID != null && cardID.length() > 0) {
                            // 確認是否以經在清單中了

                            BatchModel model = null;
                            // Linear scan of the list built so far; the first row of a card sets
                            // the card-level fields and later rows only add a ModelInfo. Example:
                            // rows A-front, B-front, A-rear give [A with 2 infos, B with 1].
                            for (BatchModel cardCount : alCardID) {
                                if (cardCount.mCardID.equals(cardID)) {
                                    isAlreadyAdd = true;
                                    model = cardCount;
                                    break;
                                }
                            }
                            if (!isAlreadyAdd) {
                                model = new BatchModel();
                                model.mCardID = cursor.getString(1);
                                String tmpExportFormat = cursor.getString(8);
                                if (tmpExportFormat != null && tmpExportFormat.length() > 0) {
                                    // A non-empty, non-numeric Data1 throws NumberFormatException
                                    // out of this method; an empty one leaves mTransLang at its
                                    // default.
                                    model.mTransLang = Integer.valueOf(cursor.getString(8));
                                }

                                String tmpImgSource = cursor.getString(10);
                                // Exact match against "1" or "2"; anything else, null included,
                                // gives source 0.
                                if (tmpImgSource != null && tmpImgSource.length() > 0 && tmpImgSource.compareToIgnoreCase("1") == 0) {
                                    model.mImageSource = 1;
                                } else if (tmpImgSource != null && tmpImgSource.length() > 0 && tmpImgSource.compareToIgnoreCase("2") == 0) {
                                    model.mImageSource = 2;
                                } else {
                                    model.mImageSource = 0;
                                }
                                model.mGroupID = cursor.getString(7);
                            }

                            ModelInfo info = new ModelInfo();
                            info.mImageProcessType = cursor.getInt(6);
                            info.mAngle = cursor.getInt(3);
                            info.mZoomSize = cursor.getInt(4);
                            info.mRecogLang = cursor.getInt(5);
                            String cardSide = cursor.getString(9);
                            // An empty or null Data2 leaves mCardSide at its default.
                            if (cardSide != null && cardSide.length() > 0) {
                                info.mCardSide = Integer.parseInt(cardSide);
                            }

                            model.mInfos.add(info);
                            // Only a new model is appended; an existing one already got the info
                            // through its shared reference.
                            if (!isAlreadyAdd) {
                                alCardID.add(model);
                            }
                        }
                    }
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return alCardID;
    }

    /**
     * 將OCR結果insert至Batch
     *
     * @param model the model
     * @return boolean 是否成功
     */
    public static boolean insertBatchCard(CardModel model) {
        // Writes field rectangles from eight normalized field lists in the order 0, 1, 2, 4, 5, 6,
        // 3, 11; the other lists are not stored. mNormalizedFields needs at least 12 entries or
        // get throws. Because &= does not short-circuit, every list is still written after one
        // fails.
        if (mSQL != null && model.mID != null && model.mID.length() > 0) {

            boolean ret = true;

            ret &= insertBatchCardField(model.mNormalizedFields.get(0));
            ret &= insertBatchCardField(model.mNormalizedFields.get(1));
            ret &= insertBatchCardField(model.mNormalizedFields.get(2));
            ret &= insertBatchCardField(model.mNormalizedFields.get(4));
            ret &= insertBatchCardField(model.mNormalizedFields.get(5));
            ret &= insertBatchCardField(model.mNormalizedFields.get(6));
            ret &= insertBatchCardField(model.mNormalizedFields.get(3));
            ret &= insertBatchCardField(model.mNormalizedFields.get(11));
            return ret;
        }

        return false;
    }

    /**
     * 將OCR結果insert至Batch
     *
     * @param flist the flist
     * @return boolean 是否成功
     */
    public static boolean insertBatchCardField(ArrayList<CardFieldModel> flist) {
        if (mSQL != null) {
            boolean ret = true;
            // Each field writes one row per rectangle; a type-100 field can write up to three, and
            // a field with no rectangle writes none and leaves ret unchanged.
            for (CardFieldModel model : flist) {
                ContentValues values = new ContentValues();
                // 100: 名稱欄位, 另帶有部門與職稱的位置
                if (model.mType == 100) {
                    if (model.mRect != null && model.mData[0] != null) {
                        // Also overwrites the model's own mID with the parsed value.
                        model.mID = Integer.valueOf(model.mData[0]);
                        values.put("FieldID", model.mID);
                        values.put("CardID", model.mCardID);
                        values.put("Left", model.mRect.left);
                        values.put("Top", model.mRect.top);
                        values.put("Right", model.mRect.right);
                        values.put("Bottom", model.mRect.bottom);
                        // data_sync1 is the key querytBatchCardField matches on when it restores
                        // rectangles.
                        values.put("data_sync1", model.mSyncData[0]);
                        // insert returns -1 on failure, so only a positive row ID counts as
                        // success.
                        ret &= mSQL.insert("WCCardField_Batch", null, values) > 0;
                    }

                    if (model.mDepartmentRect != null && model.mData[3] != null) {
                        int id = Integer.valueOf(model.mData[3]);
                        ContentValues dptValues = new ContentValues();
                        dptValues.put("FieldID", id);
                        dptValues.put("CardID", model.mCardID);
                        dptValues.put("Left", model.mDepartmentRect.left);
                        dptValues.put("Top", model.mDepartmentRect.top);
                        dptValues.put("Right", model.mDepartmentRect.right);
                        dptValues.put("Bottom", model.mDepartmentRect.bottom);
                        dptValues.put("data_sync1", model.mSyncData[1]);
                        ret &= mSQL.insert("WCCardField_Batch", null, dptValues) > 0;
                    }

                    if (model.mJobTitleRect != null && model.mData[5] != null) {
                        int id = Integer.valueOf(model.mData[5]);
                        ContentValues jobValues = new ContentValues();
                        jobValues.put("FieldID", id);
                        jobValues.put("CardID", model.mCardID);
                        jobValues.put("Left", model.mJobTitleRect.left);
                        jobValues.put("Top", model.mJobTitleRect.top);
                        jobValues.put("Right", model.mJobTitleRect.right);
                        jobValues.put("Bottom", model.mJobTitleRect.bottom);
                        jobValues.put("data_sync1", model.mSyncData[2]);
                        ret &= (mSQL.insert("WCCardField_Batch", null, jobValues) > 0);
                    }
                } else {
                    // Other field types use their existing mID as FieldID.
                    values.put("FieldID", model.mID);
                    values.put("CardID", model.mCardID);
                    if (model.mRect != null) {
                        values.put("Left", model.mRect.left);
                        values.put("Top", model.mRect.top);
                        values.put("Right", model.mRect.right);
                        values.put("Bottom", model.mRect.bottom);
                        values.put("data_sync1", model.mSyncData[0]);
                        ret &= (mSQL.insert("WCCardField_Batch", null, values) > 0);
                    }
                }
            }
            return ret;
        }

        return false;
    }

    /**
     * 查詢Batch
     *
     * @param model the model
     * @return boolean 是否成功
     */
    public static boolean querytBatchCardField(CardModel model) {
        // For each stored row, finds the first field in the model whose sync key equals the row's
        // data_sync1 (ignoring case) and sets that field's rectangle. Rows that match nothing are
        // skipped, and the result is true whenever a database is open, whatever matched.
        if (mSQL != null) {
            Cursor cursor = mSQL.query("WCCardField_Batch", null, "CardID=?", new String[]{model.mID}, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Columns are looked up by name here, unlike the positional reads in
                    // queryBatchCardCount.
                    String syn = cursor.getString(cursor.getColumnIndex("data_sync1"));
                    int left = cursor.getInt(cursor.getColumnIndex("Left"));
                    int top = cursor.getInt(cursor.getColumnIndex("Top"));
                    int right = cursor.getInt(cursor.getColumnIndex("Right"));
                    int bottom = cursor.getInt(cursor.getColumnIndex("Bottom"));

                    boolean find = false;
                    for (int i = 0; i < model.mNormalizedFields.size(); i++) {
                        for (CardFieldModel fmodel : model.mNormalizedFields.get(i)) {
                            // A type-100 field is tried against its name key first, then the
                            // department key, then the job-title key, and only the first match is
                            // set.
                            if (fmodel.mType == 100) {
                                if (fmodel.mData[0] != null) {
                                    if (fmodel.mSyncData[0] != null && fmodel.mSyncData[0].equalsIgnoreCase(syn)) {
                                        fmodel.mRect = new Rect(left, top, right, bottom);
                                        find = true;
                                        // This break leaves only the inner loop; the find flag
                                        // below stops the outer loop so one row sets at most one
                                        // rectangle.
                                        break;
                                    }
                                } else {
                                    if (fmodel.mSyncData[0] != null && fmodel.mSyncData[0].equalsIgnoreCase(syn)) {
                                        fmodel.mRect = new Rect(left, top, right, bottom);
                                        find = true;
                                        break;
                                    }
                                }
                                if (fmodel.mData[3] != null) {
                                    if (fmodel.mDepartmentSyncData[0] != null && fmodel.mDepartmentSyncData[0].equalsIgnoreCase(syn)) {
                                        fmodel.mDepartmentRect = new Rect(left, top, right, bottom);
                                        find = true;
                                        break;
                                    }
                                }
                                if (fmodel.mData[5] != null) {
                                    if (fmodel.mJobTitleSyncData[0] != null && fmodel.mJobTitleSyncData[0].equalsIgnoreCase(syn)) {
                                        fmodel.mJobTitleRect = new Rect(left, top, right, bottom);
                                        find = true;
                                        break;
                                    }
                                }
                            } else {
                                if (fmodel.mSyncData[0] != null && fmodel.mSyncData[0].equalsIgnoreCase(syn)) {
                                    fmodel.mRect = new Rect(left, top, right, bottom);
                                    find = true;
                                    break;
                                }
                            }
                        }
                        if (find == true) {
                            break;
                        }
                    }
                }
                cursor.close();
            }
            return true;
        }
        return false;
    }

    /**
     * 刪除batch資料庫裡面的名片
     *
     * @param cardID the card id
     * @return boolean 是否成功
     */
    public static boolean deleteBatchCardField(String cardID) {
        // Removes all field rows of the card; true only when at least one was deleted. Unlike
        // deleteBatchCard, exceptions from delete are not caught here.
        if (mSQL != null && mSQL.delete("WCCardField_Batch", "CardID=?", new String[]{String.valueOf(cardID)}) > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 刪除batch資料庫裡面的名片
     *
     * @param cardID the card id
     * @param value  data_sync1 的值
     * @return boolean 是否成功
     */
    public static boolean deleteBatchCardField(String cardID, String value) {
        // Removes only the card's rows whose data_sync1 equals value, for example a single field's
        // rectangle.
        if (mSQL != null && mSQL.delete("WCCardField_Batch", "CardID=? AND data_sync1=?",
                new String[]{String.valueOf(cardID), String.valueOf(value)}) > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 將UUID 換成新的 UUID
     *
     * @param uuid    the uuid
     * @param newUUID the new uuid
     */
    public static void replaceUUID(String uuid, String newUUID) {
        if (mSQL != null) {
            // SQL REPLACE swaps every occurrence of uuid inside CardID, not just exact matches:
            // with uuid "abc", CardID "abc-1" becomes newUUID + "-1". Both tables are rewritten so
            // field rows stay linked to their card rows.
            mSQL.execSQL("UPDATE WCCardField_Batch SET CardID = REPLACE (CardID,?,?)",
                    new Object[]{String.valueOf(uuid), String.valueOf(newUUID)});

            mSQL.execSQL("UPDATE WCCard_Batch SET CardID = REPLACE (CardID,?,?)",
                    new Object[]{String.valueOf(uuid), String.valueOf(newUUID)});
        }
    }
}
