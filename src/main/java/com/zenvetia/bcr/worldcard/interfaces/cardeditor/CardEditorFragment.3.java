package com.zenvetia.bcr.worldcard.interfaces.cardeditor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zenvetia.bcr.worldcard.activities.CardEditorActivity;
import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.activities.NoteActivity;
import com.zenvetia.bcr.worldcard.interfaces.normals.sheets.TopSheet;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.imageprocess.ImageProcessMain;
import com.zenvetia.imageprocess.ImageProcessPref;
import com.zenvetia.retrofit.models.CustomFieldDto;
import java.util.ArrayList;

/**
 * Editor screen for CardEditorActivity.mCard. The host is always cast to CardEditorActivity, so it
 * must be that activity. Card, favorites and face state live in static fields shared across
 * instances.
 */
public class CardEditorFragment extends Fragment {

    private View mRootView = null;
    private Activity mActivity = null;
    private LayoutInflater mLayoutInflater = null;
    public ArrayList<CustomFieldDto> mCustomFieldDtoList = null;
    private LinearLayout mCardFieldListLayout = null;
    private ImageView mImageViewFavorites = null;

    private boolean mIsTipsShowing = false;

    /**
     * This is static, so it outlives a fragment instance. It picks the face used by crop and by
     * the change-image dialog.
     */
    public static boolean mIsFrontImage = true;
    private TopSheet mTopSheet = null;
    private RelativeLayout mRelativeLayoutToolBar = null;
    private RelativeLayout mSecretaryToolBar = null;
    private float CARD_IMAGE_WIDTH = 0;
    private float CARD_IMAGE_HEIGHT = 0;

