/*
 * Runs the home screen and holds, in static fields, the state shared by the card lists, the
 * drawers, SyncService and other screens. onCreate opens the database, builds the shared adapters
 * before the fragments that read them, loads the lists and then binds the sync and
 * batch-recognition services. Reloads are requested by the update broadcast, by sync messages, by
 * category choices and by returning screens; each one goes through reloadCardHolders, which
 * queries off the main thread and swaps in whole new lists. Three monitors let other threads wait
 * for a stopped sync, for a stopped batch run or for a finished reload. restartApp and logoutApp
 * reset this shared state through closeHome before the login screen opens.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.zenvetia.bcr.worldcard.aidl.IRecognize;
import com.zenvetia.bcr.worldcard.defs.AppDefs;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.CardHolderAdapter;
import com.zenvetia.bcr.worldcard.interfaces.favorites.FavoritesAdapter;
import com.zenvetia.bcr.worldcard.interfaces.favorites.FavoritesFragment;
import com.zenvetia.bcr.worldcard.interfaces.main.LeftDrawerAdapter;
import com.zenvetia.bcr.worldcard.interfaces.main.LeftDrawerFragment;
import com.zenvetia.bcr.worldcard.interfaces.main.MainFragmentPagerAdapter;
import com.zenvetia.bcr.worldcard.interfaces.main.RightDrawerAdapter;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.UncaughtExceptionManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.Category;
import com.zenvetia.bcr.worldcard.managers.database.DatabaseBase;
import com.zenvetia.bcr.worldcard.managers.database.ToggledCategory;
import com.zenvetia.bcr.worldcard.models.batch.BatchModel;
import com.zenvetia.bcr.worldcard.models.batch.ModelInfo;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.category.CategoryNode;
import com.zenvetia.bcr.worldcard.services.BatchRecognizeService;
import com.zenvetia.bcr.worldcard.services.NotificationService;
import com.zenvetia.bcr.worldcard.services.SyncService;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.LogCollector;
import com.zenvetia.bcr.worldcard.utilities.LogUtil;
import com.zenvetia.bcr.worldcard.utilities.ParserUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.emailsignaturecomponent.ESDefine;
import com.zenvetia.fileexplorer.FEResult;
import com.zenvetia.nearbycontacts.NearbyContactsActivity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The home screen: the card holder and favourites pages, the category drawer on the left and the
 * menu drawer on the right. Its static fields are the state the card list, the drawers and the
 * services share.
 */
public class MainActivity extends FragmentActivity {

    /**
     * Set by the service connections and reset to null on disconnect and in onDestroy, so every
     * caller has to check for null.
     */
    public static SyncService mSyncService = null;
    public static IRecognize mRecognizeService = null;

    // Monitors: mSignal is notified when a stopped sync has ended, mBatchSignal when batch
    // recognition has stopped, mLoadingSignal when a reload of the card lists has finished.
    public static final Object mSignal = new Object();
    public static final Object mBatchSignal = new Object();
    public static final Object mLoadingSignal = new Object();

    /**
     * An empty string means no category is chosen yet; reloadCategoriesAdapter turns that into
     * All, and closeHome resets it to empty.
     */
    public static String mGroupID = "";
    /**
     * The shared adapters are created in onCreate and set to null by closeHome; reloadCardHolders
     * skips any list whose adapter is null.
     */
    public static CardHolderAdapter mGroupCardAdapter = null;
    public static int mSelectedIndexLetterPosition = 0;
    public static String mFinalLetter = "";
    /**
     * Cleared when that card is deleted or another category is chosen.
     */
    public static String mSelectedGroupCardID = null;
    public static String mSelectedFavoriteCardID = null;
    /**
     * Lists are replaced as a whole by reloadCardHolders and never edited in place, so a reader
     * that holds the old list keeps a consistent snapshot.
     */
    public static CopyOnWriteArrayList<CardModel> mFavoritesList = new CopyOnWriteArrayList<>();
    public static CopyOnWriteArrayList<CardModel> mUnverifiedCardList = new CopyOnWriteArrayList<>();
    public static FavoritesAdapter mFavoritesAdapter = null;
    public static LeftDrawerAdapter mLeftDrawerAdapter = null;
    public static RightDrawerAdapter mRightDrawerAdapter = null;
    public static boolean mIsIndexBarReload = false;
    /**
     * True while startActivityAfterStopSyncing is stopping a sync that was running; false when no
     * sync had to be stopped.
     */
    public static boolean mIsForcedStopSync = false;
    public static boolean mIsCardViewerLayoutExist = false;
    /**
     * Set at the start of reloadCardHolders and cleared just before mLoadingSignal is notified.
     */
    public static boolean mIsReloading = false;
    public static Message mLastSyncMessage = null;
    /**
     * Static so that other screens can post to it; it is null once the home screen is destroyed.
     */
    public static Handler mFragmentHandler = null;

    /**
     * The home screen created most recently. onDestroy clears it only while it still points to
     * itself, so a late-destroyed older screen cannot erase a newer one.
     */
    private static MainActivity mInstance = null;

