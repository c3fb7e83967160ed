/*
 * Shows the main card list as a pull-to-refresh RecyclerView, with a vertical letter index bar
 * beside it and floating buttons that open search, the camera and several add or import screens.
 * The list adapter and the index state live in static fields on MainActivity: the selected letter
 * position, the final letter, the selected card ID and the reload flag. The scroll listener, the
 * index-bar touch handler, redrawIndexBar and drawIndexBar all read and write those fields.
 * drawIndexBar either rebuilds the bar's child views from the letter table and interval table of
 * the current sort language, or only recolours the existing children, and the reload flag picks
 * which. The bar's slot size comes from its measured height, so building it waits for global
 * layout, and a layout listener added in onResume and removed in onPause redraws the bar whenever
 * the list grows taller.
 */
package com.zenvetia.bcr.worldcard.interfaces.cardholder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvetia.bcr.worldcard.activities.CardEditorActivity;
import com.zenvetia.bcr.worldcard.activities.ImportActivity;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.activities.SearchContactsActivity;
import com.zenvetia.bcr.worldcard.activities.SecretaryActivity;
import com.zenvetia.bcr.worldcard.defs.UIDefs;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.refreshlayout.BGANormalRefreshViewHolder;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.refreshlayout.BGARefreshLayout;
import com.zenvetia.bcr.worldcard.interfaces.main.floatingactionbutton.FloatingActionButton;
import com.zenvetia.bcr.worldcard.interfaces.main.floatingactionbutton.FloatingActionMenu;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.services.SyncService;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.NetworkUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.camera.Camera;
import com.zenvetia.camera.CameraPref;
import com.zenvetia.emailsignaturecomponent.ESDefine;
import com.zenvetia.emailsignaturecomponent.EmailSignatureMain;
import com.zenvetia.fileexplorer.FEPref;
import com.zenvetia.fileexplorer.FileExplorerMainActivity;

import java.util.ArrayList;

/**
 * Acts as the refresh layout's delegate so the pull-to-refresh view reports to this fragment; the
 * begin-refresh callback is empty, and the spinner is shown and hidden through setRefreshUI.
 */
public class CardHolderFragment extends Fragment implements BGARefreshLayout.BGARefreshLayoutDelegate {
    /**
     * These public views are assigned in onCreateView and stay null until then.
     */
    public BGARefreshLayout mRefreshCardList;
    public RecyclerView mRecyclerViewCardList;
    public LinearLayout mIndexBar;
    public FloatingActionMenu mFabAdd;
    public FloatingActionButton mFabCamera;

    /**
     * Shown only while MainActivity's group card list is empty; setCardListUI toggles it.
     */
    private TextView mTextViewNoData;
    /**
     * Bubble that shows the letter under the finger while the index bar is touched;
     * setSelectedIndex hides it for an empty or invalid letter.
     */
    private TextView mTextViewSelectedIndex;

    /**
     * Host set in onAttach and used for views, dialogs and intents; several handlers cast it to
     * MainActivity, so those paths need that host.
     */
    private Activity mActivity;

    /**
     * Full letter table of the current sort language. It starts empty, so every path checks its
     * length before indexing, and it is replaced whenever redrawIndexBar or drawIndexBar picks a
     * table.
     */
    private String[] mIndexBarTable = new String[0];
    /**
     * Positions in mIndexBarTable of the letters drawn as labels, one entry per label; label k
     * covers table positions from entry k up to just before entry k+1, and the last label covers
     * the rest of the table.
     */
    private int[] mIndexBarTableInterval = new int[0];
    /**
     * Pixel height of one label slot, which is the bar height divided by the label count. It stays
     * 0 until drawIndexBar rebuilds after layout, and the touch handler skips its position mapping
     * while it is 0, so it never divides by zero.
     */
    private int mSubHeight = 0;

    /**
     * Letter passed to drawIndexBar last time; drawIndexBar does nothing for the same letter
     * unless asked to relayout, and the scroll listener compares against it before posting a
     * redraw.
     */
    private String mLastIndexLetter = "";
    /**
     * Tallest list height seen by the index layout listener; it is reset to 0 whenever the
     * listener is added or removed, so the first positive height after registering triggers a
     * draw.
     */
    private int mLastCardListHeight;

