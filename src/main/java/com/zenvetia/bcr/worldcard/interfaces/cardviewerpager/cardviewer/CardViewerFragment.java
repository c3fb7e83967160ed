/*
 * Displays one stored business card as a scrolling page of its fields under a collapsing
 * card-image header. It also offers the card's actions: favourite, note, edit, share, export to
 * system contacts, re-recognition, social search, delete, choosing viewer accounts and, in the
 * translating mode, machine translation of names, addresses and company data. The mode number
 * given to newInstance fixes which actions are enabled, and onCreate loads the card model that the
 * builders, listeners and tasks then read and change in place. onActivityCreated and
 * onConfigurationChanged inflate the view tree and initLayout arranges it for the current
 * orientation; a one-shot global-layout listener then calls initView and refreshCardImage once the
 * root has a real size. AsyncTasks load images, toggle favourites, run recognition and translate
 * off the UI thread, then rebuild the field list in onPostExecute, while account lookups report
 * back through a single Handler.
 */
package com.zenvetia.bcr.worldcard.interfaces.cardviewerpager.cardviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.zenvetia.bcr.JNISDK;
import com.zenvetia.bcr.worldcard.activities.AccountManageActivity;
import com.zenvetia.bcr.worldcard.activities.CardEditorActivity;
import com.zenvetia.bcr.worldcard.activities.CardViewerActivity;
import com.zenvetia.bcr.worldcard.activities.CategoryPickerActivity;
import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.activities.NoteActivity;
import com.zenvetia.bcr.worldcard.activities.ShareActivity;
import com.zenvetia.bcr.worldcard.exchange.Contact_IO;
import com.zenvetia.bcr.worldcard.interfaces.company.RestTask.OtherAccountListTask;
import com.zenvetia.bcr.worldcard.interfaces.company.main.MultipleSelectedAccountFragment;
import com.zenvetia.bcr.worldcard.interfaces.normals.sheets.TopSheet;
import com.zenvetia.bcr.worldcard.interfaces.setting.InfoDetailsAdapter;
import com.zenvetia.bcr.worldcard.managers.ActionManager;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.GroupManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.category.CategoryModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.AccountUtil;
import com.zenvetia.bcr.worldcard.utilities.BitmapUtil;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.ParserUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.bcr.worldcard.utilities.SyncUtil;
import com.zenvetia.bcr.worldcard.utilities.VersionUtil;
import com.zenvetia.bcr.worldcard.utilities.WebDictUtil;
import com.zenvetia.cardviewer.CardCount;
import com.zenvetia.cardviewer.CardViewerMain;
import com.zenvetia.cardviewer.CardViewerPref;
import com.zenvetia.retrofit.models.AccountInfoLess;
import com.zenvetia.retrofit.models.CustomFieldContentDto;
import com.zenvetia.retrofit.models.CustomFieldDto;
import com.zenvetia.retrofit.task.GetOtherAccountTask;
import com.zenvetia.tipsmanager.TipsManager;
import com.zenvetia.tipsmanager.TipsWindow;
import com.zenvetia.tipsmanager.enumlib.FocusRegionType;
import com.zenvetia.tipsmanager.targets.Target;
import com.zenvetia.tipsmanager.targets.ViewTarget;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The fields below are state shared by the lifecycle callbacks, the click listeners, the Handler
 * and the AsyncTasks. The view fields are looked up again by initLayout after each inflate, so
 * they only point at the live tree once initLayout has run for that inflate.
 */
public class CardViewerFragment extends Fragment {
    private static final String TAG = "CardViewerFragment";

    /**
     * Message code that ExportAccountFragment sends to mExportHandler after a successful export,
     * with the new raw contact id in arg1. It only has to differ from the other what codes handled
     * in the same switch.
     */
    public static final int EXPORT_SUCCESS = 89839;
    /**
     * Compared in showTips with CardViewerActivity.mPagerPosition, so that only the page currently
     * shown by the pager plays the first-run tips.
     */
    private int mPagePosition;

    // Multipliers used to encode field positions into view IDs.
    private static final int INDEX_MULTIPLE_FIELDS_POSITION = 1000000;
    private static final int INDEX_MULTIPLE_FIELD_POSITION = 10000;
    /**
     * With these multipliers an id keeps the section above 1,000,000, the entry index in the
     * 10,000s, the data index in the 100s and the clickable flag in the last digit. An entry index
     * of 100 or more would spill into the section digits.
     */
    private static final int INDEX_MULTIPLE_DATA_POSITION = 100;

    private Activity mActivity;
    private LayoutInflater mLayoutInflater;
    /**
     * Collapse fraction of the portrait header, from 0 (fully open) to 1 (collapsed). It is
     * written by the scroll listener and read in onResume to decide whether the turn-over button
     * and the language bar are shown. It starts at 0, so both start visible when their other
     * conditions hold.
     */
    private float mRatio = 0.0f;
    /**
     * Viewer mode from newInstance. Mode 1 shows the translation spinners and translates on
     * creation, and mode 4 reads its card from CardViewerActivity.mCardModel and loads public
     * images instead of stored ones.
     */
    private int mType = 0;
    private boolean mIsEditable;
    private boolean mIsActionable;

    private String mCardID;
    /**
     * Spinner positions for the translation languages. onCreate sets them to -1 in mode 1,
     * initView replaces -1 with a default (source 0, destination the last entry), and the spinner
     * listeners keep them current so a rebuilt view restores the choice.
     */
    private int mSrcLangPosition, mDestLangPosition;
    /**
     * Source language code passed as the first element of every TranslateTask parameter pair. The
     * value "auto" is kept when the spinner's first entry is chosen, otherwise it holds the code
     * WebDictUtil returns for the chosen kernel id.
     */
    private String mSrcLang = "auto";
    /**
     * Card shown on this page, loaded in onCreate. Much of the view code checks it for null: a
     * null card shows the mask and hides the favourite, note and other buttons. The tasks and
     * listeners change this same object in place.
     */
    private CardModel mCard;
    private Spinner mSrcLangSpinner, mDestLangSpinner;

    /**
     * Written on a worker thread by LoadCardImageTask and shown on the UI thread in its
     * onPostExecute; onDestroyView recycles it and clears the image views.
     */
    private Bitmap mCardImageBitmap = null;
    /**
     * Selects which side LoadCardImageTask loads. The turn-over button flips it, and onResume
     * forces it back to true when no readable rear image exists.
     */
    private boolean mIsFrontImage = true;

    /**
     * Card image size in pixels, computed in initView and used by LoadCardImageTask as the target
     * size for decoding. refreshCardImage therefore has to run after initView for a given layout,
     * as the layout listeners arrange.
     */
    private float CARD_IMAGE_WIDTH;
    private float CARD_IMAGE_HEIGHT;

    /**
     * Screen and toolbar metrics filled in by initView and used for the header animation and for
     * the bottom padding added at the end of createFieldListLayouts.
     */
    private int STATUS_BAR_HEIGHT;
    private int DISPLAY_WIDTH;
    private int DISPLAY_HEIGHT;
    private float TOOLBAR_HEIGHT_MIN;

    /**
     * Portrait card image height as a share of the display height, e.g. 0.33 × 1920 px gives 633
     * px after the int cast in initView.
     */
    private static final float CARD_IMAGE_HEIGHT_RATIO = 0.33f;
    /**
     * Threshold on mRatio: below 0.5 the turn-over button and the language bar stay visible, at
     * 0.5 or more they are hidden.
     */
    private static final float CARD_IMAGE_SWITCH_RATIO = 0.5f;
    /**
     * Expanded toolbar height: card image height plus title height in portrait, the plain toolbar
     * height in landscape, so the landscape toolbar never collapses.
     */
    private float TOOLBAR_HEIGHT_MAX;

    /**
     * One-shot layout listeners: the first is added in onConfigurationChanged, the second in
     * onActivityCreated and the third on the first onResume. Each removes itself after it runs,
     * and onPause removes and clears all three so none fires on a paused fragment.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener1 = null;
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener2 = null;
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener3 = null;

    /**
     * Text of the viewer-account row, created in createFieldListLayouts and rewritten by
     * setViewerAccount when the shared-account list changes.
     */
    private TextView mViewerAccount = null;
    /**
     * Custom field definitions loaded in onActivityCreated. When the query returns null
     * onActivityCreated returns early, so no layout is inflated and the page stays an empty root
     * view.
     */
    private ArrayList<CustomFieldDto> mCustomFieldDtoList = null;
    /**
     * Spinner shown while the viewer-account lists load; the branches of mExportHandler dismiss it
     * when a list arrives or the request fails.
     */
    private ProgressDialog mProgressDialog = null;
    /**
     * Set by onConfigurationChanged so its layout listener runs initView only once for that
     * change, then cleared by the listener.
     */
    private boolean mIsChanged = false;

    /**
     * Tips-in-progress flag used when the host is not MainActivity; with a MainActivity host the
     * activity's own mIsShowingTips is read and written instead.
     */
    private boolean mIsShowingTips;
    /**
     * Kept so onConfigurationChanged can dismiss the re-recognition dialog, whose spinners belong
     * to the view tree that is about to be replaced.
     */
    private AlertDialog mAlertDialogReReconizing;

    /**
     * Fields are set directly rather than through arguments. Mode 0 is editable and actionable,
     * modes 1 and 2 neither, modes 3 and 4 actionable only; any other value leaves both flags
     * false.
     */
    public static synchronized CardViewerFragment newInstance(String cardID, int type, int pagePosition) {
        CardViewerFragment fragment = new CardViewerFragment();
        fragment.mCardID = cardID;
        fragment.mType = type;
        fragment.mPagePosition=pagePosition;
        switch (type) {
            case 0:
                fragment.mIsEditable = true;
                fragment.mIsActionable = true;
                break;
            case 1:
            case 2:
                fragment.mIsEditable = false;
                fragment.mIsActionable = false;
                break;
            case 3:
                fragment.mIsEditable = false;
                fragment.mIsActionable = true;
                break;
            case 4:
                fragment.mIsEditable = false;
                fragment.mIsActionable = true;
                break;
        }
        return fragment;
    }

    /**
     * View references bound by initLayout from the layout inflated into mRootView. Some of them
     * are moved between parents depending on orientation, so the same view object can sit in the
     * toolbar or in the field list.
     */
    private LinearLayout mContainerCardImage;
    public ScrollViewExt mScrollViewFieldList;
    private LinearLayout mLayoutLanguage;

    private LinearLayout mContainerToolBar;
    private FrameLayout mToolBar;
    private FrameLayout mToolBarBackground;
    private RelativeLayout mToolBarButtons;
    private FrameLayout mProfileName;
    private View mToolbarShadow;
    private FrameLayout mGradientBackground;

    private FrameLayout mFrameLayoutCardImage;
    private ImageView mImageViewCardImage;
    private ImageView mImageViewProfile;
    private LinearLayout mFrameName;
    private TextView mTextMainName;
    private TextView mTextMainPhoneticName;

    private LinearLayout mCardFieldListLayout;

    private ImageView mImageViewFavorites;
    private ImageView mImageViewFavoritesDuplicate;

    private FrameLayout mRootView;
    private FrameLayout mContainer;
    private FrameLayout mMask;
    private FrameLayout mButtonBack;
    private FrameLayout mButtonFavorites;
    private FrameLayout mButtonDuplicatedFavorites;
    private FrameLayout mButtonNote;
    private FrameLayout mButtonOther;
    private FrameLayout mButtonTurnOver;

    private TopSheet mTopSheet;

    /**
     * Landscape holder for the name block and the turn-over button inside the field list.
     * createFieldListLayouts creates it once per landscape layout and empties and drops it when it
     * builds for portrait.
     */
    FrameLayout mNameLandscapeFrame = null;

    /**
     * Opens the full-screen image viewer. It first writes a rendered text image of the card to the
     * virtual-image path, so the viewer has a picture even for a card with no scanned image, then
     * passes all three paths and the side now shown.
     */
    private View.OnClickListener mImageClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            // 產生virtualimage
            FileOutputStream outputStream;

            try {
                // Any old file is deleted first so the rendered image always reflects the current
                // field values.
                File virImage = new File(ImageManager.getVirtualImagePath(mCardID));
                if (virImage.exists()) {
                    virImage.delete();
                }

                outputStream = new FileOutputStream(virImage);
                Bitmap tempVirtualImage = ImageManager.createFakeCardImage(mActivity, mActivity.getLayoutInflater(), mCard,
                        true, true);
                // Written as a JPEG at quality 100. An exception while rendering or writing is
                // only logged, and the viewer is still opened below.
                tempVirtualImage.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.d(TAG, "FileNotFoundException: " + e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "Exception: " + e.getMessage());
            }

            // pass cardImage list
            ArrayList<CardCount> cardList = new ArrayList<CardCount>();
            // The last CardCount argument is 1 when the front side is shown and 2 for the rear, so
            // the viewer can open on the same side.
            if (mIsFrontImage == true) {
                cardList.add(new CardCount(ImageManager.getVirtualImagePath(mCardID), ImageManager.getCardImagePath(mCardID, true),
                        ImageManager.getCardImagePath(mCardID, false), 1));

            } else {
                cardList.add(new CardCount(ImageManager.getVirtualImagePath(mCardID), ImageManager.getCardImagePath(mCardID, true),
                        ImageManager.getCardImagePath(mCardID, false), 2));
            }

