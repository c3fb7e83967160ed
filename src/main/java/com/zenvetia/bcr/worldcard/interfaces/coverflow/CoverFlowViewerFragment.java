/*
 * Shows one saved card as a large image above or beside a row of action buttons, with a toolbar
 * for back, favorites, note, turning the card over and a pop-up sheet of further actions. The card
 * ID arrives through newInstance or the fragment arguments, onCreate loads the card, and
 * onActivityCreated wires every button, builds the sheet and lays out the views. The Phone, SMS,
 * Email, Website and Address buttons share one RecyclerView and one ActionAdapter, and
 * mIndexOfSelectedActionButton tells the adapter's click handler which field list it is showing.
 * The image size depends on orientation and on whether that list is visible, so any change to
 * either goes through refreshCardImage, which loads the bitmap on a background thread.
 * setLayoutContainer must run before refreshCardImage and before the adapter is attached, because
 * it is what finds mRecyclerViewFieldList.
 */
package com.zenvetia.bcr.worldcard.interfaces.coverflow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.CardEditorActivity;
import com.zenvetia.bcr.worldcard.activities.CardViewerActivity;
import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.activities.NoteActivity;
import com.zenvetia.bcr.worldcard.activities.ShareActivity;
import com.zenvetia.bcr.worldcard.interfaces.cardeditor.CardFieldImage;
import com.zenvetia.bcr.worldcard.interfaces.cardviewerpager.cardviewer.CardViewerFragment;
import com.zenvetia.bcr.worldcard.interfaces.normals.sheets.TopSheet;
import com.zenvetia.bcr.worldcard.managers.ActionManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.GroupManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.Sync;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.category.CategoryModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.BitmapUtil;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.bcr.worldcard.utilities.SyncUtil;
import com.zenvetia.cardviewer.CardCount;
import com.zenvetia.cardviewer.CardViewerMain;
import com.zenvetia.cardviewer.CardViewerPref;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Most handlers re-check that the card still exists before acting, because it can be deleted while
 * this screen is open; when it is gone they show Tip_NoCard_Deleted instead.
 */
public class CoverFlowViewerFragment extends Fragment {

    private static final String TAG = "CoverFlowViewerFragment";

    /**
     * Loaded in onCreate and read by nearly every handler. SetFavoritesTask changes its groups and
     * fields, and the export handler changes its raw contact ID, both off the layout path.
     */
    private CardModel mCard;
    private Activity mActivity;
    private LayoutInflater mLayoutInflater;
    /**
     * Set in onActivityCreated and null before then. The null checks in refreshCardImage,
     * LoadCardImageTask and onDestroyView depend on that.
     */
    private CardFieldImage mImageViewCardImage;
    /**
     * Found by the same ID as mImageViewCardImage. setLayoutContainer keeps it so it can detach
     * this view and add it back to the container in the order the orientation needs.
     */
    private ImageView mLayoutImageView;
    private View mRootView;
    private String mCardID;
    /**
     * Target size in pixels for the card image, written by calcCardImageSize and read by the load
     * task and the layout params.
     */
    private float mCardImageWidth;
    private float mCardImageHeight;
    private TopSheet mTopSheet;
    /**
     * Holds the first five children of mLayoutAction, captured once so they can be added back
     * after each orientation change.
     */
    private View[] mButtonList;
    private LinearLayout mLayoutAction;
    private LinearLayout mLayoutContainer;
    private RecyclerView mRecyclerViewFieldList;
    /**
     * Its contents are replaced each time one of the five field buttons opens the list.
     */
    public ActionAdapter mFieldAdapter;
    /**
     * -1 means no button has opened the list. Otherwise 0 is Phone, 1 SMS, 2 Email, 3 Website and
     * 4 Address, the values the button handlers write and the adapter's click switch reads.
     */
    private int mIndexOfSelectedActionButton = -1;
    private RelativeLayout mToolBar;
    /**
     * Chooses which side of the card is loaded, and is passed to the Recognize launch and to
     * CardFieldImage.
     */
    private boolean mIsFrontImage = true;
    /**
     * The bitmap last given to the image view. It is recycled in onDestroy, so it must not be
     * drawn after that.
     */
    private Bitmap mImageBitmap = null;
    private ImageView mImageViewFavorites;