    /**
     * Kept so onPause can unregister the same instance. Null means nothing is registered, which
     * stops onCreateView and onResume from adding it twice.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListenerIndex = null;

    /**
     * Synchronized on the class; it only builds a fragment with no arguments.
     */
    public static synchronized CardHolderFragment newInstance() {
        return new CardHolderFragment();
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        this.mActivity = activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i("ZenveTia", "CardHolderFragment onActivityCreated()");
        this.mRecyclerViewCardList.setAdapter(MainActivity.mGroupCardAdapter);
        Log.i("ZenveTia", "setCardListUI(4)");
        this.setCardListUI();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("ZenveTia", "CardHolderFragment onCreate()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("ZenveTia", "CardHolderFragment onCreateView()");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_cardholder, container, false);

        this.mRefreshCardList = view.findViewById(R.id.swipe_refresh_widget);
        this.mRefreshCardList.setDelegate(this);
        this.mRefreshCardList.setRefreshViewHolder(new BGANormalRefreshViewHolder(this.mActivity));

        this.mRecyclerViewCardList = view.findViewById(R.id.recyclerView_CardList);
        this.mRecyclerViewCardList.setLayoutManager(new WrapContentLinearLayoutManager(this.mActivity));
        // Keeps the index bar and the selected card in step with the row at the top of the list as
        // it scrolls.
        this.mRecyclerViewCardList.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Any scroll movement closes an open add menu.
                CardHolderFragment.this.closeFloatingActionMenu();
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // The first visible position is -1 when no row is laid out, so that case is
                // skipped below.
                int lfvip = layoutManager.findFirstVisibleItemPosition();

                // The adapter's count is checked again so that a position from an older layout
                // never reads past the current item list.
                if (lfvip != -1 && lfvip < MainActivity.mGroupCardAdapter.getItemCount()) {
                    CardHolderAdapter.Item item = MainActivity.mGroupCardAdapter.getItem(lfvip);
                    // An entry row gives the letter stored on the card itself. The selected card
                    // ID follows the top card only while no card viewer layout is shown, so an
                    // open viewer keeps its card.
                    if (item instanceof CardHolderAdapter.EntryItem) {
                        MainActivity.mFinalLetter = ((CardHolderAdapter.EntryItem) MainActivity.mGroupCardAdapter.getItem(lfvip)).mLetter;
                        if (MainActivity.mIsCardViewerLayoutExist == false) {
                            MainActivity.mSelectedGroupCardID = ((CardHolderAdapter.EntryItem) MainActivity.mGroupCardAdapter.getItem(lfvip)).mCardID;
                        }
                    } else if (item instanceof CardHolderAdapter.SectionItem) {
                        MainActivity.mFinalLetter = ((CardHolderAdapter.SectionItem) MainActivity.mGroupCardAdapter.getItem(lfvip)).mText;
                    } else {
                        MainActivity.mSelectedIndexLetterPosition = 0;
                        if (CardHolderFragment.this.mIndexBarTable.length > 0)
                            MainActivity.mFinalLetter = CardHolderFragment.this.mIndexBarTable[MainActivity.mSelectedIndexLetterPosition];
                        else
                            MainActivity.mFinalLetter = "";
                        if (!MainActivity.mIsCardViewerLayoutExist) {
                            MainActivity.mSelectedGroupCardID = null;
                        }
                    }

                    // Redraws only when the top letter changes. The redraw is posted to the bar's
                    // queue, so it runs after this scroll callback rather than inside it.
                    if (!MainActivity.mFinalLetter.equals(CardHolderFragment.this.mLastIndexLetter)) {
                        CardHolderFragment.this.mIndexBar.post(new Runnable() {
                            @Override
                            public void run() {
                                CardHolderFragment.this.drawIndexBar(CardHolderFragment.this.mActivity, MainActivity.mFinalLetter, false);
                            }
                        });
                    }
                }
            }
        });
        // Returning false leaves the touch event to the RecyclerView so scrolling still works; the
        // listener only closes the menu.
        this.mRecyclerViewCardList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                CardHolderFragment.this.closeFloatingActionMenu();
                return false;
            }
        });

        // Needs mRecyclerViewCardList, which is assigned above, so it must come after that
        // assignment; the null check inside keeps onResume's later call from adding a second
        // listener.
        this.addIndexGlobalLayoutListener();

        // Views from an earlier onCreateView call are dropped before the new layout's text view is
        // looked up.
        if(this.mTextViewNoData != null){
            this.mTextViewNoData.setVisibility(View.GONE);
            this.mTextViewNoData = null;
        }

        this.mTextViewNoData = view.findViewById(R.id.textView_NoData);
        this.mTextViewSelectedIndex = view.findViewById(R.id.textView_SelectedIndexLetter);

        // The bubble starts hidden until the index bar is touched.
        this.setSelectedIndex("");

        this.mIndexBar = view.findViewById(R.id.linearLayout_IndexBar);
        // DOWN and MOVE scrub the list to the letter under the finger, and UP settles on a letter
        // that has a section in the list. Returning true at the end consumes every event, so the
        // bar keeps receiving MOVE and UP.
        this.mIndexBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                CardHolderFragment.this.closeFloatingActionMenu();
                int action = event.getAction();
                boolean up = false;
                switch (action) {
                    case MotionEvent.ACTION_UP: {
                        // Settling runs only when labels exist and the list has more than one row;
                        // otherwise the else branch below resets to the first letter.
                        if (CardHolderFragment.this.mIndexBarTableInterval.length > 0 && MainActivity.mGroupCardAdapter.getItemCount() > 1) {
                            int indexInLetterTable = (int) event.getY();

                            if (CardHolderFragment.this.mSubHeight > 0) {
                                // Maps the touch height to a label slot and clamps it to the label
                                // range. Example: with mSubHeight 40, y 130 gives slot 3, a
                                // negative y above the bar gives 0, and a y far below gives the
                                // last label.
                                int indexBarTableIntervalIndex = Math.min(CardHolderFragment.this.mIndexBarTableInterval.length - 1, Math.max(0, indexInLetterTable / CardHolderFragment.this.mSubHeight));
                                // firstIndex is the table position of the touched label's first
                                // letter; the walk below uses it only after it reaches position 0.
                                int firstIndex = CardHolderFragment.this.mIndexBarTableInterval[indexBarTableIntervalIndex];
                                // The letter comes from the position left by the last DOWN or
                                // MOVE, not from the slot just computed.
                                String letter = CardHolderFragment.this.mIndexBarTable[MainActivity.mSelectedIndexLetterPosition];

                                CardHolderFragment.this.setSelectedIndex(letter);

                                // Step through neighbouring letters until one that has a section in the list
                                up = true;
                                while (true) {
                                    boolean fix = false;
                                    for (int i = 0; i < MainActivity.mGroupCardAdapter.getItemCount() && i < MainActivity.mGroupCardAdapter.getItemCount(); i++) {
                                        CardHolderAdapter.Item item = MainActivity.mGroupCardAdapter.getItem(i);
                                        // View type 1 marks a section header and type 0 a card
                                        // entry, which matches the casts used on each.
                                        if (item != null && item.mViewType == 1 && ((CardHolderAdapter.SectionItem) item).mText.equals(letter)) {
                                            LinearLayoutManager layoutManager = (LinearLayoutManager) CardHolderFragment.this.mRecyclerViewCardList.getLayoutManager();
                                            // Puts the matching header at the very top of the list
                                            // with no offset.
                                            layoutManager.scrollToPositionWithOffset(i, 0);

                                            // The card right under the header becomes the selected
                                            // card, but only if that row is an entry.
                                            if (i + 1 < MainActivity.mGroupCardAdapter.getItemCount()) {
                                                item = MainActivity.mGroupCardAdapter.getItem(i + 1);
                                                if (item != null && item.mViewType == 0)
                                                    MainActivity.mSelectedGroupCardID = ((CardHolderAdapter.EntryItem) item).mCardID;
                                            }

                                            fix = true;
                                            break;
                                        }
                                    }

                                    if (fix) {
                                        CardHolderFragment.this.setSelectedIndex(letter);
                                        break;
                                    }

                                    if (MainActivity.mGroupCardAdapter.getItemCount() == 1) {
                                        MainActivity.mSelectedIndexLetterPosition = 0;
                                        CardHolderFragment.this.setSelectedIndex(letter);
                                        break;
                                    }

                                    // The walk below runs once. The pass after it only checks the
                                    // letter the walk stopped on, the last one.
                                    if (!up) {
                                        break;
                                    }

                                    // Each step moves the position one letter, shows it in the
                                    // bubble and scans the rows for its header. The walk ends on a
                                    // match, or when the position reaches the last table entry.
                                    // Example: starting at position 5 with no header there but one
                                    // at 4, the walk goes 5 to 4, finds it and scrolls there.
                                    while (!fix) {
                                        // While the position is above 0 the walk moves toward 0
                                        // until up is cleared, and after that it moves forward.
                                        if (MainActivity.mSelectedIndexLetterPosition > 0) {
                                            if (up) {
                                                --MainActivity.mSelectedIndexLetterPosition;
                                            } else {
                                                ++MainActivity.mSelectedIndexLetterPosition;
                                            }
                                            letter = CardHolderFragment.this.mIndexBarTable[MainActivity.mSelectedIndexLetterPosition];

                                            CardHolderFragment.this.setSelectedIndex(letter);

                                            // Reaching the last table entry resets the position to
                                            // 0 and ends this walk without a match.
                                            if (MainActivity.mSelectedIndexLetterPosition >= CardHolderFragment.this.mIndexBarTable.length - 1) {
                                                MainActivity.mSelectedIndexLetterPosition = 0;
                                                break;
                                            }
                                        } else {
                                            // At position 0 the walk restarts one past the touched
                                            // label's first letter and turns forward by clearing
                                            // up.
                                            MainActivity.mSelectedIndexLetterPosition = firstIndex + 1;
                                            letter = CardHolderFragment.this.mIndexBarTable[MainActivity.mSelectedIndexLetterPosition];

                                            CardHolderFragment.this.setSelectedIndex(letter);

                                            if (MainActivity.mSelectedIndexLetterPosition >= CardHolderFragment.this.mIndexBarTable.length - 1) {
                                                MainActivity.mSelectedIndexLetterPosition = 0;
                                                up = false;
                                                break;
                                            }

                                            up = false;
                                        }

                                        // Same header scan as the first pass, run for the letter
                                        // just stepped to.
                                        for (int i = 0; i < MainActivity.mGroupCardAdapter.getItemCount() && i < MainActivity.mGroupCardAdapter.getItemCount(); i++) {
                                            CardHolderAdapter.Item item = MainActivity.mGroupCardAdapter.getItem(i);
                                            if (item != null && item.mViewType == 1 && ((CardHolderAdapter.SectionItem) item).mText.equals(letter)) {
                                                LinearLayoutManager layoutManager = (LinearLayoutManager) CardHolderFragment.this.mRecyclerViewCardList.getLayoutManager();
                                                layoutManager.scrollToPositionWithOffset(i, 0);

                                                if (i + 1 < MainActivity.mGroupCardAdapter.getItemCount()) {
                                                    item = MainActivity.mGroupCardAdapter.getItem(i + 1);
                                                    if (item != null && item.mViewType == 0)
                                                        MainActivity.mSelectedGroupCardID = ((CardHolderAdapter.EntryItem) item).mCardID;
                                                }

                                                fix = true;
                                                break;
                                            }
                                        }
                                    }

                                    if (fix) {
                                        CardHolderFragment.this.setSelectedIndex(letter);
                                        break;
                                    }
                                }
                            }

                        } else {
                            // With no labels or only one row, selection returns to the table's
                            // first letter and the bar is redrawn with it.
                            MainActivity.mSelectedIndexLetterPosition = 0;
                            if (CardHolderFragment.this.mIndexBarTable.length > 0)
                                CardHolderFragment.this.drawIndexBar(CardHolderFragment.this.mActivity, CardHolderFragment.this.mIndexBarTable[MainActivity.mSelectedIndexLetterPosition], false);
                        }

                        // The bubble is hidden whenever the finger lifts, whatever the walk found.
                        CardHolderFragment.this.setSelectedIndex("");
                        break;
                    }
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_DOWN: {
                        // Once the bar has a slot height, a touch clears the reload flag, so
                        // drawIndexBar below only recolours the existing labels instead of
                        // rebuilding them.
                        if (CardHolderFragment.this.mSubHeight > 0) {
                            MainActivity.mIsIndexBarReload = false;
                        }

                        if (CardHolderFragment.this.mIndexBarTableInterval.length > 0) {
                            int indexInLetterTable = (int) event.getY();

                            if (CardHolderFragment.this.mSubHeight > 0) {
                                int indexBarTableIntervalIndex = Math.min(CardHolderFragment.this.mIndexBarTableInterval.length - 1, Math.max(0, indexInLetterTable / CardHolderFragment.this.mSubHeight));

                                int firstIndex = CardHolderFragment.this.mIndexBarTableInterval[indexBarTableIntervalIndex];

                                // On MOVE in the lower half of a slot, the position moves into the
                                // letters that lie between this label and the next, so one label
                                // reaches the letters the bar does not draw. Example: mSubHeight
                                // 40 and y 150 give slot 3 and offsetIn 30, so offset is
                                // (30-20)/20 = 0.5; with entries 6 and 10 it adds (10-6-1)*0.5 =
                                // 1.5, truncated to 1, so the position is 7. The last slot has no
                                // next label and is skipped.
                                if (event.getAction() == MotionEvent.ACTION_MOVE && indexBarTableIntervalIndex < CardHolderFragment.this.mIndexBarTableInterval.length - 1) {
                                    int offsetIn = indexInLetterTable % CardHolderFragment.this.mSubHeight;
                                    if (offsetIn > CardHolderFragment.this.mSubHeight / 2) {
                                        float offset = (float) (offsetIn - CardHolderFragment.this.mSubHeight / 2) / (float) (CardHolderFragment.this.mSubHeight / 2);
                                        offset = Math.max(0.0F, offset);
                                        firstIndex += (int) ((float) (CardHolderFragment.this.mIndexBarTableInterval[indexBarTableIntervalIndex + 1] - CardHolderFragment.this.mIndexBarTableInterval[indexBarTableIntervalIndex] - 1) * offset);
                                    }
                                }

                                // Clamped so the interpolated position never passes the table's
                                // end.
                                MainActivity.mSelectedIndexLetterPosition = Math.min(CardHolderFragment.this.mIndexBarTable.length - 1, firstIndex);

                                String letter = CardHolderFragment.this.mIndexBarTable[MainActivity.mSelectedIndexLetterPosition];

                                CardHolderFragment.this.setSelectedIndex(letter);

                                // Scrolls to the first header for the letter. If no section has
                                // that letter, the list stays put while the bubble still shows it.
                                for (int i = 0; i < MainActivity.mGroupCardAdapter.getItemCount() && i < MainActivity.mGroupCardAdapter.getItemCount(); i++) {
                                    CardHolderAdapter.Item item = MainActivity.mGroupCardAdapter.getItem(i);
                                    if (item != null && item.mViewType == 1 && ((CardHolderAdapter.SectionItem) item).mText.equals(letter)) {
                                        LinearLayoutManager layoutManager = (LinearLayoutManager) CardHolderFragment.this.mRecyclerViewCardList.getLayoutManager();
                                        layoutManager.scrollToPositionWithOffset(i, 0);

                                        if (i + 1 < MainActivity.mGroupCardAdapter.getItemCount()) {
                                            item = MainActivity.mGroupCardAdapter.getItem(i + 1);
                                            if (item != null && item.mViewType == 0) {
                                                MainActivity.mSelectedGroupCardID = ((CardHolderAdapter.EntryItem) item).mCardID;
                                            }
                                        }

                                        break;
                                    }
                                }
                            }
                        }

                        break;
                    }
                }

                // Every event ends by redrawing for the current position; drawIndexBar returns at
                // once if the letter has not changed.
                if (CardHolderFragment.this.mIndexBarTable != null && CardHolderFragment.this.mIndexBarTable.length > 0) {
                    CardHolderFragment.this.drawIndexBar(CardHolderFragment.this.mActivity, CardHolderFragment.this.mIndexBarTable[MainActivity.mSelectedIndexLetterPosition], false);
                }

                return true;
            }
        });

        // The search button opens search only when the database holds at least one card, and it
        // passes the current group ID as category_id; otherwise it shows a toast.
        FloatingActionButton fabSearch = view.findViewById(R.id.floatingActionButton_Search);
        fabSearch.setColorNormal(getResources().getColor(R.color.background_toolbar));
        fabSearch.setImageResource(R.drawable.selector_fab_search);
        fabSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CardHolderFragment.this.closeFloatingActionMenu();
                if (DBManager.mCard.queryCardCount() > 0) {
                    Intent intent = new Intent();
                    intent.putExtra("category_id", MainActivity.mGroupID);
                    intent.setClass(CardHolderFragment.this.mActivity, SearchContactsActivity.class);
                    // Started through the activity, so the result for request code REQUEST_CODE_EDITOR goes to
                    // the activity's onActivityResult, not to this fragment. The same holds for
                    // CardEditorActivity.REQUEST_CODE_EDITOR, 1001 and 9006 below.
                    CardHolderFragment.this.mActivity.startActivityForResult(intent, SearchContactsActivity.REQUEST_CODE_EDITOR);
                } else {
                    Toast.makeText(CardHolderFragment.this.mActivity, R.string.Tip_NoCard, Toast.LENGTH_SHORT).show();
                }
            }
        });

        this.mFabCamera = view.findViewById(R.id.floatingActionButton_Camera);
        this.mFabCamera.setColorNormal(getResources().getColor(R.color.background_toolbar));
        this.mFabCamera.setImageResource(R.drawable.selector_fab_camera);
        this.mFabCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CardHolderFragment.this.closeFloatingActionMenu();

                // An account status equal to TEMPLATE_INVALIDATE, ignoring case, blocks the camera
                // with a dialog; the same check guards each add button below.
                if (AppPreferenceManager.getInstance().getAccountStatus(CardHolderFragment.this.getActivity()).compareToIgnoreCase("TEMPLATE_INVALIDATE") == 0) {
                    new AlertDialog.Builder(CardHolderFragment.this.mActivity).setCancelable(false).setMessage(R.string.Tip_AccountTemplate_warning).setPositiveButton(R.string.Com_Button_close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).show();
                } else {
                    // The front and back image names share one generated ID, created with argument
                    // 18, and the ID itself is also passed in the last slot.
                    String[] strOutputFileNames = new String[4];
                    String uniqueID = CardModelManager.createUniqueID(18);
                    strOutputFileNames[0] = uniqueID + "Front.jpg";
                    strOutputFileNames[1] = uniqueID + "Back.jpg";
                    strOutputFileNames[2] = "1";
                    strOutputFileNames[3] = uniqueID;

                    ArrayList<Byte> kernelIDs = CardModelManager.getRecognitionLanguageKernelIDsFromAppVersion(CardHolderFragment.this.mActivity);
                    // The camera gets kernel ID 0, unlike the photo import below, which reads the
                    // saved recognition language.
                    byte kernelID = 0;

                    CameraPref cameraPref = new CameraPref(FileManager.IMAGES_PATH, strOutputFileNames, CardModelManager.getRecognitionLanguageResIDsFromLanguageKernelIDs(kernelIDs), kernelIDs, kernelID, CardModelManager.getResIDFromKernelID(kernelID), 0, false);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("CAMERA_PREF", cameraPref);

                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    intent.setClass(CardHolderFragment.this.mActivity, Camera.class);
                    // Started with startActivity, so no result comes back from the camera through
                    // this path.
                    CardHolderFragment.this.mActivity.startActivity(intent);
                }
            }
        });

        this.mFabAdd = view.findViewById(R.id.floatingActionMenu_Add);
        this.mFabAdd.setMenuButtonResID(R.drawable.selector_fab_add);

        // Mini buttons are built in code and added to the add menu in the order they appear here.
        FloatingActionButton fabScanForColleague = new FloatingActionButton(this.mActivity);
        fabScanForColleague.setButtonSize(FloatingActionButton.SIZE_MINI);
        fabScanForColleague.setLabelText(this.getResources().getString(R.string.Com_Secretary_Title));
        fabScanForColleague.setImageResource(R.drawable.scan_for_colleague);
        fabScanForColleague.setColorNormal(getResources().getColor(R.color.background_toolbar));
        fabScanForColleague.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CardHolderFragment.this.closeFloatingActionMenu();

                // Checks run in order: secretary ability first, then account status, then network.
                // A user without the ability sees only that message, even when the account status
                // would also block them.
                if (AppPreferenceManager.getInstance().getUserSecretaryAbility(CardHolderFragment.this.mActivity) == false) {
                    new AlertDialog.Builder(CardHolderFragment.this.mActivity).setCancelable(false).setMessage(R.string.Com_Secretary_Warning_No_Permission).setPositiveButton(R.string.Com_Button_close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).show();
                } else if (AppPreferenceManager.getInstance().getAccountStatus(CardHolderFragment.this.getActivity()).compareToIgnoreCase("TEMPLATE_INVALIDATE") == 0) {
                    new AlertDialog.Builder(CardHolderFragment.this.mActivity).setCancelable(false).setMessage(R.string.Tip_AccountTemplate_warning).setPositiveButton(R.string.Com_Button_close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).show();
                } else {
                    if (NetworkUtil.isConnected(CardHolderFragment.this.mActivity)) {
                        CardHolderFragment.this.mActivity.startActivity(new Intent(CardHolderFragment.this.mActivity, SecretaryActivity.class));
                    } else {
                        Toast.makeText(CardHolderFragment.this.mActivity, R.string.Tip_FailToConnectServer_CheckNetwork, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        this.mFabAdd.addMenuButton(fabScanForColleague);

        FloatingActionButton fabImport = new FloatingActionButton(this.mActivity);
        fabImport.setButtonSize(FloatingActionButton.SIZE_MINI);
        fabImport.setLabelText(this.getResources().getString(R.string.Data_Import));
        fabImport.setImageResource(R.drawable.selector_fab_add_import);
        fabImport.setColorNormal(getResources().getColor(R.color.background_toolbar));
        fabImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CardHolderFragment.this.closeFloatingActionMenu();
                if (AppPreferenceManager.getInstance().getAccountStatus(CardHolderFragment.this.getActivity()).compareToIgnoreCase("TEMPLATE_INVALIDATE") == 0) {
                    new AlertDialog.Builder(CardHolderFragment.this.mActivity).setCancelable(false).setMessage(R.string.Tip_AccountTemplate_warning).setPositiveButton(R.string.Com_Button_close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).show();
                } else {
                    // The import flag on SyncService is set before launching, and the activity
                    // stops syncing before it starts the import screen.
                    SyncService.mIsImportPage = true;
                    MainActivity activity = (MainActivity) CardHolderFragment.this.mActivity;
                    activity.startActivityAfterStopSyncing(new Intent(CardHolderFragment.this.mActivity, ImportActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP), ImportActivity.REQUEST_CODE_IMPORT);
                }
            }
        });

        this.mFabAdd.addMenuButton(fabImport);

        FloatingActionButton fabAdd = new FloatingActionButton(this.mActivity);
        fabAdd.setButtonSize(FloatingActionButton.SIZE_MINI);
        fabAdd.setLabelText(this.getResources().getString(R.string.Data_AddFromManuallyInput));
        fabAdd.setImageResource(R.drawable.selector_fab_add_manually);
        fabAdd.setColorNormal(getResources().getColor(R.color.background_toolbar));
        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CardHolderFragment.this.closeFloatingActionMenu();
                if (AppPreferenceManager.getInstance().getAccountStatus(CardHolderFragment.this.getActivity()).compareToIgnoreCase("TEMPLATE_INVALIDATE") == 0) {
                    new AlertDialog.Builder(CardHolderFragment.this.mActivity).setCancelable(false).setMessage(R.string.Tip_AccountTemplate_warning).setPositiveButton(R.string.Com_Button_close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).show();
                } else {
                    Intent intent = new Intent(CardHolderFragment.this.mActivity, CardEditorActivity.class);
                    intent.putExtra("new_mode", 2);
                    intent.putExtra("reference_show_note", false);
                    CardHolderFragment.this.mActivity.startActivityForResult(intent, CardEditorActivity.REQUEST_CODE_EDITOR);
                }
            }
        });
        this.mFabAdd.addMenuButton(fabAdd);

        FloatingActionButton fabAddESignature = new FloatingActionButton(this.mActivity);
        fabAddESignature.setButtonSize(FloatingActionButton.SIZE_MINI);
        fabAddESignature.setLabelText(this.getResources().getString(R.string.Data_AddFromEmailSignature));
        fabAddESignature.setImageResource(R.drawable.selector_fab_add_esignature);
        fabAddESignature.setColorNormal(getResources().getColor(R.color.background_toolbar));
        fabAddESignature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CardHolderFragment.this.closeFloatingActionMenu();
                if (AppPreferenceManager.getInstance().getAccountStatus(CardHolderFragment.this.getActivity()).compareToIgnoreCase("TEMPLATE_INVALIDATE") == 0) {
                    new AlertDialog.Builder(CardHolderFragment.this.mActivity).setCancelable(false).setMessage(R.string.Tip_AccountTemplate_warning).setPositiveButton(R.string.Com_Button_close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).show();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("DATABASEPATH", FileManager.PRIVATE_ROOT_PATH);
                    // The current first-open value is passed to the signature screen, and the
                    // stored flag is cleared before launch, so only the first opening receives
                    // true.
                    intent.putExtra(ESDefine.Pref.INTNET_ID_IS_FIRST_OPEN, AppPreferenceManager.getInstance().getIsFirstOpenESignature(CardHolderFragment.this.mActivity));
                    intent.setClass(CardHolderFragment.this.mActivity, EmailSignatureMain.class);
                    AppPreferenceManager.getInstance().setIsFirstOpenESignature(CardHolderFragment.this.mActivity, false);
                    CardHolderFragment.this.mActivity.startActivityForResult(intent, 1001);
                }
            }
        });
        this.mFabAdd.addMenuButton(fabAddESignature);

        FloatingActionButton fabAddPhoto = new FloatingActionButton(this.mActivity);
        fabAddPhoto.setButtonSize(FloatingActionButton.SIZE_MINI);
        fabAddPhoto.setLabelText(this.getResources().getString(R.string.Data_AddFromPhoto));
        fabAddPhoto.setImageResource(R.drawable.selector_fab_add_photo);
        fabAddPhoto.setColorNormal(getResources().getColor(R.color.background_toolbar));
        fabAddPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CardHolderFragment.this.closeFloatingActionMenu();

                if (AppPreferenceManager.getInstance().getAccountStatus(CardHolderFragment.this.getActivity()).compareToIgnoreCase("TEMPLATE_INVALIDATE") == 0) {
                    new AlertDialog.Builder(CardHolderFragment.this.mActivity).setCancelable(false).setMessage(R.string.Tip_AccountTemplate_warning).setPositiveButton(R.string.Com_Button_close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).show();
                } else {
                    ArrayList<Byte> kernelIDs = CardModelManager.getRecognitionLanguageKernelIDsFromAppVersion(CardHolderFragment.this.mActivity);
                    // The saved recognition language is read and narrowed to a byte kernel ID,
                    // which also selects the matching resource ID passed to the explorer.
                    byte kernelID = (byte) AppPreferenceManager.getRecognizeLanguage(CardHolderFragment.this.mActivity, false);

                    // The values are passed by position, so their order must match FEPref's
                    // constructor.
                    FEPref fePref = new FEPref(0, 0, 999, FileManager.DCIM_PATH, "jpg", com.zenvetia.fileexplorer.R.layout.mobile_file_explorer_main_layout, 0, 0, R.drawable.cardviewer_sort_selector, 0, 0, 0, R.drawable.file_explorer_select_all, R.drawable.file_explorer_un_select_all,
                            R.drawable.zoom_view_selector, R.drawable.zoom_view_open_selector, CardModelManager.getRecognitionLanguageResIDsFromLanguageKernelIDs(kernelIDs),
                            kernelIDs, CardModelManager.getResIDFromKernelID(kernelID), kernelID,
                            true, 2000, false, true);

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("FILE_EXPLORER_PREF", fePref);

                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    intent.setClass(CardHolderFragment.this.mActivity, FileExplorerMainActivity.class);
                    CardHolderFragment.this.mActivity.startActivityForResult(intent, 9006);
                }
            }
        });
        this.mFabAdd.addMenuButton(fabAddPhoto);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.addIndexGlobalLayoutListener();
    }

    @Override
    public void onPause() {
        this.removeIndexGlobalLayoutListener();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.i("ZenveTia", "CardHolderFragment onDestroyView()");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        Log.i("ZenveTia", "CardHolderFragment onViewCreated()");

        if (savedInstanceState == null) {
            ViewTreeObserver observer = view.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    ViewTreeObserver layoutObserver = observer;
                    if (layoutObserver != null && layoutObserver.isAlive()) {
                        // removeOnGlobalLayoutListener exists from API 16; older versions only
                        // have removeGlobalOnLayoutListener.
                        if (Build.VERSION.SDK_INT >= 16) {
                            observer.removeOnGlobalLayoutListener(this);
                        } else {
                            observer.removeGlobalOnLayoutListener(this);
                        }
                    }
                    // Skipped while the shared adapter is not yet set, since redrawIndexBar scans
                    // it.
                    if (MainActivity.mGroupCardAdapter != null) {
                        redrawIndexBar(0);
                    }
                }
            });
        }
    }

    /**
     * Picks the letter table for the sort language, settles the selected position on a letter that
     * has a section in the list, sets the reload flag so drawIndexBar rebuilds, then scrolls to
     * moveTo. A negative moveTo skips the scroll. Sort fields 4 and 5 hide the bar, and any other
     * field leaves the letter empty.
     */
    public void redrawIndexBar(int moveTo){
        int i;
        String letter = "";
        if (this.mActivity != null) {
            int sortField = AppPreferenceManager.getSortField(this.mActivity);
            if (sortField == 0 || sortField == 1) {
                int sort = CardModelManager.getSortLangFromIndexMode(this.mActivity);
                // Only the letter table is chosen here; drawIndexBar picks the matching interval
                // table when it rebuilds. Code 4 and unknown codes use the English table.
                switch (sort){
                    case 4:
                    default:
                        this.mIndexBarTable = UIDefs.INDEX_BAR_TABLE_ENGLISH;
                        break;
                    case 1:
                        this.mIndexBarTable = UIDefs.INDEX_BAR_TABLE_KOREAN;
                        break;
                    case 2:
                        this.mIndexBarTable = UIDefs.INDEX_BAR_TABLE_JAPANESE;
                        break;
                    case 3:
                        this.mIndexBarTable = UIDefs.INDEX_BAR_TABLE_ZHUYIN;
                        break;
                    case 5:
                        this.mIndexBarTable = UIDefs.INDEX_BAR_TABLE_STROKE;
                        break;
                    case 6:
                        this.mIndexBarTable = UIDefs.INDEX_BAR_TABLE_THAI;
                        break;
                    case 7:
                        this.mIndexBarTable = UIDefs.INDEX_BAR_TABLE_SWEDEN;
                        break;
                }

                // A position kept from a longer table of another language is reset to 0 before
                // indexing.
                if(MainActivity.mSelectedIndexLetterPosition >= this.mIndexBarTable.length){
                    MainActivity.mSelectedIndexLetterPosition = 0;
                }
                letter = this.mIndexBarTable[MainActivity.mSelectedIndexLetterPosition];
                boolean fix = false;

                boolean up = true;
                // Checks the current letter; on a miss it steps toward 0, and at 0 jumps to 1 and
                // goes forward. Example: table A,B,C,D at position 2 with sections only for B: C
                // misses, the step goes to 1, B is found, and the position stays 1.
                while (true) {
                    // Check the character on the cursor
                    for (i = 0; i < MainActivity.mGroupCardAdapter.getItemCount(); i++) {
                        CardHolderAdapter.Item ites = MainActivity.mGroupCardAdapter.getItem(i);
                        if (ites.mViewType == 1) {
                            if (((CardHolderAdapter.SectionItem) ites).mText.equals(letter)) {
                                fix = true;
                                break;
                            }
                        }
                    }
                    if (!fix) {
                        // The direction flag is set only at position 0, so the walk goes backward
                        // first and forward after that.
                        if (MainActivity.mSelectedIndexLetterPosition > 0) {
                            if (up) {
                                --MainActivity.mSelectedIndexLetterPosition;
                            } else {
                                ++MainActivity.mSelectedIndexLetterPosition;
                            }
                            letter = this.mIndexBarTable[MainActivity.mSelectedIndexLetterPosition];
                        } else {
                            MainActivity.mSelectedIndexLetterPosition = MainActivity.mSelectedIndexLetterPosition + 1;
                            letter = this.mIndexBarTable[MainActivity.mSelectedIndexLetterPosition];

                            up = false;
                        }

                        // Before the last table entry the loop checks the new letter; reaching the
                        // last entry ends the search and selects the first letter.
                        if (MainActivity.mSelectedIndexLetterPosition < this.mIndexBarTable.length - 1) {
                            continue;
                        }

                        MainActivity.mSelectedIndexLetterPosition = 0;
                        letter = this.mIndexBarTable[MainActivity.mSelectedIndexLetterPosition];
                    }

                    // Setting the reload flag makes the following drawIndexBar call rebuild the
                    // labels rather than only recolour them.
                    MainActivity.mIsIndexBarReload = true;
                    break;
                }
            } else if (sortField == 4 || sortField == 5) {
                // Sort fields 4 and 5 use no letter index, so the bar is hidden and stops taking
                // clicks; the letter stays empty.
                this.mIndexBar.setVisibility(View.GONE);
                this.mIndexBar.setClickable(false);
            }

            // Called for every sort field; drawIndexBar repeats the field check and does the
            // rebuild, the recolour or the hiding.
            this.drawIndexBar(this.mActivity, letter, false);
            if(moveTo >= 0){
                mRecyclerViewCardList.scrollToPosition(moveTo);
            }
        }
    }

    /**
     * Does nothing when the letter equals the last one drawn and isRelayout is false. Otherwise,
     * with the reload flag clear, it only recolours the current labels; with the flag set, it
     * rebuilds them from the tables and resizes them to the bar's height.
     */
    public void drawIndexBar(Context context, String letter, boolean isRelayout) {
        int sort;
        int withSecondaryIndex;
        TextView titleTextView;
        float letterSize;

        if (isRelayout || !letter.equals(this.mLastIndexLetter)) {
            this.mLastIndexLetter = letter;

            // A hidden bar is always rebuilt, so it becomes visible again with fresh labels.
            if (this.mIndexBar.getVisibility() == View.GONE) {
                MainActivity.mIsIndexBarReload = true;
            }

            int sortField = AppPreferenceManager.getSortField(context);
            if (sortField == 0 || sortField == 1) {
                // Recolour path: it counts only label children, skipping spacers whose text is a
                // blank or a dot, and highlights label k when the selected position lies in its
                // interval range. Example: with entries 0, 5 and 9 and position 7, label 1 is
                // highlighted.
                if (!MainActivity.mIsIndexBarReload) {

                    // Find the position of the letter in the index table
                    for (int i = 0; i < this.mIndexBarTable.length; i++) {
                        if (this.mIndexBarTable[i].equals(letter)) {
                            MainActivity.mSelectedIndexLetterPosition = i;
                            break;
                        }
                    }

                    int index = 0;
                    for (int i = 0; i < this.mIndexBar.getChildCount(); i++) {
                        LinearLayout titleLinearLayout = (LinearLayout) this.mIndexBar.getChildAt(i);
                        TextView titleTextView2 = (TextView) titleLinearLayout.getChildAt(0);
                        if (!titleTextView2.getText().equals(" ") && !titleTextView2.getText().equals("‧")) {
                            // Labels past the interval table's length are drawn unselected.
                            if (index < this.mIndexBarTableInterval.length) {
                                if (MainActivity.mSelectedIndexLetterPosition >= this.mIndexBarTableInterval[index] && (index == this.mIndexBarTableInterval.length - 1 || MainActivity.mSelectedIndexLetterPosition < this.mIndexBarTableInterval[index + 1])) {

                                    titleTextView2.setTextColor(context.getResources().getColor(com.zenvetia.tipsmanager.R.color.white));
                                    titleTextView2.setBackgroundResource(R.drawable.indexbar_selected_background);
                                } else {
                                    titleTextView2.setTextColor(context.getResources().getColor(R.color.textColor_cardholder_section));
                                    titleTextView2.setBackgroundResource(R.color.index_bar_background_color);
                                }
                            } else {
                                titleTextView2.setTextColor(context.getResources().getColor(R.color.textColor_cardholder_section));
                                titleTextView2.setBackgroundResource(R.color.index_bar_background_color);
                            }

                            index++;
                        }
                    }
                    // Returns here so the existing labels are not removed.
                    return;
                } else {
                    this.mIndexBar.setVisibility(View.VISIBLE);
                    this.mIndexBar.setClickable(true);
                }
                // Rebuild path: every old label and spacer is removed before new ones are added.
                this.mIndexBar.removeAllViews();

                sort = CardModelManager.getSortLangFromIndexMode(context);
                // Picks both the letter table and the interval table. Tables with
                // withSecondaryIndex 1 get a spacer after each label and half-height slots; the
                // English and Swedish tables have none.
                switch (sort) {
                    case 4:
                    default:
                        this.mIndexBarTable = UIDefs.INDEX_BAR_TABLE_ENGLISH;
                        this.mIndexBarTableInterval = UIDefs.INDEX_BAR_TABLE_INTERVALS_ENGLISH;
                        withSecondaryIndex = 0;
                        break;
                    case 1:
                        this.mIndexBarTable = UIDefs.INDEX_BAR_TABLE_KOREAN;
                        this.mIndexBarTableInterval = UIDefs.INDEX_BAR_TABLE_INTERVALS_KOREAN;
                        withSecondaryIndex = 1;
                        break;
                    case 2:
                        this.mIndexBarTable = UIDefs.INDEX_BAR_TABLE_JAPANESE;
                        this.mIndexBarTableInterval = UIDefs.INDEX_BAR_TABLE_INTERVALS_JAPANESE;
                        withSecondaryIndex = 1;
                        break;
                    case 3:
                        this.mIndexBarTable = UIDefs.INDEX_BAR_TABLE_ZHUYIN;
                        this.mIndexBarTableInterval = UIDefs.INDEX_BAR_TABLE_INTERVALS_ZHUYIN;
                        withSecondaryIndex = 1;
                        break;
                    case 5:
                        this.mIndexBarTable = UIDefs.INDEX_BAR_TABLE_STROKE;
                        this.mIndexBarTableInterval = UIDefs.INDEX_BAR_TABLE_INTERVALS_STROKE;
                        withSecondaryIndex = 1;
                        break;
                    case 6:
                        this.mIndexBarTable = UIDefs.INDEX_BAR_TABLE_THAI;
                        this.mIndexBarTableInterval = UIDefs.INDEX_BAR_TABLE_INTERVALS_THAI;
                        withSecondaryIndex = 1;
                        break;
                    case 7:
                        this.mIndexBarTable = UIDefs.INDEX_BAR_TABLE_SWEDEN;
                        this.mIndexBarTableInterval = UIDefs.INDEX_BAR_TABLE_INTERVALS_SWEDEN;
                        withSecondaryIndex = 0;
                        break;
                }

                // Builds nothing if either table is empty, which leaves the bar empty after the
                // removeAllViews above.
                if (this.mIndexBarTable != null && this.mIndexBarTable.length > 0 && this.mIndexBarTableInterval != null && this.mIndexBarTableInterval.length > 0) {

                    for (int i = 0; i < this.mIndexBarTable.length; i++) {
                        if (this.mIndexBarTable[i].equals(letter)) {
                            MainActivity.mSelectedIndexLetterPosition = i;
                            break;
                        }
                    }

                    // Integer division drops the remainder. Example: a 610 px bar with 20 labels
                    // gives 30 px slots and 10 px unused. A bar not yet laid out has height 0, so
                    // mSubHeight is 0 and touch mapping is skipped.
                    this.mSubHeight = this.mIndexBar.getHeight() / this.mIndexBarTableInterval.length;

                    for (int i = 0; i < this.mIndexBarTableInterval.length; i++) {
                        titleTextView = new TextView(context);
                        // Each label shows the table letter at its interval entry, which is the
                        // first letter of the range it covers.
                        titleTextView.setText(this.mIndexBarTable[this.mIndexBarTableInterval[i]]);

                        if (MainActivity.mSelectedIndexLetterPosition >= this.mIndexBarTableInterval[i] && (i == this.mIndexBarTableInterval.length - 1 || MainActivity.mSelectedIndexLetterPosition < this.mIndexBarTableInterval[i + 1])) {

                            titleTextView.setTextColor(context.getResources().getColor(com.zenvetia.tipsmanager.R.color.white));
                            titleTextView.setBackgroundResource(R.drawable.indexbar_selected_background);
                        } else {
                            titleTextView.setTextColor(context.getResources().getColor(R.color.textColor_cardholder_section));
                            titleTextView.setBackgroundResource(R.color.index_bar_background_color);
                        }
                        titleTextView.setGravity(Gravity.CENTER);

                        // With secondary spacers, the label and its spacer each take half a slot,
                        // so the pair fills one slot. Example: mSubHeight 30 gives a 15 by 15
                        // label and a 15 by 15 spacer.
                        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams((withSecondaryIndex > 0) ? (this.mSubHeight / 2) : this.mSubHeight, (withSecondaryIndex > 0) ? (this.mSubHeight / 2) : this.mSubHeight);
                        titleTextView.setLayoutParams(lp);

                        // Starts from the default text size and shrinks it when it is too large
                        // for the slot. Sort languages 2 and 5 shrink once the slot's third is
                        // below the size, and the others once half the slot is. Example: slot 30,
                        // default 42 px and a table with spacers gives 30 * 0.4 = 12 px.
                        letterSize = titleTextView.getTextSize();
                        sort = CardModelManager.getSortLangFromIndexMode(context);
                        if (sort == 2 || sort == 5) {
                            if (this.mSubHeight / 3 < letterSize) {
                                letterSize = this.mSubHeight * 0.5f;
                                if (withSecondaryIndex > 0) {
                                    letterSize = this.mSubHeight * 0.4f;
                                }
                            }
                        } else {
                            if ((this.mSubHeight / 2) < letterSize) {
                                letterSize = this.mSubHeight * 0.5f;
                                if (withSecondaryIndex > 0) {
                                    letterSize = this.mSubHeight * 0.4f;
                                }
                            }
                        }
                        // The size is set in raw pixels because it comes from slot heights
                        // measured in pixels.
                        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, letterSize);

                        final LinearLayout cardHolderIndexBar = new LinearLayout(context);
                        LinearLayout.LayoutParams cardHolderIndexBarLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (withSecondaryIndex > 0) ? (this.mSubHeight / 2) : this.mSubHeight);
                        cardHolderIndexBar.setLayoutParams(cardHolderIndexBarLayoutParams);
                        cardHolderIndexBar.setGravity(Gravity.CENTER);
                        cardHolderIndexBar.addView(titleTextView);

                        this.mIndexBar.addView(cardHolderIndexBar);

                        if (withSecondaryIndex > 0) {

                            titleTextView = new TextView(context);
                            // A dot sits between labels and a blank follows the last one; these
                            // are the two texts the recolour path skips when it counts labels.
                            titleTextView.setText((i == this.mIndexBarTableInterval.length - 1) ? " " : "‧");
                            titleTextView.setTextColor(context.getResources().getColor(R.color.textColor_cardholder_section));
                            titleTextView.setLayoutParams(new ViewGroup.LayoutParams(this.mSubHeight / 2, this.mSubHeight / 2));
                            titleTextView.setGravity(Gravity.CENTER);
                            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, letterSize);

                            final LinearLayout cardHolderIndexBar1 = new LinearLayout(context);
                            LinearLayout.LayoutParams cardHolderIndexBarLayoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, this.mSubHeight / 2);
                            cardHolderIndexBar1.setLayoutParams(cardHolderIndexBarLayoutParams1);
                            cardHolderIndexBar1.setGravity(Gravity.CENTER);
                            cardHolderIndexBar1.addView(titleTextView);

                            this.mIndexBar.addView(cardHolderIndexBar1);
                        }
                    }
                    // Returns once the rebuild is finished; only an empty table falls through.
                    return;
                }
            } else if (sortField == 4 || sortField == 5) {
                // Same hiding as in redrawIndexBar, for callers that come here directly.
                this.mIndexBar.setVisibility(View.GONE);
                this.mIndexBar.setClickable(false);
            }
        }
    }

    /**
     * Before onCreateView this is a no-op. StringUtil.isValid decides between showing the letter
     * and clearing and hiding the bubble.
     */
    public void setSelectedIndex(String indexLetter){
        if (this.mTextViewSelectedIndex != null) {
            if (StringUtil.isValid(indexLetter)) {
                this.mTextViewSelectedIndex.setText(indexLetter);
                this.mTextViewSelectedIndex.setVisibility(View.VISIBLE);
            } else {
                this.mTextViewSelectedIndex.setText("");
                this.mTextViewSelectedIndex.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Acts only when the menu is open: it closes without animation and restores the add icon on
     * the menu button.
     */
    public void closeFloatingActionMenu(){
        if (this.mFabAdd != null && this.mFabAdd.isOpened()) {
            this.mFabAdd.close(false);
            this.mFabAdd.setMenuButtonResID(R.drawable.selector_fab_add);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    /**
     * Starts or stops the pull-to-refresh spinner, and is a no-op before the view exists.
     */
    public void setRefreshUI(boolean isRefreshing){
        if (CardHolderFragment.this.mRefreshCardList != null) {
            if (isRefreshing) {
                CardHolderFragment.this.mRefreshCardList.beginRefreshing();
            } else {
                CardHolderFragment.this.mRefreshCardList.endRefreshing();
            }
        }
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
    }

    /**
     * Casts the host to MainActivity and shows the no-data text only when its group card list is
     * empty; a null text view makes it a no-op.
     */
    public void setCardListUI(){
        Log.i("ZenveTia", "setCardListUI: [" + mTextViewNoData + "]");
        if(this.mTextViewNoData != null){
            MainActivity activity = (MainActivity) this.mActivity;
            this.mTextViewNoData.setVisibility((activity.mGroupCardList.size() > 0) ? View.GONE: View.VISIBLE);
        }
    }

    /**
     * Returns the refresh view's handler; View.getHandler is null while that view is not attached
     * to a window.
     */
    public Handler getHandler(){
        return this.mRefreshCardList.getHandler();
    }

    /**
     * Adds at most one listener. It redraws the index bar only when the list's height is positive
     * and larger than any seen since registering, so equal or smaller heights cause no redraw.
     */
    private void addIndexGlobalLayoutListener() {
        if (mGlobalLayoutListenerIndex == null) {
            mLastCardListHeight = 0;
            mGlobalLayoutListenerIndex = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int nowCardListHeight = mRecyclerViewCardList.getHeight();
                    if (nowCardListHeight > 0 && nowCardListHeight > mLastCardListHeight) {
                        mLastCardListHeight = nowCardListHeight;
                        // isRelayout true bypasses the same-letter check, so a taller list redraws
                        // even when the letter has not changed.
                        drawIndexBar(mActivity, mLastIndexLetter, true);
                    }
                }
            };
            mRecyclerViewCardList.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListenerIndex);
        }
    }

    /**
     * Unregisters with the call that matches the platform level, then clears the field and the
     * height, so the next add starts fresh.
     */
    private void removeIndexGlobalLayoutListener() {
        if (mGlobalLayoutListenerIndex != null) {
            if (Build.VERSION.SDK_INT >= 16) {
                mRecyclerViewCardList.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListenerIndex);
            } else {
                mRecyclerViewCardList.getViewTreeObserver().removeGlobalOnLayoutListener(mGlobalLayoutListenerIndex);
            }
            mGlobalLayoutListenerIndex = null;
            mLastCardListHeight = 0;
        }
    }
}
