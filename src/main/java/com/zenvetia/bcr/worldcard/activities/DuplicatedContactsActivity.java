/*
 * Finds groups of duplicate cards, lets the user pick cards on a merge tab or a delete tab, and
 * applies the choice to the database and the image files. onCreate reads the search mode from the
 * intent, builds both adapters over the shared static group list and starts a background search
 * task. The task's result reaches mHandler, which either shows the selected card in an embedded
 * viewer or warns that nothing was found. The done button confirms through showConfirmDialog.
 * HandleActionTask then deletes the checked cards, or calls doMergeCards for each group, off the
 * main thread, and posts to mActionHandler, which clears the groups and finishes with RESULT_OK.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.zenvetia.bcr.worldcard.interfaces.cardviewerpager.CardViewerPagerFragment;
import com.zenvetia.bcr.worldcard.interfaces.duplicatedContacts.DateComparator;
import com.zenvetia.bcr.worldcard.interfaces.duplicatedContacts.DeleteContactsAdapter;
import com.zenvetia.bcr.worldcard.interfaces.duplicatedContacts.DuplicatedFragmentPagerAdapter;
import com.zenvetia.bcr.worldcard.interfaces.duplicatedContacts.MergeContactsAdapter;
import com.zenvetia.bcr.worldcard.interfaces.duplicatedContacts.NameComparator;
import com.zenvetia.bcr.worldcard.interfaces.duplicatedContacts.slidingtab.SlidingTabLayout;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.Sync;
import com.zenvetia.bcr.worldcard.managers.database.WCXF;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.category.CategoryModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.LogUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Much of the screen state lives in static fields, so values such as mMode and mDuplicatedContacts
 * outlive a single instance. onCreate resets mDuplicatedMode but leaves mMode as it was.
 */
public class DuplicatedContactsActivity extends FragmentActivity {

    /**
     * Intent extra key holding MODE_DUPLICATED_CONTACT or MODE_DUPLICATED_NAME_CONTACT. onCreate
     * falls back to MODE_DUPLICATED_CONTACT when the extra is missing.
     */
    public static final String DUPLICATED_CONTACT_MODE = "duplicated_contact_mode";
    public static final int REQUEST_CODE_DUPLICATED_CONTACTS = 9020;

    /**
     * Chooses which search task onCreate starts, which title text is shown and which not-found
     * message WarningFragment displays.
     */
    public static final int MODE_DUPLICATED_CONTACT = 0;
    public static final int MODE_DUPLICATED_NAME_CONTACT = 1;

    /**
     * Which tab's action the done button applies. The page-scroll listener sets MODE_MERGE for
     * page 0 and MODE_DELETE for page 1.
     */
    public static final int MODE_DELETE = 0;
    public static final int MODE_MERGE = 1;
    /**
     * Starts as MODE_MERGE only when the class loads. Because it is static, it keeps the value
     * from the last page scroll across instances of this screen.
     */
    public static int mMode = MODE_MERGE;
    /**
     * Static so that the static nested WarningFragment can read it when it picks its message.
     */
    private static int mDuplicatedMode = MODE_DUPLICATED_CONTACT;

    /**
     * Third argument of doMergeCards. It only changes how a duplicate's front image is handled
     * when the kept card already has a front image. This class always passes
     * MODE_MERGE_DUPLICATED_CONTACT.
     */
    public static final int MODE_MERGE_DUPLICATED_CONTACT = 0;
    public static final int MODE_MERGE_MANUAL_CONTACT = 1;

    /**
     * Public static view and adapter references. Each onCreate and each
     * loadViewerPagerAndSlidingTab call reassigns them, so they always point at the most recent
     * instance's objects.
     */
    public static SlidingTabLayout mSlidingTabLayout;
    public static DuplicatedFragmentPagerAdapter mMainFragmentPagerAdapter;
    public static DeleteContactsAdapter mDeleteCardAdapter;
    public static MergeContactsAdapter mMergeCardAdapter;
    public static ViewPager mMainViewPager;
    private ImageView mDoneImageView = null;

    private CardViewerPagerFragment mCardViewerPagerFragment;
    /**
     * Set once the tab layout has been measured. It is true when the inflated layout contains the
     * embedded card viewer frame, and then taps show the card in place instead of starting
     * CardViewerActivity.
     */
    public boolean mIsCardViewerLayoutExist = false;

    /**
     * Kept as fields so that each listener can remove itself after its first sized layout pass,
     * and so that onDestroy can remove any listener that never fired.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener1 = null;
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener2 = null;

    /**
     * Message codes. The search tasks send FIND_DUPLICATED_FINISH to mHandler, and
     * HandleActionTask sends ACTION_DUPLICATED_FINISH to mActionHandler.
     */
    private static final int FIND_DUPLICATED_FINISH = 100;
    private static final int ACTION_DUPLICATED_FINISH = 101;

    /**
     * Groups of cards judged duplicates of each other, one inner list per group. The search tasks
     * replace this list and the adapters and tap handlers index into it. Every exit path clears
     * the inner lists first and then the outer one.
     */
    private static ArrayList<ArrayList<CardModel>> mDuplicatedContacts = new ArrayList<>();

    /**
     * ID and modified time of the card last shown in the embedded viewer. loadCardViewerIfExist
     * compares them with the current selection so that it does not reload a card that is already
     * shown and unchanged.
     */
    private String mLastSelectedGroupCardID;
    private String mLastSelectedGroupCardModifiedTime;
    /**
     * ID of the card last tapped in either tab. When it is not valid, loadCardViewerIfExist picks
     * the first card of the first group.
     */
    public String mSelectedGroupCardID;