    public DrawerLayout mDrawer;
    public FrameLayout mLeftFrame;
    public FrameLayout mRightFrame;
    public MainFragmentPagerAdapter mMainFragmentPagerAdapter;
    /**
     * Replaced on each reload. Card clicks look their card up here by ID, and the viewer and the
     * selection screen receive copies of it.
     */
    public CopyOnWriteArrayList<CardModel> mGroupCardList = new CopyOnWriteArrayList<>();
    public boolean mIsShowingTips = false;

    private ViewPager mViewPager;
    private LinearLayout mTabs;
    private TextView mTextViewTitle;
    private TextView mTextViewNoticeCount;
    private ProgressDialog mStopSyncProgressDialog;
    /**
     * Prevents a second bind and an unbind without a bind; unbindService throws
     * IllegalArgumentException for a connection that is not bound.
     */
    private boolean mIsSyncServiceBound = false;
    private boolean mIsRecognizeServiceBound = false;

    /**
     * Gets the sync progress: a finished sync wakes the threads waiting on mSignal and reloads the
     * lists and the categories.
     */
    public Handler mSyncHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Message code 2 or any negative code counts as the end of a sync; any other code goes
            // only to the base handler.
            if (msg.what == 2 || msg.what < 0) {
                synchronized (mSignal) {
                    // Wakes the thread in startActivityAfterStopSyncing that waits for the stopped
                    // sync to end.
                    mSignal.notifyAll();
                }
                reloadCategoriesAdapter(MainActivity.this);
                reloadCardHolders(true, false, true, true);
            }
            super.handleMessage(msg);
        }
    };

    private final ServiceConnection mSyncConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A binder of any other kind is ignored, and mSyncService stays as it was.
            if (!(service instanceof SyncService.MyIBinder)) {
                return;
            }
            // Order matters here: the service gets this activity and the handler for its progress
            // messages before periodic syncing is switched on.
            mSyncService = (SyncService) ((SyncService.MyIBinder) service).getService();
            mSyncService.setActivity(MainActivity.this);
            SyncService.setMainRefresher(mSyncHandler);
            mSyncService.setAutoSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mSyncService = null;
        }
    };

    private final ServiceConnection mRecognizeConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Once the service is connected, any cards still queued for recognition are started.
            mRecognizeService = IRecognize.Stub.asInterface(service);
            startBatchRecognize();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mRecognizeService = null;
        }
    };

    /**
     * Receives com.zenvetia.wct.update from the editors, importers, settings and services.
     */
    private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            // Each extra is checked on its own, so one broadcast can trigger several of these
            // actions.
            if (intent.hasExtra(AppDefs.INTENT_BATCH_RECOGNIZE)) {
                startBatchRecognize();
            }
            if (intent.hasExtra(AppDefs.INTENT_UPDATE_CATEGORY) || intent.hasExtra(AppDefs.INTENT_UPDATE_ALL_NOW)
                    || intent.hasExtra(AppDefs.INTENT_IMPORT_DATA) || intent.hasExtra(AppDefs.INTENT_UPDATE_SETTING)) {
                reloadCategoriesAdapter(MainActivity.this);
            }
            // Forgets the selected card once it has been deleted. filterNull turns a missing card
            // ID into a string, which never equals a null selection.
            if (intent.hasExtra(AppDefs.INTENT_UPDATE_CARD_DELETED) && intent.hasExtra(AppDefs.INTENT_UPDATE_CARD)
                    && StringUtil.filterNull(intent.getStringExtra(AppDefs.INTENT_UPDATE_CARD)).equals(mSelectedGroupCardID)) {
                mSelectedGroupCardID = null;
            }
            if (intent.hasExtra(AppDefs.INTENT_UPDATE_CARD_MODIFIED) || intent.hasExtra(AppDefs.INTENT_UPDATE_CARD_DELETED)
                    || intent.hasExtra(AppDefs.INTENT_UPDATE_CATEGORY) || intent.hasExtra(AppDefs.INTENT_UPDATE_SETTING)
                    || intent.hasExtra(AppDefs.INTENT_UPDATE_ALL_NOW) || intent.hasExtra(AppDefs.INTENT_IMPORT_DATA)
                    || intent.hasExtra(AppDefs.INTENT_UPDATE_CARD_NUMBER)) {
                // Reloads every list except the categories, which the earlier check already
                // handles.
                reloadCardHolders(true, false, true, true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so static helpers and drawer clicks reach this screen.
        mInstance = this;
        // Replaces the process-wide default handler for uncaught exceptions, on every thread.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionManager(this));
        Global.mIsMain = true;
        Global.mIsClosingApp = false;
        Global.mIsTable = VersionManager.isTablet(this);

        // Database and folders first: every list below reads them.
        FileManager.initDir(this);
        FileManager.createDirs(this);
        DatabaseBase.openDatabase(this);
        // Runs after the database is open, because creating the default categories needs it.
        Category.initDefaultCategory();

        setContentView(R.layout.activity_main);

        mDrawer = findViewById(R.id.drawerLayout_Main);
        mLeftFrame = findViewById(R.id.frameLayout_LeftDrawer);
        mRightFrame = findViewById(R.id.frameLayout_RightDrawer);
        mTextViewTitle = findViewById(R.id.textView_MainTitle);
        mTextViewNoticeCount = findViewById(R.id.textView_NoticeCount);
        mTabs = findViewById(R.id.linearLayout_MainTabs);

        findViewById(R.id.frameLayout_LeftDrawerButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawer.openDrawer(mLeftFrame);
            }
        });
        findViewById(R.id.frameLayout_RightDrawerButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawer.openDrawer(mRightFrame);
            }
        });

        // Lists before fragments: the fragments read the shared adapters when they are created.
        mGroupCardAdapter = new CardHolderAdapter(this);
        // A tap on a card opens the viewer, which pages through the current category's list.
        mGroupCardAdapter.setOnItemClickListener(new CardHolderAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int viewType, int position, int typePosition) {
                if (viewType == CardHolderAdapter.TYPE_ENTRY) {
                    // Only rows of the TYPE_ENTRY type are cards; taps on any other row type are
                    // ignored.
                    openCardViewer(((CardHolderAdapter.EntryItem) mGroupCardAdapter.getItem(position)).mCardID, mGroupCardList);
                }
            }

            @Override
            public boolean onItemLongClick(View view, int viewType, int position, int typePosition) {
                if (viewType == CardHolderAdapter.TYPE_ENTRY) {
                    // The position passed on is the card's index in mGroupCardList, not its
                    // adapter position, because the adapter also contains rows that are not cards.
                    // The index is -1 if the card is no longer in the list.
                    int clickPosition = indexOfCard(mGroupCardList, ((CardHolderAdapter.EntryItem) mGroupCardAdapter.getItem(position)).mCardID);
                    // The selection screen receives a copy, so a reload during the selection does
                    // not change the list it works on.
                    SelectingActivity.mSelectingCardList = new CopyOnWriteArrayList<>(mGroupCardList);
                    Intent intent = new Intent(MainActivity.this, SelectingActivity.class);
                    intent.putExtra("click_position", clickPosition);
                    startActivityForResult(intent, SelectingActivity.REQUEST_CODE_SELECTING);
                    return true;
                }
                return false;
            }
        });
        mFavoritesAdapter = new FavoritesAdapter(this);
        mFavoritesAdapter.setOnItemClickListener(new FavoritesAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int viewType, int position, int typePosition) {
                if (viewType == FavoritesAdapter.TYPE_ENTRY) {
                    // Remembered before the viewer opens, so the favourite that was last opened is
                    // known.
                    mSelectedFavoriteCardID = ((FavoritesAdapter.EntryItem) mFavoritesAdapter.getItem(position)).mCardID;
                    openCardViewer(mSelectedFavoriteCardID, mFavoritesList);
                }
            }

            @Override
            public boolean onItemLongClick(View view, int viewType, int position, int typePosition) {
                if (viewType == FavoritesAdapter.TYPE_ENTRY) {
                    // A long press on a favourite opens the favourites editor instead of a
                    // selection screen.
                    startActivityForResult(new Intent(MainActivity.this, FavoritesEditorActivity.class), FavoritesFragment.REQUEST_CODE_FAVORITES_EDITOR);
                    return true;
                }
                return false;
            }
        });

        mRightDrawerAdapter = new RightDrawerAdapter(this, 0);
        mRightDrawerAdapter.setOnItemClickListener(new RightDrawerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int viewType, int position, int iD) {
                if (viewType == RightDrawerAdapter.TYPE_ENTRY) {
                    mDrawer.closeDrawer(mRightFrame);
                    // The drawer is already closed when the chosen screen starts.
                    openRightDrawerEntry(iD);
                }
            }

            @Override
            public boolean onItemLongClick(View view, int viewType, int position, int iD) {
                return false;
            }
        });
        // A new home screen builds its own category tree (the last one belonged to the old screen).
        mLeftDrawerAdapter = null;
        // Builds a new tree because the adapter was just set to null.
        reloadCategoriesAdapter(this);

        // Set to null in onDestroy, so code that posts to it must check for null.
        mFragmentHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // 2: a sync stopped by another screen has ended; periodic sync starts again.
                if (msg.what == 2 && mSyncService != null) {
                    mSyncService.setAutoSync();
                }
                super.handleMessage(msg);
            }
        };

        mViewPager = findViewById(R.id.viewPager_Main);
        mMainFragmentPagerAdapter = new MainFragmentPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mMainFragmentPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                refreshTabs(position);
            }
        });
        // One tab per pager page, each with equal weight; a tap on a tab switches to that page,
        // and onPageSelected marks it.
        for (int i = 0; i < mMainFragmentPagerAdapter.getCount(); i++) {
            final int page = i;
            ImageView tab = new ImageView(this);
            tab.setImageResource(mMainFragmentPagerAdapter.getTabIconID(i));
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(page);
                }
            });
            mTabs.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
        // Marks the first page and sets the title before the user swipes.
        refreshTabs(0);

        // The drawer fragments are placed into their frames after the shared adapters exist,
        // because they read those adapters.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frameLayout_LeftDrawer, new LeftDrawerFragment())
                .replace(R.id.frameLayout_RightDrawer, new com.zenvetia.bcr.worldcard.interfaces.main.RightDrawerFragment())
                .commit();

        // The first load of the card, favourite and unverified lists.
        reloadCardHolders(true, false, true, true);

        IntentFilter filter = new IntentFilter(AppDefs.INTENT_UPDATE_ACTION);
        // On API 33 and up the receiver is registered as not exported, so only broadcasts from
        // this app reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mUpdateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mUpdateReceiver, filter);
        }

        // Sync binds through doBindService, which prevents a second bind; recognition records
        // whether its bind succeeded, so onDestroy unbinds only then.
        doBindService();
        mIsRecognizeServiceBound = bindService(new Intent(this, BatchRecognizeService.class), mRecognizeConnection, Context.BIND_AUTO_CREATE);
        startService(new Intent(this, NotificationService.class));
    }

    @Override
    protected void onDestroy() {
        try {
            // Throws IllegalArgumentException when the receiver is not registered; the exception
            // is only logged.
            unregisterReceiver(mUpdateReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        if (mIsSyncServiceBound) {
            // Periodic syncing is stopped before unbinding, while the service reference is still
            // valid.
            if (mSyncService != null) {
                mSyncService.removeAutoSync();
            }
            unbindService(mSyncConnection);
            mIsSyncServiceBound = false;
        }
        mSyncService = null;
        if (mIsRecognizeServiceBound) {
            unbindService(mRecognizeConnection);
            mIsRecognizeServiceBound = false;
        }
        mRecognizeService = null;
        // NotificationService lives exactly as long as a home screen; it is started in onCreate.
        stopService(new Intent(this, NotificationService.class));
        mFragmentHandler = null;
        if (mInstance == this) {
            mInstance = null;
        }
        Global.mIsMain = false;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes whichever drawer is open and only then goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && mDrawer != null) {
            if (mDrawer.isDrawerOpen(mLeftFrame)) {
                mDrawer.closeDrawer(mLeftFrame);
                return true;
            }
            if (mDrawer.isDrawerOpen(mRightFrame)) {
                mDrawer.closeDrawer(mRightFrame);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void refreshTabs(int position) {
        for (int i = 0; i < mTabs.getChildCount(); i++) {
            mTabs.getChildAt(i).setSelected(i == position);
        }
        if (mTextViewTitle != null) {
            // Page 1 is titled Favourites; any other page shows the current category's name, or
            // All Contacts when there is none.
            mTextViewTitle.setText(position == 1 ? getString(R.string.Com_DefaultGroup_Favorites) : currentGroupName());
        }
    }

    private String currentGroupName() {
        if (LeftDrawerFragment.mCurrentCategory != null && StringUtil.isValid(LeftDrawerFragment.mCurrentCategory.mName)) {
            return LeftDrawerFragment.mCurrentCategory.mName;
        }
        return getString(R.string.Com_AllContacts);
    }

    /**
     * A linear search by mID that returns the card's index, or -1 when no card has that ID.
     */
    private static int indexOfCard(CopyOnWriteArrayList<CardModel> list, String cardID) {
        int index = 0;
        for (CardModel card : list) {
            if (card.mID.equals(cardID)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * The viewer pages through the list the card was chosen from.
     */
    private void openCardViewer(String cardID, CopyOnWriteArrayList<CardModel> list) {
        int position = indexOfCard(list, cardID);
        if (position < 0) {
            return;
        }
        // The viewer gets a LinkedList copy, so later reloads of the source list do not shift its
        // pages.
        CardViewerActivity.mCustomSimpleCardList = new LinkedList<>(list);
        Intent intent = new Intent(this, CardViewerActivity.class);
        intent.putExtra(CardViewerActivity.INTENT_ID_CLICK_POSITION, position);
        intent.putExtra(CardViewerActivity.INTENT_ID_QUERY_LIST_TYPE, CardViewerActivity.QUERY_LIST_TYPE.NORMAL);
        startActivityForResult(intent, CardViewerActivity.REQUEST_CODE_CARD_VIEWER);
    }

    /**
     * Right drawer entries, by the ids RightDrawerAdapter gives them.
     */
    private void openRightDrawerEntry(int iD) {
        // Ids that are not listed here do nothing.
        switch (iD) {
            case 0:
                startActivity(new Intent(this, NotificationActivity.class));
                break;
            case 99:
                startActivity(new Intent(this, AccountManageActivity.class));
                break;
            case 1:
                startActivityForResult(new Intent(this, AccountSelectorActivity.class), AccountSelectorActivity.REQUEST_CODE_SELECTOR);
                break;
            case 2:
                startActivityForResult(new Intent(this, UnverifiedContactsActivity.class), UnverifiedContactsActivity.REQUEST_CODE_UNVERIFIED_CONTACTS);
                break;
            case 3:
                startActivityForResult(new Intent(this, DuplicatedContactsActivity.class)
                        .putExtra(DuplicatedContactsActivity.DUPLICATED_CONTACT_MODE, DuplicatedContactsActivity.MODE_DUPLICATED_CONTACT), DuplicatedContactsActivity.REQUEST_CODE_DUPLICATED_CONTACTS);
                break;
            case 4:
                startActivityForResult(new Intent(this, DuplicatedContactsActivity.class)
                        .putExtra(DuplicatedContactsActivity.DUPLICATED_CONTACT_MODE, DuplicatedContactsActivity.MODE_DUPLICATED_NAME_CONTACT), DuplicatedContactsActivity.REQUEST_CODE_DUPLICATED_CONTACTS);
                break;
            case 5:
                // The recent screen shows the list it is handed and never fills it itself.
                RecentContactsActivity.mRecentContactsList = Card.queryRecentContacts(this);
                startActivityForResult(new Intent(this, RecentContactsActivity.class), RecentContactsActivity.REQUEST_CODE_RECENT_CONTACTS);
                break;
            case 6:
                startActivity(new Intent(this, NearbyContactsActivity.class).putExtra(NearbyContactsActivity.BUNDLE_NEARBY_CONTACTS_SERVICE_PROVIDER, 1));
                break;
            case 7:
                sendQuestionReport();
                break;
            case 8:
                startActivityForResult(new Intent(this, SettingActivity.class), 9013);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK && data != null) {
            // E-mail signature: a recognised or a failed signature opens the editor with its text.
            int judge = data.getIntExtra(ESDefine.Pref.JUDGECODEID, 3);
            if (judge == 0 || judge == 1) {
                Intent intent = new Intent(this, CardEditorActivity.class);
                intent.putExtra(CardEditorActivity.INTENT_ID_NEW_MODE, 2);
                intent.putExtra(CardEditorActivity.INTENT_ID_E_SIGNATURE_STRING, data.getStringExtra(ESDefine.Pref.INTNET_ID_E_SIGNATURE_STRING));
                // The parser settings come from the user's preferences and are sent only when the
                // signature screen returned a recognition result.
                if (data.hasExtra(ESDefine.Pref.IDENTRESULT)) {
                    ParserUtil.PARSER_PARAM param = new ParserUtil.PARSER_PARAM();
                    param.mUILanguage = VersionManager.getUILanguage(this);
                    param.mCardType = ParserUtil.CARD_TYPE.ESIGNATURE;
                    param.mIsPhoneFormat = AppPreferenceManager.getAutoPhoneFormatValue(this);
                    param.mIsAddCountryCode = AppPreferenceManager.getAutoPhoneCountryCodeValue(this);
                    param.mResult = data.getCharArrayExtra(ESDefine.Pref.IDENTRESULT);
                    intent.putExtra(CardEditorActivity.INTENT_ID_PARSER_PARAM_FRONT, param);
                }
                startActivityForResult(intent, CardEditorActivity.REQUEST_CODE_EDITOR);
            }
            return;
        }
        if (requestCode == 9006 && resultCode == Activity.RESULT_OK && data != null) {
            // Add from photos: each chosen picture is queued as a new card for the batch recognizer.
            FEResult result = (FEResult) data.getSerializableExtra("FERESULT");
            // Each non-empty path becomes one queued card with its own new 18-character ID.
            if (result != null && result.mAllPath != null) {
                for (String path : result.mAllPath) {
                    if (!StringUtil.isValid(path)) {
                        continue;
                    }
                    BatchModel batchModel = new BatchModel();
                    batchModel.mCardID = CardModelManager.createUniqueID(18);
                    batchModel.mGroupID = mGroupID;
                    batchModel.mImageSource = 1;
                    batchModel.mTransLang = AppPreferenceManager.getInstance().getExportLang(this);
                    ModelInfo modelInfo = new ModelInfo();
                    // Light adds 2 and twist adds 1, so the value ranges from 0 to 3: both on
                    // gives 3, twist alone gives 1.
                    modelInfo.mImageProcessType = (AppPreferenceManager.getImageProcessLightValue(this) ? 2 : 0) + (AppPreferenceManager.getImageProcessTwistValue(this) ? 1 : 0);
                    modelInfo.mRecogLang = result.mLanguage;
                    batchModel.mInfos.add(modelInfo);
                    // A card is queued only when its picture was copied; a failed copy skips that
                    // picture without a message.
                    if (FileUtil.copyFile(path, ImageManager.getTempLoadImagePath(batchModel.mCardID))) {
                        DBManager.mBatch.insertBatchCard(batchModel);
                    }
                }
                // Called once after the loop, even when nothing was queued; it does nothing while
                // recognition is already running.
                startBatchRecognize();
            }
            return;
        }
        // A successful return from account info that leaves no stored token means the user signed
        // out there.
        if (requestCode == LeftDrawerFragment.REQUEST_CODE_ACCOUNT_INFO && resultCode == Activity.RESULT_OK
                && !StringUtil.isValid(AppPreferenceManager.getInstance().getUserToken(this))) {
            // Account info signed out: back to the login screen.
            logoutApp(this);
            return;
        }
        if (requestCode == LeftDrawerFragment.REQUEST_CODE_ACCOUNT_INFO || requestCode == LeftDrawerFragment.REQUEST_CODE_GROUP_EDITOR) {
            reloadCategoriesAdapter(this);
        }
        if (requestCode == ImportActivity.REQUEST_CODE_IMPORT) {
            // Import has ended, so SyncService is told that the import page is no longer open.
            SyncService.mIsImportPage = false;
        }
        // Every screen started from here may have changed cards, categories or settings.
        reloadCardHolders(true, true, true, true);
    }

    /**
     * Binds SyncService; the connection hands it this activity and the main refresher.
     */
    public void doBindService() {
        // If bindService returns false, the flag stays false, so a later call can try again.
        if (!mIsSyncServiceBound) {
            mIsSyncServiceBound = bindService(new Intent(this, SyncService.class), mSyncConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void startBatchRecognize() {
        // Does nothing until the service is connected; the connection callback calls this again,
        // and the queued cards wait in the database.
        if (mRecognizeService != null) {
            try {
                if (!mRecognizeService.isRecognize()) {
                    mRecognizeService.startRecognize();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops a running sync (waiting on mSignal off the main thread), then starts the intent.
     */
    public void startActivityAfterStopSyncing(final Intent intent, final int requestCode) {
        // With no sync running, periodic syncing is still switched off and the screen opens at
        // once.
        if (mSyncService == null || !SyncService.isSyncing()) {
            mIsForcedStopSync = false;
            if (mSyncService != null) {
                mSyncService.removeAutoSync();
            }
            startActivityForResult(intent, requestCode);
            return;
        }
        mIsForcedStopSync = true;
        // The dialog is created once and reused on later calls.
        if (mStopSyncProgressDialog == null) {
            mStopSyncProgressDialog = new ProgressDialog(this);
        }
        mStopSyncProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mStopSyncProgressDialog.setMessage(getString(R.string.Tips_sync_can_not_operation));
        mStopSyncProgressDialog.setCancelable(false);
        mStopSyncProgressDialog.show();
        // The wait runs on its own thread because mSyncHandler, which sends the notify, runs on
        // the main looper; waiting on the main thread would never wake up.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mSyncService != null) {
                    mSyncService.removeAutoSync();
                    if (SyncService.isSyncing()) {
                        // Asks the running sync to stop, then waits on mSignal until mSyncHandler
                        // reports the end.
                        SyncService.setDestroy(true);
                        synchronized (mSignal) {
                            try {
                                // Checked again inside the lock, so a sync that ended after the
                                // first check is not waited for.
                                if (SyncService.isSyncing()) {
                                    mSignal.wait();
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // Reset after the wait so that later syncs are not stopped.
                        SyncService.setDestroy(false);
                    }
                }
                // The dialog and startActivityForResult must run on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mStopSyncProgressDialog != null && mStopSyncProgressDialog.isShowing() && !isFinishing()) {
                            mStopSyncProgressDialog.dismiss();
                        }
                        startActivityForResult(intent, requestCode);
                    }
                });
            }
        }).start();
    }

    /**
     * Reloads the lists from the database off the main thread and shows them: the card list of the
     * chosen category, the favourites and the unverified cards. mIsReloading is cleared and
     * mLoadingSignal notified when it ends.
     */
    public void reloadCardHolders(final boolean isReloadCardHolder, final boolean isReloadCategories,
                                  final boolean isReloadFavorites, final boolean isReloadUnverified) {
        // Set before the task starts, so anyone who checks the flag after this call waits on
        // mLoadingSignal.
        mIsReloading = true;
        // The thread pool executor lets reloads overlap with each other and with other AsyncTasks;
        // the reload that finishes last wins.
        new AsyncTask<Void, Void, Void>() {
            private CopyOnWriteArrayList<CardModel> mCards;
            private CopyOnWriteArrayList<CardModel> mFavorites;
            private CopyOnWriteArrayList<CardModel> mUnverified;
            private java.util.List<CardHolderAdapter.Item> mCardItems;
            private java.util.List<FavoritesAdapter.Item> mFavoriteItems;

            @Override
            protected Void doInBackground(Void... voids) {
                // When a query fails, its lists stay null and onPostExecute keeps the old ones,
                // but it still clears mIsReloading and notifies the waiting threads.
                try {
                    if (isReloadCardHolder && mGroupCardAdapter != null) {
                        mCards = loadGroupCards(MainActivity.this, mGroupID);
                        // Sorting also runs off the main thread, so onPostExecute only hands the
                        // items over.
                        mCardItems = mGroupCardAdapter.sortItems(mCards);
                    }
                    if (isReloadFavorites && mFavoritesAdapter != null) {
                        mFavorites = DBManager.mCard.querySimpleCardList(MainActivity.this, Global.DEFAULT_UUID.FAVORITES, true);
                        mFavoriteItems = mFavoritesAdapter.sortItems(mFavorites);
                    }
                    if (isReloadUnverified) {
                        mUnverified = DBManager.mCard.queryUnverifiedCardList(MainActivity.this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Only the lists that were actually loaded replace the shared ones; a null one
                // means it was skipped or failed.
                if (mCards != null) {
                    mGroupCardList = mCards;
                    // The card list changed, so the index bar is marked for a reload and redrawn
                    // from position 0.
                    mIsIndexBarReload = true;
                    mGroupCardAdapter.setItems(mCardItems);
                    if (mMainFragmentPagerAdapter != null && mMainFragmentPagerAdapter.mCardHolderFragment != null) {
                        mMainFragmentPagerAdapter.mCardHolderFragment.setCardListUI();
                        if (mMainFragmentPagerAdapter.mCardHolderFragment.mIndexBar != null) {
                            mMainFragmentPagerAdapter.mCardHolderFragment.redrawIndexBar(0);
                        }
                    }
                }
                if (mFavorites != null) {
                    mFavoritesList = mFavorites;
                    mFavoritesAdapter.setItems(mFavoriteItems);
                }
                if (mUnverified != null) {
                    mUnverifiedCardList = mUnverified;
                }
                // Categories are rebuilt on the UI thread after the lists, from the database
                // rather than from this task.
                if (isReloadCategories) {
                    reloadCategoriesAdapter(MainActivity.this);
                }
                if (mTextViewTitle != null && mViewPager != null) {
                    refreshTabs(mViewPager.getCurrentItem());
                }
                // Cleared before the notify, so a woken waiter sees the reload as finished.
                mIsReloading = false;
                synchronized (mLoadingSignal) {
                    mLoadingSignal.notifyAll();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The cards of one category: all cards, the unverified ones, or a category's members.
     */
    static CopyOnWriteArrayList<CardModel> loadGroupCards(Context context, String groupID) {
        // The unverified category has its own query; an empty or null ID loads All.
        if (Global.DEFAULT_UUID.UNVERIFIED.equals(groupID)) {
            return DBManager.mCard.queryUnverifiedCardList(context);
        }
        return DBManager.mCard.querySimpleCardList(context, StringUtil.isValid(groupID) ? groupID : Global.DEFAULT_UUID.ALL, true);
    }

    /**
     * Rebuilds the left drawer's category tree (the toggled list when that mode is on). A click on
     * a category shows its cards.
     */
    public static void reloadCategoriesAdapter(final Activity activity) {
        // Returns before the check below, so a null activity also leaves an empty mGroupID
        // unchanged.
        if (activity == null) {
            return;
        }
        // No category chosen yet: All, once the default categories exist (on a first sign-in, after the first sync).
        if (!StringUtil.isValid(mGroupID)) {
            mGroupID = Global.DEFAULT_UUID.ALL;
        }
        ArrayList<CategoryNode> nodes;
        // The toggled setting chooses both the data source and the adapter's mode below.
        boolean isToggled = AppPreferenceManager.getInstance().getIsToggledCategory(activity);
        if (isToggled) {
            nodes = ToggledCategory.bindCategoryHierarchy(ToggledCategory.queryCategories(activity), null);
        } else {
            // The east-language flag is passed on to how Category builds its hierarchy.
            nodes = Category.bindCategoryHierarchy(Category.queryCategories(activity), null, VersionManager.isEastLanguage(activity));
        }
        try {
            // The first call creates the adapter with its listeners; later calls only swap the
            // list, so the listeners are kept.
            if (mLeftDrawerAdapter == null) {
                mLeftDrawerAdapter = new LeftDrawerAdapter(activity, nodes, 1, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Object tag = v.getTag();
                        // Goes through mInstance instead of the activity that was passed in, so
                        // the click reaches the current home screen.
                        if (tag instanceof CategoryNode && mInstance != null) {
                            mInstance.selectCategory((CategoryNode) tag);
                        }
                    }
                }, new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return false;
                    }
                });
            } else {
                mLeftDrawerAdapter.setCategoryList(nodes, 1);
            }
            mLeftDrawerAdapter.setMode(isToggled);
            // The current category is marked in the drawer every time the tree is rebuilt.
            mLeftDrawerAdapter.setCategoryGUID(mGroupID);
            mLeftDrawerAdapter.notifyDataSetChanged();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * A category chosen in the left drawer: its cards fill the list and the drawer closes.
     */
    public void selectCategory(CategoryNode node) {
        // Updates the drawer fragment's static state and mGroupID together, so both point to the
        // same category.
        LeftDrawerFragment.mCurrentCategory = node;
        LeftDrawerFragment.mCurrentCategoryGUID = node.mGUID;
        mGroupID = node.mGUID;
        // A new category starts at the top of the index and with no card selected.
        mSelectedIndexLetterPosition = 0;
        mSelectedGroupCardID = null;
        if (mLeftDrawerAdapter != null) {
            mLeftDrawerAdapter.setCategoryGUID(mGroupID);
            mLeftDrawerAdapter.notifyDataSetChanged();
        }
        if (mDrawer != null) {
            mDrawer.closeDrawer(mLeftFrame);
        }
        if (mViewPager != null) {
            // Shows the card page, because the chosen category only affects that page.
            mViewPager.setCurrentItem(0);
        }
        // Only the card list depends on the category; favourites, unverified cards and categories
        // are left as they are.
        reloadCardHolders(true, false, false, false);
    }

    /**
     * Shows the number of unread notifications on the right drawer's button and entry.
     */
    public static void refreshRightDrawerButton(int noticeNum) {
        // Static so that services can call it; it does nothing while no home screen exists.
        final MainActivity activity = mInstance;
        if (activity == null) {
            return;
        }
        if (mRightDrawerAdapter != null) {
            mRightDrawerAdapter.putItems(activity, noticeNum);
            mRightDrawerAdapter.notifyDataSetChanged();
        }
        if (activity.mTextViewNoticeCount != null) {
            activity.mTextViewNoticeCount.setText(String.valueOf(noticeNum));
            // The badge is hidden when the count is zero or less.
            activity.mTextViewNoticeCount.setVisibility(noticeNum > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Opens the mail app with a feedback mail: app version, device and server data and the log.
     */
    public void sendQuestionReport() {
        String dateTime = DateTimeUtil.getNowDateInfo();
        String receiver = getString(R.string.Com_app_feedback_email_address);
        String subject = getString(R.string.Com_app_feedback_email_subject) + " "
                + DateTimeUtil.getBuildVersion(this) + " " + dateTime;
        String content = LogUtil.getFeedbackInfo(this, getString(R.string.Tip_app_feedback_email_prompt));
        // The fixed text in replace() is removed from the stored display URL before it goes into
        // the mail.
        content += "SERVER URL:" + StringUtil.filterNull(AppPreferenceManager.getInstance().getLoginUrlForDisplay(this)).replace("WorldCardTeam", "") + "\n";
        content += "PUBLIC SERVER URL:" + StringUtil.filterNull(AppPreferenceManager.getInstance().getLoginUrlForDisplayPublic(this)) + "\n";
        content += "API Version:" + AppPreferenceManager.getInstance().getServerVersion(this) + "\n";
        LogCollector logCollector = new LogCollector(this);
        // The log file name is the time stamp with spaces turned into underscores and the colons
        // and hyphens removed, placed in TEMP_PATH.
        String logFilePath = FileManager.TEMP_PATH + dateTime.replace(" ", "_").replace(":", "").replace("-", "") + ".txt";
        // When collecting or sending the log fails, a plain mail without the log is offered
        // instead.
        if (logCollector.collect() && logCollector.sendLogFile(receiver, subject, content, "Preface\nPreface line 2", logFilePath, null)) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + receiver));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{receiver});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        startActivity(Intent.createChooser(intent, getString(R.string.Com_Feedback)));
    }

    public void lockOrientation() {
        // The sensor variants keep the current orientation but still allow turning the device 180
        // degrees.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    public void unlockOrientation() {
        // Gives orientation control back to the user's setting.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    /**
     * Back to the login screen (the public one when the public server is in use), which signs in
     * again by itself while auto-login is on. Called on 401/469/485 from any thread.
     */
    public static void restartApp(final Context context) {
        // While a close is already pending, further calls (from several failing requests, for
        // example) do nothing.
        if (context == null || Global.mIsClosingApp) {
            return;
        }
        Global.mIsClosingApp = true;
        Global.mIsLogin = false;
        // Posted to the main looper, so it can be called from any thread; the flag is cleared only
        // after the login screen has been started.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Shared state is reset and this screen finished before the login screen opens in
                // a cleared task.
                closeHome();
                Class<?> login = AppPreferenceManager.getInstance().getIsPublicURL(context) ? PublicLoginActivity.class : LoginActivity.class;
                Intent intent = new Intent(context, login);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
                Global.mIsClosingApp = false;
            }
        });
    }

    /**
     * Signs out: the token is dropped and the login screen opens without auto-login.
     */
    public static void logoutApp(final Context context) {
        // Unlike restartApp, it does not check mIsClosingApp, so every call goes ahead.
        if (context == null) {
            return;
        }
        Global.mIsClosingApp = true;
        Global.mIsLogin = false;
        // The token is cleared at once on the calling thread, before the posted runnable runs.
        AppPreferenceManager.getInstance().setUserToken(context, "");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                closeHome();
                Class<?> login = AppPreferenceManager.getInstance().getIsPublicURL(context) ? PublicLoginActivity.class : LoginActivity.class;
                Intent intent = new Intent(context, login);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // Tells the login screen to skip auto-login.
                intent.putExtra(LoginActivity.INTENT_ID_LOGOUT, true);
                context.startActivity(intent);
                Global.mIsClosingApp = false;
            }
        });
    }

    private static void closeHome() {
        // Switches off periodic syncing and asks a running sync to stop; setDestroy stays true
        // after this.
        if (mSyncService != null) {
            mSyncService.removeAutoSync();
            SyncService.setDestroy(true);
        }
        // Sets the shared adapters to null, so the next home screen builds new ones and
        // reloadCardHolders skips lists whose adapter is missing.
        mLeftDrawerAdapter = null;
        mRightDrawerAdapter = null;
        mGroupCardAdapter = null;
        mFavoritesAdapter = null;
        mGroupID = "";
        mSelectedIndexLetterPosition = 0;
        mSelectedGroupCardID = null;
        mSelectedFavoriteCardID = null;
        mFavoritesList = new CopyOnWriteArrayList<>();
        mUnverifiedCardList = new CopyOnWriteArrayList<>();
        if (mInstance != null) {
            // mInstance is left as it is here; onDestroy clears it.
            mInstance.finish();
        }
    }
}
