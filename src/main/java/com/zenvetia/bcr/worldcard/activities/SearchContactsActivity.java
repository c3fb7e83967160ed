/*
 * Runs a contact search screen that filters stored cards either by a typed keyword or by advanced
 * filter conditions, then shows the matches in a list and, on layouts that have room, in an
 * embedded card viewer. Typing is debounced through mSearchHandler into mSearchRunnable, which
 * starts SearchTask. A successful return from the advanced search screen starts AdvanceSearchTask,
 * which builds one SQL query per filter and merges the resulting card IDs with AND/OR rules. Both
 * tasks fill mSearchContacts off the UI thread and send FIND_SEARCH_FINISH to mHandler, which
 * either reruns the search for a newer keyword or pushes a clone of the results into the adapter.
 * mIsSearchRunning and mIsNewKeyword allow one search at a time, and mSignal lets a back press
 * wait for a running search to end.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zenvetia.bcr.worldcard.interfaces.advancedsearch.AdvancedSearchContactsFragment;
import com.zenvetia.bcr.worldcard.interfaces.advancedsearch.FilterCondition;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.CompanyComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.EnglishComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.HiraganaComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.KoreanComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.NameComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.PinyinComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.StrokeComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.SwedenComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.ThaiComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.ZhuyinComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardviewerpager.CardViewerPagerFragment;
import com.zenvetia.bcr.worldcard.interfaces.search.IDComparator;
import com.zenvetia.bcr.worldcard.interfaces.search.SearchContactsAdapter;
import com.zenvetia.bcr.worldcard.interfaces.search.SearchContactsFragment;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.GroupManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.Category;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.category.CategoryModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.models.CustomFieldContentDto;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.CopyOnWriteArrayList;

import taobe.tec.jcc.JChineseConvertor;

/**
 * Shares state with other screens through static fields: the adapter and unverified list declared
 * here, and the card lists of SelectingActivity and CardViewerActivity, which this class fills
 * just before starting those screens or loading the embedded viewer.
 */
public class SearchContactsActivity extends FragmentActivity {

    /**
     * Extra key read in onCreate. Its value only matters in SearchTask: FAVORITES limits the
     * keyword search to a clone of MainActivity.mFavoritesList, and any other value searches
     * through the database with this activity as context.
     */
    public static final String INTENT_ID_CATEGORY_ID = "category_id";

    public static final int REQUEST_CODE_EDITOR = 9032;
    /**
     * The "what" code of the message both tasks send to mHandler when they finish; msg.obj carries
     * the keyword that search ran with, or the keyword current when the advanced search ended.
     */
    public static final int FIND_SEARCH_FINISH = 100;

    /**
     * ID of the card chosen for the embedded viewer. Item clicks set it, and loadCardViewerIfExist
     * falls back to the first result when it is not valid.
     */
    public String mSelectedGroupCardID;
    /**
     * Together with mLastSelectedGroupCardModifiedTime, this records the card the embedded viewer
     * last loaded, so loadCardViewerIfExist reloads the viewer only when the ID or the modified
     * time changes. Both fields are reset to null when the selection falls back to the first
     * result or when the results are empty.
     */
    private String mLastSelectedGroupCardID;
    private String mLastSelectedGroupCardModifiedTime;

    /**
     * Snapshot cloned from MainActivity.mUnverifiedCardList by a task that finds results. Item
     * clicks compare against it by ID to decide whether a card opens in the editor or in the
     * viewer.
     */
    public static CopyOnWriteArrayList<CardModel> mUnverifiedContactsList;

    /**
     * The adapter only ever receives clones of mSearchContacts through putItems, so it holds its
     * own list object, separate from the one the tasks replace or clear in the background.
     */
    public static SearchContactsAdapter mCardAdapter;
    /**
     * Current results. SearchTask replaces this reference in doInBackground, while
     * AdvanceSearchTask clears it and refills it. Item clicks index into it by position, which
     * matches the adapter's rows only after the finish message has pushed a fresh clone.
     */
    private CopyOnWriteArrayList<CardModel> mSearchContacts = new CopyOnWriteArrayList<>();

    /**
     * Text of the search box as last seen by onTextChanged. That method returns early when the new
     * text equals this value, so every path that sets this to "" before calling setText("") clears
     * the box without scheduling a search or dropping conditions.
     */
    private String mKeyword = "";

    /**
     * Set true by the search runnables, and on the clear-button, result and rerun paths already at
     * posting time. mHandler sets it back to false. While it is true, new keywords and returns
     * only set mIsNewKeyword, and back presses wait on mSignal.
     */
    private boolean mIsSearchRunning = false;
    /**
     * Marks that the keyword or data changed while a search was running. When the search finishes,
     * mHandler reruns the keyword search if the finished keyword differs from mKeyword, and
     * otherwise just resets this flag.
     */
    private boolean mIsNewKeyword = false;

    private FrameLayout mClearButton;
    private EditText mSearchEditText;

    /**
     * Defaults to the ALL category when the intent carries no category extra.
     */
    private String mCategoryID = Global.DEFAULT_UUID.ALL;

    /**
     * Created in onCreate on the UI thread, so runnables posted to it run on the UI thread. The
     * delayed posts provide the typing debounce, and removeCallbacks cancels a pending search.
     */
    private Handler mSearchHandler = null;
    /**
     * Monitor that the back-press threads wait on until mIsSearchRunning is false. Each task's
     * onPostExecute calls notifyAll on it.
     */
    private final Object mSignal = new Object();

    public boolean mIsCardViewerLayoutExist = false;
    private CardViewerPagerFragment mCardViewerPagerFragment;

    private ProgressDialog mProgressDialog = null;

    private SearchTask mSearchTask;
    private AdvanceSearchTask mAdvanceSearchTask;

