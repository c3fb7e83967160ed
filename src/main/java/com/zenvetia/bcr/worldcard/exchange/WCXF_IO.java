/*
 * Moves business cards between the local card database and WCXF files, which the native
 * JNISDK_WCXF library reads and writes one record at a time. importWCXF parses each record into a
 * single reused WCXFModel, gives it a fresh card ID and renames its images to match, turns its
 * groups and tags into local categories, and saves it. In replace mode it first passes each record
 * through filterDuplicateCard, which may merge it into existing cards or replace them. exportWCXF
 * runs the other way, filling the model from each card's normalized field lists and writing one
 * record per card. Categories that exist nowhere locally are created by a server task, whose
 * result comes back through one static callback and a set of static flags that the import thread
 * polls, so overlapping imports would read each other's results.
 */
package com.zenvetia.bcr.worldcard.exchange;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.zenvetia.bcr.JNISDK;
import com.zenvetia.bcr.wcxf.JNISDK_WCXF;
import com.zenvetia.bcr.wcxf.WCXFModel;
import com.zenvetia.bcr.wcxf.WCXFModel.WCCardAddressDetail;
import com.zenvetia.bcr.wcxf.WCXFModel.WCCardCompany;
import com.zenvetia.bcr.wcxf.WCXFModel.WCCardName;
import com.zenvetia.bcr.wcxf.WCXFModel.WCCardTag;
import com.zenvetia.bcr.wcxf.WCXFModel.WCCardUserDefine;
import com.zenvetia.bcr.wcxf.WCXFModel.WCCardV2Group;
import com.zenvetia.bcr.wcxf.WCXFModel.WCXFDate;
import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.category.CategoryModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.BitmapUtil;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.NetworkUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.task.CreateCategoryWithLayersTask;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class WCXF_IO {
    /**
     * Message what used for progress: importWCXF sends arg1 as a percentage and arg2 as the number
     * of records handled, exportWCXF sends arg1 as a percentage and arg2 as 0.
     */
    public static final int MESSAGE_WCXF_STEP_COUNT = 1000;
    public static final int MESSAGE_WCXF_OVER_TIMES = 1001;
    /**
     * Sentinel GUID with two roles. As the categoryGuid argument it tells unionCardGroup to take
     * groups from the file. On a CategoryModel it marks a category known only by name, which the
     * import code then resolves by name or creates.
     */
    public static final String GROUP_NOT_FOUND = "GROUP_NOT_FOUND";
    /**
     * Returned by importWCXF when a category has to be created on the server but NetworkUtil
     * reports no connection.
     */
    public static final int ERROR_NO_INTENT = -9999;
    /**
     * Returned by importWCXF when the server task reports that a category could not be created.
     */
    public static final int ERROR_CREATE_CATEGORY_FAILED = -9998;

    /**
     * Written as the header's mFormatVersion on export.
     */
    public static final int WCXF_VERSION = 105;

    /**
     * Set on every importWCXF call and read only to fetch the network error string passed to the
     * completion callback when a category can't be created offline.
     */
    private static Context mContext = null;

    /**
     * GUID of the last category created on the server, taken from the callback's string argument.
     * It is read right after the wait loop, and only when the success flag is set, which the
     * callback sets together with this field.
     */
    private static String mNewCategoryGuid = null;

    /**
     * Handshake between a started CreateCategoryWithLayersTask and the polling loops. It is set
     * true just before the task starts and cleared by the callback. Volatile, so the loop sees the
     * callback's write even when the two run on different threads.
     */
    private static volatile boolean mIsWaitingResponse = false;

    /**
     * Outcome of the last category creation. The callback and unionGroupUpdate can clear it.
     * importWCXF resets it to true before resolving each card's groups and reads it afterwards to
     * abort the import.
     */
    private static boolean mIsCreateCategorySuccess = true;

    /**
     * Shared completion callback for every category-creation task. Its string argument carries the
     * new category GUID here. Success with a non-empty string stores the GUID and reports success.
     * A failure or an empty string reports failure and leaves mNewCategoryGuid untouched.
     */
    private static TaskCompleted mTaskCompleted = new TaskCompleted() {
        @Override
        public void onTaskComplete(boolean isSuccess, String synchronizeTime) {
            // Releases the polling loop; the result fields below are then filled in for it to
            // read.
            mIsWaitingResponse = false;

            if (isSuccess) {
                if (synchronizeTime != null && synchronizeTime.length() > 0) {
                    mNewCategoryGuid = synchronizeTime;
                    mIsCreateCategorySuccess = true;
                } else {
                    mIsCreateCategorySuccess = false;
                }
            } else {
                mIsCreateCategorySuccess = false;
            }
        }
    };

    /**
     * Decides whether a parsed record carries any contact data worth importing. Each group of
     * arrays is summed, and the method returns false as soon as one group is non-zero, so count is
     * always 0 when the next group is added. Birthday, tags, groups, user-defined fields and sex
     * are not looked at, so a record holding only those counts as empty. Example: a record with
     * one Skype ID passes every check up to the Skype array and returns false there.
     */
    private static boolean emptyCard(final WCXFModel wcxfModel) {
        int count = 0;

        count += wcxfModel.mWCCardRecord.mAddress.mHomeArray.size()
                + wcxfModel.mWCCardRecord.mAddress.mWorkArray.size()
                + wcxfModel.mWCCardRecord.mAddress.mOtherArray.size();
        if (count > 0) {
            return false;
        }

        count += wcxfModel.mWCCardRecord.mPhone.mWorkArray.size()
                + wcxfModel.mWCCardRecord.mPhone.mWorkFaxArray.size()
                + wcxfModel.mWCCardRecord.mPhone.mGoogleVoiceArray.size()
                + wcxfModel.mWCCardRecord.mPhone.mHomeFaxArray.size()
                + wcxfModel.mWCCardRecord.mPhone.mHomeArray.size()
                + wcxfModel.mWCCardRecord.mPhone.mIPhoneArray.size()
                + wcxfModel.mWCCardRecord.mPhone.mMainArray.size()
                + wcxfModel.mWCCardRecord.mPhone.mMobileArray.size()
                + wcxfModel.mWCCardRecord.mPhone.mOtherArray.size()
                + wcxfModel.mWCCardRecord.mPhone.mOtherFaxArray.size()
                + wcxfModel.mWCCardRecord.mPhone.mPagerArray.size()
                + wcxfModel.mWCCardRecord.mPhone.mPrimaryArray.size();
        if (count > 0) {
            return false;
        }

        count += wcxfModel.mWCCardRecord.mCompanyArray.size() +
        wcxfModel.mWCCardRecord.mDepartmentArray.size() +
        wcxfModel.mWCCardRecord.mPositionArray.size();
        if (count > 0) {
            return false;
        }

        count += wcxfModel.mWCCardRecord.mEmail.mHomeArray.size() +
                wcxfModel.mWCCardRecord.mEmail.mWorkArray.size() +
                wcxfModel.mWCCardRecord.mEmail.mOtherArray.size();
        if (count > 0) {
            return false;
        }

        count += wcxfModel.mWCCardRecord.mNameArray.size();
        if (count > 0) {
            return false;
        }

        count += wcxfModel.mWCCardRecord.mUnifiedBusinessNumberArray.size();
        if (count > 0) {
            return false;
        }

        count += wcxfModel.mWCCardRecord.mDate.mAnniversaryArray.size() +
        wcxfModel.mWCCardRecord.mDate.mOtherArray.size();
        if (count > 0) {
            return false;
        }

        count += wcxfModel.mWCCardRecord.mURL.mBlogArray.size() +
        wcxfModel.mWCCardRecord.mURL.mFacebookArray.size() +
        wcxfModel.mWCCardRecord.mURL.mHomeArray.size() +
        wcxfModel.mWCCardRecord.mURL.mHomePageArray.size() +
        wcxfModel.mWCCardRecord.mURL.mLinkedInArray.size() +
        wcxfModel.mWCCardRecord.mURL.mOtherArray.size() +
        wcxfModel.mWCCardRecord.mURL.mPlurkArray.size() +
        wcxfModel.mWCCardRecord.mURL.mProfileArray.size() +
        wcxfModel.mWCCardRecord.mURL.mTwitterArray.size() +
        wcxfModel.mWCCardRecord.mURL.mWorkArray.size();
        if (count > 0) {
            return false;
        }

        count += wcxfModel.mWCCardRecord.mSkypeArray.size();
        if (count > 0) {
            return false;
        }

        count += wcxfModel.mWCCardRecord.mNickNameArray.size();
        if (count > 0) {
            return false;
        }

        // A note with at least one character makes the card non-empty; a null or empty note falls
        // through to the IM checks.
        if (wcxfModel.mWCCardRecord.mNote == null || wcxfModel.mWCCardRecord.mNote.length() <= 0) {
        } else {
            return false;
        }



        count += wcxfModel.mWCCardRecord.mIM.mHome.mAIMArray.size() +
                wcxfModel.mWCCardRecord.mIM.mHome.mGoogleTalkArray.size() +
                wcxfModel.mWCCardRecord.mIM.mHome.mICQArray.size() +
                wcxfModel.mWCCardRecord.mIM.mHome.mJabberArray.size() +
                wcxfModel.mWCCardRecord.mIM.mHome.mMSNArray.size() +
                wcxfModel.mWCCardRecord.mIM.mHome.mQQArray.size() +
                wcxfModel.mWCCardRecord.mIM.mHome.mYahooMessengerArray.size();
        if (count > 0) {
            return false;
        }

        count += wcxfModel.mWCCardRecord.mIM.mWork.mAIMArray.size() +
                wcxfModel.mWCCardRecord.mIM.mWork.mGoogleTalkArray.size() +
                wcxfModel.mWCCardRecord.mIM.mWork.mICQArray.size() +
                wcxfModel.mWCCardRecord.mIM.mWork.mJabberArray.size() +
                wcxfModel.mWCCardRecord.mIM.mWork.mMSNArray.size() +
                wcxfModel.mWCCardRecord.mIM.mWork.mQQArray.size() +
                wcxfModel.mWCCardRecord.mIM.mWork.mYahooMessengerArray.size();
        if (count > 0) {
            return false;
        }

        count += wcxfModel.mWCCardRecord.mIM.mOther.mAIMArray.size() +
                wcxfModel.mWCCardRecord.mIM.mOther.mGoogleTalkArray.size() +
                wcxfModel.mWCCardRecord.mIM.mOther.mICQArray.size() +
                wcxfModel.mWCCardRecord.mIM.mOther.mJabberArray.size() +
                wcxfModel.mWCCardRecord.mIM.mOther.mMSNArray.size() +
                wcxfModel.mWCCardRecord.mIM.mOther.mQQArray.size() +
                wcxfModel.mWCCardRecord.mIM.mOther.mYahooMessengerArray.size();
        if (count > 0) {
            return false;
        }

        // Reached only when every counted array is empty and there is no note; importWCXF still
        // keeps such a card if a front image exists for it.
        return true;
    }

    /**
     * Imports every record of the WCXF file at wcxfPath. It returns how many records were merged
     * into or replaced existing cards in replace mode, or else a negative native close code,
     * ERROR_NO_INTENT or ERROR_CREATE_CATEGORY_FAILED. categoryGuid is either a real category for
     * all cards or GROUP_NOT_FOUND to use the file's own groups. The list of existing cards is
     * queried once up front, so cards saved during this import are not in it. Category creation
     * blocks this thread until the server task answers.
     */
    public static int importWCXF(Context context, Handler handler, String wcxfPath, String categoryGuid, boolean replace, boolean filterDuplicate) {
        mContext = context;
        // get all card guid in the database
        CopyOnWriteArrayList<CardModel> cardList = DBManager.mCard.querySimpleCardList(context, Global.DEFAULT_UUID.ALL, false);

        // number of cards skipped as duplicates
        int ret = 0;
        // One model is reused for every record. The labels are the same suffixes that appear in
        // the image file names renamed below, such as <id>Front.jpg.
        WCXFModel wcxfModel = new WCXFModel("Front", "Back", "Photo");
        // The renames below look for each record's images in IMAGES_PATH, the folder handed to the
        // native reader here.
        wcxfModel.setImagePath(FileManager.IMAGES_PATH);

        // Mode 0 opens for reading; exportWCXF uses 1. On a negative result nothing is imported,
        // no close is attempted, and 0 is returned.
        if (JNISDK_WCXF.OpenWCXFFile(wcxfPath.getBytes(), 0) >= 0) {
            // Fills the header, whose mCardCount bounds the loop. A negative result skips the loop
            // but still reaches the close call.
            if (JNISDK_WCXF.GetRootInfo(wcxfModel) >= 0) {
                Log.d("ZenveTia", "mCardCount = " + wcxfModel.mWCXFHeaderInfo.mCardCount);
                for (int i = 0; i < wcxfModel.mWCXFHeaderInfo.mCardCount; i ++) {
                    // Cleared so that arrays from the previous record don't carry over into this
                    // one.
                    wcxfModel.mWCCardRecord.clear();

                    // A record that fails to parse stops the loop. Cards already saved stay, and
                    // the file is still closed below.
                    if (JNISDK_WCXF.ParseOneCardData(wcxfModel) >= 0) {
                        // Logging out mid-import stops at this record; earlier cards stay saved
                        // and the current one is dropped.
                        if (!Global.mIsLogin) {
                            break;
                        }

                        // The file's ID is kept for duplicate matching and for saveWCXFModel. The
                        // record itself gets a fresh 18-character ID so it can't collide with
                        // local cards.
                        String oldCardId = wcxfModel.mWCCardRecord.mUniqueID;

                        wcxfModel.mWCCardRecord.mUniqueID = CardModelManager.createUniqueID(18);
                        // Each image is renamed from the file's ID to the new one only when the
                        // resolved path stays inside IMAGES_PATH. An ID such as ../x resolves
                        // outside the folder, so the rename is skipped and the file stays where it
                        // is.
                        if (isInsideFolder(FileManager.IMAGES_PATH, FileManager.IMAGES_PATH + oldCardId + "Front.jpg")) {
                            FileUtil.renameFile(FileManager.IMAGES_PATH + oldCardId + "Front.jpg",
                                                FileManager.IMAGES_PATH + wcxfModel.mWCCardRecord.mUniqueID  + "Front.jpg");
                        }
                        if (isInsideFolder(FileManager.IMAGES_PATH, FileManager.IMAGES_PATH + oldCardId + "Back.jpg")) {
                            FileUtil.renameFile(FileManager.IMAGES_PATH + oldCardId + "Back.jpg",
                                                FileManager.IMAGES_PATH + wcxfModel.mWCCardRecord.mUniqueID  + "Back.jpg");
                        }
                        if (isInsideFolder(FileManager.IMAGES_PATH, FileManager.IMAGES_PATH + oldCardId + "Photo.jpg")) {
                            FileUtil.renameFile(FileManager.IMAGES_PATH + oldCardId + "Photo.jpg",
                                                FileManager.IMAGES_PATH + wcxfModel.mWCCardRecord.mUniqueID + "Photo.jpg");
                        }

                        // split names that only have a full name
                        WCXF_IO.splitOnlyFullName(wcxfModel);

                        // Empty here means no contact field at all. A card with a front image is
                        // kept anyway, because the front image path is checked next.
                        boolean isEmptyCard = emptyCard(wcxfModel);

                        if (isEmptyCard) {
                            String cardImagePath = ImageManager.getCardImagePath(wcxfModel.mWCCardRecord.mUniqueID, true);
                            if (FileUtil.isFileExists(cardImagePath)) {
                                isEmptyCard = false;
                            }
                        }

                        // Stays null for empty cards, which are neither saved nor counted.
                        ArrayList<CategoryModel> groupArray = null;

                        // Replace mode routes non-empty cards through duplicate detection.
                        // Otherwise every non-empty card is saved as new and empty ones are
                        // skipped.
                        if (replace && !isEmptyCard) {
                            // Reset before filterDuplicateCard, whose group merge may clear it
                            // when a category can't be created.
                            mIsCreateCategorySuccess = true;
                            // A result of 0 means no match, so the card is saved below as a new
                            // card; any other code means filterDuplicateCard has already handled
                            // it.
                            if (filterDuplicateCard(context, wcxfModel, categoryGuid, cardList, oldCardId) == 0) {
                                // Builds the target groups from categoryGuid or from the file's
                                // groups, plus the FAVOR and unVRF tags. Entries known only by
                                // name carry GROUP_NOT_FOUND.
                                groupArray = WCXF_IO.unionCardGroup(wcxfModel, categoryGuid, null);

                                // Local category list used to resolve both plain names and paths.
                                ArrayList<CategoryModel> groupOfCloud = DBManager.mCategory.queryCategoryNoCount(context, false);
                                ArrayList<CategoryModel> needDeletedGroupArray = new ArrayList<CategoryModel>();
                                ArrayList<CategoryModel> existGroupArray = new ArrayList<CategoryModel>();
                                // A slash in an unresolved name is read as a category path. The
                                // entry is replaced when the local path built for its last segment
                                // equals it, ignoring case. Example: "Clients/Asia", with a local
                                // Asia whose parent is Clients, builds "Clients/Asia". The entry
                                // is then swapped for one named Asia with that category's GUID. If
                                // the GUID lookup comes back empty, the entry is simply dropped.
                                for (CategoryModel categoryModel : groupArray) {
                                    if (categoryModel.mGUID.equals("GROUP_NOT_FOUND") && categoryModel.mName.contains("/")) {
                                        String[] categoryNames = categoryModel.mName.split("/");
                                        if (categoryNames != null && categoryNames.length > 0 ) {
                                            String result = queryCategoryTreeByName(categoryNames[categoryNames.length - 1], groupOfCloud);
                                            if (categoryModel.mName.compareToIgnoreCase(result) == 0) {
                                                String groupName = categoryNames[categoryNames.length - 1];
                                                String groupGuid = queryCategoryGuidByName(groupName, groupOfCloud);
                                                if (groupGuid != null && groupGuid.length() > 0) {
                                                    CategoryModel categoryModelFound = new CategoryModel();
                                                    categoryModelFound.mName = groupName;
                                                    categoryModelFound.mGUID = groupGuid;

                                                    existGroupArray.add(categoryModelFound);
                                                }
                                                needDeletedGroupArray.add(categoryModel);
                                            }
                                        }
                                    }
                                }

                                // Removal and addition happen after the loop, since changing
                                // groupArray while iterating over it would throw
                                // ConcurrentModificationException.
                                if (needDeletedGroupArray.size() > 0) {
                                    groupArray.removeAll(needDeletedGroupArray);
                                }

                                if (existGroupArray.size() > 0) {
                                    groupArray.addAll(existGroupArray);
                                }

                                // Reset again, so that only a failure reported during the loop
                                // below aborts the import.
                                mIsCreateCategorySuccess = true;
                                for (CategoryModel categoryModel : groupArray) {
                                    // Names still unresolved are matched against local categories
                                    // by exact, case-sensitive name, and the first match supplies
                                    // the GUID.
                                    if (categoryModel.mGUID.equals("GROUP_NOT_FOUND")) {
                                        for (CategoryModel categoryModelTmp : groupOfCloud) {
                                            if (categoryModelTmp.mName.equals(categoryModel.mName)) {
                                                categoryModel.mGUID = categoryModelTmp.mGUID;
                                                break;
                                            }
                                        }

                                        if (categoryModel.mGUID.equals("GROUP_NOT_FOUND")) {
                                            // A name unknown locally needs a server-side category.
                                            // Without a connection the import stops with
                                            // ERROR_NO_INTENT, and cards saved earlier stay.
                                            if (NetworkUtil.isConnected(context)) {
                                                String userGuid = AppPreferenceManager.getInstance().getUserGUID(context);
                                                // Set before the task starts, so the loop below
                                                // can't pass before the callback has run.
                                                mIsWaitingResponse = true;
                                                CreateCategoryWithLayersTask mCreateCategory = new CreateCategoryWithLayersTask(
                                                        context, handler,
                                                        mTaskCompleted, userGuid,
                                                        categoryModel.mName);
                                                // Runs on the thread pool rather than the serial
                                                // executor, so the task isn't queued behind other
                                                // AsyncTasks.
                                                mCreateCategory
                                                        .executeOnExecutor(
                                                                AsyncTask.THREAD_POOL_EXECUTOR,
                                                                new Void[0]);

                                                // Blocks this thread, checking every millisecond,
                                                // until the callback clears the flag.
                                                while (mIsWaitingResponse) {
                                                    SystemClock.sleep(1);
                                                }

                                                // On success the category is looked up locally by
                                                // the returned GUID, and its GUID, name and update
                                                // time are copied onto the entry. When it isn't
                                                // found locally, the entry keeps GROUP_NOT_FOUND and
                                                // is passed to saveWCXFModel that way.
                                                if (mIsCreateCategorySuccess) {
                                                    if (mNewCategoryGuid != null && mNewCategoryGuid.length() > 0) {
                                                        CategoryModel tempCategoryModel =  DBManager.mCategory.queryCategory(context, mNewCategoryGuid);
                                                        if (tempCategoryModel != null) {
                                                            categoryModel.mGUID = tempCategoryModel.mGUID;
                                                            categoryModel.mName = tempCategoryModel.mName;
                                                            categoryModel.mUpdateTime = tempCategoryModel.mUpdateTime;
                                                        }
                                                    }
                                                } else {
                                                    // A creation failure ends the whole import; the
                                                    // native file is closed before returning.
                                                    JNISDK_WCXF.CloseWCXFFile(0);
                                                    return ERROR_CREATE_CATEGORY_FAILED;
                                                }
                                            } else {
                                                JNISDK_WCXF.CloseWCXFFile(0);
                                                return ERROR_NO_INTENT;
                                            }
                                        }
                                    }
                                }

                                // On a recorded failure the file is closed, and either the close
                                // error or the duplicate count so far is returned.
                                if (!mIsCreateCategorySuccess) {
                                    int closeResult = JNISDK_WCXF.CloseWCXFFile(0);
                                    return (closeResult < 0) ? closeResult : ret;
                                }

                                // The card save, the image copies and the sync entry share one
                                // transaction. An exception is printed and the transaction rolls
                                // back, because setTransactionSuccessful is skipped. The loop then
                                // moves on to the next record.
                                SQLiteDatabase db = DBManager.mCard.openDatabase(context);
                                try {
                                    db.beginTransaction();
                                    // saveWCXFModel gets the file's original ID next to the new
                                    // one. Images are copied and the card is queued for sync only
                                    // when it reports success.
                                    if (DBManager.mWcxf.saveWCXFModel(context, wcxfModel,
                                            groupArray,
                                            oldCardId)) {
                                        // The front (true) and back (false) image paths of the new
                                        // ID are handed to copyFileForResize.
                                        FileUtil.copyFileForResize(ImageManager.getCardImagePath(wcxfModel.mWCCardRecord.mUniqueID, true));
                                        FileUtil.copyFileForResize(ImageManager.getCardImagePath(wcxfModel.mWCCardRecord.mUniqueID, false));

                                        // Timestamp in the same millisecond format used for every
                                        // sync entry in this class.
                                        DBManager.mSync.insertContact(wcxfModel.mWCCardRecord.mUniqueID,
                                                DateTimeUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss.SSS"));
                                    }

                                    db.setTransactionSuccessful();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    db.endTransaction();
                                }
                            } else {
                                // A duplicate was merged or replaced by filterDuplicateCard, so it
                                // is counted in the return value instead of being saved again.
                                // When a category could not be created there, the file is already
                                // closed and the import ends with an error.
                                if (!mIsCreateCategorySuccess) {
                                    // The network state is read again here to pick which error
                                    // code to return.
                                    return NetworkUtil.isConnected(context) ? ERROR_CREATE_CATEGORY_FAILED : ERROR_NO_INTENT;
                                }
                                ret++;
                            }
                        } else {
                            // Non-replace mode uses the same group resolution as above, except
                            // that names match local categories ignoring case and no duplicate
                            // check is made.
                            if (!isEmptyCard) {
                                groupArray = WCXF_IO.unionCardGroup(wcxfModel, categoryGuid, null);

                                ArrayList<CategoryModel> groupOfCloud = DBManager.mCategory.queryCategoryNoCount(context, false);
                                ArrayList<CategoryModel> needDeletedGroupArray = new ArrayList<CategoryModel>();
                                ArrayList<CategoryModel> existGroupArray = new ArrayList<CategoryModel>();
                                for (CategoryModel categoryModel : groupArray) {
                                    if (categoryModel.mGUID.equals("GROUP_NOT_FOUND") && categoryModel.mName.contains("/")) {
                                        String[] categoryNames = categoryModel.mName.split("/");
                                        if (categoryNames != null && categoryNames.length > 0 ) {
                                            String result = queryCategoryTreeByName(categoryNames[categoryNames.length - 1], groupOfCloud);
                                            if (categoryModel.mName.compareToIgnoreCase(result) == 0) {
                                                String groupName = categoryNames[categoryNames.length - 1];
                                                String groupGuid = queryCategoryGuidByName(groupName, groupOfCloud);
                                                if (groupGuid != null && groupGuid.length() > 0) {
                                                    CategoryModel categoryModelFound = new CategoryModel();
                                                    categoryModelFound.mName = groupName;
                                                    categoryModelFound.mGUID = groupGuid;

                                                    existGroupArray.add(categoryModelFound);
                                                }
                                                needDeletedGroupArray.add(categoryModel);
                                            }
                                        }
                                    }
                                }

                                if (needDeletedGroupArray.size() > 0) {
                                    groupArray.removeAll(needDeletedGroupArray);
                                }

                                if (existGroupArray.size() > 0) {
                                    groupArray.addAll(existGroupArray);
                                }

                                for (CategoryModel categoryModel : groupArray) {
                                    if (categoryModel.mGUID.equals("GROUP_NOT_FOUND")) {
                                        for (CategoryModel categoryModelTmp : groupOfCloud) {
                                            if (categoryModelTmp.mName.equalsIgnoreCase(categoryModel.mName)) {
                                                categoryModel.mGUID = categoryModelTmp.mGUID;
                                                break;
                                            }
                                        }

                                        if (categoryModel.mGUID.equals("GROUP_NOT_FOUND")) {
                                            if (NetworkUtil.isConnected(context)) {
                                                String userGuid = AppPreferenceManager.getInstance().getUserGUID(context);
                                                mIsWaitingResponse = true;
                                                // No handler is passed to the task in this branch.
                                                CreateCategoryWithLayersTask mCreateCategory = new CreateCategoryWithLayersTask(
                                                        context, null,
                                                        mTaskCompleted, userGuid,
                                                        categoryModel.mName);
                                                mCreateCategory
                                                        .executeOnExecutor(
                                                                AsyncTask.THREAD_POOL_EXECUTOR,
                                                                new Void[0]);

                                                while (mIsWaitingResponse) {
                                                    SystemClock.sleep(1);
                                                }

                                                if (mIsCreateCategorySuccess) {
                                                    if (mNewCategoryGuid != null && mNewCategoryGuid.length() > 0) {
                                                        CategoryModel tempCategoryModel =  DBManager.mCategory.queryCategory(context, mNewCategoryGuid);
                                                        if (tempCategoryModel != null) {
                                                            categoryModel.mGUID = tempCategoryModel.mGUID;
                                                            categoryModel.mName = tempCategoryModel.mName;
                                                            categoryModel.mUpdateTime = tempCategoryModel.mUpdateTime;
                                                        }
                                                    }
                                                } else {
                                                    JNISDK_WCXF.CloseWCXFFile(0);
                                                    return ERROR_CREATE_CATEGORY_FAILED;
                                                }
                                            } else {
                                                // Calling the callback directly records the failure:
                                                // the success flag is set false and the wait flag is
                                                // cleared. The error string is not stored, because
                                                // success is false.
                                                mTaskCompleted.onTaskComplete(false,
                                                        mContext.getResources().getString(R.string.Net_network_error_unavailable));
                                                JNISDK_WCXF.CloseWCXFFile(0);
                                                return ERROR_NO_INTENT;
                                            }
                                        }
                                    }
                                }

                                if (!mIsCreateCategorySuccess) {
                                    int closeResult = JNISDK_WCXF.CloseWCXFFile(0);
                                    return (closeResult < 0) ? closeResult : ret;
                                }

                                SQLiteDatabase db = DBManager.mCard.openDatabase(context);
                                db.beginTransaction();
                                try {
                                    if (DBManager.mWcxf.saveWCXFModel(context, wcxfModel,
                                            groupArray,
                                            oldCardId)) {
                                        FileUtil.copyFileForResize(ImageManager.getCardImagePath(wcxfModel.mWCCardRecord.mUniqueID, true));
                                        FileUtil.copyFileForResize(ImageManager.getCardImagePath(wcxfModel.mWCCardRecord.mUniqueID, false));

                                        DBManager.mSync.insertContact(wcxfModel.mWCCardRecord.mUniqueID,
                                                DateTimeUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss.SSS"));
                                    }

                                    db.setTransactionSuccessful();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    db.endTransaction();
                                }
                            }
                        }

                        // Sent for every parsed record, whether it was saved, merged or skipped.
                        // arg1 is i*100/mCardCount and arg2 is i+1. With 4 records, the third
                        // gives arg1 50 and arg2 3, and the last gives 75, so 100 is never sent
                        // from here.
                        if (handler != null) {
                            handler.obtainMessage(MESSAGE_WCXF_STEP_COUNT,
                                    (i*100) / wcxfModel.mWCXFHeaderInfo.mCardCount,
                                    i + 1).sendToTarget();
                        }
                    } else {
                        break;
                    }
                }
            }

            // A negative close code replaces the duplicate count as the result.
            int closeResult = JNISDK_WCXF.CloseWCXFFile(0);
            if (closeResult < 0) {
                return closeResult;
            }
        }

        // Count of replace-mode duplicates; also 0 when the file could not be opened.
        return ret;
    }

    /**
     * True when path resolves to somewhere below folder. Canonical paths collapse .. segments and
     * symlinks. A separator is appended to the base, so a sibling such as /images2/a.jpg doesn't
     * pass as inside /images. An IOException while resolving counts as outside.
     */
    private static boolean isInsideFolder(String folder, String path) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Replaces the image in place with a smaller copy when it needs sampling to fit 1600x1200 or
     * has over 2,000,000 pixels. Example: 2000x1500 is 3,000,000 pixels, so it is resized even
     * when sampleSize is 1. The result goes through a temporary file that is deleted afterwards;
     * when the resize writes none, the image stays as it is.
     */
    private static void resizeImage(String imageFilePath) {
        if (FileUtil.isFileExists(imageFilePath)) {
            String imageFileNameResize = FileManager.TEMP_PATH + "WCXFTempResizeImage.jpg";

            BitmapFactory.Options options = BitmapUtil.getSizeOptions(imageFilePath);

            // Sample factor needed to bring the image within 1600x1200.
            int sampleSize = BitmapUtil.computeSampleSize(
                    options.outWidth, options.outHeight,
                    1600, 1200);

            int imageSize = options.outWidth * options.outHeight;
            if (sampleSize > 1 || imageSize > 2000000) {
                // The temp file name is fixed, so a stale copy is removed first; otherwise the
                // existence check below could pick up an earlier result.
                FileUtil.deleteFile(imageFileNameResize);

                JNISDK.JpegFileResize(imageFilePath.getBytes(),
                        sampleSize,
                        1600,
                        imageFileNameResize.getBytes());
                if (FileUtil.isFileExists(imageFileNameResize)) {
                    FileUtil.deleteFile(imageFilePath);
                    FileUtil.copyFile(imageFileNameResize, imageFilePath);
                }
                FileUtil.deleteFile(imageFileNameResize);
            }
        }

    }

    /**
     * Writes the selected cards to a new WCXF file at wcxfPath. It returns the native close
     * result, or the open result when opening fails. IDs that no longer exist in the database are
     * skipped. When none of them exists, the file is deleted afterwards. The header count is the
     * number of selected IDs.
     */
    public static int exportWCXF(Context context, ArrayList<String> selectedCardList, boolean isExportAccountName, Handler handler, String wcxfPath) {
        // Mode 1 opens for writing, and only an exact 0 continues.
        int ret = JNISDK_WCXF.OpenWCXFFile(wcxfPath.getBytes(), 1);
        int exportedCount = 0;

        if (ret == 0) {
            WCXFModel wcxfModel = new WCXFModel("Front", "Back", "Photo");
            wcxfModel.setImagePath(FileManager.IMAGES_PATH);
            // The generator string carries the app's build version.
            wcxfModel.mWCXFHeaderInfo.mGenerator = "WorldCard Mobile for Android " + DateTimeUtil.getBuildVersion(context);
            wcxfModel.mWCXFHeaderInfo.mCardCount = selectedCardList.size();
            wcxfModel.mWCXFHeaderInfo.mFormatVersion = WCXF_VERSION;

            // Each export gets a fresh 18-character file ID, and the current local time as its
            // creation time.
            wcxfModel.mWCXFHeaderInfo.mFileID = CardModelManager.createUniqueID(18);
            wcxfModel.mWCXFHeaderInfo.mFileCreateTime = getWCXFDate(new Date());

            // A record is written only while the last write result is positive. This value starts
            // as the header result and is replaced by each WriteOneRecord result. After a
            // non-positive write, later cards are still counted and reported but no longer
            // written.
            int writeRootInfoResult = JNISDK_WCXF.WriteRootInfo(wcxfModel);
            int count = 1;
            for (String cardGuid : selectedCardList) {
                // IDs missing from the database are skipped without a progress message, so count
                // advances only for existing cards.
                if (DBManager.mCard.queryCardExist(cardGuid, Global.DEFAULT_UUID.ALL)) {
                    // Counted before writing, so a card counts even after writing has stopped. The
                    // file is deleted only when this stays 0.
                    exportedCount++;
                    if (writeRootInfoResult > 0) {
                        wcxfModel.mWCCardRecord.clear();

                        // Records keep the database card ID, unlike import, which assigns new
                        // ones.
                        wcxfModel.mWCCardRecord.mUniqueID = cardGuid;
                        // A card that can't be loaded is still counted but writes no record.
                        CardModel card = DBManager.mCard.queryCompletedCard(context, cardGuid);
                        if (card != null) {
                            // Recognition languages are stored as strings and written as integers
                            // when present.
                            if (card.mFrontRecognizedLang != null && card.mFrontRecognizedLang.length() > 0) {
                                wcxfModel.mWCCardRecord.mFrontRecogLang = Integer.valueOf(card.mFrontRecognizedLang);
                            }
                            if (card.mRearRecognizedLang != null && card.mRearRecognizedLang.length() > 0) {
                                wcxfModel.mWCCardRecord.mBackRecogLang = Integer.valueOf(card.mRearRecognizedLang);
                            }

                            String currentTimeStr = DateTimeUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss.SSS");

                            // Blank timestamps are filled with the current time; a missing
                            // creation time overwrites all three.
                            if (!StringUtil.isValid(card.mCreatedTime)) {
                                card.mCreatedTime = currentTimeStr;
                                card.mModifiedTime = currentTimeStr;
                                card.mRecognizedTime = currentTimeStr;
                            }
                            if (!StringUtil.isValid(card.mModifiedTime)) {
                                card.mModifiedTime = currentTimeStr;
                            }
                            if (!StringUtil.isValid(card.mRecognizedTime)) {
                                card.mRecognizedTime = currentTimeStr;
                            }

                            WCXFDate wcxfDate;
                            // A timestamp starting with 0000-00-00 is written as no date at all.
                            // Others are parsed by getWCXFDateByString, which yields null on a
                            // parse failure.
                            if (!card.mCreatedTime.startsWith("0000-00-00")) {
                                wcxfDate = getWCXFDateByString(card.mCreatedTime);
                            } else {
                                wcxfDate = null;
                            }
                            wcxfModel.mWCCardRecord.mCreateTime = wcxfDate;
                            if (!card.mModifiedTime.startsWith("0000-00-00")) {
                                wcxfDate = getWCXFDateByString(card.mModifiedTime);
                            } else {
                                wcxfDate = null;
                            }
                            wcxfModel.mWCCardRecord.mModifiedTime = wcxfDate;
                            if (!card.mRecognizedTime.startsWith("0000-00-00")) {
                                wcxfDate = getWCXFDateByString(card.mRecognizedTime);
                            } else {
                                wcxfDate = null;
                            }
                            wcxfModel.mWCCardRecord.mRecognizedTime = wcxfDate;

                            // Normalized field list 0 holds names. mData[0..5] fill prefix, first,
                            // middle, last, suffix and phonetic first, and mData[7] fills phonetic
                            // last. The full name is rebuilt from first, middle and last rather
                            // than read from the card.
                            if (card.mNormalizedFields.get(0).size() > 0) {
                                for (CardFieldModel cardField : card.mNormalizedFields.get(0)) {
                                    WCCardName wcCardName = new WCCardName();
                                    wcCardName.mPrefix = cardField.mData[0];
                                    wcCardName.mFirst = cardField.mData[1];
                                    wcCardName.mMiddle = cardField.mData[2];
                                    wcCardName.mLast = cardField.mData[3];
                                    wcCardName.mSuffix = cardField.mData[4];
                                    wcCardName.mPhoneticFirst = cardField.mData[5];
                                    wcCardName.mPhoneticLast = cardField.mData[7];

                                    wcCardName.mFull = CardModelManager.getCombinedFullName(context,
                                            wcCardName.mFirst, wcCardName.mMiddle, wcCardName.mLast);

                                    wcxfModel.mWCCardRecord.mNameArray.add(wcCardName);
                                }
                            }

                            // List 10: each non-empty value becomes a nickname.
                            if (card.mNormalizedFields.get(10).size() > 0) {
                                for (CardFieldModel cardField : card.mNormalizedFields.get(10)) {
                                    if (cardField.mValue != null && cardField.mValue.length() > 0) {
                                        wcxfModel.mWCCardRecord.mNickNameArray.add(cardField.mValue);
                                    }
                                }
                            }

                            // List 4 holds addresses. mData[0..6] are street, city, state, ZIP,
                            // country, country code and GPS, and mData[7] is an integer format
                            // when present. Subtype 301 goes to work, 302 to home and 303 to
                            // other; any other subtype is dropped.
                            if (card.mNormalizedFields.get(4).size() > 0) {
                                for (CardFieldModel cardField : card.mNormalizedFields.get(4)) {
                                    WCCardAddressDetail wcCardAddressDetails = new WCCardAddressDetail();
                                    wcCardAddressDetails.mStreet = cardField.mData[0];
                                    wcCardAddressDetails.mCity = cardField.mData[1];
                                    wcCardAddressDetails.mState = cardField.mData[2];
                                    wcCardAddressDetails.mZIP = cardField.mData[3];
                                    wcCardAddressDetails.mCountry = cardField.mData[4];
                                    wcCardAddressDetails.mCountryCode = cardField.mData[5];
                                    wcCardAddressDetails.mGPS = cardField.mData[6];

                                    String formatStr = cardField.mData[7];
                                    if (formatStr != null && formatStr.length() > 0) {
                                        wcCardAddressDetails.mFormat = Integer.valueOf(formatStr);
                                    }

                                    if (cardField.mSubtype == 301) {
                                        wcxfModel.mWCCardRecord.mAddress.mWorkArray.add(wcCardAddressDetails);
                                    } else if (cardField.mSubtype == 302) {
                                        wcxfModel.mWCCardRecord.mAddress.mHomeArray.add(wcCardAddressDetails);
                                    } else if (cardField.mSubtype == 303) {
                                        wcxfModel.mWCCardRecord.mAddress.mOtherArray.add(wcCardAddressDetails);
                                    }
                                }
                            }

                            // List 3 holds company data. Each field appends exactly one entry to
                            // the company, department and position arrays, using an empty entry
                            // when a value is missing. Index i of all three arrays therefore
                            // describes the same field. Example: fields (A, -, Manager) and (B,
                            // IT, -) give companies [A, B], departments ["", IT] and positions
                            // [Manager, ""].
                            if (card.mNormalizedFields.get(3).size() > 0) {
                                for (CardFieldModel cardField : card.mNormalizedFields.get(3)) {
                                    String companyName = cardField.mData[1];
                                    if (companyName != null && companyName.length() > 0) {
                                        WCCardCompany wcCardCompany = new WCCardCompany();
                                        wcCardCompany.mName = cardField.mData[1];
                                        wcCardCompany.mPhonetic = cardField.mData[2];
                                        wcxfModel.mWCCardRecord.mCompanyArray.add(wcCardCompany);
                                    } else {
                                        wcxfModel.mWCCardRecord.mCompanyArray.add(new WCCardCompany());
                                    }

                                    String departmentName = cardField.mData[4];
                                    if (departmentName != null && departmentName.length() > 0) {
                                        wcxfModel.mWCCardRecord.mDepartmentArray.add(departmentName);
                                    } else {
                                        wcxfModel.mWCCardRecord.mDepartmentArray.add("");
                                    }

                                    String title = cardField.mData[6];
                                    if (title != null && title.length() > 0) {
                                        wcxfModel.mWCCardRecord.mPositionArray.add(title);
                                    } else {
                                        wcxfModel.mWCCardRecord.mPositionArray.add("");
                                    }
                                }
                            }

                            // List 2 holds emails: 701 is work, 702 home and 703 other. Empty
                            // values and other subtypes are dropped.
                            if (card.mNormalizedFields.get(2).size() > 0) {
                                for (CardFieldModel cardField : card.mNormalizedFields.get(2)) {
                                    if (cardField.mValue != null && cardField.mValue.length() > 0) {
                                        if (cardField.mSubtype == 701) {
                                            wcxfModel.mWCCardRecord.mEmail.mWorkArray.add(cardField.mValue);
                                        } else if (cardField.mSubtype == 702) {
                                            wcxfModel.mWCCardRecord.mEmail.mHomeArray.add(cardField.mValue);
                                        } else if (cardField.mSubtype == 703) {
                                            wcxfModel.mWCCardRecord.mEmail.mOtherArray.add(cardField.mValue);
                                        }
                                    }
                                }
                            }

                            // List 6 holds IM IDs. 901 becomes a Skype ID, 902 goes to the
                            // other-MSN array, and 903 to 908 go to the work arrays; other
                            // subtypes are dropped.
                            if (card.mNormalizedFields.get(6).size() > 0) {
                                for (CardFieldModel cardField : card.mNormalizedFields.get(6)) {
                                    if (cardField.mValue != null && cardField.mValue.length() > 0) {
                                        if (cardField.mSubtype == 902) {
                                            wcxfModel.mWCCardRecord.mIM.mOther.mMSNArray.add(cardField.mValue);
                                        } else if (cardField.mSubtype == 908) {
                                            wcxfModel.mWCCardRecord.mIM.mWork.mAIMArray.add(cardField.mValue);
                                        } else if (cardField.mSubtype == 907) {
                                            wcxfModel.mWCCardRecord.mIM.mWork.mGoogleTalkArray.add(cardField.mValue);
                                        } else if (cardField.mSubtype == 904) {
                                            wcxfModel.mWCCardRecord.mIM.mWork.mICQArray.add(cardField.mValue);
                                        } else if (cardField.mSubtype == 906) {
                                            wcxfModel.mWCCardRecord.mIM.mWork.mJabberArray.add(cardField.mValue);
                                        } else if (cardField.mSubtype == 905) {
                                            wcxfModel.mWCCardRecord.mIM.mWork.mQQArray.add(cardField.mValue);
                                        } else if (cardField.mSubtype == 903) {
                                            wcxfModel.mWCCardRecord.mIM.mWork.mYahooMessengerArray.add(cardField.mValue);
                                        } else if (cardField.mSubtype == 901) {
                                            wcxfModel.mWCCardRecord.mSkypeArray.add(cardField.mValue);
                                        }
                                    }
                                }
                            }

                            // List 1 holds phone numbers, mapped by subtype to the WCXF arrays
                            // below; subtypes not listed are dropped.
                            if (card.mNormalizedFields.get(1).size() > 0) {
                                for (CardFieldModel cardField : card.mNormalizedFields.get(1)) {
                                    if (cardField.mValue != null && cardField.mValue.length() > 0) {
                                        if (cardField.mSubtype == 603) {
                                            wcxfModel.mWCCardRecord.mPhone.mMobileArray.add(cardField.mValue);
                                        } else if (cardField.mSubtype == 601) {
                                            wcxfModel.mWCCardRecord.mPhone.mWorkArray.add(cardField.mValue);
                                        } else if (cardField.mSubtype == 602) {
                                            wcxfModel.mWCCardRecord.mPhone.mHomeArray.add(cardField.mValue);
                                        } else if (cardField.mSubtype == 607) {
                                            wcxfModel.mWCCardRecord.mPhone.mWorkFaxArray.add(cardField.mValue);
                                        } else if (cardField.mSubtype == 608) {
                                            wcxfModel.mWCCardRecord.mPhone.mWorkFaxArray.add(cardField.mValue);
                                        } else if (cardField.mSubtype == 604) {
                                            wcxfModel.mWCCardRecord.mPhone.mMainArray.add(cardField.mValue);
                                        } else if (cardField.mSubtype == 611) {
                                            wcxfModel.mWCCardRecord.mPhone.mGoogleVoiceArray.add(cardField.mValue);
                                        } else if (cardField.mSubtype == 605) {
                                            wcxfModel.mWCCardRecord.mPhone.mIPhoneArray.add(cardField.mValue);
                                        } else if (cardField.mSubtype == 606) {
                                            wcxfModel.mWCCardRecord.mPhone.mPagerArray.add(cardField.mValue);
                                        } else if (cardField.mSubtype == 609) {
                                            wcxfModel.mWCCardRecord.mPhone.mOtherArray.add(cardField.mValue);
                                        }
                                    }
                                }
                            }

                            // List 5 holds URLs, mapped by subtypes 801 to 810; others are
                            // dropped.
                            if (card.mNormalizedFields.get(5).size() > 0) {
                                for (CardFieldModel cardField : card.mNormalizedFields.get(5)) {
                                    if (cardField.mValue != null && cardField.mValue.length() > 0) {
                                        if (cardField.mSubtype == 801) {
                                            wcxfModel.mWCCardRecord.mURL.mHomePageArray.add(cardField.mValue);
                                        } else if (cardField.mSubtype == 803) {
                                            wcxfModel.mWCCardRecord.mURL.mHomeArray.add(cardField.mValue);
                                        } else if (cardField.mSubtype == 802) {
                                            wcxfModel.mWCCardRecord.mURL.mWorkArray.add(cardField.mValue);
                                        } else if (cardField.mSubtype == 809) {
                                            wcxfModel.mWCCardRecord.mURL.mBlogArray.add(cardField.mValue);
                                        } else if (cardField.mSubtype == 805) {
                                            wcxfModel.mWCCardRecord.mURL.mFacebookArray.add(cardField.mValue);
                                        } else if (cardField.mSubtype == 808) {
                                            wcxfModel.mWCCardRecord.mURL.mLinkedInArray.add(cardField.mValue);
                                        } else if (cardField.mSubtype == 807) {
                                            wcxfModel.mWCCardRecord.mURL.mPlurkArray.add(cardField.mValue);
                                        } else if (cardField.mSubtype == 810) {
                                            wcxfModel.mWCCardRecord.mURL.mProfileArray.add(cardField.mValue);
                                        } else if (cardField.mSubtype == 806) {
                                            wcxfModel.mWCCardRecord.mURL.mTwitterArray.add(cardField.mValue);
                                        } else if (cardField.mSubtype == 804) {
                                            wcxfModel.mWCCardRecord.mURL.mOtherArray.add(cardField.mValue);
                                        }
                                    }
                                }
                            }

                            // List 8: every value that parses overwrites the birthday, so the last
                            // one wins.
                            if (card.mNormalizedFields.get(8).size() > 0) {
                                for (CardFieldModel cardField : card.mNormalizedFields.get(8)) {
                                    if (cardField.mValue != null && cardField.mValue.length() > 0) {
                                        WCXFDate birthdayDate = getWCXFDateByString(cardField.mValue);
                                        if (birthdayDate != null) {
                                            wcxfModel.mWCCardRecord.mBirthday = birthdayDate;
                                        }
                                    }
                                }
                            }

                            // List 9 holds dated events. 1002 anniversaries and 1003 other dates
                            // are appended. 1001 overwrites the birthday, including one already
                            // set from list 8. Values that fail to parse are skipped.
                            if (card.mNormalizedFields.get(9).size() > 0) {
                                for (CardFieldModel cardField : card.mNormalizedFields.get(9)) {
                                    if (cardField.mValue != null && cardField.mValue.length() > 0) {
                                        if (cardField.mSubtype == 1002) {
                                            WCXFDate fieldDate = getWCXFDateByString(cardField.mValue);
                                            if (fieldDate != null) {
                                                wcxfModel.mWCCardRecord.mDate.mAnniversaryArray.add(fieldDate);
                                            }
                                        } else if (cardField.mSubtype == 1001) {
                                            WCXFDate fieldDate = getWCXFDateByString(cardField.mValue);
                                            if (fieldDate != null) {
                                                wcxfModel.mWCCardRecord.mBirthday = fieldDate;
                                            }
                                        } else if (cardField.mSubtype == 1003) {
                                            WCXFDate fieldDate = getWCXFDateByString(cardField.mValue);
                                            if (fieldDate != null) {
                                                wcxfModel.mWCCardRecord.mDate.mOtherArray.add(fieldDate);
                                            }
                                        }
                                    }
                                }
                            }

                            // List 13 holds user-defined fields, with the label from mData[0] and
                            // the content from the value.
                            if (card.mNormalizedFields.get(13).size() > 0) {
                                for (CardFieldModel cardField : card.mNormalizedFields.get(13)) {
                                    if (cardField.mValue != null && cardField.mValue.length() > 0) {
                                        WCCardUserDefine wcCardUserDefine = new WCCardUserDefine();
                                        wcCardUserDefine.mLabel = cardField.mData[0];
                                        wcCardUserDefine.mContent = cardField.mValue;

                                        wcxfModel.mWCCardRecord.mUserDefineArray.add(wcCardUserDefine);
                                    }
                                }
                            }

                            // List 14 is exported only when isExportAccountName is set.
                            if (isExportAccountName && card.mNormalizedFields.get(14).size() > 0) {
                                for (CardFieldModel cardField : card.mNormalizedFields.get(14)) {
									if (cardField.mValue != null && cardField.mValue.length() > 0) {
										wcxfModel.mWCCardRecord.mPPAccountArray.add(cardField.mValue);
									}
								}
                            }

                            // List 15 stores sex as "0" or "1", written as the WCXF male or female
                            // constant. Any other value leaves it unset.
                            if (card.mNormalizedFields.get(15).size() > 0) {
                                for (CardFieldModel cardField : card.mNormalizedFields.get(15)) {
									if (cardField.mValue != null && cardField.mValue.length() > 0) {
										if (cardField.mValue.equalsIgnoreCase("0")) {
											wcxfModel.mWCCardRecord.mSex = "vWCXF_SEX_Male";
										} else if (cardField.mValue.equalsIgnoreCase("1")) {
											wcxfModel.mWCCardRecord.mSex = "vWCXF_SEX_Female";
										}
									}
								}
                            }

                            // List 12: the last non-empty note wins.
                            if (card.mNormalizedFields.get(12).size() > 0) {
                                for (CardFieldModel cardField : card.mNormalizedFields.get(12)) {
                                    if (cardField.mValue != null && cardField.mValue.length() > 0) {
                                        wcxfModel.mWCCardRecord.mNote = cardField.mValue;
                                    }
                                }
                            }

                            // List 11 holds business numbers.
                            if (card.mNormalizedFields.get(11).size() > 0) {
                                for (CardFieldModel cardField : card.mNormalizedFields.get(11)) {
                                    if (cardField.mValue != null && cardField.mValue.length() > 0) {
                                        wcxfModel.mWCCardRecord.mUnifiedBusinessNumberArray.add(cardField.mValue);
                                    }
                                }
                            }

                            // Favorites and Unverified become the FAVOR and unVRF tags, which
                            // unionCardGroup turns back into those categories on import. Every
                            // other category name goes into the legacy group array and into a
                            // single V2 group's defines. That V2 group is added only when at least
                            // one such name exists.
                            WCCardV2Group wcCardV2Group = new WCCardV2Group();
                            boolean isHaveGroup = false;
                            for (CategoryModel categoryModel : card.mGroups) {
                                if (categoryModel.mGUID.equals(Global.DEFAULT_UUID.FAVORITES)) {
                                    WCCardTag wcCardTag = new WCCardTag();
                                    wcCardTag.mName = "FAVOR";
                                    wcxfModel.mWCCardRecord.mTagArray.add(wcCardTag);
                                } else if (categoryModel.mGUID.equals(Global.DEFAULT_UUID.UNVERIFIED)) {
                                    WCCardTag wcCardTag = new WCCardTag();
                                    wcCardTag.mName = "unVRF";
                                    wcxfModel.mWCCardRecord.mTagArray.add(wcCardTag);
                                } else {
                                	isHaveGroup = true;
                                    wcxfModel.mWCCardRecord.mGroupArray.add(categoryModel.mName);
                                    wcCardV2Group.mDefines.add(categoryModel.mName);
                                }
                            }
                            if (isHaveGroup) {
                            	wcxfModel.mWCCardRecord.mV2GroupArray.add(wcCardV2Group);
                            }

                            // mImageFlag is built from the images on disk. A front image sets 1, a
                            // back image sets 3 and replaces the value, and a profile photo ORs in
                            // 4. Example: all three give 7, front and photo give 5, and back alone
                            // gives 3. Sizes are the file lengths cast to int.
                            wcxfModel.mWCCardRecord.mFrontImageSize = 0;
                            String frontImagePath = ImageManager.getCardImagePath(cardGuid, true);
                            if (frontImagePath != null && frontImagePath.length() > 0) {
                                File file = new File(frontImagePath);
                                if (file.exists()) {
                                    long fileSize = file.length();
                                    wcxfModel.mWCCardRecord.mFrontImageSize = (int) fileSize;
                                    wcxfModel.mWCCardRecord.mImageFlag = 1;
                                }
                            }
                            wcxfModel.mWCCardRecord.mBackImageSize = 0;
                            frontImagePath = ImageManager.getCardImagePath(cardGuid, false);
                            if (frontImagePath != null && frontImagePath.length() > 0) {
                                File file = new File(frontImagePath);
                                if (file.exists()) {
                                    long fileSize = file.length();
                                    wcxfModel.mWCCardRecord.mBackImageSize = (int) fileSize;
                                    wcxfModel.mWCCardRecord.mImageFlag = 3;
                                }
                            }
                            wcxfModel.mWCCardRecord.mIDPhotoImageSize = 0;
                            frontImagePath = ImageManager.getProfileImagePath(cardGuid);
                            if (frontImagePath != null && frontImagePath.length() > 0) {
                                File file = new File(frontImagePath);
                                if (file.exists()) {
                                    long fileSize = file.length();
                                    wcxfModel.mWCCardRecord.mIDPhotoImageSize = (int) fileSize;
                                    wcxfModel.mWCCardRecord.mImageFlag |= 4;
                                }
                            }

                            // The result decides whether the next card is written.
                            writeRootInfoResult = JNISDK_WCXF.WriteOneRecord(wcxfModel);
                        }
                    }
                } else {
                    continue;
                }
                // count starts at 1, so arg1 = count*100/size reaches 100 on the last card when
                // every ID exists. With 4 IDs, the second card gives 50.
                if (handler != null) {
                    handler.obtainMessage(MESSAGE_WCXF_STEP_COUNT,
                            (count*100) / selectedCardList.size(),
                            0 ).sendToTarget();
                }

                count++;
            }
            // Closing in mode 1 produces the method's result.
            ret = JNISDK_WCXF.CloseWCXFFile(1);
        }

        // With no existing card, the file is removed so that no empty export is left behind.
        if (exportedCount == 0) {
            File file = new File(wcxfPath);
            if (file.exists()) {
                file.delete();
            }
        }
        return ret;
    }

    /**
     * Parses a stored date string into a WCXFDate, or returns null when parsing fails. Every T
     * becomes a space and every Z is removed, so the form yyyy-MM-ddTHH:mm:ssZ reads as yyyy-MM-dd
     * HH:mm:ss. A space selects the date-time pattern; otherwise the date-only pattern is used.
     * parse(String) ignores trailing text, so a .SSS suffix is dropped while seconds are kept. The
     * default locale and time zone apply.
     */
    private static WCXFDate getWCXFDateByString(String dateString) {
        try {
            WCXFDate wcxfDate = null;
            dateString = dateString.replace("T", " ");
            dateString = dateString.replace("Z", "");

            SimpleDateFormat formatter = null;
            if (dateString.contains(" ")) {
                formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            } else {
                formatter = new SimpleDateFormat("yyy-MM-dd");
            }

            Date date = formatter.parse(dateString);

            wcxfDate = getWCXFDate(date);

            return wcxfDate;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Copies the fields of date as seen in the default time zone. getYear counts from 1900 and
     * getMonth from 0, hence the offsets: a date in March has getMonth() 2 and mMonth 3. getDate
     * is the day of the month.
     */
    private static WCXFDate getWCXFDate(Date date) {
        WCXFDate wcxfDate = new WCXFDate();
        wcxfDate.mYear = date.getYear() + 1900;
        wcxfDate.mMonth = date.getMonth() + 1;
        wcxfDate.mDay = date.getDate();
        wcxfDate.mHour = date.getHours();
        wcxfDate.mMinute = date.getMinutes();
        wcxfDate.mSecond = date.getSeconds();

        return wcxfDate;
    }

    /**
     * Handles a record that may already exist locally and returns a code: importWCXF saves the
     * card as new on 0 and counts it on anything else. findDuplicateCardByCardID compares the old
     * ID and modification time against cardList and fills groupArray, which starts empty and is
     * read afterwards as the groups found. Code 2 replaces the matched card, and codes 1 and 3
     * merge groups and images into it. Code 4 falls back to a search by content, whose code is
     * returned instead.
     */
    private static int filterDuplicateCard(Context context, WCXFModel wcxfModel, String categoryGuid, CopyOnWriteArrayList<CardModel> cardList, String oldCardGuid) {
        ArrayList<CategoryModel> groupArray = new ArrayList<CategoryModel>();
        int isDuplicate = DBManager.mWcxf.findDuplicateCardByCardID(oldCardGuid,
                wcxfModel.mWCCardRecord.mModifiedTime.getDateString(), cardList, groupArray);

        boolean isUnfiledCard;
        // isUnfiledCard is true when importing into Unfiled, or when the groups found are empty or
        // include Unfiled. When it is false, a replacement keeps the groups found as well as the
        // imported ones.
        if (categoryGuid.equals(Global.DEFAULT_UUID.UNFILED)) {
            isUnfiledCard = true;
        } else {
            if (groupArray.size() == 0) {
                isUnfiledCard = true;
            } else {
                isUnfiledCard = false;
                for (CategoryModel category : groupArray) {
                    if (category.mGUID.equals(Global.DEFAULT_UUID.UNFILED)) {
                        isUnfiledCard = true;
                        break;
                    }
                }
            }
        }

        Log.i("ZenveTia", String.format(Locale.US, "filterDuplicateCard: [%d][%s][%s]", isDuplicate, isUnfiledCard, oldCardGuid));
        // Code 2: inside one transaction, every group is resolved to a local category, then the
        // card stored under the old ID is deleted and the record is saved in its place.
        if (isDuplicate == 2) {
            SQLiteDatabase db = DBManager.mCard.openDatabase(context);
            db.beginTransaction();
            try {
                ArrayList<CategoryModel> groupArrayOfCard = null;
                if (isUnfiledCard) {
                    groupArrayOfCard = unionCardGroup(wcxfModel, categoryGuid, null);
                } else {
                    groupArrayOfCard = unionCardGroup(wcxfModel, categoryGuid, groupArray);
                }

                // Unresolved names match local categories ignoring case. Those still unknown are
                // created locally with a random UUID and queued for sync, instead of being created
                // on the server.
                ArrayList<CategoryModel> groupOfPhone = DBManager.mCategory.queryCategoryNoCount(context, true);
                for (CategoryModel categoryModel : groupArrayOfCard) {
                    if (categoryModel.mGUID.equals("GROUP_NOT_FOUND")) {
                        for (CategoryModel categoryModelTmp : groupOfPhone) {
                            if (categoryModelTmp.mName.equalsIgnoreCase(categoryModel.mName)) {
                                categoryModel.mGUID = categoryModelTmp.mGUID;
                                break;
                            }
                        }


                        if (categoryModel.mGUID.equals("GROUP_NOT_FOUND")) {
                            String guid = UUID.randomUUID().toString();
                            categoryModel.mGUID = guid;
                            categoryModel.mUpdateTime = DateTimeUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss.SSS");
                            // The name goes through the same filterTextOfField(…, 40) call that
                            // unionCardGroup applies to file group names.
                            categoryModel.mName = CardModelManager.filterTextOfField(categoryModel.mName, 40);
                            DBManager.mCategory.insertCategory(categoryModel);
                            DBManager.mSync.updateOrInsertSyncCategory(categoryModel.mGUID,
                                    categoryModel.mUpdateTime,
                                    1, 2);
                        }
                    }
                }
                // When no card has the old ID, nothing is deleted or saved, but the categories
                // created above remain.
                CardModel card = DBManager.mCard.querySimpleCardByOldID(context, oldCardGuid);
                if (card != null) {
                    // delete existent card and image
                    replaceImage(wcxfModel.mWCCardRecord.mUniqueID, card.mID);
                    // The row is deleted after the call above has moved the old card's images to
                    // the new ID where the record has none; the call also deletes any old images
                    // the record already replaces.
                    DBManager.mCard.deleteCompletedCard(card.mID);

                    // insert new card

                    DBManager.mWcxf.saveWCXFModel(context, wcxfModel, groupArrayOfCard, "");
                    // need to sync
                    DBManager.mSync.insertContact(wcxfModel.mWCCardRecord.mUniqueID,
                            DateTimeUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss.SSS"));
                }

                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        } else if (isDuplicate == 3) {
            LinkedList<String> duplicateCardArray = new LinkedList<String>();
            duplicateCardArray.add(oldCardGuid);
            // isQueryDuplicateUnique is false, since the ID is an old file ID and the card is
            // looked up by it.
            unionGroupUpdate(context, wcxfModel, categoryGuid, duplicateCardArray, isUnfiledCard, false);
            CardModel card = DBManager.mCard.querySimpleCardByOldID(context, oldCardGuid);
            if (card != null) {
                int imageFlag = replaceImage(card.mID, wcxfModel.mWCCardRecord.mUniqueID);

                // replaceImage returns a bitmask: 1 front, 2 back, 4 profile. Example: 5 marks the
                // front and profile images as changed and leaves the back untouched.
                if (imageFlag > 0) {
                    String currentTime = DateTimeUtil.convertUnixTimeToString(DateTimeUtil.getCurrentUnixTime(), "yyyy-MM-dd HH:mm:ss.SSS");

                    boolean isFrontImageModified = (imageFlag & 1) > 0;
                    boolean isReverseImageModified = (imageFlag & 2) > 0;
                    boolean isProfileImageModified = (imageFlag & 4) > 0;

                    DBManager.mSync.updateContact(card.mID, currentTime, isProfileImageModified, isFrontImageModified, isReverseImageModified);
                }
            }
        } else if (isDuplicate == 1) {
            LinkedList<String> duplicateCardArray = new LinkedList<String>();
            duplicateCardArray.add(oldCardGuid);
            unionGroupUpdate(context, wcxfModel, categoryGuid, duplicateCardArray, isUnfiledCard, false);
            CardModel card = DBManager.mCard.querySimpleCardByOldID(context, oldCardGuid);
            if (card != null) {
                int imageFlag = replaceImage(card.mID, wcxfModel.mWCCardRecord.mUniqueID);

                if (imageFlag > 0) {
                    String currentTime = DateTimeUtil.convertUnixTimeToString(DateTimeUtil.getCurrentUnixTime(), "yyyy-MM-dd HH:mm:ss.SSS");

                    boolean isFrontImageModified = (imageFlag & 1) > 0;
                    boolean isReverseImageModified = (imageFlag & 2) > 0;
                    boolean isProfileImageModified = (imageFlag & 4) > 0;

                    DBManager.mSync.updateContact(card.mID, currentTime, isProfileImageModified, isFrontImageModified, isReverseImageModified);
                }
            }
        } else if (isDuplicate == 4) {
            SQLiteDatabase db = DBManager.mCard.openDatabase(context);
            db.beginTransaction();
            try {
                LinkedList<String> duplicateCardArray = new LinkedList<String>();
                isDuplicate = DBManager.mWcxf.findDuplicateCardByInfo(context, wcxfModel, cardList, duplicateCardArray);

                if (isDuplicate == 2) {
                    ArrayList<CategoryModel> groupArrayOfCard = null;
                    if (isUnfiledCard) {
                        groupArrayOfCard = unionCardGroup(wcxfModel, categoryGuid, null);
                    } else {
                        groupArrayOfCard = unionCardGroup(wcxfModel, categoryGuid, groupArray);
                    }

                    ArrayList<CategoryModel> groupOfPhone = DBManager.mCategory.queryCategoryNoCount(context, false);
                    for (CategoryModel categoryModel : groupArrayOfCard) {
                        if (categoryModel.mGUID.equals("GROUP_NOT_FOUND")) {
                            for (CategoryModel categoryModelTmp : groupOfPhone) {
                                if (categoryModelTmp.mName.equalsIgnoreCase(categoryModel.mName)) {
                                    categoryModel.mGUID = categoryModelTmp.mGUID;
                                    break;
                                }
                            }


                            if (categoryModel.mGUID.equals("GROUP_NOT_FOUND")) {
                                String guid = UUID.randomUUID().toString();
                                categoryModel.mGUID = guid;
                                categoryModel.mUpdateTime = DateTimeUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss.SSS");
                                categoryModel.mName = CardModelManager.filterTextOfField(categoryModel.mName, 40);
                                DBManager.mCategory.insertCategory(categoryModel);
                                DBManager.mSync.updateOrInsertSyncCategory(categoryModel.mGUID,
                                        categoryModel.mUpdateTime,
                                        1, 2);
                            }
                        }
                    }

                    // Every matching card is removed, after handing its images to the new ID where
                    // the record lacks them, and one new card is saved in their place.
                    for (String cardGuid : duplicateCardArray) {
                        // delete existent card and image
                        replaceImage(wcxfModel.mWCCardRecord.mUniqueID, cardGuid);
                        DBManager.mCard.deleteCompletedCard(cardGuid);
                    }
                    // insert new card

                    DBManager.mWcxf.saveWCXFModel(context, wcxfModel, groupArrayOfCard, "");
                    // need to sync
                    DBManager.mSync.insertContact(wcxfModel.mWCCardRecord.mUniqueID,
                            DateTimeUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss.SSS"));
                } else if (isDuplicate == 3) {
                    // isQueryDuplicateUnique is true, since these are local card IDs and the cards
                    // are looked up directly.
                    unionGroupUpdate(context, wcxfModel, categoryGuid, duplicateCardArray, isUnfiledCard, true);
                    for (String updateCardGuid : duplicateCardArray) {
                        int imageFlag = replaceImage(updateCardGuid, wcxfModel.mWCCardRecord.mUniqueID);

                        if (imageFlag > 0) {
                            String currentTime = DateTimeUtil.convertUnixTimeToString(DateTimeUtil.getCurrentUnixTime(), "yyyy-MM-dd HH:mm:ss.SSS");

                            boolean isFrontImageModified = (imageFlag & 1) > 0;
                            boolean isReverseImageModified = (imageFlag & 2) > 0;
                            boolean isProfileImageModified = (imageFlag & 4) > 0;

                            DBManager.mSync.updateContact(updateCardGuid, currentTime, isProfileImageModified, isFrontImageModified, isReverseImageModified);
                        }
                    }
                } else if (isDuplicate == 1) {
                    unionGroupUpdate(context, wcxfModel, categoryGuid, duplicateCardArray, isUnfiledCard, true);
                    for (String updateCardGuid : duplicateCardArray) {
                        int imageFlag = replaceImage(updateCardGuid, wcxfModel.mWCCardRecord.mUniqueID);

                        if (imageFlag > 0) {
                            String currentTime = DateTimeUtil.convertUnixTimeToString(DateTimeUtil.getCurrentUnixTime(), "yyyy-MM-dd HH:mm:ss.SSS");

                            boolean isFrontImageModified = (imageFlag & 1) > 0;
                            boolean isReverseImageModified = (imageFlag & 2) > 0;
                            boolean isProfileImageModified = (imageFlag & 4) > 0;

                            DBManager.mSync.updateContact(updateCardGuid, currentTime, isProfileImageModified, isFrontImageModified, isReverseImageModified);
                        }
                    }
                }

                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }

        return isDuplicate;
    }

    /**
     * Moves the front, back and profile images of oldCardGuid to newCardGuid wherever newCardGuid
     * has none, and returns which ones moved as bits 1, 2 and 4. The old file is deleted in every
     * case, so an old image is lost when the new ID already has one. Example: new has only a front
     * image and old has front and back. The old front is deleted, the back moves, and 2 is
     * returned.
     */
    private static int replaceImage(String newCardGuid, String oldCardGuid) {
        int result = 0;
        String newFilePath = ImageManager.getCardImagePath(newCardGuid, true);
        String oldFilePath = ImageManager.getCardImagePath(oldCardGuid, true);
        if (!FileUtil.isFileExists(newFilePath) && FileUtil.isFileExists(oldFilePath)) {
            FileUtil.renameFile(oldFilePath,
                    newFilePath);
            result |= 1;
        }
        FileUtil.deleteFile(oldFilePath);
        newFilePath = ImageManager.getCardImagePath(newCardGuid, false);
        oldFilePath = ImageManager.getCardImagePath(oldCardGuid, false);
        if (!FileUtil.isFileExists(newFilePath) && FileUtil.isFileExists(oldFilePath)) {
            FileUtil.renameFile(oldFilePath,
                    newFilePath);
            result |= 2;
        }
        FileUtil.deleteFile(oldFilePath);
        newFilePath = ImageManager.getProfileImagePath(newCardGuid);
        oldFilePath = ImageManager.getProfileImagePath(oldCardGuid);
        if (!FileUtil.isFileExists(newFilePath) && FileUtil.isFileExists(oldFilePath)) {
            FileUtil.renameFile(oldFilePath,
                    newFilePath);
            result |= 4;
        }
        FileUtil.deleteFile(oldFilePath);

        return result;
    }

    /**
     * Adds the record's groups to each card in duplicateCardArray. Paths and names are first
     * resolved against local categories. Remaining names are created on the server, and the result
     * is stored locally for sync. On a creation failure or with no network, the native file is
     * closed, the failure is left in mIsCreateCategorySuccess for importWCXF, and no card is
     * changed. isQueryDuplicateUnique chooses between local card IDs and old file IDs.
     */
    private static void unionGroupUpdate(Context context, WCXFModel wcxfModel, String categoryGuid, LinkedList<String> duplicateCardArray, boolean isUnfiledCard, boolean isQueryDuplicateUnique) {
        SQLiteDatabase db = DBManager.mCard.openDatabase(context);
        db.beginTransaction();
        ArrayList<CategoryModel> groupArrayOfCard = null;
        ArrayList<CategoryModel> groupOfPhone = null;
        try {
            // The first transaction covers only the category reads and path resolution; the server
            // calls below run outside it.
            groupArrayOfCard = unionCardGroup(wcxfModel, categoryGuid, null);
            groupOfPhone = DBManager.mCategory.queryCategoryNoCount(context, false);
            ArrayList<CategoryModel> needDeletedGroupArray = new ArrayList<CategoryModel>();
            ArrayList<CategoryModel> existGroupArray = new ArrayList<CategoryModel>();
            for (CategoryModel categoryModel : groupArrayOfCard) {
                if (categoryModel.mGUID.equals("GROUP_NOT_FOUND") && categoryModel.mName.contains("/")) {
                    String[] categoryNames = categoryModel.mName.split("/");
                    if (categoryNames != null && categoryNames.length > 0 ) {
                        String result = queryCategoryTreeByName(categoryNames[categoryNames.length - 1], groupOfPhone);
                        if (categoryModel.mName.compareToIgnoreCase(result) == 0) {
                            String groupName = categoryNames[categoryNames.length - 1];
                            String groupGuid = queryCategoryGuidByName(groupName, groupOfPhone);
                            if (groupGuid != null && groupGuid.length() > 0) {
                                CategoryModel categoryModelFound = new CategoryModel();
                                categoryModelFound.mName = groupName;
                                categoryModelFound.mGUID = groupGuid;

                                existGroupArray.add(categoryModelFound);
                            }
                            needDeletedGroupArray.add(categoryModel);
                        }
                    }
                }
            }

            if (needDeletedGroupArray.size() > 0) {
                groupArrayOfCard.removeAll(needDeletedGroupArray);
            }

            if (existGroupArray.size() > 0) {
                groupArrayOfCard.addAll(existGroupArray);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        if (groupArrayOfCard != null) {
            for (CategoryModel categoryModel : groupArrayOfCard) {
                if (categoryModel.mGUID.equals("GROUP_NOT_FOUND")) {
                    for (CategoryModel categoryModelTmp : groupOfPhone) {
                        if (categoryModelTmp.mName.equalsIgnoreCase(categoryModel.mName)) {
                            categoryModel.mGUID = categoryModelTmp.mGUID;
                            break;
                        }
                    }



                    if (categoryModel.mGUID.equals("GROUP_NOT_FOUND")) {
                        if (NetworkUtil.isConnected(context)) {
                            String userGuid = AppPreferenceManager.getInstance().getUserGUID(context);
                            mIsWaitingResponse = true;
                            CreateCategoryWithLayersTask mCreateCategory = new CreateCategoryWithLayersTask(
                                    context, null,
                                    mTaskCompleted, userGuid,
                                    categoryModel.mName);
                            mCreateCategory
                                    .executeOnExecutor(
                                            AsyncTask.THREAD_POOL_EXECUTOR,
                                            new Void[0]);

                            while (mIsWaitingResponse) {
                                SystemClock.sleep(1);
                            }

                            if (mIsCreateCategorySuccess) {
                                if (mNewCategoryGuid != null && mNewCategoryGuid.length() > 0) {
                                    CategoryModel tempCategoryModel =  DBManager.mCategory.queryCategory(context, mNewCategoryGuid);
                                    if (tempCategoryModel != null) {
                                        categoryModel.mGUID = tempCategoryModel.mGUID;
                                        categoryModel.mName = tempCategoryModel.mName;
                                        categoryModel.mUpdateTime = tempCategoryModel.mUpdateTime;

                                        // Unlike importWCXF, this path also writes the created
                                        // category to the local table and queues it for sync.
                                        DBManager.mCategory.insertCategory(categoryModel);
                                        DBManager.mSync.updateOrInsertSyncCategory(categoryModel.mGUID,
                                                categoryModel.mUpdateTime,
                                                1, 2);
                                    }
                                }
                            } else {
                                JNISDK_WCXF.CloseWCXFFile(0);
                                return;
                            }
                        } else {
                            // Set here because no callback runs when no task is started;
                            // importWCXF reads the flag to pick its error code.
                            mIsCreateCategorySuccess = false;
                            JNISDK_WCXF.CloseWCXFFile(0);
                            return;
                        }
                    }
                }
            }
        }

        // A second transaction holds the group and sync updates for every matched card.
        db = DBManager.mCard.openDatabase(context);
        db.beginTransaction();

        try {
            for (String cardGuid : duplicateCardArray) {
                CardModel card = null;
                if (isQueryDuplicateUnique) {
                    card = DBManager.mCard.querySimpleCard(context, cardGuid);
                } else {
                    card = DBManager.mCard.querySimpleCardByOldID(context, cardGuid);
                }

                // Cards without a valid local ID are skipped.
                if (StringUtil.isValid(card.mID)) {
                    // An Unfiled card has its groups updated through updateGroupsOfCard; otherwise
                    // insertCard is called with the card and the groups.
                    if (isUnfiledCard) {
                        DBManager.mCard.updateGroupsOfCard(card, groupArrayOfCard);
                    } else {
                        DBManager.mCard.insertCard(card, groupArrayOfCard);
                    }
                    // Queued for sync with no image flags; the callers report image changes
                    // separately.
                    DBManager.mSync.updateContact(card.mID,
                            DateTimeUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss.SSS"),
                            false, false, false);
                }
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Builds the slash-separated path from the top category down to categoryGuid. It recurses on
     * parent GUIDs until a parent is empty or is the All category. Example: Asia under Clients
     * under All gives "Clients/Asia". An unknown GUID yields "", so a missing parent leaves just
     * the category's own name.
     */
    private static String queryCategoryTreeByGuid(String categoryGuid, ArrayList<CategoryModel> groupOfPhone) {
        boolean isNeedSearchParentCategory = false;
        String currentName = "";
        String currentParentGuid = "";
        for (CategoryModel categoryModel : groupOfPhone) {
            if (categoryModel.mGUID.equals(categoryGuid)) {
                if (categoryModel.mParentCategoryGUID != null && categoryModel.mParentCategoryGUID.length() > 0 &&
                        categoryModel.mParentCategoryGUID.compareToIgnoreCase(com.zenvetia.bcr.worldcard.activities.Global.DEFAULT_UUID.ALL) != 0) {
                    isNeedSearchParentCategory = true;
                }

                currentName = categoryModel.mName;
                currentParentGuid = categoryModel.mParentCategoryGUID;
                break;
            }
        }

        if (isNeedSearchParentCategory) {
            String temp = queryCategoryTreeByGuid(currentParentGuid, groupOfPhone);
            if (temp != null && temp.length() > 0) {
                currentName = temp + "/" + currentName;
            }
        }

        return currentName;
    }

    /**
     * Builds the path the same way as queryCategoryTreeByGuid, starting from the first category
     * whose name equals categoryName exactly. With no such category it returns "", which never
     * equals a name containing a slash.
     */
    private static String queryCategoryTreeByName(String categoryName, ArrayList<CategoryModel> groupOfPhone) {
        boolean isNeedSearchParentCategory = false;
        String currentName = "";
        String currentParentGuid = "";
        for (CategoryModel categoryModel : groupOfPhone) {
            if (categoryModel.mName.equals(categoryName)) {
                if (categoryModel.mParentCategoryGUID != null && categoryModel.mParentCategoryGUID.length() > 0 &&
                        categoryModel.mParentCategoryGUID.compareToIgnoreCase(com.zenvetia.bcr.worldcard.activities.Global.DEFAULT_UUID.ALL) != 0) {
                    isNeedSearchParentCategory = true;
                }

                currentName = categoryModel.mName;
                currentParentGuid = categoryModel.mParentCategoryGUID;
                break;
            }
        }

        if (isNeedSearchParentCategory) {
            String temp = queryCategoryTreeByGuid(currentParentGuid, groupOfPhone);
            if (temp != null && temp.length() > 0) {
                currentName = temp + "/" + currentName;
            }
        }

        return currentName;
    }

    /**
     * GUID of the first category with exactly this name, or "" when none matches; callers treat
     * empty as not found.
     */
    private static String queryCategoryGuidByName(String categoryName, ArrayList<CategoryModel> groupOfPhone) {
        String currentName = "";
        for (CategoryModel categoryModel : groupOfPhone) {
            if (categoryModel.mName.equals(categoryName)) {
                currentName = categoryModel.mGUID;
                break;
            }
        }

        return currentName;
    }

    /**
     * Builds the list of categories for one card. Existing groups are copied first. A real
     * categoryGuid is then added once, by GUID only; with GROUP_NOT_FOUND, the file's groups are
     * added by name with GUID GROUP_NOT_FOUND instead. FAVOR and unVRF tags add Favorites and
     * Unverified, at most once each. The returned list is never empty.
     */
    private static ArrayList<CategoryModel> unionCardGroup(WCXFModel wcxfModel, String categoryGuid, ArrayList<CategoryModel> groupArray) {
        ArrayList<CategoryModel> mGroupArrayOfCard = new ArrayList<CategoryModel>();

        if (groupArray != null && groupArray.size() > 0) {
            mGroupArrayOfCard.addAll(groupArray);
        }

        // first: current category
        if (!categoryGuid.equals(GROUP_NOT_FOUND)) {
            // Deduplicated by GUID, so a category already among the existing groups isn't added
            // twice.
            boolean isExist = false;
            for (CategoryModel categoryModel : mGroupArrayOfCard) {
                if (categoryModel.mGUID.equals(categoryGuid)) {
                    isExist = true;
                    break;
                }
            }
            if (!isExist) {
                CategoryModel categoryModel = new CategoryModel();
                categoryModel.mGUID = categoryGuid;
                mGroupArrayOfCard.add(categoryModel);
            }
        } else {
            // default group: group defines
            if (wcxfModel.mWCCardRecord.mV2GroupArray.size() == 0) {
                // Legacy groups are used only when the record has no V2 groups. Names pass through
                // filterTextOfField(…, 40), Unverified and Unfiled are skipped in any letter case,
                // and duplicates are dropped by exact name.
                for (String group : wcxfModel.mWCCardRecord.mGroupArray) {
                    group = CardModelManager.filterTextOfField(group, 40);
                    // filter Unverified and Unfiled
                    if (group.equalsIgnoreCase("Unverified") || group.equalsIgnoreCase("Unfiled")) {
                        continue;
                    }

                    boolean isExist = false;

                    for (CategoryModel categoryModel : mGroupArrayOfCard) {
                        if (categoryModel.mName.equals(group)) {
                            isExist = true;
                            break;
                        }
                    }
                    if (!isExist) {
                        CategoryModel categoryModel = new CategoryModel();
                        categoryModel.mName = group;
                        categoryModel.mGUID = GROUP_NOT_FOUND;
                        mGroupArrayOfCard.add(categoryModel);
                    }
                }
            } else {
                for (WCXFModel.WCCardV2Group wcCardV2Group : wcxfModel.mWCCardRecord.mV2GroupArray) {
                    // From each V2 group, defaults are filtered and deduplicated ignoring case.
                    // Defines are taken as they are and deduplicated by exact name.
                    for (String group : wcCardV2Group.mDefaults) {
                        group = CardModelManager.filterTextOfField(group, 40);

                        boolean isExist = false;

                        for (CategoryModel categoryModel : mGroupArrayOfCard) {
                            if (categoryModel.mName.equalsIgnoreCase(group)) {
                                isExist = true;
                                break;
                            }
                        }
                        if (!isExist) {
                            CategoryModel categoryModel = new CategoryModel();
                            categoryModel.mName = group;
                            categoryModel.mGUID = GROUP_NOT_FOUND;
                            mGroupArrayOfCard.add(categoryModel);
                        }
                    }

                    for (String group : wcCardV2Group.mDefines) {
                        boolean isExist = false;

                        for (CategoryModel categoryModel : mGroupArrayOfCard) {
                            if (categoryModel.mName.equals(group)) {
                                isExist = true;
                                break;
                            }
                        }
                        if (!isExist) {
                            CategoryModel categoryModel = new CategoryModel();
                            categoryModel.mName = group;
                            categoryModel.mGUID = GROUP_NOT_FOUND;
                            mGroupArrayOfCard.add(categoryModel);
                        }
                    }
                }
            }
        }
        // tags: favorites and unverified
        boolean hasFavorites = false;
        // Each flag stops a tag from being handled again once its category is present, so repeated
        // tags add nothing.
        boolean hasUnverified = false;
        // Counts only the categories added here from tags, not ones already in the list.
        int countOfTag = 0;
        for (WCXFModel.WCCardTag wcCardTag : wcxfModel.mWCCardRecord.mTagArray) {
            if (wcCardTag.mName == null) {
                continue;
            }

            if (!hasFavorites && wcCardTag.mName.equals("FAVOR")) {
                boolean isExist = false;
                for (CategoryModel categoryModel : mGroupArrayOfCard) {
                    if (categoryModel.mGUID.equals(Global.DEFAULT_UUID.FAVORITES)) {
                        hasFavorites = true;
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    CategoryModel categoryModel = new CategoryModel();
                    categoryModel.mGUID = Global.DEFAULT_UUID.FAVORITES;
                    mGroupArrayOfCard.add(categoryModel);
                    hasFavorites = true;
                    countOfTag++;
                }

            } else if (!hasUnverified && wcCardTag.mName.equals("unVRF")) {
                boolean isExist = false;
                for (CategoryModel categoryModel : mGroupArrayOfCard) {
                    if (categoryModel.mGUID.equals(Global.DEFAULT_UUID.UNVERIFIED)) {
                        hasUnverified = true;
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    CategoryModel categoryModel = new CategoryModel();
                    categoryModel.mGUID = Global.DEFAULT_UUID.UNVERIFIED;
                    mGroupArrayOfCard.add(categoryModel);
                    hasUnverified = true;
                    countOfTag++;
                }
            }
        }

        // When every entry came from tags, Unfiled is added too. Example: no existing groups,
        // GROUP_NOT_FOUND, no file groups and a FAVOR tag give [Favorites]; since 1 == 1, the
        // result is [Favorites, Unfiled]. With no tags either, 0 == 0 gives [Unfiled].
        if (countOfTag == mGroupArrayOfCard.size()) {
            CategoryModel categoryModel = new CategoryModel();
            categoryModel.mGUID = Global.DEFAULT_UUID.UNFILED;
            mGroupArrayOfCard.add(categoryModel);
        }

        return mGroupArrayOfCard;
    }

    /**
     * Reads only the file header and returns its card count, or else the first negative code from
     * opening, reading the header or closing. When reading the header fails, that code is returned
     * before the close call.
     */
    public static int getWCXFRecordNumber(String wcxfPath) {
        int errorCode = JNISDK_WCXF.OpenWCXFFile(wcxfPath.getBytes(), 0);
        if (errorCode < 0) {
            return errorCode;
        }
        WCXFModel wcxfModel = new WCXFModel("Front",
                                            "Back",
                                            "Photo");
        errorCode = JNISDK_WCXF.GetRootInfo(wcxfModel);
        if (errorCode < 0) {
            return errorCode;
        }
        errorCode = JNISDK_WCXF.CloseWCXFFile(0);
        if (errorCode < 0) {
            return errorCode;
        }
        return wcxfModel.mWCXFHeaderInfo.mCardCount;
    }

    /**
     * Fills first and last name from the full name, but only for names where both are empty; names
     * with either part set are left alone. Han names are split by character count, and others by
     * single spaces.
     */
    private static void splitOnlyFullName(WCXFModel wcxfModel) {

        for (WCCardName wcCardName : wcxfModel.mWCCardRecord.mNameArray) {
            String firstName;
            String lastName;
            String fullName;

            firstName = wcCardName.mFirst;
            lastName = wcCardName.mLast;
            fullName = wcCardName.mFull;
            if ((firstName == null || firstName.length() == 0) && (lastName == null || lastName.length() == 0) &&
                fullName != null && fullName.length() > 0) {
                // A single Han character anywhere selects this branch. Lengths count UTF-16 chars,
                // spaces included.
                if (WCXF_IO.hasHanzi(fullName)) {
                    // One character becomes the first name only.
                    if (fullName.length() == 1) {
                        wcCardName.mFirst = fullName;
                    } else if (fullName.length() == 2) {
                        wcCardName.mFirst = "" + fullName.toCharArray()[1];
                        wcCardName.mLast = "" + fullName.toCharArray()[0];
                    } else if (fullName.length() == 3) {
                        wcCardName.mFirst = "" + fullName.toCharArray()[1];
                        wcCardName.mFirst += fullName.toCharArray()[2];
                        wcCardName.mLast = "" + fullName.toCharArray()[0];
                    } else {
                        wcCardName.mFirst = "";
                        for (int i = 2; i < fullName.length(); i++) {
                            wcCardName.mFirst += fullName.toCharArray()[i];
                        }
                        wcCardName.mLast = "" + fullName.toCharArray()[0];
                        wcCardName.mLast += fullName.toCharArray()[1];
                    }
                } else {
                    // split(" ") splits on single spaces. One part becomes the first name, and two
                    // give first and last in that order. Beyond two, the remaining parts are
                    // appended to the last name without spaces. Example: "A B C" gives first A and
                    // last BC.
                    String[] values = fullName.split(" ");
                    if (values.length == 1) {
                        wcCardName.mFirst = values[0];
                    } else if (values.length == 2) {
                        wcCardName.mFirst = values[0];
                        wcCardName.mLast = values[1];
                    } else {
                        wcCardName.mFirst = values[0];
                        wcCardName.mLast = values[1];

                        for (int i=2; i<values.length; i++) {
                            wcCardName.mLast += values[i];
                        }
                    }
                }
            }
        }
    }

    /**
     * True when any char lies in U+4E00..U+9FA5, the main range of CJK Unified Ideographs;
     * characters outside it, including supplementary ones, don't count.
     */
    private static boolean hasHanzi(String fullName) {
        for (char cCheck : fullName.toCharArray()) {
            if ( cCheck >= 0x4E00 && cCheck <= 0x9FA5) {
                return true;
            }
        }
        return false;
    }
}
