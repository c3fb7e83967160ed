/*
 * Edits the signed-in user's own card. On start it fetches the card record, its front image and
 * its logo image from the server. The record becomes a CardModel held in the static mCard, and the
 * images are written to MYCARD_FILE and PROFILE_FILE before MyCardEditorFragment is attached.
 * While editing, results from the file explorer, camera, note editor and image processor update
 * mCard or those files and set the dirty flags; some of them also run recognition, either natively
 * in RecognizeCardTask or by parsing a result the image processor returns. Saving turns mCard and
 * both image files back into a MycardUpdateVo and upserts it, and each network task blocks its
 * pool thread by polling a volatile flag until the Retrofit callback clears it.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zenvetia.bcr.JNISDK;
import com.zenvetia.bcr.worldcard.interfaces.mycardeditor.MyCardEditorFragment;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.RestManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.BitmapUtil;
import com.zenvetia.bcr.worldcard.utilities.ErrorCodeUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.ParserUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.fileexplorer.FEResult;
import com.zenvetia.imageprocess.ImageProcessMain;
import com.zenvetia.imageprocess.ImageProcessPref;
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.models.ContactIMInfo;
import com.zenvetia.retrofit.models.ContactaddressInfo;
import com.zenvetia.retrofit.models.ContactdateInfo;
import com.zenvetia.retrofit.models.ContactemailInfo;
import com.zenvetia.retrofit.models.ContactjobinfoInfo;
import com.zenvetia.retrofit.models.ContactnameInfo;
import com.zenvetia.retrofit.models.ContactphoneInfo;
import com.zenvetia.retrofit.models.ContactsocialInfo;
import com.zenvetia.retrofit.models.ContacturlInfo;
import com.zenvetia.retrofit.models.MycardInfo;
import com.zenvetia.retrofit.models.MycardUpdateVo;
import com.zenvetia.retrofit.results.MessageResponseResult;
import com.zenvetia.retrofit.results.MycardResponseResult;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Both converters and the literal indexes below rely on one layout of mCard.mNormalizedFields: 0
 * names, 1 phones, 2 e-mails, 3 job infos, 4 addresses, 5 URLs, 6 instant-messenger IDs, 7 social
 * accounts, 8 birthday, 9 other dates, 10 nickname, 11 uniform number and 12 note. Moving a
 * category to another index means changing every literal index in this class, including those in
 * finishAsking, finishSaving and onActivityResult.
 */
public class MyCardEditorActivity extends FragmentActivity {
    /**
     * Key of the Intent extra that onCreate reads into mMyCardID, the ID sent with the load, image
     * and upsert requests.
     */
    public final static String INTENT_MY_CARD_ID = "card_id";
    public final static String INTENT_ID_RETURN_TO_MAIN = "return_to_main";
    public final static String INTENT_ID_RAW_IMAGE_WIDTH = "raw_image_width";
    public final static String INTENT_ID_REFERENCE_SHOW_NOTE = "reference_show_note";

    public final static int REQUEST_CODE_EDITOR = 9002;
    /**
     * Request codes matched in onActivityResult: a file-explorer result under 9103 replaces an
     * image chosen by mFileExplorerResultType, and one under 9104 replaces the front image and
     * then runs recognition on it.
     */
    public final static int REQUEST_CODE_REPLACE_FILE_EXPLORER = 9103;
    public final static int REQUEST_CODE_RECOGNIZE_FILE_EXPLORER = 9104;

    /**
     * Base name of the scratch JPEG; the full path FileManager.TEMP_PATH + TEMP_IMAGE_NAME +
     * ".jpg" is rebuilt at each place that needs it rather than stored once.
     */
    public final static String TEMP_IMAGE_NAME = "temp_image";

    /**
     * Path of the current scratch image, set by ChangeImageTask and by the camera's profile
     * branch. It is deleted whenever a sub-activity returns anything other than RESULT_OK, and
     * when the image processor reports codes 1, 2, 4, 5 or 6, so an abandoned pick leaves no
     * scratch file behind.
     */
    private String mTempImagePath = "";

    /**
     * Working copy of the front card image. GetMyCardDataTask empties it and then fills it from
     * the server; picks and camera shots overwrite it; the upload reads and Base64-encodes it. It
     * is deleted when the editor is left without saving and after a successful save.
     */
    public static String MYCARD_FILE = FileManager.IMAGES_PATH + "MYCARD.jpg";

    /**
     * Working copy of the profile (logo) image, with the same lifecycle as MYCARD_FILE; it is the
     * second path in every image list handed to ImageProcessMain.
     */
    public static String PROFILE_FILE = FileManager.IMAGES_PATH + "PROFILE.jpg";

    /**
     * Checked by onKeyDown. While it is false, Back goes through finishAsking; while it is true,
     * Back deletes both image files and is left to the default key handling.
     */
    private boolean mIsSaving = false;
    /**
     * Dirty flags: mIsContentsEdited is set by the note editor, a parsed image-processor result
     * and RecognizeCardTask, and mIsImageEdited is set whenever an image file is replaced.
     * finishAsking offers to save only when the card has content and one of these two flags is
     * set.
     */
    public boolean mIsContentsEdited, mIsImageEdited, mToFocusFirstNameIfNull;
    /**
     * Server ID of the card, taken from the starting Intent. It is null when the extra is absent;
     * it is then passed unchanged to the REST calls and copied into mCard.mID by
     * converterToCardModel.
     */
    private String mMyCardID = "";
    /**
     * Card being edited. It is public and static, so it is reachable without a reference to this
     * activity. GetMyCardDataTask replaces it with a freshly built model; every other path mutates
     * its field lists in place.
     */
    public static CardModel mCard;

    /**
     * Target of a file-explorer result under REQUEST_CODE_REPLACE_FILE_EXPLORER, as one of the
     * FILE_EXPLORER_RESULT_TYPE values. ChangeImageTask reads it in both doInBackground and
     * onPostExecute, so both halves act on the same target only if it stays unchanged while the
     * task runs.
     */
    public static int mFileExplorerResultType;