    /**
     * Starts a keyword search on the UI thread: marks a search as running, shows the shared
     * spinner, and launches SearchTask on the thread-pool executor instead of AsyncTask's default
     * serial executor.
     */
    private Runnable mSearchRunnable = new Runnable() {
        public void run() {
            mIsSearchRunning = true;

            showProgressDialog();

            // Dropping the advanced conditions here makes countCondition return 0 afterwards, so
            // later successful returns from the viewer or selection screens rerun this keyword
            // search rather than leaving advanced results in place.
            clearCondition();

            mSearchTask = new SearchTask();
            mSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    /**
     * Starts an advanced search. It first empties the visible results if a keyword search was
     * showing, then resets the keyword and the search box, and then runs AdvanceSearchTask against
     * the conditions held in AdvancedSearchContactsFragment's static lists.
     */
    private Runnable mAdvanceSearchRunnable = new Runnable() {
        public void run() {
            mIsSearchRunning = true;

            showProgressDialog();

            if (mKeyword != null && mKeyword.length() > 0) {
                mSearchContacts.clear();
                mCardAdapter.putItems((CopyOnWriteArrayList<CardModel>) mSearchContacts.clone());
                mCardAdapter.notifyDataSetChanged();
            }

            // mKeyword must be reset before setText. onTextChanged then sees unchanged text and
            // returns before it can call clearCondition, which would wipe the conditions this
            // advanced search is about to read. The task's finish message also carries this empty
            // keyword.
            mKeyword = "";

            mSearchEditText.setText("");
            mClearButton.setVisibility(View.GONE);
            mClearButton.clearFocus();

            mAdvanceSearchTask = new AdvanceSearchTask();
            mAdvanceSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    /**
     * Handles finish messages on the UI thread. Example: a search for "ab" is running and the user
     * types "abc". onTextChanged sets mIsNewKeyword, and when "ab" finishes it differs from "abc",
     * so the search is posted again and the "ab" results are never shown. If the user had typed
     * back to "ab" in the meantime, the keywords match and the results are shown.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == FIND_SEARCH_FINISH) {
                // The finish message is sent from doInBackground before it returns, so it is
                // queued ahead of onPostExecute's notifyAll. Waiters therefore see false, unless
                // the branch below sets the flag to true again to rerun, in which case they keep
                // waiting for that search.
                mIsSearchRunning = false;

                String keyword = (String) msg.obj;
                if (mIsNewKeyword && !keyword.equals(mKeyword)) {
                    if (mSearchHandler != null) {
                        mIsSearchRunning = true;
                        mIsNewKeyword = false;
                        mSearchHandler.postDelayed(mSearchRunnable, 0);
                    }
                } else {
                    mIsNewKeyword = false;
                    // On two-pane layouts this updates the embedded viewer from mSearchContacts
                    // directly, then the list gets its own clone of the same results.
                    loadCardViewerIfExist();
                    mCardAdapter.putItems((CopyOnWriteArrayList<CardModel>) mSearchContacts.clone());
                    mCardAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The viewer frame exists only in layouts that embed the card viewer. Its presence decides
        // whether item clicks update the embedded fragment or start CardViewerActivity.
        setContentView(R.layout.activity_searchcontacts);

        FrameLayout cardViewerContainerFrameLayout = (FrameLayout) findViewById(R.id.frameLayout_CardViewerFragment);
        if (null != cardViewerContainerFrameLayout)
            mIsCardViewerLayoutExist = true;
        else
            mIsCardViewerLayoutExist = false;

        if (getIntent() != null && getIntent().hasExtra(INTENT_ID_CATEGORY_ID)) {
            // hasExtra has already confirmed the key, and the ALL category is used if the stored
            // value is null.
            mCategoryID = getIntent().getExtras().getString(INTENT_ID_CATEGORY_ID, Global.DEFAULT_UUID.ALL);
        }

        // Created before the listeners below that post to it. They skip posting while it is null.
        mSearchHandler = new Handler();

        FrameLayout backButton = (FrameLayout) findViewById(R.id.frameLayout_BackButton);
        // When a search is running, a non-cancelable spinner blocks input while a new thread waits
        // on mSignal until the search ends. That thread then dismisses the spinner, clears the
        // advanced conditions, sets RESULT_CANCELED and finishes. When no search is running, the
        // same three steps run immediately.
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (mIsSearchRunning) {
                    final ProgressDialog progressDialog = new ProgressDialog(SearchContactsActivity.this);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(getResources().getString(R.string.Tip_find_duplicate_message_action_wait));
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    // Wait for the running search to finish before leaving
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mSignal) {
                                try {
                                    // The loop re-checks the flag after each wake-up, so a
                                    // notifyAll from a search that was immediately followed by a
                                    // rerun does not end the wait early.
                                    while (mIsSearchRunning) {
                                        mSignal.wait();
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            try {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Clearing here leaves AdvancedSearchContactsFragment's static filter
                            // lists empty when this screen closes.
                            clearCondition();
                            setResult(Activity.RESULT_CANCELED);
                            finish();
                        }
                    }).start();
                } else {
                    clearCondition();
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            }
        });

        FrameLayout selectButton = (FrameLayout) findViewById(R.id.frameLayout_SelectButton);
        selectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The results are passed to SelectingActivity through its static list. Request
                // REQUEST_CODE_SELECTING makes a successful return refresh the search.
                CopyOnWriteArrayList<CardModel> searchList = (CopyOnWriteArrayList<CardModel>) mSearchContacts.clone();
                // clone never returns null, so only the size matters here: with no results a short
                // toast is shown instead of opening the selection screen.
                if (searchList != null && searchList.size() > 0) {
                    CopyOnWriteArrayList<CardModel> cardList = new CopyOnWriteArrayList<>();
                    for (CardModel card : searchList) {
                        cardList.add(card);
                    }
                    SelectingActivity.mSelectingCardList = cardList;
                    Intent intent = new Intent(SearchContactsActivity.this, SelectingActivity.class);
                    startActivityForResult(intent, SelectingActivity.REQUEST_CODE_SELECTING);
                } else {
                    Toast.makeText(SearchContactsActivity.this, R.string.Tip_NoCard, Toast.LENGTH_SHORT).show();
                }
            }
        });

        FrameLayout advancedButton = (FrameLayout) findViewById(R.id.frameLayout_AdvancedButton);
        advancedButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(SearchContactsActivity.this, AdvancedSearchContactsActivity.class);
                // On RESULT_OK, onActivityResult starts AdvanceSearchTask, which reads the
                // conditions the advanced screen leaves in the fragment's static lists.
                intent.putExtra("LOCAL_MODE", true);
                startActivityForResult(intent, AdvancedSearchContactsActivity.REQUEST_CODE_ADVANCED_SEARCH);
            }
        });

        mClearButton = (FrameLayout) findViewById(R.id.button_clear);
        mClearButton.setVisibility(View.GONE);
        mClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mKeyword is cleared before setText for the same reason as in
                // mAdvanceSearchRunnable. The empty-keyword search posted below then makes
                // SearchTask produce an empty list. If a search is already running, nothing is
                // scheduled here.
                mKeyword = "";

                mSearchEditText.setText("");
                mClearButton.setVisibility(View.GONE);
                mClearButton.clearFocus();

                if (!mIsSearchRunning && mSearchHandler != null) {
                    mIsSearchRunning = true;
                    mSearchHandler.post(mSearchRunnable);
                }
            }
        });

        Category category = DBManager.mCategory;
        // The hint always names the ALL category, whatever mCategoryID holds. A null model leaves
        // the layout's own hint in place.
        CategoryModel categoryModel = category.queryCategory(SearchContactsActivity.this, Global.DEFAULT_UUID.ALL);

        GroupManager.updateGroupName(this, categoryModel);

        mSearchEditText = (EditText) findViewById(R.id.search_context);
        if (mSearchEditText != null) {
            if (null != categoryModel)
                mSearchEditText.setHint(getResources().getString(R.string.Tip_SearchEditHint, categoryModel.mName));
            mSearchEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Skips calls where the text equals the stored keyword. This covers setText
                    // calls made after mKeyword was already updated, as well as changes that leave
                    // the text the same.
                    if (String.valueOf(s).equals(mKeyword))
                        return;

                    // Any real edit drops the advanced conditions, so a typed search never runs on
                    // top of an earlier advanced filter.
                    clearCondition();

                    mKeyword = String.valueOf(s);
                    if (mKeyword.length() > 0) {
                        mClearButton.setVisibility(View.VISIBLE);
                        mClearButton.bringToFront();
                    } else {
                        mClearButton.setVisibility(View.GONE);
                        mClearButton.clearFocus();
                    }

                    // Debounce example: typing "a" schedules a search in 1000 ms. Typing "b" 300
                    // ms later removes that pending search and schedules one in 500 ms. The search
                    // runs once, reading "ab" from mKeyword in the task's onPreExecute. Emptying
                    // the box searches at once, which clears the list.
                    if (!mIsSearchRunning) {
                        if (mSearchHandler != null) {
                            mSearchHandler.removeCallbacks(mSearchRunnable);

                            mIsNewKeyword = false;
                            if (mKeyword.length() == 0) {
                                mSearchHandler.postDelayed(mSearchRunnable, 0);
                            } else if (mKeyword.length() == 1) {
                                mSearchHandler.postDelayed(mSearchRunnable, 1000);
                            } else {
                                mSearchHandler.postDelayed(mSearchRunnable, 500);
                            }
                        }
                    } else {
                        // While a search runs, the edit only marks the keyword as new. mHandler
                        // compares it with the finished keyword and decides whether to rerun.
                        mIsNewKeyword = true;
                    }

                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_SearchContactsFragment, SearchContactsFragment.newInstance()).commit();

        // The adapter starts with an empty clone and receives results only through the finish
        // message.
        mCardAdapter = new SearchContactsAdapter(SearchContactsActivity.this, (CopyOnWriteArrayList<CardModel>) mSearchContacts.clone());
        mCardAdapter.setOnItemClickListener(new SearchContactsAdapter.OnItemClickListener() {
            public void onItemClick(View v, int groupPosition, int childPosition, int position) {
                // position indexes mSearchContacts, not the adapter's own copy. The two line up
                // once the adapter has received a clone of the current list.
                CardModel selectedCard = mSearchContacts.get(position);

                // Check if is Unverified Card
                boolean isUnverifiedCard = false;
                // Linear scan by ID over the snapshot taken by the last task that found results.
                for (CardModel model : mUnverifiedContactsList) {
                    if (selectedCard.mID.equals(model.mID)) {
                        isUnverifiedCard = true;
                        break;
                    }
                }

                if (isUnverifiedCard) {
                    Intent intent = new Intent(SearchContactsActivity.this, CardEditorActivity.class);
                    intent.putExtra("card_id", selectedCard.mID);
                    intent.putExtra("new_mode", 1);
                    intent.putExtra("reference_show_note", false);
                    startActivityForResult(intent, CardEditorActivity.REQUEST_CODE_EDITOR);
                } else {
                    mSelectedGroupCardID = selectedCard.mID;
                    // loadCardViewerIfExist returns true only on two-pane layouts. It swaps the
                    // embedded card when the ID or modified time differs, and the list is then
                    // refreshed for the new selection.
                    if (loadCardViewerIfExist()) {
                        mCardAdapter.notifyDataSetChanged();
                    } else {
                        // Single-pane layouts hand the whole result list to the viewer's static
                        // list and open it at childPosition. A successful return is handled in
                        // onActivityResult under request code 9002.
                        CardViewerActivity.mCustomSimpleCardList.clear();
                        for (CardModel card : (CopyOnWriteArrayList<CardModel>) mSearchContacts.clone()) {
                            CardViewerActivity.mCustomSimpleCardList.add(card);
                        }
                        Intent intent = new Intent(SearchContactsActivity.this, CardViewerActivity.class);
                        intent.putExtra("query_list_type", 0);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("click_position", childPosition);
                        intent.putExtra("new_mode", 0);
                        startActivityForResult(intent, 9002);
                    }
                }
            }

            // A long press opens the selection screen with all current results and the pressed
            // childPosition. Returning true consumes the press so no normal click follows.
            public boolean onItemLongClick(View v, int groupPosition, int childPosition, int position) {
                SelectingActivity.mSelectingCardList.clear();
                for (CardModel card : (CopyOnWriteArrayList<CardModel>) mSearchContacts.clone()) {
                    SelectingActivity.mSelectingCardList.add(card);
                }
                Intent intent = new Intent(SearchContactsActivity.this, SelectingActivity.class);
                intent.putExtra("click_position", childPosition);
                startActivityForResult(intent, SelectingActivity.REQUEST_CODE_SELECTING);
                return true;
            }
        });

        loadCardViewerIfExist();
    }

    /**
     * Total number of advanced conditions across the five static lists, with null lists counting
     * as zero. Example: two contact conditions and one date condition give 3.
     */
    private int countCondition() {
        int num = 0;
        if (AdvancedSearchContactsFragment.mFilterContactCondition != null) {
            num += AdvancedSearchContactsFragment.mFilterContactCondition.size();
        }
        if (AdvancedSearchContactsFragment.mFilterCustomCondition != null) {
            num += AdvancedSearchContactsFragment.mFilterCustomCondition.size();
        }
        if (AdvancedSearchContactsFragment.mFilterCategoryCondition != null) {
            num += AdvancedSearchContactsFragment.mFilterCategoryCondition.size();
        }
        if (AdvancedSearchContactsFragment.mFilterDateCondition != null) {
            num += AdvancedSearchContactsFragment.mFilterDateCondition.size();
        }
        if (AdvancedSearchContactsFragment.mFilterAccountCondition != null) {
            num += AdvancedSearchContactsFragment.mFilterAccountCondition.size();
        }
        return num;
    }

    /**
     * Empties each of the five static condition lists in place, skipping any that are null.
     */
    private void clearCondition() {
        if (AdvancedSearchContactsFragment.mFilterContactCondition != null) {
            AdvancedSearchContactsFragment.mFilterContactCondition.clear();
        }
        if (AdvancedSearchContactsFragment.mFilterCustomCondition != null) {
            AdvancedSearchContactsFragment.mFilterCustomCondition.clear();
        }
        if (AdvancedSearchContactsFragment.mFilterCategoryCondition != null) {
            AdvancedSearchContactsFragment.mFilterCategoryCondition.clear();
        }
        if (AdvancedSearchContactsFragment.mFilterDateCondition != null) {
            AdvancedSearchContactsFragment.mFilterDateCondition.clear();
        }
        if (AdvancedSearchContactsFragment.mFilterAccountCondition != null) {
            AdvancedSearchContactsFragment.mFilterAccountCondition.clear();
        }
    }

    /**
     * Created once and reused by every search. It cannot be cancelled, so the user cannot dismiss
     * it while a task is running.
     */
    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(getResources().getString(R.string.Tip_find_duplicate_message_action_wait));
            mProgressDialog.setCancelable(false);
        }
        mProgressDialog.show();
    }

    private void hideProgressDialog() {
        try {
            // Dismisses only a visible dialog of an activity that is not finishing. Any exception
            // from dismiss is caught and logged.
            if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key repeats the back button's wait-then-finish logic. The method returns true
        // in both branches, so the default back handling never runs. Other keys go to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mIsSearchRunning) {
                final ProgressDialog progressDialog = new ProgressDialog(SearchContactsActivity.this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getResources().getString(R.string.Tip_find_duplicate_message_action_wait));
                progressDialog.setCancelable(false);
                progressDialog.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mSignal) {
                            try {
                                while (mIsSearchRunning) {
                                    mSignal.wait();
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        try {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        clearCondition();
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                }).start();
            } else {
                clearCondition();
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful returns refresh the list. 9002 is the editor or viewer and
        // REQUEST_CODE_SELECTING is selection; they rerun the keyword search only when no advanced
        // conditions are active. REQUEST_CODE_ADVANCED_SEARCH is advanced search, which returns
        // with its conditions stored in the fragment's static lists.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 9002 || requestCode == SelectingActivity.REQUEST_CODE_SELECTING) {
                // Reruns only when no advanced conditions are active. While an advanced result set
                // is shown, returns from these screens leave the list unchanged.
                if (countCondition() == 0) {
                    if (!mIsSearchRunning) {
                        if (mSearchHandler != null) {
                            mIsSearchRunning = true;
                            mIsNewKeyword = false;
                            mSearchHandler.postDelayed(mSearchRunnable, 0);
                        }
                    } else {
                        // While a search runs, only the flag is set. mHandler reruns the search
                        // only when the finished keyword differs from mKeyword, and otherwise it
                        // just resets the flag.
                        mIsNewKeyword = true;
                    }
                }
            } else if (requestCode == AdvancedSearchContactsActivity.REQUEST_CODE_ADVANCED_SEARCH) {
                // This repeats the reset done by mAdvanceSearchRunnable, so the keyword and the
                // search box are cleared even when a search is already running and no advanced
                // task starts here.
                if (mKeyword != null && mKeyword.length() > 0) {
                    mSearchContacts.clear();
                    mCardAdapter.putItems((CopyOnWriteArrayList<CardModel>) mSearchContacts.clone());
                    mCardAdapter.notifyDataSetChanged();
                }

                // Assigned before setText so onTextChanged returns early and does not clear the
                // conditions the advanced screen just stored.
                mKeyword = "";

                mSearchEditText.setText("");
                mClearButton.setVisibility(View.GONE);
                mClearButton.clearFocus();

                // If a search is already running, only mIsNewKeyword is set and no advanced task
                // is started here.
                if (!mIsSearchRunning) {
                    if (mSearchHandler != null) {
                        mIsSearchRunning = true;
                        mIsNewKeyword = false;
                        mSearchHandler.postDelayed(mAdvanceSearchRunnable, 0);
                    }
                } else {
                    mIsNewKeyword = true;
                }
            }
        }
    }

    /**
     * Only acts on two-pane layouts and returns whether the embedded viewer exists. It picks the
     * selected card from a clone of mSearchContacts, creates the viewer fragment on the first
     * call, and afterwards reloads it only when the shown card has changed.
     */
    private boolean loadCardViewerIfExist() {
        if (mIsCardViewerLayoutExist) {
            // If mSelectedGroupCardID matches none of the results, this freshly constructed
            // CardModel is what the viewer receives.
            CardModel selectedCard = new CardModel();
            CopyOnWriteArrayList<CardModel> contactList = (CopyOnWriteArrayList<CardModel>) mSearchContacts.clone();
            if (contactList != null && contactList.size() > 0) {
                // When there is no valid selection, the first result is selected and the
                // last-loaded record is cleared, which forces a reload below.
                if (!StringUtil.isValid(mSelectedGroupCardID)) {
                    mSelectedGroupCardID = contactList.get(0).mID;
                    mLastSelectedGroupCardID = null;
                    mLastSelectedGroupCardModifiedTime = null;
                }
                for (CardModel card : contactList) {
                    if (card.mID.equals(mSelectedGroupCardID)) {
                        selectedCard = card;
                        break;
                    }
                }
            } else {
                mLastSelectedGroupCardID = null;
                mLastSelectedGroupCardModifiedTime = null;
            }
            // The first call builds the fragment with a one-card static list at pager position 0.
            // Later calls reload through loadSimpleCardListTask(true) only on a change. Example:
            // the viewer last loaded card X with modified time T. A refresh that returns X with
            // time T skips the reload, while X with a newer time, or any other card, triggers one.
            if (mCardViewerPagerFragment == null) {
                CardViewerActivity.mCustomSimpleCardList.clear();
                CardViewerActivity.mCustomSimpleCardList.add(selectedCard);
                CardViewerActivity.mPagerPosition = 0;

                mCardViewerPagerFragment = CardViewerPagerFragment.newInstance(0);
                getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_CardViewerFragment, mCardViewerPagerFragment).commit();
            } else if (!StringUtil.isValid(mLastSelectedGroupCardID) || !mLastSelectedGroupCardID.equals(selectedCard.mID)
                    || !StringUtil.isValid(mLastSelectedGroupCardModifiedTime) || !mLastSelectedGroupCardModifiedTime.equals(selectedCard.mModifiedTime)) {
                CardViewerActivity.mCustomSimpleCardList.clear();
                CardViewerActivity.mCustomSimpleCardList.add(selectedCard);
                CardViewerActivity.mPagerPosition = 0;

                mCardViewerPagerFragment.loadSimpleCardListTask(true);
            }
            // The record is updated even when nothing was reloaded, so the next call compares
            // against the card now shown.
            mLastSelectedGroupCardID = selectedCard.mID;
            mLastSelectedGroupCardModifiedTime = selectedCard.mModifiedTime;

            return true;
        }
        return false;
    }

    /**
     * Keyword search. It copies mKeyword on the UI thread, queries matching cards in the
     * background with both Chinese script forms of the keyword, and reports back through mHandler
     * and mSignal.
     */
    private class SearchTask extends AsyncTask<Void, Void, Void> {

        private String mSearchKeyword;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // StringUtil.filterNull runs on the UI thread before doInBackground reads its copy of
            // mKeyword.
            mKeyword = StringUtil.filterNull(mKeyword);
            // The copy taken here fixes the keyword for this run, so edits made while the query
            // runs neither change what is searched nor the keyword reported in the finish message.
            mSearchKeyword = mKeyword;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (mSearchKeyword != null && mSearchKeyword.length() > 0) {
                // Taken only when a non-empty keyword is searched. Item clicks use it to recognise
                // unverified cards among the results.
                mUnverifiedContactsList = (CopyOnWriteArrayList<CardModel>) MainActivity.mUnverifiedCardList.clone();
                try {
                    // The keyword is converted to its simplified and traditional forms, and each
                    // form is compared with the keyword ignoring case to learn which script it is
                    // written in. When only one comparison matches, that form is passed first and
                    // the other form second. When both or neither match, a single-keyword query is
                    // used.
                    String simplifiedKeyword = JChineseConvertor.getInstance().t2s(mSearchKeyword);
                    String traditionalKeyword = JChineseConvertor.getInstance().s2t(mSearchKeyword);

                    boolean isTraditionalKeyword = mSearchKeyword.equalsIgnoreCase(traditionalKeyword) ? true : false;
                    boolean isSimplifiedKeyword = mSearchKeyword.equalsIgnoreCase(simplifiedKeyword) ? true : false;

                    if (isSimplifiedKeyword && !isTraditionalKeyword) {
                        if (mCategoryID.equals(Global.DEFAULT_UUID.FAVORITES)) {
                            Card card = DBManager.mCard;
                            // The favorites category filters a clone of
                            // MainActivity.mFavoritesList. Every other category uses the overload
                            // that takes this activity as context.
                            mSearchContacts = card.querySearchedCardList(simplifiedKeyword, traditionalKeyword, (CopyOnWriteArrayList<CardModel>) MainActivity.mFavoritesList.clone());
                        } else {
                            Card card = DBManager.mCard;
                            mSearchContacts = card.querySearchedCardList(SearchContactsActivity.this, simplifiedKeyword, traditionalKeyword);
                        }
                    } else if (isTraditionalKeyword && !isSimplifiedKeyword) {
                        if (mCategoryID.equals(Global.DEFAULT_UUID.FAVORITES)) {
                            Card card = DBManager.mCard;
                            mSearchContacts = card.querySearchedCardList(traditionalKeyword, simplifiedKeyword, (CopyOnWriteArrayList<CardModel>) MainActivity.mFavoritesList.clone());
                        } else {
                            Card card = DBManager.mCard;
                            mSearchContacts = card.querySearchedCardList(SearchContactsActivity.this, traditionalKeyword, simplifiedKeyword);
                        }
                    } else {
                        if (mCategoryID.equals(Global.DEFAULT_UUID.FAVORITES)) {
                            Card card = DBManager.mCard;
                            mSearchContacts = card.querySearchedCardList(mSearchKeyword, (CopyOnWriteArrayList<CardModel>) MainActivity.mFavoritesList.clone());
                        } else {
                            Card card = DBManager.mCard;
                            mSearchContacts = card.querySearchedCardList(SearchContactsActivity.this, mSearchKeyword);
                        }
                    }
                } catch (IOException e) {
                    // On IOException, mSearchContacts keeps its previous contents and the finish
                    // message below is still sent, so the handler shows whatever the list holds.
                    e.printStackTrace();
                }
            } else {
                // An empty keyword replaces the results with an empty list, which clears the
                // screen.
                mSearchContacts = new CopyOnWriteArrayList<>();
            }

            // Sent from the background thread. mHandler handles it on the UI thread and then
            // releases mIsSearchRunning.
            Message msg = new Message();
            msg.obj = mSearchKeyword;
            msg.what = FIND_SEARCH_FINISH;
            mHandler.sendMessage(msg);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Hides the spinner and wakes threads waiting on mSignal after a back press. This runs
            // after the finish message has been handled.
            hideProgressDialog();
            synchronized (mSignal) {
                mSignal.notifyAll();
            }
            super.onPostExecute(result);
        }

    }