    /**
     * Reads the platform's status_bar_height dimension by name. The result is 0 when that resource
     * is not found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private CardFieldImage mFieldImage = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;

        // This is reset so that each new editor starts on the front face, whatever an earlier
        // instance left.
        mIsFrontImage = true;
        mRootView = inflater.inflate(R.layout.fragment_cardeditor, container, false);
        mFieldImage = (CardFieldImage) mRootView.findViewById(R.id.card_editor_image);
        mFieldImage.setCenterImage(true, true);
        // The starting size assumes portrait: full width by a third of the height. For example, a
        // 1080x2340 screen gives 1080 by 772.2.
        CARD_IMAGE_WIDTH = (float) mActivity.getResources().getDisplayMetrics().widthPixels;
        CARD_IMAGE_HEIGHT = (float) mActivity.getResources().getDisplayMetrics().heightPixels * 0.33f;

        mCardFieldListLayout = (LinearLayout) mRootView.findViewById(R.id.linearLayout_FieldList);
        mImageViewFavorites = (ImageView) mRootView.findViewById(R.id.imageView_FavoritesButton);

        FrameLayout frameLayoutFavoritesButton = (FrameLayout) mRootView.findViewById(R.id.frameLayout_FavoritesButton);
        frameLayoutFavoritesButton.setVisibility(View.VISIBLE);
        frameLayoutFavoritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CardEditorActivity) mActivity).mIsContentsEdited = true;
                CardEditorActivity.mIsFavorites = !CardEditorActivity.mIsFavorites;
                refreshFavoritesTag();
            }
        });

        FrameLayout frameLayoutBack = (FrameLayout) mRootView.findViewById(R.id.frameLayout_BackButton);
        frameLayoutBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CardEditorActivity) mActivity).finishAsking();
            }
        });


        FrameLayout frameLayoutSave = (FrameLayout) mRootView.findViewById(R.id.frameLayout_SaveButton);
        frameLayoutSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CardEditorActivity) mActivity).finishSaving(false);
            }
        });


        int icons[] = {
                R.drawable.selector_sheet_item_note,
                R.drawable.selector_sheet_item_crop,
                R.drawable.selector_sheet_item_change_cardimage,
                R.drawable.selector_sheet_item_delete
        };

        int labels[] = {
                R.string.Com_FieldType_Note,
                R.string.Data_Crop,
                R.string.Data_ChangeCardImage,
                R.string.Data_Delete
        };
        // The switch positions follow the order of the icons and labels arrays, so the three must
        // be reordered together.
        mTopSheet = new TopSheet(mActivity, inflater, icons, labels, 3, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        // Note
                        String n = "";
                        // Only the first entry of field group 12 is sent, and an empty group sends
                        // an empty string.
                        if (CardEditorActivity.mCard.mNormalizedFields.get(12).size() > 0) {
                            n = CardEditorActivity.mCard.mNormalizedFields.get(12).get(0).mValue;
                        }
                        Intent intent = new Intent(mActivity, NoteActivity.class);
                        intent.putExtra("edit_mode", 1);
                        intent.putExtra("note_content", n);
                        mActivity.startActivityForResult(intent, 9003);
                        break;
                    case 1:
                        // Crop
                        if (FileUtil.isFileExists(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, true))) {

                            // Crop runs only when the front image exists. The back path is added
                            // even if no back file exists.
                            ArrayList<String> imagePathList = new ArrayList<>();
                            imagePathList.add(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, true));
                            imagePathList.add(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, false));

                            ArrayList<Byte> languageKernelIDList = CardModelManager.getRecognitionLanguageKernelIDsFromAppVersion(mActivity);

                            // The front language starts from the preference and is replaced by the
                            // card's recorded front language when that parses as a byte. A value
                            // outside -128..127 or a non-number throws, is only logged, and leaves
                            // the preference value in place.
                            byte front = (byte) AppPreferenceManager.getRecognizeLanguage(mActivity, false);
                            if (StringUtil.isValid(CardEditorActivity.mCard.mFrontRecognizedLang)) {
                                try {
                                    front = Byte.valueOf(CardEditorActivity.mCard.mFrontRecognizedLang);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            boolean frontIsExist = false;
                            for (int i = 0; i < languageKernelIDList.size(); i++) {
                                // The Byte taken from the list is unboxed, so this compares
                                // values, not references.
                                if (front == languageKernelIDList.get(i)) {
                                    frontIsExist = true;
                                    break;
                                }
                            }
                            // A card language that this app version does not list is replaced even
                            // when it came from the preference.
                            if (!frontIsExist) {
                                // language not available in this app version: fall back to kernel language 3
                                front = 3;
                            }

                            // The rear language follows the same steps as the front, using the
                            // rear preference.
                            byte rear = (byte) AppPreferenceManager.getRecognizeLanguage(mActivity, true);
                            if (StringUtil.isValid(CardEditorActivity.mCard.mRearRecognizedLang)) {
                                try {
                                    rear = Byte.valueOf(CardEditorActivity.mCard.mRearRecognizedLang);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            boolean rearIsExist = false;
                            for (int i = 0; i < languageKernelIDList.size(); i++) {
                                if (rear == languageKernelIDList.get(i)) {
                                    rearIsExist = true;
                                    break;
                                }
                            }
                            if (!rearIsExist) {
                                rear = 3;
                            }

                            // Recognition gets every available language. The starting face is 0
                            // when the front is showing and 1 for the back.
                            ImageProcessPref imageProcessPref = new ImageProcessPref(imagePathList, CardModelManager.getRecognitionLanguageResIDsFromLanguageKernelIDs(languageKernelIDList), languageKernelIDList, 2, (byte) AppPreferenceManager.getInstance().getExportLang(mActivity), front,
                                    CardModelManager.getResIDFromKernelID(front), FileManager.PRIVATE_ROOT_PATH,
                                    mIsFrontImage ? 0 : 1, rear, CardModelManager.getResIDFromKernelID(rear));
                            Intent crop_intent = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("ImageProcessPref", imageProcessPref);
                            crop_intent.putExtras(bundle);
                            crop_intent.setClass(mActivity, ImageProcessMain.class);
                            // The crop result goes to the host activity's onActivityResult with
                            // request code 1000, not to this fragment, because the activity starts
                            // it. The same applies to the note screen with code 9003.
                            mActivity.startActivityForResult(crop_intent, 1000);
                        }
                        else {
                            Toast.makeText(mActivity, R.string.Tip_cardviewerMain_plz_add_card, Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 2:
                        // Change cardimage
                        if (!(FileUtil.isFileExists(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, true)) || FileUtil.isFileExists(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, false)))) {
                            Toast.makeText(mActivity, R.string.Tip_cardviewerMain_plz_add_card, Toast.LENGTH_LONG).show();
                        }
                        else {
                            showSelectCardImageDialog(mIsFrontImage ? "Front" : "Back");
                        }
                        break;
                    case 3:
                        // Delete
                        if (CardModelManager.isEmptyCard(CardEditorActivity.mCard.mID, CardEditorActivity.mCard.mNormalizedFields)) {
                            DBManager.mCard.deleteCompletedCard(CardEditorActivity.mCard.mID);
                            DBManager.mSync.deleteContact(CardEditorActivity.mCard.mID);
                            ImageManager.deleteCardAllImage(CardEditorActivity.mCard.mID);
                            {
                                String[] WCTUidStr = {CardEditorActivity.mCard.mID};

                                Intent intent_wct_upd = new Intent();
                                intent_wct_upd.setAction("com.zenvetia.wct.update");
                                intent_wct_upd.putExtra("com.zenvetia.wct.card_deleted", WCTUidStr);
                                mActivity.sendBroadcast(intent_wct_upd);
                            }
                            Intent resultIntent = new Intent();
                            resultIntent.setPackage(mActivity.getPackageName());
                            resultIntent.putExtra("return_to_main", true);
                            mActivity.setResult(Activity.RESULT_OK, resultIntent);
                            mActivity.finish();
                        } else {
                            new android.app.AlertDialog.Builder(mActivity)
                                    .setCancelable(false)
                                    .setMessage(R.string.Tip_AskDeleteCardOrNot)
                                    .setPositiveButton(R.string.Data_Delete, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            DBManager.mCard.deleteCompletedCard(CardEditorActivity.mCard.mID);
                                            DBManager.mSync.deleteContact(CardEditorActivity.mCard.mID);
                                            ImageManager.deleteCardAllImage(CardEditorActivity.mCard.mID);

                                            Intent intent = new Intent();
                                            intent.setPackage(mActivity.getPackageName());
                                            intent.putExtra("return_to_main", true);
                                            mActivity.setResult(Activity.RESULT_OK, intent);

                                            {
                                                String[] WCTUidStr = {CardEditorActivity.mCard.mID};

                                                Intent intent_wct_upd = new Intent();
                                                intent_wct_upd.setAction("com.zenvetia.wct.update");
                                                intent_wct_upd.putExtra("com.zenvetia.wct.card_deleted", WCTUidStr);
                                                mActivity.sendBroadcast(intent_wct_upd);
                                            }

                                            mActivity.finish();
                                        }
                                    })
                                    .setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // On cancel, the images are removed only when no
                                            // stored record for the card exists under ALL.
                                            if (!DBManager.mCard.queryCardExist(CardEditorActivity.mCard.mID, Global.DEFAULT_UUID.ALL)) {
                                                ImageManager.deleteCardAllImage(CardEditorActivity.mCard.mID);
                                            }
                                        }
                                    }).show();
                        }
                        break;
                }
                // This runs after every item, including after finish(). Any exception from
                // dismissing is only logged.
                try {
                    if (mTopSheet != null && mTopSheet.isShowing()) {
                        mTopSheet.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        mRelativeLayoutToolBar = (RelativeLayout) mRootView.findViewById(R.id.relativeLayout_ToolBar);
        // The toolbar background is transparent, so content under it shows through.
        mRelativeLayoutToolBar.setBackgroundColor(mActivity.getResources().getColor(R.color.transparent));
        FrameLayout frameLayoutOther = (FrameLayout) mRootView.findViewById(R.id.frameLayout_OtherButton);
        frameLayoutOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTopSheet.show(mRelativeLayoutToolBar, 0);
            }
        });


        mSecretaryToolBar = (RelativeLayout) mRootView.findViewById(R.id.relativeLayout_ToolBar_Secretary);
        // Secretary mode swaps in its own toolbar and hides the regular one. Only this toolbar has
        // Next, which calls finishSaving(true).
        if (((CardEditorActivity) mActivity).mIsSecretary) {
            mSecretaryToolBar.setVisibility(View.VISIBLE);
            mRelativeLayoutToolBar.setVisibility(View.GONE);

            FrameLayout frameLayoutBackSecretary = (FrameLayout) mRootView.findViewById(R.id.frameLayout_BackButton_Secretary);
            frameLayoutBackSecretary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((CardEditorActivity) mActivity).finishAsking();
                }
            });

            FrameLayout frameLayoutNoteSecretary = (FrameLayout) mRootView.findViewById(R.id.frameLayout_NoteButton_Secretary);
            frameLayoutNoteSecretary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((CardEditorActivity) mActivity).mIsContentsEdited = true;
                    String n = "";
                    if (CardEditorActivity.mCard.mNormalizedFields.get(12).size() > 0) {
                        n = CardEditorActivity.mCard.mNormalizedFields.get(12).get(0).mValue;
                    }
                    Intent intent = new Intent(mActivity, NoteActivity.class);
                    intent.putExtra("card_id", CardEditorActivity.mCard.mID);
                    intent.putExtra("edit_mode", 1);
                    intent.putExtra("note_content", n);
                    intent.putExtra("is_editable", true);
                    mActivity.startActivityForResult(intent, 9003);
                }
            });

            FrameLayout frameLayoutSaveSecretary = (FrameLayout) mRootView.findViewById(R.id.frameLayout_SaveButton_Secretary);
            frameLayoutSaveSecretary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((CardEditorActivity) mActivity).finishSaving(false);
                }
            });

            FrameLayout frameLayoutNextSecretary = (FrameLayout) mRootView.findViewById(R.id.frameLayout_NextButton_Secretary);
            frameLayoutNextSecretary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((CardEditorActivity) mActivity).finishSaving(true);
                }
            });
        } else {
            mSecretaryToolBar.setVisibility(View.GONE);
            mRelativeLayoutToolBar.setVisibility(View.VISIBLE);
        }
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.i("Dev20201203", "onActivityCreated=" + CardEditorActivity.mCard);
        // Without a card, the custom fields, layout, image, field list and favorites tag are all
        // left unset.
        if (CardEditorActivity.mCard == null) {
            return;
        }

        mCustomFieldDtoList = DBManager.mSync.queryAllCustomFieldSetting();
        mIsTipsShowing = willTipsShow();
        setLayoutContainer(mActivity.getResources().getConfiguration().orientation);
        refreshCardImage();
        loadFieldListLayouts();
        // Membership in the favorites group switches the flag on before the tag is drawn.
        if (DBManager.mCard.queryCardExist(CardEditorActivity.mCard.mID, Global.DEFAULT_UUID.FAVORITES)) {
            CardEditorActivity.mIsFavorites = true;
        }
        refreshFavoritesTag();
    }

    /**
     * Portrait uses full width by a third of the height. Landscape uses half the width minus two
     * margins, by the height minus the toolbar, the status bar and two margins. For example, at
     * 2340x1080 with margin 16, toolbar 168 and status bar 63, that is 1170-32=1138 by
     * 1080-168-63-32=817. Integer halving drops the odd pixel of an odd width. Any other
     * orientation leaves both values unchanged.
     */
    private void calcCardImageSize(int orientation) {
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                CARD_IMAGE_WIDTH = (float) mActivity.getResources().getDisplayMetrics().widthPixels;
                CARD_IMAGE_HEIGHT = (float) mActivity.getResources().getDisplayMetrics().heightPixels * 0.33f;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                int margin = (int) mActivity.getResources().getDimension(R.dimen.margin_default_normal);
                CARD_IMAGE_WIDTH = (mActivity.getResources().getDisplayMetrics().widthPixels / 2) - (margin * 2);
                CARD_IMAGE_HEIGHT = (float) mActivity.getResources().getDisplayMetrics().heightPixels - mActivity.getResources().getDimension(R.dimen.height_toolbar) - getStatusBarHeight() - (margin * 2);
                break;
        }
    }

    /**
     * Portrait stacks the frames vertically with weight 0, no margins and no padding. Landscape
     * places them side by side with weight 1 each, so they split the width. Frame 1 gets the
     * default margin, and both are padded at the top by the toolbar height. Views that are not
     * found are skipped.
     */
    private void setLayoutContainer(int orientation) {
        if (mRootView != null) {
            LinearLayout llContainer = (LinearLayout) mRootView.findViewById(com.zenvetia.mapmanager.R.id.linearLayout_Container);
            FrameLayout flFrame1 = (FrameLayout) mRootView.findViewById(R.id.frameLayout_Frame1);
            FrameLayout flFrame2 = (FrameLayout) mRootView.findViewById(R.id.frameLayout_Frame2);

            int tmpOrientation = orientation;
            float weight = 0;
            int margin = 0;
            int scrollViewPaddingTop = 0;

            switch (orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    tmpOrientation = LinearLayout.VERTICAL;

                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    tmpOrientation = LinearLayout.HORIZONTAL;

                    weight = 1;
                    scrollViewPaddingTop = (int) mActivity.getResources().getDimension(R.dimen.height_toolbar);
                    margin = (int) mActivity.getResources().getDimension(R.dimen.margin_default_normal);
                    break;
            }

            if (llContainer != null) {
                llContainer.setOrientation(tmpOrientation);
            }

            if (flFrame1 != null) {
                LinearLayout.LayoutParams layoutParamsFrame1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, weight);
                layoutParamsFrame1.setMargins(margin, margin, margin, margin);
                flFrame1.setPadding(0, scrollViewPaddingTop, 0, 0);
                flFrame1.setLayoutParams(layoutParamsFrame1);
            }

            if (flFrame2 != null) {
                LinearLayout.LayoutParams layoutParamsFrame2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, weight);
                layoutParamsFrame2.setMargins(0, 0, 0, 0);
                flFrame2.setPadding(0, scrollViewPaddingTop, 0, 0);
                flFrame2.setLayoutParams(layoutParamsFrame2);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The layout is only rebuilt while isFragmentAlive() holds.
        if (isFragmentAlive()) {
            setLayoutContainer(newConfig.orientation);
        }
    }

    /**
     * This does nothing until the favorites view has been inflated.
     */
    private void refreshFavoritesTag() {
        if (mImageViewFavorites != null) {
            if (CardEditorActivity.mIsFavorites) {
                mImageViewFavorites.setBackgroundResource(R.drawable.selector_toolbar_button_favorites_checked);
            } else {
                mImageViewFavorites.setBackgroundResource(R.drawable.selector_toolbar_button_favorites_unchecked);
            }
        }
    }

    /**
     * Only one of the three image-based first-open tips can apply: no front image; front but no
     * rear; or both faces. The general first-open flag turns tips on whatever the images are. The
     * result is false when there is no activity or no card.
     */
    private boolean willTipsShow() {
        boolean tipsShowing = false;
        if (mActivity != null && ((CardEditorActivity) mActivity).mCard != null) {
            if (AppPreferenceManager.getInstance().getIsFirstOpenCardEditorWithAddFrontImage(mActivity) && !FileUtil.isFileExists(ImageManager.getCardImagePath(((CardEditorActivity) mActivity).mCard.mID, true))) {
                tipsShowing = true;
            } else if (AppPreferenceManager.getInstance().getIsFirstOpenCardEditorWithAddRearImage(mActivity) && FileUtil.isFileExists(ImageManager.getCardImagePath(((CardEditorActivity) mActivity).mCard.mID, true)) && !FileUtil.isFileExists(ImageManager.getCardImagePath(((CardEditorActivity) mActivity).mCard.mID, false))) {
                tipsShowing = true;
            } else if (AppPreferenceManager.getInstance().getIsFirstOpenCardEditorWithTurnOverButton(mActivity) && FileUtil.isFileExists(ImageManager.getCardImagePath(((CardEditorActivity) mActivity).mCard.mID, true)) && FileUtil.isFileExists(ImageManager.getCardImagePath(((CardEditorActivity) mActivity).mCard.mID, false))) {
                tipsShowing = true;
            }
            if (AppPreferenceManager.getInstance().getIsFirstOpenCardEditor(mActivity)) {
                tipsShowing = true;
            }
        }
        return tipsShowing;
    }
}