    /**
     * Built while the activity is constructed on the main thread, so its messages are handled
     * there and may touch views and fragments.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case FIND_DUPLICATED_FINISH:

                    // msg.obj carries the task's Boolean, which is true when at least one group
                    // was found. With no groups, the fragment tagged "warning" shows the not-found
                    // message, and its OK button finishes the screen.
                    if ((Boolean) msg.obj) {
                        loadCardViewerIfExist();

                    } else {
                        DialogFragment warningFragment = new WarningFragment();
                        warningFragment.show(DuplicatedContactsActivity.this.getFragmentManager(), "warning");
                    }
                    break;
            }
        }
    };

    /**
     * Receives the finish signal that HandleActionTask sends from its background thread, so the
     * list clearing, adapter refresh and finish all run on the main thread.
     */
    private Handler mActionHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case ACTION_DUPLICATED_FINISH:
                    // Inner lists are emptied before the outer list. Any other reference that
                    // holds one of the same group lists therefore also sees it empty.
                    if (mDuplicatedContacts != null) {
                        for (ArrayList<CardModel> mGroupCardList : mDuplicatedContacts) {
                            mGroupCardList.clear();
                        }
                        mDuplicatedContacts.clear();
                    }
                    mDeleteCardAdapter.notifyDataSetChanged();
                    mMergeCardAdapter.notifyDataSetChanged();
                    // Both the delete path and the merge path end here with RESULT_OK and close
                    // the screen.
                    DuplicatedContactsActivity.this.setResult(Activity.RESULT_OK);
                    DuplicatedContactsActivity.this.finish();
                    break;
            }
        }
    };

    /**
     * Order matters here. The mode is read before the layout so the title can be chosen. Both
     * adapters must exist before a search task starts, because the task calls their sortItems. The
     * pager and tabs are attached only after layout, through the listeners that
     * loadViewerPagerAndSlidingTab registers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Reset first because the field is static and may still hold the mode of an earlier
        // instance when the intent has no extra.
        mDuplicatedMode = MODE_DUPLICATED_CONTACT;
        Intent mIntent = getIntent();

        if (mIntent != null) {
            mDuplicatedMode = getIntent().getIntExtra(DUPLICATED_CONTACT_MODE, MODE_DUPLICATED_CONTACT);
        }

        setContentView(R.layout.activity_duplicatedcontacts);

        final TextView mTitleText = (TextView) findViewById(R.id.textView_GroupName);

        if (mTitleText != null) {
            if (mDuplicatedMode == MODE_DUPLICATED_CONTACT) {
                mTitleText.setText(R.string.Com_DuplicateContacts);
            } else {
                mTitleText.setText(R.string.Com_DuplicateNameContacts);
            }
        }

        // The toolbar back button clears the groups and finishes with RESULT_CANCELED. The
        // hardware back key in onKeyDown does the same clearing but finishes with RESULT_OK.
        FrameLayout backFrameLayout = (FrameLayout) findViewById(R.id.frameLayout_BackButton);

        backFrameLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (mDuplicatedContacts != null) {
                    for (ArrayList<CardModel> mGroupCardList : mDuplicatedContacts) {
                        mGroupCardList.clear();
                    }
                    mDuplicatedContacts.clear();
                }
                DuplicatedContactsActivity.this.setResult(Activity.RESULT_CANCELED);
                DuplicatedContactsActivity.this.finish();
            }
        });

        mDoneImageView = (ImageView) findViewById(R.id.imageView_doneButton);
        // The done icon starts as the merge icon, matching the default page 0. The page listener
        // swaps it when the pages scroll.
        mDoneImageView.setBackgroundResource(R.drawable.selector_toolbar_button_done);

        FrameLayout mDoneButton = (FrameLayout) findViewById(R.id.frameLayout_doneButton);

        mDoneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Applies the current tab's action. When nothing is checked in that tab's adapter,
                // a warning tagged "not_selected" appears and the screen stays open. Otherwise the
                // confirm dialog asks before anything changes.
                if (mMode == MODE_MERGE) {

                    if (DuplicatedContactsActivity.mMergeCardAdapter.hasSelectedItem()) {
                        showConfirmDialog(mMode);
                    } else {
                        DialogFragment warningFragment = new WarningFragment();
                        warningFragment.show(getFragmentManager(), "not_selected");
                    }

                } else {

                    if (DuplicatedContactsActivity.mDeleteCardAdapter.hasSelectedItem()) {
                        showConfirmDialog(mMode);
                    } else {
                        DialogFragment warningFragment = new WarningFragment();
                        warningFragment.show(getFragmentManager(), "not_selected");
                    }
                }
            }
        });

        FragmentManager fgManager = getSupportFragmentManager();
        // The pager adapter is built here but attached only once the pager has a non-zero size,
        // inside the first layout listener.
        mMainFragmentPagerAdapter = new DuplicatedFragmentPagerAdapter(fgManager);

        // Both adapters receive the current static group list. The search tasks later assign a new
        // list to mDuplicatedContacts and give the adapters their rows through sortItems and
        // putItems.
        mMergeCardAdapter = new MergeContactsAdapter(this, mDuplicatedContacts);
        mMergeCardAdapter.setOnItemClickListener(new MergeContactsAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int viewType, int id, int section_position, int position) {

                // Only view type 0 rows, the card entries, react. section_position picks the
                // group, and position picks the card inside that group.
                switch (viewType) {

                    case 0:
                        mSelectedGroupCardID = mDuplicatedContacts.get(section_position).get(position).mID;

                        // When the layout has the embedded viewer, the tapped card loads there and
                        // both adapters are refreshed. Otherwise the whole group is copied into
                        // CardViewerActivity's static list and that activity opens at the tapped
                        // card's index. Example: tapping the third card of a group copies that
                        // group and passes click_position 2.
                        if (loadCardViewerIfExist()) {

                            DuplicatedContactsActivity.mMergeCardAdapter.notifyDataSetChanged();
                            DuplicatedContactsActivity.mDeleteCardAdapter.notifyDataSetChanged();

                        } else {

                            // Cleared first so that only the tapped group's cards are handed to
                            // the viewer activity.
                            CardViewerActivity.mCustomSimpleCardList.clear();

                            for (CardModel mCardModel : mDuplicatedContacts.get(section_position)) {
                                CardViewerActivity.mCustomSimpleCardList.add(mCardModel);
                            }

                            Intent mIntent = new Intent(DuplicatedContactsActivity.this, CardViewerActivity.class);
                            mIntent.putExtra("query_list_type", 2);
                            mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            mIntent.putExtra("click_position", position);
                            startActivity(mIntent);
                        }
                        break;
                }
            }

            @Override
            public boolean onItemLongClick(View view, int viewType, int id, int section_position, int position) {

                return false;
            }
        });
        mDeleteCardAdapter = new DeleteContactsAdapter(this, mDuplicatedContacts);
        mDeleteCardAdapter.setOnItemClickListener(new DeleteContactsAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int viewType, int id, int section_position, int position) {

                switch (viewType) {

                    case 0:
                        // Same lookup and viewer handling as the merge tab. Both tabs index the
                        // same shared groups by section and position.
                        mSelectedGroupCardID = mDuplicatedContacts.get(section_position).get(position).mID;

                        if (loadCardViewerIfExist()) {

                            DuplicatedContactsActivity.mMergeCardAdapter.notifyDataSetChanged();
                            DuplicatedContactsActivity.mDeleteCardAdapter.notifyDataSetChanged();

                        } else {

                            CardViewerActivity.mCustomSimpleCardList.clear();

                            for (CardModel mCardModel : mDuplicatedContacts.get(section_position)) {
                                CardViewerActivity.mCustomSimpleCardList.add(mCardModel);
                            }

                            Intent mIntent = new Intent(DuplicatedContactsActivity.this, CardViewerActivity.class);
                            mIntent.putExtra("query_list_type", 2);
                            mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            mIntent.putExtra("click_position", position);
                            startActivity(mIntent);
                        }
                        break;
                }
            }

            @Override
            public boolean onItemLongClick(View view, int viewType, int id, int section_position, int position) {

                return false;
            }
        });

        // Registers the layout listeners. The pager adapter, the tabs and the first viewer load
        // all happen later, once layout has given the views a size.
        loadViewerPagerAndSlidingTab();

        if (mDuplicatedMode == MODE_DUPLICATED_CONTACT) {

            // Each task shows its progress dialog in its constructor, so it is built here on the
            // main thread. executeOnExecutor runs it on the thread pool rather than on AsyncTask's
            // default serial executor.
            FindDuplicatedTask mFindContactsTask = new FindDuplicatedTask(this, mHandler);
            mFindContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {

            FindDuplicatedNameTask mFindNameContactsTask = new FindDuplicatedNameTask(this, mHandler);
            mFindNameContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // Looks up the pager and tab views again and registers new layout listeners, so the
        // adapter, the tabs and the viewer are attached again after the new layout is measured.
        loadViewerPagerAndSlidingTab();
    }

    @Override
    protected void onDestroy() {

        // Listeners that already ran have removed themselves. These calls remove any listener
        // still waiting, and the fields are then cleared.
        mMainViewPager.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener1);
        mMainViewPager.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener2);

        mGlobalLayoutListener1 = null;
        mGlobalLayoutListener2 = null;

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Consumes the back key, clears the groups and finishes with RESULT_OK. Other keys go to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (mDuplicatedContacts != null) {
                for (ArrayList<CardModel> mGroupCardList : mDuplicatedContacts) {
                    mGroupCardList.clear();
                }
                mDuplicatedContacts.clear();
            }
            DuplicatedContactsActivity.this.setResult(Activity.RESULT_OK);
            DuplicatedContactsActivity.this.finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Merges the given cards into one. Cards are loaded by ID, skipping any that fail to load, and
     * sorted with DateComparator; the first card becomes the kept card. Groups, fields and images
     * of the other cards are moved onto it, fields over each type's cap are written into the note,
     * and display values are rebuilt. The kept card is then saved before the other records are
     * deleted. The method is static and blocking; HandleActionTask calls it from a background
     * thread.
     */
    public static void doMergeCards(final Context mContext, ArrayList<String> mCardIDList, int mMergeMode) {

        ArrayList<CardModel> mCardList = new ArrayList<>();

        for (String mCardID : mCardIDList) {

            CardModel mCardModel = Card.queryCompletedCard(mContext, mCardID);

            if (mCardModel != null) {
                mCardList.add(mCardModel);
            }
        }

        // With no loadable card nothing is written. With a single card the merge loop is skipped,
        // but the card is still filtered, capped, rebuilt and saved with a new modified time.
        if (mCardList.size() > 0) {

            // Sort
            Collections.sort(mCardList, new DateComparator());

            CardModel mSourceCardModel = mCardList.get(0);

            // Snapshot of the kept card's three images. A flag turns true when a duplicate's image
            // is moved in, so a later duplicate in the loop is then treated as surplus for that
            // slot.
            boolean isSourceFrontImageExist = FileUtil.isFileExists(ImageManager.getCardImagePath(mSourceCardModel.mID, true));
            boolean isSourceBackImageExist = FileUtil.isFileExists(ImageManager.getCardImagePath(mSourceCardModel.mID, false));
            boolean isSourceProfileImageExist = FileUtil.isFileExists(ImageManager.getProfileImagePath(mSourceCardModel.mID));

            // Index 0 marks a changed front image and index 1 a changed back image. Both are
            // passed to Sync.updateContact together with isProfileImageChanged.
            boolean isChangeCardImage[] = { false, false };
            boolean isProfileImageChanged = false;

            // Pipe-joined category GUIDs of the kept card, used to skip groups it already has.
            // Example: GUIDs a and b give "a|b|", so a duplicate's group a is found as "a|" and is
            // not added again.
            String mSourceGroupGUIDs = "";

            for (CategoryModel mCategoryModel : mSourceCardModel.mGroups) {
                mSourceGroupGUIDs += mCategoryModel.mGUID + "|";
            }

            // IDs of the duplicates whose records are deleted once the kept card is saved.
            ArrayList<String> mDeletedCardIDs = new ArrayList<>();

            // Starts at 1 because index 0 is the kept card. Each later card is folded into it in
            // sorted order.
            for (int i = 1; i < mCardList.size(); i++) {

                CardModel mMergeCardModel = mCardList.get(i);

                if (mMergeCardModel != null) {

                    // Move group
                    for (CategoryModel mCategoryModel : mMergeCardModel.mGroups) {

                        String mGUID = mCategoryModel.mGUID + "|";

                        if (!mSourceGroupGUIDs.contains(mGUID)) {
                            mSourceCardModel.mGroups.add(mCategoryModel);
                            mSourceGroupGUIDs += mGUID + "|";
                        }
                    }

                    // Move field
                    mSourceCardModel.mNormalizedFields.get(0).addAll(
                            mMergeCardModel.mNormalizedFields.get(0));
                    // These lists are appended whole, even when the kept card already holds equal
                    // entries. filterEmptyOrDuplicateFields runs after every card has been folded
                    // in and before the caps are applied.
                    mSourceCardModel.mNormalizedFields.get(1).addAll(
                            mMergeCardModel.mNormalizedFields.get(1));
                    mSourceCardModel.mNormalizedFields.get(2).addAll(
                            mMergeCardModel.mNormalizedFields.get(2));
                    mSourceCardModel.mNormalizedFields.get(3).addAll(
                            mMergeCardModel.mNormalizedFields.get(3));
                    mSourceCardModel.mNormalizedFields.get(4).addAll(
                            mMergeCardModel.mNormalizedFields.get(4));
                    mSourceCardModel.mNormalizedFields.get(5).addAll(
                            mMergeCardModel.mNormalizedFields.get(5));
                    mSourceCardModel.mNormalizedFields.get(6).addAll(
                            mMergeCardModel.mNormalizedFields.get(6));
                    mSourceCardModel.mNormalizedFields.get(9).addAll(
                            mMergeCardModel.mNormalizedFields.get(9));
                    mSourceCardModel.mNormalizedFields.get(10).addAll(
                            mMergeCardModel.mNormalizedFields.get(10));
                    mSourceCardModel.mNormalizedFields.get(11).addAll(
                            mMergeCardModel.mNormalizedFields.get(11));
                    mSourceCardModel.mNormalizedFields.get(12).addAll(
                            mMergeCardModel.mNormalizedFields.get(12));
                    mSourceCardModel.mNormalizedFields.get(13).addAll(
                            mMergeCardModel.mNormalizedFields.get(13));

                    mSourceCardModel.mNormalizedFields.get(8).addAll(
                            mMergeCardModel.mNormalizedFields.get(8));

                    // Lists 15 and 14 are copied only while the kept card's list is still empty.
                    // The first card in sorted order that has entries supplies them, and later
                    // cards' entries are dropped.
                    if (mSourceCardModel.mNormalizedFields.get(15).size() == 0) {
                        mSourceCardModel.mNormalizedFields.get(15).addAll(
                                mMergeCardModel.mNormalizedFields.get(15));
                    } 
                    if (mSourceCardModel.mNormalizedFields.get(14).size() == 0) {
                        mSourceCardModel.mNormalizedFields.get(14).addAll(
                                mMergeCardModel.mNormalizedFields.get(14));
                    } 

                    // The duplicate's record is removed only after the kept card is saved. The
                    // renames below only use its ID to build paths.
                    CardModel mDeleteCardModel = mMergeCardModel;

                    // Record deleted contact.
                    mDeletedCardIDs.add(mDeleteCardModel.mID);

                    // Delete duplicate card images
                    if (isSourceFrontImageExist && isSourceBackImageExist && isSourceProfileImageExist) {
                        // When the kept card already has front, back and profile images, nothing
                        // of the duplicate is kept, and all of its images are deleted.
                        ImageManager.deleteCardAllImage(mDeleteCardModel.mID);
                    } 
                    
                    else {
                        // Front image: if the kept card lacks one and the duplicate has one, the
                        // duplicate's image and bitmap are renamed to the kept card's front paths
                        // and the flags are set. If neither has a front image, nothing happens for
                        // this slot.
                        if (!isSourceFrontImageExist) {
                            if (FileUtil.isFileExists(ImageManager.getCardImagePath(mDeleteCardModel.mID, true))) {

                                FileUtil.renameFile(ImageManager.getCardImagePath(mDeleteCardModel.mID, true),
                                                    ImageManager.getCardImagePath(mSourceCardModel.mID, true));
                                FileUtil.renameFile(ImageManager.getCardBitmapPath(mDeleteCardModel.mID, true),
                                                    ImageManager.getCardBitmapPath(mSourceCardModel.mID, true));
                                isSourceFrontImageExist = true;
                                isChangeCardImage[0] = true;
                            }
                        } else {
                            // In MODE_MERGE_DUPLICATED_CONTACT a surplus front image is deleted.
                            // In the manual mode it is deleted when the duplicate also has a back
                            // image. It is moved to the kept card's back slot when the duplicate
                            // has only a front and the kept card has no back. In every other case
                            // it is deleted.
                            if (mMergeMode == MODE_MERGE_DUPLICATED_CONTACT) {
                                FileUtil.deleteFile(ImageManager.getCardImagePath(mDeleteCardModel.mID, true));
                                FileUtil.deleteFile(ImageManager.getCardBitmapPath(mDeleteCardModel.mID,true));
                            } else {

                                if (FileUtil.isFileExists(ImageManager.getCardImagePath(mDeleteCardModel.mID, true))
                                        && FileUtil.isFileExists(ImageManager.getCardImagePath(mDeleteCardModel.mID,false))) {
                                    FileUtil.deleteFile(ImageManager.getCardImagePath(mDeleteCardModel.mID, true));
                                    FileUtil.deleteFile(ImageManager.getCardBitmapPath(mDeleteCardModel.mID, true));
                                } else if (FileUtil.isFileExists(ImageManager.getCardImagePath(mDeleteCardModel.mID, true))
                                        && !isSourceBackImageExist) {
                                    FileUtil.renameFile(ImageManager.getCardImagePath(mDeleteCardModel.mID, true),
                                                        ImageManager.getCardImagePath(mSourceCardModel.mID, false));
                                    FileUtil.renameFile(ImageManager.getCardBitmapPath(mDeleteCardModel.mID, true),
                                                        ImageManager.getCardBitmapPath(mSourceCardModel.mID, false));
                                    isChangeCardImage[1] = true;
                                } else {
                                    FileUtil.deleteFile(ImageManager.getCardImagePath(mDeleteCardModel.mID, true));
                                    FileUtil.deleteFile(ImageManager.getCardBitmapPath(mDeleteCardModel.mID, true));
                                }
                            }
                        }

                        // Back image: moved in when the kept card has none and the duplicate has
                        // one. When the kept card already has a back image, the duplicate's back
                        // image and bitmap are deleted.
                        if (!isSourceBackImageExist) {
                            if (FileUtil.isFileExists(ImageManager.getCardImagePath(mDeleteCardModel.mID, false))) {

                                FileUtil.renameFile(ImageManager.getCardImagePath(mDeleteCardModel.mID, false),
                                                    ImageManager.getCardImagePath(mSourceCardModel.mID, false));
                                FileUtil.renameFile(ImageManager.getCardBitmapPath(mDeleteCardModel.mID, false),
                                                    ImageManager.getCardBitmapPath(mSourceCardModel.mID, false));
                                isSourceBackImageExist = true;
                                isChangeCardImage[1] = true;
                            }
                        } else {
                            FileUtil.deleteFile(ImageManager.getCardImagePath(mDeleteCardModel.mID, false));
                            FileUtil.deleteFile(ImageManager.getCardBitmapPath(mDeleteCardModel.mID, false));
                        }

                        // Profile image: the kept card's thumbnail is deleted before the
                        // duplicate's profile image is renamed to the kept card's path.
                        // isProfileImageChanged is then reported to Sync.updateContact.
                        if (!isSourceProfileImageExist) {
                            if (FileUtil.isFileExists(ImageManager.getProfileImagePath(mDeleteCardModel.mID))) {
                                // Delete thumbnail image when merge
                                ImageManager.deleteThumbnail(mSourceCardModel.mID);
                                FileUtil.renameFile(ImageManager.getProfileImagePath(mDeleteCardModel.mID),
                                        ImageManager.getProfileImagePath(mSourceCardModel.mID));
                                isSourceProfileImageExist = true;
                                isProfileImageChanged = true;
                            }
                        } else {
                            // The source keeps its own profile image
                            ImageManager.deleteProfileImage(mDeleteCardModel.mID);
                        }

                        // In this branch the duplicate's thumbnail is deleted for every duplicate,
                        // whatever happened to its other images.
                        ImageManager.deleteThumbnail(mDeleteCardModel.mID);
                    }
                }
            }

            // Drop Unfiled when the card also belongs to a category other
            // than Unfiled, Favorites or Unverified
            if (mSourceCardModel.mGroups.size() > 1) {

                // Counts memberships in Unfiled, Favorites and Unverified. GUIDs are compared
                // ignoring case.
                int mSpecialCategory = 0;
                boolean isContainUnfiled = false;

                for (CategoryModel mCategoryModel : mSourceCardModel.mGroups) {

                    if (mCategoryModel.mGUID.compareToIgnoreCase(Global.DEFAULT_UUID.UNFILED) == 0) {
                        isContainUnfiled = true;
                        mSpecialCategory++;

                    } else if (mCategoryModel.mGUID.compareToIgnoreCase(Global.DEFAULT_UUID.FAVORITES) == 0
                            || mCategoryModel.mGUID.compareToIgnoreCase(Global.DEFAULT_UUID.UNVERIFIED) == 0) {
                        mSpecialCategory++;
                    }
                }

                // Unfiled is removed only when the card belongs to some group outside the three
                // special ones. Example: {Unfiled, Favorites} counts 2 of size 2, so Unfiled
                // stays. {Unfiled, Sales} counts 1 of size 2, so Unfiled is removed.
                if (isContainUnfiled == true && mSpecialCategory != mSourceCardModel.mGroups.size()) {
                    for (CategoryModel mCategoryModel : mSourceCardModel.mGroups) {
                        if (mCategoryModel.mGUID.compareToIgnoreCase(Global.DEFAULT_UUID.UNFILED) == 0) {
                            // The break right after remove keeps the for-each iterator from taking
                            // another step, which would otherwise throw
                            // ConcurrentModificationException.
                            mSourceCardModel.mGroups.remove(mCategoryModel);
                            break;
                        }
                    }
                }
            }

            // Runs before the caps, so each cap counts the entries left after filtering.
            CardModelManager.filterEmptyOrDuplicateFields(mSourceCardModel.mNormalizedFields);

            // Fields beyond each type's limit are collected here and appended to the note
            String mMergeFieldString = new String();

            // Name entries are capped at 4. Each surplus entry writes its non-empty name parts as
            // label:value lines; mData[2] is not written to the note.
            if (mSourceCardModel.mNormalizedFields.get(0).size() > 4) {

                for (int i = 4; i < mSourceCardModel.mNormalizedFields.get(0).size(); i++) {

                    CardFieldModel tempField = mSourceCardModel.mNormalizedFields.get(0).get(i);

                    if (tempField.mData[0] != null && tempField.mData[0].length() > 0) {
                        mMergeFieldString += mContext.getString(R.string.Com_FieldData_PrefixName) + ":" + tempField.mData[0] + "\n";
                    }

                    if (tempField.mData[1] != null && tempField.mData[1].length() > 0) {
                        mMergeFieldString += mContext.getString(R.string.Com_FieldData_FirstName) + ":" + tempField.mData[1] + "\n";
                    }

                    if (tempField.mData[3] != null && tempField.mData[3].length() > 0) {
                        mMergeFieldString += mContext.getString(R.string.Com_FieldData_LastName) + ":" + tempField.mData[3] + "\n";
                    }

                    if (tempField.mData[5] != null && tempField.mData[5].length() > 0) {
                        mMergeFieldString += mContext.getString(R.string.Com_FieldData_FirstPhoneticName) + ":" + tempField.mData[5]
                                + "\n";
                    }

                    if (tempField.mData[7] != null && tempField.mData[7].length() > 0) {
                        mMergeFieldString += mContext.getString(R.string.Com_FieldData_LastPhoneticName) + ":" + tempField.mData[7]
                                + "\n";
                    }

                    if (tempField.mData[4] != null && tempField.mData[4].length() > 0) {
                        mMergeFieldString += mContext.getString(R.string.Com_FieldData_SuffixName) + ":" + tempField.mData[4] + "\n";
                    }
                }
                
                // Removes entries from the end until the cap is reached, reading the size again on
                // each pass. Example: 6 entries lose index 5 and then index 4, leaving 4.
                for (int i = mSourceCardModel.mNormalizedFields.get(0).size(); i > 4; i = mSourceCardModel.mNormalizedFields.get(0).size()) {
                    mSourceCardModel.mNormalizedFields.get(0).remove(i - 1);
                }
            }

            // Capped at 16. Each surplus entry that has a value is written with a label chosen by
            // its subtype, and unknown subtypes get the Other label.
            if (mSourceCardModel.mNormalizedFields.get(1).size() > 16) {

                for (int i = 16; i < mSourceCardModel.mNormalizedFields.get(1).size(); i++) {

                    CardFieldModel tempField = mSourceCardModel.mNormalizedFields.get(1).get(i);

                    if (tempField.mValue != null && tempField.mValue.length() > 0) {

                        switch (tempField.mSubtype) {

                        case 601:
                            mMergeFieldString += mContext.getString(R.string.Com_FieldSubType_Work) + ":" + tempField.mValue
                                    + "\n";
                            break;
                        case 602:
                            mMergeFieldString += mContext.getString(R.string.Com_FieldSubType_Home) + ":" + tempField.mValue
                                    + "\n";
                            break;
                        case 603:
                            mMergeFieldString += mContext.getString(R.string.Com_FieldSubType_Mobile) + ":" + tempField.mValue
                                    + "\n";
                            break;
                        case 604:
                            mMergeFieldString += mContext.getString(R.string.Com_FieldSubType_Main) + ":" + tempField.mValue
                                    + "\n";
                            break;
                        case 605:
                            mMergeFieldString += mContext.getString(R.string.Com_FieldSubType_IPhone) + ":" + tempField.mValue
                                    + "\n";
                            break;
                        case 606:
                            mMergeFieldString += mContext.getString(R.string.Com_FieldSubType_Pager) + ":" + tempField.mValue
                                    + "\n";
                            break;
                        case 607:
                            mMergeFieldString += mContext.getString(R.string.Com_FieldSubType_WorkFax) + ":" + tempField.mValue
                                    + "\n";
                            break;
                        case 608:
                            mMergeFieldString += mContext.getString(R.string.Com_FieldSubType_HomeFax) + ":" + tempField.mValue
                                    + "\n";
                            break;
                        case 611:
                            mMergeFieldString += mContext.getString(R.string.Com_FieldSubType_GoogleVoice) + ":" + tempField.mValue
                                    + "\n";
                            break;
                        default:
                            mMergeFieldString += mContext.getString(R.string.Com_FieldSubType_Other) + ":" + tempField.mValue
                                    + "\n";
                            break;
                        }
                    }
                }
                
                for (int i = mSourceCardModel.mNormalizedFields.get(1).size(); i > 16; i = mSourceCardModel.mNormalizedFields.get(1)
                        .size()) {
                    mSourceCardModel.mNormalizedFields.get(1).remove(i - 1);
                }
            }

            // Capped at 6, with subtype labels as in the list above.
            if (mSourceCardModel.mNormalizedFields.get(2).size() > 6) {

                for (int i = 6; i < mSourceCardModel.mNormalizedFields.get(2).size(); i++) {

                    CardFieldModel tempField = mSourceCardModel.mNormalizedFields.get(2).get(i);

                    if (tempField.mValue != null && tempField.mValue.length() > 0) {

                        switch (tempField.mSubtype) {

                        case 701:
                            mMergeFieldString += mContext.getString(R.string.Com_FieldSubType_Work) + ":" + tempField.mValue
                                    + "\n";
                            break;
                        case 702:
                            mMergeFieldString += mContext.getString(R.string.Com_FieldSubType_Home) + ":" + tempField.mValue
                                    + "\n";
                            break;

                        default:
                            mMergeFieldString += mContext.getString(R.string.Com_FieldSubType_Other) + ":" + tempField.mValue
                                    + "\n";
                            break;
                        }
                    }
                }

                for (int i = mSourceCardModel.mNormalizedFields.get(2).size(); i > 6; i = mSourceCardModel.mNormalizedFields
                        .get(2).size()) {
                    mSourceCardModel.mNormalizedFields.get(2).remove(i - 1);
                }
            }

            // Capped at 6. Each surplus entry writes its non-empty mData[1], mData[2], mData[4]
            // and mData[6] under the matching labels.
            if (mSourceCardModel.mNormalizedFields.get(3).size() > 6) {

                for (int i = 6; i < mSourceCardModel.mNormalizedFields.get(3).size(); i++) {

                    CardFieldModel tempField = mSourceCardModel.mNormalizedFields.get(3).get(i);

                    if (tempField.mData[1] != null && tempField.mData[1].length() > 0) {
                        mMergeFieldString += mContext.getString(R.string.Com_FieldData_CompanyName) + ":" + tempField.mData[1] + "\n";
                    }
                    
                    if (tempField.mData[2] != null && tempField.mData[2].length() > 0) {
                        mMergeFieldString += mContext.getString(R.string.Com_FieldData_CompanyPhoneticName) + ":" + tempField.mData[2] + "\n";
                    }

                    if (tempField.mData[4] != null && tempField.mData[4].length() > 0) {
                        mMergeFieldString += mContext.getString(R.string.Com_FieldData_Department) + ":" + tempField.mData[4] + "\n";
                    }

                    if (tempField.mData[6] != null && tempField.mData[6].length() > 0) {
                        mMergeFieldString += mContext.getString(R.string.Com_FieldData_JobTitle) + ":" + tempField.mData[6] + "\n";
                    }
                }

                for (int i = mSourceCardModel.mNormalizedFields.get(3).size(); i > 6; i = mSourceCardModel.mNormalizedFields
                        .get(3).size()) {
                    mSourceCardModel.mNormalizedFields.get(3).remove(i - 1);
                }
            }

            // Capped at 6. There is no empty check here: each surplus entry writes its combined
            // address under a subtype label, even when the combined text is empty.
            if (mSourceCardModel.mNormalizedFields.get(4).size() > 6) {

                for (int i = 6; i < mSourceCardModel.mNormalizedFields.get(4).size(); i++) {

                    CardFieldModel tempField = mSourceCardModel.mNormalizedFields.get(4).get(i);
                    String mCombinedAddress = CardModelManager.getCombinedFullAddress(tempField.mData);
                    
                    switch (tempField.mSubtype) {

                    case 301:
                        mMergeFieldString += mContext.getString(R.string.Com_FieldSubType_Work) + ":" + mCombinedAddress + "\n";
                        break;
                    case 302:
                        mMergeFieldString += mContext.getString(R.string.Com_FieldSubType_Home) + ":" + mCombinedAddress + "\n";
                        break;

                    default:
                        mMergeFieldString += mContext.getString(R.string.Com_FieldSubType_Other) + ":" + mCombinedAddress + "\n";
                        break;
                    }

                }

                for (int i = mSourceCardModel.mNormalizedFields.get(4).size(); i > 6; i = mSourceCardModel.mNormalizedFields
                        .get(4).size()) {
                    mSourceCardModel.mNormalizedFields.get(4).remove(i - 1);
                }
            }

            // Capped at 6, with subtype labels; unlisted subtypes get the Other label.
            if (mSourceCardModel.mNormalizedFields.get(5).size() > 6) {

                for (int i = 6; i < mSourceCardModel.mNormalizedFields.get(5).size(); i++) {

                    CardFieldModel tempField = mSourceCardModel.mNormalizedFields.get(5).get(i);

                    if (tempField.mValue != null && tempField.mValue.length() > 0) {

                        switch (tempField.mSubtype) {

                        case 801:
                            mMergeFieldString += mContext.getString(R.string.Com_FieldSubType_Homepage) + ":" + tempField.mValue
                                    + "\n";
                            break;
                        case 802:
                            mMergeFieldString += mContext.getString(R.string.Com_FieldSubType_Work) + ":" + tempField.mValue + "\n";
                            break;
                        case 803:
                            mMergeFieldString += mContext.getString(R.string.Com_FieldSubType_Home) + ":" + tempField.mValue + "\n";
                            break;
                                
                        case 809:
                            mMergeFieldString += mContext.getString(R.string.Com_FieldSubType_Blog) + ":" + tempField.mValue + "\n";
                            break;
                            
                        case 810:
                            mMergeFieldString += mContext.getString(R.string.Com_FieldSubType_Profile) + ":" + tempField.mValue + "\n";
                            break;

                        default:
                            mMergeFieldString += mContext.getString(R.string.Com_FieldSubType_Other) + ":" + tempField.mValue + "\n";
                            break;

                        }
                    }
                }

                for (int i = mSourceCardModel.mNormalizedFields.get(5).size(); i > 6; i = mSourceCardModel.mNormalizedFields
                        .get(5).size()) {
                    mSourceCardModel.mNormalizedFields.get(5).remove(i - 1);
                }
            }

            // Capped at 10, with subtype labels; unlisted subtypes get the Other label.
            if (mSourceCardModel.mNormalizedFields.get(6).size() > 10) {

                for (int i = 10; i < mSourceCardModel.mNormalizedFields.get(6).size(); i++) {

                    CardFieldModel tempField = mSourceCardModel.mNormalizedFields.get(6).get(i);

                    if (tempField.mValue != null && tempField.mValue.length() > 0) {

                        switch (tempField.mSubtype) {

                        case 908:
                            mMergeFieldString += mContext.getString(R.string.Com_FieldSubType_AIM) + ":" + tempField.mValue + "\n";
                            break;
                        case 905:
                            mMergeFieldString += mContext.getString(R.string.Com_FieldSubType_QQ) + ":" + tempField.mValue + "\n";
                            break;
                        case 904:
                            mMergeFieldString += mContext.getString(R.string.Com_FieldSubType_ICQ) + ":" + tempField.mValue + "\n";
                            break;
                        case 911:
                            mMergeFieldString += mContext.getString(R.string.Com_FieldSubType_GaduGadu) + ":" + tempField.mValue + "\n";
                            break;
                        case 907:
                            mMergeFieldString += mContext.getString(R.string.Com_FieldSubType_GoogleTalk) + ":" + tempField.mValue + "\n";
                            break;
                        case 906:
                            mMergeFieldString += mContext.getString(R.string.Com_FieldSubType_Jabber) + ":" + tempField.mValue + "\n";
                            break;
                        case 902:
                            mMergeFieldString += mContext.getString(R.string.Com_FieldSubType_MSN) + ":" + tempField.mValue + "\n";
                            break;
                        case 901:
                            mMergeFieldString += mContext.getString(R.string.Com_FieldSubType_Skype) + ":" + tempField.mValue + "\n";
                            break;
                        case 903:
                            mMergeFieldString += mContext.getString(R.string.Com_FieldSubType_Yahoo) + ":" + tempField.mValue + "\n";
                            break;
                            
                        default:
                            mMergeFieldString += mContext.getString(R.string.Com_FieldSubType_Other) + ":" + tempField.mValue + "\n";
                            break;
                        }
                    }
                }

                for (int i = mSourceCardModel.mNormalizedFields.get(6).size(); i > 10; i = mSourceCardModel.mNormalizedFields
                        .get(6).size()) {
                    mSourceCardModel.mNormalizedFields.get(6).remove(i - 1);
                }
            }

            // Only one entry is kept. Extra values are converted with
            // DateTimeUtil.convertViewerDateToString before they are written.
            if (mSourceCardModel.mNormalizedFields.get(8).size() > 1) {

                for (int i = 1; i < mSourceCardModel.mNormalizedFields.get(8).size(); i++) {

                    CardFieldModel tempField = mSourceCardModel.mNormalizedFields.get(8).get(i);

                    if (tempField.mValue != null && tempField.mValue.length() > 0) {
                        mMergeFieldString += mContext.getString(R.string.Com_FieldSubType_Birthday) + ":"
                                + DateTimeUtil.convertViewerDateToString(tempField.mValue) + "\n";
                    }
                }

                for (int i = mSourceCardModel.mNormalizedFields.get(8).size(); i > 1; i = mSourceCardModel.mNormalizedFields
                        .get(8).size()) {
                    mSourceCardModel.mNormalizedFields.get(8).remove(i - 1);
                }
            }

            // Capped at 4. Subtype 1002 gets the Anniversary label and every other subtype gets
            // Other, with dates converted as in the list above.
            if (mSourceCardModel.mNormalizedFields.get(9).size() > 4) {

                for (int i = 4; i < mSourceCardModel.mNormalizedFields.get(9).size(); i++) {

                    CardFieldModel tempField = mSourceCardModel.mNormalizedFields.get(9).get(i);

                    if (tempField.mValue != null && tempField.mValue.length() > 0) {
                        switch (tempField.mSubtype) {

                        case 1002:
                            mMergeFieldString += mContext.getString(R.string.Com_FieldSubType_Anniversary) + ":"
                                    + DateTimeUtil.convertViewerDateToString(tempField.mValue) + "\n";
                            break;
                        default:
                            mMergeFieldString += mContext.getString(R.string.Com_FieldSubType_Other) + ":"
                                    + DateTimeUtil.convertViewerDateToString(tempField.mValue) + "\n";
                            break;
                        }

                    }
                }

                for (int i = mSourceCardModel.mNormalizedFields.get(9).size(); i > 4; i = mSourceCardModel.mNormalizedFields
                        .get(9).size()) {
                    mSourceCardModel.mNormalizedFields.get(9).remove(i - 1);
                }
            }

            // Only one entry is kept; the rest become labeled lines.
            if (mSourceCardModel.mNormalizedFields.get(10).size() > 1) {

                for (int i = 1; i < mSourceCardModel.mNormalizedFields.get(10).size(); i++) {

                    CardFieldModel tempField = mSourceCardModel.mNormalizedFields.get(10).get(i);

                    if (tempField.mValue != null && tempField.mValue.length() > 0) {
                        mMergeFieldString += mContext.getString(R.string.Com_FieldType_Nickname) + ":" + tempField.mValue + "\n";
                    }
                }

                for (int i = mSourceCardModel.mNormalizedFields.get(10).size(); i > 1; i = mSourceCardModel.mNormalizedFields.get(10).size()) {
                    mSourceCardModel.mNormalizedFields.get(10).remove(i - 1);
                }
            }

            // Only one entry is kept; the rest become labeled lines.
            if (mSourceCardModel.mNormalizedFields.get(11).size() > 1) {

                for (int i = 1; i < mSourceCardModel.mNormalizedFields.get(11).size(); i++) {

                    CardFieldModel tempField = mSourceCardModel.mNormalizedFields.get(11).get(i);

                    if (tempField.mValue != null && tempField.mValue.length() > 0) {
                        mMergeFieldString += mContext.getString(R.string.Com_FieldType_CompanyRegistrationNumber) + ":"
                                + tempField.mValue + "\n";
                    }
                }

                for (int i = mSourceCardModel.mNormalizedFields.get(11).size(); i > 1; i = mSourceCardModel.mNormalizedFields
                        .get(11).size()) {
                    mSourceCardModel.mNormalizedFields.get(11).remove(i - 1);
                }
            }

            // Capped at 100. The label of each surplus line is the field's own mData[0], not a
            // resource string.
            if (mSourceCardModel.mNormalizedFields.get(13).size() > 100) {

                for (int i = 100; i < mSourceCardModel.mNormalizedFields.get(13).size(); i++) {

                    CardFieldModel tempField = mSourceCardModel.mNormalizedFields.get(13).get(i);

                    if (tempField.mValue != null && tempField.mValue.length() > 0) {
                        mMergeFieldString += tempField.mData[0] + ":" + tempField.mValue + "\n";
                    }
                }

                for (int i = mSourceCardModel.mNormalizedFields.get(13).size(); i > 100; i = mSourceCardModel.mNormalizedFields
                        .get(13).size()) {
                    mSourceCardModel.mNormalizedFields.get(13).remove(i - 1);
                }
            }

            // Only the first note is kept. This runs after every other cap, so surplus notes join
            // the same collected text that is appended to that first note below.
            if (mSourceCardModel.mNormalizedFields.get(12).size() > 1) {

                for (int i = 1; i < mSourceCardModel.mNormalizedFields.get(12).size(); i++) {

                    CardFieldModel tempField = mSourceCardModel.mNormalizedFields.get(12).get(i);

                    if (tempField.mValue != null && tempField.mValue.length() > 0) {
                        mMergeFieldString += mContext.getString(R.string.Com_FieldType_Note) + ":" + tempField.mValue + "\n";
                    }
                }

                for (int i = mSourceCardModel.mNormalizedFields.get(12).size(); i > 1; i = mSourceCardModel.mNormalizedFields
                        .get(12).size()) {
                    mSourceCardModel.mNormalizedFields.get(12).remove(i - 1);
                }
            }

            // Runs only when something was cut. A header formatted with DateTimeUtil.getNoteDate()
            // goes first. Example: two surplus phone entries give the header, a newline, then two
            // label:value lines.
            if (mMergeFieldString != null && mMergeFieldString.length() > 0) {
                
                mMergeFieldString = String.format(mContext.getString(R.string.Tip_find_duplicate_merge_title), 
                                                            DateTimeUtil.getNoteDate()) + "\n" + mMergeFieldString;
                
                // The collected text is appended after a newline to the kept note. When there is
                // no note, a new field is created instead.
                if (mSourceCardModel.mNormalizedFields.get(12).size() > 0) {

                    CardFieldModel tempField = mSourceCardModel.mNormalizedFields.get(12).get(0);
                    tempField.mValue += "\n" + mMergeFieldString;
                } else {

                    CardFieldModel tempField = new CardFieldModel();

                    tempField.mCardID = mSourceCardModel.mID;
                    // The new field's ID is one past the highest stored field ID. It goes into
                    // list 12 with type 11, order 0 and the main flag set.
                    tempField.mID = Card.getMaxFieldID() + 1;
                    tempField.mSource = 0;
                    tempField.mType = 11;
                    tempField.mOrder = 0;
                    tempField.mIsMain = true;
                    tempField.mValue = mMergeFieldString;

                    mSourceCardModel.mNormalizedFields.get(12).add(tempField);
                }
            }

            // The display name and section titles are rebuilt from the first name entry, because
            // merging and capping may have changed which entry is first.
            if (mSourceCardModel.mNormalizedFields.get(0).size() > 0) {

                mSourceCardModel.mFirstName = mSourceCardModel.mNormalizedFields.get(0).get(0).mData[1];
                mSourceCardModel.mLastName = mSourceCardModel.mNormalizedFields.get(0).get(0).mData[3];
                mSourceCardModel.mDisplayName = CardModelManager.getCombinedFullName(mContext, mSourceCardModel.mFirstName,
                        mSourceCardModel.mNormalizedFields.get(0).get(0).mData[2], mSourceCardModel.mLastName);

                if (mSourceCardModel.mFirstName != null && mSourceCardModel.mFirstName.length() > 0) {

                    CardFieldModel tempField = mSourceCardModel.mNormalizedFields.get(0).get(0);

                    // Character.MAX_VALUE is passed when the entry has no phonetic text. Otherwise
                    // the first phonetic character is passed to WCXF.doPhoneticSection.
                    char mPhoneticCharacter = Character.MAX_VALUE;

                    if (tempField.mData[5] != null && tempField.mData[5].length() > 0) {
                        mPhoneticCharacter = tempField.mData[5].charAt(0);
                    }

                    mSourceCardModel.mFirstNameSectionTitle = WCXF.doPhoneticSection(mContext, mSourceCardModel.mFirstName.toCharArray(),
                            mPhoneticCharacter);
                }

                if (mSourceCardModel.mLastName != null && mSourceCardModel.mLastName.length() > 0) {

                    CardFieldModel tempField = mSourceCardModel.mNormalizedFields.get(0).get(0);

                    char mPhoneticCharacter = Character.MAX_VALUE;

                    if (tempField.mData[7] != null && tempField.mData[7].length() > 0) {
                        mPhoneticCharacter = tempField.mData[7].charAt(0);
                    }

                    mSourceCardModel.mLastNameSectionTitle = WCXF.doPhoneticSection(mContext, mSourceCardModel.mLastName.toCharArray(),
                            mPhoneticCharacter);
                }
            }

            // The first company entry's mData[1] becomes the display company. Its section title
            // uses the trimmed company text and the first character of mData[2].
            if (mSourceCardModel.mNormalizedFields.get(3).size() > 0) {
                mSourceCardModel.mDisplayCompany = mSourceCardModel.mNormalizedFields.get(3).get(0).mData[1];

                if (mSourceCardModel.mDisplayCompany != null && mSourceCardModel.mDisplayCompany.length() > 0) {

                    CardFieldModel tempField = mSourceCardModel.mNormalizedFields.get(3).get(0);

                    char mPhoneticCharacter = Character.MAX_VALUE;

                    if (tempField.mData[2] != null && tempField.mData[2].length() > 0) {
                        mPhoneticCharacter = tempField.mData[2].charAt(0);
                    }

                    mSourceCardModel.mCompanySectionTitle = WCXF.doPhoneticSection(mContext,
                            CardModelManager.getTrimCompany(mSourceCardModel.mDisplayCompany).toCharArray(), mPhoneticCharacter);
                }
            }

            // The display address comes from the first address entry. mDisplayGPS and mReserved1
            // are set to "0", and mReserved2 is set to that entry's mData[5].
            if (mSourceCardModel.mNormalizedFields.get(4).size() > 0) {

                CardFieldModel tempField = mSourceCardModel.mNormalizedFields.get(4).get(0);

                mSourceCardModel.mDisplayAddress = CardModelManager.getMapSearchableAddress(tempField.mData);

                mSourceCardModel.mDisplayGPS = String.valueOf(0);
                mSourceCardModel.mReserved1 = String.valueOf(0);
                mSourceCardModel.mReserved2 = tempField.mData[5];
            }

            // A fresh modified time. loadCardViewerIfExist reloads its viewer whenever this
            // differs from the time last shown.
            mSourceCardModel.mModifiedTime = DateTimeUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss.SSS");
            
            SQLiteDatabase mDatabase = Card.openDatabase(mContext);

            // The card update and its sync record are committed together through mDatabase. The
            // merged-away cards are deleted only after both of these succeed.
            mDatabase.beginTransaction();

            try {
                Card.updateCompletedCard(mContext, mSourceCardModel);
                Sync.updateContact(mSourceCardModel.mID, mSourceCardModel.mModifiedTime, isProfileImageChanged, isChangeCardImage[0],
                        isChangeCardImage[1]);

                for (String mDeletedCardID : mDeletedCardIDs) {
                    Card.deleteCompletedCard(mDeletedCardID);
                    Sync.deleteContact(mDeletedCardID);
                }

                // If any call throws, this line is skipped, so endTransaction ends the
                // transaction without marking it successful and the exception is only printed.
                mDatabase.setTransactionSuccessful();
            } catch (Exception mException) {
                // A failure is only printed. doMergeCards still returns normally, and
                // HandleActionTask goes on to the next group.
                mException.printStackTrace();
            } finally {
                mDatabase.endTransaction();
            }
        }

        // Clears the local list of loaded models once the save has been attempted.
        mCardList.clear();
    }

    /**
     * Confirms the current tab's action. The message and the positive button follow mDialogMode,
     * while the positive button starts HandleActionTask with the static mMode as read at click
     * time. Cancel only dismisses the dialog. The back key dismisses it and finishes the screen
     * with RESULT_CANCELED, and the menu and search keys are swallowed.
     */
    private void showConfirmDialog(final int mDialogMode) {

        DialogInterface.OnClickListener mDeleteCardsListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

                new HandleActionTask().execute(mMode);
            }

        };

        AlertDialog.Builder mDeleteCardsDialog = null;

        String title = getResources().getString(R.string.Tip_find_duplicate_delete_message);
        int pos_btn = R.string.Com_find_duplicate_done_delete;

        if (mDialogMode == MODE_MERGE) {
            title = getResources().getString(R.string.Tip_find_duplicate_merge_message);
            pos_btn = R.string.Com_find_duplicate_done_merge;
        }

        mDeleteCardsDialog = new AlertDialog.Builder(this).setMessage(title).setPositiveButton(
                pos_btn, mDeleteCardsListener).setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        mDeleteCardsDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    DuplicatedContactsActivity.this.setResult(Activity.RESULT_CANCELED);
                    DuplicatedContactsActivity.this.finish();
                    return true; // pretend we've processed it
                } else if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                }
                return false; // pass on to be processed as normal
            }
        });

        mDeleteCardsDialog.create().show();
    }

    /**
     * Runs the confirmed delete or merge off the main thread, behind a progress dialog that cannot
     * be canceled and keeps the screen on. The finish signal goes separately to mActionHandler.
     */
    private class HandleActionTask extends AsyncTask<Integer, Void, Integer> {

        private ProgressDialog mActionProgressDialog;

        @Override
        protected void onPreExecute() {

            mActionProgressDialog = new ProgressDialog(DuplicatedContactsActivity.this);
            mActionProgressDialog.setMessage(getString(R.string.Tip_find_duplicate_message_action_wait));
            mActionProgressDialog.setIndeterminate(true);
            mActionProgressDialog.setCancelable(false);
            mActionProgressDialog.show();
            mActionProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        @Override
        protected Integer doInBackground(Integer... params) {

            // Only params[0], the mode, is used. The returned value is not read in onPostExecute.
            handleDialog(params[0]);

            return 0;
        }

        @Override
        protected void onPostExecute(Integer mResult) {

            super.onPostExecute(mResult);

            try {
                // Dismisses only while the dialog is still showing and the activity is not
                // finishing. Any exception from the dialog window is printed and ignored.
                if (mActionProgressDialog != null && mActionProgressDialog.isShowing() && !DuplicatedContactsActivity.this.isFinishing()) {
                    mActionProgressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    mActionProgressDialog.dismiss();
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        /**
         * Runs on the background thread. For delete, each checked entry's card record, sync record
         * and images are removed card by card, with no transaction. For merge, each group is
         * merged on its own through doMergeCards. Both paths post ACTION_DUPLICATED_FINISH, even
         * when the adapter returned no items.
         */
        private void handleDialog(final int mDialogMode) {

            if (mDialogMode == MODE_DELETE) {

                ArrayList<DeleteContactsAdapter.Item> mDeleteItems = mDeleteCardAdapter.getItems();

                if (mDeleteItems != null) {

                    ArrayList<String> mDeleteCards = new ArrayList<String>();

                    for (DeleteContactsAdapter.Item iterator : mDeleteItems) {

                        // Only view type 0 rows are entries carrying a card ID and a check state;
                        // other rows are skipped.
                        if (iterator.mViewType == 0) {

                            DeleteContactsAdapter.EntryItem mEntryItem = (DeleteContactsAdapter.EntryItem) iterator;

                            if (mEntryItem.mIsChecked) {

                                String mCardID = mEntryItem.mCardID;
                                mDeleteCards.add(mCardID);

                                // Record deleted contact.
                                Card.deleteCompletedCard(mCardID);
                                Sync.deleteContact(mCardID);

                                ImageManager.deleteCardAllImage(mCardID);
                            }
                        } else {
                            continue;
                        }
                    }

                    // The update broadcast is limited to this app's package by setPackage, with
                    // the category-update extra set to true.
                    Intent mUpdateIntent = new Intent();
                    mUpdateIntent.setPackage(getPackageName());
                    mUpdateIntent.setAction("com.zenvetia.wct.update");
                    mUpdateIntent.putExtra("com.zenvetia.wct.update_category", true);
                    DuplicatedContactsActivity.this.sendBroadcast(mUpdateIntent);
                }

                mActionHandler.sendEmptyMessage(ACTION_DUPLICATED_FINISH);
            }
            // Merge
            else {

                ArrayList<MergeContactsAdapter.Item> mMergeItems = mMergeCardAdapter.getItems();

                if (mMergeItems != null) {

                    ArrayList<String> mMergeCardIDs = new ArrayList<String>();
                    ArrayList<CardModel> mMergeCards = new ArrayList<CardModel>();

                    LogUtil.writeToLogFileForSync(DuplicatedContactsActivity.this, "doMergeCards Start");

                    // Checked cards are collected group by group, matching IDs while ignoring
                    // case. Example: a group A, B, C with A and C checked calls doMergeCards with
                    // [A, C]. A group with one checked card still rewrites that card, and a group
                    // with none changes nothing.
                    for (ArrayList<CardModel> mSimpleCardList : mDuplicatedContacts) {

                        mMergeCardIDs.clear();

                        for (CardModel mCardModel : mSimpleCardList) {

                            for (MergeContactsAdapter.Item iterator : mMergeItems) {

                                if (iterator.mViewType == 0) {

                                    MergeContactsAdapter.EntryItem mEntryItem = (MergeContactsAdapter.EntryItem) iterator;

                                    if (mEntryItem.mIsChecked) {

                                        String mCardID = mEntryItem.mCardID;

                                        if (mCardModel.mID.equalsIgnoreCase(mCardID)) {
                                            mMergeCardIDs.add(mCardModel.mID);
                                            mMergeCards.add(mCardModel);
                                            break;
                                        }
                                    }
                                } else {
                                    continue;
                                }
                            }
                        }

                        doMergeCards(DuplicatedContactsActivity.this, mMergeCardIDs, MODE_MERGE_DUPLICATED_CONTACT);
                    }

                    LogUtil.writeToLogFileForSync(DuplicatedContactsActivity.this, "doMergeCards End");

                    Intent mUpdateIntent = new Intent();
                    mUpdateIntent.setPackage(getPackageName());
                    mUpdateIntent.setAction("com.zenvetia.wct.update");
                    mUpdateIntent.putExtra("com.zenvetia.wct.update_category", true);
                    DuplicatedContactsActivity.this.sendBroadcast(mUpdateIntent);
                }

                mActionHandler.sendEmptyMessage(ACTION_DUPLICATED_FINISH);
            }
        }
    }

    /**
     * An alert that cannot be canceled. Tag "not_selected" shows the nothing-selected message, and
     * OK leaves the screen open. Any other tag shows a not-found message chosen by
     * mDuplicatedMode, and OK finishes the activity. OK sets RESULT_OK in both cases, and the
     * back, menu and search keys are swallowed.
     */
    public static class WarningFragment extends DialogFragment {

        /**
         * Public no-argument constructor, which the platform needs when it recreates the fragment.
         */
        public WarningFragment() {
        };

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            setCancelable(false);

            int mMessageResID = R.string.Tip_find_duplicate_message_not_found_duplicate_contact;

            if (mDuplicatedMode != MODE_DUPLICATED_CONTACT) {
                mMessageResID = R.string.Tip_find_duplicate_message_not_found_duplicate_name_contact;
            }

            if (getTag() != null && getTag().equalsIgnoreCase("not_selected")) {
                mMessageResID = R.string.Tip_find_duplicate_message_not_selected_duplicate_contact;
            }

            return new AlertDialog.Builder(getActivity()).setCancelable(false).setMessage(mMessageResID).setPositiveButton(
                    R.string.Com_Button_OK, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                            getActivity().setResult(Activity.RESULT_OK);

                            if (getTag() != null && (!getTag().equalsIgnoreCase("not_selected"))) {
                                getActivity().finish();
                            }
                        }
                    }).setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SEARCH) {
                        return true;
                    }
                    return false; // pass on to be processed as normal
                }
            }).create();
        }
    }



    /**
     * Searches for cards with duplicate names. The constructor shows the progress dialog, so the
     * task must be built on the main thread. doInBackground queries and sorts the groups and
     * builds the adapter rows. onPostExecute installs the rows, dismisses the dialog and tells the
     * handler whether any group was found.
     */
    private class FindDuplicatedNameTask extends AsyncTask<Void, Void, Void> {

        private Context mContext;
        private Handler mHandler;
        private boolean mHasDuplicatedContact = false;
        private List<DeleteContactsAdapter.Item> mDeleteItems = null;
        private List<MergeContactsAdapter.Item> mMergeItems = null;
        private ProgressDialog mProgressDialog = null;

        private FindDuplicatedNameTask(Context context, Handler handler) {

            mContext = context;
            mHandler = handler;

            mProgressDialog = new ProgressDialog(DuplicatedContactsActivity.this);
            mProgressDialog.setMessage(getString(R.string.Tip_find_duplicate_message_wait));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            LogUtil.writeToLogFileForSync(mContext, "FindDuplicatedTask Start");

            // Assigns the query result to the shared static field from the background thread. The
            // adapters show the new rows only after putItems in onPostExecute.
            mDuplicatedContacts = Card.queryDuplicatedNameCardList(mContext);

            LogUtil.writeToLogFileForSync(mContext, "FindDuplicatedTask End");

            if (mDuplicatedContacts.size() > 0) {

                mHasDuplicatedContact = true;

                // Sort
                for (ArrayList<CardModel> mSimpleCardList : mDuplicatedContacts) {
                    // Cards inside each group are ordered with DateComparator, the comparator
                    // doMergeCards also uses to choose the kept card. The groups themselves are
                    // ordered with NameComparator.
                    Collections.sort(mSimpleCardList, new DateComparator());
                }

                // Sort
                Collections.sort(mDuplicatedContacts, new NameComparator());

                // Rows are built off the main thread here but installed only in onPostExecute.
                mDeleteItems = mDeleteCardAdapter.sortItems(mDuplicatedContacts);
                mMergeItems = mMergeCardAdapter.sortItems(mDuplicatedContacts);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // With no groups the adapters are left as they were, and the handler shows the warning
            // instead.
            if (mHasDuplicatedContact) {

                mDeleteCardAdapter.putItems(mDeleteItems);
                mDeleteCardAdapter.notifyDataSetChanged();

                mMergeCardAdapter.putItems(mMergeItems);
                mMergeCardAdapter.notifyDataSetChanged();
            }

            try {
                if (mProgressDialog != null && mProgressDialog.isShowing() && !DuplicatedContactsActivity.this.isFinishing()) {
                    mProgressDialog.dismiss();
                }
            } catch (Exception e) {

                e.printStackTrace();
            }

            // The message carries mHasDuplicatedContact boxed as a Boolean in obj, which mHandler
            // casts back.
            if (mHandler != null) {

                Message mMessage = new Message();
                mMessage.what = FIND_DUPLICATED_FINISH;
                mMessage.obj = mHasDuplicatedContact;
                mHandler.sendMessage(mMessage);
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Same flow as FindDuplicatedNameTask but uses Card.queryDuplicatedCardList. Its progress
     * dialog also keeps the screen on until onPostExecute clears the flag.
     */
    private class FindDuplicatedTask extends AsyncTask<Void, Void, Void> {

        private Context mContext;
        private Handler mHandler;
        private boolean mHasDuplicatedContact = false;
        private List<DeleteContactsAdapter.Item> mDeleteItems = null;
        private List<MergeContactsAdapter.Item> mMergeItems = null;
        private ProgressDialog mProgressDialog = null;

        private FindDuplicatedTask(Context context, Handler handler) {

            mContext = context;
            mHandler = handler;

            mProgressDialog = new ProgressDialog(DuplicatedContactsActivity.this);
            mProgressDialog.setMessage(getString(R.string.Tip_find_duplicate_message_wait));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
            mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        @Override
        protected Void doInBackground(Void... params) {

            LogUtil.writeToLogFileForSync(mContext, "FindDuplicatedTask Start");

            mDuplicatedContacts = Card.queryDuplicatedCardList(mContext);

            LogUtil.writeToLogFileForSync(mContext, "FindDuplicatedTask End");

            if (mDuplicatedContacts.size() > 0) {

                mHasDuplicatedContact = true;

                // Sort
                for (ArrayList<CardModel> mSimpleCardList : mDuplicatedContacts) {
                    Collections.sort(mSimpleCardList, new DateComparator());
                }

                // Sort
                Collections.sort(mDuplicatedContacts, new NameComparator());

                mDeleteItems = mDeleteCardAdapter.sortItems(mDuplicatedContacts);
                mMergeItems = mMergeCardAdapter.sortItems(mDuplicatedContacts);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (mHasDuplicatedContact) {

                mDeleteCardAdapter.putItems(mDeleteItems);
                mDeleteCardAdapter.notifyDataSetChanged();

                mMergeCardAdapter.putItems(mMergeItems);
                mMergeCardAdapter.notifyDataSetChanged();
            }

            try {
                if (mProgressDialog != null && mProgressDialog.isShowing() && !DuplicatedContactsActivity.this.isFinishing()) {
                    mProgressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    mProgressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (mHandler != null) {

                Message msg = new Message();
                msg.what = FIND_DUPLICATED_FINISH;
                msg.obj = mHasDuplicatedContact;
                mHandler.sendMessage(msg);
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Shows the selected card in the embedded viewer and returns true when the layout has one.
     * Otherwise it returns false, and the tap handlers start CardViewerActivity. The fragment is
     * created on first use. Later calls reload it only when the selected ID or modified time
     * differs from the last shown, so a second tap on the same unchanged card does no reload.
     */
    private boolean loadCardViewerIfExist() {

        if (mIsCardViewerLayoutExist) {

            // Stays an empty model when there are no groups or no group holds
            // mSelectedGroupCardID.
            CardModel mSelectedCardModel = new CardModel();
            
            if (mDuplicatedContacts != null && mDuplicatedContacts.size() > 0 && mDuplicatedContacts.get(0) != null 
                    && mDuplicatedContacts.get(0).size() > 0) {
                
                // With no valid selection yet, the first card of the first group is chosen and the
                // last-shown values are forgotten, which forces a reload.
                if (!StringUtil.isValid(mSelectedGroupCardID)) {
                    mSelectedGroupCardID = mDuplicatedContacts.get(0).get(0).mID;
                    mLastSelectedGroupCardID = null;
                    mLastSelectedGroupCardModifiedTime = null;
                }

                for (ArrayList<CardModel> mSimpleCardList : mDuplicatedContacts) {
                    for (CardModel cardModel : mSimpleCardList) {
                        // IDs are compared exactly here, unlike the ignore-case match in
                        // handleDialog.
                        if (cardModel.mID.equals(mSelectedGroupCardID)) {
                            mSelectedCardModel = cardModel;
                            break;
                        }                        
                    }
                }
            } else {
                
                mLastSelectedGroupCardID = null;
                mLastSelectedGroupCardModifiedTime = null;
            }

            if (mCardViewerPagerFragment == null) {

                // CardViewerActivity's static list is filled with only the selected card, and its
                // position is reset before the fragment is created with index 0.
                CardViewerActivity.mCustomSimpleCardList.clear();
                CardViewerActivity.mCustomSimpleCardList.add(mSelectedCardModel);
                CardViewerActivity.mPagerPosition = 0;

                mCardViewerPagerFragment = CardViewerPagerFragment.newInstance(0);
                getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_CardViewerFragment, mCardViewerPagerFragment)
                        .commit();
            } else if (!StringUtil.isValid(mLastSelectedGroupCardID) || (!mLastSelectedGroupCardID.equals(mSelectedCardModel.mID))
                    || (!StringUtil.isValid(mLastSelectedGroupCardModifiedTime))
                    || (!mLastSelectedGroupCardModifiedTime.equals(mSelectedCardModel.mModifiedTime))) {

                // Reloads when nothing was shown before, or when the selected card's ID or
                // modified time changed. A null last value counts as a change.
                CardViewerActivity.mCustomSimpleCardList.clear();
                CardViewerActivity.mCustomSimpleCardList.add(mSelectedCardModel);
                CardViewerActivity.mPagerPosition = 0;

                mCardViewerPagerFragment.loadSimpleCardListTask(true);
            }
            
            // Stored after every call, including the first creation, so the next call has values
            // to compare.
            mLastSelectedGroupCardID = mSelectedCardModel.mID;
            mLastSelectedGroupCardModifiedTime = mSelectedCardModel.mModifiedTime;

            return true;
        }

        return false;
    }

    /**
     * Attaches the pager and tabs in two layout stages. The first listener waits until the pager
     * has a non-zero size, then sets the adapter, the page listener and the second listener. The
     * second waits for the tab layout's size, then styles and links the tabs, detects the viewer
     * frame and loads the viewer. Each call replaces both listener fields.
     */
    private void loadViewerPagerAndSlidingTab() {

        mMainViewPager = (ViewPager) findViewById(R.id.viewPager_Main);
        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.slidingTab_Main);

        mGlobalLayoutListener1 = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                // Layout passes before the pager has a size are ignored. The listener removes
                // itself on the first sized pass, so setup runs once per call.
                if (mMainViewPager.getHeight() > 0 && mMainViewPager.getWidth() > 0) {

                    mMainViewPager.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener1);

                    mMainViewPager.setAdapter(mMainFragmentPagerAdapter);
                    mMainViewPager.setCurrentItem(0);

                    mMainViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                        @Override
                        public void onPageScrollStateChanged(int state) {

                        }

                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                            // Page 0 is the merge tab and page 1 the delete tab. The done icon
                            // changes together with mMode.
                            switch (position) {

                            case 1:
                                mMode = MODE_DELETE;
                                mDoneImageView.setBackgroundResource(R.drawable.actionbar_delete_contact);
                                break;
                            case 0:
                                mMode = MODE_MERGE;
                                mDoneImageView.setBackgroundResource(R.drawable.selector_toolbar_button_done);
                                break;
                            }
                        }

                        @Override
                        public void onPageSelected(int position) {

                        }
                    });

                    mGlobalLayoutListener2 = new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {

                            if (mSlidingTabLayout.getHeight() > 0 && mSlidingTabLayout.getWidth() > 0) {

                                // Removed on the first sized pass, so the tabs are set up and the
                                // viewer is loaded once per layout cycle.
                                mSlidingTabLayout.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener2);

                                mSlidingTabLayout.setCustomTabView(R.layout.item_duplicate_tab, R.id.textView_Tab);
                                mSlidingTabLayout.setViewPager(mMainViewPager);
                                mSlidingTabLayout.setDividerColors(getResources().getColor(R.color.transparent));
                                mSlidingTabLayout.setSelectedIndicatorColors(
                                        getResources().getColor(R.color.background_slidingtab_selectedindicator));
                                mSlidingTabLayout.setBackgroundColor(
                                        getResources().getColor(R.color.background_toolbar));

                                final FrameLayout mCardViewerFrameLayout = (FrameLayout) findViewById(R.id.frameLayout_CardViewerFragment);
                                // Whether the inflated layout contains the viewer frame decides if
                                // taps load the embedded viewer or start CardViewerActivity.
                                mIsCardViewerLayoutExist = (mCardViewerFrameLayout != null);

                                loadCardViewerIfExist();
                            }
                        }
                    };

                    mSlidingTabLayout.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener2);
                }
            }
        };

        mMainViewPager.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener1);
    }

}