            CardViewerPref cardViewer = new CardViewerPref(cardList);
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putSerializable("CARDVIEWER", cardViewer);
            intent.putExtras(bundle);
            intent.putExtra("card_id", mCardID);
            intent.setClass(mActivity, CardViewerMain.class);
            // The card may have been deleted elsewhere since this page was built, so existence is
            // checked before starting the viewer with request code 2001.
            if (DBManager.mCard.queryCardExist(mCardID, Global.DEFAULT_UUID.ALL)) {
                mActivity.startActivityForResult(intent, 2001);
            } else {
                Toast.makeText(mActivity, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
            }

        }

    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Rebuilds the whole page for the new orientation: re-inflates into mRootView, rearranges with
     * initLayout and defers initView and image loading until the root has a size. The orientation
     * is locked during the rebuild; initView unlocks it unless tips are playing.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A detached or finishing fragment has no usable activity, so nothing is rebuilt.
        if (!isFragmentAlive()) {
            return;
        }
        try {
            // The recognition dialog holds spinners from the old layout, so it is closed rather
            // than carried over; errors from dismissing are only logged.
            if (null != mAlertDialogReReconizing && mAlertDialogReReconizing.isShowing()) {
                mAlertDialogReReconizing.dismiss();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        lockOrientation();

        if (mRootView != null)
            mRootView.removeAllViews();

        if (mLayoutInflater != null) {
            View layout = mLayoutInflater.inflate(R.layout.fragment_cardviewer, null);
            mRootView.addView(layout);
        }

        // initLayout relies on the freshly inflated tree, so it has to follow the inflate above.
        initLayout();

        mIsChanged = true;
        mGlobalLayoutListener1 = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Waits until the root has been measured with a non-zero size, because initView
                // reads mRootView.getWidth() for the card image width.
                if (mIsChanged && mRootView.getHeight() > 0 && mRootView.getWidth() > 0) {
                    mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener1);

                    initView();
                    refreshCardImage();

                    mIsChanged = false;
                }
            }

        };
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener1);

        // An existing top sheet is rebuilt with the gravity for the new orientation: 3 in portrait
        // and 6 in landscape, the same values initView passes.
        if (null != mTopSheet) {
            switch (newConfig.orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    try {
                        mTopSheet.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    createTopSheet(3);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    try {
                        mTopSheet.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    createTopSheet(6);
                    break;
            }
        }

    }

    /**
     * SMS button on phone entries. The button carries the same encoded id as its entry, so the
     * field is found by decoding section and index. The last action is recorded as 2, the same
     * code used for the button's icon resource.
     */
    private OnClickListener mActionButtonListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            CardFieldModel cardField = mCard.mNormalizedFields.get(getFieldsPosition(v.getId())).get(getFieldPosition(v.getId()));
            DBManager.mCard.updateLastAction(mCardID, 2);
            ActionManager.doActionIntentSMS(mActivity, cardField.mValue);
        }

    };

    /**
     * Opens the category picker for this card. The card's current category GUIDs go in
     * category_id_list, and the card itself is handed over through the picker's static mCardList.
     */
    OnClickListener mGroupsOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!DBManager.mCard.queryCardExist(mCardID, Global.DEFAULT_UUID.ALL)) {
                Toast.makeText(mActivity, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
                return;
            }

            ArrayList<String> whiteList = new ArrayList<String>();
            for (CategoryModel g : mCard.mGroups) {
                whiteList.add(g.mGUID);
            }

            ArrayList<CardModel> cardList = new ArrayList<CardModel>();
            cardList.add(mCard);
            // A clone of the one-element list is stored, so later changes to cardList here do not
            // reach the picker's list.
            CategoryPickerActivity.mCardList = (ArrayList<CardModel>) cardList
                    .clone();
            Intent intent = new Intent(mActivity, CategoryPickerActivity.class);
            intent.putExtra("mode", 1);
            // categories that will be cleared
            intent.putExtra("category_id_list", whiteList);
            intent.putExtra("xor", true);
            mActivity.startActivityForResult(intent, CategoryPickerActivity.REQUEST_CODE_CATEGORY_PICKER);

        }
    };

    /**
     * Loads the accounts this card can be shared with. With VersionUtil.EnableFunction of 1 or
     * more, GetOtherAccountTask runs first and its result decides whether OtherAccountListTask
     * follows; otherwise OtherAccountListTask is started directly. Both report to mExportHandler,
     * which dismisses the progress dialog.
     */
    OnClickListener mViewerAccountOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(mActivity.getResources().getString(R.string.Prot_license_validating_message_wait));
            mProgressDialog.show();

            if (VersionUtil.EnableFunction(mActivity) >= 1) {
                GetOtherAccountTask GetExportAccountListTaskCommand = new GetOtherAccountTask();
                GetExportAccountListTaskCommand.setInit(mActivity, mExportHandler, false);
                GetExportAccountListTaskCommand
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[0]);
            } else {
                OtherAccountListTask GetExportAccountListTaskCommand = new OtherAccountListTask();
                GetExportAccountListTaskCommand.setInit(mActivity, mExportHandler, null, null, false, "");
                GetExportAccountListTaskCommand
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{3});
            }
        }

    };

    /**
     * Message sink for three flows: account selection from MultipleSelectedAccountFragment, the
     * two account-list tasks, and the export dialog's EXPORT_SUCCESS. It runs on the thread that
     * created the fragment, here the UI thread.
     */
    private Handler mExportHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            ArrayList<AccountInfoLess> accountList = null;

            if (msg != null) {
                switch (msg.what) {
                    // The picker returns the chosen accounts. The current user is removed, the
                    // list is stored on the card and in the database, the sync record is stamped
                    // with the current time, and the viewer row is refreshed.
                    case MultipleSelectedAccountFragment.ACCOUNT_SELECTED_DONE:
                        if (null != msg.obj) {
                            String currentUserGUID = AppPreferenceManager.getInstance().getUserGUID(mActivity);
                            ArrayList<AccountInfoLess> result = (ArrayList<AccountInfoLess>) msg.obj;

                            // Only the first match is removed, and the loop breaks right after the
                            // removal so the iterator is not advanced over the changed list.
                            for (AccountInfoLess account : result) {
                                if (null != account.guid && account.guid.equalsIgnoreCase(currentUserGUID)) {
                                    result.remove(account);
                                    break;
                                }
                            }
                            mCard.mBeSharedAccountList = result;
                            DBManager.mCard.insertOrUpdateBeSharedAccountList(mCardID, result);
                            DBManager.mSync.updateContact(mCardID, DateTimeUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss.SSS"), false,
                                    false, false);

                            // With the global share rule "ALL" the row shows the share-all text
                            // instead of names.
                            boolean isShareAll = false;
                            String cardGlobalShareRule = AppPreferenceManager.getInstance().getGlobalShareRule(mActivity);

                            if (StringUtil.isValid(cardGlobalShareRule) && cardGlobalShareRule.equals("ALL")) {
                                isShareAll = true;
                            }

                            setViewerAccount(isShareAll);
                        }
                        break;
                    // The account list has arrived: builds the picker from the accounts stored on
                    // the device, preselecting the accounts the card is already shared with.
                    case OtherAccountListTask.EXECUTE_TASK_DONE:

                        if (DBManager.mCard.queryCardExist(mCardID, Global.DEFAULT_UUID.ALL)) {

                            // GUIDs of the card's current viewers, passed to the picker as its
                            // initial selection.
                            ArrayList<String> selectedAccountList = new ArrayList<String>();
                            for (AccountInfoLess account : mCard.mBeSharedAccountList) {
                                selectedAccountList.add(account.guid);
                            }
                            // accounts stored on this device
                            final ArrayList<AccountInfoLess> importedList = DBManager.mCard.queryAllOtherAccount(false);
                            // The local user is added to the offered list when not already in it,
                            // e.g. a stored list [A, B] without the user's GUID becomes [A, B,
                            // user]. The email comes from the public account setting when the
                            // public URL option is on.
                            final String bossUserGUID = AppPreferenceManager.getInstance().getUserBossGuid(mActivity);
                            final String localUserGUID = AppPreferenceManager.getInstance().getUserGUID(mActivity);
                            final AccountInfoLess localUser = new AccountInfoLess();
                            localUser.guid = localUserGUID;
                            if (AppPreferenceManager.getInstance().getIsPublicURL(getActivity())) {
                                localUser.email = AppPreferenceManager.getInstance().getUserAccountPublic(mActivity);
                            } else {
                                localUser.email = AppPreferenceManager.getInstance().getUserAccount(mActivity);
                            }
                            localUser.name = AppPreferenceManager.getInstance().getUserName(mActivity);

                            boolean isLocalUserExist = false;

                            // A null result from the query is treated as an empty list, so the
                            // picker can still offer the local user alone.
                            if (null == importedList) {
                                accountList = new ArrayList<AccountInfoLess>();
                            } else {
                                accountList = importedList;
                            }

                            for (AccountInfoLess account : accountList) {
                                if (account.guid.equalsIgnoreCase(localUserGUID)) {
                                    isLocalUserExist = true;
                                    break;
                                }
                            }

                            if (!isLocalUserExist) {
                                accountList.add(localUser);
                            }

                            MultipleSelectedAccountFragment fragmentAccount = new MultipleSelectedAccountFragment();
                            // setHandler returns the number of selectable accounts; with none, a
                            // toast is shown instead of an empty picker.
                            if (fragmentAccount.setHandler(mExportHandler, accountList, bossUserGUID, mCard.mOwnerGuid,
                                    localUserGUID, selectedAccountList, true, "") > 0) {
                                fragmentAccount.show(mActivity.getFragmentManager(), "show_account");
                            } else {
                                Toast.makeText(getActivity(), R.string.Com_Selected_No_Account, Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            Toast.makeText(mActivity, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
                        }

                        // The spinner is dismissed only while the fragment is alive, since
                        // dismissing against a finishing activity can throw; any exception is only
                        // logged.
                        try {
                            if (null != mProgressDialog && mProgressDialog.isShowing() && isFragmentAlive()) {
                                mProgressDialog.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    // Result of the first request: arg1 0 means the request succeeded. Then arg2 1
                    // prompts the user to create an account, and any other arg2 starts
                    // OtherAccountListTask, whose result returns to the case above. A non-zero
                    // arg1 shows a network error.
                    case GetOtherAccountTask.EXECUTE_TASK_DONE:

                        if (msg.arg1 == 0) {
                            if (msg.arg2 == 1) {
                                try {
                                    if (null != mProgressDialog && mProgressDialog.isShowing() && isFragmentAlive()) {
                                        mProgressDialog.dismiss();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // The dialog cannot be cancelled by touching outside; the positive
                                // button opens account management and the negative one only closes
                                // the dialog.
                                new AlertDialog.Builder(mActivity).setCancelable(false)
                                        .setMessage(R.string.Com_Create_Account_Tip)
                                        .setPositiveButton(R.string.Com_Create_Account_Button, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                mActivity.startActivity(new Intent(mActivity, AccountManageActivity.class));
                                            }

                                        }).setNegativeButton(R.string.Com_Button_close, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }

                                }).show();
                            } else {
                                OtherAccountListTask GetExportAccountListTaskCommand = new OtherAccountListTask();
                                GetExportAccountListTaskCommand.setInit(mActivity, mExportHandler, null, null, false, "");
                                GetExportAccountListTaskCommand.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                        new Integer[]{3});
                            }

                        } else {
                            try {
                                if (null != mProgressDialog && mProgressDialog.isShowing() && isFragmentAlive()) {
                                    mProgressDialog.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            Toast.makeText(mActivity, R.string.Net_network_error_unavailable, Toast.LENGTH_SHORT).show();
                        }

                        break;
                    // Sent by ExportAccountFragment after a successful export: arg1 is the new raw
                    // contact id, stored on the card model and in the database.
                    case EXPORT_SUCCESS:
                        mCard.mRawContactID = String.valueOf(msg.arg1);
                        DBManager.mCard.updateCardRawContactID(mCardID, mCard.mRawContactID);
                        break;
                    default:
                        break;
                }
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Reads the platform dimension "status_bar_height" by name; if the resource is not found the
     * height is 0, which only makes the landscape image taller and the bottom padding larger.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = mActivity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = mActivity.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Binds the view fields from the current tree and arranges the content for the current
     * orientation. Portrait stacks the card image, field list and toolbar in one container;
     * landscape puts the toolbar above a row of card image and field list. It only sets visibility
     * from the mode and card, and attaches no listeners; initView does that.
     */
    public void initLayout() {

        if (mRootView == null)
            return;

        mContainer = (FrameLayout) mRootView.findViewById(R.id.frameLayout_Container);
        mContainerCardImage = (LinearLayout) mRootView.findViewById(R.id.container_CardImage);
        mScrollViewFieldList = (ScrollViewExt) mRootView.findViewById(R.id.scrollView_FieldList);
        mContainerToolBar = (LinearLayout) mRootView.findViewById(R.id.container_ToolBar);

        mMask = (FrameLayout) mRootView.findViewById(R.id.frameLayout_Mask);
        // The mask covers the page while no card with a valid id is loaded.
        if (mMask != null) {
            if (mCard != null && StringUtil.isValid(mCard.mID)) {
                mMask.setVisibility(View.GONE);
            } else {
                mMask.setVisibility(View.VISIBLE);
            }
        }

        mToolBar = (FrameLayout) mRootView.findViewById(R.id.frameLayout_ToolBar);

        mToolBarBackground = (FrameLayout) mRootView.findViewById(R.id.frameLayout_ToolBarBackground);

        mToolBarButtons = (RelativeLayout) mRootView.findViewById(R.id.relativeLayout_ToolBarButtons);

        mProfileName = (FrameLayout) mRootView.findViewById(R.id.frameLayout_ProfileName);

        mToolbarShadow = mRootView.findViewById(R.id.view_ToolbarShadow);

        mGradientBackground = (FrameLayout) mRootView.findViewById(R.id.background_Gradient);
        mFrameLayoutCardImage = (FrameLayout) mRootView.findViewById(R.id.frameLayout_CardImage);

        mImageViewProfile = (ImageView) mRootView.findViewById(R.id.imageView_Profile);

        mFrameName = (LinearLayout) mRootView.findViewById(R.id.linearLayout_Name);

        mTextMainName = (TextView) mRootView.findViewById(R.id.textView_Name);
        mTextMainPhoneticName = (TextView) mRootView.findViewById(R.id.textView_PhoneticName);

        mCardFieldListLayout = (LinearLayout) mRootView.findViewById(R.id.linearLayout_FieldList);

        mButtonBack = (FrameLayout) mRootView.findViewById(R.id.frameLayout_BackButton);
        // Back is shown only inside CardViewerActivity and only for a loaded card.
        if (mActivity instanceof CardViewerActivity && mCard != null) {
            mButtonBack.setVisibility(View.VISIBLE);
        } else {
            mButtonBack.setVisibility(View.INVISIBLE);
        }

        mImageViewFavorites = (ImageView) mRootView.findViewById(R.id.imageView_FavoritesButton);
        mButtonFavorites = (FrameLayout) mRootView.findViewById(R.id.frameLayout_FavoritesButton);
        // Mode 4 hides the favourite icon itself, and the condition below also removes its frame
        // from the layout.
        if (mType == 4) {
            mImageViewFavorites.setVisibility(View.INVISIBLE);
        }

        if (!mIsEditable && !mIsActionable || mCard == null || mType == 4) {
            mButtonFavorites.setVisibility(View.GONE);
        } else {
            mButtonFavorites.setVisibility(View.VISIBLE);
        }

        mImageViewFavoritesDuplicate = (ImageView) mRootView.findViewById(R.id.imageView_duplicated_FavoritesButton);
        mButtonDuplicatedFavorites = (FrameLayout) mRootView.findViewById(R.id.frameLayout_duplicated_FavoritesButton);

        // The duplicate favourite button is a display-only indicator that replaces the real button
        // in the read-only modes 1 and 2.
        if (!mIsEditable && !mIsActionable && mCard != null) {
            mButtonDuplicatedFavorites.setVisibility(View.VISIBLE);
        } else {
            mButtonDuplicatedFavorites.setVisibility(View.GONE);
        }

        mButtonNote = (FrameLayout) mRootView.findViewById(R.id.frameLayout_NoteButton);
        if (mCard != null) {
            mButtonNote.setVisibility(View.VISIBLE);
        }

        mButtonOther = (FrameLayout) mRootView.findViewById(R.id.frameLayout_OtherButton);
        // The overflow button that opens the top sheet needs an editable mode and a loaded card.
        if (! mIsEditable || mCard == null)
            mButtonOther.setVisibility(View.GONE);
        else
            mButtonOther.setVisibility(View.VISIBLE);

        mButtonTurnOver = (FrameLayout) mRootView.findViewById(R.id.frameLayout_TurnOverButton);
        mLayoutLanguage = (LinearLayout) mRootView.findViewById(R.id.frameLayout_LangSpinner);
        mSrcLangSpinner = (Spinner) mRootView.findViewById(R.id.src_lang_spinner);
        mDestLangSpinner = (Spinner) mRootView.findViewById(R.id.dest_lang_spinner);

        // Only mode 1 shows the language bar with its two spinners.
        if (mType == 1) {
            mLayoutLanguage.setVisibility(View.VISIBLE);
            mSrcLangSpinner.setVisibility(View.VISIBLE);
            mDestLangSpinner.setVisibility(View.VISIBLE);
        } else {
            mLayoutLanguage.setVisibility(View.GONE);
            mSrcLangSpinner.setVisibility(View.GONE);
            mDestLangSpinner.setVisibility(View.GONE);
        }

        mImageViewCardImage = (ImageView) mRootView.findViewById(R.id.imageView_CardImage);

        // These views come from the inflated XML with their parents, so the parents are cleared
        // here and the children re-added below in the arrangement for the current orientation.
        mContainer.removeAllViews();
        mToolBar.removeAllViews();

        // inflate layout
        int orientation = mActivity.getResources().getConfiguration().orientation;

        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:

                mContainer.addView(mContainerCardImage);
                mContainer.addView(mScrollViewFieldList);
                mContainer.addView(mContainerToolBar);
                mToolBar.addView(mToolBarBackground);
                mToolBar.addView(mToolBarButtons);
                mToolBar.addView(mProfileName);
                mToolBar.addView(mButtonTurnOver);
                break;
            // In landscape the card image and the field list share one horizontal row by weights 2
            // and 3, so the image takes 2/5 of the row's free space and the list 3/5.
            case Configuration.ORIENTATION_LANDSCAPE:

                LinearLayout containerLeft;
                LinearLayout containerRight;

                containerLeft = new LinearLayout(mActivity);
                containerLeft.setOrientation(LinearLayout.VERTICAL);
                containerRight = new LinearLayout(mActivity);
                containerRight.setOrientation(LinearLayout.HORIZONTAL);

                containerRight.addView(mContainerCardImage);
                containerRight.addView(mScrollViewFieldList);

                LinearLayout.LayoutParams paramsCardImage = (LinearLayout.LayoutParams) mContainerCardImage.getLayoutParams();
                paramsCardImage.weight = 2;
                mContainerCardImage.setLayoutParams(paramsCardImage);

                LinearLayout.LayoutParams paramsFieldList = (LinearLayout.LayoutParams) mScrollViewFieldList.getLayoutParams();
                paramsFieldList.weight = 3;
                mScrollViewFieldList.setLayoutParams(paramsFieldList);

                containerLeft.addView(mContainerToolBar);
                containerLeft.addView(containerRight);

                mContainer.addView(containerLeft);
                mToolBar.addView(mToolBarBackground);
                mToolBar.addView(mToolBarButtons);

                break;

        }
    }

    /**
     * Sizes the header from the measured root, wires all buttons and the scroll animation, builds
     * the field list and the top sheet, and fills the translation spinners in mode 1. It must run
     * after the root has a width, which is why it is only called from the layout listeners.
     */
    public void initView() {
        // layout
        if (mRootView == null) {
            if (mActivity instanceof MainActivity) {
                if (!((MainActivity) mActivity).mIsShowingTips) {
                    this.unlockOrientation();
                }
            } else if (!mIsShowingTips) {
                this.unlockOrientation();
            }
            return;
        }

        // The orientation is read once here and captured by the scroll listener below, so a
        // listener built for portrait keeps behaving as portrait until initView runs again.
        int orientation = mActivity.getResources().getConfiguration().orientation;

        // show gradient background
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            mGradientBackground.setVisibility(View.VISIBLE);
        } else {
            mGradientBackground.setVisibility(View.INVISIBLE);
        }

        // Card image clicks open the viewer only for editable cards with an id. Landscape attaches
        // the listener to the image and portrait to the toolbar that covers it.
        if (mMask != null) {
            if (mCard != null && StringUtil.isValid(mCard.mID)) {
                mMask.setVisibility(View.GONE);
                if (mIsEditable) {
                    if (StringUtil.isValid(mCardID)) {
                        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            mImageViewCardImage.setOnClickListener(mImageClickListener);
                        }
                    }
                }
            } else {
                mMask.setVisibility(View.VISIBLE);
                if (mActivity instanceof MainActivity) {
                    if (!(((MainActivity) mActivity).mIsShowingTips)) {
                        this.unlockOrientation();
                    }
                } else if (!mIsShowingTips) {
                    this.unlockOrientation();
                }
            }
        }

        // Width comes from the measured root, height from the display metrics, e.g. 1080 × 1920 in
        // portrait gives a 1080 × 633 card image.
        DISPLAY_WIDTH = mRootView.getWidth();
        DISPLAY_HEIGHT = mActivity.getResources().getDisplayMetrics().heightPixels;
        STATUS_BAR_HEIGHT = getStatusBarHeight();
        TOOLBAR_HEIGHT_MIN = mActivity.getResources().getDimension(R.dimen.height_toolbar);

        // In landscape the image gets half the width and the height left under the toolbar and
        // status bar, e.g. 1920 × 1080 with a 168 px toolbar and 63 px status bar gives 960 × 849.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            CARD_IMAGE_WIDTH = DISPLAY_WIDTH;
            CARD_IMAGE_HEIGHT = CARD_IMAGE_HEIGHT_RATIO * DISPLAY_HEIGHT;
        } else {
            CARD_IMAGE_WIDTH = DISPLAY_WIDTH / 2;
            CARD_IMAGE_HEIGHT = DISPLAY_HEIGHT - TOOLBAR_HEIGHT_MIN - STATUS_BAR_HEIGHT;
        }

        mImageViewCardImage.getLayoutParams().height = (int) CARD_IMAGE_HEIGHT;
        mImageViewCardImage.requestLayout();

        // E.g. a 633 px image plus a 168 px title gives an 801 px expanded toolbar in portrait.
        float TOOLBAR_TITLE_HEIGHT = mActivity.getResources().getDimension(R.dimen.height_cardviewer_title);
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            TOOLBAR_HEIGHT_MAX = CARD_IMAGE_HEIGHT + TOOLBAR_TITLE_HEIGHT;
        } else {
            TOOLBAR_HEIGHT_MAX = TOOLBAR_HEIGHT_MIN;
        }

        mToolBar.getLayoutParams().height = (int) TOOLBAR_HEIGHT_MAX;
        if (mIsEditable) {
            if (StringUtil.isValid(mCardID)) {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    mToolBar.setOnClickListener(mImageClickListener);
                }
            }
        }
        mToolBar.requestLayout();

        // The portrait toolbar background starts transparent so the card image shows through; the
        // scroll listener raises its alpha as the header collapses.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            mToolBarBackground.setAlpha(0.0f);
        } else {
            mToolBarBackground.setAlpha(1.0f);
        }
        mToolBarBackground.getLayoutParams().height = (int) TOOLBAR_HEIGHT_MAX;
        mToolBarBackground.requestLayout();

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            mToolbarShadow.setVisibility(View.INVISIBLE);
        } else {
            mToolbarShadow.setVisibility(View.VISIBLE);
        }

        // The placeholder at the top of the field list gets the expanded toolbar height, so the
        // first field starts below the header.
        mFrameLayoutCardImage.getLayoutParams().height = (int) TOOLBAR_HEIGHT_MAX;

        float PROFILE_WIDTH = mActivity.getResources().getDimension(R.dimen.width_cardviewer_profile);
        float PROFILE_HEIGHT = mActivity.getResources().getDimension(R.dimen.height_cardviewer_profile);

        // Mode 4 loads the public profile picture; the other modes load the stored one. A missing
        // image falls back to a placeholder drawable.
        Bitmap profileImage;
        if (mType == 4) {
            profileImage = ImageManager.loadPublicProfileImageForLayout(mCardID,
                    (int) mActivity.getResources().getDimension(R.dimen.width_cardviewer_profile),
                    (int) mActivity.getResources().getDimension(R.dimen.height_cardviewer_profile));
        } else {
            profileImage = ImageManager.loadProfileImageForLayout(mCardID,
                    (int) mActivity.getResources().getDimension(R.dimen.width_cardviewer_profile),
                    (int) mActivity.getResources().getDimension(R.dimen.height_cardviewer_profile));
        }

        if (profileImage == null) {
            mImageViewProfile.setImageResource(R.drawable.ic_no_profile_viewer);
        } else {
            mImageViewProfile.setImageBitmap(profileImage);
        }

        // Name block width range: at full expansion the width after the profile area and 8 dp,
        // when collapsed the width after four toolbar buttons. The scroll listener interpolates
        // between the two.
        final float NAME_WIDTH_MAX = CARD_IMAGE_WIDTH - mActivity.getResources().getDimension(R.dimen.width_cardviewer_profile_area) - ImageManager.convertDpToPixel(8,mActivity);
        final float NAME_WIDTH_MIN = CARD_IMAGE_WIDTH - 4f * mActivity.getResources().getDimension(R.dimen.width_toolbar_button_area);

        mFrameName.getLayoutParams().width = (int) NAME_WIDTH_MAX;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)mFrameName.getLayoutParams();
        params.setMargins((int) mActivity.getResources().getDimension(R.dimen.width_cardviewer_profile_area), 0, 0, 0);
        mFrameName.setLayoutParams(params);

        // Long-press on the name copies the second text line, preceded by the first line and a
        // line break when the first is not empty, labelled with the type string for field type 1.
        if (mIsEditable || mIsActionable) {
            if (mCard != null) {
                mFrameName.setOnLongClickListener(new OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        View subLinearLayoutChild0 = ((LinearLayout) v).getChildAt(0);
                        View subLinearLayoutChild1 = ((LinearLayout) v).getChildAt(1);

                        String text;
                        String phonetic = ((TextView) subLinearLayoutChild0).getText().toString();
                        String name = ((TextView) subLinearLayoutChild1).getText().toString();

                        if (StringUtil.isValid(phonetic)) {
                            phonetic += System.getProperty("line.separator");
                        }
                        text = phonetic + name;

                        ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip;
                        clip = ClipData.newPlainText(CardModelManager.getCardFieldTypeString(mActivity, 1), text);

                        clipboard.setPrimaryClip(clip);

                        Toast.makeText(mActivity, mActivity.getResources().getString(R.string.Tip_TextCopiedToClipboard),
                                Toast.LENGTH_LONG).show();
                        return true;
                    }

                });
            }
        }

        // Both name lines start at 20 sp; the scroll listener shrinks the second one as the header
        // collapses.
        mTextMainName.setTextSize(20);
        mTextMainPhoneticName.setTextSize(20);

        mFrameName.setVisibility(View.VISIBLE);

        // Scroll distance over which the header animates, e.g. 633 + 168 − 168 = 633 px with a 168
        // px toolbar. It is the gap between the expanded and the collapsed toolbar height.
        final float ANIMATION_HEIGHT_MAX = CARD_IMAGE_HEIGHT + TOOLBAR_TITLE_HEIGHT - TOOLBAR_HEIGHT_MIN;
        final float ANIMATION_HEIGHT_MIN = 0;

        // scroll to (0,0) first
        mScrollViewFieldList.smoothScrollTo(0, 0);
        mScrollViewFieldList.setHorizontalScrollBarEnabled(false);
        mScrollViewFieldList.setScrollViewListener(new ScrollViewExt.ScrollViewListener() {

            @Override
            public void onScrollChanged(ScrollViewExt scrollView, int x, int y, int oldx, int oldy) {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {

                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mImageViewCardImage.getLayoutParams();
                    // Parallax: the image moves up 0.3 px per scrolled pixel, e.g. a 100 px scroll
                    // gives a −30 px top margin.
                    params.setMargins(0, (int) (-y * 0.3), 0, 0);
                    mImageViewCardImage.setLayoutParams(params);

                    // calculate toolbar height
                    mToolBar.getLayoutParams().height = (int) Math.max(TOOLBAR_HEIGHT_MIN, TOOLBAR_HEIGHT_MAX - y);
                    mToolBarBackground.getLayoutParams().height = (int) Math.max(TOOLBAR_HEIGHT_MIN, TOOLBAR_HEIGHT_MAX - y);

                    // calculate toolbar background
                    mRatio = (Math.min(ANIMATION_HEIGHT_MAX - ANIMATION_HEIGHT_MIN, y)) / (ANIMATION_HEIGHT_MAX - ANIMATION_HEIGHT_MIN);

                    mToolBarBackground.setAlpha(mRatio);
                    // The shadow appears only when the background is fully opaque, i.e. when the
                    // header is fully collapsed.
                    mToolbarShadow.setVisibility(mToolBarBackground.getAlpha() == 1.0f ? View.VISIBLE : View.INVISIBLE);

                    // calculate mTextMainPhoneticName result
                    Float textSizePhonetic = (1 - mRatio) * 20;
                    mTextMainPhoneticName.setTextSize(textSizePhonetic);

                    // scale profile image
                    mImageViewProfile.getLayoutParams().width = (int) (PROFILE_WIDTH * (1 - mRatio));
                    mImageViewProfile.getLayoutParams().height = (int) (PROFILE_HEIGHT * (1 - mRatio));
                    mImageViewProfile.requestLayout();

                    // The turn-over button is only toggled when a readable rear image exists,
                    // otherwise its visibility is left alone.
                    if (mButtonTurnOver != null && FileUtil.isReadableFile(ImageManager.getCardImagePath(mCardID, false))) {
                        mButtonTurnOver.setVisibility(mRatio < CARD_IMAGE_SWITCH_RATIO ? View.VISIBLE : View.GONE);
                    }

                    if (mLayoutLanguage != null && mType == 1) {
                        mLayoutLanguage.setVisibility(mRatio < CARD_IMAGE_SWITCH_RATIO ? View.VISIBLE : View.GONE);
                    }

                    // calculate frameLayoutContainerName
                    mFrameName.getLayoutParams().width = (int) (NAME_WIDTH_MAX - (NAME_WIDTH_MAX - NAME_WIDTH_MIN) * mRatio);
                    params = (ViewGroup.MarginLayoutParams) mFrameName.getLayoutParams();
                    //same as the profile frame layout width
                    params.setMargins((int) Math.max(ImageManager.convertDpToPixel(48, mActivity), (mImageViewProfile.getLayoutParams().width + ImageManager.convertDpToPixel(16, mActivity) * 2)), 0, 0, 0);
                    mFrameName.setLayoutParams(params);
                }
            }
        });

        // Builds the rows after the header views are sized and moved, since it re-parents the name
        // block and the turn-over button.
        createFieldListLayouts();
        if (mActivity instanceof CardViewerActivity && mCard != null) {
            mButtonBack.setVisibility(View.VISIBLE);
        } else {
            mButtonBack.setVisibility(View.INVISIBLE);
        }

        // Returns RESULT_OK to the caller and closes the hosting activity.
        mButtonBack.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mActivity.setResult(Activity.RESULT_OK);
                mActivity.finish();
            }

        });

        // The current favourite state is passed to the task, which removes the card from Favorites
        // when it is already there and adds it otherwise.
        if (!mIsEditable && !mIsActionable || mCard == null) {
            mButtonFavorites.setVisibility(View.INVISIBLE);
        } else {
            mButtonFavorites.setVisibility(View.VISIBLE);
            mButtonFavorites.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (DBManager.mCard.queryCardExist(mCardID, Global.DEFAULT_UUID.ALL)) {
                        SetFavoritesTask setFavoritesTask = new SetFavoritesTask();
                        setFavoritesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                CardModelManager.isFavorite(mCard.mGroups));
                    } else {
                        Toast.makeText(mActivity, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
                    }
                }

            });
        }

        if (!mIsEditable && !mIsActionable && mCard != null) {
            mButtonDuplicatedFavorites.setVisibility(View.VISIBLE);
        } else {

            mButtonDuplicatedFavorites.setVisibility(View.INVISIBLE);
        }

        // The duplicate star only shows the state and never reacts to taps.
        mButtonDuplicatedFavorites.setClickable(false);

        refreshFavoritesTag();

        // Editable cards open the note editor (edit_mode 0). Other modes open a view-only note
        // (edit_mode 1) with the text of the first entry in section 12, or show a toast when it is
        // empty.
        if (mCard != null) {
            mButtonNote.setVisibility(View.VISIBLE);
            mButtonNote.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mIsEditable && mCard != null) {
                        if (DBManager.mCard.queryCardExist(mCardID, Global.DEFAULT_UUID.ALL)) {
                            Intent intent = new Intent(mActivity, NoteActivity.class);
                            intent.putExtra("edit_mode", 0);
                            intent.putExtra("card_id", mCardID);
                            mActivity.startActivityForResult(intent, NoteActivity.REQUEST_CODE_NOTE);
                        } else {
                            Toast.makeText(mActivity, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        ArrayList<CardFieldModel> cardFieldList = mCard.mNormalizedFields.get(12);

                        String noteString = "";
                        if (cardFieldList.size() > 0) {
                            noteString = mCard.mNormalizedFields.get(12).get(0).mValue;
                        }

                        if (null != noteString && noteString.length() > 0) {
                            Intent intent = new Intent(mActivity, NoteActivity.class);
                            intent.putExtra("card_id", mCardID);
                            intent.putExtra("edit_mode", 1);
                            intent.putExtra("note_content", noteString);
                            intent.putExtra("is_editable", mIsEditable);
                            mActivity.startActivityForResult(intent, NoteActivity.REQUEST_CODE_NOTE);
                        } else {
                            Toast.makeText(mActivity, R.string.Com_FieldType_No_Note, Toast.LENGTH_LONG).show();
                        }
                    }
                }

            });
        } else {
            mButtonNote.setVisibility(View.INVISIBLE);
        }

        // The top sheet is created for every view build with the gravity for the current
        // orientation, replacing any earlier one.
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                createTopSheet(3);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                createTopSheet(6);
                break;

        }

        if (mIsEditable && mCard != null) {
            mButtonOther.setVisibility(View.VISIBLE);
            mButtonOther.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    mTopSheet.show(mToolBar, 0);
                }

            });
        } else {
            mButtonOther.setVisibility(View.GONE);
        }

        // The turn-over button is made visible only when a readable rear image exists; otherwise
        // it keeps its visibility from the layout.
        if (FileUtil.isReadableFile(ImageManager.getCardImagePath(mCardID, false))) {
            mButtonTurnOver.setVisibility(View.VISIBLE);
        }
        mButtonTurnOver.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // If the card was deleted meanwhile, the button is hidden instead of loading the
                // other side.
                if (!DBManager.mCard.queryCardExist(mCardID, Global.DEFAULT_UUID.ALL)) {
                    mButtonTurnOver.setVisibility(View.INVISIBLE);
                    return;
                }

                mIsFrontImage = !mIsFrontImage;
                refreshCardImage();

            }

        });

        // The translating mode is read-only, so the buttons enabled above are hidden again here.
        if (mType == 1) {
            mButtonDuplicatedFavorites.setVisibility(View.INVISIBLE);
            mButtonFavorites.setVisibility(View.INVISIBLE);
            mButtonOther.setVisibility(View.INVISIBLE);
            mButtonNote.setVisibility(View.INVISIBLE);
        }

        // Mode 1 fills the source spinner with "auto" plus the recognition languages and the
        // destination spinner with English plus the device language. Each change starts a new
        // TranslateTask.
        if (mLayoutLanguage != null) {
            if (mType == 1) {
                mLayoutLanguage.setVisibility(View.VISIBLE);

                // set recognition language list
                ArrayList<Integer> languageList = CardModelManager.getRecognitionLanguageResIDsFromLanguageKernelIDs(CardModelManager.getRecognitionLanguageKernelIDsFromAppVersion(mActivity));

                ArrayList<String> langSrcZh = new ArrayList<String>();
                for (Integer langResID : languageList) {
                    langSrcZh.add(mActivity.getResources().getString(langResID));
                }
                langSrcZh.add(0,mActivity.getResources().getString(R.string.Com_translate_lang_auto));

                if (mSrcLangPosition == -1) {
                    mSrcLangPosition = 0;
                }
                ArrayAdapter<String> arrayAdapterSrc = new ArrayAdapter<String>(mActivity, R.layout.item_spinner_translation_lang,
                        langSrcZh);

                mSrcLangSpinner.setAdapter(arrayAdapterSrc);
                mSrcLangSpinner.setSelection(mSrcLangPosition);

                // The listener is attached in a posted runnable, after the adapter and the
                // selection have been set above.
                mSrcLangSpinner.post(new Runnable() {

                    @Override
                    public void run() {

                        // The selected item is drawn white on a transparent background so it is
                        // readable on the dark bar.
                        View v = mSrcLangSpinner.getChildAt(0);
                        if (v != null) {
                            ((TextView) v).setBackgroundColor(Color.TRANSPARENT);
                            ((TextView) v).setTextColor(Color.WHITE);
                        }

                        mSrcLangSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                                mSrcLangPosition = position;

                                parent.getChildAt(0).setBackgroundColor(Color.TRANSPARENT);
                                ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);


                                // The provider is Baidu only when the default locale's display
                                // language equals "zh-CN" ignoring case; otherwise Google.
                                String szLocale = Locale.getDefault().getDisplayLanguage();
                                szLocale = szLocale.equalsIgnoreCase("zh-CN") ? "Baidu" : "Google";
                                boolean isGoogle = szLocale.equals("Google");

                                // E.g. kernel ids [a, b] become [−1, a, b], so spinner position 2
                                // picks b and position 0 picks −1, meaning "auto".
                                ArrayList<Byte> languageList = CardModelManager.getRecognitionLanguageKernelIDsFromAppVersion(mActivity);
                                // -1 marks the automatic source language
                                languageList.add(0, (byte) -1);

                                Byte languageID = languageList.get(position);
                                if (languageID.byteValue() == -1) {
                                    mSrcLang = "auto";
                                } else {
                                    if (isGoogle) {
                                        mSrcLang = WebDictUtil.queryLangByGoogle(languageID);
                                    } else {
                                        mSrcLang = WebDictUtil.queryLangByBaidu(languageID);
                                    }
                                }

                                // This listener sends the device locale, mapped for Google, as the
                                // destination language, not the destination spinner's choice.
                                String destLang;
                                destLang = Locale.getDefault().toString();
                                destLang = WebDictUtil.MappingLangForGoogle(destLang);

                                String[] params = new String[]{mSrcLang, destLang};
                                new TranslateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);

                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                                return;
                            }

                        });

                    }

                });

                // Destination list: English first, then the device language when it is not English
                // and a name resource is found for it. The list holds one or two entries, and
                // langDestIDArray keeps the codes at the same positions.
                String szLocale = Locale.getDefault().getDisplayLanguage();
                boolean isGoogle = !szLocale.equalsIgnoreCase("zh-CN");

                ArrayList<String> langDestIDArray = new ArrayList<String>();
                ArrayList<String> langDestZhArray = new ArrayList<String>();

                langDestIDArray.add("en"); // add English
                langDestZhArray.add(mActivity.getResources().getString(R.string.Lang_EN));

                String strLang = Locale.getDefault().toString();
                strLang = WebDictUtil.MappingLangForGoogle(strLang);

                if (!strLang.equalsIgnoreCase("en")) {

                    int langResID;
                    if (isGoogle) {
                        langResID = WebDictUtil.queryLangResourceIDByGoogle(strLang);
                    } else {
                        langResID = WebDictUtil.queryLangResourceIDByBaidu(strLang);
                    }

                    if (langResID > 0) {
                        String szLang = mActivity.getResources().getString(langResID);
                        if (null != szLang && szLang.length() > 0) {
                            langDestZhArray.add(szLang);
                            langDestIDArray.add(strLang);
                        }
                    }
                }

                // The default destination is the last entry: the device language when it was
                // added, otherwise English.
                if (mDestLangPosition == -1) {
                    mDestLangPosition = langDestZhArray.size() - 1;
                }
                ArrayAdapter<String> arrayAdapterSrc2 = new ArrayAdapter<String>(mActivity, R.layout.item_spinner_translation_lang,
                        langDestZhArray);
                mDestLangSpinner.setAdapter(arrayAdapterSrc2);
                mDestLangSpinner.setSelection(mDestLangPosition);

                mDestLangSpinner.post(new Runnable() {

                    @Override
                    public void run() {

                        View v = mDestLangSpinner.getChildAt(0);
                        if (v != null) {
                            ((TextView) v).setBackgroundColor(Color.TRANSPARENT);
                            ((TextView) v).setTextColor(Color.WHITE);
                        }
                        mDestLangSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                                // The chosen destination code is paired with the current mSrcLang,
                                // so the last source choice is kept.
                                mDestLangPosition = position;

                                parent.getChildAt(0).setBackgroundColor(Color.TRANSPARENT);
                                ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);

                                String szLocale = Locale.getDefault().getDisplayLanguage();
                                boolean isGoogle = !szLocale.equalsIgnoreCase("zh-CN");

                                String szDestLang = langDestIDArray.get(position);
                                String[] strParmas = new String[]{mSrcLang, szDestLang};



                                new TranslateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strParmas);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                                return;
                            }

                        });

                    }

                });

            } else {
                mLayoutLanguage.setVisibility(View.GONE);
            }
        }

        // The view is complete, so rotation is allowed again unless tips are playing, which keep
        // the lock until they finish.
        if (mActivity instanceof MainActivity) {
            if (!((MainActivity) mActivity).mIsShowingTips) {
                this.unlockOrientation();
            }
        } else if (!mIsShowingTips) {
            this.unlockOrientation();
        }

    }

    /**
     * Builds the overflow sheet with six items: positions 0 to 5 are edit, share, save to
     * contacts, recognize, social search and delete. Each item checks that the card still exists,
     * as it may have been deleted since the page was built. The sheet is dismissed after any item
     * is handled.
     */
    private void createTopSheet(int gravity) {

        mTopSheet = new TopSheet(mActivity, mLayoutInflater, new int[]{
                R.drawable.selector_sheet_item_edit,
                R.drawable.selector_sheet_item_share,
                R.drawable.selector_sheet_item_save_sys_contacts,
                R.drawable.selector_sheet_item_recognize,
                R.drawable.selector_sheet_item_search_social,
                R.drawable.selector_sheet_item_delete},
                new int[]{R.string.Data_Edit,
                        R.string.Data_Share,
                        R.string.Data_SaveToContacts,
                        R.string.Data_Recognize,
                        R.string.Data_SocialSearch,
                        R.string.Data_Delete},
                gravity,
                new OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        switch (position) {
                            // Opens the editor for this card in new_mode 0 with the note hidden.
                            case 0:

                                if (DBManager.mCard.queryCardExist(mCardID, Global.DEFAULT_UUID.ALL)) {
                                    Intent intent = new Intent(mActivity, CardEditorActivity.class);
                                    intent.putExtra("card_id", mCardID);
                                    intent.putExtra("reference_show_note", false);
                                    intent.putExtra("new_mode", 0);
                                    mActivity.startActivityForResult(intent, CardEditorActivity.REQUEST_CODE_EDITOR);
                                } else {
                                    Toast.makeText(mActivity, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
                                }
                                break;
                            case 1:

                                // Sharing needs the user's export permission. The selection is
                                // passed to ShareActivity through Global.mCardIDsSelected, which
                                // is cleared so only this card is shared.
                                if (AppPreferenceManager.getInstance().getUserExportAbility(mActivity)) {
                                    if (DBManager.mCard.queryCardExist(mCardID, Global.DEFAULT_UUID.ALL)) {
                                        Global.mCardIDsSelected.clear();
                                        Global.mCardIDsSelected.add(mCardID);

                                        Intent shareIntent = new Intent(mActivity, ShareActivity.class);
                                        mActivity.startActivityForResult(shareIntent, ShareActivity.REQUEST_CODE_SHARE);
                                    } else {
                                        Toast.makeText(mActivity, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
                                    }

                                } else {
                                    Toast.makeText(mActivity, R.string.Com_Export_Permission_Failed, Toast.LENGTH_LONG).show();
                                }
                                break;
                            case 2:
                                // Shows the account picker that writes the card to system
                                // contacts; the resulting raw contact id comes back as
                                // EXPORT_SUCCESS.
                                if (AppPreferenceManager.getInstance().getUserExportAbility(mActivity)) {
                                    if (DBManager.mCard.queryCardExist(mCardID, Global.DEFAULT_UUID.ALL)) {
                                        ExportAccountFragment.newInstance(mCardID, mExportHandler).show(
                                                mActivity.getFragmentManager(), "export_account");
                                    } else {
                                        Toast.makeText(mActivity, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(mActivity, R.string.Com_Export_Permission_Failed, Toast.LENGTH_LONG).show();
                                }
                                break;
                            // Re-recognition is offered only when the front image is readable. The
                            // dialog has one language spinner per available side, and languageList
                            // holds the chosen kernel id per side, index 0 front and index 1 rear.
                            case 3:
                                LinearLayout containerLayoutRecognizeDialog = (LinearLayout) mLayoutInflater.inflate(
                                        R.layout.item_cardviewer_recognition_entry, new LinearLayout(mActivity), false);

                                LinearLayout layoutFrontSide = (LinearLayout) containerLayoutRecognizeDialog
                                        .findViewById(R.id.linearLayout_FrontSide);

                                // Add the front side selection
                                if (FileUtil.isReadableFile(ImageManager.getCardImagePath(mCardID, true))) {
                                    layoutFrontSide.setVisibility(View.VISIBLE);
                                    TextView textViewFront = (TextView) containerLayoutRecognizeDialog
                                            .findViewById(R.id.textView_FrontSide);
                                    textViewFront.setText(R.string.Com_FrontCard);

                                    // The preselected language is the card's stored front language
                                    // when valid, else the preference. If it is not among the
                                    // kernel ids, index 0 and the first kernel id are used.
                                    final ArrayList<Byte> kernelIDs = CardModelManager.getRecognitionLanguageKernelIDsFromAppVersion(mActivity);

                                    final ArrayList<Byte> languageList = new ArrayList<Byte>();

                                    Byte defalutRecognizedLang = kernelIDs.get(0);
                                    Byte langResID = (byte) AppPreferenceManager.getRecognizeLanguage(mActivity, false);
                                    if (StringUtil.isValid(mCard.mFrontRecognizedLang)) {
                                        langResID = Byte.valueOf(mCard.mFrontRecognizedLang);
                                    }

                                    int selectedIndex = 0;
                                    for (int i = 0; i < kernelIDs.size(); i++) {
                                        if (langResID.equals(kernelIDs.get(i))) {
                                            selectedIndex = i;
                                            defalutRecognizedLang = langResID;
                                        }
                                    }
                                    languageList.add(defalutRecognizedLang);

                                    final Spinner spinnerFrontLanguages = (Spinner) containerLayoutRecognizeDialog
                                            .findViewById(R.id.spinner_FrontLanguages);

                                    ArrayList<String> langSrcZh = new ArrayList<String>();
                                    for (Integer languageResID : CardModelManager
                                            .getRecognitionLanguageResIDsFromLanguageKernelIDs(kernelIDs)) {
                                        String lang = mActivity.getResources().getString(languageResID);
                                        langSrcZh.add(lang);
                                    }

                                    ArrayAdapter<String> arrayAdapterSrc = new ArrayAdapter<String>(mActivity,
                                            android.R.layout.simple_spinner_item, langSrcZh);
                                    arrayAdapterSrc.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    spinnerFrontLanguages.setAdapter(arrayAdapterSrc);
                                    spinnerFrontLanguages.setSelection(selectedIndex);
                                    spinnerFrontLanguages.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            spinnerFrontLanguages.setOnItemSelectedListener(new OnItemSelectedListener() {

                                                @Override
                                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                                    // Overwrites the front entry, so the task receives
                                                    // the latest spinner choice.
                                                    languageList.set(0, kernelIDs.get(position));
                                                }

                                                @Override
                                                public void onNothingSelected(AdapterView<?> parent) {
                                                    return;
                                                }

                                            });

                                        }

                                    });

                                    // Add the rear side selection
                                    LinearLayout layoutRearSide = (LinearLayout) containerLayoutRecognizeDialog
                                            .findViewById(R.id.linearLayout_RearSide);

                                    // The rear spinner appears only with a readable rear image;
                                    // without it languageList stays one long and only the front
                                    // side is recognized.
                                    if (FileUtil.isReadableFile(ImageManager.getCardImagePath(mCardID, false))) {
                                        layoutRearSide.setVisibility(View.VISIBLE);
                                        TextView textViewRear = (TextView) containerLayoutRecognizeDialog
                                                .findViewById(R.id.textView_RearSide);
                                        textViewRear.setText(R.string.Com_RearCard);

                                        // Same choice rule as the front, using the rear preference
                                        // and the card's stored rear language.
                                        Byte rearRecognizedLang = kernelIDs.get(0);
                                        Byte rearLangResID = (byte) AppPreferenceManager.getRecognizeLanguage(mActivity, true);
                                        if (StringUtil.isValid(mCard.mRearRecognizedLang)) {
                                            rearLangResID = Byte.valueOf(mCard.mRearRecognizedLang);
                                        }

                                        int rearSelectedIndex = 0;
                                        for (int i = 0; i < kernelIDs.size(); i++) {
                                            if (rearLangResID.equals(kernelIDs.get(i))) {
                                                rearSelectedIndex = i;
                                                rearRecognizedLang = rearLangResID;
                                            }
                                        }
                                        languageList.add(rearRecognizedLang);

                                        final Spinner spinnerRearLanguages = (Spinner) containerLayoutRecognizeDialog
                                                .findViewById(R.id.spinner_RearLanguages);

                                        ArrayList<String> langRearZh = new ArrayList<String>();
                                        for (Integer languageResID : CardModelManager
                                                .getRecognitionLanguageResIDsFromLanguageKernelIDs(kernelIDs)) {
                                            String lang = mActivity.getResources().getString(languageResID);
                                            langRearZh.add(lang);
                                        }

                                        ArrayAdapter<String> arrayAdapterRear = new ArrayAdapter<String>(mActivity,
                                                android.R.layout.simple_spinner_item, langRearZh);
                                        arrayAdapterRear.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                        spinnerRearLanguages.setAdapter(arrayAdapterRear);
                                        spinnerRearLanguages.setSelection(rearSelectedIndex);
                                        spinnerRearLanguages.post(new Runnable() {

                                            @Override
                                            public void run() {
                                                spinnerRearLanguages.setOnItemSelectedListener(new OnItemSelectedListener() {

                                                    @Override
                                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                                        languageList.set(1, kernelIDs.get(position));
                                                    }

                                                    @Override
                                                    public void onNothingSelected(AdapterView<?> parent) {
                                                        return;
                                                    }

                                                });

                                            }

                                        });
                                    } else {
                                        layoutRearSide.setVisibility(View.GONE);
                                    }

                                    // 詢問是否要重新辨識
                                    mAlertDialogReReconizing = new AlertDialog.Builder(mActivity).setCancelable(true)
                                            .setTitle(R.string.Data_Recognize).setMessage(R.string.Tip_AskDeletableBeforeRecognize)
                                            .setView(containerLayoutRecognizeDialog)
                                            .setPositiveButton(R.string.Data_Recognize,
                                                    new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // One kernel id per side is passed: one element
                                                            // recognizes only the front, two recognize both
                                                            // sides.
                                                            RecognizeCardTask reRecognizeCardTask = new RecognizeCardTask();
                                                            reRecognizeCardTask
                                                                    .executeOnExecutor(

                                                                            AsyncTask.THREAD_POOL_EXECUTOR,

                                                                            languageList.toArray(new Byte[languageList.size()]));
                                                        }

                                                    }).setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(DialogInterface arg0, int arg1) {

                                                        }

                                                    }).show();
                                } else if (DBManager.mCard.queryCardExist(mCardID, Global.DEFAULT_UUID.ALL)) {
                                    // The card exists but has no readable front image, so the user
                                    // is asked to add one; a deleted card gets the deleted-card
                                    // toast.
                                    Toast.makeText(mActivity, R.string.Tip_cardviewerMain_plz_add_card, Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(mActivity, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
                                }
                                break;
                            // Searches four social sites for the card's name. The name starts as
                            // the combined full name of the first entry in section 0.
                            case 4:
                                new AlertDialog.Builder(mActivity).setCancelable(true).setTitle(R.string.Data_SocialSearch)
                                        .setItems(
                                                new String[]{

                                                        mActivity.getResources().getString(R.string.Com_Facebook),

                                                        mActivity.getResources().getString(R.string.Com_Twitter),

                                                        mActivity.getResources().getString(R.string.Com_LinkedIn),

                                                        mActivity.getResources().getString(R.string.Com_SinaWeibo)

                                                }, new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                        String name = "";
                                                        if (mCard.mNormalizedFields.get(0).size() > 0) {
                                                            CardFieldModel cardFieldModel = mCard.mNormalizedFields
                                                                    .get(0).get(0);
                                                            name = CardModelManager.getCombinedFullName(mActivity,
                                                                    cardFieldModel.mData[1], cardFieldModel.mData[2],
                                                                    cardFieldModel.mData[3]);
                                                        }
                                                        Uri uri;
                                                        Intent intent;

                                                        switch (which) {
                                                            case 0:
                                                                // For Facebook the name falls back to the section 2
                                                                // value with subtype 702, then subtype 701, then the
                                                                // first company in section 3. The result is
                                                                // URL-encoded.
                                                                if (!StringUtil.isValid(name)) {
                                                                    for (Iterator localIterator = mCard.mNormalizedFields.get(2).iterator(); localIterator
                                                                            .hasNext(); ) {
                                                                        CardFieldModel field = (CardFieldModel) localIterator.next();
                                                                        if (field.mSubtype == 702) {
                                                                            name = field.mValue;
                                                                            break;
                                                                        }
                                                                    }
                                                                }

                                                                if (!StringUtil.isValid(name)) {
                                                                    for (Iterator localIterator = mCard.mNormalizedFields.get(2).iterator(); localIterator
                                                                            .hasNext(); ) {
                                                                        CardFieldModel field = (CardFieldModel) localIterator.next();
                                                                        if (field.mSubtype == 701) {
                                                                            name = field.mValue;
                                                                            break;
                                                                        }
                                                                    }
                                                                }

                                                                if (!StringUtil.isValid(name)) {
                                                                    if (mCard.mNormalizedFields.get(3)
                                                                            .size() > 0) {
                                                                        name = mCard.mNormalizedFields.get(3)
                                                                                .get(0).mData[1];
                                                                    }
                                                                }

                                                                if (StringUtil.isValid(name)) {
                                                                    Log.d(TAG, name);
                                                                    uri = Uri.parse("https://m.facebook.com/search/top/?q=" + URLEncoder.encode(name));
                                                                    intent = new Intent(Intent.ACTION_VIEW, uri);
                                                                    Log.d(TAG, "uri=" + uri.toString());
                                                                    mActivity.startActivity(intent);
                                                                } else {
                                                                    Toast.makeText(mActivity,
                                                                            R.string.Tip_NoEmailOrNameOrCompany,
                                                                            Toast.LENGTH_LONG).show();
                                                                }
                                                                break;
                                                            // For Twitter the name falls back to the section 2
                                                            // values with subtypes 702 and 701, with no company
                                                            // fallback; the value is appended to the query
                                                            // unencoded.
                                                            case 1:
                                                                if (!StringUtil.isValid(name)) {
                                                                    for (Iterator localIterator = mCard.mNormalizedFields.get(2).iterator(); localIterator
                                                                            .hasNext(); ) {
                                                                        CardFieldModel field = (CardFieldModel) localIterator.next();
                                                                        if (field.mSubtype == 702) {
                                                                            name = field.mValue;
                                                                            break;
                                                                        }
                                                                    }
                                                                }

                                                                if (!StringUtil.isValid(name)) {
                                                                    for (Iterator localIterator = mCard.mNormalizedFields.get(2).iterator(); localIterator
                                                                            .hasNext(); ) {
                                                                        CardFieldModel field = (CardFieldModel) localIterator.next();
                                                                        if (field.mSubtype == 701) {
                                                                            name = field.mValue;
                                                                            break;
                                                                        }
                                                                    }
                                                                }
                                                                if (StringUtil.isValid(name)) {
                                                                    Log.d(TAG, name);
                                                                    uri = Uri
                                                                            .parse("http://mobile.twitter.com/search?q=" + name);
                                                                    intent = new Intent(Intent.ACTION_VIEW, uri);
                                                                    mActivity.startActivity(intent);
                                                                } else {
                                                                    Toast.makeText(mActivity, R.string.Tip_NoNameOrEmail,
                                                                            Toast.LENGTH_LONG).show();
                                                                }
                                                                break;
                                                            // LinkedIn is opened only when the first entry of
                                                            // section 0 has a valid data[1] or data[3]; the
                                                            // query string itself is the combined name computed
                                                            // above.
                                                            case 2:

                                                                String first = "";
                                                                String last = "";
                                                                if (mCard.mNormalizedFields.get(0).size() > 0) {
                                                                    CardFieldModel cardFieldModel = mCard.mNormalizedFields
                                                                            .get(0).get(0);
                                                                    first = StringUtil.filterNull(cardFieldModel.mData[1]);
                                                                    last = StringUtil.filterNull(cardFieldModel.mData[3]);
                                                                }

                                                                if (StringUtil.isValid(first) || StringUtil.isValid(last)) {
                                                                    uri = Uri.parse("https://www.linkedin.com/search/results/all/?keywords=" + name);
                                                                    Log.d(TAG, "uri=" + uri.toString());
                                                                    intent = new Intent(Intent.ACTION_VIEW, uri);
                                                                    mActivity.startActivity(intent);
                                                                } else {
                                                                    Toast.makeText(mActivity, R.string.Tip_NoName,
                                                                            Toast.LENGTH_LONG).show();
                                                                }

                                                                break;
                                                            // Weibo uses only the combined name, with no
                                                            // fallbacks.
                                                            case 3:
                                                                if (StringUtil.isValid(name)) {
                                                                    uri = Uri.parse("http://s.weibo.com/user/" + name);
                                                                    intent = new Intent(Intent.ACTION_VIEW, uri);
                                                                    mActivity.startActivity(intent);
                                                                } else {
                                                                    Toast.makeText(mActivity, R.string.Tip_NoName,
                                                                            Toast.LENGTH_LONG).show();
                                                                }
                                                                break;
                                                        }
                                                    }
                                                }).show();
                                break;
                            // Deletion broadcasts the card id to the app's own package first, then
                            // removes the card, its sync record and its images. CardViewerActivity
                            // is then closed with RESULT_OK.
                            case 5:
                                new AlertDialog.Builder(mActivity)
                                        .setMessage(R.string.Tip_AskDeleteCardOrNot)
                                        .setPositiveButton(R.string.Data_Delete, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                String[] updateContactIDs = {mCardID};

                                                Intent notification = new Intent();
                                                notification.setPackage(mActivity.getPackageName());
                                                notification.setAction("com.zenvetia.wct.update");
                                                notification.putExtra("com.zenvetia.wct.card_deleted", updateContactIDs);
                                                mActivity.sendBroadcast(notification);

                                                DBManager.mCard.deleteCompletedCard(mCardID);
                                                DBManager.mSync.deleteContact(mCardID);
                                                ImageManager.deleteCardAllImage(mCardID);

                                                if (mActivity instanceof CardViewerActivity) {
                                                    mActivity.setResult(Activity.RESULT_OK);
                                                    mActivity.finish();
                                                }

                                            }

                                        }).setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        return;
                                    }

                                }).show();
                                break;

                        }

                        // Closing the sheet is guarded, because the item above may have finished
                        // the activity.
                        try {
                            if (mTopSheet != null && mTopSheet.isShowing() && isFragmentAlive()) {
                                mTopSheet.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
    }

    /**
     * Loads the card before any view exists. Mode 4 takes the model from
     * CardViewerActivity.mCardModel instead of querying the database.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mIsShowingTips = false;

        // load card
        if (mType == 4) {
            mCard = CardViewerActivity.mCardModel;
        } else {
            mCard = DBManager.mCard.queryCompletedCard(mActivity, mCardID);
        }

        // For translation, each name entry's mValue is replaced by the combined full name so it
        // can be shown and translated as one string. The spinner positions are reset to −1 so
        // initView picks defaults.
        if (mType == 1) {

            mSrcLangPosition = -1;
            mDestLangPosition = -1;
            if (mCard.mNormalizedFields.get(0).size() > 0) {
                for (CardFieldModel model : mCard.mNormalizedFields.get(0)) {
                    model.mValue = CardModelManager.getCombinedFullName(mActivity, model.mData[1], model.mData[2], model.mData[3]);
                }
            }

        }

    }

    /**
     * The activity is kept in a field because most code here goes through mActivity rather than
     * getActivity().
     */
    @Override
    public void onAttach(Activity activity) {

        this.mActivity = activity;
        super.onAttach(activity);
    }

    /**
     * Returns an empty FrameLayout root; the real content is inflated into it in
     * onActivityCreated. The orientation is locked until initView finishes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView mPagePosition = "+mPagePosition+" this = "+this);

        this.mLayoutInflater = inflater;

        mRootView = new FrameLayout(mActivity);

        lockOrientation();

        // Mode 1 starts translating at once, from mSrcLang ("auto" at this point) to the device
        // language mapped for Google.
        if (mType == 1) {
            // translate to the language of the device locale
            String szLocale = Locale.getDefault().toString();
            szLocale = WebDictUtil.MappingLangForGoogle(szLocale);

            String[] params = new String[]{mSrcLang, szLocale};
            new TranslateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }
        return mRootView;
    }

    /**
     * Inflates the page into the root and defers initView and the first image load until the root
     * has been laid out with a non-zero size. mIsInit tells onResume that this first layout is
     * still pending.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mCustomFieldDtoList = DBManager.mSync.queryAllCustomFieldSetting();
        if (mCustomFieldDtoList == null) {
            return;
        }

        if (mLayoutInflater != null) {
            if (mRootView != null)
                mRootView.removeAllViews();

            View layout = mLayoutInflater.inflate(R.layout.fragment_cardviewer, null);
            mRootView.addView(layout);
        }

        initLayout();
        mIsInit = true;
        mGlobalLayoutListener2 = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (mRootView.getHeight() > 0 && mRootView.getWidth() > 0) {

                    mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener2);
                    initView();
                    refreshCardImage();
                }
            }

        };
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener2);
    }
    /**
     * Plays the first-run tips for mode 0 on the page the pager is showing. Each tip runs only
     * while its preference flag is still set, and the flag is cleared once the tip is queued.
     * Rotation stays locked while the tips play, and the TipsManager callback unlocks it.
     */
    public void showTips() {
        boolean showTips;
        if (mActivity instanceof MainActivity) {
            showTips = !((MainActivity) mActivity).mIsShowingTips;
        } else {
            showTips = !mIsShowingTips;
        }
        if (showTips) {
            // Tips need mode 0, a card id, and this page being the pager's current position.
            if ((this.mType == 0) && ((mPagePosition == CardViewerActivity.mPagerPosition)) && (StringUtil.isValid(mCardID))) {

                final ArrayList<String> tipsTitleArray = new ArrayList<String>();
                final ArrayList<String> tipsMessageArray = new ArrayList<String>();
                final ArrayList<Integer> tipsViewIDArray = new ArrayList<Integer>();

                // The favourite, note and card-image tips are each added only when their view is
                // not GONE; the sliding-gesture tip only inside CardViewerActivity.
                if (AppPreferenceManager.getInstance().getIsFirstOpenCardViewer(mActivity)) {
                    FrameLayout target = (FrameLayout) mRootView.findViewById(R.id.frameLayout_FavoritesButton);
                    if (target != null && target.getVisibility() != View.GONE) {
                        tipsTitleArray.add(mActivity.getResources().getString(R.string.Tip_title_cardviewer_add_to_favorites));

                        tipsMessageArray.add(mActivity.getResources().getString(R.string.Tip_content_cardviewer_add_to_favorites));
                        tipsViewIDArray.add(target.getId());
                    }

                    target = (FrameLayout) mRootView.findViewById(R.id.frameLayout_NoteButton);
                    if (target != null && target.getVisibility() != View.GONE) {
                        tipsTitleArray.add(mActivity.getResources().getString(R.string.Tip_title_cardviewer_note));

                        tipsMessageArray.add(mActivity.getResources().getString(R.string.Tip_content_cardviewer_note));
                        tipsViewIDArray.add(target.getId());
                    }

                    ImageView imageView = (ImageView) mRootView.findViewById(R.id.imageView_CardImage);
                    if (imageView != null && imageView.getVisibility() != View.GONE) {
                        tipsTitleArray.add(mActivity.getResources().getString(R.string.Tip_title_cardviewer_clickCardImage));

                        tipsMessageArray.add(mActivity.getResources().getString(R.string.Tip_content_cardviewer_clickCardImage));
                        tipsViewIDArray.add(imageView.getId());
                    }

                    // An id of −1 marks the sliding-gesture tip, which has no target view and is
                    // drawn centred.
                    if (mActivity instanceof CardViewerActivity && ContextCompat.getDrawable(mActivity, R.drawable.ic_tips_sliding_gesture) != null) {
                        tipsTitleArray.add(mActivity.getResources().getString(R.string.Tip_title_cardviewer_sliding_gesture));

                        tipsMessageArray.add(mActivity.getResources().getString(R.string.Tip_content_cardviewer_sliding_gesture));
                        tipsViewIDArray.add(-1);
                    }
                    // The first-open flag is cleared even when none of its tips could be added.
                    AppPreferenceManager.getInstance().setIsFirstOpenCardViewer(mActivity, false);
                }

                // The turn-over tip needs both image files to exist; otherwise its flag stays set
                // and it can play later.
                if (AppPreferenceManager.getInstance().getIsFirstOpenCardViewerWithTurnOverButton(mActivity)) {
                    if (FileUtil.isFileExists(ImageManager.getCardImagePath(mCardID, true)) && FileUtil.isFileExists(ImageManager.getCardImagePath(mCardID, false))) {
                        mButtonTurnOver = (FrameLayout) mRootView.findViewById(R.id.frameLayout_TurnOverButton);

                        if (mButtonTurnOver != null && mButtonTurnOver.getVisibility() != View.GONE) {
                            tipsTitleArray.add(mActivity.getResources().getString(R.string.Tip_title_cardviewer_turnover_image));

                            tipsMessageArray.add(mActivity.getResources().getString(R.string.Tip_content_cardviewer_turnover_image));
                            tipsViewIDArray.add(R.id.frameLayout_TurnOverButton);
                        }

                        AppPreferenceManager.getInstance().setIsFirstOpenCardViewerWithTurnOverButton(mActivity, false);
                    }
                }

                // Targets the second entry of section 0, or else of section 1, e.g. calcViewID(0,
                // 1, 0, true) = 10,001 and calcViewID(1, 1, 0, true) = 1,010,001.
                int longClickViewID = -1;
                if (mCard != null && mCard.mNormalizedFields != null) {
                    if (mCard.mNormalizedFields.get(0).size() >= 2) {
                        longClickViewID = calcViewID(0, 1, 0, true);
                    } else if (mCard.mNormalizedFields.get(1).size() >= 2) {
                        longClickViewID = calcViewID(1, 1, 0, true);
                    }
                }
                if (AppPreferenceManager.getInstance().getIsFirstOpenCardViewerWithLongClickItem(mActivity) && (longClickViewID != -1)) {
                    tipsTitleArray.add(mActivity.getResources().getString(R.string.Tip_title_cardviewer_long_click_item));

                    tipsMessageArray.add(mActivity.getResources().getString(R.string.Tip_content_cardviewer_long_click_item));
                    tipsViewIDArray.add(longClickViewID);

                    AppPreferenceManager.getInstance().setIsFirstOpenCardViewerWithLongClickItem(mActivity, false);
                }

                // The tips flag is set before the lock so that initView, if it runs meanwhile,
                // keeps the orientation locked.
                if (tipsTitleArray.size() > 0) {

                    if (mActivity instanceof MainActivity) {
                        ((MainActivity) mActivity).mIsShowingTips = true;
                    }else{
                        mIsShowingTips = true;
                    }
                    lockOrientation();

                    // The tips start 50 ms later, after the current layout pass, so the target
                    // views have their positions.
                    final Handler delayMsageHandler = new Handler();
                    delayMsageHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // The TipsManager reports the end of the sequence through this
                            // handler, which unlocks rotation and clears the tips flag.
                            TipsManager playgroundTips = new TipsManager(new Handler() {

                                @Override
                                public void handleMessage(Message msg) {
                                    unlockOrientation();
                                    if (mActivity instanceof MainActivity) {
                                        ((MainActivity) mActivity).mIsShowingTips = false;
                                    }else{
                                        mIsShowingTips = false;
                                    }
                                    super.handleMessage(msg);
                                }
                            });

                            for (int index = 0; index < tipsTitleArray.size(); index++) {

                                final TipsWindow newTipsWindow = new TipsWindow(mActivity);
                                newTipsWindow.setTitle(tipsTitleArray.get(index));
                                newTipsWindow.setDescription(tipsMessageArray.get(index));

                                // The sliding tip is recognised by its title text, because its id
                                // (−1) has no view.
                                if (tipsTitleArray.get(index).equals(mActivity.getResources().getString(R.string.Tip_title_cardviewer_sliding_gesture))) {
                                    final Drawable image = ContextCompat.getDrawable(mActivity, R.drawable.ic_tips_sliding_gesture);

                                    // The gesture icon is centred on the screen, e.g. a 200 × 200
                                    // icon on 1080 × 1920 gets left 440 and top 860.
                                    DISPLAY_WIDTH = mRootView.getWidth();
                                    DISPLAY_HEIGHT = mActivity.getResources().getDisplayMetrics().heightPixels;

                                    final int iconWidth = image.getIntrinsicWidth();
                                    final int iconHeight = image.getIntrinsicHeight();

                                    final int iconLeft = DISPLAY_WIDTH / 2 - iconWidth / 2;
                                    final int iconTop = DISPLAY_HEIGHT / 2 - iconHeight / 2;

                                    Target t = new Target() {
                                        @Override
                                        public Point getPoint() {

                                            return new Point(DISPLAY_WIDTH / 2, DISPLAY_HEIGHT / 2);

                                        }

                                        @Override
                                        public Rect getRect() {
                                            return new Rect(iconLeft, iconTop, iconLeft + iconWidth, iconTop + iconHeight);
                                        }

                                        @Override
                                        public int getWidth() {
                                            return iconWidth;
                                        }

                                        @Override
                                        public int getHeight() {
                                            return iconHeight;
                                        }

                                        @Override
                                        public void refreshTarget() {

                                        }
                                    };

                                    newTipsWindow.setMainTarget(t);
                                    newTipsWindow.setMainTargetVisible(false);
                                    // The icon is animated from and to the same target with the
                                    // arguments −1 and 1000, without drawing the target itself.
                                    newTipsWindow.setTranslateAnimation(ContextCompat.getDrawable(mActivity, R.drawable.ic_tips_sliding_gesture), t, t, -1, 1000);
                                } else {
                                    // Other tips point at a view by id within this fragment's
                                    // view; the long-click tip uses a rounded rectangle, the rest
                                    // a circle.
                                    newTipsWindow.setMainTarget(new ViewTarget(tipsViewIDArray.get(index), mActivity, getView()));
                                    newTipsWindow.setMainTargetVisible(true);
                                    newTipsWindow.setButtonDismiss(true);
                                    if (tipsTitleArray.get(index).equals(mActivity.getResources().getString(R.string.Tip_title_cardviewer_long_click_item))) {
                                        newTipsWindow.setDrawType(FocusRegionType.ROUND_RECT);
                                    } else {
                                        newTipsWindow.setDrawType(FocusRegionType.CIRCLE);
                                    }
                                }

                                playgroundTips.add(newTipsWindow);
                            }

                            playgroundTips.play();

                        }

                    }, 50);
                } else {
                    // With nothing to show, the lock taken during the build is released and the
                    // flag cleared.
                    this.unlockOrientation();
                    if (mActivity instanceof MainActivity) {
                        ((MainActivity) mActivity).mIsShowingTips = false;
                    }else{
                        mIsShowingTips = false;
                    }
                }
            } else {
                // Not the current page or not mode 0: the lock is released so rotation is not left
                // blocked.
                this.unlockOrientation();
                if (mActivity instanceof MainActivity) {
                    ((MainActivity) mActivity).mIsShowingTips = false;
                }else{
                    mIsShowingTips = false;
                }
            }
        }
    }

    /**
     * True from onActivityCreated until the first layout after onResume has loaded the image, so
     * the first resume waits for a laid-out root.
     */
    private boolean mIsInit = false;

    /**
     * Reloads the card image, which may have changed in another screen, and plays tips for mode 0
     * when not hosted in MainActivity. On the first resume this waits for a root with a height;
     * later resumes do it at once.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mIsInit) {
            if (mGlobalLayoutListener3 == null) {

                mGlobalLayoutListener3 = new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {

                        if (mRootView.getHeight() > 0) {

                            mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener3);
                            refreshCardImage();
                            mIsInit = false;
                            if (mType == 0 && !(mActivity instanceof MainActivity)) {
                                showTips();
                            }
                        }
                    }

                };
                mRootView.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener3);
            }

        } else {
            refreshCardImage();
            if (mType == 0 && !(mActivity instanceof MainActivity)) {
                showTips();
            }
        }

        // The turn-over button returns only with a readable rear image and a header less than half
        // collapsed. Without a rear image the page falls back to the front side.
        if (mButtonTurnOver != null && FileUtil.isReadableFile(ImageManager.getCardImagePath(mCardID, false))) {
            mButtonTurnOver.setVisibility(mRatio < CARD_IMAGE_SWITCH_RATIO ? View.VISIBLE : View.GONE);
        } else {
            mIsFrontImage = true;

            if (mButtonTurnOver != null) {
                mButtonTurnOver.setVisibility(View.GONE);
            }
        }

        if (mLayoutLanguage != null && mType == 1) {
            mLayoutLanguage.setVisibility(mRatio < CARD_IMAGE_SWITCH_RATIO ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Removes the pending layout listeners so none runs initView or loads images after the
     * fragment is paused. Removing a null or already removed listener is harmless here.
     */
    @Override
    public void onPause() {
        mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener1);
        mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener2);
        mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener3);

        mGlobalLayoutListener1 = null;
        mGlobalLayoutListener2 = null;
        mGlobalLayoutListener3 = null;
        super.onPause();
    }

    /**
     * Frees the card bitmap and clears both image views, so no view keeps drawing a recycled
     * bitmap.
     */
    @Override
    public void onDestroyView() {


        super.onDestroyView();

        if (mCardImageBitmap != null && !mCardImageBitmap.isRecycled()) {
            mCardImageBitmap.recycle();
            mCardImageBitmap = null;
        }

        if (mImageViewProfile != null) {
            mImageViewProfile.setImageBitmap(null);
        }

        if (mImageViewCardImage != null) {
            mImageViewCardImage.setImageBitmap(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Decodes the card image at CARD_IMAGE_WIDTH × CARD_IMAGE_HEIGHT on a worker thread and shows
     * it in onPostExecute. The single Boolean parameter selects the front (true) or rear (false)
     * side.
     */
    public class LoadCardImageTask extends AsyncTask<Boolean, Integer, Void> {

        private ImageView mImageViewCardImage;
        private String mCardID;

        public LoadCardImageTask(ImageView image, String cardID) {
            mImageViewCardImage = image;
            mCardID = cardID;
        }

        @Override
        protected Void doInBackground(Boolean... params) {
            // Mode 4 loads the public image by side name; the other modes load the stored image.
            if (mType == 4) {
                mCardImageBitmap = ImageManager.loadPublicCardImageForLayout(mCardID, (params[0]) ? "FRONT" : "REAR",
                        (int) CARD_IMAGE_WIDTH, (int) CARD_IMAGE_HEIGHT);
            } else {
                mCardImageBitmap = ImageManager.loadCardImageForLayout(mCardID, params[0], (int) CARD_IMAGE_WIDTH, (int) CARD_IMAGE_HEIGHT);

                // A missing rear image falls back to the front, so turning over never leaves the
                // header empty.
                if (mCardImageBitmap == null && !params[0]) {
                    mCardImageBitmap = ImageManager.loadCardImageForLayout(mCardID, true, (int) CARD_IMAGE_WIDTH, (int) CARD_IMAGE_HEIGHT);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Nothing is drawn once the fragment is gone, since the view and the activity may no
            // longer be usable.
            if (isFragmentAlive() && mImageViewCardImage != null) {
                if (mCardImageBitmap != null) {
                    mImageViewCardImage.setImageBitmap(mCardImageBitmap);
                } else {
                    // Without a bitmap, a substitute is drawn: a rendered text card in modes 1 and
                    // 4 (with different flags), a no-card image without an id, a rendered card
                    // when the card still exists, and a deleted-card image otherwise.
                    if (mType == 1) {
                        mImageViewCardImage.setImageBitmap(ImageManager.createFakeCardImage(mActivity, mActivity.getLayoutInflater(),
                                mCard, false, true));
                    } else if (mType == 4) {
                        mImageViewCardImage.setImageBitmap(ImageManager.createFakeCardImage(mActivity, mActivity.getLayoutInflater(),
                                mCard, true, false));
                    } else {
                        if (!StringUtil.isValid(mCardID)) {
                            mImageViewCardImage.setImageBitmap(ImageManager.createNoCardImage(mActivity, mActivity.getLayoutInflater()));
                        } else if (DBManager.mCard.queryCardExist(mCardID, Global.DEFAULT_UUID.ALL)) {
                            mImageViewCardImage.setImageBitmap(ImageManager.createFakeCardImage(mActivity, mActivity.getLayoutInflater(),
                                    mCard, true, true));
                        } else {
                            mImageViewCardImage.setImageBitmap(ImageManager.createDeletedCardImage(mActivity, mActivity.getLayoutInflater()));
                        }

                    }
                }

                mImageViewCardImage.requestLayout();
            }

            super.onPostExecute(null);
        }

    }

    /**
     * Each call starts a new task with the current side; several tasks can overlap, and the last
     * to finish sets the image.
     */
    private void refreshCardImage() {
        if (mImageViewCardImage != null) {
            Log.d(TAG, "refreshCardImage LoadCardImageTask this = "+this);
            LoadCardImageTask loadCardImageTask = new LoadCardImageTask(mImageViewCardImage, mCardID);
            loadCardImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mIsFrontImage);
        }
    }


    /**
     * Toggles the card's Favorites group in the database on a worker thread, recomputes hidden
     * fields, and broadcasts the change. onPostExecute redraws the star and the list when the
     * toggle succeeded.
     */
    public class SetFavoritesTask extends AsyncTask<Boolean, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Boolean... params) {
            boolean success = false;

            // The parameter is the state before the toggle: true removes the card from Favorites,
            // false adds it.
            boolean isFavorite = params[0];

            if (!DBManager.mCard.queryCardExist(mCardID, Global.DEFAULT_UUID.ALL)) {
                return success;
            }

            if (isFavorite) {
                // Removal counts as a success when either the group link or the favourite time
                // record was deleted.
                success = DBManager.mCard.deleteGroupOfCard(mCardID, Global.DEFAULT_UUID.FAVORITES);
                // update the favorite time
                if (DBManager.mCard.deleteFavoritePref(mCardID)) {
                    success = true;
                }
            } else {
                // Use the default global UUID directly
                CategoryModel group = new CategoryModel();
                // The Favorites category is appended to the in-memory groups and the whole group
                // list is written back. Only on success is a favourite time record added if none
                // exists.
                group.mGUID = Global.DEFAULT_UUID.FAVORITES;
                GroupManager.updateGroupName(mActivity, group);
                mCard.mGroups.add(group);

                success = DBManager.mCard.updateGroupsOfCard(mCard, mCard.mGroups);

                // update the favorite time
                if (success) {
                    DBManager.mCard.insertFavoritePrefIfNotExist(mCardID);
                }

            }

            // The sync record is updated whether or not the toggle succeeded.
            DBManager.mSync.updateContact(mCardID, mCard.mModifiedTime, DateTimeUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss.SSS"));


            // On success the groups are reread from the database, so the model matches what was
            // stored.
            if (success) {
                // reload the groups field
                mCard.mGroups = DBManager.mCard.queryGroupsOfCard(mCardID);
            }

            // Favorites and unverified membership feed the recomputation of the hidden-field
            // values below.
            boolean isFavorites = false;
            boolean isUnverified = false;

            for (CategoryModel group : mCard.mGroups) {
                if (Global.DEFAULT_UUID.FAVORITES.equals(group.mGUID)) {
                    isFavorites = true;
                } else if (Global.DEFAULT_UUID.UNVERIFIED.equals(group.mGUID)) {
                    isUnverified = true;
                }
            }

            // Each entry in section 16 keeps its option parsed from the old value and gets a new
            // value from the current group state, which is written back to the database.
            ArrayList<CardFieldModel> hiddenFields = mCard.mNormalizedFields.get(16);
            if (hiddenFields != null) {
                for (CardFieldModel hiddenField : hiddenFields) {
                    String fromAPPOption = SyncUtil.parserHideFieldInfo(hiddenField.mValue);
                    hiddenField.mValue = SyncUtil.getHideField(mCard, isFavorites, isUnverified, fromAPPOption);

                    DBManager.mCard.updateField(hiddenField, null);
                }
            }


            // Other screens learn of the change through a broadcast limited to this app's package.
            String[] updateContactIDs = {mCardID};

            Intent notification = new Intent();
            notification.setPackage(mActivity.getPackageName());
            notification.setAction("com.zenvetia.wct.update");
            notification.putExtra("com.zenvetia.wct.card_modified", updateContactIDs);
            mActivity.sendBroadcast(notification);


            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The list is rebuilt only on success. The toast depends only on whether the card
            // still exists: a saved message, or the deleted-card message.
            if (result) {
                refreshFavoritesTag();
                createFieldListLayouts();
            }

            if (DBManager.mCard.queryCardExist(mCardID, Global.DEFAULT_UUID.ALL)) {
                Toast.makeText(mActivity, R.string.Tip_Saved, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(mActivity, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
            }

            super.onPostExecute(result);
        }

    }

    /**
     * Sets the checked or unchecked star on both the real and the duplicate favourite button from
     * the card's current groups.
     */
    private void refreshFavoritesTag() {
        if (mCard == null)
            return;

        if (mImageViewFavorites != null) {
            mImageViewFavorites.setBackgroundResource(CardModelManager.isFavorite(mCard.mGroups) ? R.drawable.selector_toolbar_button_favorites_checked : R.drawable.selector_toolbar_button_favorites_unchecked);
        }

        if (mImageViewFavoritesDuplicate != null) {
            mImageViewFavoritesDuplicate.setBackgroundResource(!CardModelManager.isFavorite(mCard.mGroups) ? R.drawable.selector_toolbar_button_favorites_unchecked : R.drawable.selector_toolbar_button_favorites_checked);
        }

    }


    /**
     * Runs native recognition on the card's images with one kernel language per side and parses
     * the results into the card model. On success it opens the editor in new_mode 5 with that
     * model.
     */
    public class RecognizeCardTask extends AsyncTask<Byte, Integer, Boolean> {

        private CardModel mNewCardModel;

        /**
         * The task's own dialog, separate from the fragment's mProgressDialog of the same name.
         */
        private ProgressDialog mProgressDialog = null;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(mActivity.getResources().getString(R.string.Tip_PleaseWait));
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Byte... params) {
            boolean success = false;
            try {

                // The app's first signing signature is passed to the native call along with the
                // app data directory.
                PackageInfo packageInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(),
                        PackageManager.GET_SIGNATURES);
                Signature[] signatures = packageInfo.signatures;
                String path = mActivity.getApplicationInfo().dataDir + File.separator;

                // The model is the card object itself, so parsed results change the card shown on
                // this page.
                mNewCardModel = mCard;

                ParserUtil.PARSER_PARAM param = new ParserUtil.PARSER_PARAM();
                param.mUILanguage = VersionManager.getUILanguage(mActivity);
                param.mCardType = 0;
                param.mIsPhoneFormat = AppPreferenceManager.getAutoPhoneFormatValue(mActivity);
                param.mIsAddCountryCode = AppPreferenceManager.getAutoPhoneCountryCodeValue(mActivity);

                byte[] image;
                int imageLongSize;
                // One 2048-character buffer receives the native result and is reused for each
                // side.
                char[] result = new char[2048];
                int i;
                // Index 0 reads the front image and index 1 the rear. The long side of the image
                // is passed to the parser.
                for (i = 0; i < params.length; i++) {

                    if (i == 0) {
                        image = FileUtil.readBytesFromFile(ImageManager.getCardImagePath(mCardID, true));

                        BitmapFactory.Options options = BitmapUtil.getSizeOptions(image);
                        imageLongSize = Math.max(options.outWidth, options.outHeight);
                    } else {
                        image = FileUtil.readBytesFromFile(ImageManager.getCardImagePath(mCardID, false));

                        BitmapFactory.Options options = BitmapUtil.getSizeOptions(image);
                        imageLongSize = Math.max(options.outWidth, options.outHeight);
                    }

                    // A side without image bytes stops the loop early, so success stays false.
                    if (image == null) {
                        break;
                    }

                    // A negative return stops the loop, so success stays false and the failure
                    // toast is shown.
                    int authorization = JNISDK.Understanding_BizCard_Batch(path.getBytes(), image, 1, 1,
                            result, (byte) 0, params[i], (byte) AppPreferenceManager.getInstance().getExportLang(mActivity), signatures[0].toCharsString().getBytes());

                    if (authorization < 0) {
                        break;
                    }

                    // The language used is stored per side on the model, and the parser is told
                    // which side and language it is parsing.
                    if (i == 0) {
                        mNewCardModel.mFrontRecognizedLang = String.valueOf(params[i]);
                        param.mCardSide = 0;
                    } else {
                        mNewCardModel.mRearRecognizedLang = String.valueOf(params[i]);
                        param.mCardSide = 1;
                    }
                    param.mRecogLang = params[i];

                    ParserUtil.parseKernelResult(mActivity, mNewCardModel, result, param, imageLongSize);

                }

                // every selected side was recognized
                if (i >= params.length)
                    success = true;

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return success;
        }

        /**
         * The dialog is dismissed first. On success empty and duplicate fields are filtered out
         * and the editor is opened; otherwise a recognition-failed toast is shown.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            try {
                if (null != mProgressDialog && mProgressDialog.isShowing() && isFragmentAlive()) {
                    mProgressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (result) {

                // Remove the empty or duplicate fields
                CardModelManager.filterEmptyOrDuplicateFields(mNewCardModel.mNormalizedFields);

                Intent intent = new Intent(mActivity, CardEditorActivity.class);
                intent.putExtra("card_id", mCardID);
                intent.putExtra("reference_show_note", false);
                intent.putExtra("new_mode", 5);

                // The model is passed through the static CardEditorActivity.mCard, set before the
                // activity starts. new_mode 5 and request code REQUEST_CODE_EDITOR go with it.
                CardEditorActivity.mCard = mNewCardModel;

                // The result is expected back under REQUEST_CODE_EDITOR in the hosting activity.
                mActivity.startActivityForResult(intent, CardEditorActivity.REQUEST_CODE_EDITOR);

            } else {
                Toast.makeText(mActivity, R.string.Ker_sentence_RecognitionFailed, Toast.LENGTH_LONG).show();
            }

            super.onPostExecute(result);
        }

    }


    /**
     * Dialog that lists contact accounts with their groups in an expandable list. Tapping a group
     * exports this card into it and reports the new raw contact id to the handler.
     */
    public static class ExportAccountFragment extends DialogFragment {
        private String mExportCardID;
        private ArrayList<String> mAccountNameList;
        private ArrayList<String> mAccountTypeList;
        private ArrayList<ArrayList<Long>> mGroupIDList;
        private ExpandableListView mExpandList;
        private int mExpandID = 0;
        private InfoDetailsAdapter mAdapter;
        private ArrayList<ArrayList<String>> mGroupList;
        private Handler mHandler;

        /**
         * The card id and the result handler are set on fields directly, not saved in arguments.
         */
        public static synchronized ExportAccountFragment newInstance(String cardID, Handler handler) {
            ExportAccountFragment fragment = new ExportAccountFragment();
            fragment.mExportCardID = cardID;
            fragment.mHandler = handler;

            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            LinearLayout layoutGroup = null;

            mAccountNameList = new ArrayList<String>();
            mAccountTypeList = new ArrayList<String>();
            mGroupList = new ArrayList<ArrayList<String>>();
            mGroupIDList = new ArrayList<ArrayList<Long>>();

            // AccountUtil fills the four parallel lists (account names, account types, group
            // names, group ids) and returns the group to expand first.
            mExpandID = AccountUtil.getAccountExpandList(this.getActivity(), null, mAccountNameList, mAccountTypeList, mGroupList,
                    mGroupIDList, null);

            if (inflater != null) {
                layoutGroup = (LinearLayout) inflater.inflate(R.layout.account_expand_list, null);

                if (layoutGroup != null) {

                    layoutGroup.setBackgroundResource(com.zenvetia.tipsmanager.R.color.white);
                    float scale = getActivity().getResources().getDisplayMetrics().density;
                    mExpandList = (ExpandableListView) layoutGroup.findViewById(R.id.accountexpand);
                    mExpandList.setBackgroundResource(com.zenvetia.tipsmanager.R.color.white);

                    mAdapter = new InfoDetailsAdapter(this.getActivity(), mAccountNameList, mAccountTypeList, mGroupList,
                            scale);

                    if (null != mExpandList) {
                        mExpandList.setAdapter(mAdapter);

                        mExpandList.expandGroup(mExpandID);

                        // Keeps a single account expanded: expanding another collapses the
                        // previous one and remembers the new one.
                        mExpandList.setOnGroupExpandListener(new OnGroupExpandListener() {

                            @Override
                            public void onGroupExpand(int groupPosition) {

                                if (mExpandID != groupPosition) {
                                    mExpandList.collapseGroup(mExpandID);
                                    mExpandID = groupPosition;
                                }

                            }

                        });

                        // Returning false lets the list expand and collapse the group as usual.
                        mExpandList.setOnGroupClickListener(new OnGroupClickListener() {

                            @Override
                            public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
                                return false;
                            }

                        });

                        // Group 0 is exported with empty account name and type and a true flag;
                        // the other groups pass their account name and type with false. The child
                        // gives the target group id.
                        mExpandList.setOnChildClickListener(new OnChildClickListener() {

                            @Override
                            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition,
                                                        long id) {

                                int rawContactID;
                                ArrayList<String> selectedCardList = new ArrayList<String>();

                                selectedCardList.add(mExportCardID);
                                if (groupPosition == 0) {
                                    rawContactID = Contact_IO.exportContactAPI(getActivity(), selectedCardList, "", "",
                                            mGroupIDList.get(groupPosition).get(childPosition), null, true, false);

                                } else {
                                    rawContactID = Contact_IO.exportContactAPI(getActivity(), selectedCardList,
                                            mAccountNameList.get(groupPosition), mAccountTypeList.get(groupPosition), mGroupIDList
                                                    .get(groupPosition).get(childPosition), null, false, false);
                                }
                                // A non-negative id means success: it is sent as EXPORT_SUCCESS so
                                // the fragment stores the raw contact id on the card.
                                if (rawContactID >= 0) {
                                    Message msg = new Message();
                                    msg.what = EXPORT_SUCCESS;
                                    msg.arg1 = rawContactID;
                                    mHandler.sendMessage(msg);

                                    Toast.makeText(getActivity(), R.string.Tip_ExportFinished, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getActivity(), R.string.Tip_ExportFailed, Toast.LENGTH_SHORT).show();

                                }

                                // The dialog closes after any export attempt, successful or not.
                                ExportAccountFragment.this.dismiss();

                                return false;
                            }

                        });
                    }
                }
            }
            // Back closes the dialog; search and menu keys are consumed so they do nothing while
            // it is open.
            AlertDialog exportAlertDialog = builder.setTitle(R.string.Menu_export_contact_title)

                    .setView(layoutGroup).setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                dialog.dismiss();
                                return true;
                            }
                            return (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU);
                        }
                    }).create();

            return exportAlertDialog;
        }
    }


    /**
     * Translates the card's names, addresses and company data in place on a worker thread, then
     * rebuilds the list and the card image. The parameter is one pair: source language,
     * destination language.
     */
    public class TranslateTask extends AsyncTask<String[], Integer, Boolean> {

        private ProgressDialog mProgressDialog = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(mActivity.getResources().getString(R.string.Tip_sentence_translate_PleaseWait));
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String[]... params) {

            String srcLang = params[0][0];
            String destLang = params[0][1];

            // Baidu is used when the default locale's display language equals "zh-CN" ignoring
            // case; then the destination is remapped from the locale for Baidu and the passed
            // destination is ignored.
            boolean isGoogle = true;
            String szLocale = Locale.getDefault().getDisplayLanguage();
            if (szLocale.equalsIgnoreCase("zh-CN")) {
                szLocale = Locale.getDefault().toString();
                destLang = WebDictUtil.MappingLangForBaidu(szLocale);
                isGoogle = false;
            }

            // Each name entry is combined into one full name and the translation is stored in
            // mValue; the name parts in mData are unchanged.
            if (mCard.mNormalizedFields.get(0).size() > 0) {
                for (CardFieldModel field : mCard.mNormalizedFields.get(0)) {
                    String first = field.mData[1];
                    String middle = field.mData[2];
                    String last = field.mData[3];
                    String name = CardModelManager.getCombinedFullName(mActivity, first, middle, last);
                    field.mValue = doTranslate(isGoogle, srcLang, destLang, name);
                }

            }

            // ADDRESS
            if (mCard.mNormalizedFields.get(4).size() > 0) {
                // Each address value is rebuilt from its parts before translating, so the
                // translated text replaces any earlier value.
                for (CardFieldModel field2 : mCard.mNormalizedFields.get(4)) {
                    if (field2.mValue == null || field2.mValue.length() == 0) {
                        field2.mValue = CardModelManager.getCombinedFullAddress(field2.mData);
                    }

                    field2.mValue = CardModelManager.getCombinedFullAddress(field2.mData);
                    field2.mValue = doTranslate(isGoogle, srcLang, destLang, field2.mValue);
                }
            }

            // COMPANY
            if (mCard.mNormalizedFields.get(3).size() > 0) {
                // Company, department and title are translated separately, in data[1], data[4] and
                // data[6].
                for (CardFieldModel field3 : mCard.mNormalizedFields.get(3)) {
                    String company = field3.mData[1];
                    field3.mData[1] = doTranslate(isGoogle, srcLang, destLang, company);

                    String department = field3.mData[4];
                    field3.mData[4] = doTranslate(isGoogle, srcLang, destLang, department);

                    String title = field3.mData[6];
                    field3.mData[6] = doTranslate(isGoogle, srcLang, destLang, title);
                }
            }
            return true;
        }

        /**
         * An empty input returns "", and an empty result from the service keeps the original text,
         * so a failed lookup never blanks a field.
         */
        private String doTranslate(boolean isGoogle, String srcLang, String destLang, String text) {
            String ret = "";
            if (StringUtil.isValid(text)) {

                if (isGoogle) {
                    ret = WebDictUtil.searchGoogleDic(srcLang, destLang, text);
                } else {
                    ret = WebDictUtil.searchBaiduDic(srcLang, destLang, text);
                }
                text = (StringUtil.isValid(ret) ? ret : text);
            } else {
                text = "";
            }

            return text;

        }

        /**
         * The rebuilt list shows the translated values, and the image task draws a rendered card
         * from them when no scanned image exists.
         */
        @Override
        protected void onPostExecute(Boolean result) {

            try {
                if (null != mProgressDialog && mProgressDialog.isShowing() && isFragmentAlive()) {
                    mProgressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            createFieldListLayouts();
            refreshCardImage();
            super.onPostExecute(result);
        }

    }


    /**
     * Decodes the section from an id made by calcViewID, e.g. 3,020,001 / 1,000,000 = 3.
     */
    private int getFieldsPosition(int id) {
        return id / INDEX_MULTIPLE_FIELDS_POSITION;
    }

    /**
     * Decodes the entry index, e.g. 3,020,001 % 1,000,000 = 20,001, and 20,001 / 10,000 = 2.
     */
    private int getFieldPosition(int id) {
        return id % INDEX_MULTIPLE_FIELDS_POSITION / INDEX_MULTIPLE_FIELD_POSITION;
    }

    /**
     * Decodes the data index, e.g. 3,020,001 % 10,000 = 1, and 1 / 100 = 0.
     */
    private int getDataPosition(int id) {
        return id % INDEX_MULTIPLE_FIELD_POSITION / INDEX_MULTIPLE_DATA_POSITION;
    }


    // fragment 是否活著
    private boolean isFragmentAlive() {
        // Used before touching dialogs and views from callbacks that can arrive after the fragment
        // was removed or the activity began finishing.
        if (mActivity != null && !mActivity.isFinishing() && isAdded() && !isRemoving() && !isDetached()) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Runs the action for a tapped entry: the field's type and subtype give an action code. Codes
     * 1, 3, 4 and 5 call, email, open a map search or open a website; any other non-zero code is
     * only recorded as the last action.
     */
    private OnClickListener mTextClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            CardFieldModel cardField = mCard.mNormalizedFields.get(getFieldsPosition(v.getId())).get(getFieldPosition(v.getId()));
            int action = CardModelManager.getActionByFieldType(cardField.mType, cardField.mSubtype);
            if (action != 0){
                DBManager.mCard.updateLastAction(mCardID, action);
                switch(action){
                    case 1:
                        ActionManager.doActionIntentPhone(mActivity, cardField.mValue);
                        break;
                    case 3:
                        ActionManager.doActionIntentEmail(mActivity, cardField.mValue);
                        break;
                    case 4:
                        String addr = CardModelManager.getMapSearchableAddress(cardField.mData);
                        ActionManager.doActionIntentAddress(mActivity, addr);
                        break;
                    case 5:
                        ActionManager.doActionIntentWebsite(mActivity, cardField.mValue);
                        break;
                }
            }

        }

    };

    /**
     * Custom URL fields open their value as a website and record action 5.
     */
    private OnClickListener mCustomTextClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            CardFieldModel cardField = mCard.mNormalizedFields.get(getFieldsPosition(v.getId())).get(getFieldPosition(v.getId()));
            DBManager.mCard.updateLastAction(mCardID, 5);
            ActionManager.doActionIntentWebsite(mActivity, cardField.mValue);

        }

    };

    /**
     * Copies the entry's text, taken from the second child of its second child. Read-only modes,
     * single entries, the first entry and custom fields (type 101) copy at once. Other entries
     * offer copy or "set as main".
     */
    private View.OnLongClickListener mTextLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            View subLinearLayoutChild0 = ((LinearLayout) v).getChildAt(1);
            View target = ((LinearLayout) subLinearLayoutChild0).getChildAt(1);

            ArrayList<CardFieldModel> cardFieldList = mCard.mNormalizedFields.get(getFieldsPosition(v.getId()));
            final ArrayList<CardFieldModel> fields = cardFieldList;

            final CardFieldModel field = fields.get(getFieldPosition(v.getId()));

            ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            final ClipData clip = ClipData.newPlainText(CardModelManager.getCardFieldTypeString(mActivity, field.mType),
                    ((TextView) target).getText());

            if (!mIsEditable || (fields.size() == 1 || getFieldPosition(v.getId()) == 0 || field.mType == 101)) {
                clipboard.setPrimaryClip(clip);

                Toast.makeText(mActivity, mActivity.getResources().getString(R.string.Tip_TextCopiedToClipboard),
                        Toast.LENGTH_LONG).show();
            } else {
                String[] items = {mActivity.getResources().getString(R.string.Data_CopyToClipboard),
                        mActivity.getResources().getString(R.string.Data_SetAsMainField)};

                new AlertDialog.Builder(mActivity).setItems(items, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:

                                clipboard.setPrimaryClip(clip);

                                Toast.makeText(mActivity, mActivity.getResources().getString(R.string.Tip_TextCopiedToClipboard),
                                        Toast.LENGTH_LONG).show();

                                break;
                            case 1:
                                // Set as main swaps this entry with the first, e.g. [A, B, C] with
                                // C pressed becomes [C, B, A]. The new order is saved, the list
                                // rebuilt and a change broadcast sent.
                                Collections.swap(fields, 0, getFieldPosition(v.getId()));

                                DBManager.mCard.updateFieldsOrder(mActivity, mCardID, fields);
                                createFieldListLayouts();

                                String[] updateContactIDs = {mCardID};

                                Intent notification = new Intent();
                                notification.setPackage(mActivity.getPackageName());
                                notification.setAction("com.zenvetia.wct.update");
                                notification.putExtra("com.zenvetia.wct.card_modified", updateContactIDs);
                                mActivity.sendBroadcast(notification);
                                break;
                        }
                    }
                }).show();
            }

            return true;
        }
    };

    /**
     * E.g. section 3, entry 2, data 0, clickable gives 3,000,000 + 20,000 + 0 + 1 = 3,020,001.
     * Entries above 99 overlap the section digits, and the id is only decoded right if fieldNo and
     * data stay below 100.
     */
    private int calcViewID(int section, int fieldNo, int data, boolean clickable) {
        int value = 0;
        value += section * INDEX_MULTIPLE_FIELDS_POSITION;
        value += fieldNo * INDEX_MULTIPLE_FIELD_POSITION;
        value += data * INDEX_MULTIPLE_DATA_POSITION;
        value += clickable ? 1 : 0;

        return value;
    }

    /**
     * Rebuilds the field list from mCard: name header, section rows with dividers, the
     * viewer-account row, the categories row, the other and custom-data rows, custom fields in
     * settings order, and the created and modified times. A padding view added after layout lets
     * the list scroll the header fully closed.
     */
    private void createFieldListLayouts() {
        if (mCard == null)
            return;

        // The name block and turn-over button are taken off the toolbar before being placed again
        // for the current orientation, since a view can only have one parent.
        mCardFieldListLayout.removeAllViews();
        if (mToolBar != null) {
            mToolBar.removeView(mProfileName);
            mToolBar.removeView(mButtonTurnOver);
        }
        int orientation = mActivity.getResources().getConfiguration().orientation;

        // Landscape puts the name block and turn-over button at the top of the list; portrait puts
        // them back on the toolbar and adds the header placeholder as the list's first row.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (mNameLandscapeFrame == null) {
                mNameLandscapeFrame = new FrameLayout(mActivity);
                mNameLandscapeFrame.addView(mProfileName);
                mNameLandscapeFrame.addView(mButtonTurnOver);
            }

            mCardFieldListLayout.addView(mNameLandscapeFrame);
        } else {
            if (mNameLandscapeFrame != null) {
                mNameLandscapeFrame.removeAllViews();
                mNameLandscapeFrame = null;
            }

            if (mToolBar != null) {
                mToolBar.addView(mProfileName);
                mToolBar.addView(mButtonTurnOver);
            }

            mCardFieldListLayout.addView(mFrameLayoutCardImage);
        }

        int fieldType;
        ArrayList<CardFieldModel> cardFields;
        String group;
        String subTitle;

        CardFieldModel customData = null;
        CardFieldModel otherData = null;

        // Type 101 entries are gathered here and shown later in the custom field settings order,
        // not in card order.
        ArrayList<CardFieldModel> customFieldList = new ArrayList<CardFieldModel>();
        for (int i = 0; i < mCard.mNormalizedFields.size(); i++) {
            cardFields = mCard.mNormalizedFields.get(i);

            // Section i is mapped to a field type, and types 0, 11, 103 and 12 are skipped.
            fieldType = CardModelManager.getFieldTypeByNormalizedFieldsOrdinal(i);

            // these field types are not listed
            if (fieldType == 0 || fieldType == 11 || fieldType == 103 || fieldType == 12) {
                continue;
            }

            // the first name is shown in the title
            if (fieldType == 1 && cardFields.size() > 0) {
                // The first name entry goes to the header. Mode 1 shows its translated mValue; the
                // other modes combine the parts data[1] to data[3].
                CardFieldModel cardField = cardFields.get(0);

                if (mType == 1) {
                    group = cardField.mValue;
                } else {
                    group = CardModelManager.getCombinedFullName(mActivity, cardField.mData[1], cardField.mData[2],
                            cardField.mData[3]);
                }

                // The second header line combines data[5] and data[7] and is hidden when empty.
                final String strName = CardModelManager.getCombinedFullName(mActivity, cardField.mData[5], "", cardField.mData[7]);
                // Parts are joined by single spaces, skipping empty ones, e.g. "A", "B C", ""
                // gives "A B C".
                subTitle = "";
                if (StringUtil.isValid(cardField.mData[0])) {
                    subTitle += cardField.mData[0];
                }

                if (StringUtil.isValid(group)) {
                    subTitle += (StringUtil.isValid(subTitle) ? " " : "") + group;
                }

                if (StringUtil.isValid(cardField.mData[4])) {
                    subTitle += (StringUtil.isValid(subTitle) ? " " : "") + cardField.mData[4];
                }

                mTextMainName.setText(subTitle);

                if (StringUtil.isValid(strName)) {
                    mTextMainPhoneticName.setVisibility(View.VISIBLE);

                    mTextMainPhoneticName.setText(strName);
                } else {
                    mTextMainPhoneticName.setVisibility(View.GONE);
                }
            }

            // Counts the rows shown in this section: the first row gets the section icon, and
            // later rows get a divider before them.
            int shownCount = 0;
            for (int j = 0; j < cardFields.size(); j++) {
                final CardFieldModel cardField = cardFields.get(j);

                // The first name is skipped as it is in the header. Only the first entry of types
                // 105 and 14 is kept, for the rows after the sections.
                if (fieldType == 1 && j == 0) {
                    // already shown in the title
                } else if (fieldType == 105) {
                    if (customData == null) {
                        customData = cardField;
                    }
                } else if (fieldType == 14) {
                    if (otherData == null) {
                        otherData = cardField;
                    }
                } else {
                    // A custom field is recorded and then reaches the switch, where type 101 has
                    // no case, so it gets no row here.
                    if (fieldType == 101) {
                        customFieldList.add(cardField);
                    }

                    if (shownCount != 0) {
                        LinearLayout subFrameLayoutSection;
                        subFrameLayoutSection = (LinearLayout) mLayoutInflater.inflate(
                                R.layout.item_cardviewer_section_sub, new FrameLayout(mActivity), false);

                        mCardFieldListLayout.addView(subFrameLayoutSection);
                    }

                    LinearLayout containerSubLinearLayout = null;

                    switch (cardField.mType) {
                        case 1: {
                            if (mType == 1) {
                                group = cardField.mValue;
                            } else {
                                group = CardModelManager.getCombinedFullName(mActivity, cardField.mData[1], cardField.mData[2],
                                        cardField.mData[3]);
                            }

                            final String strName2 = CardModelManager.getCombinedFullName(mActivity, cardField.mData[5], "",
                                    cardField.mData[7]);

                            containerSubLinearLayout = (LinearLayout) mLayoutInflater.inflate(
                                    R.layout.item_cardviewer_entry_singletext, new LinearLayout(mActivity), false);

                            if (mIsEditable || mIsActionable) {
                                if (mCard != null) {
                                    // The id encodes section i and entry j, so the shared
                                    // listeners can find the field again.
                                    containerSubLinearLayout.setId(calcViewID(i, j, 0, true));
                                    containerSubLinearLayout.setOnClickListener(mTextClickListener);
                                    containerSubLinearLayout.setOnLongClickListener(mTextLongClickListener);
                                }
                            }

                            subTitle = "";
                            if (StringUtil.isValid(cardField.mData[0])) {
                                subTitle += cardField.mData[0];
                            }

                            if (StringUtil.isValid(group)) {
                                subTitle += (StringUtil.isValid(subTitle) ? " " : "") + group;
                            }

                            if (StringUtil.isValid(cardField.mData[4])) {
                                subTitle += (StringUtil.isValid(subTitle) ? " " : "") + cardField.mData[4];
                            }

                            // The second name line is added under the first, on a new line.
                            if (StringUtil.isValid(strName2)) {
                                subTitle += StringUtil.isValid(subTitle) ? System.getProperty("line.separator") : "";
                                subTitle += strName2;
                            }

                            ((TextView) containerSubLinearLayout.findViewById(R.id.textView_Text)).setText(subTitle);
                            break;
                        }
                        case 100: {
                            containerSubLinearLayout = (LinearLayout) mLayoutInflater.inflate(
                                    R.layout.item_cardviewer_entry_singletext, new LinearLayout(mActivity), false);

                            if (mIsEditable || mIsActionable) {
                                if (mCard != null) {
                                    containerSubLinearLayout.setId(calcViewID(i, j, 0, true));
                                    containerSubLinearLayout.setOnClickListener(mTextClickListener);
                                    containerSubLinearLayout.setOnLongClickListener(mTextLongClickListener);
                                }
                            }
                            TextView subTextView = (TextView) containerSubLinearLayout.findViewById(R.id.textView_Text);

                            // company, department and title on separate lines
                            String organization = "";
                            // Company, department and title each go on their own line, skipping
                            // empty parts.
                            if (StringUtil.isValid(cardField.mData[1])) {
                                organization += cardField.mData[1];
                            }
                            if (StringUtil.isValid(cardField.mData[4])) {
                                organization += (StringUtil.isValid(organization) ? System.getProperty("line.separator") : "") + cardField.mData[4];
                            }
                            if (StringUtil.isValid(cardField.mData[6])) {
                                organization += (StringUtil.isValid(organization) ? System.getProperty("line.separator") : "") + cardField.mData[6];
                            }
                            subTextView.setText(organization);
                            break;
                        }
                        case 104: {
                            containerSubLinearLayout = (LinearLayout) mLayoutInflater.inflate(
                                    R.layout.item_cardviewer_entry_singletext, new LinearLayout(mActivity), false);

                            if (mIsEditable || mIsActionable) {
                                if (mCard != null) {
                                    containerSubLinearLayout.setId(calcViewID(i, j, 0, true));
                                    containerSubLinearLayout.setOnClickListener(mTextClickListener);
                                    containerSubLinearLayout.setOnLongClickListener(mTextLongClickListener);
                                }
                            }

                            TextView subTextView4 = (TextView) containerSubLinearLayout.findViewById(R.id.textView_Text);
                            // The stored date is converted for display with DateTimeUtil.
                            subTextView4.setText(DateTimeUtil.convertViewerDateToString(cardField.mValue));
                            break;
                        }
                        case 3:
                        case 15:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10: {
                            containerSubLinearLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_entry,
                                    new LinearLayout(mActivity), false);

                            if (mIsEditable || mIsActionable) {
                                if (mCard != null) {
                                    containerSubLinearLayout.setId(calcViewID(i, j, 0, true));
                                    containerSubLinearLayout.setOnClickListener(mTextClickListener);
                                    containerSubLinearLayout.setOnLongClickListener(mTextLongClickListener);
                                }
                            }

                            TextView primaryText = (TextView) containerSubLinearLayout.findViewById(R.id.textView_PrimaryTextLeft);
                            // A type 10 section is shown as a date; the other types show mValue as
                            // is, with the subtype name as the second line.
                            if (fieldType == 10) {
                                primaryText.setText(DateTimeUtil.convertViewerDateToString(cardField.mValue));
                            } else {
                                primaryText.setText(cardField.mValue);
                            }

                            String subType = CardModelManager.getCardFieldSubTypeString(mActivity, cardField.mType,
                                    cardField.mSubtype);
                            ((TextView) containerSubLinearLayout.findViewById(R.id.textView_SecondaryText)).setText(subType);

                            // phone numbers get an SMS action button
                            if (cardField.mType == 6) {
                                // The SMS button is hidden when the mode is neither editable nor
                                // actionable, for subtypes 606 to 608, and for numbers with an
                                // extension.
                                FrameLayout callLayout = (FrameLayout) containerSubLinearLayout
                                        .findViewById(R.id.frameLayout_ActionButton);
                                if (!mIsEditable && !mIsActionable || mCard == null) {
                                    callLayout.setVisibility(View.GONE);
                                } else {
                                    // numbers with an extension get no action button
                                    if (StringUtil.isValid(cardField.mValue) && cardField.mSubtype != 608
                                            && cardField.mSubtype != 607
                                            && cardField.mSubtype != 606
                                            && !ActionManager.hasPhoneExtension(cardField.mValue)) {
                                        ImageView imageViewCallAction = (ImageView) containerSubLinearLayout
                                                .findViewById(R.id.imageView_ActionIcon);
                                        imageViewCallAction.setBackgroundResource((CardModelManager
                                                .getActionResourceID(2)));
                                        // The button gets the same id as its row, so
                                        // mActionButtonListener decodes the same field.
                                        callLayout.setId(calcViewID(i, j, 0, true));
                                        callLayout.setOnClickListener(mActionButtonListener);
                                        callLayout.setVisibility(View.VISIBLE);
                                    } else {
                                        callLayout.setVisibility(View.GONE);
                                    }
                                }
                            }
                            break;
                        }
                        default:
                            containerSubLinearLayout = null;
                            break;
                    }

                    // Only the first row of a section gets the type icon.
                    if (null != containerSubLinearLayout) {
                        // add image profile
                        if (shownCount == 0) {
                            ImageView fieldIcon = (ImageView) containerSubLinearLayout.findViewById(R.id.imageView_Profile);

                            switch (cardField.mType) {
                                case 1:
                                    fieldIcon.setImageResource(R.drawable.ic_name);
                                    break;
                                case 3:
                                    fieldIcon.setImageResource(R.drawable.ic_adderss);
                                    break;
                                case 15:
                                    fieldIcon.setImageResource(R.drawable.ic_social_network);
                                    break;
                                case 100:
                                    fieldIcon.setImageResource(R.drawable.ic_organization);
                                    break;
                                case 104:
                                    fieldIcon.setImageResource(R.drawable.ic_birthday);
                                    break;
                                case 6:
                                    fieldIcon.setImageResource(R.drawable.ic_phone);
                                    break;
                                case 7:
                                    fieldIcon.setImageResource(R.drawable.ic_email);
                                    break;
                                case 8:
                                    fieldIcon.setImageResource(R.drawable.ic_link);
                                    break;
                                case 9:
                                    fieldIcon.setImageResource(R.drawable.ic_instant_message);
                                    break;
                                case 10:
                                    fieldIcon.setImageResource(R.drawable.ic_date);
                                    break;
                                default:
                                    break;
                            }
                        }

                        mCardFieldListLayout.addView(containerSubLinearLayout);
                        shownCount++;
                    }
                }
            }

            // A section-end row is added only after sections that showed at least one row.
            if (shownCount > 0) {
                FrameLayout sectionEnd = (FrameLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_section_end,
                        new FrameLayout(mActivity), false);
                mCardFieldListLayout.addView(sectionEnd);
            }
        }

        // Viewer-account row: it lists who can see the card. Tapping it opens the account picker
        // unless the global rule shares with all or the mode is 4.
        if (mCard != null) {
            FrameLayout sectionEnd;
            LinearLayout containerSubLinearLayout;
            containerSubLinearLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_entry_singletext,
                    new LinearLayout(mActivity), false);

            String strCardSourceTag = AppPreferenceManager.getInstance().getGlobalShareRule(mActivity);
            boolean isShareAll = false;
            if (StringUtil.isValid(strCardSourceTag) && strCardSourceTag.equals("ALL")) {
                isShareAll = true;
            }

            if (mIsEditable || mIsActionable) {
                if (!isShareAll && mType != 4) {
                    containerSubLinearLayout.setOnClickListener(mViewerAccountOnClickListener);
                }
            }

            ImageView accountIcon = (ImageView) containerSubLinearLayout.findViewById(R.id.imageView_Profile);
            accountIcon.setImageResource(R.drawable.ic_card_info_viewer_account);

            mViewerAccount = ((TextView) containerSubLinearLayout.findViewById(R.id.textView_Text));
            // A deleted card shows an empty row, except in mode 4, where the card is not in the
            // database.
            if (DBManager.mCard.queryCardExist(mCardID, Global.DEFAULT_UUID.ALL) || mType == 4) {
                setViewerAccount(isShareAll);
            } else {
                mViewerAccount.setText("");
            }

            FrameLayout actionLayout = (FrameLayout) containerSubLinearLayout.findViewById(R.id.frameLayout_ActionButton);
            // The chevron button is hidden in read-only modes, under the share-all rule and in
            // mode 4.
            if (!mIsEditable && !mIsActionable || isShareAll || mType == 4) {
                actionLayout.setVisibility(View.GONE);
            } else {
                actionLayout.setVisibility(View.VISIBLE);
                actionLayout.setOnClickListener(mViewerAccountOnClickListener);

                ImageView imageViewGroups = (ImageView) containerSubLinearLayout.findViewById(R.id.imageView_ActionIcon);
                imageViewGroups.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.selector_button_chevron));
            }

            mCardFieldListLayout.addView(containerSubLinearLayout);
            sectionEnd = (FrameLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_section_end, new FrameLayout(
                    mActivity), false);
            mCardFieldListLayout.addView(sectionEnd);
        }

        // show groups field.
        if (mType != 4 && mCard != null) {
            // Categories row, shown except in mode 4. Tapping opens the category picker and
            // long-press copies the text.
            FrameLayout frameLayoutFull;
            LinearLayout linearLayoutContainer;
            linearLayoutContainer = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_entry_singletext,
                    new LinearLayout(mActivity), false);

            if (mIsEditable || mIsActionable) {
                if (mCard != null) {
                    linearLayoutContainer.setOnClickListener(mGroupsOnClickListener);
                    linearLayoutContainer.setOnLongClickListener(new OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                            View subLinearLayoutChild0 = ((LinearLayout) v).getChildAt(1);
                            View target = ((LinearLayout) subLinearLayoutChild0).getChildAt(1);

                            ClipboardManager clipboard = (ClipboardManager) mActivity
                                    .getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip;
                            clip = ClipData.newPlainText(mActivity.getResources().getString(R.string.Com_Category),
                                    ((TextView) target).getText());

                            clipboard.setPrimaryClip(clip);

                            Toast.makeText(mActivity, mActivity.getResources().getString(R.string.Tip_TextCopiedToClipboard),
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    });
                }
            }

            ImageView groupIcon = (ImageView) linearLayoutContainer.findViewById(R.id.imageView_Profile);
            groupIcon.setImageResource(R.drawable.ic_group);

            TextView subTextView = (TextView) linearLayoutContainer.findViewById(R.id.textView_Text);

            String groupName = "";
            // Names are joined with ";". Entries with no GUID and the unverified, all and
            // favourites categories are skipped.
            for (CategoryModel g : mCard.mGroups){
                if (!StringUtil.isValid(g.mGUID)
                        || g.mGUID.equals(Global.DEFAULT_UUID.UNVERIFIED)
                        || g.mGUID.equals(Global.DEFAULT_UUID.ALL)
                        || g.mGUID.equals(Global.DEFAULT_UUID.FAVORITES)) {
                    continue;
                }
                String categoryName = GroupManager.queryTreeOfCategory(mActivity, g);
                groupName += StringUtil.isValid(groupName)? ";" : "";
                groupName += categoryName;
            }

            if (StringUtil.isValid(groupName)) {
                subTextView.setText(groupName);
            } else {
                subTextView.setText("");
            }

            FrameLayout groupsLayout = (FrameLayout) linearLayoutContainer.findViewById(R.id.frameLayout_ActionButton);
            // The chevron appears when the mode is editable or actionable.
            if (!mIsEditable && !mIsActionable) {
                groupsLayout.setVisibility(View.GONE);
            } else {
                groupsLayout.setVisibility(View.VISIBLE);
                groupsLayout.setOnClickListener(mGroupsOnClickListener);

                ImageView imageViewGroups = (ImageView) linearLayoutContainer.findViewById(R.id.imageView_ActionIcon);
                imageViewGroups.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.selector_button_chevron));
            }

            mCardFieldListLayout.addView(linearLayoutContainer);
            frameLayoutFull = (FrameLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_section_end,
                    new FrameLayout(mActivity), false);
            mCardFieldListLayout.addView(frameLayoutFull);
        }

        // the "other" icon is shown only on the first of the following entries
        ImageView subImage = null;

        // The "other" field row; its icon is the first "other" icon, and the rows below show the
        // icon only when this row did not.
        if (otherData != null) {
            LinearLayout containerSubLinearLayout;
            containerSubLinearLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_entry, new LinearLayout(
                    mActivity), false);

            if (mIsEditable || mIsActionable) {
                if (mCard != null) {
                    containerSubLinearLayout.setOnLongClickListener(new OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                            View subLinearLayoutChild0 = ((LinearLayout) v).getChildAt(1);
                            View target = ((LinearLayout) subLinearLayoutChild0).getChildAt(1);

                            ClipboardManager clipboard = (ClipboardManager) mActivity
                                    .getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip;
                            clip = ClipData.newPlainText(CardModelManager.getCardFieldTypeString(mActivity, 14),
                                    ((TextView) target).getText());

                            clipboard.setPrimaryClip(clip);

                            Toast.makeText(mActivity, mActivity.getResources().getString(R.string.Tip_TextCopiedToClipboard),
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                    });
                }
            }

            subImage = (ImageView) containerSubLinearLayout.findViewById(R.id.imageView_Profile);
            subImage.setImageResource(R.drawable.ic_other);

            ((TextView) containerSubLinearLayout.findViewById(R.id.textView_PrimaryTextLeft)).setText(otherData.mValue);

            String subType = CardModelManager.getCardFieldTypeString(mActivity, 14);
            ((TextView) containerSubLinearLayout.findViewById(R.id.textView_SecondaryText)).setText(subType);

            mCardFieldListLayout.addView(containerSubLinearLayout);

            containerSubLinearLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_section_sub, new FrameLayout(
                    mActivity), false);
            mCardFieldListLayout.addView(containerSubLinearLayout);
        }

        // The custom-data row reuses the "other" icon when the row above did not appear.
        if (customData != null) {
            LinearLayout containerSubLinearLayout;

            containerSubLinearLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_entry, new LinearLayout(
                    mActivity), false);

            if (mIsEditable || mIsActionable) {
                if (mCard != null) {
                    containerSubLinearLayout.setOnLongClickListener(new OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                            View subLinearLayoutChild0 = ((LinearLayout) v).getChildAt(1);
                            View target = ((LinearLayout) subLinearLayoutChild0).getChildAt(1);

                            ClipboardManager clipboard = (ClipboardManager) mActivity
                                    .getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip;
                            clip = ClipData.newPlainText(CardModelManager.getCardFieldTypeString(mActivity, 105),
                                    ((TextView) target).getText());

                            clipboard.setPrimaryClip(clip);

                            Toast.makeText(mActivity, mActivity.getResources().getString(R.string.Tip_TextCopiedToClipboard),
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                    });
                }
            }

            if (subImage == null) {
                subImage = (ImageView) containerSubLinearLayout.findViewById(R.id.imageView_Profile);
                subImage.setImageResource(R.drawable.ic_other);
            }

            ((TextView) containerSubLinearLayout.findViewById(R.id.textView_PrimaryTextLeft)).setText(customData.mValue);

            String subType = CardModelManager.getCardFieldTypeString(mActivity, 105);
            ((TextView) containerSubLinearLayout.findViewById(R.id.textView_SecondaryText)).setText(subType);

            mCardFieldListLayout.addView(containerSubLinearLayout);

            containerSubLinearLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_section_sub, new FrameLayout(
                    mActivity), false);
            mCardFieldListLayout.addView(containerSubLinearLayout);
        }

        // add CustomField
        if (customFieldList.size() > 0) {
            // The outer loop follows the order of the custom field settings. Only the first card
            // entry matching each setting's GUID is shown, and cards without a matching setting
            // are left out.
            int addCount = 0;
            for (CustomFieldDto customFieldDtoTmp : mCustomFieldDtoList) {
                for (int j = 0; j < customFieldList.size(); j++) {
                    CardFieldModel cardField = customFieldList.get(j);
                    if (customFieldDtoTmp.guid.equals(cardField.mData[1])) {
                        if (addCount > 0) {
                            LinearLayout subFrameLayoutSection = (LinearLayout) mLayoutInflater.inflate(
                                    R.layout.item_cardviewer_section_sub, new FrameLayout(mActivity), false);
                            mCardFieldListLayout.addView(subFrameLayoutSection);
                        }

                        LinearLayout subLinearLayoutFull = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_entry,
                                new LinearLayout(mActivity), false);

                        if (mIsEditable || mIsActionable) {
                            if (mCard != null) {
                                // Section 13 with the entry's index in customFieldList encodes the
                                // id used by the long-press handler.
                                subLinearLayoutFull.setId(calcViewID(13, j, 0, true));
                                subLinearLayoutFull.setOnLongClickListener(mTextLongClickListener);
                            }
                        }

                        String mainText = "";
                        String customName = customFieldDtoTmp.customFieldName;
                        // The display text depends on the setting's attribute: dates are
                        // reformatted, picklist GUIDs are replaced by their content, URLs become
                        // tappable, and the rest show mValue.
                        switch (customFieldDtoTmp.customFieldContactAttribute) {
                            case "NUMBER":
                            case "TEXT":
                            case "EMAIL":
                            case "FLOAT":
                                mainText = cardField.mValue;
                                break;
                            case "DATE":
                                try {
                                    // A stored value that does not parse leaves the text empty;
                                    // the error is only logged.
                                    mainText = DateTimeUtil.changeDateFormat(cardField.mValue, "yyyy-MM-dd HH:mm:ss.SSS", "yyyy/MM/dd");
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                break;
                            case "DATE_TIME":
                                try {
                                    mainText = DateTimeUtil.changeDateFormat(cardField.mValue, "yyyy-MM-dd HH:mm:ss.SSS",
                                            "yyyy/MM/dd HH:mm");
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                break;
                            // With no matching picklist entry the text stays empty.
                            case "PICKLIST":
                                for (CustomFieldContentDto customFieldContentDto : customFieldDtoTmp.picklistContents) {
                                    if (customFieldContentDto.guid.equals(cardField.mValue)) {
                                        mainText = customFieldContentDto.content;
                                    }
                                }
                                break;
                            case "URL":
                                mainText = cardField.mValue;
                                subLinearLayoutFull.setOnClickListener(mCustomTextClickListener);
                                break;
                            default:
                                mainText = cardField.mValue;
                                break;
                        }

                        ((TextView) subLinearLayoutFull.findViewById(R.id.textView_PrimaryTextLeft)).setText(mainText);
                        ((TextView) subLinearLayoutFull.findViewById(R.id.textView_SecondaryText)).setText(customName);

                        if (subLinearLayoutFull != null) {
                            if (addCount == 0) {
                                ((ImageView) subLinearLayoutFull.findViewById(R.id.imageView_Profile))
                                        .setImageResource(R.drawable.ic_custom_field);
                            }

                            mCardFieldListLayout.addView(subLinearLayoutFull);
                            addCount++;
                        }
                        break;
                    }
                }
            }

            // One section end follows all custom rows.
            FrameLayout subFrameLayoutFull = (FrameLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_section_end,
                    new FrameLayout(mActivity), false);

            mCardFieldListLayout.addView(subFrameLayoutFull);
        }

        LinearLayout subLinearLayoutFull;

        TextView subTextView;

        // show created card time.
        if (StringUtil.isValid(mCard.mCreatedTime)) {
            // Created time, converted from UTC to local time. The long-press copy is offered only
            // in editable modes.
            subLinearLayoutFull = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_entry, new LinearLayout(mActivity),
                    false);

            if (mIsEditable) {
                if (mCard != null) {
                    subLinearLayoutFull.setOnLongClickListener(new OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                            View subLinearLayoutChild0 = ((LinearLayout) v).getChildAt(1);
                            View target = ((LinearLayout) subLinearLayoutChild0).getChildAt(1);

                            ClipboardManager clipboard = (ClipboardManager) mActivity
                                    .getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip;
                            clip = ClipData.newPlainText(mActivity.getResources().getString(R.string.Com_CreatedTime),
                                    ((TextView) target).getText());

                            clipboard.setPrimaryClip(clip);

                            Toast.makeText(mActivity, mActivity.getResources().getString(R.string.Tip_TextCopiedToClipboard),
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                    });
                }
            }

            // Shows the "other" icon only when no earlier row of this group has it.
            if (subImage == null) {
                subImage = (ImageView) subLinearLayoutFull.findViewById(R.id.imageView_Profile);
                subImage.setImageResource(R.drawable.ic_other);
            }

            subTextView = (TextView) subLinearLayoutFull.findViewById(R.id.textView_PrimaryTextLeft);

            String createdTime = "";

            // First parsed as "yyyy-MM-dd HH:mm:ss.SSS", then as the ISO form with 'T' and 'Z'.
            // When both fail the text stays empty except for the creator suffix.
            try {
                createdTime = DateTimeUtil.changeDateFormat(mCard.mCreatedTime, "yyyy-MM-dd HH:mm:ss.SSS",
                        TimeZone.getTimeZone("UTC"), "yyyy'/'MM'/'dd' 'HH':'mm':'ss", TimeZone.getDefault());
            } catch (ParseException e) {
                e.printStackTrace();
                try {
                    createdTime = DateTimeUtil.changeDateFormat(mCard.mCreatedTime,
                            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getTimeZone("UTC"), "yyyy'/'MM'/'dd' 'HH':'mm':'ss",
                            TimeZone.getDefault());
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }
            }

            // A known creator is appended after the Com_By text.
            if (mCard.mCreatorName != null && mCard.mCreatorName.length() > 0) {
                createdTime += " " + mActivity.getString(R.string.Com_By) + " " + mCard.mCreatorName;
            }

            subTextView.setText(createdTime);

            ((TextView) subLinearLayoutFull.findViewById(R.id.textView_SecondaryText)).setText(mActivity.getResources().getString(
                    R.string.Com_CreatedTime));

            mCardFieldListLayout.addView(subLinearLayoutFull);
        }

        // show modified card time.
        if (StringUtil.isValid(mCard.mModifiedTime)) {
            // Modified time, handled like the created time with the editor's name.
            subLinearLayoutFull = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_entry, new LinearLayout(mActivity),
                    false);

            if (mIsEditable) {
                if (mCard != null) {
                    subLinearLayoutFull.setOnLongClickListener(new OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                            View subLinearLayoutChild0 = ((LinearLayout) v).getChildAt(1);
                            View target = ((LinearLayout) subLinearLayoutChild0).getChildAt(1);

                            ClipboardManager clipboard = (ClipboardManager) mActivity
                                    .getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip;
                            clip = ClipData.newPlainText(mActivity.getResources().getString(R.string.Com_ModifiedTime),
                                    ((TextView) target).getText());

                            clipboard.setPrimaryClip(clip);

                            Toast.makeText(mActivity, mActivity.getResources().getString(R.string.Tip_TextCopiedToClipboard),
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                    });
                }
            }

            // The icon is set only when no row of this group has it yet.
            if (subImage == null) {
                ((ImageView) subLinearLayoutFull.findViewById(R.id.imageView_Profile)).setImageResource(R.drawable.ic_other);
            }

            subTextView = (TextView) subLinearLayoutFull.findViewById(R.id.textView_PrimaryTextLeft);

            String modifiedTime = "";
            try {
                modifiedTime = DateTimeUtil.changeDateFormat(mCard.mModifiedTime, "yyyy-MM-dd HH:mm:ss.SSS",
                        TimeZone.getTimeZone("UTC"), "yyyy'/'MM'/'dd' 'HH':'mm':'ss", TimeZone.getDefault());
            } catch (ParseException e) {
                e.printStackTrace();
                try {
                    modifiedTime = DateTimeUtil.changeDateFormat(mCard.mModifiedTime,
                            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getTimeZone("UTC"), "yyyy'/'MM'/'dd' 'HH':'mm':'ss",
                            TimeZone.getDefault());
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }
            }

            if (mCard.mEditorName != null && mCard.mEditorName.length() > 0) {
                modifiedTime += " " + mActivity.getString(R.string.Com_By) + " " + mCard.mEditorName;
            }

            subTextView.setText(modifiedTime);

            ((TextView) subLinearLayoutFull.findViewById(R.id.textView_SecondaryText)).setText(mActivity.getResources().getString(
                    R.string.Com_ModifiedTime));

            mCardFieldListLayout.addView(subLinearLayoutFull);
        }

        // Closes the last group of rows.
        FrameLayout subFrameLayoutFull = (FrameLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_section_end, new FrameLayout(mActivity),
                false);
        mCardFieldListLayout.addView(subFrameLayoutFull);

        // pad the list so it can always scroll the toolbar to its collapsed height
        mCardFieldListLayout.post(new Runnable() {

            @Override
            public void run() {
                // Measured after layout, when the list has a height.
                if (isFragmentAlive()) {
                    // E.g. display 1920, status bar 63, toolbar 168, list height 1500 and expanded
                    // toolbar 801 give 1920 − 63 − 168 − 699 = 990 px of white padding. A
                    // non-positive value adds nothing.
                    int diff = DISPLAY_HEIGHT - STATUS_BAR_HEIGHT - (int) TOOLBAR_HEIGHT_MIN
                            - (mCardFieldListLayout.getHeight() - (int) TOOLBAR_HEIGHT_MAX);

                    if (diff > 0) {
                        View view = new View(mActivity);

                        view.setBackgroundColor(mActivity.getResources().getColor(com.zenvetia.tipsmanager.R.color.white));
                        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, diff));

                        mCardFieldListLayout.addView(view);
                    }
                }
            }

        });
    }

    /**
     * Lists the card's viewers: the owner marked as owner, then the current user when not the
     * owner, then each shared account except the owner and the current user, and the
     * boss/administrator text last. E.g. owner A, user B, shared [A, C, B] gives "A(owner); B; C;
     * …".
     */
    private void setViewerAccount(boolean isGlobalShareAll) {

        if (mViewerAccount != null) {
            String countText = "";
            if (isGlobalShareAll) {
                countText = mActivity.getResources().getString(R.string.Com_GlobalShareRuleAll);
            } else {
                if (StringUtil.isValid(mCard.mOwnerGuid)) {
                    countText = StringUtil.filterNull(mCard.mOwnerName);
                    if (StringUtil.isValid(countText)) {
                        countText += ("(" + mActivity.getResources().getString(R.string.Com_Contact_Owner) + ")");
                    }
                }

                String userGUID = AppPreferenceManager.getInstance().getUserGUID(mActivity);

                if (StringUtil.isValid(userGUID)) {
                    if (!StringUtil.isValid(mCard.mOwnerGuid) || mCard.mOwnerGuid.compareToIgnoreCase(userGUID) != 0) {
                        countText += (StringUtil.isValid(countText) ? "; " : "");
                        countText += StringUtil.filterNull(AppPreferenceManager.getInstance().getUserName(mActivity));
                    }
                }

                for (AccountInfoLess account : mCard.mBeSharedAccountList) {

                    if (StringUtil.isValid(account.guid)) {
                        if (StringUtil.isValid(mCard.mOwnerGuid) && mCard.mOwnerGuid.equals(account.guid)) {
                            continue;
                        } else if (StringUtil.isValid(userGUID) && userGUID.equals(account.guid)) {
                            continue;
                        }

                        countText += (StringUtil.isValid(countText) ? "; " : "");
                        countText += StringUtil.filterNull(account.name);

                    }
                }

                countText += (StringUtil.isValid(countText) ? "; " : "");
                countText += mActivity.getResources().getString(R.string.Com_BossAndAdministerOfUser);
            }

            mViewerAccount.setText(countText);
        }

    }


    /**
     * Holds the current orientation with its sensor variant, so the device can still flip but not
     * rotate; MainActivity hosts handle the lock themselves.
     */
    private void lockOrientation() {

        if (mActivity instanceof MainActivity) {
            ((MainActivity) mActivity).lockOrientation();
        } else {
            int orientation = mActivity.getResources().getConfiguration().orientation;

            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }

    }

    /**
     * Gives the choice back to the user's rotation setting, or lets MainActivity do so.
     */
    private void unlockOrientation() {
        if (mActivity instanceof MainActivity) {
            ((MainActivity) mActivity).unlockOrientation();
        } else {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }


}