    /**
     * Writes the ID both to the field and to the arguments bundle. The field is lost when the
     * system recreates the fragment, and onCreate then reads it back from "card_id".
     */
    public static synchronized CoverFlowViewerFragment newInstance(String cardID) {
        CoverFlowViewerFragment fragment = new CoverFlowViewerFragment();
        fragment.mCardID = cardID;
        Bundle args = new Bundle();
        args.putString("card_id", cardID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        Log.d(TAG, "onAttach");
        super.onAttach(context);
        // Every dialog, intent, toast and resource lookup in this class goes through mActivity, so
        // attach must come before all of them.
        mActivity = (Activity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The field is set already when newInstance built the fragment; only after a recreation
        // does it have to come from the arguments.
        if (mCardID == null && getArguments() != null) mCardID = getArguments().getString("card_id");
        Card queryCard = DBManager.mCard;
        // This query runs on the main thread. onActivityCreated reads mCard.mNormalizedFields
        // directly, so this load has to produce a card.
        mCard = Card.queryCompletedCard(mActivity, mCardID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        mLayoutInflater = inflater;
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.fragment_coverflowviewer, container, false);
        return mRootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotations can arrive while the fragment is being removed or the activity is finishing.
        // In that case the rebuild is skipped.
        if (isFragmentAlive()) {
            // The views are arranged for the new orientation before refreshCardImage computes the
            // size, because the size formula depends on both orientation and list visibility.
            setLayoutContainer(newConfig.orientation);
            refreshCardImage();

            // The sheet is created only in onActivityCreated, so an earlier configuration change
            // does not build one.
            if (mTopSheet != null) {
                switch (newConfig.orientation) {
                    case Configuration.ORIENTATION_PORTRAIT:
                        try {
                            // Any open sheet is dismissed before it is replaced, because the new
                            // instance created below cannot close the old one. Portrait passes 3
                            // as the row count and landscape passes 6.
                            if (mTopSheet != null && mTopSheet.isShowing()) {
                                if (isFragmentAlive()) {
                                    mTopSheet.dismiss();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        createTopSheet(3);
                        break;
                    case Configuration.ORIENTATION_LANDSCAPE:
                        try {
                            if (mTopSheet != null && mTopSheet.isShowing()) {
                                if (isFragmentAlive()) {
                                    mTopSheet.dismiss();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        createTopSheet(6);
                        break;
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the image view's reference to the bitmap when the view hierarchy goes away; the
        // bitmap itself is recycled later in onDestroy.
        if (mImageViewCardImage != null) mImageViewCardImage.setImageBitmap(null);
    }

    @Override
    public void onDestroy() {
        // Recycling happens only after onDestroyView has detached the bitmap from the view, so it
        // is not drawn once its pixels are freed.
        if (mImageBitmap != null) mImageBitmap.recycle();
        super.onDestroy();
    }

    // Receives the raw contact ID after exporting to an account.
    private Handler mExportHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only messages with what EXPORT_SUCCESS are handled. arg1 is the raw contact ID, which is
            // stored on the loaded card and in the database so both agree.
            if (msg != null && msg.what == CardViewerFragment.EXPORT_SUCCESS) {
                mCard.mRawContactID = String.valueOf(msg.arg1);
                Card queryCard = DBManager.mCard;
                Card.updateCardRawContactID(mCardID, mCard.mRawContactID);
            }
            // Messages of any other kind fall through to the default Handler behaviour.
            super.handleMessage(msg);
        }
    };

    /**
     * The icon array, the label array and the switch positions below must stay in the same order.
     * Position 0 is Edit and position 5 is Delete, so inserting an item means shifting every case.
     */
    private void createTopSheet(int rowCount) {
        mTopSheet = new TopSheet(mActivity, mLayoutInflater, new int[]{R.drawable.selector_sheet_item_edit,
                R.drawable.selector_sheet_item_recognize,
                R.drawable.selector_sheet_item_share,
                R.drawable.selector_sheet_item_save_sys_contacts,
                R.drawable.selector_sheet_item_search_social,
                R.drawable.selector_sheet_item_delete}, new int[]{R.string.Data_Edit,
                R.string.Data_Recognize,
                R.string.Data_Share,
                R.string.Data_SaveToContacts,
                R.string.Data_SocialSearch,
                R.string.Data_Delete}, rowCount, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0: {// Edit
                        Card queryCard = DBManager.mCard;
                        // The editor is opened from the activity, so its result goes to the
                        // activity's onActivityResult, not to this fragment.
                        if (Card.queryCardExist(mCardID, Global.DEFAULT_UUID.ALL)) {
                            Intent intent = new Intent(mActivity, CardEditorActivity.class);
                            intent.putExtra("card_id", mCardID);
                            intent.putExtra("new_mode", 0);
                            intent.putExtra("reference_show_note", false);
                            mActivity.startActivityForResult(intent, CardEditorActivity.REQUEST_CODE_EDITOR);
                        } else {
                            Toast.makeText(mActivity, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
                        }
                        break;
                    }
                    case 1: { // Recognize
                        try {
                            // Renders the card data to a JPEG at quality 100 at the card's virtual
                            // image path, then opens CardViewerMain on that file and the two side
                            // images. Any old file is deleted first so the new one replaces it.
                            String fileName = ImageManager.getVirtualImagePath(mCardID);
                            File file = new File(fileName);
                            if (file.exists()) {
                                file.delete();
                            }
                            FileOutputStream out = new FileOutputStream(file);
                            // The bitmap is drawn from mCard by ImageManager, not read from the
                            // stored card photos.
                            Bitmap bitmap = ImageManager.createFakeCardImage(mActivity, mActivity.getLayoutInflater(), mCard, true, true);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        } catch (FileNotFoundException exp) {
                            exp.printStackTrace();
                            Log.d(TAG, "FileNotFoundException: " + exp.getMessage());
                        } catch (Exception exp) {
                            exp.printStackTrace();
                            Log.d(TAG, "Exception: " + exp.getMessage());
                        }

                        ArrayList<CardCount> arraycard = new ArrayList<>();
                        // The last CardCount argument is 1 while the front is shown and 2 after
                        // the card has been turned over. The three paths are the same in both
                        // branches.
                        if (mIsFrontImage) {
                            arraycard.add(new CardCount(ImageManager.getVirtualImagePath(mCardID), ImageManager.getCardImagePath(mCardID, true), ImageManager.getCardImagePath(mCardID, false), 1));
                        } else {
                            arraycard.add(new CardCount(ImageManager.getVirtualImagePath(mCardID), ImageManager.getCardImagePath(mCardID, true), ImageManager.getCardImagePath(mCardID, false), 2));
                        }

                        // The preferences travel as a Serializable bundle extra under
                        // "CARDVIEWER". The receiver also gets "card_id".
                        CardViewerPref cardviewer = new CardViewerPref(arraycard);
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("CARDVIEWER", cardviewer);
                        intent.putExtras(bundle);
                        intent.putExtra("card_id", mCardID);
                        intent.setClass(mActivity, CardViewerMain.class);
                        Card queryCard = DBManager.mCard;
                        if (Card.queryCardExist(mCardID, Global.DEFAULT_UUID.ALL)) {
                            // Request code 2001 goes to the host activity's onActivityResult, like
                            // the other launches here.
                            mActivity.startActivityForResult(intent, 2001);
                        } else {
                            Toast.makeText(mActivity, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
                        }
                        break;
                    }
                    case 2: {// Share
                        Card queryCard = DBManager.mCard;
                        if (Card.queryCardExist(mCardID, Global.DEFAULT_UUID.ALL)) {
                            // Global.mCardIDsSelected is shared static state that ShareActivity
                            // reads. It is cleared and filled with only this card so that one card
                            // is shared.
                            Global.mCardIDsSelected.clear();
                            Global.mCardIDsSelected.add(mCardID);
                            Intent intent = new Intent(mActivity, ShareActivity.class);
                            mActivity.startActivityForResult(intent, ShareActivity.REQUEST_CODE_SHARE);
                        } else {
                            Toast.makeText(mActivity, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
                        }
                        break;
                    }
                    case 3: { // Export
                        Card queryCard = DBManager.mCard;
                        if (Card.queryCardExist(mCardID, Global.DEFAULT_UUID.ALL)) {
                            CardViewerFragment.ExportAccountFragment exportAccountFragment =
                                    CardViewerFragment.ExportAccountFragment.newInstance(mCardID, mExportHandler);
                            // Shown through the activity's platform fragment manager, not this
                            // fragment's child manager.
                            exportAccountFragment.show(mActivity.getFragmentManager(), "export_account");
                        } else {
                            Toast.makeText(mActivity, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
                        }
                        break;
                    }
                    case 4: {// SocialSearch
                        AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
                        dialog.setCancelable(true);
                        dialog.setTitle(R.string.Data_SocialSearch);
                        dialog.setItems(new String[]{mActivity.getResources().getString(R.string.Com_Facebook),
                                mActivity.getResources().getString(R.string.Com_Twitter),
                                mActivity.getResources().getString(R.string.Com_LinkedIn)}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // fullName stays empty when the first normalized list has no
                                // entry. Otherwise it joins mData slots 1 to 3 of that list's
                                // first field.
                                String fullName = "";
                                if (mCard.mNormalizedFields.get(0).size() > 0) {
                                    String firstName = mCard.mNormalizedFields.get(0).get(0).mData[1];
                                    String middleName = mCard.mNormalizedFields.get(0).get(0).mData[2];
                                    String lastName = mCard.mNormalizedFields.get(0).get(0).mData[3];
                                    fullName = CardModelManager.getCombinedFullName(mActivity, firstName, middleName, lastName);
                                }
                                switch (which) {
                                    case 0: { // Facebook
                                        String name = "";
                                        if (StringUtil.isValid(fullName)) {
                                            name = fullName;
                                        } else {
                                            // Search e-mails.
                                            for (CardFieldModel field : mCard.mNormalizedFields.get(2)) {
                                                if (field.mSubtype == 702) {
                                                    name = field.mValue;
                                                    break;
                                                }
                                            }
                                            if (!StringUtil.isValid(name)) {
                                                // Search e-mails.
                                                for (CardFieldModel field : mCard.mNormalizedFields.get(2)) {
                                                    if (field.mSubtype == 701) {
                                                        name = field.mValue;
                                                        break;
                                                    }
                                                }
                                            }
                                            if (!StringUtil.isValid(name)) {
                                                if (mCard.mNormalizedFields.get(3).size() > 0) {
                                                    name = mCard.mNormalizedFields.get(3).get(0).mData[1];
                                                }
                                            }
                                        }
                                        if (StringUtil.isValid(name)) {
                                            Log.d(TAG, name);
                                            // Uri.encode escapes spaces and reserved characters,
                                            // so a query such as "Ann Lee" becomes Ann%20Lee.
                                            Uri uri = Uri.parse("https://m.facebook.com/search/top/?q=" + Uri.encode(name));
                                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                            mActivity.startActivity(intent);
                                        } else {
                                            Toast.makeText(mActivity, R.string.Tip_NoEmailOrNameOrCompany, Toast.LENGTH_LONG).show();
                                        }
                                        break;
                                    }
                                    case 1: { // Twitter
                                        String name = "";
                                        // Twitter uses the same fallbacks as Facebook except the
                                        // last one, so a card with only list-3 data gets the
                                        // Tip_NoNameOrEmail toast.
                                        if (StringUtil.isValid(fullName)) {
                                            name = fullName;
                                        } else {
                                            // Search e-mails.
                                            for (CardFieldModel field : mCard.mNormalizedFields.get(2)) {
                                                if (field.mSubtype == 702) {
                                                    name = field.mValue;
                                                    break;
                                                }
                                            }
                                            if (!StringUtil.isValid(name)) {
                                                // Search e-mails.
                                                for (CardFieldModel field : mCard.mNormalizedFields.get(2)) {
                                                    if (field.mSubtype == 701) {
                                                        name = field.mValue;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        if (StringUtil.isValid(name)) {
                                            Log.d(TAG, name);
                                            Uri uri = Uri.parse("http://mobile.twitter.com/search?q=" + Uri.encode(name));
                                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                            mActivity.startActivity(intent);
                                        } else {
                                            Toast.makeText(mActivity, R.string.Tip_NoNameOrEmail, Toast.LENGTH_LONG).show();
                                        }
                                        break;
                                    }
                                    case 2: { // LinkedIn
                                        String first_name = null;
                                        // Either a first name or a last name is enough to run the
                                        // search. The search text itself is fullName, built above
                                        // from first, middle and last names.
                                        if (mCard.mNormalizedFields.get(0).size() > 0) {
                                            first_name = StringUtil.filterNull(mCard.mNormalizedFields.get(0).get(0).mData[1]);
                                        }
                                        String last_name = null;
                                        if (mCard.mNormalizedFields.get(0).size() > 0) {
                                            last_name = StringUtil.filterNull(mCard.mNormalizedFields.get(0).get(0).mData[3]);
                                        }

                                        if (!StringUtil.isValid(first_name) && !StringUtil.isValid(last_name)) {
                                            Toast.makeText(mActivity, R.string.Tip_NoName, Toast.LENGTH_LONG).show();
                                        } else {
                                            Uri uri = Uri.parse("https://www.linkedin.com/search/results/all/?keywords=" + Uri.encode(fullName));
                                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                            mActivity.startActivity(intent);
                                        }
                                        break;
                                    }
                                }
                            }
                        });
                        dialog.show();
                        break;
                    }
                    // Order matters here: the deletion broadcast, then the card, its sync record
                    // and all its images are removed. setPackage limits the broadcast to receivers
                    // in this app.
                    case 5: {// Delete
                        AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
                        dialog.setMessage(R.string.Tip_AskDeleteCardOrNot);
                        dialog.setPositiveButton(R.string.Data_Delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String[] cardIDs = new String[]{mCardID};
                                Intent intent_card_modified = new Intent();
                                intent_card_modified.setPackage(mActivity.getPackageName());
                                intent_card_modified.setAction("com.zenvetia.wct.update");
                                intent_card_modified.putExtra("com.zenvetia.wct.card_deleted", cardIDs);
                                mActivity.sendBroadcast(intent_card_modified);
                                Card queryCard = DBManager.mCard;
                                Card.deleteCompletedCard(mCardID);
                                Sync querySync = DBManager.mSync;
                                Sync.deleteContact(mCardID);
                                ImageManager.deleteCardAllImage(mCardID);
                                // If CardViewerActivity, finish.
                                if (mActivity instanceof CardViewerActivity) {
                                    mActivity.setResult(Activity.RESULT_OK);
                                    mActivity.finish();
                                }
                            }
                        });
                        dialog.setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        dialog.show();
                        break;
                    }
                }
                // Every item closes the sheet, including the ones that open their own dialog.
                if (mTopSheet != null && mTopSheet.isShowing()) {
                    if (isFragmentAlive()) {
                        mTopSheet.dismiss();
                    }
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Button listeners read mRecyclerViewFieldList only when clicked, so they can be set
        // before setLayoutContainer finds it further down.
        mToolBar = (RelativeLayout) mRootView.findViewById(R.id.relativeLayout_ToolBar);
        // Back
        FrameLayout frameLayout_Back = (FrameLayout) mRootView.findViewById(R.id.frameLayout_BackButton);
        frameLayout_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // RESULT_OK is always returned, so the caller cannot tell from the result whether
                // anything changed.
                mActivity.setResult(Activity.RESULT_OK);
                mActivity.finish();
            }
        });

        // Favorites
        mImageViewFavorites = (ImageView) mRootView.findViewById(R.id.imageView_FavoritesButton);
        FrameLayout frameLayout_Favorites = (FrameLayout) mRootView.findViewById(R.id.frameLayout_FavoritesButton);
        frameLayout_Favorites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Card queryCard = DBManager.mCard;
                if (Card.queryCardExist(mCardID, Global.DEFAULT_UUID.ALL)) {
                    // Passes the current favorite state, and the task flips it: true removes the
                    // card from favorites and false adds it.
                    new SetFavoritesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, CardModelManager.isFavorite(mCard.mGroups));
                } else {
                    Toast.makeText(mActivity, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
                }
            }
        });
        // Sets the initial icon; SetFavoritesTask calls this again after a successful change.
        refreshFavoritesTag();

        // Note
        FrameLayout frameLayout_Note = (FrameLayout) mRootView.findViewById(R.id.frameLayout_NoteButton);
        frameLayout_Note.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Card queryCard = DBManager.mCard;
                if (Card.queryCardExist(mCardID, Global.DEFAULT_UUID.ALL)) {
                    Intent intent = new Intent(mActivity, NoteActivity.class);
                    intent.putExtra("edit_mode", 0);
                    intent.putExtra("card_id", mCardID);
                    mActivity.startActivityForResult(intent, NoteActivity.REQUEST_CODE_NOTE);
                } else {
                    Toast.makeText(mActivity, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Other
        createTopSheet(6);
        FrameLayout frameLayout_Other = (FrameLayout) mRootView.findViewById(R.id.frameLayout_OtherButton);
        frameLayout_Other.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet drops from the toolbar. It is the 6-row sheet built just above unless
                // a rotation has replaced it.
                mTopSheet.show(mToolBar, 0);
            }
        });

        // Turn Over
        FrameLayout frameLayout_TurnOver = (FrameLayout) mRootView.findViewById(R.id.frameLayout_TurnOverButton);
        frameLayout_TurnOver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Card queryCard = DBManager.mCard;
                if (Card.queryCardExist(mCardID, Global.DEFAULT_UUID.ALL)) {
                    // Turns the card only when an image file exists for the other side. A
                    // one-sided card ignores the click.
                    if (FileUtil.isFileExists(ImageManager.getCardImagePath(mCardID, !mIsFrontImage))) {
                        mIsFrontImage = !mIsFrontImage;
                        refreshCardImage();
                    }
                }
            }
        });

        // Phone
        FrameLayout frameLayout_Phone = (FrameLayout) mRootView.findViewById(R.id.frameLayout_PhoneButton);
        ImageView imageView_Phone = (ImageView) mRootView.findViewById(R.id.imageView_PhoneButton);
        // An empty list leaves the button disabled with the greyed drawable and no listener
        // attached.
        if (mCard.mNormalizedFields.get(1).size() <= 0) {
            frameLayout_Phone.setEnabled(false);
            imageView_Phone.setBackgroundResource(R.drawable.ic_category_selector_d);
        } else {
            frameLayout_Phone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mRecyclerViewFieldList != null) {
                        // Pressing the button that opened the visible list hides it, and any other
                        // press fills and shows the list. In both cases the image is resized,
                        // because calcCardImageSize gives the image three fifths of the space
                        // while the list is shown.
                        if (mRecyclerViewFieldList.getVisibility() != View.GONE && mIndexOfSelectedActionButton == 0) {
                            mRecyclerViewFieldList.setVisibility(View.GONE);
                        } else {
                            mFieldAdapter.putItems(mCard.mNormalizedFields.get(1));
                            mFieldAdapter.notifyDataSetChanged();
                            mRecyclerViewFieldList.setVisibility(View.VISIBLE);
                            mIndexOfSelectedActionButton = 0;
                        }
                        refreshCardImage();
                    }
                }
            });
        }

        // SMS
        FrameLayout frameLayout_SMS = (FrameLayout) mRootView.findViewById(R.id.frameLayout_SMSButton);
        ImageView imageView_SMS = (ImageView) mRootView.findViewById(R.id.imageView_SMSButton);
        // Same filter as the SMS click uses: a valid value, a subtype other than 606, 607 or 608,
        // and no phone extension. Here it only decides whether the button is enabled.
        ArrayList<CardFieldModel> listTemp = mCard.mNormalizedFields.get(1);
        ArrayList<CardFieldModel> listPhone = new ArrayList<>();
        for (CardFieldModel model : listTemp) {
            if (StringUtil.isValid(model.mValue)) {
                if (model.mSubtype != 608 &&
                        model.mSubtype != 607 &&
                        model.mSubtype != 606) {
                    if (!ActionManager.hasPhoneExtension(model.mValue)) {
                        listPhone.add(model);
                    }
                }
            }
        }
        if (listPhone.size() <= 0) {
            frameLayout_SMS.setEnabled(false);
            imageView_SMS.setBackgroundResource(R.drawable.ic_sms_selector_d);
        } else {
            frameLayout_SMS.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mRecyclerViewFieldList != null) {
                        if (mRecyclerViewFieldList.getVisibility() != View.GONE && mIndexOfSelectedActionButton == 1) {
                            mRecyclerViewFieldList.setVisibility(View.GONE);
                        } else {
                            // Rebuilt on each click from the current list 1, so the adapter shows
                            // only the numbers that pass the filter.
                            ArrayList<CardFieldModel> fieldList = mCard.mNormalizedFields.get(1);
                            ArrayList<CardFieldModel> fieldList2 = new ArrayList<>();
                            for (CardFieldModel field : fieldList) {
                                if (StringUtil.isValid(field.mValue)) {
                                    if (field.mSubtype != 608 &&
                                            field.mSubtype != 607 &&
                                            field.mSubtype != 606) {
                                        if (!ActionManager.hasPhoneExtension(field.mValue)) {
                                            fieldList2.add(field);
                                        }
                                    }
                                }
                            }
                            mFieldAdapter.putItems(fieldList2);
                            mFieldAdapter.notifyDataSetChanged();
                            mRecyclerViewFieldList.setVisibility(View.VISIBLE);
                            mIndexOfSelectedActionButton = 1;
                        }
                        refreshCardImage();
                    }
                }
            });
        }

        // Email
        FrameLayout frameLayout_EMail = (FrameLayout) mRootView.findViewById(R.id.frameLayout_EmailButton);
        ImageView imageView_EMail = (ImageView) mRootView.findViewById(R.id.imageView_EmailButton);
        // Email uses list 2. The Website button below uses list 5 and the Address button uses list
        // 4.
        if (mCard.mNormalizedFields.get(2).size() <= 0) {
            frameLayout_EMail.setEnabled(false);
            imageView_EMail.setBackgroundResource(R.drawable.ic_email_selector_d);
        } else {
            frameLayout_EMail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mRecyclerViewFieldList != null) {
                        if (mRecyclerViewFieldList.getVisibility() != View.GONE && mIndexOfSelectedActionButton == 2) {
                            mRecyclerViewFieldList.setVisibility(View.GONE);
                        } else {
                            mFieldAdapter.putItems(mCard.mNormalizedFields.get(2));
                            mFieldAdapter.notifyDataSetChanged();
                            mRecyclerViewFieldList.setVisibility(View.VISIBLE);
                            mIndexOfSelectedActionButton = 2;
                        }
                        refreshCardImage();
                    }
                }
            });
        }

        // Website
        FrameLayout frameLayout_Website = (FrameLayout) mRootView.findViewById(R.id.frameLayout_WebButton);
        ImageView imageView_Website = (ImageView) mRootView.findViewById(R.id.imageView_WebButton);
        if (mCard.mNormalizedFields.get(5).size() <= 0) {
            frameLayout_Website.setEnabled(false);
            imageView_Website.setBackgroundResource(R.drawable.ic_share_selector_d);
        } else {
            frameLayout_Website.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mRecyclerViewFieldList != null) {
                        if (mRecyclerViewFieldList.getVisibility() != View.GONE && mIndexOfSelectedActionButton == 3) {
                            mRecyclerViewFieldList.setVisibility(View.GONE);
                        } else {
                            mFieldAdapter.putItems(mCard.mNormalizedFields.get(5));
                            mFieldAdapter.notifyDataSetChanged();
                            mRecyclerViewFieldList.setVisibility(View.VISIBLE);
                            mIndexOfSelectedActionButton = 3;
                        }
                        refreshCardImage();
                    }
                }
            });
        }

        // Address
        FrameLayout frameLayout_Address = (FrameLayout) mRootView.findViewById(R.id.frameLayout_MapButton);
        ImageView imageView_Address = (ImageView) mRootView.findViewById(R.id.imageView_MapButton);
        if (mCard.mNormalizedFields.get(4).size() <= 0) {
            frameLayout_Address.setEnabled(false);
            imageView_Address.setBackgroundResource(R.drawable.ic_more_selector_d);
        } else {
            frameLayout_Address.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mRecyclerViewFieldList != null) {
                        if (mRecyclerViewFieldList.getVisibility() != View.GONE && mIndexOfSelectedActionButton == 4) {
                            mRecyclerViewFieldList.setVisibility(View.GONE);
                        } else {
                            mFieldAdapter.putItems(mCard.mNormalizedFields.get(4));
                            mFieldAdapter.notifyDataSetChanged();
                            mRecyclerViewFieldList.setVisibility(View.VISIBLE);
                            mIndexOfSelectedActionButton = 4;
                        }
                        refreshCardImage();
                    }
                }
            });
        }

        // Must come before refreshCardImage and setAdapter: on its first call it finds
        // mRecyclerViewFieldList, which both of them use.
        setLayoutContainer(mActivity.getResources().getConfiguration().orientation);

        mImageViewCardImage = (CardFieldImage) mRootView.findViewById(R.id.imageView_CardImage);
        mImageViewCardImage.setCenterImage(true, true);
        // This first load happens while the list is hidden, so the image gets the full space.
        refreshCardImage();

        // Starts with no items. The five field buttons fill it when pressed.
        mFieldAdapter = new ActionAdapter(mActivity, null);
        mFieldAdapter.setOnItemClickListener(new ActionAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int itemPosition, int actionType, int fieldIndex) {
                CardFieldModel field;
                // Finds which list to index using the button that last opened the list. The
                // actionType the adapter passes in is replaced with one derived from the field.
                switch (mIndexOfSelectedActionButton) {
                    case 0: // Phone
                        field = mCard.mNormalizedFields.get(1).get(fieldIndex);
                        actionType = CardModelManager.getActionByFieldType(field.mType, field.mSubtype);
                        // An action type of 0 from getActionByFieldType means nothing is recorded
                        // or launched for this field.
                        if (actionType != 0) {
                            Card queryCard = DBManager.mCard;
                            Card.updateLastAction(mCardID, actionType);
                            ActionManager.doActionIntentPhone(mActivity, field.mValue);
                        }
                        break;
                    case 1: { // SMS
                        field = mCard.mNormalizedFields.get(1).get(fieldIndex);
                        // SMS skips the field-type lookup and always records action type 2 before
                        // sending the number to the SMS intent.
                        actionType = 2;
                        Card queryCard = DBManager.mCard;
                        Card.updateLastAction(mCardID, actionType);
                        ActionManager.doActionIntentSMS(mActivity, field.mValue);
                        break;
                    }
                    case 2: // EMAIL
                        field = mCard.mNormalizedFields.get(2).get(fieldIndex);
                        actionType = CardModelManager.getActionByFieldType(field.mType, field.mSubtype);
                        if (actionType != 0) {
                            Card queryCard = DBManager.mCard;
                            Card.updateLastAction(mCardID, actionType);
                            ActionManager.doActionIntentEmail(mActivity, field.mValue);
                        }
                        break;
                    case 3: // Website
                        field = mCard.mNormalizedFields.get(5).get(fieldIndex);
                        actionType = CardModelManager.getActionByFieldType(field.mType, field.mSubtype);
                        if (actionType != 0) {
                            Card queryCard = DBManager.mCard;
                            Card.updateLastAction(mCardID, actionType);
                            ActionManager.doActionIntentWebsite(mActivity, field.mValue);
                        }
                        break;
                    case 4: // Address
                        field = mCard.mNormalizedFields.get(4).get(fieldIndex);
                        actionType = CardModelManager.getActionByFieldType(field.mType, field.mSubtype);
                        if (actionType != 0) {
                            Card queryCard = DBManager.mCard;
                            Card.updateLastAction(mCardID, actionType);
                            // Address fields are joined into one map search string from their
                            // mData parts, not taken from mValue.
                            String address = CardModelManager.getMapSearchableAddress(field.mData);
                            ActionManager.doActionIntentAddress(mActivity, address);
                        }
                        break;
                }
            }

            @Override
            public boolean onItemLongClick(View itemView, int itemPosition, int actionType, int fieldIndex) {
                // Returns false so a long press is not consumed and no action runs for it.
                return false;
            }
        });
        // Attached last, after the list has been found and the adapter's listener is in place.
        mRecyclerViewFieldList.setAdapter(mFieldAdapter);
    }

    /**
     * The first call finds the container, image, list and action bar, hides the list and clears
     * the selection. Every call then detaches all of them and adds them back in the right
     * arrangement. Removing them first is required, because adding a view that still has a parent
     * throws IllegalStateException.
     */
    private void setLayoutContainer(int orientation) {
        if (mLayoutContainer == null) {
            mLayoutContainer = (LinearLayout) mRootView.findViewById(R.id.linearLayout_Container);
            mLayoutImageView = (ImageView) mRootView.findViewById(R.id.imageView_CardImage);
            mRecyclerViewFieldList = (RecyclerView) mRootView.findViewById(R.id.recyclerView_FieldList);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mActivity);
            mRecyclerViewFieldList.setLayoutManager(layoutManager);
            mRecyclerViewFieldList.setVisibility(View.GONE);
            mIndexOfSelectedActionButton = -1;
            mLayoutAction = (LinearLayout) mRootView.findViewById(R.id.linearLayout_Action);
            // Requires linearLayout_Action to have at least five children, since getChildAt
            // returns null past the child count.
            mButtonList = new FrameLayout[5];
            for (int index = 0; index < mButtonList.length; index++) {
                mButtonList[index] = mLayoutAction.getChildAt(index);
            }
        }
        if (mLayoutContainer != null) {
            mLayoutAction.removeAllViews();
            mLayoutContainer.removeAllViews();
            switch (orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    ViewGroup.LayoutParams params = mLayoutImageView.getLayoutParams();
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    // A size of 0 along the container's axis is the LinearLayout convention for
                    // sizing children by their layout weight.
                    params.height = 0;
                    mLayoutImageView.setLayoutParams(params);
                    params = mRecyclerViewFieldList.getLayoutParams();
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.height = 0;
                    mRecyclerViewFieldList.setLayoutParams(params);
                    params = mLayoutAction.getLayoutParams();
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    // The toolbar height dimension sets the action bar's height in portrait and
                    // its width in landscape, so the same strip runs along the bottom or down the
                    // side.
                    params.height = (int) mActivity.getResources().getDimension(R.dimen.height_toolbar);
                    mLayoutAction.setLayoutParams(params);
                    mLayoutAction.setOrientation(LinearLayout.HORIZONTAL);
                    for (int index = 0; index < mButtonList.length; index++) {
                        params = mButtonList[index].getLayoutParams();
                        params.width = 0;
                        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        mButtonList[index].setLayoutParams(params);
                        mLayoutAction.addView(mButtonList[index]);
                    }

                    mLayoutContainer.setOrientation(LinearLayout.VERTICAL);
                    mLayoutContainer.addView(mLayoutImageView);
                    mLayoutContainer.addView(mRecyclerViewFieldList);
                    mLayoutContainer.addView(mLayoutAction);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    params = mLayoutImageView.getLayoutParams();
                    params.width = 0;
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    mLayoutImageView.setLayoutParams(params);
                    params = mRecyclerViewFieldList.getLayoutParams();
                    params.width = 0;
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    mRecyclerViewFieldList.setLayoutParams(params);
                    params = mLayoutAction.getLayoutParams();
                    params.width = (int) mActivity.getResources().getDimension(R.dimen.height_toolbar);
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    mLayoutAction.setLayoutParams(params);
                    mLayoutAction.setOrientation(LinearLayout.VERTICAL);
                    for (int index = 0; index < mButtonList.length; index++) {
                        params = mButtonList[index].getLayoutParams();
                        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        params.height = 0;
                        mButtonList[index].setLayoutParams(params);
                        mLayoutAction.addView(mButtonList[index]);
                    }

                    mLayoutContainer.setOrientation(LinearLayout.HORIZONTAL);
                    mLayoutContainer.addView(mLayoutImageView);
                    mLayoutContainer.addView(mRecyclerViewFieldList);
                    mLayoutContainer.addView(mLayoutAction);
                    break;
            }
        }
    }

    /**
     * Portrait subtracts two toolbar heights (top toolbar and bottom action bar) and the status
     * bar. For example, 1080x1920 with a 168 px toolbar and a 72 px status bar gives 1080x1512, or
     * 1080x907 while the list is shown. Landscape subtracts one toolbar from the width because the
     * action bar sits at the side: 1920x1080 gives 1752x840, or 1051x840 with the list.
     */
    private void calcCardImageSize(int orientation) {
        int height_toolbar = (int) mActivity.getResources().getDimension(R.dimen.height_toolbar);
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                mCardImageWidth = mActivity.getResources().getDisplayMetrics().widthPixels;
                // Reads mRecyclerViewFieldList without a null check, so setLayoutContainer must
                // have run first.
                mCardImageHeight = mActivity.getResources().getDisplayMetrics().heightPixels - height_toolbar * 2 - getStatusBarHeight();
                if (mRecyclerViewFieldList.getVisibility() != View.GONE)  // If field list is visible.
                    mCardImageHeight = mCardImageHeight * 3f / 5f;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                mCardImageWidth = mActivity.getResources().getDisplayMetrics().widthPixels - height_toolbar;
                if (mRecyclerViewFieldList.getVisibility() != View.GONE)  // If field list is visible.
                    mCardImageWidth = mCardImageWidth * 3f / 5f;
                mCardImageHeight = mActivity.getResources().getDisplayMetrics().heightPixels - height_toolbar - getStatusBarHeight();
                break;
        }
    }

    /**
     * Applies the size right away and then loads a bitmap for it. Each call starts a separate task
     * on the parallel pool, and each task sets the image when it finishes.
     */
    private void refreshCardImage() {
        calcCardImageSize(mActivity.getResources().getConfiguration().orientation);
        if (mImageViewCardImage != null) {
            mImageViewCardImage.setLayoutParams(new LinearLayout.LayoutParams((int) mCardImageWidth, (int) mCardImageHeight));
            new LoadCardImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public class LoadCardImageTask extends AsyncTask<Void, Integer, Bitmap> {
        @Override
        protected Bitmap doInBackground(Void... params) {
            // Runs on a worker thread. The bitmap is decoded to fit the target width and height
            // and the current side.
            mImageBitmap = null;
            Bitmap temp = ImageManager.loadCardImageForLayout(mCardID, mIsFrontImage, (int) mCardImageWidth, (int) mCardImageHeight);
            return temp;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (mImageViewCardImage != null) {
                if (bitmap != null) {
                    // The sample size comes from the stored file's header dimensions and the
                    // target size. For a bitmap it is passed to CardFieldImage.initial along with
                    // the bitmap.
                    BitmapFactory.Options options = BitmapUtil.getSizeOptions(ImageManager.getCardImagePath(mCardID, mIsFrontImage));
                    int sampleSize = BitmapUtil.computeSampleSizeTwoSide(options.outWidth, options.outHeight, (int) mCardImageWidth, (int) mCardImageHeight);
                    mImageBitmap = bitmap;
                    mImageViewCardImage.initial(mActivity, mImageBitmap, sampleSize);
                    mImageViewCardImage.setFrontImage(mIsFrontImage);
                } else {
                    // With no bitmap, a placeholder image is shown only in landscape. In portrait
                    // the view keeps whatever it was showing.
                    if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        BitmapFactory.Options options = BitmapUtil.getSizeOptions(ImageManager.getCardImagePath(mCardID, mIsFrontImage));
                        int sampleSize = BitmapUtil.computeSampleSizeTwoSide(options.outWidth, options.outHeight, (int) mCardImageWidth, (int) mCardImageHeight);
                        mImageBitmap = ImageManager.createNoCardImage(mActivity, mActivity.getLayoutInflater());
                        mImageViewCardImage.initial(mActivity, mImageBitmap, sampleSize);
                        mImageViewCardImage.setFrontImage(mIsFrontImage);
                    }
                }
                // Applies the size again in case it was computed for a different state while the
                // task was running.
                mImageViewCardImage.setLayoutParams(new LinearLayout.LayoutParams((int) mCardImageWidth, (int) mCardImageHeight));
            }
            super.onPostExecute(bitmap);
        }
    }

    /**
     * Toggles membership in the favorites group on a worker thread. It writes the groups, the
     * favorite preference, the sync timestamp and the list-16 fields, then broadcasts that the
     * card changed. It returns whether either group write succeeded.
     */
    public class SetFavoritesTask extends AsyncTask<Boolean, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Boolean... params) {
            boolean isFavorite = params[0];
            boolean updated = false;
            Card queryCard = DBManager.mCard;
            if (Card.queryCardExist(mCardID, Global.DEFAULT_UUID.ALL)) {
                if (isFavorite) {
                    Card queryCard1 = DBManager.mCard;
                    // Removing a favorite counts as updated if either the group link or the
                    // preference record was deleted.
                    if (Card.deleteGroupOfCard(mCardID, Global.DEFAULT_UUID.FAVORITES)) {
                        updated = true;
                    }
                    Card queryCard2 = DBManager.mCard;
                    if (Card.deleteFavoritePref(mCardID)) {
                        updated = true;
                    }
                } else {
                    CategoryModel model = new CategoryModel();
                    model.mGUID = Global.DEFAULT_UUID.FAVORITES;
                    GroupManager.updateGroupName(mActivity, model);
                    // The in-memory list gets the favorites category before the write. After a
                    // successful update it is replaced by the list read back from the database.
                    mCard.mGroups.add(model);
                    Card queryCard1 = DBManager.mCard;
                    if (Card.updateGroupsOfCard(mCard, mCard.mGroups)) {
                        updated = true;
                        Card queryCard2 = DBManager.mCard;
                        Card.insertFavoritePrefIfNotExist(mCardID);
                    }
                }
                // Update TimeStamp.
                Sync querySync = DBManager.mSync;
                // The sync timestamp is updated even when no group write succeeded.
                Sync.updateContact(mCardID, mCard.mModifiedTime, DateTimeUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss.SSS"));
                // Reload Groups info.
                if (updated) {
                    queryCard = DBManager.mCard;
                    mCard.mGroups = Card.queryGroupsOfCard(mCardID);
                }
                // Update hide field.
                boolean haveFavorites = false, haveUnverified = false;
                // Both flags are worked out from the group list as it now stands, so the
                // hidden-field values written below match the new membership.
                for (CategoryModel group : mCard.mGroups) {
                    if (Global.DEFAULT_UUID.FAVORITES.equals(group.mGUID)) {
                        haveFavorites = true;
                    } else if (Global.DEFAULT_UUID.UNVERIFIED.equals(group.mGUID)) {
                        haveUnverified = true;
                    }
                }
                // A missing list 16 skips the rewrite. Otherwise each field's value is rebuilt
                // from its earlier hidden info and the two flags, then saved.
                ArrayList<CardFieldModel> fieldList = mCard.mNormalizedFields.get(16);
                if (fieldList != null) {
                    for (CardFieldModel field : fieldList) {
                        String hideLastInfo = SyncUtil.parserHideFieldInfo(field.mValue);
                        field.mValue = SyncUtil.getHideField(mCard, haveFavorites, haveUnverified, hideLastInfo);
                        Card queryCard3 = DBManager.mCard;
                        Card.updateField(field, null);
                    }
                }
                // Notify card modified.
                String[] cardIDs = new String[]{mCardID};
                Intent intent_card_modified = new Intent();
                intent_card_modified.setPackage(mActivity.getPackageName());
                intent_card_modified.setAction("com.zenvetia.wct.update");
                intent_card_modified.putExtra("com.zenvetia.wct.card_modified", cardIDs);
                mActivity.sendBroadcast(intent_card_modified);
            }
            return updated;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Tip_Saved is shown whenever the card still exists, even if no write succeeded. Only
            // the icon refresh depends on the result.
            if (result) refreshFavoritesTag();
            Card queryCard = DBManager.mCard;
            if (Card.queryCardExist(mCardID, Global.DEFAULT_UUID.ALL)) {
                Toast.makeText(mActivity, R.string.Tip_Saved, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(mActivity, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(result);
        }
    }

    private void refreshFavoritesTag() {
        // Also called before onCreate has loaded the card, so a missing card leaves the icon
        // untouched.
        if (mCard == null) return;
        if (mImageViewFavorites != null) {
            mImageViewFavorites.setBackgroundResource(CardModelManager.isFavorite(mCard.mGroups) ?
                    R.drawable.selector_toolbar_button_favorites_checked :
                    R.drawable.selector_toolbar_button_favorites_unchecked);
        }
    }

    /**
     * True only while the host activity is attached and not finishing, and this fragment is added,
     * not being removed and not detached.
     */
    private boolean isFragmentAlive() {
        return mActivity != null && !mActivity.isFinishing() && isAdded() && !isRemoving() && !isDetached();
    }

    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's own status bar dimension by name and returns 0 when it is
        // missing. A 0 makes calcCardImageSize give the image that much more height.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
