/*
 * Runs the business-card editor. onCreate either builds a new static CardModel mCard from
 * recognition results passed in the intent or saved state, or loads an existing card from the
 * database, depending on the edit mode. It then attaches a CardEditorFragment that shows and edits
 * that same shared mCard and the public edit flags. Back presses go through finishAsking, which
 * uses the new-card, contents-edited and image-edited flags plus an emptiness check to delete,
 * discard, broadcast or save. Saving runs SaveCardTask for local storage, or UploadInsertTask,
 * which checks a secretary account and category over REST, uploads images and creates the contact
 * remotely. onActivityResult merges camera, crop, note, category and file-picker results back into
 * mCard and the flags.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zenvetia.bcr.worldcard.exchange.Contact_IO;
import com.zenvetia.bcr.worldcard.interfaces.cardeditor.CardEditorFragment;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.GroupManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.RestManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.managers.database.Batch;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.Sync;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.category.CategoryModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.LogUtil;
import com.zenvetia.bcr.worldcard.utilities.ParserUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.bcr.worldcard.utilities.SyncUtil;
import com.zenvetia.camera.Camera;
import com.zenvetia.camera.CameraPref;
import com.zenvetia.fileexplorer.FEResult;
import com.zenvetia.imageprocess.ImageProcessMain;
import com.zenvetia.imageprocess.ImageProcessPref;
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.models.AccountInfoLess;
import com.zenvetia.retrofit.models.CategoryInfoMultiLayer;
import com.zenvetia.retrofit.models.ContactCreationWithImageVo;
import com.zenvetia.retrofit.results.AccountInfoLessListResponseResult;
import com.zenvetia.retrofit.results.MessageResponseResult;
import com.zenvetia.retrofit.results.MultiLayerCategoryInfoListResponseResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * mCard, mIsFavorites and mFileExplorerResultType are static, so the fragment and other classes
 * can reach them, and they outlive a single instance of this activity. onCreate assigns a fresh
 * mCard only in the new-contact, export and general paths. The vCard and re-recognize modes work
 * on whatever mCard already holds when the activity starts.
 */
public class CardEditorActivity extends FragmentActivity {
    // For Instant State
    private String mCardID;
    /**
     * Holds one of the CARD_EDIT_MODE values and defaults to GENERAL. onCreate uses it to choose
     * between building a new card and loading a stored one, and it is passed to the fragment.
     * After saving, SaveCardTask opens the note screen only when it is NEW_CONTACT.
     */
    private int mEditMode = 0;
    /**
     * Each PARSER_PARAM carries the recognition output in mResult and the language in mRecogLang
     * for one side of the card. The front and rear params are kept across recreation so a new card
     * can be parsed again from the same output.
     */
    private ParserUtil.PARSER_PARAM mParserParamFront;
    private ParserUtil.PARSER_PARAM mParserParamRear;

    /**
     * These flags are public so the fragment can set them while the user edits. finishAsking reads
     * them together with mIsNewCard to decide whether to ask about saving. onActivityResult and
     * ChangeImageTask set them as results come in.
     */
    public boolean	mIsContentsEdited;
    public boolean	mIsImageEdited;
    /**
     * Set to true only for the three new-card modes on a fresh launch and false for the others.
     * This class never reads it; it is restored from saved state alongside the other flags.
     */
    public boolean 	mToFocusFirstNameIfNull;
    /**
     * Index 0 is the front raw image width and index 1 the rear. It defaults to {-1, -1}. The
     * intent extra can replace it with null or a shorter array, so each parse checks the length
     * and passes -1 when the needed entry is missing.
     */
    public int[] 	mRawImageWidthArray;

    /**
     * Static, so it is set before the file explorer returns. ChangeImageTask uses it to decide
     * whether the picked file becomes the profile, front or rear image. That task may change
     * REAR_IMAGE to FRONT_IMAGE when the card has no front image yet.
     */
    public static int mFileExplorerResultType;
    /**
     * True only for the three new-card modes. It chooses insert over update in SaveCardTask and
     * changes every branch of finishAsking and the discard cleanup.
     */
    private boolean mIsNewCard;
    private CardEditorFragment mCardEditorFragment;
    /**
     * finishSaving sets this to true before starting a save task, and SaveCardTask clears it when
     * it finishes. While it is true, onKeyDown does not call finishAsking again. The save started
     * from finishAsking's own dialog does not set it.
     */
    private boolean mIsSaving = false;
    /**
     * SaveCardTask makes the card's group list match this flag: it adds the favourites group when
     * the flag is true and removes it when the flag is false. It is reset to false on every
     * onCreate.
     */
    public static boolean mIsFavorites;
    /**
     * Starts empty. The image-process result and ChangeImageTask set it to the temp image path.
     * Any result that is not RESULT_OK, for any request, deletes the file it last named.
     */
    private String mTempImagePath = "";
    public static final String TEMP_IMAGE_NAME = "temp_image";

    /**
     * Shared card being edited. The fragment, the async tasks and the result handlers all read and
     * change this single object, so it must be set before any of them run.
     */
    public static CardModel mCard;

    // For Intent
    public static final int REQUEST_CODE_EDITOR     = 9002;
    /**
     * Intent extra keys read in onCreate on a fresh launch; keys that are missing fall back to the
     * defaults set just before they are read.
     */
    public static final String INTENT_ID_CARD_ID            = "card_id";
    public static final String INTENT_ID_NEW_MODE           = "new_mode";
    public static final String INTENT_ID_SECRETARY          = "secretary";
    public static final String INTENT_ID_PARSER_PARAM_FRONT = "parser_param_front";
    public static final String INTENT_ID_PARSER_PARAM_REAR  = "parser_param_rear";
    public static final String INTENT_ID_RAW_IMAGE_WIDTH  = "raw_image_width";
    public static final String INTENT_ID_E_SIGNATURE_STRING = "e_signature_string";
    public static final String INTENT_ID_REFERENCE_SHOW_NOTE = "reference_show_note";
    /**
     * Put into the result intent, set to true, only when the user confirms deleting an emptied
     * existing card in finishAsking.
     */
    public static final String INTENT_ID_RETURN_TO_MAIN     = "return_to_main";