    /**
     * Advanced search. It evaluates each group of static filter conditions into card IDs,
     * intersects the groups, loads the matching cards, and sorts them like the main card list
     * before reporting through mHandler.
     */
    private class AdvanceSearchTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Empties the results on the UI thread before the background work starts.
            mSearchContacts.clear();
        }

        /**
         * Turns one list of filter conditions into matching card IDs. Each filter runs its own
         * query, and filters are merged left to right: the first processed filter seeds the list,
         * and each later one is ANDed or ORed in according to its mCondition. A null or empty list
         * gives an empty result.
         */
        private ArrayList<String> searchContact(ArrayList<FilterCondition> kfilterList) {

            ArrayList<String> searchContact = new ArrayList<>();
            if (kfilterList != null && kfilterList.size() > 0) {

                try {
                    // position among the processed (not skipped) filters
                    int filterIndex = 0;
                    for (FilterCondition kfilter : kfilterList) {
                        // Filters of type 9999 are skipped entirely and do not count toward
                        // filterIndex.
                        if (kfilter.mFiledType == 9999) {
                            continue;
                        }
                        ArrayList<String> cardIDList = null;
                        // The first switch maps mFiledType to a FieldType restriction ending in "
                        // AND ", so the value clause from the second switch can be appended. Types
                        // without a case here, such as 12, 14, 15, 16, 18 and 19, keep the bare "
                        // WHERE ".
                        String query = " WHERE ";

                        switch (kfilter.mFiledType) {
                            case 0:
                                query += "(" + "FieldType=1";
                                query += " OR " + "FieldType=105";
                                query += ")";
                                query += " AND ";
                                break;
                            case 1:
                                query += "FieldType=2";
                                query += " AND ";
                                break;
                            case 2:
                                query += "FieldType=4";
                                query += " AND ";
                                break;
                            case 3:
                                query += "FieldType=5";
                                query += " AND ";
                                break;
                            case 4:
                                query += "FieldType=6";
                                query += " AND ";
                                break;
                            case 5:
                                query += "FieldType=3";
                                query += " AND ";
                                break;
                            case 6:
                                query += "FieldType=7";
                                query += " AND ";
                                break;
                            case 7:
                                query += "FieldType=8";
                                query += " AND ";
                                break;
                            case 8:
                                query += "FieldType=9";
                                query += " AND ";
                                break;
                            case 9:
                                query += "FieldType=15";
                                query += " AND ";
                                break;
                            case 10:
                                query += "FieldType=14";
                                query += " AND ";
                                break;
                            case 11:
                                query += "FieldType=11";
                                query += " AND ";
                                break;
                            case 13:
                                query += "(" + "FieldType=10";
                                query += " OR " + "FieldType=104";
                                query += ")";
                                query += " AND ";
                                break;
                            case 20:
                                query += "FieldType=101";
                                query += " AND ";
                                break;
                            default:
                                break;
                        }
                        switch (kfilter.mFiledType) {
                            case 0: {
                                String symbol = kfilter.mValue1;
                                if (symbol == null) {
                                    symbol = "";
                                }
                                // For mixed input where neither converted form equals the symbol,
                                // the raw symbol is used. Otherwise each column is matched against
                                // both forms, giving 20 placeholders for 10 columns. Selection
                                // values must stay in the same order as the placeholders:
                                // simplified, traditional, column by column.
                                String keywordSimplified = JChineseConvertor.getInstance().t2s(symbol);
                                String keywordTraditional = JChineseConvertor.getInstance().s2t(symbol);

                                boolean isTraditionalKeyword = symbol.equalsIgnoreCase(keywordTraditional) ? true : false;
                                boolean isSimplifiedKeyword = symbol.equalsIgnoreCase(keywordSimplified) ? true : false;
                                query += "(";
                                String[] selection;
                                if (isSimplifiedKeyword || isTraditionalKeyword) {
                                    query += "FieldValue LIKE ? OR FieldValue LIKE ?";
                                    query += " OR Data1 LIKE ? OR Data1 LIKE ?";
                                    query += " OR Data2 LIKE ? OR Data2 LIKE ?";
                                    query += " OR Data3 LIKE ? OR Data3 LIKE ?";
                                    query += " OR Data4 LIKE ? OR Data4 LIKE ?";
                                    query += " OR Data5 LIKE ? OR Data5 LIKE ?";
                                    query += " OR Data6 LIKE ? OR Data6 LIKE ?";
                                    query += " OR Data7 LIKE ? OR Data7 LIKE ?";
                                    query += " OR Data8 LIKE ? OR Data8 LIKE ?";
                                    query += " OR Data9 LIKE ? OR Data9 LIKE ?";

                                    selection = new String[]{"%" + keywordSimplified + "%",
                                            "%" + keywordTraditional + "%",
                                            "%" + keywordSimplified + "%",
                                            "%" + keywordTraditional + "%",
                                            "%" + keywordSimplified + "%",
                                            "%" + keywordTraditional + "%",
                                            "%" + keywordSimplified + "%",
                                            "%" + keywordTraditional + "%",
                                            "%" + keywordSimplified + "%",
                                            "%" + keywordTraditional + "%",
                                            "%" + keywordSimplified + "%",
                                            "%" + keywordTraditional + "%",
                                            "%" + keywordSimplified + "%",
                                            "%" + keywordTraditional + "%",
                                            "%" + keywordSimplified + "%",
                                            "%" + keywordTraditional + "%",
                                            "%" + keywordSimplified + "%",
                                            "%" + keywordTraditional + "%",
                                            "%" + keywordSimplified + "%",
                                            "%" + keywordTraditional + "%"};
                                } else {
                                    query += "FieldValue LIKE ?";
                                    query += " OR Data1 LIKE ?";
                                    query += " OR Data2 LIKE ?";
                                    query += " OR Data3 LIKE ?";
                                    query += " OR Data4 LIKE ?";
                                    query += " OR Data5 LIKE ?";
                                    query += " OR Data6 LIKE ?";
                                    query += " OR Data7 LIKE ?";
                                    query += " OR Data8 LIKE ?";
                                    query += " OR Data9 LIKE ?";

                                    // Example: a symbol "ab" binds "%ab%" to each of the ten
                                    // placeholders, so a card matches if any listed column
                                    // contains "ab".
                                    selection = new String[]{"%" + symbol + "%",
                                            "%" + symbol + "%",
                                            "%" + symbol + "%",
                                            "%" + symbol + "%",
                                            "%" + symbol + "%",
                                            "%" + symbol + "%",
                                            "%" + symbol + "%",
                                            "%" + symbol + "%",
                                            "%" + symbol + "%",
                                            "%" + symbol + "%"};
                                }
                                query += ")";
                                Card cardtable = DBManager.mCard;
                                cardIDList = cardtable.queryAdvanceSearchedCardList(query, selection);
                                break;
                            }
                            // Types 1 to 3 share one clause over FieldValue and Data1, Data2,
                            // Data4 and Data6, with the same two-form rule as type 0.
                            case 1:
                            case 2:
                            case 3: {
                                String symbol = kfilter.mValue1;
                                if (symbol == null) {
                                    symbol = "";
                                }
                                String keywordSimplified = JChineseConvertor.getInstance().t2s(symbol);
                                String keywordTraditional = JChineseConvertor.getInstance().s2t(symbol);

                                boolean isTraditionalKeyword = symbol.equalsIgnoreCase(keywordTraditional) ? true : false;
                                boolean isSimplifiedKeyword = symbol.equalsIgnoreCase(keywordSimplified) ? true : false;
                                query += "(";
                                String[] selection;
                                if (isSimplifiedKeyword || isTraditionalKeyword) {
                                    query += "FieldValue LIKE ? OR FieldValue LIKE ?";
                                    query += " OR Data1 LIKE ? OR Data1 LIKE ?";
                                    query += " OR Data2 LIKE ? OR Data2 LIKE ?";
                                    query += " OR Data4 LIKE ? OR Data4 LIKE ?";
                                    query += " OR Data6 LIKE ? OR Data6 LIKE ?";

                                    selection = new String[]{"%" + keywordSimplified + "%",
                                            "%" + keywordTraditional + "%",
                                            "%" + keywordSimplified + "%",
                                            "%" + keywordTraditional + "%",
                                            "%" + keywordSimplified + "%",
                                            "%" + keywordTraditional + "%",
                                            "%" + keywordSimplified + "%",
                                            "%" + keywordTraditional + "%",
                                            "%" + keywordSimplified + "%",
                                            "%" + keywordTraditional + "%"};
                                } else {
                                    query += "FieldValue LIKE ?";
                                    query += " OR Data1 LIKE ?";
                                    query += " OR Data2 LIKE ?";
                                    query += " OR Data4 LIKE ?";
                                    query += " OR Data6 LIKE ?";

                                    selection = new String[]{"%" + symbol + "%",
                                            "%" + symbol + "%",
                                            "%" + symbol + "%",
                                            "%" + symbol + "%",
                                            "%" + symbol + "%"};
                                }
                                query += ")";
                                Card cardtable = DBManager.mCard;
                                cardIDList = cardtable.queryAdvanceSearchedCardList(query, selection);
                                break;
                            }
                            // Type 5 checks FieldValue and Data1 to Data6. It closes the clause
                            // and runs the query inside each branch.
                            case 5: {
                                String symbol = kfilter.mValue1;
                                if (symbol == null) {
                                    symbol = "";
                                }
                                String keywordSimplified = JChineseConvertor.getInstance().t2s(symbol);
                                String keywordTraditional = JChineseConvertor.getInstance().s2t(symbol);

                                boolean isTraditionalKeyword = symbol.equalsIgnoreCase(keywordTraditional) ? true : false;
                                boolean isSimplifiedKeyword = symbol.equalsIgnoreCase(keywordSimplified) ? true : false;
                                query += "(";
                                if (isSimplifiedKeyword || isTraditionalKeyword) {
                                    query += "FieldValue LIKE ? OR FieldValue LIKE ?";
                                    query += " OR Data1 LIKE ? OR Data1 LIKE ?";
                                    query += " OR Data2 LIKE ? OR Data2 LIKE ?";
                                    query += " OR Data3 LIKE ? OR Data3 LIKE ?";
                                    query += " OR Data4 LIKE ? OR Data4 LIKE ?";
                                    query += " OR Data5 LIKE ? OR Data5 LIKE ?";
                                    query += " OR Data6 LIKE ? OR Data6 LIKE ?";

                                    String[] selection = new String[]{"%" + keywordSimplified + "%",
                                            "%" + keywordTraditional + "%",
                                            "%" + keywordSimplified + "%",
                                            "%" + keywordTraditional + "%",
                                            "%" + keywordSimplified + "%",
                                            "%" + keywordTraditional + "%",
                                            "%" + keywordSimplified + "%",
                                            "%" + keywordTraditional + "%",
                                            "%" + keywordSimplified + "%",
                                            "%" + keywordTraditional + "%",
                                            "%" + keywordSimplified + "%",
                                            "%" + keywordTraditional + "%",
                                            "%" + keywordSimplified + "%",
                                            "%" + keywordTraditional + "%"};
                                    query += ")";
                                    Card cardtable = DBManager.mCard;
                                    cardIDList = cardtable.queryAdvanceSearchedCardList(query, selection);

                                } else {
                                    query += "FieldValue LIKE ?";
                                    query += " OR Data1 LIKE ?";
                                    query += " OR Data2 LIKE ?";
                                    query += " OR Data3 LIKE ?";
                                    query += " OR Data4 LIKE ?";
                                    query += " OR Data5 LIKE ?";
                                    query += " OR Data6 LIKE ?";

                                    String[] selection = new String[]{"%" + symbol + "%",
                                            "%" + symbol + "%",
                                            "%" + symbol + "%",
                                            "%" + symbol + "%",
                                            "%" + symbol + "%",
                                            "%" + symbol + "%",
                                            "%" + symbol + "%"};
                                    query += ")";
                                    Card cardtable = DBManager.mCard;
                                    cardIDList = cardtable.queryAdvanceSearchedCardList(query, selection);
                                }

                                break;
                            }
                            // These types match the filter text against FieldValue only, with a
                            // null value treated as "" so it binds as "%%".
                            case 4:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11: {
                                String value1 = kfilter.mValue1;
                                if (value1 == null) {
                                    value1 = "";
                                }
                                query += "FieldValue LIKE ?";
                                String[] selection1 = new String[]{"%" + value1 + "%"};
                                Card table = DBManager.mCard;
                                cardIDList = table.queryAdvanceSearchedCardList(query, selection1);
                                break;
                            }
                            // Category filter: card models are fetched for the category values in
                            // mValues, and their IDs are collected.
                            case 12: {
                                Card cardtable1 = DBManager.mCard;
                                CopyOnWriteArrayList<CardModel> cardlist = cardtable1.querySimpleCardListBySearch(SearchContactsActivity.this, kfilter.mValues, true);
                                cardIDList = new ArrayList<String>();
                                for (CardModel card : cardlist) {
                                    cardIDList.add(card.mID);
                                }
                                break;
                            }
                            // Account filters pass a column name and mValues to
                            // queryCardByAccount: owner, creator or editor, for types 14, 15 and
                            // 16 respectively.
                            case 14: {
                                Card cardTable1 = DBManager.mCard;
                                cardIDList = cardTable1.queryCardByAccount("OwnerGUID", kfilter.mValues);
                                break;
                            }
                            case 15: {
                                Card cardTable1 = DBManager.mCard;
                                cardIDList = cardTable1.queryCardByAccount("CreatorGUID", kfilter.mValues);
                                break;
                            }
                            case 16: {
                                Card cardTable1 = DBManager.mCard;
                                cardIDList = cardTable1.queryCardByAccount("EditorGUID", kfilter.mValues);
                                break;
                            }
                            // Creation-date range. The values are written into the SQL text
                            // between single quotes instead of being bound. A start value gives a
                            // lower bound, and with an end value an upper bound is added.
                            case 18: {
                                String value1 = kfilter.mValue1;
                                String value2 = kfilter.mValue2;
                                if (value1 != null && value1.length() > 0) {
                                    query += "CreateTime >= '" + value1 + "'";
                                    if (value2 != null && value2.length() > 0) {
                                        query += " AND ";
                                        query += "CreateTime <= '" + value2 + "'";
                                    }
                                } else {
                                    query += "CreateTime <= '" + value2 + "'";
                                }

                                Card cardTable = DBManager.mCard;
                                cardIDList = cardTable.queryAdvanceSearchedCardListByDate(query);
                                break;
                            }
                            // Same range rule as type 18, applied to ModifiedTime. An upper bound
                            // alone is used only when value2 is non-empty.
                            case 19: {
                                String value1 = kfilter.mValue1;
                                String value2 = kfilter.mValue2;
                                if (value1 != null && value1.length() > 0) {
                                    query += "ModifiedTime >= '" + value1 + "'";
                                    if (value2 != null && value2.length() > 0) {
                                        query += " AND ";
                                        query += "ModifiedTime <= '" + value2 + "'";
                                    }
                                } else {
                                    if (value2 != null && value2.length() > 0) {
                                        query += "ModifiedTime <= '" + value2 + "'";
                                    }
                                }

                                Card cTable = DBManager.mCard;
                                cardIDList = cTable.queryAdvanceSearchedCardListByDate(query);
                                break;
                            }
                            case 20: //Customize card
                                // Custom fields (prefix FieldType=101) branch on mValueType. Value
                                // types not listed yield null, which the merging step below
                                // ignores.
                                switch (kfilter.mValueType) {
                                    case 1: {
                                        String value1 = kfilter.mValue1;

                                        query += "FieldValue LIKE ?";
                                        String[] selection1 = new String[]{"%" + value1 + "%"};
                                        Card table = DBManager.mCard;
                                        cardIDList = table.queryAdvanceSearchedCardList(query, selection1);
                                        break;
                                    }
                                    case 2:
                                    case 6:
                                        if (kfilter.mValue1 != null && kfilter.mValue1.length() > 0) {
                                            // Bounds are parsed with Float.valueOf and written
                                            // into the SQL as numbers, so no selection arguments
                                            // are passed. Example: mValue1 "10" and an empty
                                            // mValue2 give "FieldType=101 AND CAST(FieldValue AS
                                            // NUMBER) >= 10.0".
                                            query += "CAST(FieldValue AS NUMBER) >= " + Float.valueOf(kfilter.mValue1).floatValue();
                                            if (kfilter.mValue2 != null && kfilter.mValue2.length() > 0) {
                                                query += " AND ";
                                                query += "CAST(FieldValue AS NUMBER) <= " + Float.valueOf(kfilter.mValue2).floatValue();
                                            }
                                        } else {
                                            if (kfilter.mValue2 != null && kfilter.mValue2.length() > 0) {
                                                query += "CAST(FieldValue AS NUMBER) <= " + Float.valueOf(kfilter.mValue2).floatValue();
                                            }
                                        }
                                        Card table3 = DBManager.mCard;
                                        cardIDList = table3.queryAdvanceSearchedCardList(query, null);

                                        break;
                                    case 5: {
                                        String text = "";
                                        // One "FieldValue LIKE ?" per option, joined by OR. Each
                                        // option's guid is bound as "%guid%" in the same order.
                                        // Example: options with guids g1 and g2 give two
                                        // placeholders bound to "%g1%" and "%g2%".
                                        for (CustomFieldContentDto fieldListDto : kfilter.mCustomOptionValues) {
                                            if (text.length() > 0) {
                                                text += " OR ";
                                            }
                                            text += "FieldValue LIKE ?";
                                        }
                                        query += text;
                                        String[] selectionGUID = new String[kfilter.mCustomOptionValues.size()];
                                        int index = 0;
                                        for (CustomFieldContentDto fieldListDto : kfilter.mCustomOptionValues) {
                                            selectionGUID[index] = "%" + fieldListDto.guid + "%";
                                            index++;
                                        }

                                        Card table1 = DBManager.mCard;
                                        cardIDList = table1.queryAdvanceSearchedCardList(query, selectionGUID);

                                        break;
                                    }
                                    case 3:
                                    case 7: {
                                        String value1 = kfilter.mValue1;
                                        String value2 = kfilter.mValue2;
                                        if (value1 != null && value1.length() > 0) {
                                            // The start day stays a bare date, which sorts before
                                            // every value of that day ("yyyy-MM-dd 00:00:00.000"
                                            // as the editor stores it, or with a T), and the end
                                            // day gets T23:59:59Z, so both whole days fall within
                                            // the range.
                                            query += "FieldValue >= ?";
                                            String[] selection3;
                                            if (value2 != null && value2.length() > 0) {
                                                value2 += "T23:59:59Z";
                                                query += " AND ";
                                                query += "FieldValue <= ?";
                                                selection3 = new String[]{value1, value2};
                                            } else {
                                                selection3 = new String[]{value1};
                                            }
                                            Card table2 = DBManager.mCard;
                                            cardIDList = table2.queryAdvanceSearchedCardList(query, selection3);
                                        } else {
                                            // With no start date, only the upper bound on the end
                                            // day is applied.
                                            value2 += "T23:59:59Z";

                                            query += "FieldValue <= ?";
                                            String[] selection4 = new String[]{value2};
                                            Card table2 = DBManager.mCard;
                                            cardIDList = table2.queryAdvanceSearchedCardList(query, selection4);
                                        }
                                        break;
                                    }
                                    default:
                                        cardIDList = null;
                                        break;
                                }

                                break;
                            default:
                                cardIDList = null;
                                break;
                        }

                        // AND (mCondition 0) intersects through andCondition, and a null list
                        // leaves the result unchanged. Any other mCondition unions the lists and
                        // removes duplicates. Example OR: [B, A] plus [A, C] sorts to [A, A, B,
                        // C]. A is recorded once because it equals its neighbour, and removing one
                        // copy leaves [A, B, C].
                        if (filterIndex != 0) {
                            if (kfilter.mCondition == 0) {
                                if (cardIDList != null) {
                                    searchContact = andCondition(searchContact, cardIDList);
                                }
                            } else {
                                if (cardIDList != null && cardIDList.size() > 0) {
                                    searchContact.addAll(cardIDList);
                                }
                                if (searchContact.size() > 1) {
                                    Collections.sort(searchContact, new IDComparator());
                                    ArrayList<String> removeItem = new ArrayList<>();
                                    int i = 0;
                                    while (i < searchContact.size()) {
                                        if (i == searchContact.size() - 1) {
                                            break;
                                        } else if (searchContact.get(i).compareToIgnoreCase(searchContact.get(i + 1)) == 0) {
                                            removeItem.add(searchContact.get(i));
                                        }
                                        i++;
                                    }
                                    for (String id : removeItem) {
                                        searchContact.remove(id);
                                    }
                                }
                            }
                        } else if (cardIDList != null) {
                            if (cardIDList.size() > 0) {
                                searchContact.addAll(cardIDList);
                            }
                        }
                        filterIndex++;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return searchContact;
        }


        /**
         * Keeps only the IDs in searchContact that also occur in cardIDList, comparing
         * case-insensitively. It sorts both lists and walks them together, and it modifies and
         * returns the list it was given. Example: searchContact [C, A, B] and cardIDList [B, D, A]
         * sort to [A, B, C] and [A, B, D]. A and B are found, but C stops at D because C is less
         * than D, so C is removed and [A, B] remains.
         */
        private ArrayList<String> andCondition(ArrayList<String> searchContact, ArrayList<String> cardIDList) {
            ArrayList<String> removeItem;
            removeItem = new ArrayList<>();
            if (cardIDList != null) {
                Collections.sort(cardIDList, new IDComparator());
                Collections.sort(searchContact, new IDComparator());
                int index = 0;
                for (int i = 0; i < searchContact.size(); i++) {
                    boolean havevalue = false;
                    for (int j = index; j < cardIDList.size(); j++) {
                        if (searchContact.get(i).compareToIgnoreCase(cardIDList.get(j)) == 0) {
                            havevalue = true;
                            break;
                        } else if (searchContact.get(i).compareToIgnoreCase(cardIDList.get(j)) < 0) {
                            // Moves the scan start forward to the first ID larger than the current
                            // one, so later, larger IDs do not rescan smaller entries.
                            index = j;
                            break;
                        }
                    }
                    if (!havevalue) {
                        removeItem.add(searchContact.get(i));
                    }
                }
                for (String id : removeItem) {
                    searchContact.remove(id);
                }
            }
            return searchContact;
        }

        /**
         * Evaluates the contact, custom, category, date and account groups in that order and
         * intersects their results. preStop stays true while the chain should continue. A group
         * with conditions but no matches empties the result and skips every later group. Example:
         * contact gives [A, B, C], custom gives [B, C, D] and the intersection is [B, C]; if
         * category then matches nothing, the result becomes empty.
         */
        @Override
        protected Void doInBackground(Void... params) {

            ArrayList<String> cardIDList = new ArrayList<String>();

            boolean preStop = false;
            if (AdvancedSearchContactsFragment.mFilterContactCondition != null && AdvancedSearchContactsFragment.mFilterContactCondition.size() > 0) {
                ArrayList<String> tempCardIDList = searchContact(AdvancedSearchContactsFragment.mFilterContactCondition);
                if (tempCardIDList != null && tempCardIDList.size() > 0) {
                    cardIDList.addAll(tempCardIDList);
                    preStop = true;
                }
            } else {
                // With no contact conditions the chain continues with an empty list, so the next
                // group that finds matches seeds it.
                preStop = true;
            }

            if (preStop == true && AdvancedSearchContactsFragment.mFilterCustomCondition != null && AdvancedSearchContactsFragment.mFilterCustomCondition.size() > 0) {
                ArrayList<String> tempCardIDList = searchContact(AdvancedSearchContactsFragment.mFilterCustomCondition);
                if (tempCardIDList != null && tempCardIDList.size() > 0) {
                    // An empty list at this point means no earlier group contributed, so this
                    // group's IDs are taken as they are instead of being intersected.
                    if (cardIDList.size() == 0) { //get the first condition
                        cardIDList.addAll(tempCardIDList);
                    } else {
                        cardIDList = andCondition(cardIDList, tempCardIDList);
                        if (cardIDList.size() == 0) {
                            preStop = false;
                        }
                    }
                } else {
                    // Conditions that match nothing make the whole advanced search empty.
                    cardIDList.clear();
                    preStop = false;
                }
            }
            if (preStop == true && AdvancedSearchContactsFragment.mFilterCategoryCondition != null && AdvancedSearchContactsFragment.mFilterCategoryCondition.size() > 0) {
                ArrayList<String> tempCardIDList = searchContact(AdvancedSearchContactsFragment.mFilterCategoryCondition);
                if (tempCardIDList != null && tempCardIDList.size() > 0) {
                    if (cardIDList != null && cardIDList.size() == 0) { //get the first condition
                        cardIDList.addAll(tempCardIDList);
                    } else {
                        cardIDList = andCondition(cardIDList, tempCardIDList);
                        if (cardIDList.size() == 0) {
                            preStop = false;
                        }
                    }
                } else {
                    cardIDList.clear();
                    preStop = false;
                }
            }
            if (preStop == true && AdvancedSearchContactsFragment.mFilterDateCondition != null && AdvancedSearchContactsFragment.mFilterDateCondition.size() > 0) {
                ArrayList<String> tempCardIDList = searchContact(AdvancedSearchContactsFragment.mFilterDateCondition);
                if (tempCardIDList != null && tempCardIDList.size() > 0) {
                    if (cardIDList != null && cardIDList.size() == 0) { //get the first condition
                        cardIDList.addAll(tempCardIDList);
                    } else {
                        cardIDList = andCondition(cardIDList, tempCardIDList);
                        if (cardIDList.size() == 0) {
                            preStop = false;
                        }
                    }
                } else {
                    cardIDList.clear();
                    preStop = false;
                }
            }
            // The account group is the last one, so it no longer needs to update preStop.
            if (preStop == true && AdvancedSearchContactsFragment.mFilterAccountCondition != null && AdvancedSearchContactsFragment.mFilterAccountCondition.size() > 0) {
                ArrayList<String> tempCardIDList = searchContact(AdvancedSearchContactsFragment.mFilterAccountCondition);
                if (tempCardIDList != null && tempCardIDList.size() > 0) {
                    if (cardIDList != null && cardIDList.size() == 0) { //get the first condition
                        cardIDList.addAll(tempCardIDList);
                    } else {
                        cardIDList = andCondition(cardIDList, tempCardIDList);
                    }
                } else {
                    cardIDList.clear();
                }
            }

            // Cleared again on the background thread, so the refill below starts from an empty
            // list.
            if (mSearchContacts == null) {
                mSearchContacts = new CopyOnWriteArrayList<>();
            } else {
                mSearchContacts.clear();
            }
            if (cardIDList != null && cardIDList.size() > 0) {
                mUnverifiedContactsList = (CopyOnWriteArrayList<CardModel>) MainActivity.mUnverifiedCardList.clone();
                Card card = DBManager.mCard;

                // All cards are loaded and sorted by ID, ignoring case, so Bsearch can find each
                // matched ID in logarithmic time. IDs with no matching card are dropped.
                ArrayList<CardModel> simpleCardLists = card.querySimpleCardListBySearch(SearchContactsActivity.this, Global.DEFAULT_UUID.ALL, false);
                Collections.sort(simpleCardLists, new Comparator<CardModel>() {
                    public int compare(CardModel card1, CardModel card2) {
                        if (card1.mID.compareToIgnoreCase(card2.mID) > 0) {
                            return 1;
                        } else {
                            return -1;
                        }
                    }
                });
                ArrayList<CardModel> tempSearchContacts = new ArrayList<CardModel>();
                for (String keyID : cardIDList) {
                    CardModel searchModel = Bsearch(simpleCardLists, 0, simpleCardLists.size() - 1, keyID);
                    if (searchModel != null) {
                        tempSearchContacts.add(searchModel);
                    }
                }
                // Sort fields 0 and 1 first order the results by the index-language comparator,
                // then by name (0) or company (1) within each index letter. Any other value keeps
                // the order of cardIDList.
                int sortMode = AppPreferenceManager.getInstance().getSortField(SearchContactsActivity.this);
                if (sortMode == 0 || sortMode == 1) {
                    int sortLanguageMode = CardModelManager.getSortLangFromIndexMode(SearchContactsActivity.this);
                    // Index language modes 1 to 7 pick a script-specific comparator. Any other
                    // mode uses the English comparator.
                    switch (sortLanguageMode) {
                        case 1:
                            Collections.sort(tempSearchContacts, new KoreanComparator());
                            break;
                        case 2:
                            Collections.sort(tempSearchContacts, new HiraganaComparator());
                            break;
                        case 3:
                            Collections.sort(tempSearchContacts, new ZhuyinComparator());
                            break;
                        case 4:
                            Collections.sort(tempSearchContacts, new PinyinComparator());
                            break;
                        case 5:
                            Collections.sort(tempSearchContacts, new StrokeComparator());
                            break;
                        case 6:
                            Collections.sort(tempSearchContacts, new ThaiComparator());
                            break;
                        case 7:
                            Collections.sort(tempSearchContacts, new SwedenComparator());
                            break;
                        default:
                            Collections.sort(tempSearchContacts, new EnglishComparator());
                    }

                    // sort each group of cards sharing the same index letter
                    String currentLetter = null;
                    int startPosition = 0;
                    // Example with letters [A, A, B, B]: at index 2 the letter changes, so
                    // sublist(0, 2) is sorted. At index 3, the last item and the same letter,
                    // sublist(2, 4) is sorted. With letters [A, A, B], index 2 is the last item
                    // with a new letter, so only sublist(0, 2) is sorted and the lone B stays as
                    // it is.
                    for (int index = 0; index < tempSearchContacts.size(); index++) {
                        CardModel contact = tempSearchContacts.get(index);
                        if (currentLetter == null) {
                            currentLetter = contact.mLetter;
                        } else {
                            if (currentLetter.equalsIgnoreCase(contact.mLetter) && index != tempSearchContacts.size() - 1) {
                                continue;
                            }
                            int endIndex = -1;
                            if (currentLetter.equalsIgnoreCase(contact.mLetter) && index == tempSearchContacts.size() - 1) {
                                if (index == tempSearchContacts.size() - 1) {
                                    endIndex = tempSearchContacts.size();
                                } else {
                                    endIndex = index;
                                }
                            } else {
                                if (index == tempSearchContacts.size() - 1) {
                                    endIndex = tempSearchContacts.size() - 1;
                                } else {
                                    endIndex = index;
                                }
                            }
                            if (sortMode == 0) {
                                Collections.sort(tempSearchContacts.subList(startPosition, endIndex), new NameComparator());
                            } else if (sortMode == 1) {
                                Collections.sort(tempSearchContacts.subList(startPosition, endIndex), new CompanyComparator());
                            }
                            currentLetter = contact.mLetter;
                        }
                        startPosition = index;
                    }
                }
                // Results are appended to the same list object, so the adapter only sees them once
                // mHandler pushes a clone.
                for (CardModel model : tempSearchContacts) {
                    mSearchContacts.add(model);
                }
            }
            final Message msg = new Message();
            // Reports mKeyword, which was set to "" before this task started. If the user typed a
            // new keyword during the search, the handler sees the difference and reruns the
            // keyword search.
            msg.obj = mKeyword;
            msg.what = FIND_SEARCH_FINISH;
            mHandler.sendMessage(msg);
            return null;
        }

        // binary search
        CardModel Bsearch(ArrayList<CardModel> ascArray, int lowIndex, int highIndex, String ID) {
            // Recursive binary search over ascArray, which must be sorted ascending by mID
            // ignoring case. It returns the card whose ID matches, or null once the range is
            // empty.
            int midIndex;

            if (lowIndex <= highIndex) {
                // The midpoint is computed without adding lowIndex and highIndex together, which
                // avoids int overflow. Example: low 0 and high 9 give mid 4.
                midIndex = lowIndex + (highIndex - lowIndex) / 2;
                if (ID.compareToIgnoreCase(ascArray.get(midIndex).mID) == 0) {
                    return ascArray.get(midIndex);
                } else if (ID.compareToIgnoreCase(ascArray.get(midIndex).mID) < 0) {
                    return Bsearch(ascArray, lowIndex, midIndex - 1, ID);
                } else {
                    return Bsearch(ascArray, midIndex + 1, highIndex, ID);
                }
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            // Hides the spinner and wakes back-press threads waiting on mSignal, as in SearchTask.
            hideProgressDialog();
            synchronized (mSignal) {
                mSignal.notifyAll();
            }
            super.onPostExecute(result);
        }

    }
}