    /**
     * Stays null until GetMyCardDataTask succeeds, so the handlers that call into the fragment
     * check for null first.
     */
    private MyCardEditorFragment mCardEditorFragment;
    /**
     * Spinner for the load and save flow, created lazily by showProgressDialog and then reused.
     * ChangeImageTask and RecognizeCardTask show spinners of their own instead.
     */
    private ProgressDialog mProgressDialog;
    private String mCardID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mycardeditor);
        // The card ID is read before the load starts because GetMyCardDataTask sends mMyCardID
        // with each of its requests.
        if ( getIntent() != null ) {
            mMyCardID = getIntent().getStringExtra(INTENT_MY_CARD_ID);
        }
        // The spinner cannot be cancelled and stays up until GetMyCardDataTask.onPostExecute hides
        // it, so the user cannot interact before mCard and the fragment exist.
        showProgressDialog();
        new GetMyCardDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only framework state goes into the bundle. The card lives in the static mCard and in the
        // two image files, and onCreate starts a fresh server load whenever it runs.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The fragment exists only after a successful load, hence the null check; the card image
        // is then redrawn under the new configuration.
        if (mCardEditorFragment != null) {
            mCardEditorFragment.refreshCardImage();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handles leaving the editor, with three outcomes. An empty card brings up a non-cancelable
     * question about deleting it. An edited card with content brings up a question about saving
     * it. An unedited card discards the working images and finishes with RESULT_CANCELED.
     * Emptiness is decided by CardModelManager.isEmptyMyCard from both image paths and all field
     * lists.
     */
    public void finishAsking() {
        boolean isEmptyMyCard = CardModelManager.isEmptyMyCard(
                                        MYCARD_FILE,
                                        PROFILE_FILE,
                                        mCard.mNormalizedFields);

        // Ask to delete the whole MyCard, if there is no content at all.
        if (isEmptyMyCard) {
            // Delete removes nothing by itself. It uploads the empty mCard through
            // UpdateMyCardDataTask, and that task's success path deletes the working files and
            // finishes with RESULT_OK.
            new AlertDialog.Builder(this).setCancelable(false)
                    .setMessage(R.string.Tip_AskDeleteCardOrNot)
                    .setPositiveButton(R.string.Data_Delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showProgressDialog();
                            new UpdateMyCardDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }).setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    FileUtil.deleteFile(MYCARD_FILE);
                    FileUtil.deleteFile(PROFILE_FILE);
                }
            }).show();
        }
        else if( (mIsContentsEdited || mIsImageEdited) && (!isEmptyMyCard) ) {
            // Reached when the card has content and either dirty flag is set. This dialog is
            // cancelable, and dismissing it leaves the editor open with nothing saved or deleted.
            new AlertDialog.Builder(this).setCancelable(true).setMessage(R.string.Tip_AskSaveRevisionOrNot)
                    .setPositiveButton(R.string.Data_Save, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Index 2 holds the e-mail fields.
                            boolean emailRegexCheckResult = CardModelManager.checkEmailFieldsRegex(mCard.mNormalizedFields.get(2));
                            // An invalid e-mail blocks the upload and only shows a warning, so the
                            // editor stays open for the user to correct it.
                            if( emailRegexCheckResult ) {
                                // The upload starts only once the fragment exists. No spinner is
                                // shown on this path; hideProgressDialog does nothing when the
                                // dialog is not showing.
                                if (mCardEditorFragment != null) {
                                    new UpdateMyCardDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }
                            else {
                                new AlertDialog.Builder(MyCardEditorActivity.this).setCancelable(false)
                                        .setMessage(R.string.Tip_InvalidEmail)
                                        .setPositiveButton(R.string.Com_Button_OK, null).show();
                            }
                        }
                    }).setNegativeButton(R.string.Data_DoNotSave, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Don't Save discards both working images and reports RESULT_CANCELED to the
                    // caller.
                    FileUtil.deleteFile(MYCARD_FILE);
                    FileUtil.deleteFile(PROFILE_FILE);
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            }).show();
        } else {
            // Nothing was edited, so this does the same discard as Don't Save without asking.
            FileUtil.deleteFile(MYCARD_FILE);
            FileUtil.deleteFile(PROFILE_FILE);
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Explicit save. An empty card cannot be saved, only acknowledged. Otherwise the e-mails at
     * index 2 are validated, the field lists are passed through
     * CardModelManager.filterEmptyOrDuplicateFields, and UpdateMyCardDataTask is started.
     */
    public void finishSaving() {
        if(CardModelManager.isEmptyMyCard(MYCARD_FILE, PROFILE_FILE, mCard.mNormalizedFields)) {
            // The OK handler is empty: the dialog only informs, and the editor stays open.
            new AlertDialog.Builder(this).setCancelable(false)
                    .setMessage(R.string.Tip_CanNotSaveWithoutContent)
                    .setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
        }
        else {
            boolean emailRegexCheckResult = CardModelManager.checkEmailFieldsRegex(mCard.mNormalizedFields.get(2));
            if( emailRegexCheckResult ) {
                // The lists are pruned before the task is created because converterToMycardInfo
                // reads mCard later, on the worker thread.
                CardModelManager.filterEmptyOrDuplicateFields(mCard.mNormalizedFields);
                Log.i("Dbg20201119", "UpdateMyCardDataTask 222222222222222");
                new UpdateMyCardDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else {
                new AlertDialog.Builder(MyCardEditorActivity.this).setCancelable(false)
                        .setMessage(R.string.Tip_InvalidEmail)
                        .setPositiveButton(R.string.Com_Button_OK, null).show();
            }
        }
    }

    /**
     * Single dispatch point for every sub-activity this editor starts. Any result other than
     * RESULT_OK, whatever the request code, deletes the scratch image at mTempImagePath and
     * returns, so every case below handles a RESULT_OK result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("Dbg20201123", "onActivityResult resultCode=" + resultCode);
        if(resultCode != Activity.RESULT_OK)
        {
            FileUtil.deleteFile(mTempImagePath);
            return;
        }

        Log.i("Dbg20201123", "onActivityResult=" + requestCode);
        switch (requestCode) {
            // IMAGE Replace Activity result.
            case REQUEST_CODE_REPLACE_FILE_EXPLORER: {
                // The picked paths arrive in an FEResult stored under the "FERESULT" extra. Only a
                // non-empty path list starts ChangeImageTask, which uses the first path and the
                // static mFileExplorerResultType to decide which image to replace.
                if (data != null && data.getExtras() != null) {
                    FEResult result = (FEResult) data.getSerializableExtra("FERESULT");
                    String[] allPaths = result.mAllPath;

                    if (allPaths != null) {
                        if (allPaths.length > 0) {
                            // Change image.
                            ChangeImageTask changeImageTask = new ChangeImageTask();
                            changeImageTask.setLanguage(result.mLanguage);
                            changeImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, allPaths);
                        }
                    }
                }
            }
                break;
            // Recognize Card Activity result.
            case REQUEST_CODE_RECOGNIZE_FILE_EXPLORER: {
                if (data != null && data.getExtras() != null) {
                    FEResult result = (FEResult) data.getSerializableExtra("FERESULT");
                    String[] allPaths = result.mAllPath;

                    if (allPaths != null) {
                        if (allPaths.length > 0) {
                            // Recognize card in background.
                            MyCardEditorFragment.mIsFrontImage = true;
                            // The old front image is deleted first, so a failed copy leaves no
                            // stale image behind. mIsImageEdited is set only when
                            // copyFileForResize reports success, while recognition below runs
                            // either way.
                            FileUtil.deleteFile(MYCARD_FILE);
                            if(FileUtil.copyFileForResize(allPaths[0], MYCARD_FILE)) {
                                mIsImageEdited = true;
                            }
                            // Recognition reads MYCARD_FILE rather than the picked source, so it
                            // works on the copy just written.
                            RecognizeCardTask task = new RecognizeCardTask();
                            task.setLanguage(result.mLanguage, MYCARD_FILE);
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }
            }
                break;
            // Note editor result.
            case NoteActivity.REQUEST_CODE_NOTE: {
                // The note text comes back under "note_content". When the note list at index 12 is
                // empty, a default field for index 12 is added first, so get(0) exists. The note
                // then overwrites that first entry instead of adding another one.
                String noteContent = data.getExtras().getString("note_content");
                if (mCard.mNormalizedFields.get(12).size() == 0) {
                    mCard.mNormalizedFields.get(12).add(CardModelManager.createDefaultNormalizedField(12));
                }
                mCard.mNormalizedFields.get(12).get(0).mValue = noteContent;
                mIsContentsEdited = true;
            }
                break;
            // Camera result.
            case 2003:
                Log.i("Dbg20201110", "data=" + data);
                // Only a JUDGE_CODE_ID of 0 is acted on; a missing extra or any other value leaves
                // the card, the files and the dirty flags untouched.
                if( data != null && data.hasExtra("JUDGE_CODE_ID") && data.getExtras().getInt("JUDGE_CODE_ID") == 0 ) {
                    // The cached thumbnail for mCard.mID is dropped before any image file is
                    // replaced below.
                    ImageManager.deleteThumbnail(mCard.mID);

                    int cameraMode = data.getExtras().getInt("result_camera_mode");
                    String resultImagePath = data.getExtras().getString("result_image_path");
                    if (mCardEditorFragment != null) {
                        Log.i("Dbg20201110", "camera_mode=" + cameraMode);
                        // result_camera_mode selects the target. 2 sends the photo through
                        // ImageProcessMain together with PROFILE_FILE, 1 replaces the front image
                        // only, and 5 replaces the front image and then recognizes it. Any other
                        // value changes no file.
                        if (cameraMode == 2) {
                            // The assignment inside the call both sets mTempImagePath and supplies
                            // the copy's destination, so a later cancel or a non-success code from
                            // the image processor deletes this copy.
                            FileUtil.copyFileForResize(resultImagePath, mTempImagePath = (FileManager.TEMP_PATH + TEMP_IMAGE_NAME + ".jpg"));
                            ArrayList<String> imagesPath = new ArrayList<String>();
                            imagesPath.add(mTempImagePath);
                            imagesPath.add(PROFILE_FILE);
                            // The image list pairs the scratch source with PROFILE_FILE. The
                            // answer comes back here under request code 1000, the same code
                            // ChangeImageTask uses for a picked profile image.
                            ImageProcessPref pref = new ImageProcessPref(imagesPath, 1, getApplicationInfo().dataDir + File.separator);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("ImageProcessPref", pref);
                            Intent mIntent = new Intent();
                            mIntent.putExtras(bundle);
                            mIntent.setClass(this, ImageProcessMain.class);
                            startActivityForResult(mIntent, 1000);
                        } else if (cameraMode == 1) {
                            CardModelManager.removeRectFields(mCard.mNormalizedFields, true);
                            MyCardEditorFragment.mIsFrontImage = true;
                            // No recognition in this mode: after removeRectFields has been applied
                            // to the field lists, the photo is copied over MYCARD_FILE and only
                            // the image is redrawn.
                            FileUtil.copyFileForResize(resultImagePath, MYCARD_FILE);
                            if (mCardEditorFragment != null) {
                                mCardEditorFragment.refreshCardImage();
                            }
                        } else if (cameraMode == 5) {
                            // Recognize card in background.
                            byte language = data.getExtras().getByte("result_language");
                            // The language comes from the camera under "result_language" and is
                            // passed to RecognizeCardTask with MYCARD_FILE, which that task both
                            // reads and may rewrite.
                            FileUtil.copyFileForResize(resultImagePath, MYCARD_FILE);
                            MyCardEditorFragment.mIsFrontImage = true;
                            CardModelManager.removeRectFields(mCard.mNormalizedFields, true);
                            RecognizeCardTask task = new RecognizeCardTask();
                            task.setLanguage(language, MYCARD_FILE);
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                    // Set for every camera mode, and even without a fragment, once JUDGE_CODE_ID
                    // is 0. finishAsking will therefore offer to save.
                    mIsImageEdited = true;
                }
                break;
            // Image process result.
            case 1000:
                // Image processor result, keyed by JUDGE_CODE_ID. 0 redraws the profile frame and
                // marks the image edited, 3 carries a recognition result in IDENT_RESULT, and 1,
                // 2, 4, 5 and 6 only delete the scratch image. Any other value does nothing.
                if( data != null && data.hasExtra("JUDGE_CODE_ID") ) {
                    int judgeID = data.getExtras().getInt("JUDGE_CODE_ID");
                    Log.i("Dbg20201119", "judgeID=" + judgeID);
                    switch (judgeID) {
                        case 0: {
                            if (mCardEditorFragment != null) {
                                // The scratch path is rebuilt rather than read from
                                // mTempImagePath, so the fixed scratch file is deleted whatever
                                // the field held before.
                                mTempImagePath = FileManager.TEMP_PATH + TEMP_IMAGE_NAME + ".jpg";
                                FileUtil.deleteFile(mTempImagePath);
                                mCardEditorFragment.refreshProfileFrame();
                            }
                            mIsImageEdited = true;
                        }
                            break;
                        case 1:
                        case 2:
                        case 4:
                        case 5:
                        case 6:
                            FileUtil.deleteFile(mTempImagePath);
                            break;
                        case 3:
                                // Case 3: the raw result is a char array. A missing or empty array
                                // is ignored without any message or flag change.
                                char[] cardResult = data.getExtras().getCharArray("IDENT_RESULT");
                                if( cardResult != null && cardResult.length > 0 ) {
                                    byte language = data.getExtras().getByte("LANGUAGE");
                                    int cardDirection = data.getExtras().getInt("CARD_DIRECTIONT");
                                    int recogField = data.getExtras().getInt("FILED");
                                    ParserUtil.PARSER_PARAM parserParam = new ParserUtil.PARSER_PARAM();
                                    parserParam.mUILanguage = VersionManager.getUILanguage(this);
                                    // A CARD_DIRECTIONT of 1 maps to card side 1 and any other
                                    // value to side 0. mCardType is 1 here, where
                                    // RecognizeCardTask passes 0.
                                    if( cardDirection == 1 ) {
                                        parserParam.mCardSide = 1;
                                    }
                                    else {
                                        parserParam.mCardSide = 0;
                                    }
                                    parserParam.mCardType = 1;
                                    parserParam.mRecogLang = language;
                                    parserParam.mIsPhoneFormat = AppPreferenceManager.getAutoPhoneFormatValue(this);
                                    parserParam.mIsAddCountryCode = AppPreferenceManager.getAutoPhoneCountryCodeValue(this);
                                    // Parses into the existing mCard without clearing its lists
                                    // first, and passes -1 where RecognizeCardTask passes the
                                    // image's longer side. The returned status chooses the
                                    // feedback: -3 shows the field-limit tip, 0 focuses the new
                                    // field, and anything else reports a failed recognition.
                                    int status = ParserUtil.parseKernelResult(this, mCard, cardResult, parserParam, -1);
                                    switch (status) {
                                        case -3:
                                            Toast.makeText(this, R.string.Tip_ReachFieldSizeLimitation,
                                                    Toast.LENGTH_LONG).show();
                                            break;
                                        case 0:
                                            if (mCardEditorFragment != null) {
                                                // Starting values before the switch. Each listed
                                                // case overwrites both; the default case sets
                                                // fieldType to 0 and leaves indexToFocus at 0.
                                                int fieldType = 5;
                                                int indexToFocus = 0;
                                                // Map the recognized field to the field type and the list index to focus.
                                                switch (recogField) {
                                                    // indexToFocus is the last position in the list that
                                                    // matches the recognized field. For example,
                                                    // recogField 7 with three entries at index 2 gives
                                                    // type 7 and index 2. recogField 1, 2 and 3 all read
                                                    // index 3 but set different types, and an empty list
                                                    // gives -1.
                                                    case 0:
                                                        fieldType = 1;
                                                        indexToFocus = mCard.mNormalizedFields
                                                                .get(0).size() - 1;
                                                        break;
                                                    case 1:
                                                        fieldType = 100;
                                                        indexToFocus = mCard.mNormalizedFields
                                                                .get(3).size() - 1;
                                                        break;
                                                    case 2:
                                                        fieldType = 4;
                                                        indexToFocus = mCard.mNormalizedFields
                                                                .get(3).size() - 1;
                                                        break;
                                                    case 3:
                                                        fieldType = 5;
                                                        indexToFocus = mCard.mNormalizedFields
                                                                .get(3).size() - 1;
                                                        break;
                                                    case 4:
                                                    case 5:
                                                    case 6:
                                                        fieldType = 6;
                                                        indexToFocus = mCard.mNormalizedFields
                                                                .get(1).size() - 1;
                                                        break;
                                                    case 7:
                                                        fieldType = 7;
                                                        indexToFocus = mCard.mNormalizedFields
                                                                .get(2).size() - 1;
                                                        break;
                                                    case 8:
                                                        fieldType = 8;
                                                        indexToFocus = mCard.mNormalizedFields
                                                                .get(5).size() - 1;
                                                        break;
                                                    case 9:
                                                        fieldType = 3;
                                                        indexToFocus = mCard.mNormalizedFields
                                                                .get(4).size() - 1;
                                                        break;
                                                    case 10:
                                                        fieldType = 9;
                                                        indexToFocus = mCard.mNormalizedFields
                                                                .get(6).size() - 1;
                                                        break;
                                                    default:
                                                        fieldType = 0;
                                                        break;
                                                }
                                                mCardEditorFragment.mTypeToFocus = fieldType;
                                                mCardEditorFragment.mIndexOfFieldToFocus = indexToFocus;
                                                mCardEditorFragment.loadFieldListLayouts();
                                            }
                                            // Set even when no fragment exists, because mCard
                                            // itself has changed.
                                            mIsContentsEdited = true;
                                            break;
                                        default:
                                            Toast.makeText(this, R.string.Ker_sentence_RecognitionFailed,
                                                    Toast.LENGTH_LONG).show();
                                            break;
                                    }
                                }
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Back is intercepted while mIsSaving is false and routed to finishAsking; returning true
     * stops the system from finishing the activity directly. While mIsSaving is true, the working
     * images are deleted and false is returned, so this method does not consume the key. Every
     * other key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (!mIsSaving) {
                    finishAsking();
                    return true;
                }
                FileUtil.deleteFile(MYCARD_FILE);
                FileUtil.deleteFile(PROFILE_FILE);
                return false;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Builds the spinner once and reuses it on later calls. setCancelable(false) keeps Back from
     * dismissing it while a task runs.
     */
    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage(getResources().getString(R.string.Tip_PleaseWait));
        }
        mProgressDialog.show();
    }

    /**
     * Does nothing when the dialog was never created or is already hidden, so callers need not
     * know whether showProgressDialog ran.
     */
    private void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Loads the card in three sequential requests: the card data, then the front image, then the
     * logo image. Each stage starts only if the previous one left mReturnCode at 0. A negative
     * final code is looked up by ErrorCodeUtil, shown, and closes the activity.
     */
    private class GetMyCardDataTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Written by the Retrofit callbacks and polled by doInBackground. It is volatile so the
         * worker thread sees the callback set it to false and leaves its wait loop.
         */
        private volatile boolean mIsWaitingResponse;
        /**
         * Outcome of the latest stage. It also gates the next stage and becomes the task's result.
         */
        private int mReturnCode;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("ZenveTia", "AccountInfoFragment GetInfoTask onPreExecute");
        }

        /**
         * Builds a fresh CardModel from the server record, assuming that a new model's
         * mNormalizedFields already holds a list at every index up to 12. Each entry of a server
         * list becomes one CardFieldModel: its type string is mapped to a numeric subtype, and
         * recognizeSource maps to mSource 1 for FRONT_CARD, 2 for BACK_CARD and 0 otherwise.
         * converterToMycardInfo performs the reverse mapping, so a new type string needs a case in
         * both.
         */
        private CardModel converterToCardModel(final MycardInfo myCardInfo, String myCardID) {
            CardModel card = new CardModel();
            CardFieldModel rectModel;

            card.mID = myCardID;
            // The recognition languages are kept as text and parsed back with Integer.valueOf on
            // upload, so they must stay numeric strings.
            card.mFrontRecognizedLang = String.valueOf(myCardInfo.recogLanguageFront);
            card.mRearRecognizedLang = String.valueOf(myCardInfo.recogLanguageBack);

            // Nickname, birthday, note and uniform number are single values. Each becomes a field
            // only when non-null and non-empty, so an empty string from the server leaves its list
            // empty.
            if( myCardInfo.nickname != null && myCardInfo.nickname.length() > 0 ) {
                rectModel = new CardFieldModel();
                rectModel.mValue = myCardInfo.nickname;
                card.mNormalizedFields.get(10).add(rectModel);
            }

            // The server lists are iterated directly, so names, addresses, dates, emails, ims,
            // jobinfos, phones, socials and urls must all be non-null in the record.
            for( ContactnameInfo contactnameInfo : myCardInfo.names ) {
                CardFieldModel cardFieldModel = new CardFieldModel();
                cardFieldModel.mCardID = myCardID;
                cardFieldModel.mValueType = 4;
                // Name parts use fixed mData slots: 0 prefix, 1 first, 2 middle, 3 last, 4 suffix,
                // 5 first-name pronunciation and 7 last-name pronunciation. converterToMycardInfo
                // reads the same slots back.
                cardFieldModel.mData[0] = contactnameInfo.prefix;
                cardFieldModel.mData[1] = contactnameInfo.firstName;
                cardFieldModel.mData[2] = contactnameInfo.middleName;
                cardFieldModel.mData[3] = contactnameInfo.lastName;
                cardFieldModel.mData[4] = contactnameInfo.suffix;
                cardFieldModel.mData[5] = contactnameInfo.firstNamePronunce;
                cardFieldModel.mData[7] = contactnameInfo.lastNamePronunce;
                // The display value is rebuilt locally from the first, middle and last name, each
                // passed through StringUtil.filterNull. Prefix, suffix and the pronunciations take
                // no part in it.
                cardFieldModel.mValue = CardModelManager.getCombinedFullName(MyCardEditorActivity.this, StringUtil.filterNull(contactnameInfo.firstName), StringUtil.filterNull(contactnameInfo.middleName), StringUtil.filterNull(contactnameInfo.lastName));
                // A switch on a null String throws NullPointerException, so recognizeSource must
                // be present here and in the loops below. An unrecognized value falls to MANUAL,
                // source 0.
                switch (contactnameInfo.recognizeSource) {
                    case "FRONT_CARD":
                        cardFieldModel.mSource = 1;
                        break;
                    case "BACK_CARD":
                        cardFieldModel.mSource = 2;
                        break;
                    case "MANUAL":
                    default:
                        cardFieldModel.mSource = 0;
                        break;
                }
                cardFieldModel.mType = 1;

                card.mNormalizedFields.get(0).add(cardFieldModel);
            }

            for( ContactaddressInfo contactaddressInfo : myCardInfo.addresses ) {
                CardFieldModel cardFieldModel = new CardFieldModel();
                cardFieldModel.mCardID = myCardID;

                // Address parts use slots 0 street, 1 city, 2 state, 3 zip, 4 country name, 5
                // country code and 7 the address format as text. The upload reads the same slots.
                cardFieldModel.mData[1] = contactaddressInfo.city;
                cardFieldModel.mData[4] = contactaddressInfo.countryName;
                cardFieldModel.mData[5] = contactaddressInfo.countryCode;
                cardFieldModel.mData[3] = contactaddressInfo.zip;
                cardFieldModel.mData[2] = contactaddressInfo.state;
                cardFieldModel.mData[0] = contactaddressInfo.street;
                cardFieldModel.mData[7] = String.valueOf(contactaddressInfo.addressFormat);
                switch (contactaddressInfo.recognizeSource) {
                    case "FRONT_CARD":
                        cardFieldModel.mSource = 1;
                        break;
                    case "BACK_CARD":
                        cardFieldModel.mSource = 2;
                        break;
                    case "MANUAL":
                    default:
                        cardFieldModel.mSource = 0;
                        break;
                }

                cardFieldModel.mValueType = 4;
                cardFieldModel.mType = 3;

                // A null or unrecognized address type leaves mSubtype as the new CardFieldModel
                // set it. The upload then sends a type only if that value happens to be 301, 302
                // or 303.
                if( contactaddressInfo.type != null ) {
                    switch (contactaddressInfo.type) {
                        case "BUSINESS":
                            cardFieldModel.mSubtype = 301;
                            break;
                        case "HOME":
                            cardFieldModel.mSubtype = 302;
                            break;
                        case "OTHER":
                            cardFieldModel.mSubtype = 303;
                            break;
                        default:
                            break;
                    }
                }
                // The display value is rebuilt locally from the six text parts, with nulls passed
                // through StringUtil.filterNull as for names.
                cardFieldModel.mValue = CardModelManager.getCombinedFullAddress(
                                                StringUtil.filterNull(
                                                        contactaddressInfo.street),
                                                StringUtil.filterNull(
                                                        contactaddressInfo.city),
                                                StringUtil.filterNull(
                                                        contactaddressInfo.state),
                                                StringUtil.filterNull(
                                                        contactaddressInfo.zip),
                                                StringUtil.filterNull(contactaddressInfo.countryName),
                                                StringUtil.filterNull(contactaddressInfo.countryCode),
                                                -1,
                                                true);
                card.mNormalizedFields.get(4).add(cardFieldModel);
            }

            for( ContactdateInfo contactdateInfo : myCardInfo.dates ) {
                CardFieldModel cardFieldModel = new CardFieldModel();
                cardFieldModel.mCardID = myCardID;
                cardFieldModel.mValueType = 1;
                cardFieldModel.mValue = contactdateInfo.value;
                cardFieldModel.mType = 10;
                // Dates start as subtype 1003 and become 1002 only for CELEBRATION. A type that
                // StringUtil.isValid rejects stays 1003, which the upload sends back as OTHER.
                cardFieldModel.mSubtype = 1003;

                if( StringUtil.isValid(contactdateInfo.type) ) {
                    switch (contactdateInfo.type) {
                        case "CELEBRATION":
                            cardFieldModel.mSubtype = 1002;
                            break;
                        case "OTHER":
                        default:
                            cardFieldModel.mSubtype = 1003;
                            break;
                    }
                }
                card.mNormalizedFields.get(9).add(cardFieldModel);
            }

            for( ContactemailInfo contactemailInfo : myCardInfo.emails ) {
                CardFieldModel cardFieldModel = new CardFieldModel();
                cardFieldModel.mCardID = myCardID;
                cardFieldModel.mValueType = 1;
                cardFieldModel.mValue = contactemailInfo.value;
                cardFieldModel.mType = 7;
                // The e-mail type is switched on directly, so it too must be non-null. HOME gives
                // 702, BUSINESS gives 701 and everything else gives 703, which the upload turns
                // into OTHER.
                switch (contactemailInfo.type) {
                    case "HOME":
                        cardFieldModel.mSubtype = 702;
                        break;
                    case "BUSINESS":
                        cardFieldModel.mSubtype = 701;
                        break;
                    case "OTHER":
                    default:
                        cardFieldModel.mSubtype = 703;
                        break;
                }
                switch (contactemailInfo.recognizeSource) {
                    case "FRONT_CARD":
                        cardFieldModel.mSource = 1;
                        break;
                    case "BACK_CARD":
                        cardFieldModel.mSource = 2;
                        break;
                    case "MANUAL":
                    default:
                        cardFieldModel.mSource = 0;
                        break;
                }

                card.mNormalizedFields.get(2).add(cardFieldModel);
            }

            for( ContactIMInfo imInfo : myCardInfo.ims ) {
                CardFieldModel cardFieldModel = new CardFieldModel();
                cardFieldModel.mCardID = myCardID;
                cardFieldModel.mValue = imInfo.value;
                cardFieldModel.mValueType = 1;
                cardFieldModel.mType = 9;

                // IM types map to 901 through 908 and to 911 for GADU_GADU. OTHER and any
                // unrecognized string give 909, so after the next save an unrecognized type comes
                // back as OTHER.
                switch (imInfo.type) {
                    case "SKYPE":
                        cardFieldModel.mSubtype = 901;
                        break;
                    case "MSN":
                        cardFieldModel.mSubtype = 902;
                        break;
                    case "YAHOO":
                        cardFieldModel.mSubtype = 903;
                        break;
                    case "ICQ":
                        cardFieldModel.mSubtype = 904;
                        break;
                    case "QQ":
                        cardFieldModel.mSubtype = 905;
                        break;
                    case "JABBER":
                        cardFieldModel.mSubtype = 906;
                        break;
                    case "GOOGLE_TALK":
                        cardFieldModel.mSubtype = 907;
                        break;
                    case "AIM":
                        cardFieldModel.mSubtype = 908;
                        break;
                    case "GADU_GADU":
                        cardFieldModel.mSubtype = 911;
                        break;
                    case "OTHER":
                    default:
                        cardFieldModel.mSubtype = 909;
                        break;
                }
                switch (imInfo.recognizeSource) {
                    case "FRONT_CARD":
                        cardFieldModel.mSource = 1;
                        break;
                    case "BACK_CARD":
                        cardFieldModel.mSource = 2;
                        break;
                    case "MANUAL":
                    default:
                        cardFieldModel.mSource = 0;
                        break;
                }
                card.mNormalizedFields.get(6).add(cardFieldModel);
            }

            for( ContactjobinfoInfo contactjobinfoInfo : myCardInfo.jobinfos ) {
                CardFieldModel cardFieldModel = new CardFieldModel();
                cardFieldModel.mCardID = myCardID;
                // Job info keeps the company in slot 1, the department in slot 4 and the job title
                // in slot 6; mValue is not set for these fields here.
                cardFieldModel.mValueType = 4;
                cardFieldModel.mData[1] = contactjobinfoInfo.companyName;
                cardFieldModel.mData[4] = contactjobinfoInfo.department;
                cardFieldModel.mData[6] = contactjobinfoInfo.jobTitle;
                cardFieldModel.mType = 100;

                switch (contactjobinfoInfo.recognizeSource) {
                    case "FRONT_CARD":
                        cardFieldModel.mSource = 1;
                        break;
                    case "BACK_CARD":
                        cardFieldModel.mSource = 2;
                        break;
                    case "MANUAL":
                    default:
                        cardFieldModel.mSource = 0;
                        break;
                }

                card.mNormalizedFields.get(3).add(cardFieldModel);
            }

            for( ContactphoneInfo contactphoneInfo : myCardInfo.phones ) {
                CardFieldModel cardFieldModel = new CardFieldModel();
                cardFieldModel.mCardID = myCardID;
                cardFieldModel.mValueType = 1;
                cardFieldModel.mValue = contactphoneInfo.value;
                cardFieldModel.mType = 6;

                // Only the phone type tolerates null: null is mapped to the empty string, which
                // falls to the default case. OTHER_TEL and any unrecognized type share 609. For
                // example, GOOGLE_VOICE round-trips as 611, while an unrecognized string such as
                // PAGER would come back from the next save as OTHER_TEL.
                switch (contactphoneInfo.type == null ? "" : contactphoneInfo.type) {
                    case "HOME_FAX":
                        cardFieldModel.mSubtype = 608;
                        break;
                    case "BUSINESS_FAX":
                        cardFieldModel.mSubtype = 607;
                        break;
                    case "IPHONE":
                        cardFieldModel.mSubtype = 605;
                        break;
                    case "CELL":
                        cardFieldModel.mSubtype = 603;
                        break;
                    case "BBCALL":
                        cardFieldModel.mSubtype = 606;
                        break;
                    case "BUSINESS_TEL":
                        cardFieldModel.mSubtype = 601;
                        break;
                    case "HOME_TEL":
                        cardFieldModel.mSubtype = 602;
                        break;
                    case "MAIN":
                        cardFieldModel.mSubtype = 604;
                        break;
                    case "OTHER_TEL":
                        cardFieldModel.mSubtype = 609;
                        break;
                    case "GOOGLE_VOICE":
                        cardFieldModel.mSubtype = 611;
                        break;
                    default:
                        cardFieldModel.mSubtype = 609;
                        break;
                }
                switch (contactphoneInfo.recognizeSource) {
                    case "FRONT_CARD":
                        cardFieldModel.mSource = 1;
                        break;
                    case "BACK_CARD":
                        cardFieldModel.mSource = 2;
                        break;
                    case "MANUAL":
                    default:
                        cardFieldModel.mSource = 0;
                        break;
                }

                card.mNormalizedFields.get(1).add(cardFieldModel);
            }

            for( ContactsocialInfo contactsocialInfo : myCardInfo.socials ) {
                CardFieldModel cardFieldModel = new CardFieldModel();
                cardFieldModel.mCardID = myCardID;
                cardFieldModel.mValueType = 1;
                cardFieldModel.mValue = contactsocialInfo.value;
                cardFieldModel.mType = 15;

                // Social subtypes run from 1501 to 1507, with TWITTER at 1501 and FACEBOOK at
                // 1502. OTHER and unrecognized strings share 1507.
                switch (contactsocialInfo.type) {
                    case "FACEBOOK":
                        cardFieldModel.mSubtype = 1502;
                        break;
                    case "TWITTER":
                        cardFieldModel.mSubtype = 1501;
                        break;
                    case "FLICKER":
                        cardFieldModel.mSubtype = 1503;
                        break;
                    case "LINKEDIN":
                        cardFieldModel.mSubtype = 1504;
                        break;
                    case "MYSPACE":
                        cardFieldModel.mSubtype = 1505;
                        break;
                    case "WEIBO":
                        cardFieldModel.mSubtype = 1506;
                        break;
                    case "OTHER":
                    default:
                        cardFieldModel.mSubtype = 1507;
                        break;
                }
                switch (contactsocialInfo.recognizeSource) {
                    case "FRONT_CARD":
                        cardFieldModel.mSource = 1;
                        break;
                    case "BACK_CARD":
                        cardFieldModel.mSource = 2;
                        break;
                    case "MANUAL":
                    default:
                        cardFieldModel.mSource = 0;
                        break;
                }
                card.mNormalizedFields.get(7).add(cardFieldModel);
            }

            for( ContacturlInfo contacturlInfo : myCardInfo.urls ) {
                CardFieldModel cardFieldModel = new CardFieldModel();
                cardFieldModel.mCardID = myCardID;
                cardFieldModel.mValueType = 1;
                cardFieldModel.mValue = contacturlInfo.value;
                cardFieldModel.mType = 8;

                // URL subtypes are not contiguous: MAIN 801, BUSINESS 802, HOME 803, OTHER 804,
                // BLOG 809 and PERSONAL 810. An unrecognized type also becomes 804 and is uploaded
                // as OTHER.
                switch (contacturlInfo.type) {
                    case "MAIN":
                        cardFieldModel.mSubtype = 801;
                        break;
                    case "BUSINESS":
                        cardFieldModel.mSubtype = 802;
                        break;
                    case "HOME":
                        cardFieldModel.mSubtype = 803;
                        break;
                    case "PERSONAL":
                        cardFieldModel.mSubtype = 810;
                        break;
                    case "BLOG":
                        cardFieldModel.mSubtype = 809;
                        break;
                    case "OTHER":
                        cardFieldModel.mSubtype = 804;
                        break;
                    default:
                        cardFieldModel.mSubtype = 804;
                        break;
                }
                switch (contacturlInfo.recognizeSource) {
                    case "FRONT_CARD":
                        cardFieldModel.mSource = 1;
                        break;
                    case "BACK_CARD":
                        cardFieldModel.mSource = 2;
                        break;
                    case "MANUAL":
                    default:
                        cardFieldModel.mSource = 0;
                        break;
                }
                card.mNormalizedFields.get(5).add(cardFieldModel);
            }

            // The birthday goes to index 8 as type 104, while the other dates go to index 9 as
            // type 10.
            if( myCardInfo.birthday != null && myCardInfo.birthday.length() > 0 ) {
                rectModel = new CardFieldModel();
                rectModel.mCardID = myCardID;
                rectModel.mValue = myCardInfo.birthday;
                rectModel.mType = 104;
                rectModel.mValueType = 1;
                card.mNormalizedFields.get(8).add(rectModel);
            }

            // The note goes to index 12 as type 11. onActivityResult edits the first entry of that
            // list, and the upload sends only that first entry.
            if( myCardInfo.note != null && myCardInfo.note.length() > 0 ) {
                rectModel = new CardFieldModel();
                rectModel.mCardID = myCardID;
                rectModel.mValueType = 1;
                rectModel.mValue = myCardInfo.note;
                rectModel.mType = 11;
                card.mNormalizedFields.get(12).add(rectModel);
            }

            // The uniform number goes to index 11 as type 14. As with the note, only the first
            // entry is uploaded.
            if( myCardInfo.uniformNumber != null && myCardInfo.uniformNumber.length() > 0 ) {
                rectModel = new CardFieldModel();
                rectModel.mCardID = myCardID;
                rectModel.mValueType = 1;
                rectModel.mValue = myCardInfo.uniformNumber;
                rectModel.mType = 14;
                card.mNormalizedFields.get(11).add(rectModel);
            }

            return card;
        }

        /**
         * Runs on a pool thread but waits for each enqueued call by sleeping 1 ms at a time until
         * the callback clears mIsWaitingResponse. This turns the asynchronous Retrofit calls into
         * a strict sequence. A negative result from the token refresh is returned as is and skips
         * every request.
         */
        @Override
        protected Integer doInBackground(Void... voids) {
            mReturnCode = RestManager.refreshTokenOrLoginInApp(getApplicationContext());
            if(mReturnCode >= 0) {
                // Initial error.
                mReturnCode = -100;
                // The token is read after the refresh call returns, and the same PT is sent with
                // all three requests.
                final String PT = AppPreferenceManager.getInstance().getUserToken(getApplicationContext());

                // Without a MyCard service no request is made, and -100 is returned and reported
                // as an error by onPostExecute.
                if(RestClient.getMyCard() != null) {
                    // The flag is raised before enqueue, so the wait loop below cannot miss a
                    // callback that arrives quickly.
                    mIsWaitingResponse = true;
                    RestClient.getMyCard().get_mycard(PT, mMyCardID).enqueue(new Callback<MycardResponseResult>() {
                        @Override
                        public void onResponse(Call<MycardResponseResult> call, Response<MycardResponseResult> response) {
                            String logMessage = "";
                            // A null body is logged through the error body, and the response is
                            // then treated as a failure, giving -2.
                            if (response.body() == null) {
                                RestManager.logResponseBody(response.errorBody());
                                logMessage = String.format(
                                        Locale.US,
                                        "onResponse: [%d] [%s] [null] [%s]",
                                        response.code(),
                                        response.isSuccessful(),
                                        "");
                            } else {
                                String message = response.body().message;
                                logMessage = String.format(
                                        Locale.US, "onResponse: [%d] [%s] [%d] [%s]",
                                        response.code(),
                                        response.isSuccessful(), response.body().errorCode, message);
                            }

                            Log.i("ZenveTia", logMessage);
                            if( response.isSuccessful() && response.body() != null ) {
                                // Server error codes map to local codes: ERROR_CODE_IS_SUCCESSFUL
                                // gives 0, ERROR_CODE_UNAUTHORIZED -3, ERROR_CODE_UNBINDING_IP_ADDRESS
                                // -27, ERROR_CODE_ACCOUNT_LOCK -96, ERROR_CODE_SERVER_MAINTAIN_RESTORE
                                // -25, and anything else gives -2. ERROR_CODE_UNAUTHORIZED,
                                // ERROR_CODE_UNBINDING_IP_ADDRESS and ERROR_CODE_ACCOUNT_LOCK also
                                // restart the app from inside this callback. The same mapping is
                                // repeated in the image and upsert callbacks, so a new code has to
                                // be added in all of them.
                                if( response.body().errorCode == RestClient.ERROR_CODE_IS_SUCCESSFUL ) {
                                    // A success code with null data leaves mReturnCode at -100, so
                                    // the load fails instead of opening an editor without a card.
                                    if( response.body().data != null ) {
                                        mReturnCode = 0;
                                        // mCard is replaced here in the callback, before
                                        // mIsWaitingResponse is cleared. The worker thread
                                        // therefore continues only after the new model has been
                                        // stored.
                                        mCard = converterToCardModel(response.body().data, mMyCardID);
                                    }
                                } else if( response.body().errorCode == RestClient.ERROR_CODE_UNAUTHORIZED ) {
                                    mReturnCode = -3;
                                    MainActivity.restartApp(MyCardEditorActivity.this);
                                } else if(response.body().errorCode == RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS) {
                                    mReturnCode = -27;
                                    MainActivity.restartApp(MyCardEditorActivity.this);
                                } else if( response.body().errorCode == RestClient.ERROR_CODE_ACCOUNT_LOCK ) {
                                    mReturnCode = -96;
                                    MainActivity.restartApp(MyCardEditorActivity.this);
                                } else if( response.body().errorCode == RestClient.ERROR_CODE_SERVER_MAINTAIN_RESTORE ) {
                                    mReturnCode = -25;
                                } else {
                                    mReturnCode = -2;
                                }
                            } else {
                                mReturnCode = -2;
                            }

                            mIsWaitingResponse = false;
                        }

                        @Override
                        public void onFailure(Call<MycardResponseResult> call, Throwable t) {
                            String message = t.getMessage();
                            Log.i("ZenveTia", String.format(
                                            Locale.US, "onFailure: [%s] [%s]", t, message));
                            String throwable = t.toString();
                            // Failures are split by the throwable's text: anything whose toString
                            // contains "Timeout" gives -7, and every other failure gives -2.
                            if (StringUtil.isValid(throwable) && throwable.contains("Timeout")) {
                                mReturnCode = -7;
                            } else {
                                mReturnCode = -2;
                            }
                            mIsWaitingResponse = false;
                        }
                    });

                    // Busy-wait with 1 ms sleeps. It has no timeout of its own, so it ends only
                    // when one of the two callbacks runs.
                    while (mIsWaitingResponse) {
                        SystemClock.sleep(1);
                    }

                    // Both working images are deleted before the image requests, whatever the card
                    // request returned. No image from an earlier session survives, and an image
                    // the server lacks leaves no file.
                    FileUtil.deleteFile(MyCardEditorActivity.MYCARD_FILE);
                    FileUtil.deleteFile(MyCardEditorActivity.PROFILE_FILE);

                    // Get front image.
                    if( mReturnCode == 0 ) {
                        mIsWaitingResponse = true;
                        // The front image is requested as Base64 text under the side name "FRONT".
                        RestClient.getMyCard().get_mycard_image_base64(PT, "FRONT", mMyCardID).enqueue(new Callback<MessageResponseResult>() {
                            @Override
                            public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response) {
                                String logMessage = "";
                                if (response.body() == null) {
                                    RestManager.logResponseBody(response.errorBody());
                                    logMessage = String.format(
                                            Locale.US,
                                            "onResponse: [%d] [%s] [null] [%s]",
                                            response.code(),
                                            response.isSuccessful(),
                                            "");
                                } else {
                                    String message = response.body().message;
                                    logMessage = String.format(
                                            Locale.US, "onResponse: [%d] [%s] [%d] [%s]",
                                            response.code(),
                                            response.isSuccessful(), response.body().errorCode, message);
                                }

                                Log.i("ZenveTia", logMessage);
                                if( response.isSuccessful() && response.body() != null ) {
                                    if( response.body().errorCode == RestClient.ERROR_CODE_IS_SUCCESSFUL ) {
                                        // Success with null data keeps the 0 left by the card
                                        // request. Non-empty data is decoded and written to
                                        // MYCARD_FILE, while empty data writes nothing.
                                        if( response.body().data != null ) {
                                            mReturnCode = 0;
                                            if (response.body().data != null && response.body().data.length() > 0) {
                                                FileOutputStream out;

                                                // A write failure is only printed. mReturnCode stays
                                                // 0, so the editor opens without a front image file.
                                                try {
                                                    out = new FileOutputStream(MyCardEditorActivity.MYCARD_FILE);
                                                    out.write(Base64.decode(response.body().data, Base64.DEFAULT));
                                                    out.close();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    } else if( response.body().errorCode == RestClient.ERROR_CODE_RESOURCE_NOT_FOUND ) {
                                        // Not exist, it is ok.
                                        mReturnCode = 0;
                                    } else if( response.body().errorCode == RestClient.ERROR_CODE_UNAUTHORIZED ) {
                                        mReturnCode = -3;
                                        MainActivity.restartApp(MyCardEditorActivity.this);
                                    } else if(response.body().errorCode == RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS) {
                                        mReturnCode = -27;
                                        MainActivity.restartApp(MyCardEditorActivity.this);
                                    } else if( response.body().errorCode == RestClient.ERROR_CODE_ACCOUNT_LOCK ) {
                                        mReturnCode = -96;
                                        MainActivity.restartApp(MyCardEditorActivity.this);
                                    } else if( response.body().errorCode == RestClient.ERROR_CODE_SERVER_MAINTAIN_RESTORE ) {
                                        mReturnCode = -25;
                                    } else {
                                        mReturnCode = -2;
                                    }
                                } else {
                                    mReturnCode = -2;
                                }

                                mIsWaitingResponse = false;
                            }

                            @Override
                            public void onFailure(Call<MessageResponseResult> call, Throwable t) {
                                String message = t.getMessage();
                                Log.i("ZenveTia", String.format(
                                        Locale.US, "onFailure: [%s] [%s]", t, message));
                                String throwable = t.toString();
                                if (StringUtil.isValid(throwable) && throwable.contains("Timeout")) {
                                    mReturnCode = -7;
                                } else {
                                    mReturnCode = -2;
                                }
                                mIsWaitingResponse = false;
                            }
                        });

                        while (mIsWaitingResponse) {
                            SystemClock.sleep(1);
                        }
                    }

                    // Get profile (logo) image.
                    if( mReturnCode == 0 ) {
                        mIsWaitingResponse = true;
                        // The logo request repeats the front-image handling with the side name
                        // "LOGO" and writes PROFILE_FILE. It runs only when the front-image stage
                        // ended with 0, which includes the not-found case.
                        RestClient.getMyCard().get_mycard_image_base64(PT, "LOGO", mMyCardID).enqueue(new Callback<MessageResponseResult>() {
                            @Override
                            public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response) {
                                String logMessage = "";
                                if (response.body() == null) {
                                    RestManager.logResponseBody(response.errorBody());
                                    logMessage = String.format(
                                            Locale.US,
                                            "onResponse: [%d] [%s] [null] [%s]",
                                            response.code(),
                                            response.isSuccessful(),
                                            "");
                                } else {
                                    String message = response.body().message;
                                    logMessage = String.format(
                                            Locale.US, "onResponse: [%d] [%s] [%d] [%s]",
                                            response.code(),
                                            response.isSuccessful(), response.body().errorCode, message);
                                }

                                Log.i("ZenveTia", logMessage);
                                if( response.isSuccessful() && response.body() != null ) {
                                    if( response.body().errorCode == RestClient.ERROR_CODE_IS_SUCCESSFUL ) {
                                        if (response.body().data != null) {
                                            mReturnCode = 0;

                                            if (response.body().data != null && response.body().data.length() > 0) {
                                                FileOutputStream out;
                                                try {
                                                    out = new FileOutputStream(MyCardEditorActivity.PROFILE_FILE);
                                                    out.write(Base64.decode(response.body().data, Base64.DEFAULT));
                                                    out.close();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    } else if( response.body().errorCode == RestClient.ERROR_CODE_RESOURCE_NOT_FOUND ) {
                                        // Not exist, it is ok.
                                        mReturnCode = 0;
                                    } else if( response.body().errorCode == RestClient.ERROR_CODE_UNAUTHORIZED ) {
                                        mReturnCode = -3;
                                        MainActivity.restartApp(MyCardEditorActivity.this);
                                    } else if(response.body().errorCode == RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS) {
                                        mReturnCode = -27;
                                        MainActivity.restartApp(MyCardEditorActivity.this);
                                    } else if( response.body().errorCode == RestClient.ERROR_CODE_ACCOUNT_LOCK ) {
                                        mReturnCode = -96;
                                        MainActivity.restartApp(MyCardEditorActivity.this);
                                    } else if( response.body().errorCode == RestClient.ERROR_CODE_SERVER_MAINTAIN_RESTORE ) {
                                        mReturnCode = -25;
                                    } else {
                                        mReturnCode = -2;
                                    }
                                } else {
                                    mReturnCode = -2;
                                }

                                mIsWaitingResponse = false;
                            }

                            @Override
                            public void onFailure(Call<MessageResponseResult> call, Throwable t) {
                                String message = t.getMessage();
                                Log.i("ZenveTia", String.format(
                                        Locale.US, "onFailure: [%s] [%s]", t, message));
                                String throwable = t.toString();
                                if (StringUtil.isValid(throwable) && throwable.contains("Timeout")) {
                                    mReturnCode = -7;
                                } else {
                                    mReturnCode = -2;
                                }
                                mIsWaitingResponse = false;
                            }
                        });

                        while (mIsWaitingResponse) {
                            SystemClock.sleep(1);
                        }
                    }
                }
            }

            // Returns the last stage's code; onPostExecute reads the field mReturnCode, which
            // holds the same value.
            return mReturnCode ;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            hideProgressDialog();
            // Any negative code shows the ErrorCodeUtil message and closes the editor, so no
            // fragment is attached for a card that failed to load.
            if(mReturnCode < 0) {
                String errorMessage = ErrorCodeUtil.queryErrorMessage(MyCardEditorActivity.this, mReturnCode);
                Toast.makeText(MyCardEditorActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                finish();
            } else {
                // A fragment already in the container, such as one the fragment manager restored,
                // is reused. A new one is added only when none is found.
                mCardEditorFragment = (MyCardEditorFragment) getSupportFragmentManager().findFragmentById(R.id.frameLayout_MyCardEditorFragment);
                if( mCardEditorFragment == null ) {
                    mCardEditorFragment = MyCardEditorFragment.newInstance();
                    getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_MyCardEditorFragment, mCardEditorFragment).commit();
                }
            }
            super.onPostExecute(integer);
        }

    }

    /**
     * Saves mCard and the two image files with one upsert request, using the same token refresh,
     * wait loop and error mapping as GetMyCardDataTask. On success it deletes the working images
     * and finishes with RESULT_OK. On failure it shows the error and leaves the editor open, so
     * the save can be tried again.
     */
    private class UpdateMyCardDataTask extends AsyncTask<Void, Void, Integer> {

        private volatile boolean mIsWaitingResponse;
        private int mReturnCode;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Reverse of converterToCardModel. Each field list becomes the matching server list,
         * numeric subtypes become type strings, and mSource 1 and 2 become FRONT_CARD and
         * BACK_CARD, with anything else becoming MANUAL. A subtype without a case leaves the
         * server type unset, except for e-mails, which fall back to OTHER.
         */
        private MycardUpdateVo converterToMycardInfo(final CardModel myCardInfo) {
            MycardUpdateVo myCardUpdateVo = new MycardUpdateVo();

            if( myCardInfo.mFrontRecognizedLang != null && myCardInfo.mFrontRecognizedLang.length() > 0 ) {
                // Integer.valueOf throws NumberFormatException for non-numeric text, so these
                // fields must hold digits, as converterToCardModel produces them.
                myCardUpdateVo.recogLanguageFront = Integer.valueOf(myCardInfo.mFrontRecognizedLang);
            }
            if( myCardInfo.mRearRecognizedLang != null && myCardInfo.mRearRecognizedLang.length() > 0 ) {
                myCardUpdateVo.recogLanguageBack = Integer.valueOf(myCardInfo.mRearRecognizedLang);
            }

            // Images are read from the working files at conversion time and Base64-encoded without
            // line breaks. A missing or empty file leaves that image field unset.
            byte[] imageBytes = FileUtil.readBytesFromFile(MyCardEditorActivity.MYCARD_FILE);
            if( imageBytes != null && imageBytes.length > 0 ) {
                myCardUpdateVo.frontImageBase64 = Base64.encodeToString(imageBytes, Base64.NO_WRAP);
            }
            imageBytes = FileUtil.readBytesFromFile(MyCardEditorActivity.PROFILE_FILE);
            if( imageBytes != null && imageBytes.length > 0 ) {
                myCardUpdateVo.logoImageBase64 = Base64.encodeToString(imageBytes, Base64.NO_WRAP);
            }

            // Every nickname entry is visited, so with several entries the last one is sent.
            for( CardFieldModel nickname : myCardInfo.mNormalizedFields.get(10) ) {
                myCardUpdateVo.nickname = nickname.mValue;
            }
            // Each server list is created even when the category is empty, so a cleared category
            // is sent as an empty list, not as null.
            myCardUpdateVo.names = new ArrayList<>();
            for( CardFieldModel name : myCardInfo.mNormalizedFields.get(0) ) {
                ContactnameInfo contactnameInfo = new ContactnameInfo();
                contactnameInfo.prefix = name.mData[0];
                contactnameInfo.firstName = name.mData[1];
                contactnameInfo.middleName = name.mData[2];
                contactnameInfo.lastName = name.mData[3];
                contactnameInfo.suffix = name.mData[4];
                contactnameInfo.firstNamePronunce = name.mData[5];
                contactnameInfo.lastNamePronunce = name.mData[7];
                switch (name.mSource) {
                    case 1:
                        contactnameInfo.recognizeSource = "FRONT_CARD";
                        break;
                    case 2:
                        contactnameInfo.recognizeSource = "BACK_CARD";
                        break;
                    default:
                        contactnameInfo.recognizeSource = "MANUAL";
                        break;
                }

                myCardUpdateVo.names.add(contactnameInfo);
            }

            myCardUpdateVo.addresses = new ArrayList<>();
            for( CardFieldModel address : myCardInfo.mNormalizedFields.get(4) ) {
                ContactaddressInfo contactaddressInfo = new ContactaddressInfo();
                contactaddressInfo.city = address.mData[1];
                contactaddressInfo.countryName = address.mData[4];
                contactaddressInfo.countryCode = address.mData[5];
                contactaddressInfo.zip = address.mData[3];
                contactaddressInfo.state = address.mData[2];
                contactaddressInfo.street = address.mData[0];

                // Slot 7 holds the address format as text. It is parsed only when present, so an
                // empty slot sends no format.
                if( address.mData[7] != null && address.mData[7].length() > 0 ) {
                    contactaddressInfo.addressFormat = Integer.valueOf(address.mData[7]);
                }
                switch (address.mSubtype) {
                    case 301:
                        contactaddressInfo.type = "BUSINESS";
                        break;
                    case 302:
                        contactaddressInfo.type = "HOME";
                        break;
                    case 303:
                        contactaddressInfo.type = "OTHER";
                        break;
                    default:
                        break;
                }
                switch (address.mSource) {
                    case 1:
                        contactaddressInfo.recognizeSource = "FRONT_CARD";
                        break;
                    case 2:
                        contactaddressInfo.recognizeSource = "BACK_CARD";
                        break;
                    default:
                        contactaddressInfo.recognizeSource = "MANUAL";
                        break;
                }

                myCardUpdateVo.addresses.add(contactaddressInfo);
            }
            Log.i("Dbg20201119", "myCardUpdateVo.addresses.size()=" + myCardUpdateVo.addresses.size());
            myCardUpdateVo.dates = new ArrayList<>();
            for( CardFieldModel date : myCardInfo.mNormalizedFields.get(9) ) {
                ContactdateInfo contactdateInfo = new ContactdateInfo();
                contactdateInfo.value = date.mValue;
                switch (date.mSubtype) {
                    case 1002:
                        contactdateInfo.type = "CELEBRATION";
                        break;
                    case 1003:
                        contactdateInfo.type = "OTHER";
                        break;
                    default:
                        break;
                }
                myCardUpdateVo.dates.add(contactdateInfo);
            }

            myCardUpdateVo.emails = new ArrayList<>();
            for( CardFieldModel email : myCardInfo.mNormalizedFields.get(2) ) {
                ContactemailInfo contactemailInfo = new ContactemailInfo();
                contactemailInfo.value = email.mValue;
                switch (email.mSubtype) {
                    case 702:
                        contactemailInfo.type = "HOME";
                        break;
                    case 701:
                        contactemailInfo.type = "BUSINESS";
                        break;
                    default:
                        contactemailInfo.type = "OTHER";
                        break;
                }
                switch (email.mSource) {
                    case 1:
                        contactemailInfo.recognizeSource = "FRONT_CARD";
                        break;
                    case 2:
                        contactemailInfo.recognizeSource = "BACK_CARD";
                        break;
                    default:
                        contactemailInfo.recognizeSource = "MANUAL";
                        break;
                }
                myCardUpdateVo.emails.add(contactemailInfo);
            }

            myCardUpdateVo.ims = new ArrayList<>();
            for( CardFieldModel im : myCardInfo.mNormalizedFields.get(6) ) {
                ContactIMInfo contactIMInfo = new ContactIMInfo();
                contactIMInfo.value = im.mValue;
                switch (im.mSubtype) {
                    case 901:
                        contactIMInfo.type = "SKYPE";
                        break;
                    case 902:
                        contactIMInfo.type = "MSN";
                        break;
                    case 903:
                        contactIMInfo.type = "YAHOO";
                        break;
                    case 904:
                        contactIMInfo.type = "ICQ";
                        break;
                    case 905:
                        contactIMInfo.type = "QQ";
                        break;
                    case 906:
                        contactIMInfo.type = "JABBER";
                        break;
                    case 907:
                        contactIMInfo.type = "GOOGLE_TALK";
                        break;
                    case 908:
                        contactIMInfo.type = "AIM";
                        break;
                    case 909:
                        contactIMInfo.type = "OTHER";
                        break;
                    case 911:
                        contactIMInfo.type = "GADU_GADU";
                        break;
                    default:
                        break;
                }
                switch (im.mSource) {
                    case 1:
                        contactIMInfo.recognizeSource = "FRONT_CARD";
                        break;
                    case 2:
                        contactIMInfo.recognizeSource = "BACK_CARD";
                        break;
                    default:
                        contactIMInfo.recognizeSource = "MANUAL";
                        break;
                }
                myCardUpdateVo.ims.add(contactIMInfo);
            }

            myCardUpdateVo.jobinfos = new ArrayList<>();
            for( CardFieldModel company : myCardInfo.mNormalizedFields.get(3) ) {
                ContactjobinfoInfo contactjobinfoInfo = new ContactjobinfoInfo();
                contactjobinfoInfo.companyName = company.mData[1];
                contactjobinfoInfo.department = company.mData[4];
                contactjobinfoInfo.jobTitle = company.mData[6];
                switch (company.mSource) {
                    case 1:
                        contactjobinfoInfo.recognizeSource = "FRONT_CARD";
                        break;
                    case 2:
                        contactjobinfoInfo.recognizeSource = "BACK_CARD";
                        break;
                    default:
                        contactjobinfoInfo.recognizeSource = "MANUAL";
                        break;
                }
                // Slot 2 is sent as companyPronunce; converterToCardModel writes nothing to that
                // slot.
                contactjobinfoInfo.companyPronunce = company.mData[2];
                myCardUpdateVo.jobinfos.add(contactjobinfoInfo);
            }

            myCardUpdateVo.phones = new ArrayList<>();
            for( CardFieldModel phone : myCardInfo.mNormalizedFields.get(1) ) {
                ContactphoneInfo contactphoneInfo = new ContactphoneInfo();
                contactphoneInfo.value = phone.mValue;
                switch (phone.mSubtype) {
                    case 608:
                        contactphoneInfo.type = "HOME_FAX";
                        break;
                    case 607:
                        contactphoneInfo.type = "BUSINESS_FAX";
                        break;
                    case 605:
                        contactphoneInfo.type = "IPHONE";
                        break;
                    case 603:
                        contactphoneInfo.type = "CELL";
                        break;
                    case 606:
                        contactphoneInfo.type = "BBCALL";
                        break;
                    case 601:
                        contactphoneInfo.type = "BUSINESS_TEL";
                        break;
                    case 602:
                        contactphoneInfo.type = "HOME_TEL";
                        break;
                    case 604:
                        contactphoneInfo.type = "MAIN";
                        break;
                    case 609:
                        contactphoneInfo.type = "OTHER_TEL";
                        break;
                    case 611:
                        contactphoneInfo.type = "GOOGLE_VOICE";
                        break;
                    default:
                        break;
                }
                switch (phone.mSource) {
                    case 1:
                        contactphoneInfo.recognizeSource = "FRONT_CARD";
                        break;
                    case 2:
                        contactphoneInfo.recognizeSource = "BACK_CARD";
                        break;
                    default:
                        contactphoneInfo.recognizeSource = "MANUAL";
                        break;
                }
                myCardUpdateVo.phones.add(contactphoneInfo);
            }

            myCardUpdateVo.socials = new ArrayList<>();
            for( CardFieldModel social : myCardInfo.mNormalizedFields.get(7) ) {
                ContactsocialInfo contactsocialInfo = new ContactsocialInfo();
                contactsocialInfo.value = social.mValue;
                switch (social.mSubtype) {
                    case 1502:
                        contactsocialInfo.type = "FACEBOOK";
                        break;
                    case 1501:
                        contactsocialInfo.type = "TWITTER";
                        break;
                    case 1503:
                        contactsocialInfo.type = "FLICKER";
                        break;
                    case 1504:
                        contactsocialInfo.type = "LINKEDIN";
                        break;
                    case 1505:
                        contactsocialInfo.type = "MYSPACE";
                        break;
                    case 1506:
                        contactsocialInfo.type = "WEIBO";
                        break;
                    case 1507:
                        contactsocialInfo.type = "OTHER";
                        break;
                    default:
                        break;
                }
                switch (social.mSource) {
                    case 1:
                        contactsocialInfo.recognizeSource = "FRONT_CARD";
                        break;
                    case 2:
                        contactsocialInfo.recognizeSource = "BACK_CARD";
                        break;
                    default:
                        contactsocialInfo.recognizeSource = "MANUAL";
                        break;
                }
                myCardUpdateVo.socials.add(contactsocialInfo);
            }

            myCardUpdateVo.urls = new ArrayList<>();
            for( CardFieldModel url : myCardInfo.mNormalizedFields.get(5) ) {
                ContacturlInfo contacturlInfo = new ContacturlInfo();
                contacturlInfo.value = url.mValue;
                switch (url.mSubtype) {
                    case 801:
                        contacturlInfo.type = "MAIN";
                        break;
                    case 802:
                        contacturlInfo.type = "BUSINESS";
                        break;
                    case 803:
                        contacturlInfo.type = "HOME";
                        break;
                    case 810:
                        contacturlInfo.type = "PERSONAL";
                        break;
                    case 809:
                        contacturlInfo.type = "BLOG";
                        break;
                    case 804:
                        contacturlInfo.type = "OTHER";
                        break;
                    default:
                        break;
                }
                switch (url.mSource) {
                    case 1:
                        contacturlInfo.recognizeSource = "FRONT_CARD";
                        break;
                    case 2:
                        contacturlInfo.recognizeSource = "BACK_CARD";
                        break;
                    default:
                        contacturlInfo.recognizeSource = "MANUAL";
                        break;
                }
                myCardUpdateVo.urls.add(contacturlInfo);
            }

            // Birthday, note and uniform number send only the first entry of their list; any
            // further entries are not sent.
            if( myCardInfo.mNormalizedFields.get(8) != null
                    && myCardInfo.mNormalizedFields.get(8).size() > 0 ) {
                myCardUpdateVo.birthday = myCardInfo.mNormalizedFields.get(8).get(0).mValue;
            }
            if( myCardInfo.mNormalizedFields.get(12) != null
                    && myCardInfo.mNormalizedFields.get(12).size() > 0 ) {
                myCardUpdateVo.note = myCardInfo.mNormalizedFields.get(12).get(0).mValue;
            }
            if( myCardInfo.mNormalizedFields.get(11) != null
                    && myCardInfo.mNormalizedFields.get(11).size() > 0 ) {
                myCardUpdateVo.uniformNumber = myCardInfo.mNormalizedFields.get(11).get(0).mValue;
            }

            return myCardUpdateVo;
        }

        /**
         * Same sequence as the load: token refresh, -100 as the initial error, one enqueued call,
         * then a busy-wait on mIsWaitingResponse. Without a MyCard service, -100 is returned.
         */
        @Override
        protected Integer doInBackground(Void... voids) {
            mReturnCode = RestManager.refreshTokenOrLoginInApp(getApplicationContext());
            if(mReturnCode >= 0) {
                // Initial error.
                mReturnCode = -100;
                final String PT = AppPreferenceManager.getInstance().getUserToken(getApplicationContext());

                if(RestClient.getMyCard() != null) {
                    mIsWaitingResponse = true;
                    // The request body is built on this worker thread from the shared mCard and
                    // the image files as they are at this moment. Changes made after this line are
                    // not part of the upload.
                    MycardUpdateVo myCardInfo = converterToMycardInfo(mCard);
                    RestClient.getMyCard().upsert_mycard(PT, myCardInfo, mMyCardID).enqueue(new Callback<MessageResponseResult>() {
                        @Override
                        public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response) {
                            String logMessage = "";
                            if (response.body() == null) {
                                RestManager.logResponseBody(response.errorBody());
                                logMessage = String.format(
                                        Locale.US,
                                        "onResponse: [%d] [%s] [null] [%s]",
                                        response.code(),
                                        response.isSuccessful(),
                                        "");
                            } else {
                                String message = response.body().message;
                                logMessage = String.format(
                                        Locale.US, "onResponse: [%d] [%s] [%d] [%s]",
                                        response.code(),
                                        response.isSuccessful(), response.body().errorCode, message);
                            }

                            Log.i("ZenveTia", logMessage);
                            if( response.isSuccessful() && response.body() != null ) {
                                // Success needs errorCode ERROR_CODE_IS_SUCCESSFUL and non-null
                                // data. ERROR_CODE_IS_SUCCESSFUL without data keeps -100 and is
                                // shown as an error.
                                if( response.body().errorCode == RestClient.ERROR_CODE_IS_SUCCESSFUL ) {
                                    if( response.body().data != null ) {
                                        mReturnCode = 0;
                                    }
                                } else if( response.body().errorCode == RestClient.ERROR_CODE_UNAUTHORIZED ) {
                                    mReturnCode = -3;
                                    MainActivity.restartApp(MyCardEditorActivity.this);
                                } else if(response.body().errorCode == RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS) {
                                    mReturnCode = -27;
                                    MainActivity.restartApp(MyCardEditorActivity.this);
                                } else if( response.body().errorCode == RestClient.ERROR_CODE_ACCOUNT_LOCK ) {
                                    mReturnCode = -96;
                                    MainActivity.restartApp(MyCardEditorActivity.this);
                                } else if( response.body().errorCode == RestClient.ERROR_CODE_SERVER_MAINTAIN_RESTORE ) {
                                    mReturnCode = -25;
                                } else {
                                    mReturnCode = -2;
                                }
                            } else {
                                mReturnCode = -2;
                            }

                            mIsWaitingResponse = false;
                        }

                        @Override
                        public void onFailure(Call<MessageResponseResult> call, Throwable t) {
                            String message = t.getMessage();
                            Log.i("ZenveTia", String.format(
                                    Locale.US, "onFailure: [%s] [%s]", t, message));
                            String throwable = t.toString();
                            if (StringUtil.isValid(throwable) && throwable.contains("Timeout")) {
                                mReturnCode = -7;
                            } else {
                                mReturnCode = -2;
                            }

                            mIsWaitingResponse = false;
                        }
                    });

                    while (mIsWaitingResponse) {
                        SystemClock.sleep(1);
                    }
                }
            }

            return mReturnCode ;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            // On failure the activity stays open with its working images intact, so the save can
            // be retried. On success the images are deleted before the activity finishes with
            // RESULT_OK.
            hideProgressDialog();
            if(mReturnCode < 0) {
                String errorMessage = ErrorCodeUtil.queryErrorMessage(MyCardEditorActivity.this, mReturnCode);
                Toast.makeText(MyCardEditorActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            } else {
                FileUtil.deleteFile(MyCardEditorActivity.MYCARD_FILE);
                FileUtil.deleteFile(MyCardEditorActivity.PROFILE_FILE);
                setResult(Activity.RESULT_OK);
                finish();
            }
            super.onPostExecute(integer);
        }
    }

    /**
     * Values of mFileExplorerResultType. ChangeImageTask handles PROFILE and FRONT_IMAGE;
     * REAR_IMAGE falls to its default branch and returns false without touching any file.
     */
    public static final class FILE_EXPLORER_RESULT_TYPE {
        public static final int PROFILE = 0;
        public static final int FRONT_IMAGE = 1;
        public static final int REAR_IMAGE = 2;
    }

    /**
     * Applies a picked file to the image chosen by mFileExplorerResultType, using only the first
     * path it is given. The file copying runs in the background. Starting the image processor and
     * refreshing the fragment happen in onPostExecute, on the main thread.
     */
    private class ChangeImageTask extends AsyncTask<String, Void, Boolean> {
        /**
         * The task's own spinner, separate from the activity's mProgressDialog, which this field
         * shadows inside the task.
         */
        private ProgressDialog mProgressDialog;
        private byte mRecogLang;
        /**
         * Intent for ImageProcessMain, built in doInBackground for the profile case and started in
         * onPostExecute. It stays null when the file is missing or the copy fails, and then
         * nothing is launched.
         */
        private Intent mIntent;

        public ChangeImageTask() {
            mProgressDialog = null;
            mIntent = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(MyCardEditorActivity.this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(getResources().getString(R.string.Tip_PleaseWait));
            mProgressDialog.show();
        }

        private void setLanguage(byte language) {
            mRecogLang = language;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            boolean result = true;
            // The scratch path is reset and any leftover scratch file deleted before copying, so
            // each pick starts from an empty target.
            mTempImagePath = FileManager.TEMP_PATH + TEMP_IMAGE_NAME + ".jpg";
            FileUtil.deleteFile(mTempImagePath);
            switch (mFileExplorerResultType) {
                case FILE_EXPLORER_RESULT_TYPE.PROFILE: {
                    // Profile: the picked file is copied to the scratch path and queued for
                    // ImageProcessMain with PROFILE_FILE as the second path. The image processor's
                    // answer arrives in onActivityResult under request code 1000.
                    if( FileUtil.isFileExists(strings[0])
                            && FileUtil.copyFileForResize(strings[0], mTempImagePath) ) {
                        ArrayList<String> imagesPath = new ArrayList<String>();
                        imagesPath.add(mTempImagePath);
                        imagesPath.add(PROFILE_FILE);
                        ImageProcessPref pref = new ImageProcessPref(imagesPath, 1, getApplicationInfo().dataDir + File.separator);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("ImageProcessPref", pref);
                        mIntent = new Intent();
                        mIntent.putExtras(bundle);
                        mIntent.setClass(MyCardEditorActivity.this, ImageProcessMain.class);
                    }
                    // The profile image is handed to the image processor; no card image is replaced here.
                    result = false;
                }
                    break;
                // Front image: the source is copied to the scratch path, and that copy is copied
                // again onto MYCARD_FILE. MYCARD_FILE is deleted first, so a failed second copy
                // leaves no old front image. mIsImageEdited is set only when the second copy
                // succeeds.
                case FILE_EXPLORER_RESULT_TYPE.FRONT_IMAGE: {
                    // Save the source photo.
                    if( FileUtil.isFileExists(strings[0]) == false
                            || FileUtil.copyFileForResize(strings[0], mTempImagePath) == false ) {
                        result = false;
                    } else {
                        MyCardEditorFragment.mIsFrontImage = true;
                        FileUtil.deleteFile(MYCARD_FILE);
                        if( FileUtil.copyFileForResize(mTempImagePath, MYCARD_FILE) ) {
                            mIsImageEdited = true;
                        } else {
                            result = false;
                        }
                    }
                }
                    break;
                default:
                    result = false;
                    break;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // The dismiss is skipped once the activity is finishing.
            if( mProgressDialog != null ) {
                if( mProgressDialog.isShowing() && isFinishing() == false ) {
                    mProgressDialog.dismiss();
                }
            }
            // mFileExplorerResultType is read again here, so it must still hold the value that
            // doInBackground used.
            switch (mFileExplorerResultType) {
                case FILE_EXPLORER_RESULT_TYPE.PROFILE: {
                    if( mIntent != null ) {
                        startActivityForResult(mIntent, 1000);
                    }
                }
                    break;
                case FILE_EXPLORER_RESULT_TYPE.FRONT_IMAGE: {
                    // For the front image, the card image and the profile frame are both redrawn,
                    // and only when the copy succeeded.
                    if( aBoolean && mCardEditorFragment != null ) {
                        mCardEditorFragment.refreshCardImage();
                        mCardEditorFragment.refreshProfileFrame();
                    }
                }
                    break;
            }

            super.onPostExecute(aBoolean);
        }

    }

    /**
     * Runs card recognition on an image file and rebuilds every field of mCard from the parsed
     * result. setLanguage must be called first because mFilePath is set only there. Both callers
     * in this class pass MYCARD_FILE, so JpegFileRotation writes to the same path it reads from.
     */
    private class RecognizeCardTask extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog mProgressDialog;
        private byte mRecogLang;
        private String mFilePath;

        public RecognizeCardTask() {
            mProgressDialog = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(MyCardEditorActivity.this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(getResources().getString(R.string.Tip_PleaseWait));
            mProgressDialog.show();
        }

        /**
         * Must run before executeOnExecutor, because doInBackground reads both values.
         */
        private void setLanguage(byte language, String filePath) {
            mRecogLang = language;
            mFilePath = filePath;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                // The first signature of the app's own package, as its char-string bytes, is
                // passed to the native recognizer along with the image. When signatures are null
                // or the package lookup fails, nothing is recognized and mCard keeps its fields.
                Signature[] sigs = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
                if( sigs != null ) {
                    byte[] imageData = FileUtil.readBytesFromFile(mFilePath);
                    // Fixed buffer of 1024 chars that JNISDK.Understanding_BizCard_Batch fills and
                    // that the parser then receives as the raw result.
                    char[] result = new char[1024];
                    // The export language setting is narrowed to a byte for the native call.
                    int convertCode = AppPreferenceManager.getInstance().getExportLang(MyCardEditorActivity.this);
                    int width = JNISDK.Understanding_BizCard_Batch(FileManager.PRIVATE_ROOT_PATH.getBytes(), imageData,
                            1, 1, result, (byte) -1, mRecogLang, (byte) convertCode, sigs[0].toCharsString().getBytes());

                    // A positive return value is passed as the width argument of JpegFileRotation,
                    // which writes MYCARD_FILE from mFilePath. A zero or negative value skips that
                    // step.
                    if (width > 0) {
                        JNISDK.JpegFileRotation(mFilePath.getBytes(), width, MYCARD_FILE.getBytes());
                    }

                    ParserUtil.PARSER_PARAM parserParam = new ParserUtil.PARSER_PARAM();
                    parserParam.mCardSide = 0;
                    parserParam.mCardType = 0;
                    parserParam.mRecogLang = mRecogLang;
                    parserParam.mResult = result;
                    parserParam.mUILanguage = VersionManager.getUILanguage(getApplicationContext());
                    parserParam.mIsPhoneFormat = AppPreferenceManager.getAutoPhoneFormatValue(MyCardEditorActivity.this);
                    parserParam.mIsAddCountryCode = AppPreferenceManager.getAutoPhoneCountryCodeValue(MyCardEditorActivity.this);
                    // All field lists are cleared before parsing. Fields entered before
                    // recognition, the note included, are therefore gone unless the parser
                    // produces them again.
                    for( ArrayList<CardFieldModel> list : mCard.mNormalizedFields ) {
                        list.clear();
                    }
                    BitmapFactory.Options options = BitmapUtil.getSizeOptions(mFilePath);
                    // The parser receives the longer side of the image bounds read from
                    // mFilePath; a 1600 by 900 image gives 1600.
                    int maxLength = Math.max(options.outWidth, options.outHeight);
                    ParserUtil.parseKernelResult(MyCardEditorActivity.this, mCard, result, parserParam, maxLength);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Returns true in every case, including when signatures were missing or the package
            // lookup failed; onPostExecute passes the value only to the superclass.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if( mProgressDialog != null ) {
                if( mProgressDialog.isShowing() && isFinishing() == false ) {
                    mProgressDialog.dismiss();
                }
            }
            // After recognition the field lists, card image and profile frame are all reloaded.
            // Both dirty flags are set whether or not anything was recognized.
            if( mCardEditorFragment != null ) {
                mCardEditorFragment.loadFieldListLayouts();
                mCardEditorFragment.refreshCardImage();
                mCardEditorFragment.refreshProfileFrame();
            }
            mIsContentsEdited = true;
            mIsImageEdited = true;

            super.onPostExecute(aBoolean);
        }
    }

}
