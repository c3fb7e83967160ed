/*
 * Shows recent contacts through RecentContactsFragment and RecentContactsAdapter and, when the
 * layout has a card-viewer frame, an embedded viewer for the selected card. Tapping a card found
 * in the unverified list opens CardEditorActivity. Any other card is either loaded into the
 * embedded CardViewerPagerFragment or, without that frame, copied with the rest of the list into
 * CardViewerActivity.mCustomSimpleCardList and opened in CardViewerActivity. A viewer result
 * re-queries recent contacts, and an editor result re-queries unverified cards; each then
 * refreshes the static adapter. loadCardViewerIfExist remembers the last card ID and modified time
 * it loaded, so it reloads the viewer only when either one changes.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvetia.bcr.worldcard.interfaces.cardviewerpager.CardViewerPagerFragment;
import com.zenvetia.bcr.worldcard.interfaces.recentcontacts.RecentContactsAdapter;
import com.zenvetia.bcr.worldcard.interfaces.recentcontacts.RecentContactsFragment;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.util.concurrent.CopyOnWriteArrayList;

public class RecentContactsActivity extends FragmentActivity {
    public static final int REQUEST_CODE_RECENT_CONTACTS = 9021;

    /**
     * Static and shared with the adapter. onCreate reads this list but never fills it; here it is
     * only reassigned after a CardViewerActivity.REQUEST_CODE_CARD_VIEWER result.
     */
    public static CopyOnWriteArrayList<CardModel> mRecentContactsList;
    /**
     * Cards of the UNVERIFIED default group. It is filled in onCreate and refreshed after an
     * editor result, and item clicks match against it by mID to choose between editor and viewer.
     */
    public static CopyOnWriteArrayList<CardModel> mUnverifiedContactsList;

    /**
     * True only when the inflated layout variant contains frameLayout_CardViewerFragment. Every
     * embedded-viewer path in loadCardViewerIfExist depends on it.
     */
    public boolean mIsCardViewerLayoutExist = false;
    /**
     * ID of the card the embedded viewer should show. Item clicks set it, and
     * loadCardViewerIfExist defaults it to the first recent contact when it is not valid.
     */
    public String mSelectedGroupCardID;

    /**
     * Static and public, so it outlives this instance; each onCreate replaces it with a new
     * adapter.
     */
    public static RecentContactsAdapter mCardAdapter;

    // Fragment
    private CardViewerPagerFragment mCardViewerPagerFragment;

    /**
     * Card ID and modified time last pushed into the embedded viewer. The next call compares
     * against them to skip reloading an unchanged card.
     */
    private String mLastSelectedGroupCardID;
    private String mLastSelectedGroupCardModifiedTime;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recentcontacts);

        final FrameLayout frameLayout_CardViewerFragment = findViewById(R.id.frameLayout_CardViewerFragment);
        mIsCardViewerLayoutExist = frameLayout_CardViewerFragment != null;

        // Runs before the adapter exists. If there are no recent contacts yet, an empty CardModel
        // is loaded into the new viewer fragment.
        loadCardViewerIfExist();

        mUnverifiedContactsList = Card.querySimpleCardList(this, Global.DEFAULT_UUID.UNVERIFIED, false);

        // New a card adapter
        mCardAdapter = new RecentContactsAdapter(this, mRecentContactsList);

        // Item click event
        mCardAdapter.setOnItemClickListener(new RecentContactsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int viewType, int section, int position) {
                // Only view type 0 reacts to taps; type 1 and any other type are ignored.
                switch (viewType) {
                    case 0:
                        // Unverified contacts open in the editor instead of the viewer
                        CardModel cardModel = mRecentContactsList.get(position);
                        boolean isUnverifiedCard = false;
                        // Linear scan by mID; the first match ends the loop, so duplicate entries
                        // don't change the outcome.
                        for (CardModel item : mUnverifiedContactsList) {
                            if (cardModel.mID.equals(item.mID)) {
                                isUnverifiedCard = true;
                                break;
                            }
                        }
                        if (isUnverifiedCard) {
                            // 編輯卡片資料
                            Intent intent = new Intent(RecentContactsActivity.this, CardEditorActivity.class);
                            intent.putExtra("card_id", cardModel.mID);
                            intent.putExtra("new_mode", 1);
                            intent.putExtra("reference_show_note", false);
                            // A REQUEST_CODE_EDITOR result re-queries the unverified list in onActivityResult.
                            startActivityForResult(intent, CardEditorActivity.REQUEST_CODE_EDITOR);
                        } else {
                            mSelectedGroupCardID = cardModel.mID;
                            // With the viewer frame present, this loads the new ID into the
                            // embedded viewer and returns true. Otherwise it returns false and the
                            // full-screen viewer is started below.
                            boolean isCardViewerLoaded = loadCardViewerIfExist();

                            if (isCardViewerLoaded) {
                                // Redraws the rows after mSelectedGroupCardID has changed.
                                mCardAdapter.notifyDataSetChanged();
                            } else {
                                // Transfer which position to query for card viewer
                                CardViewerActivity.mCustomSimpleCardList.clear();
                                // The viewer gets the whole list, and click_position says which
                                // entry to open; for example, tapping the row at position 2 passes
                                // 2.
                                for (CardModel item : mRecentContactsList) {
                                    CardViewerActivity.mCustomSimpleCardList.add(item);
                                }
                                Intent intent = new Intent(RecentContactsActivity.this, CardViewerActivity.class);
                                intent.putExtra("query_list_type", 0);
                                // CLEAR_TOP clears any activities above an existing
                                // CardViewerActivity in this task instead of stacking another copy
                                // on top.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("click_position", position);
                                startActivityForResult(intent, CardViewerActivity.REQUEST_CODE_CARD_VIEWER);
                            }
                        }
                        break;
                    case 1:
                        break;
                    default:
                        break;
                }
            }

            @Override
            public boolean onItemLongClick(View view, int viewType, int section, int position) {
                return false;
            }
        });

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        RecentContactsFragment recentContactsFragment = RecentContactsFragment.newInstance();
        fragmentTransaction.add(R.id.frameLayout_RecentContactsFragment, recentContactsFragment);
        fragmentTransaction.commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and always reports RESULT_OK, whether or not anything changed.
        if (keyCode ==  KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK);
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Non-OK results are ignored here but are still passed to super.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CardViewerActivity.REQUEST_CODE_CARD_VIEWER:
                    Card card = DBManager.mCard;
                    // Replaces the static list with a fresh query and hands it to the adapter, so
                    // the rows reflect changes made in the viewer.
                    mRecentContactsList = Card.queryRecentContacts(this);
                    mCardAdapter.putItems(mRecentContactsList);
                    mCardAdapter.notifyDataSetChanged();
                    break;
                case CardEditorActivity.REQUEST_CODE_EDITOR: {
                    Card card3 = DBManager.mCard;
                    // Only the unverified list is re-queried. Rows are redrawn so that later taps
                    // route by the new membership.
                    mUnverifiedContactsList = Card.querySimpleCardList(this, Global.DEFAULT_UUID.UNVERIFIED, false);
                    mCardAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns false, with no side effects, when the layout has no viewer frame. Otherwise it picks
     * the card to show: the entry whose mID equals mSelectedGroupCardID, or the first entry when
     * no valid ID is set. If the list is empty or null, or nothing matches, an empty CardModel is
     * used. The first call creates and commits the viewer fragment; later calls reload it only if
     * the ID or modified time differs from the last load.
     */
    private boolean loadCardViewerIfExist() {
        if (mIsCardViewerLayoutExist) {
            CardModel loadCard = new CardModel();
            if (mRecentContactsList != null && mRecentContactsList.size() > 0) {
                // Falling back to the first card also clears the last-loaded markers, which forces
                // the viewer to reload below.
                if (!StringUtil.isValid(mSelectedGroupCardID)) {
                    mSelectedGroupCardID = mRecentContactsList.get(0).mID;
                    mLastSelectedGroupCardID = null;
                    mLastSelectedGroupCardModifiedTime = null;
                }

                for (CardModel cardModel : mRecentContactsList) {
                    if (cardModel.mID.equals(mSelectedGroupCardID)) {
                        loadCard = cardModel;
                        break;
                    }
                }
            } else {
                // With an empty or null list, the markers are forgotten so that the next non-empty
                // list always reloads.
                mLastSelectedGroupCardID = null;
                mLastSelectedGroupCardModifiedTime = null;
            }

            // The static viewer input is set to this single card at pager position 0 before the
            // fragment is created and committed.
            if (mCardViewerPagerFragment == null) {
                CardViewerActivity.mCustomSimpleCardList.clear();
                CardViewerActivity.mCustomSimpleCardList.add(loadCard);
                CardViewerActivity.mPagerPosition = 0;

                int defaultTabPosition = 0;
                mCardViewerPagerFragment = CardViewerPagerFragment.newInstance(defaultTabPosition);

                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frameLayout_CardViewerFragment, mCardViewerPagerFragment);
                fragmentTransaction.commit();
            } else {
                // Reloads when no card was loaded before, when the ID differs, or when the
                // modified time is missing or different. For example, a last load of (A, t1)
                // followed by (A, t2) reloads, while (A, t1) again does not.
                if (!StringUtil.isValid(mLastSelectedGroupCardID) ||
                        !mLastSelectedGroupCardID.equals(loadCard.mID) ||
                        !(StringUtil.isValid(mLastSelectedGroupCardModifiedTime) && mLastSelectedGroupCardModifiedTime.equals(loadCard.mModifiedTime))) {
                    CardViewerActivity.mCustomSimpleCardList.clear();
                    CardViewerActivity.mCustomSimpleCardList.add(loadCard);
                    CardViewerActivity.mPagerPosition = 0;
                    mCardViewerPagerFragment.loadSimpleCardListTask(true);
                }
            }

            // Recorded on both paths, including first creation, so the next call compares against
            // what is actually shown.
            mLastSelectedGroupCardID = loadCard.mID;
            mLastSelectedGroupCardModifiedTime = loadCard.mModifiedTime;
            return true;
        }
        return false;
    }
}