    /**
     * When true, saving goes through UploadInsertTask to the secretary account instead of
     * SaveCardTask, and a new card does not get the default share accounts. It is read only from
     * the launching intent and not saved in instance state.
     */
    public boolean mIsSecretary = false;
    /**
     * Set to true only on a fresh launch when the e-signature text was written into an empty note
     * list. That stops SaveCardTask from opening the note screen after saving.
     */
    private boolean mIsESignature = false;
    /**
     * Read from the intent with a default of true. When false, SaveCardTask never opens the note
     * screen after a save and shows the saved toast instead.
     */
    private boolean mIsReferenceShowNote = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cardeditor);

        // Defaults are set before the saved-state or intent branch, so any key or extra that is
        // missing keeps these values.
        mCardID             = null;
        mEditMode           = CARD_EDIT_MODE.GENERAL;
        mParserParamFront   = null;
        mParserParamRear    = null;

        mIsNewCard              = false;
        mIsContentsEdited       = false;
        mIsImageEdited          = false;
        mToFocusFirstNameIfNull = false;
        // -1 marks an unknown width; parseKernelResult receives -1 the same way when the array
        // entry is absent.
        mRawImageWidthArray     = new int[]{-1, -1};
        mIsFavorites            = false;

        // mCard itself is not saved in instance state. For new-card modes this branch builds a new
        // CardModel and parses the saved recognition params again. The edit flags restored below
        // are then overwritten by the image and emptiness check that follows.
        if (savedInstanceState != null)
        {
            // Restore State
            mCardID             = savedInstanceState.getString("mCardID", null);
            // The current value, GENERAL after the reset above, is the fallback when the key is
            // absent.
            mEditMode           = savedInstanceState.getInt("mEditMode", mEditMode);
            mParserParamFront   = (ParserUtil.PARSER_PARAM)savedInstanceState.getSerializable("mParserParamFront");
            mParserParamRear    = (ParserUtil.PARSER_PARAM)savedInstanceState.getSerializable("mParserParamRear");

            mIsNewCard              = savedInstanceState.getBoolean("mIsNewCard", mIsNewCard);
            mIsContentsEdited       = savedInstanceState.getBoolean("mIsContentsEdited", mIsContentsEdited);
            mIsImageEdited          = savedInstanceState.getBoolean("mIsImageEdited", mIsImageEdited);
            mToFocusFirstNameIfNull = savedInstanceState.getBoolean("mToFocusFirstNameIfNull", mToFocusFirstNameIfNull);
            // Restores whatever was saved, including null, so the length checks before each parse
            // still apply.
            mRawImageWidthArray     = (int[]) savedInstanceState.getSerializable("mRawImageWidthArray");

            // These three modes all count as a new card. Only NEW_CONTACT and EXPORT_CONTACT build
            // mCard here; VCARD_CONTACT keeps the existing static mCard.
            if (mEditMode == CARD_EDIT_MODE.NEW_CONTACT ||
                    mEditMode == CARD_EDIT_MODE.EXPORT_CONTACT ||
                    mEditMode == CARD_EDIT_MODE.VCARD_CONTACT)
            {
                if (mEditMode != CARD_EDIT_MODE.VCARD_CONTACT)
                {
                    // Card不存在，則創造新的CardModel
                    mCard = new CardModel();
                    // If no usable ID was supplied, an 18-character unique ID is created, and the
                    // card's images are looked up under that same ID later.
                    if (mCardID == null || mCardID.length() == 0)
                    {
                        mCardID = CardModelManager.createUniqueID(18);
                    }

                    mCard.mID           = mCardID;
                    // Creator, owner and editor all start as the signed-in user, taken from
                    // preferences. finishSaving sets the editor again just before saving.
                    mCard.mCreatorGuid  = AppPreferenceManager.getInstance().getUserGUID(this);
                    mCard.mCreatorName  = AppPreferenceManager.getInstance().getUserName(this);
                    mCard.mOwnerGuid    = mCard.mCreatorGuid;
                    mCard.mOwnerName    = mCard.mCreatorName;
                    mCard.mEditorGuid   = mCard.mCreatorGuid;
                    mCard.mEditorName   = mCard.mCreatorName;
                    // Created and recognized times share one millisecond-precision string, for
                    // example "2020-01-02 03:04:05.678".
                    mCard.mCreatedTime  = DateTimeUtil.convertUnixTimeToString(DateTimeUtil.getCurrentUnixTime(), "yyyy-MM-dd HH:mm:ss.SSS");
                    mCard.mRecognizedTime = mCard.mCreatedTime;

                    if(mParserParamFront != null)
                    {
                        // The language is stored as the decimal text of mRecogLang, so a value of
                        // 5 becomes "5".
                        mCard.mFrontRecognizedLang = String.valueOf(mParserParamFront.mRecogLang);
                    }
                    if(mParserParamRear != null)
                    {
                        mCard.mRearRecognizedLang = String.valueOf(mParserParamRear.mRecogLang);
                    }
                    // Add Group
                    CategoryModel categoryModel = new CategoryModel();
                    // When MainActivity's current group is ALL, the new card goes into UNFILED;
                    // otherwise it joins the group currently selected there.
                    if (MainActivity.mGroupID.equals(Global.DEFAULT_UUID.ALL)) {
                        categoryModel.mGUID = Global.DEFAULT_UUID.UNFILED;
                    }
                    else {
                        categoryModel.mGUID = MainActivity.mGroupID;
                    }
                    mCard.mGroups.add(categoryModel);

                    // Parse and Built CardModel
                    if (mParserParamFront != null)
                    {
                        // Parsing runs only when that side produced a non-empty result; a null or
                        // empty result leaves the card fields as they are.
                        if (mParserParamFront.mResult != null && mParserParamFront.mResult.length > 0)
                        {
                            // The front uses width slot 0. A null array or an empty one gives -1.
                            if (mRawImageWidthArray != null && mRawImageWidthArray.length >= 1) {
                                ParserUtil.parseKernelResult(this, mCard, mParserParamFront.mResult, mParserParamFront, mRawImageWidthArray[0]);
                            }
                            else {
                                ParserUtil.parseKernelResult(this, mCard, mParserParamFront.mResult, mParserParamFront, -1);
                            }
                        }
                    }

                    if (mParserParamRear != null)
                    {
                        if (mParserParamRear.mResult != null && mParserParamRear.mResult.length > 0)
                        {
                            // The rear needs slot 1, so an array with one element parses the rear
                            // with -1 even though the front width is known.
                            if (mRawImageWidthArray != null && mRawImageWidthArray.length >= 2) {
                                ParserUtil.parseKernelResult(this, mCard, mParserParamRear.mResult, mParserParamRear, mRawImageWidthArray[1]);
                            }
                            else {
                                ParserUtil.parseKernelResult(this, mCard, mParserParamRear.mResult, mParserParamRear, -1);
                            }
                        }
                    }

                    // The e-signature text becomes the first entry of list 12, the same list the
                    // note result writes into, but only when that list is still empty after
                    // parsing.
                    if(getIntent().hasExtra(INTENT_ID_E_SIGNATURE_STRING) && mCard.mNormalizedFields.get(12).size() == 0) {
                        mCard.mNormalizedFields.get(12).add(CardModelManager.createDefaultNormalizedField(12));
                        mCard.mNormalizedFields.get(12).get(0).mValue = getIntent().getStringExtra(INTENT_ID_E_SIGNATURE_STRING);
                    }
                }

                // mCard can be null here in VCARD_CONTACT mode when nothing set it earlier, and
                // then the flag update is skipped.
                if (mCard != null) {
                    // Filter Empty and Duplicate
                    CardModelManager.filterEmptyOrDuplicateFields(mCard.mNormalizedFields);

                    // The check looks only at the front image file. If it exists, both flags
                    // become true, so leaving the editor later brings up the save prompt instead
                    // of discarding silently.
                    if (FileUtil.isFileExists(ImageManager.getCardImagePath(mCard.mID, true))) {
                        // 如果有圖片
                        mIsImageEdited = true;
                        mIsContentsEdited = true;
                    }
                    else {
                        // 如果沒有圖片
                        if (!CardModelManager.isEmptyCard(mCardID, mCard.mNormalizedFields)) {
                            // 有辨識結果
                            mIsImageEdited = false;
                            // There is no front image but parsing produced content, so only the
                            // contents flag is set.
                            mIsContentsEdited = true;
                        }
                        else {
                            // 沒有資料
                            mIsImageEdited = false;
                            // No image and no content: finishAsking will treat this new card as
                            // empty and cancel without asking.
                            mIsContentsEdited = false;
                        }
                    }
                }
            }
            else if (mEditMode == CARD_EDIT_MODE.RE_RECOGNIZE_CONTACT)
            {
                // Query Card Data
                Batch.querytBatchCardField(mCard);
            }
            else
            {
                // Requery Card Data From Database
                if (!Card.queryCardExist(mCardID, Global.DEFAULT_UUID.ALL))
                {
                    // The card was removed while the editor was gone, so the activity ends before
                    // any fragment is attached.
                    Toast.makeText(this, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }

                // Query Card Data
                mCard = Card.queryCompletedCard(this, mCardID);
                // The completed card is loaded first and then the batch's stored fields are added
                // to it.
                Batch.querytBatchCardField(mCard);
            }
        }
        else
        {
            // Reset on every fresh launch; it is set again only if the e-signature text is used
            // below.
            mIsESignature = false;
            // Every extra read below keeps its default when absent; getIntArrayExtra returns null
            // for a missing width array.
            if (getIntent() != null)
            {
                mCardID             = getIntent().getStringExtra(INTENT_ID_CARD_ID);
                // With no mode extra the editor opens in GENERAL mode and loads the stored card
                // named by the card_id extra.
                mEditMode           = getIntent().getIntExtra(INTENT_ID_NEW_MODE, mEditMode);
                mParserParamFront   = (ParserUtil.PARSER_PARAM)getIntent().getSerializableExtra(INTENT_ID_PARSER_PARAM_FRONT);
                mParserParamRear    = (ParserUtil.PARSER_PARAM)getIntent().getSerializableExtra(INTENT_ID_PARSER_PARAM_REAR);
                mRawImageWidthArray = getIntent().getIntArrayExtra(INTENT_ID_RAW_IMAGE_WIDTH);
				// Defaults to true, so the note screen can follow a save unless the caller turns
				// it off.
				mIsReferenceShowNote = getIntent().getBooleanExtra(INTENT_ID_REFERENCE_SHOW_NOTE, true);
                mIsSecretary        = getIntent().getBooleanExtra(INTENT_ID_SECRETARY, false);
                Log.i("Tester20201203", "onCreate mEditMode=" + mEditMode);
                Log.d("ZenveTia", "mRawImageWidthArray = " + mRawImageWidthArray);
                if (mEditMode == CARD_EDIT_MODE.NEW_CONTACT ||
                        mEditMode == CARD_EDIT_MODE.EXPORT_CONTACT ||
                        mEditMode == CARD_EDIT_MODE.VCARD_CONTACT)
                {
                    // A fresh new card starts unedited. The image and emptiness check further down
                    // sets the flags from what recognition produced.
                    mIsNewCard              = true;
                    mIsContentsEdited       = false;
                    mIsImageEdited          = false;
                    mToFocusFirstNameIfNull = true;

                    if (mEditMode != CARD_EDIT_MODE.VCARD_CONTACT)
                    {
                        // Card不存在，則創造新的CardModel
                        mCard = new CardModel();
                        if (mCardID == null || mCardID.length() == 0)
                        {
                            mCardID = CardModelManager.createUniqueID(18);
                        }

                        mCard.mID           = mCardID;
                        mCard.mCreatorGuid  = AppPreferenceManager.getInstance().getUserGUID(this);
                        mCard.mCreatorName  = AppPreferenceManager.getInstance().getUserName(this);
                        mCard.mOwnerGuid    = mCard.mCreatorGuid;
                        mCard.mOwnerName    = mCard.mCreatorName;
                        mCard.mEditorGuid   = mCard.mCreatorGuid;
                        mCard.mEditorName   = mCard.mCreatorName;
                        mCard.mCreatedTime  = DateTimeUtil.convertUnixTimeToString(DateTimeUtil.getCurrentUnixTime(), "yyyy-MM-dd HH:mm:ss.SSS");
                        mCard.mRecognizedTime = mCard.mCreatedTime;

                        if(mParserParamFront != null)
                        {
                            mCard.mFrontRecognizedLang = String.valueOf(mParserParamFront.mRecogLang);
                        }
                        if(mParserParamRear != null)
                        {
                            mCard.mRearRecognizedLang = String.valueOf(mParserParamRear.mRecogLang);
                        }
                        // Add Group
                        CategoryModel categoryModel = new CategoryModel();
                        if (MainActivity.mGroupID.equals(Global.DEFAULT_UUID.ALL)) {
                            categoryModel.mGUID = Global.DEFAULT_UUID.UNFILED;
                        }
                        else {
                            categoryModel.mGUID = MainActivity.mGroupID;
                        }
                        mCard.mGroups.add(categoryModel);

                        // Parse and Built CardModel
                        if (mParserParamFront != null)
                        {
                            if (mParserParamFront.mResult != null && mParserParamFront.mResult.length > 0)
                            {
                                if (mRawImageWidthArray != null && mRawImageWidthArray.length >= 1) {
                                    ParserUtil.parseKernelResult(this, mCard, mParserParamFront.mResult, mParserParamFront, mRawImageWidthArray[0]);
                                }
                                else {
                                    ParserUtil.parseKernelResult(this, mCard, mParserParamFront.mResult, mParserParamFront, -1);
                                }
                            }
                        }

                        if (mParserParamRear != null)
                        {
                            if (mParserParamRear.mResult != null && mParserParamRear.mResult.length > 0)
                            {
                                if (mRawImageWidthArray != null && mRawImageWidthArray.length >= 2) {
                                    ParserUtil.parseKernelResult(this, mCard, mParserParamRear.mResult, mParserParamRear, mRawImageWidthArray[1]);
                                }
                                else {
                                    ParserUtil.parseKernelResult(this, mCard, mParserParamRear.mResult, mParserParamRear, -1);
                                }
                            }
                        }

                        if(getIntent().hasExtra(INTENT_ID_E_SIGNATURE_STRING) && mCard.mNormalizedFields.get(12).size() == 0) {
                            mCard.mNormalizedFields.get(12).add(CardModelManager.createDefaultNormalizedField(12));
                            mCard.mNormalizedFields.get(12).get(0).mValue = getIntent().getStringExtra(INTENT_ID_E_SIGNATURE_STRING);
                            mIsESignature = true;
                        }

                        // Each GUID saved in the share preference is added to the card only if it
                        // matches an account returned by queryAllOtherAccount(true). GUIDs with no
                        // match are skipped. For example, saved {A, B} against accounts [B, C]
                        // adds only B.
                        if (!mIsSecretary) {
                            // 添加背面Share設定，this card should be shared to sharing account
                            Set<String> shareAccountGuidSet = AppPreferenceManager.getInstance().getShareAccountGuid(this);
                            if (shareAccountGuidSet != null) {
                                // The set becomes an array for the outer loop. A set holds no
                                // duplicate GUIDs, so no account is added twice.
                                String[] shareAccountGuidArray = shareAccountGuidSet.toArray(new String[shareAccountGuidSet.size()]);
                                ArrayList<AccountInfoLess> allOtherAccountArray = Card.queryAllOtherAccount(true);
                                // With no other accounts known locally, nothing is shared, even
                                // when GUIDs are saved in preferences.
                                if (allOtherAccountArray != null && allOtherAccountArray.size() > 0) {
                                    for (String accountGuid : shareAccountGuidArray)
                                    {
                                        if (StringUtil.isValid(accountGuid)) {
                                            for (AccountInfoLess accountInfo : allOtherAccountArray) {
                                                if (accountInfo != null && StringUtil.isValid(accountInfo.guid)) {
                                                    if (accountGuid.equals(accountInfo.guid)) {
                                                        mCard.mBeSharedAccountList.add(accountInfo);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (mCard != null) {
                        // Filter Empty and Duplicate
                        CardModelManager.filterEmptyOrDuplicateFields(mCard.mNormalizedFields);

                        if (FileUtil.isFileExists(ImageManager.getCardImagePath(mCard.mID, true))) {
                            // 如果有圖片
                            mIsImageEdited = true;
                            mIsContentsEdited = true;
                        }
                        else {
                            // 如果沒有圖片
                            if (!CardModelManager.isEmptyCard(mCardID, mCard.mNormalizedFields)) {
                                // 有辨識結果
                                mIsImageEdited = false;
                                mIsContentsEdited = true;
                            }
                            else {
                                // 沒有資料
                                mIsImageEdited = false;
                                mIsContentsEdited = false;
                            }
                        }
                    }
                }
                else if (mEditMode == CARD_EDIT_MODE.RE_RECOGNIZE_CONTACT)
                {
                    // 重新辨識不初始化名片資料，但需要查詢Batch暫存欄位
                    mIsNewCard              = false;
                    // Re-recognition counts as edited contents, so finishAsking always reaches the
                    // save prompt for this mode.
                    mIsContentsEdited       = true;
                    mIsImageEdited          = false;
                    mToFocusFirstNameIfNull = false;

                    // Query Formatted Data
                    Batch.querytBatchCardField(mCard);
                }
                else
                {
                    // Existing-card mode, used for GENERAL, UNVERIFIED and any unknown mode value,
                    // begins with every flag false. Only edits made in the editor turn the flags
                    // on.
                    mIsNewCard              = false;
                    mIsContentsEdited       = false;
                    mIsImageEdited          = false;
                    mToFocusFirstNameIfNull = false;

                    // Requery Card Data From Database
                    if (!Card.queryCardExist(mCardID, Global.DEFAULT_UUID.ALL))
                    {
                        Toast.makeText(this, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }

                    // Query Card Data
                    mCard = Card.queryCompletedCard(this, mCardID);
                    Batch.querytBatchCardField(mCard);
                }
            }
        }

        // After recreation the fragment manager has already restored the fragment into this
        // container. Reusing it avoids adding a second fragment, and the edit mode is passed on in
        // both cases.
        mCardEditorFragment = (CardEditorFragment)getSupportFragmentManager().findFragmentById(R.id.frameLayout_CardEditorFragment);

        if (mCardEditorFragment == null)
        {
            mCardEditorFragment = CardEditorFragment.newInstance();
            mCardEditorFragment.setEditMode(mEditMode);

            // replace is used instead of add, so whatever the container holds is swapped for the
            // new fragment.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frameLayout_CardEditorFragment, mCardEditorFragment)
                    .commit();
        }
        else
        {
            mCardEditorFragment.setEditMode(mEditMode);
        }
    }

    /**
     * Only the fields restored by onCreate are saved. mIsSecretary, mIsESignature and
     * mIsReferenceShowNote are not saved, so after recreation they hold their field defaults of
     * false, false and true.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Save State
        outState.putString("mCardID", mCardID);
        outState.putInt("mEditMode", mEditMode);
        outState.putSerializable("mParserParamFront", mParserParamFront);
        outState.putSerializable("mParserParamRear", mParserParamRear);

        outState.putBoolean("mIsNewCard", mIsNewCard);
        outState.putBoolean("mIsContentsEdited", mIsContentsEdited);
        outState.putBoolean("mIsImageEdited", mIsImageEdited);
        outState.putBoolean("mToFocusFirstNameIfNull", mToFocusFirstNameIfNull);
        outState.putSerializable("mRawImageWidthArray", mRawImageWidthArray);

        super.onSaveInstanceState(outState);
    }

    /**
     * This runs only for configuration changes the activity handles itself; the image is laid out
     * again for the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Do Not re-create when config changed.
        super.onConfigurationChanged(newConfig);

        // Refresh Photo Oriented
        if (mCardEditorFragment != null)
        {
            mCardEditorFragment.refreshCardImage();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    // Buttons Event
    public void finishAsking()
    {
        // Asking or not
        boolean bIsEmptyCard = CardModelManager.isEmptyCard(mCardID, mCard.mNormalizedFields);
        // The branches are checked in order. An existing card that is now empty asks whether to
        // delete it. An unedited existing card, or an empty new card, is cancelled. An existing
        // card with only image edits broadcasts and returns OK. Anything else asks whether to
        // save. For example, a new card with recognized text has mIsNewCard true and is not empty,
        // so it reaches the save prompt.
        if (!mIsNewCard && bIsEmptyCard) // Exist Contact and Empty card
        {
            // The dialog is not cancelable, so the user must pick delete or cancel; cancel keeps
            // the editor open.
            AlertDialog deleteCardDialog = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage(R.string.Tip_AskDeleteCardOrNot)
                    .setPositiveButton(R.string.Data_Delete, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Delete Card and Contact
                            Card.deleteCompletedCard(mCard.mID);
                            // The database row, the contact sync record and every image file of
                            // the card are removed before the result is set.
                            Sync.deleteContact(mCard.mID);
                            ImageManager.deleteCardAllImage(mCard.mID);

                            Intent intent = new Intent();
                            // Restricting the result intent to this package keeps it for this app;
                            // the caller then sees RESULT_OK with the return-to-main flag.
                            intent.setPackage(getPackageName());
                            intent.putExtra(INTENT_ID_RETURN_TO_MAIN, true);
                            setResult(RESULT_OK, intent);

                            // 廣播出去更新通訊錄
                            String[] deleted_cards_id = new String[1];
                            deleted_cards_id[0] = mCard.mID;

                            Intent wct_intent = new Intent();
                            // The broadcast carries the deleted ID in a one-element array under
                            // the card_deleted key.
                            wct_intent.setAction("com.zenvetia.wct.update");
                            wct_intent.putExtra("com.zenvetia.wct.card_deleted", deleted_cards_id);
                            sendBroadcast(wct_intent);

                            finish();
                        }
                    })
                    .setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener()
                    {
                        // Cancelling keeps the editor open. It deletes the images only when the
                        // card has also vanished from the database in the meantime.
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Remove if Contact not exist
                            if (!Card.queryCardExist(mCard.mID, Global.DEFAULT_UUID.ALL)) {
                                ImageManager.deleteCardAllImage(mCard.mID);
                            }
                        }
                    })
                    .show();
        }
        else if (((!mIsNewCard && !mIsContentsEdited && !mIsImageEdited) ||  // Exist Contact and Not Edited
                (mIsNewCard && bIsEmptyCard))) // New and No Contents
        {
            // The existence check applies only to existing cards. An empty new card is cancelled
            // without touching its files.
            if (!mIsNewCard)
            {
                // Remove if Contact not exist
                if (!Card.queryCardExist(mCard.mID, Global.DEFAULT_UUID.ALL)) {
                    ImageManager.deleteCardAllImage(mCard.mID);
                    Toast.makeText(this, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
                }
            }
            setResult(RESULT_CANCELED);
            finish();
        }
        else if ((!mIsNewCard && !mIsContentsEdited && mIsImageEdited))  // Exist Contact and Edited Image Only
        {
            // Image changes were already written to the card's files and modified time when they
            // happened, so this branch only announces the change when the card still exists.
            if (Card.queryCardExist(mCard.mID, Global.DEFAULT_UUID.ALL)) {
                // 廣播出去更新通訊錄
                String[] modified_cards_id = new String[1];
                modified_cards_id[0] = mCard.mID;

                Intent wct_intent = new Intent();
                wct_intent.setPackage(getPackageName());
                wct_intent.setAction("com.zenvetia.wct.update");
                wct_intent.putExtra("com.zenvetia.wct.card_modified", modified_cards_id);
                sendBroadcast(wct_intent);
            }
            else {
                ImageManager.deleteCardAllImage(mCard.mID);
                Toast.makeText(this, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
            }

            setResult(RESULT_OK);
            finish();
        }
        else  // Edited Contents
        {
            // The dialog is cancelable, so dismissing it keeps the editor open with nothing saved
            // or discarded.
            AlertDialog deleteCardDialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setMessage(R.string.Tip_AskSaveRevisionOrNot)
                    .setPositiveButton(R.string.Data_Save, new DialogInterface.OnClickListener()
                    {

                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Check Email Regex
                            if (CardModelManager.checkEmailFieldsRegex(mCard.mNormalizedFields.get(2))) {
                                // Check Custom Field
                                if (mCardEditorFragment != null)
                                {
                                    // List 13 is validated against the fragment's custom field
                                    // definitions. If the fragment is null, pressing save does
                                    // nothing.
                                    boolean bIsCustomFieldsValid = CardModelManager.checkCustomFieldsValid(mCard.mNormalizedFields.get(13), mCardEditorFragment.mCustomFieldDtoList);
                                    if (bIsCustomFieldsValid)
                                    {
                                        // Filter Empty and Duplicate
                                        CardModelManager.filterEmptyOrDuplicateFields(mCard.mNormalizedFields);

                                        // 如果使用者有成功編輯資料，就將 Unverified 拿掉
                                        int unverifiedPos = -1;
                                        // The scan keeps the last UNVERIFIED index and removes
                                        // only that entry. For groups [A, UNVERIFIED, B], index 1
                                        // is removed and [A, B] remains.
                                        for (int index=0; index<mCard.mGroups.size(); index++) {
                                            CategoryModel go = mCard.mGroups.get(index);
                                            if (go.mGUID.equals(Global.DEFAULT_UUID.UNVERIFIED)) {
                                                unverifiedPos = index;
                                            }
                                        }
                                        if (unverifiedPos >= 0) {
                                            mCard.mGroups.remove(unverifiedPos);
                                        }

                                        // The secretary path passes false, so no continuous camera
                                        // follows. mIsSaving is not set on this path.
                                        if(mIsSecretary){
                                            UploadInsertTask uploadInsertTask = new UploadInsertTask();
                                            uploadInsertTask.setNextCard(false);
                                            uploadInsertTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{mCard.mID});
                                        }else {
                                            new SaveCardTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        }


                                    }
                                    else
                                    {
                                        // Invalid Custom Field Exist.
                                        AlertDialog invalidCustomFieldDialog = new AlertDialog.Builder(CardEditorActivity.this)
                                                .setCancelable(false)
                                                .setMessage(R.string.Tip_InvalidCustomField)
                                                .setPositiveButton(R.string.Com_Button_OK, null)
                                                .show();
                                    }
                                }
                            }
                            else
                            {
                                // An Invalid Email Exist.
                                AlertDialog InvalidEmailDialog = new AlertDialog.Builder(CardEditorActivity.this)
                                        .setCancelable(false)
                                        .setMessage(R.string.Tip_InvalidEmail)
                                        .setPositiveButton(R.string.Com_Button_OK, null)
                                        .show();
                            }
                        }
                    })
                    .setNegativeButton(R.string.Data_DoNotSave, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Discarding a new card deletes its front, rear, profile and thumbnail
                            // files, because it was never stored.
                            if (mIsNewCard)
                            {
                                ImageManager.deleteCardImage(mCard.mID, true);
                                ImageManager.deleteCardImage(mCard.mID, false);
                                ImageManager.deleteProfileImage(mCard.mID);
                                ImageManager.deleteThumbnail(mCard.mID);
                            }
                            else
                            {
                                // Remove if Contact not exist
                                if (!Card.queryCardExist(mCard.mID, Global.DEFAULT_UUID.ALL)) {
                                    ImageManager.deleteCardAllImage(mCard.mID);
                                }
                            }

                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    })
                    .show();
        }
    }

    // 會改變名片的lastmodifiedtime
    public void finishSaving(boolean toNextCard)
    {
        // Update Editor account
        mCard.mEditorGuid = AppPreferenceManager.getInstance().getUserGUID(this);
        mCard.mEditorName = AppPreferenceManager.getInstance().getUserName(this);

        // Check Empty Card
        if (CardModelManager.isEmptyCard(mCardID, mCard.mNormalizedFields))
        {
            // The OK button does nothing, so the user stays in the editor to add content.
            AlertDialog InvalidEmailDialog = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage(R.string.Tip_CanNotSaveWithoutContent)
                    .setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
        }
        else
        {
            // Check Email Regex
            if (CardModelManager.checkEmailFieldsRegex(mCard.mNormalizedFields.get(2))) {
                // Check Custom Field
                if (mCardEditorFragment != null)
                {
                    // As in finishAsking, list 13 is checked against the fragment's custom field
                    // definitions, and nothing happens when the fragment is null.
                    boolean bIsCustomFieldsValid = CardModelManager.checkCustomFieldsValid(mCard.mNormalizedFields.get(13), mCardEditorFragment.mCustomFieldDtoList);
                    if (bIsCustomFieldsValid)
                    {
                        // Filter Empty and Duplicate
                        CardModelManager.filterEmptyOrDuplicateFields(mCard.mNormalizedFields);

                        // 如果使用者有成功編輯資料，就將 Unverified 拿掉
                        int unverifiedPos = -1;
                        for (int index=0; index<mCard.mGroups.size(); index++) {
                            CategoryModel go = mCard.mGroups.get(index);
                            if (go.mGUID.equals(Global.DEFAULT_UUID.UNVERIFIED)) {
                                unverifiedPos = index;
                            }
                        }
                        if (unverifiedPos >= 0) {
                            mCard.mGroups.remove(unverifiedPos);
                        }

                        // The flag is set before the task starts, so a back press during the save
                        // skips finishAsking.
                        mIsSaving = true;
                        if(mIsSecretary){
                            UploadInsertTask uploadInsertTask = new UploadInsertTask();
                            // toNextCard is forwarded so a successful secretary upload can open
                            // the camera for the next card.
                            uploadInsertTask.setNextCard(toNextCard);
                            uploadInsertTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{mCard.mID});
                        }else {
                            new SaveCardTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                    else
                    {
                        // Invalid Custom Field Exist.
                        AlertDialog invalidCustomFieldDialog = new AlertDialog.Builder(CardEditorActivity.this)
                                .setCancelable(false)
                                .setMessage(R.string.Tip_InvalidCustomField)
                                .setPositiveButton(R.string.Com_Button_OK, null)
                                .show();
                    }
                }
            }
            else
            {
                // An Invalid Email Exist.
                AlertDialog InvalidEmailDialog = new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setMessage(R.string.Tip_InvalidEmail)
                        .setPositiveButton(R.string.Com_Button_OK, null)
                        .show();
            }
        }
    }
    
    /**
     * Stamps the current time on mCard and its database row, and can drop the UNVERIFIED group,
     * saving the groups only if one was removed. It then syncs with all three trailing flags false
     * and returns the timestamp. Image callers use that value to sync again with the flag for
     * their image. Every caller in this file passes false.
     */
    String updateModifiedAttribute(boolean isFilterCategory) {
        // 更新 modified time
        String sModifiedTime = DateTimeUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss.SSS");
        mCard.mModifiedTime = sModifiedTime;
        // The database row is found by mCardID, while mCard is changed in memory; both are written
        // with the same timestamp string.
        Card.updateCardModifiedTime(mCardID, sModifiedTime);

        if (isFilterCategory) {
            // 如果使用者有成功編輯資料，就將 Unverified 拿掉
            int unverifiedPos = -1;
            for (int index=0; index<mCard.mGroups.size(); index++) {
                CategoryModel go = mCard.mGroups.get(index);
                if (go.mGUID.equals(Global.DEFAULT_UUID.UNVERIFIED)) {
                    unverifiedPos = index;
                }
            }
            if (unverifiedPos >= 0) {
                mCard.mGroups.remove(unverifiedPos);
                // Groups are written back only when an UNVERIFIED entry was actually removed.
                Card.updateGroupsOfCard(mCard, mCard.mGroups);
            }
        }

        Sync.updateContact(mCardID, sModifiedTime, false, false, false);

        return sModifiedTime;
    }

    // Fragments Callback
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Whatever path mTempImagePath last held is deleted on any cancel or failure, whatever the
        // request code.
        if (resultCode != RESULT_OK)
        {
            // Delete Temp image if needed.
            FileUtil.deleteFile(mTempImagePath);
        }
        else
        {
            switch (requestCode)
            {
                // Request REQUEST_CODE_CATEGORY_PICKER returns only the chosen categories.
                case CategoryPickerActivity.REQUEST_CODE_CATEGORY_PICKER: // Select category
                    // The picker returns only the chosen categories. The favourites and unverified
                    // markers are carried over, and each entry gets its display name from
                    // GroupManager. For example, groups [FAVORITES, X] with a pick of [Y, Z]
                    // become [FAVORITES, Y, Z].
                    if (data != null && data.hasExtra("category_id_list")) {
                        mIsContentsEdited = true;

                        ArrayList<String> categoryGuidAL = data.getStringArrayListExtra("category_id_list");

                        // CardModel的 mGroups清除後，再加入"最愛"、"未歸類"、以及選中的category
                        ArrayList<CategoryModel> tmpAL = new ArrayList<CategoryModel>();
                        boolean favoritBl = CardModelManager.isFavorite(mCard.mGroups);
                        if (favoritBl) {
                            CategoryModel go = new CategoryModel();
                            go.mGUID = Global.DEFAULT_UUID.FAVORITES;
                            GroupManager.updateGroupName(this, go);
                            tmpAL.add(go);
                        }
                        boolean unverifiedBl = CardModelManager.isUnverified(mCard.mGroups);
                        if (unverifiedBl) {
                            CategoryModel go = new CategoryModel();
                            go.mGUID = Global.DEFAULT_UUID.UNVERIFIED;
                            GroupManager.updateGroupName(this, go);
                            tmpAL.add(go);
                        }
                        for (String categoryGuid : categoryGuidAL) {
                            CategoryModel go = new CategoryModel();
                            go.mGUID = categoryGuid;
                            GroupManager.updateGroupName(this, go);
                            tmpAL.add(go);
                        }

                        // The list is rebuilt in place because the fragment and mCard share the
                        // same mGroups object.
                        mCard.mGroups.clear();
                        mCard.mGroups.addAll(tmpAL);

                        if (mCardEditorFragment != null) {
                            // The field layouts are rebuilt so the changed groups show.
                            mCardEditorFragment.loadFieldListLayouts();
                        }
                    }
                    break;
                case NoteActivity.REQUEST_CODE_NOTE: // Note
                    // The note text replaces the first entry of list 12, and a default entry is
                    // created when the list is empty.
                    String content = data.getExtras().getString("note_content");
                    if (mCard.mNormalizedFields.get(12).size() == 0) {
                        mCard.mNormalizedFields.get(12).add(CardModelManager.createDefaultNormalizedField(12));
                    }
                    mCard.mNormalizedFields.get(12).get(0).mValue = content;
                    mIsContentsEdited = true;
                    break;
                // Camera result: only JUDGE_CODE_ID 0 is handled. result_camera_mode 2 starts a
                // profile crop, 3 takes the card image, and any other mode only marks the image as
                // edited.
                case 2003: // Camera
                    if (data != null && data.hasExtra("JUDGE_CODE_ID")) {
                        if (data.getExtras().getInt("JUDGE_CODE_ID") == 0) {
                            // Delete Thumbnail
                            ImageManager.deleteThumbnail(mCard.mID);

                            int iCamMode = data.getExtras().getInt("result_camera_mode");
                            String sImagePath = data.getExtras().getString("result_image_path");
                            // The captured image is resized at its own path before any later step
                            // reads it.
                            FileUtil.copyFileForResize(sImagePath);

                            // Refresh Layout
                            if (mCardEditorFragment != null)
                            {
                                // Crop Profile
                                if (iCamMode == 2)
                                {
                                    // The list holds the source path first and the profile
                                    // destination second; ImageProcessMain is started for request
                                    // 1000, which comes back to the image-process case below.
                                    ArrayList<String> imageList = new ArrayList<String>();
                                    imageList.add(sImagePath);
                                    imageList.add(ImageManager.getProfileImagePath(mCard.mID));

                                    ImageProcessPref imageProcessPref = new ImageProcessPref(imageList, 1,
                                            getApplicationInfo().dataDir + File.separator);

                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("ImageProcessPref", imageProcessPref);
                                    Intent intent = new Intent();
                                    intent.putExtras(bundle);
                                    intent.setClass(this, ImageProcessMain.class);
                                    startActivityForResult(intent, 1000);
                                }
                                // Crop Card
                                else if (iCamMode == 3)
                                {
                                    // A path ending in "Front.jpg" is treated as the front side;
                                    // any other path is treated as the rear. In each case the rect
                                    // fields for that side are dropped.
                                    if (sImagePath.endsWith("Front.jpg"))
                                    {
                                        // 擷取卡片圖片，一定會有正面的圖
                                        CardModelManager.removeRectFields(mCard.mNormalizedFields, true);
                                        CardEditorFragment.mIsFrontImage = true;
                                    }
                                    else
                                    {
                                        // 擷取卡片圖片，如果原本沒有正面的圖，則會去選背面的圖
                                        CardEditorFragment.mIsFrontImage = false;
                                        CardModelManager.removeRectFields(mCard.mNormalizedFields, false);

                                        String sCardImagePath = ImageManager.getCardImagePath(mCard.mID, true);
                                        // If a rear image was taken but no front image exists, the
                                        // rear file is renamed to the front path. That way a card
                                        // with one picture always has it as the front.
                                        if (!FileUtil.isFileExists(sCardImagePath))
                                        {
                                            // 換成前面的圖
                                            CardEditorFragment.mIsFrontImage = true;
                                            FileUtil.renameFile(ImageManager.getCardImagePath(mCard.mID, false), sCardImagePath);
                                        }
                                    }

                                    // After the image is refreshed, the modified time is updated,
                                    // and the contact is synced a second time with the front flag
                                    // or the rear flag set, following mIsFrontImage.
                                    mCardEditorFragment.refreshCardImage();
                                    String sModifiedTime = updateModifiedAttribute(false);
                                    if (CardEditorFragment.mIsFrontImage) {
                                        Sync.updateContact(mCardID, sModifiedTime, false, true, false);
                                    }
                                    else {
                                        Sync.updateContact(mCardID, sModifiedTime, false, false, true);
                                    }
                                }
                            }

                            // This is set for any successful camera result, even when the fragment
                            // is null and no image handling ran.
                            mIsImageEdited = true;
                        }
                    }
                    break;

                case 1000: // Image process
                    if (data != null && data.hasExtra("JUDGE_CODE_ID"))
                    {
                        int nJudgeCode = data.getExtras().getInt("JUDGE_CODE_ID");

                        // Delete Temp image if needed.
                        mTempImagePath = FileManager.TEMP_PATH + TEMP_IMAGE_NAME + ".jpg";
                        FileUtil.deleteFile(mTempImagePath);

                        // Delete Thumbnail
                        ImageManager.deleteThumbnail(mCard.mID);

                        switch (nJudgeCode)
                        {
                            // Error codes from the image processor end here, with only the temp
                            // cleanup.
                            case 1:
                            case 2:
                            case 4:
                            case 5:
                            case 6:
                                // Remove Temp Image if error.
                                FileUtil.deleteFile(mTempImagePath);
                                break;

                            // Code 0 means the profile crop succeeded. The contact sync flags the
                            // profile image, and the profile frame is redrawn.
                            case 0:
                                // Refresh Time
                                String sModifiedTime = updateModifiedAttribute(false);
                                Sync.updateContact(mCardID, sModifiedTime, true, false, false);

                                // Refresh Photo Oriented
                                if (mCardEditorFragment != null) {
                                    mCardEditorFragment.refreshProfileFrame();
                                }

                                mIsImageEdited = true;
                                break;

                            // Code 3 returns recognition of a single field. The characters are
                            // parsed into mCard with card type 1 and width -1. CARD_DIRECTIONT
                            // equal to 1 selects side 1, and any other value selects 0.
                            case 3:
                                // Parse to CardModel
                                char[] charaCardSection = data.getExtras().getCharArray("IDENT_RESULT");
                                if (charaCardSection != null && charaCardSection.length > 0)
                                {
                                    // Set Parameter
                                    byte byteRecLang = data.getExtras().getByte("LANGUAGE");
                                    int nCardSide = data.getExtras().getInt("CARD_DIRECTIONT");
                                    int nFiled = data.getExtras().getInt("FILED");

                                    ParserUtil.PARSER_PARAM parserParam = new ParserUtil.PARSER_PARAM();
                                    parserParam.mUILanguage = VersionManager.getUILanguage(this);
                                    if (nCardSide == 1) {
                                        parserParam.mCardSide = 1;
                                    }
                                    else {
                                        parserParam.mCardSide = 0;
                                    }
                                    parserParam.mCardType = 1;
                                    parserParam.mRecogLang = byteRecLang;
                                    parserParam.mIsPhoneFormat = AppPreferenceManager.getAutoPhoneFormatValue(this);
                                    parserParam.mIsAddCountryCode = AppPreferenceManager.getAutoPhoneCountryCodeValue(this);

                                    // Parse
                                    int nRet = ParserUtil.parseKernelResult(this, mCard, charaCardSection, parserParam, -1);
                                    // A return of -3 shows the field-limit toast, 0 means success,
                                    // and any other value shows the recognition-failed toast.
                                    if (nRet != -3)
                                    {
                                        if (nRet == 0)
                                        {
                                            int nTypeScrollTo = 3;
                                            int nIndexScrollTo = 0;

                                            // Refresh UI and Scroll to
                                            if (mCardEditorFragment != null)
                                            {
                                                // Decide to scroll
                                                switch (nFiled)
                                                {
                                                    case 0:
                                                        nTypeScrollTo = 1;
                                                        nIndexScrollTo = mCard.mNormalizedFields.get(0).size() - 1;
                                                        break;
                                                    case 1:
                                                        nTypeScrollTo = 100;
                                                        nIndexScrollTo = mCard.mNormalizedFields.get(3).size() - 1;
                                                        break;
                                                    case 2:
                                                        nTypeScrollTo = 4;
                                                        nIndexScrollTo = mCard.mNormalizedFields.get(3).size() - 1;
                                                        break;
                                                    case 3:
                                                        nTypeScrollTo = 5;
                                                        nIndexScrollTo = mCard.mNormalizedFields.get(3).size() - 1;
                                                        break;
                                                    case 4:
                                                    case 5:
                                                    case 6:
                                                        nTypeScrollTo = 6;
                                                        nIndexScrollTo = mCard.mNormalizedFields.get(1).size() - 1;
                                                        break;
                                                    case 7:
                                                        nTypeScrollTo = 7;
                                                        nIndexScrollTo = mCard.mNormalizedFields.get(2).size() - 1;
                                                        break;
                                                    case 8:
                                                        nTypeScrollTo = 8;
                                                        nIndexScrollTo = mCard.mNormalizedFields.get(5).size() - 1;
                                                        break;
                                                    case 9:
                                                        nIndexScrollTo = mCard.mNormalizedFields.get(4).size() - 1;
                                                        break;
                                                    case 10:
                                                        nTypeScrollTo = 9;
                                                        nIndexScrollTo = mCard.mNormalizedFields.get(6).size() - 1;
                                                        break;
                                                    default:
                                                        nTypeScrollTo = 0;
                                                        break;
                                                }

                                                // The focus target is set before
                                                // loadFieldListLayouts, so the rebuilt layout can
                                                // scroll to the newly parsed field.
                                                mCardEditorFragment.mTypeToFocus = nTypeScrollTo;
                                                mCardEditorFragment.mIndexOfFieldToFocus = nIndexScrollTo;
                                                mCardEditorFragment.loadFieldListLayouts();
                                            }
                                            // Contents count as edited only when parsing returned
                                            // 0.
                                            mIsContentsEdited = true;
                                        }
                                        else
                                        {
                                            Toast.makeText(this, R.string.Ker_sentence_RecognitionFailed, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    else
                                    {
                                        Toast.makeText(this, R.string.Tip_ReachFieldSizeLimitation, Toast.LENGTH_LONG).show();
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;

                case 2000: // File explorer
                    if (data != null && data.getExtras() != null)
                    {
                        // Only the first path in mAllPath is used by ChangeImageTask; the whole
                        // array is passed on.
                        String[] allPath = ((FEResult)data.getSerializableExtra("FERESULT")).mAllPath;
                        if (allPath != null && allPath.length > 0)
                        {
                            ChangeImageTask changeImageTask = new ChangeImageTask();
                            changeImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, allPath);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            // While no save is running, back is consumed and finishAsking decides what happens.
            // While saving, the images of an existing card that is no longer stored are removed,
            // and false is returned without calling super.
            case KeyEvent.KEYCODE_BACK:
                // Save mCard First
                if (!mIsSaving) {
                    finishAsking();
                    return true;
                }
                else {
                    // Remove if Contact not exist
                    if (!mIsNewCard && !Card.queryCardExist(mCardID, Global.DEFAULT_UUID.ALL)) {
                        ImageManager.deleteCardAllImage(mCard.mID);
                    }
                }
                return false;
        }

        return super.onKeyDown(keyCode, event);
    }


    // Async task
    //==================================================================================================================================

    public class SaveCardTask extends AsyncTask<Void, Integer, Object>
    {

        /**
         * The dialog is created in onPreExecute and dismissed in onPostExecute only if it is still
         * showing and the activity is not finishing.
         */
        private ProgressDialog mProgressDialog = null;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            mProgressDialog = new ProgressDialog(CardEditorActivity.this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(getResources().getString(R.string.Tip_PleaseWait));
            mProgressDialog.show();

        }

        @Override
        protected Object doInBackground(Void... params)
        {

            // Update "Favorites" Group
            if (CardModelManager.isFavorite(mCard.mGroups))
            {
                // The favourites group is made to match the static mIsFavorites. A card holding
                // FAVORITES while the flag is false loses it, and one without it gains it when the
                // flag is true.
                if (!mIsFavorites)
                {
                    CardModelManager.removeFavorite(mCard.mGroups);
                }
            }
            else
            {
                if (mIsFavorites)
                {
                    CardModelManager.addFavorite(mCard.mGroups);
                }
            }

            // A new card is inserted, and an existing card gets a fresh modified time and is
            // updated. Both then sync the contact with that modified time and all flags false.
            if (mIsNewCard)
            {
                Card.insertCompletedCard(CardEditorActivity.this, mCard, true, true, false);

                // Update Contact
                Sync.updateContact(mCard.mID, mCard.mModifiedTime, false, false, false);
            }
            else
            {
                // Update Modified Time and Save
                mCard.mModifiedTime = DateTimeUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss.SSS");
                Card.updateCompletedCard(CardEditorActivity.this, mCard);

                // Update Contact
                Sync.updateContact(mCard.mID, mCard.mModifiedTime, false, false, false);
            }

            // Update Contact if Needed
            if (AppPreferenceManager.getInstance().getUserExportAbility(CardEditorActivity.this))
            {
                // Export runs only when the user has export ability and the export preference is
                // on. An empty target account name makes it a no-account export. A returned
                // contact ID of 0 or more is stored as the card's raw contact ID.
                boolean bIsNoAccountExport = false;
                if (AppPreferenceManager.getExportToContact(CardEditorActivity.this))
                {
                    String sAccount = AppPreferenceManager.getInstance().getTargetAccountName(CardEditorActivity.this);
                    bIsNoAccountExport = (sAccount.length() == 0);
                    ArrayList<String> contactIDs = new ArrayList<String>();
                    contactIDs.add(mCard.mID);
                    int nContactID = Contact_IO.exportContact(CardEditorActivity.this, contactIDs, null, bIsNoAccountExport);

                    // Update ID if exist
                    if (nContactID >= 0)
                    {
                        mCard.mRawContactID = String.valueOf(nContactID);
                        Card.updateCardRawContactID(mCardID, mCard.mRawContactID);
                    }
                }
            }

            // 廣播出去更新通訊錄
            String[] param = new String[1];
            // The saved ID is broadcast in a one-element array under the card_modified key, and
            // the broadcast is limited to this app's package.
            param[0] = mCard.mID;

            Intent intent = new Intent();
            intent.setPackage(getPackageName());
            intent.setAction("com.zenvetia.wct.update");
            intent.putExtra("com.zenvetia.wct.card_modified", param);
            sendBroadcast(intent);

            return null;
        }

        @Override
        protected void onPostExecute(Object result)
        {

            // Dismissing can fail once the window is gone, so the exception is only printed and
            // the flow continues to finish the editor.
            try
            {
                if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()){
                    mProgressDialog.dismiss();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            String[] groupArray = new String[mCard.mGroups.size()];
            int nIndex = 0;
            for (CategoryModel go : mCard.mGroups)
            {
                groupArray[nIndex] = go.mGUID;
                nIndex++;
            }

            // Finish Editor Page
            mIsSaving = false;
            // The note screen follows the save only when all four hold: the caller allowed it, the
            // show-note preference is on, the card was a NEW_CONTACT, and the note did not come
            // from an e-signature. Otherwise the saved toast is shown.
            if (mIsReferenceShowNote
                    && AppPreferenceManager.getShowNote(getApplicationContext())
                    && mEditMode == CARD_EDIT_MODE.NEW_CONTACT
                    && !mIsESignature) {
                String noteContent = "";
                if (mCard.mNormalizedFields.get(12).size() > 0) {
                    noteContent = mCard.mNormalizedFields.get(12).get(0).mValue;
                }
                Intent intent = new Intent(CardEditorActivity.this, NoteActivity.class);
                intent.setPackage(getPackageName());
                intent.putExtra("card_id", mCard.mID);
                intent.putExtra("edit_mode", 0);
                // The note screen gets the card ID, edit mode 0, the current first note entry (or
                // an empty string) and an editable flag, and this editor finishes straight away.
                intent.putExtra("note_content", noteContent);
                intent.putExtra("is_editable", true);

                startActivity(intent);

                setResult(RESULT_OK);
                finish();
            }
            else {
                Toast.makeText(CardEditorActivity.this, R.string.Tip_Saved, Toast.LENGTH_LONG).show();
                setResult(RESULT_OK);
                finish();
            }

            super.onPostExecute(result);
        }

    }


    /**
     * Copies a picked file into the profile, front or rear slot of the card off the UI thread. It
     * returns true only when a card image was replaced. The profile case builds a crop intent that
     * onPostExecute starts.
     */
    private class ChangeImageTask extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog 	mProgressDialog 	= null;
        private Intent 			mIntent 			= null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgressDialog = new ProgressDialog(CardEditorActivity.this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(getResources().getString(R.string.Tip_PleaseWait));
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean bSuccess = false;

            // Delete Temp image if exist
            mTempImagePath = FileManager.TEMP_PATH + TEMP_IMAGE_NAME + ".jpg";
            // Any earlier temp file is deleted before the new copy is made at the same fixed path.
            FileUtil.deleteFile(mTempImagePath);

            // Delete Thumbnail
            ImageManager.deleteThumbnail(mCard.mID);

            // Choosing a rear image for a card with no front image turns it into a front image.
            // This changes the static type, so onPostExecute sees FRONT_IMAGE too.
            if (mFileExplorerResultType == FILE_EXPLORER_RESULT_TYPE.REAR_IMAGE) {
                if (!FileUtil.isFileExists(ImageManager.getCardImagePath(mCard.mID, true))) {
                    mFileExplorerResultType = FILE_EXPLORER_RESULT_TYPE.FRONT_IMAGE;
                }
            }
            switch (mFileExplorerResultType)
            {
                // Profile: the file is copied to the temp path and a crop intent from temp to the
                // profile path is prepared. The modified time and profile sync are updated before
                // the crop runs. The intent is started later, on the UI thread.
                case FILE_EXPLORER_RESULT_TYPE.PROFILE:
                    if (FileUtil.isFileExists(params[0])) {
                        if (FileUtil.copyFileForResize(params[0], mTempImagePath)) {
                            ArrayList<String> imageList = new ArrayList<String>();
                            imageList.add(mTempImagePath);
                            imageList.add(ImageManager.getProfileImagePath(mCard.mID));

                            ImageProcessPref imageProcessPref = new ImageProcessPref(imageList, 1,
                                    getApplicationInfo().dataDir + File.separator);

                            Bundle bundle = new Bundle();
                            bundle.putSerializable("ImageProcessPref", imageProcessPref);

                            // Refresh Modified Time
                            String sModifiedTime = updateModifiedAttribute(false);
                            Sync.updateContact(mCardID, sModifiedTime, true, false, false);

                            mIntent = new Intent();
                            mIntent.putExtras(bundle);
                            mIntent.setClass(CardEditorActivity.this, ImageProcessMain.class);
                        }
                    }
                    break;

                // Front: the file is copied to temp, the front rect fields are dropped, and the
                // old front image is deleted before temp is copied into its place. Only a
                // successful final copy updates the time, syncs with the front flag and returns
                // true.
                case FILE_EXPLORER_RESULT_TYPE.FRONT_IMAGE:
                    if (FileUtil.isFileExists(params[0])) {
                        if (FileUtil.copyFileForResize(params[0], mTempImagePath)) {
                            CardEditorFragment.mIsFrontImage = true;
                            CardModelManager.removeRectFields(mCard.mNormalizedFields, true);

                            String sCardImagePath = ImageManager.getCardImagePath(mCard.mID, true);
                            FileUtil.deleteFile(sCardImagePath);
                            if (FileUtil.copyFileForResize(mTempImagePath, sCardImagePath)) {
                                // 更新 modified time
                                String sModifiedTime = updateModifiedAttribute(false);
                                Sync.updateContact(mCardID, sModifiedTime, false, true, false);
                                bSuccess = true;

                                mIsImageEdited = true;
                            }
                        }
                    }
                    break;

                // Rear: the picked file is copied to temp and then, from the original path, into
                // the rear slot, with the same time update and a sync that sets the rear flag.
                case FILE_EXPLORER_RESULT_TYPE.REAR_IMAGE:
                    if (FileUtil.copyFileForResize(params[0], mTempImagePath)) {
                        CardEditorFragment.mIsFrontImage = false;
                        CardModelManager.removeRectFields(mCard.mNormalizedFields, false);

                        String sCardImagePath = ImageManager.getCardImagePath(mCard.mID, false);
                        FileUtil.deleteFile(sCardImagePath);
                        if (FileUtil.copyFileForResize(params[0], sCardImagePath)) {
                            // 更新 modified time
                            String sModifiedTime = updateModifiedAttribute(false);
                            Sync.updateContact(mCardID, sModifiedTime, false, false, true);
                            bSuccess = true;

                            mIsImageEdited = true;
                        }
                    }
                    break;
            }
            // The profile case never sets this flag, but its onPostExecute branch does not read
            // the result.
            return bSuccess;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()){
                    mProgressDialog.dismiss();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // For Chooser
            if (mFileExplorerResultType == FILE_EXPLORER_RESULT_TYPE.PROFILE)
            {
                if (mIntent != null) {
                    startActivityForResult(mIntent, 1000);
                }
            }
            else if (mFileExplorerResultType == FILE_EXPLORER_RESULT_TYPE.FRONT_IMAGE ||
                    mFileExplorerResultType == FILE_EXPLORER_RESULT_TYPE.REAR_IMAGE)
            {
                // Images are redrawn only after a successful replacement; a failed copy leaves the
                // display as it was.
                if (result && mCardEditorFragment != null)  {
                    // Refresh Photo Oriented
                    mCardEditorFragment.refreshCardImage();
                    mCardEditorFragment.refreshProfileFrame();
                }
            }

            super.onPostExecute(result);
        }
    }

    // Uploads the card to the secretary account
    private class UploadInsertTask extends AsyncTask<String, Void, String>
    {
        /**
         * doInBackground sets this before each request and polls it every millisecond; the request
         * callback clears it when it runs. volatile makes that clear visible to the polling
         * thread.
         */
        private volatile boolean mIsWaitingResponse = false;
        private String mFrontImageGUID = null;
        private String mRearImageGUID = null;
        private String mProfileGUID = null;
        private String mTargetUUID = "";
        private int mRetryIndex = 0;
        /**
         * Holds the last outcome for onPostExecute. It starts at -6, so if the first request
         * returns an unsuccessful reply or no body, nothing changes it and the sync-failed toast
         * is shown.
         */
        private int mSyncStatus = -6;
        private boolean mIsRetry = true;
        private ProgressDialog mProgressDialog 				= null;
        private boolean mIsNextCard = false;
        /**
         * Confirmed in two steps: the secretary account must be listed with an acceptable status,
         * and then its category list must contain the saved secretary category.
         */
        private boolean mIsAccountOK = false;

        public void setNextCard(boolean isNextCard){
            mIsNextCard = isNextCard;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgressDialog = new ProgressDialog(CardEditorActivity.this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(CardEditorActivity.this.getResources().getString(R.string.Tip_PleaseWait));
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            Log.i("ZenveTia", "UploadInsertTask START: " + params[0]);

            String userToken = AppPreferenceManager.getInstance().getUserToken(CardEditorActivity.this);
            if(mIsAccountOK){
                mIsAccountOK = false;
            }
            // The flag is set before enqueue, so the wait loop cannot pass before the callback
            // runs.
            mIsWaitingResponse = true;
            // Step one fetches the user's other accounts and looks for the saved secretary GUID,
            // ignoring case.
            RestClient.getApiUserAccount().get_other_account_list(userToken).enqueue(new Callback<AccountInfoLessListResponseResult>() {
                @Override
                public void onResponse(Call<AccountInfoLessListResponseResult> call, Response<AccountInfoLessListResponseResult> response) {
                    String msg;
                    if (response.body() == null)
                    {
                        RestManager.logResponseBody(response.errorBody());
                        msg = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "");
                    }
                    else
                    {
                        msg = response.body().message;
                        msg = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, msg);
                    }
                    Log.i("ZenveTia", msg);

                    if (response.isSuccessful() && response.body() != null)
                    {
                        // Only an ERROR_CODE_IS_SUCCESSFUL errorCode inside a successful body is processed. An
                        // unsuccessful reply or a missing body leaves mSyncStatus at its previous
                        // value and the account unconfirmed.
                        if (response.body().errorCode == RestClient.ERROR_CODE_IS_SUCCESSFUL)
                        {
                            // The account starts unconfirmed for each successful reply. If the
                            // secretary GUID is missing from the list, mSyncStatus still becomes
                            // 0, and onPostExecute then clears the secretary settings.
                            mIsAccountOK = false; // 需要檢查
                            ArrayList<AccountInfoLess> resultList = response.body().data;
                            if(resultList != null) {
                                String secretaryGUID = AppPreferenceManager.getInstance().getSecretaryAccountGuid(CardEditorActivity.this);
                                for (AccountInfoLess a : resultList){
                                    if(a.guid.compareToIgnoreCase(secretaryGUID) == 0){
                                        // A RESIGNED or DELETED account, or one whose subscription
                                        // status is TEMPLATE_INVALIDATE, stays unconfirmed; any
                                        // other matching account is confirmed, and the scan stops
                                        // at the first match.
                                        if(a.status.equals("RESIGNED") || a.status.equals("DELETED")){ // 離職或是被刪除
                                            mIsAccountOK = false; // Account not OK
                                        }else if(a.accountSubscriptionStatus.equals("TEMPLATE_INVALIDATE")){
                                            mIsAccountOK = false; // Account not OK
                                        }else {
                                            mIsAccountOK = true; // Account OK
                                        }
                                        break;
                                    }
                                }
                            }
                            mSyncStatus = 0;
                        }
                        else if (response.body().errorCode == RestClient.ERROR_CODE_UNAUTHORIZED ||
                                response.body().errorCode == RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS ||
                                response.body().errorCode == RestClient.ERROR_CODE_ACCOUNT_LOCK) {
                            // These error codes restart the app and set status -1. onPostExecute
                            // shows no toast for -1.
                            MainActivity.restartApp(CardEditorActivity.this);
                            mSyncStatus = -1;
                        }
                        else
                        {
                            mSyncStatus = -12;
                        }
                    }

                    mIsWaitingResponse = false;
                }

                @Override
                public void onFailure(Call<AccountInfoLessListResponseResult> call, Throwable t) {
                    String msg = t.getMessage();
                    msg = String.format(Locale.US, "onFailure: [%s] [%s]", t, msg);
                    Log.i("ZenveTia", msg);
                    mIsWaitingResponse = false;

                    mSyncStatus = -11;
                }
            });

            // 等待連線結果
            while (mIsWaitingResponse) {
                // Waits until one of the callbacks clears the flag; the loop has no limit of its
                // own.
                SystemClock.sleep(1);
            }

            // Step two runs only for a confirmed account and sets the flag back to false, so only
            // a matching category confirms it again.
            if(mIsAccountOK){
                mIsWaitingResponse = true;
                mIsAccountOK = false;
                String secretaryAccountGUID = AppPreferenceManager.getInstance().getSecretaryAccountGuid(CardEditorActivity.this);
                RestClient.getApiMultiLayerCategory().get_all_by_account(userToken, secretaryAccountGUID).enqueue(new Callback<MultiLayerCategoryInfoListResponseResult>() {
                    @Override
                    public void onResponse(Call<MultiLayerCategoryInfoListResponseResult> call, Response<MultiLayerCategoryInfoListResponseResult> response) {
                        String msg;
                        if (response.body() == null)
                        {
                            RestManager.logResponseBody(response.errorBody());
                            msg = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "");
                        }
                        else
                        {
                            msg = response.body().message;
                            msg = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, msg);
                        }
                        Log.i("ZenveTia", msg);
                        // Unlike the other requests, this one also appends its result line to the
                        // log file.
                        LogUtil.writeToLogFile(CardEditorActivity.this, msg + "\n");

                        if (response.isSuccessful() && response.body() != null)
                        {
                            if (response.body().errorCode == RestClient.ERROR_CODE_IS_SUCCESSFUL)
                            {
                                MultiLayerCategoryInfoListResponseResult mListResult = response.body();
                                if (mListResult != null) {
                                    ArrayList<CategoryInfoMultiLayer> mCategoryList = mListResult.data;
                                    if(mCategoryList != null && mCategoryList.size() > 0){
                                        String secretaryCategoryGUID = AppPreferenceManager.getInstance().getSecretaryCategoryGuid(CardEditorActivity.this);
                                        for(CategoryInfoMultiLayer c : mCategoryList){
                                            if(StringUtil.isValid(c.guid)){
                                                // Category GUIDs are compared ignoring case; invalid
                                                // GUIDs are skipped and the scan stops at the first
                                                // match.
                                                if(c.guid.compareToIgnoreCase(secretaryCategoryGUID) == 0){
                                                    mIsAccountOK = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                mSyncStatus = 0;
                            }
                            else if (response.body().errorCode == RestClient.ERROR_CODE_UNAUTHORIZED ||
                                    response.body().errorCode == RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS ||
                                    response.body().errorCode == RestClient.ERROR_CODE_ACCOUNT_LOCK) {

                                MainActivity.restartApp(CardEditorActivity.this);
                                mSyncStatus = -1;
                            }
                            else
                            {
                                mSyncStatus = -12;
                            }
                        }

                        mIsWaitingResponse = false;
                    }

                    @Override
                    public void onFailure(Call<MultiLayerCategoryInfoListResponseResult> call, Throwable t) {
                        String msg = "onFailure: [" + t + "] [" + t.getMessage() + "]";
                        Log.i("ZenveTia", msg);
                        LogUtil.writeToLogFile(CardEditorActivity.this, msg + "\n");

                        mSyncStatus = -11;
                        mIsWaitingResponse = false;
                    }
                });

                // 等待連線結果
                while (mIsWaitingResponse) {
                    SystemClock.sleep(1);
                }
            }

            // Step three uploads the images and creates the contact; it runs only when both checks
            // passed.
            if(mIsAccountOK){
                // mTargetUUID starts as the passed card ID and follows any replacement ID made
                // after a GUID clash.
                mTargetUUID = params[0];

                boolean isFrontImage;
                boolean isRearImage;
                boolean isProfileImage;
                mRetryIndex = 0;
                // Makes up to ten attempts, with mRetryIndex running 0 to 9. The loop leaves early
                // only when the create call reports status 2. mIsRetry becomes false only for a
                // ERROR_CODE_THREAD_IS_BUSY reply on the last attempt, so most other failures retry until the count runs
                // out.
                while ((mRetryIndex < 10) && mIsRetry)
                {
                    mIsWaitingResponse = true;

                    // Check if CardModel isn't null
                    if (mCard == null) {
                        // With no card loaded the task ends early, and onPostExecute acts on
                        // whatever status the account checks left.
                        return null;
                    }

                    // 如果正面圖片存在，則上傳圖片；不存在則跳過
                    isFrontImage = true;
                    if (isFrontImage)
                    {
                        String frontImagePath = ImageManager.getCardImagePath(mCard.mID, true);
                        mFrontImageGUID = "";

                        if (FileUtil.isFileExists(frontImagePath))
                        {
                            mIsWaitingResponse = true;
                            // Each existing image is sent as a multipart request body built
                            // straight from the file on disk.
                            RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), new File(frontImagePath));
                            RestClient.getApiContactPrivate().upload_image(userToken, requestFile).enqueue(new Callback<MessageResponseResult>()
                            {
                                @Override
                                public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response)
                                {
                                    String msg;
                                    if (response.body() == null)
                                    {
                                        RestManager.logResponseBody(response.errorBody());
                                        msg = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "");
                                    }
                                    else
                                    {
                                        msg = response.body().message;
                                        msg = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, msg);
                                    }
                                    Log.i("ZenveTia", msg);

                                    if (response.isSuccessful() && response.body() != null)
                                    {
                                        if (response.body().errorCode == RestClient.ERROR_CODE_IS_SUCCESSFUL && response.body() != null)
                                        {
                                            // On success the returned data string is kept as the
                                            // image's GUID for the create call.
                                            mFrontImageGUID = response.body().data;
                                        }
                                        // 上傳失敗，或是沒有回傳結果
                                        else
                                        {
                                            // A failed upload maps its error code to a status and
                                            // leaves the GUID empty. The loop then skips the
                                            // create call and starts the next attempt, keeping
                                            // that status. For example, a storage-limit reply on
                                            // all ten attempts ends with -10 and the storage
                                            // toast.
                                            switch (response.body().errorCode)
                                            {
                                                case RestClient.ERROR_CODE_UNAUTHORIZED:
                                                case RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS:
                                                case RestClient.ERROR_CODE_ACCOUNT_LOCK:
                                                    MainActivity.restartApp(CardEditorActivity.this);
                                                    mSyncStatus = -1;
                                                    break;

                                                case RestClient.ERROR_CODE_STORAGE_LIMIT_EXCEEDED:
                                                    mSyncStatus = -10;
                                                    break;

                                                case RestClient.ERROR_CODE_REQUEST_NOT_VALID:
                                                case RestClient.ERROR_CODE_INTERNAL_SERVER_ERROR:
                                                    mSyncStatus = -13;
                                                    break;

                                                case RestClient.ERROR_CODE_ACCOUNT_IS_INHERITING:
                                                    mSyncStatus = -7;
                                                    break;

                                                case 486:
                                                    mSyncStatus = -21;
                                                    break;

                                                case RestClient.ERROR_CODE_SERVER_MAINTAIN_RESTORE:
                                                    mSyncStatus = -18;
                                                    break;

                                                case RestClient.ERROR_CODE_SERVER_MAINTAIN_BACKUP:
                                                    mSyncStatus = -19;
                                                    break;

                                                default:
                                                    mSyncStatus = -12;
                                                    break;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        mSyncStatus = -12;
                                    }

                                    mIsWaitingResponse = false;
                                }

                                @Override
                                public void onFailure(Call<MessageResponseResult> call, Throwable t)
                                {
                                    String msg = t.getMessage();
                                    msg = String.format(Locale.US, "onFailure: [%s] [%s]", t, msg);
                                    Log.i("ZenveTia", msg);

                                    mSyncStatus = -11;
                                    mIsWaitingResponse = false;
                                }
                            });

                            // 等待連線結果
                            while (mIsWaitingResponse) {
                                SystemClock.sleep(1);
                            }

                            // Only a valid returned GUID lets the rear upload run in this attempt.
                            isFrontImage = StringUtil.isValid(mFrontImageGUID);
                        }
                    }

                    // 如果背面圖片存在，則上傳圖片；不存在則跳過
                    isRearImage = isFrontImage;
                    if (isRearImage)
                    {
                        String rearImagePath = ImageManager.getCardImagePath(mCard.mID, false);
                        mRearImageGUID = "";

                        if (FileUtil.isFileExists(rearImagePath))
                        {
                            mIsWaitingResponse = true;
                            RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), new File(rearImagePath));
                            RestClient.getApiContactPrivate().upload_image(userToken, requestFile).enqueue(new Callback<MessageResponseResult>()
                            {
                                @Override
                                public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response)
                                {
                                    String msg;
                                    if (response.body() == null)
                                    {
                                        RestManager.logResponseBody(response.errorBody());
                                        msg = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "");
                                    }
                                    else
                                    {
                                        msg = response.body().message;
                                        msg = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, msg);
                                    }
                                    Log.i("ZenveTia", msg);

                                    if (response.isSuccessful() && response.body() != null)
                                    {
                                        if (response.body().errorCode == RestClient.ERROR_CODE_IS_SUCCESSFUL && response.body() != null)
                                        {
                                            mRearImageGUID = response.body().data;
                                        }
                                        // 上傳失敗，或是沒有回傳結果
                                        else
                                        {
                                            switch (response.body().errorCode)
                                            {
                                                case RestClient.ERROR_CODE_UNAUTHORIZED:
                                                case RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS:
                                                case RestClient.ERROR_CODE_ACCOUNT_LOCK:
                                                    MainActivity.restartApp(CardEditorActivity.this);
                                                    mSyncStatus = -1;
                                                    break;

                                                case RestClient.ERROR_CODE_STORAGE_LIMIT_EXCEEDED:
                                                    mSyncStatus = -10;
                                                    break;

                                                case RestClient.ERROR_CODE_REQUEST_NOT_VALID:
                                                case RestClient.ERROR_CODE_INTERNAL_SERVER_ERROR:
                                                    mSyncStatus = -13;
                                                    break;

                                                case RestClient.ERROR_CODE_ACCOUNT_IS_INHERITING:
                                                    mSyncStatus = -7;
                                                    break;

                                                case 486:
                                                    mSyncStatus = -21;
                                                    break;

                                                case RestClient.ERROR_CODE_SERVER_MAINTAIN_RESTORE:
                                                    mSyncStatus = -18;
                                                    break;

                                                case RestClient.ERROR_CODE_SERVER_MAINTAIN_BACKUP:
                                                    mSyncStatus = -19;
                                                    break;

                                                default:
                                                    mSyncStatus = -12;
                                                    break;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        mSyncStatus = -12;
                                    }

                                    mIsWaitingResponse = false;
                                }

                                @Override
                                public void onFailure(Call<MessageResponseResult> call, Throwable t)
                                {
                                    String msg = t.getMessage();
                                    msg = String.format(Locale.US, "onFailure: [%s] [%s]", t, msg);
                                    Log.i("ZenveTia", msg);

                                    mSyncStatus = -11;
                                    mIsWaitingResponse = false;
                                }
                            });

                            // 等待連線結果
                            while (mIsWaitingResponse) {
                                SystemClock.sleep(1);
                            }

                            isRearImage = StringUtil.isValid(mRearImageGUID);
                        }
                    }

                    // 如果Profile图片存在，則上傳圖片；不存在則跳過
                    isProfileImage = (isFrontImage && isRearImage);
                    if (isProfileImage)
                    {
                        String profileImagePath = ImageManager.getProfileImagePath(mCard.mID);
                        mProfileGUID = "";

                        if (FileUtil.isFileExists(profileImagePath))
                        {
                            mIsWaitingResponse = true;
                            RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), new File(profileImagePath));
                            RestClient.getApiContactPrivate().upload_image(userToken, requestFile).enqueue(new Callback<MessageResponseResult>()
                            {
                                @Override
                                public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response)
                                {
                                    String msg;
                                    if (response.body() == null)
                                    {
                                        RestManager.logResponseBody(response.errorBody());
                                        msg = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "");
                                    }
                                    else
                                    {
                                        msg = response.body().message;
                                        msg = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, msg);
                                    }
                                    Log.i("ZenveTia", msg);

                                    if (response.isSuccessful() && response.body() != null)
                                    {
                                        if (response.body().errorCode == RestClient.ERROR_CODE_IS_SUCCESSFUL && response.body() != null)
                                        {
                                            mProfileGUID = response.body().data;
                                        }
                                        // 上傳失敗，或是沒有回傳結果
                                        else
                                        {
                                            switch (response.body().errorCode)
                                            {
                                                case RestClient.ERROR_CODE_UNAUTHORIZED:
                                                case RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS:
                                                case RestClient.ERROR_CODE_ACCOUNT_LOCK:
                                                    MainActivity.restartApp(CardEditorActivity.this);
                                                    mSyncStatus = -1;
                                                    break;

                                                case RestClient.ERROR_CODE_STORAGE_LIMIT_EXCEEDED:
                                                    mSyncStatus = -10;
                                                    break;

                                                case RestClient.ERROR_CODE_REQUEST_NOT_VALID:
                                                case RestClient.ERROR_CODE_INTERNAL_SERVER_ERROR:
                                                    mSyncStatus = -13;
                                                    break;

                                                case RestClient.ERROR_CODE_ACCOUNT_IS_INHERITING:
                                                    mSyncStatus = -7;
                                                    break;

                                                case 486:
                                                    mSyncStatus = -21;
                                                    break;

                                                case RestClient.ERROR_CODE_SERVER_MAINTAIN_RESTORE:
                                                    mSyncStatus = -18;
                                                    break;

                                                case RestClient.ERROR_CODE_SERVER_MAINTAIN_BACKUP:
                                                    mSyncStatus = -19;
                                                    break;

                                                default:
                                                    mSyncStatus = -12;
                                                    break;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        mSyncStatus = -12;
                                    }

                                    mIsWaitingResponse = false;
                                }

                                @Override
                                public void onFailure(Call<MessageResponseResult> call, Throwable t)
                                {
                                    String msg = t.getMessage();
                                    msg = String.format(Locale.US, "onFailure: [%s] [%s]", t, msg);
                                    Log.i("ZenveTia", msg);

                                    mSyncStatus = -11;
                                    mIsWaitingResponse = false;
                                }
                            });

                            // 等待連線結果
                            while (mIsWaitingResponse) {
                                SystemClock.sleep(1);
                            }

                            isProfileImage = StringUtil.isValid(mProfileGUID);
                        }
                    }

                    // 圖片都上傳成功後建立聯絡人
                    if (isFrontImage && isRearImage && isProfileImage)
                    {
                        // 組成 ContactCreationWithImageVo

                        ContactCreationWithImageVo cardCreationVo = SyncUtil.createUploadInsertDataFromCard(CardEditorActivity.this, mCard, mFrontImageGUID, mRearImageGUID, mProfileGUID, true);

                        // The payload is built from mCard and the three GUIDs, and the contact is
                        // created under the saved secretary account GUID.
                        mIsWaitingResponse = true;
                        String secretaryAccountGUID = AppPreferenceManager.getInstance().getSecretaryAccountGuid(CardEditorActivity.this);
                        RestClient.getApiContactPrivate().create_by_account(userToken, cardCreationVo, secretaryAccountGUID).enqueue(new Callback<MessageResponseResult>()
                        {
                            @Override
                            public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response)
                            {
                                String msg;
                                if (response.body() == null)
                                {
                                    RestManager.logResponseBody(response.errorBody());
                                    msg = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "");
                                }
                                else
                                {
                                    msg = response.body().message;
                                    msg = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, msg);
                                }
                                Log.i("ZenveTia", msg);

                                MessageResponseResult messageResponseResult = response.body();
                                // The status is reset on each create reply so a value from an
                                // earlier attempt cannot survive into this one; only a successful
                                // body sets 2.
                                mSyncStatus = -6;

                                if (response.isSuccessful() && response.body() != null)
                                {
                                    if (response.body().errorCode == RestClient.ERROR_CODE_IS_SUCCESSFUL)
                                    {
                                        if (messageResponseResult != null)
                                        {
                                            mSyncStatus = 2;
                                        }
                                        else
                                        {
                                            mSyncStatus = -12;
                                        }
                                    }
                                    else
                                    {
                                        switch (response.body().errorCode)
                                        {
                                            case RestClient.ERROR_CODE_UNAUTHORIZED:
                                            case RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS:
                                            case RestClient.ERROR_CODE_ACCOUNT_LOCK:

                                                MainActivity.restartApp(CardEditorActivity.this);
                                                mSyncStatus = -1;
                                                break;

                                            case RestClient.ERROR_CODE_RESOURCE_NOT_FOUND:
                                                // Resource-not-found gives status 1. It is not 2, so
                                                // retries continue, but if it is the final status,
                                                // onPostExecute counts it as saved because it is not
                                                // negative.
                                                mSyncStatus = 1;
                                                break;

                                            case RestClient.ERROR_CODE_THREAD_IS_BUSY:
                                                // An ERROR_CODE_THREAD_IS_BUSY reply only keeps retrying. On the tenth
                                                // attempt, index 9, retries stop and the status
                                                // becomes -17, which onPostExecute shows as a
                                                // busy-server message.
                                                mIsRetry = true;
                                                // 最後一次重試仍失敗
                                                if (mRetryIndex == 9) {
                                                    mIsRetry = false;
                                                    mSyncStatus = -17;
                                                }
                                                break;

                                            // An ERROR_CODE_SPECIFIED_GUID_HAS_BEEN_USED reply moves the card to a freshly generated
                                            // 18-character ID. mTargetUUID follows only when
                                            // SyncUtil.replaceUUID reports success. The next
                                            // attempt rebuilds the request from mCard.
                                            case RestClient.ERROR_CODE_SPECIFIED_GUID_HAS_BEEN_USED: // GUID 重複，要替換掉重跑
                                                mIsRetry = true;
                                                // A new 18-character ID is generated for the card,
                                                // and the next attempt builds its payload again from
                                                // mCard.
                                                String sNewUUID = CardModelManager.createUniqueID(18);
                                                // uuid的replace
                                                if (SyncUtil.replaceUUID(mTargetUUID, sNewUUID)) {
                                                    mTargetUUID = sNewUUID;
                                                }
                                                break;

                                            case RestClient.ERROR_CODE_REQUEST_NOT_VALID:
                                            case RestClient.ERROR_CODE_INTERNAL_SERVER_ERROR:
                                                mSyncStatus = -13;
                                                break;

                                            case RestClient.ERROR_CODE_ACCOUNT_IS_INHERITING:
                                                mSyncStatus = -7;
                                                break;

                                            case RestClient.ERROR_CODE_REACHED_MAX_COUNT_PRIVATE:
                                                mSyncStatus = -8;
                                                break;

                                            case RestClient.ERROR_CODE_REACHED_MAX_COUNT_OWNING:
                                                mSyncStatus = -14;
                                                break;

                                            case RestClient.ERROR_CODE_REACHED_MAX_COUNT_DB:
                                                mSyncStatus = -15;
                                                break;

                                            case RestClient.ERROR_CODE_STORAGE_LIMIT_EXCEEDED:
                                                mSyncStatus = -10;
                                                break;

                                            case RestClient.ERROR_CODE_BACKGROUND_IS_BUSY_FOR_PURGE:
                                                mSyncStatus = -16;
                                                break;

                                            case 486:
                                                mSyncStatus = -21;
                                                break;

                                            case RestClient.ERROR_CODE_SERVER_MAINTAIN_RESTORE:
                                                mSyncStatus = -18;
                                                break;

                                            case RestClient.ERROR_CODE_SERVER_MAINTAIN_BACKUP:
                                                mSyncStatus = -19;
                                                break;

                                            default:
                                                mSyncStatus = -12;
                                                break;
                                        }
                                    }
                                }

                                mIsWaitingResponse = false;
                            }

                            @Override
                            public void onFailure(Call<MessageResponseResult> call, Throwable t)
                            {
                                String msg = t.getMessage();
                                msg = String.format(Locale.US, "onFailure: [%s] [%s]", t, msg);
                                Log.i("ZenveTia", msg);

                                mSyncStatus = -11;
                                mIsWaitingResponse = false;
                            }
                        });

                        // 等待連線結果
                        while (mIsWaitingResponse) {
                            SystemClock.sleep(1);
                        }
                    }

                    // Only status 2, an ERROR_CODE_IS_SUCCESSFUL reply with a body, counts as created and stops the
                    // retries. Any other value goes on to the next attempt while attempts remain.
                    if(mSyncStatus == 2){
                        break; // 上傳成功後跳出重試的while迴圈
                    }

                    // The counter rises after every attempt that did not end with status 2, so the
                    // loop makes ten attempts at most.
                    mRetryIndex++;
                }

            }


            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try{
                if (mProgressDialog != null && mProgressDialog.isShowing() && !CardEditorActivity.this.isFinishing()){
                    mProgressDialog.dismiss();
                }
            }catch (Exception e){
                e.printStackTrace();
            }


            // Any non-negative status with a confirmed account is treated as saved. This includes
            // 1, mapped from an ERROR_CODE_RESOURCE_NOT_FOUND reply, and 0. The local images are then removed because the
            // card was sent to the secretary account and not stored through SaveCardTask.
            if(mSyncStatus >= 0 && mIsAccountOK){
                // The success toast appends the secretary account name in parentheses to the saved
                // message.
                String msg = CardEditorActivity.this.getResources().getString(R.string.Tips_Secretary_Editor_Save_Card) + "(" + AppPreferenceManager.getInstance().getSecretaryAccountName(CardEditorActivity.this)  + ")";
                Toast.makeText(CardEditorActivity.this, msg, Toast.LENGTH_SHORT).show();

                // ----------------------- Delete Card images -------------------------------- //
                ImageManager.deleteCardImage(mCard.mID, true);
                ImageManager.deleteCardImage(mCard.mID, false);
                ImageManager.deleteProfileImage(mCard.mID);
                ImageManager.deleteThumbnail(mCard.mID);

                // 上傳完名片後，開啟連續相機
                if(mIsNextCard){
                    // ----------------------- Start Camera Mode -------------------------------- //
                    String[] saOutput = new String[4];
                    // The next card gets a new 18-character ID, and its images are named with that
                    // ID plus "Front.jpg" and "Back.jpg".
                    String cardIDToKeep = CardModelManager.createUniqueID(18);
                    saOutput[0] = cardIDToKeep + "Front.jpg";
                    saOutput[1] = cardIDToKeep + "Back.jpg";
                    saOutput[2] = "1";
                    saOutput[3] = cardIDToKeep;

                    // The camera is given the recognition languages available for this app
                    // version, with kernel language 0 as the starting choice.
                    ArrayList<Byte> recogLangList = CardModelManager.getRecognitionLanguageKernelIDsFromAppVersion(CardEditorActivity.this);

                    // Start Camera to Track Name Card
                    CameraPref cameraPref = new CameraPref(FileManager.IMAGES_PATH, saOutput,
                            CardModelManager.getRecognitionLanguageResIDsFromLanguageKernelIDs(recogLangList),
                            recogLangList,
                            (byte) 0,
                            CardModelManager.getResIDFromKernelID((byte) 0),
                            4, false);

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("CAMERA_PREF", cameraPref);
                    Intent cameraIntent = new Intent();
                    cameraIntent.putExtras(bundle);
                    cameraIntent.setClass(CardEditorActivity.this, Camera.class);
                    // The camera is started without a request code, so no result comes back here,
                    // and this editor finishes straight after.
                    startActivity(cameraIntent);
                }

                setResult(RESULT_OK);
                finish();
            }else if(mIsAccountOK == false && mSyncStatus == 0 ){
                Log.i("Tester20210901", "5555555555555");
                AppPreferenceManager.getInstance().setSecretaryAccountGuid(CardEditorActivity.this, "");
                AppPreferenceManager.getInstance().setSecretaryAccountName(CardEditorActivity.this, "");
                AppPreferenceManager.getInstance().setSecretaryCategoryGuid(CardEditorActivity.this, "");
                AppPreferenceManager.getInstance().setSecretaryCategoryName(CardEditorActivity.this, "");
                AlertDialog deleteCardDialog = new AlertDialog.Builder(CardEditorActivity.this)
                        .setCancelable(false)
                        .setMessage(R.string.Tips_Secretary_Warning_Account_Category_NotExist)
                        .setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Delete Card and Contact
                                Card.deleteCompletedCard(mCard.mID);
                                Sync.deleteContact(mCard.mID);
                                ImageManager.deleteCardAllImage(mCard.mID);
                                finish();
                            }
                        })
                        .show();
            }else{
                // Any other outcome shows a toast for the final status and leaves the editor open
                // so the user can retry. Statuses with no case, such as -1 from a restart, show
                // nothing.
                switch (mSyncStatus){
                    case -21:
                        String secretaryAccountName = AppPreferenceManager.getInstance().getSecretaryAccountName(CardEditorActivity.this);
                        String warning = String.format(CardEditorActivity.this.getResources().getString(R.string.Tip_Target_AccountTemplate_warning),
                                secretaryAccountName, String.valueOf(486));
                        Toast.makeText(CardEditorActivity.this, warning, Toast.LENGTH_SHORT).show();
                        break;

                    case -19:
                    case -18:
                        Toast.makeText(CardEditorActivity.this,
                                CardEditorActivity.this.getResources().getString(R.string.Com_Server_Restoring_Warning), Toast.LENGTH_SHORT).show();
                        break;

                    case -17:
                        Toast.makeText(CardEditorActivity.this,
                                CardEditorActivity.this.getResources().getString(R.string.Tip_FailToConnectServer_ServerIsBusy), Toast.LENGTH_SHORT).show();
                        break;

                    case -15:
                        Toast.makeText(CardEditorActivity.this,
                                CardEditorActivity.this.getResources().getString(R.string.Tip_SyncMessage_ReachedMaxCount_Database), Toast.LENGTH_SHORT).show();
                        break;

                    case -14:
                        Toast.makeText(CardEditorActivity.this,
                                CardEditorActivity.this.getResources().getString(R.string.Tip_SyncMessage_ReachedMaxCount_Owning), Toast.LENGTH_SHORT).show();
                        break;

                    case -13:
                        Toast.makeText(CardEditorActivity.this,
                                CardEditorActivity.this.getResources().getString(R.string.Tip_SyncMessage_InvalidData, 1), Toast.LENGTH_SHORT).show();
                        break;

                    case -12:
                        Toast.makeText(CardEditorActivity.this,
                                CardEditorActivity.this.getResources().getString(R.string.Com_Operate_Failed), Toast.LENGTH_SHORT).show();
                        break;

                    case -11:
                    case -2:
                        Toast.makeText(CardEditorActivity.this,
                                CardEditorActivity.this.getResources().getString(R.string.Tip_FailToConnectServer_CheckNetwork), Toast.LENGTH_SHORT).show();
                        break;

                    case -10:
                        Toast.makeText(CardEditorActivity.this,
                                CardEditorActivity.this.getResources().getString(R.string.Tip_SyncMessage_ServerStorageNotEnough), Toast.LENGTH_SHORT).show();
                        break;

                    case -8:
                        Toast.makeText(CardEditorActivity.this,
                                CardEditorActivity.this.getResources().getString(R.string.Tip_SyncMessage_ReachedMaxCount_Private), Toast.LENGTH_SHORT).show();
                        break;

                    case -7:
                        Toast.makeText(CardEditorActivity.this,
                                CardEditorActivity.this.getResources().getString(R.string.Tip_SyncMessage_AccountIsInheriting), Toast.LENGTH_SHORT).show();
                        break;

                    case -6:
                        Toast.makeText(CardEditorActivity.this,
                                CardEditorActivity.this.getResources().getString(R.string.Sync_refresh_message_sync_failed), Toast.LENGTH_SHORT).show();
                        break;

                    default:break;
                }
            }


        }

    }


    // Nested classes
    //==================================================================================================================================

    public static final class CARD_EDIT_MODE {
        /**
         * onCreate gives NEW_CONTACT, EXPORT_CONTACT and VCARD_CONTACT the new-card path and
         * RE_RECOGNIZE_CONTACT the batch-field path. GENERAL, UNVERIFIED and any other value load
         * the stored card.
         */
        static public final int GENERAL             = 0;
        static public final int UNVERIFIED          = 1;
        static public final int NEW_CONTACT         = 2;
        static public final int EXPORT_CONTACT      = 3;
        static public final int VCARD_CONTACT       = 4;
        static public final int RE_RECOGNIZE_CONTACT= 5;
    }

    public static final class FILE_EXPLORER_RESULT_TYPE
    {
        /**
         * ChangeImageTask acts only on these three values; any other value matches no case, so the
         * task changes nothing and returns false.
         */
        static public final int PROFILE             = 0;
        static public final int FRONT_IMAGE         = 1;
        static public final int REAR_IMAGE          = 2;
    }
}
