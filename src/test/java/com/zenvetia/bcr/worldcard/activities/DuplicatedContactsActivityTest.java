/*
 * Checks the duplicate handling reached from the right drawer. Cards are stored locally before
 * sign-in, and a drawer entry's Intent starts DuplicatedContactsActivity. The test waits on the
 * activity's static adapters, then taps Done and confirms the dialog. The activity exposes its
 * adapters, mode and view pager as static fields, which the tests read directly. The mode follows
 * the page shown: merge on the first page, delete on the second. Card counts afterwards come from
 * the local database, and a last test checks DateComparator on its own.
 */
package com.zenvetia.bcr.worldcard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.zenvetia.bcr.worldcard.interfaces.duplicatedContacts.DateComparator;
import com.zenvetia.bcr.worldcard.interfaces.duplicatedContacts.DeleteContactsAdapter;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.team.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The right drawer's duplicate, duplicate-name and recent lists after sign-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class DuplicatedContactsActivityTest extends SignInSupport.ServerTest {

    /** Two cards of one name are listed as one group and merged into one; the recent list shows the card last called. */
    @Test
    public void duplicateNamesMergeIntoOneAndRecentListsTheRest() throws Exception {
        // A clean app with its categories; the cards added below make up the contact list.
        Context context = SignInSupport.freshAppWithCategories();
        // Same first and last name but different field-3 values: a name match that the merge list
        // should put in one group.
        SignInSupport.add(context, "Bob", "Lin", null, SignInSupport.field(3, "Harbor Tools"));
        SignInSupport.add(context, "Bob", "Lin", null, SignInSupport.field(3, "Harbor Tools Ltd"));
        // Carol was called from her card earlier (the viewer records that as her last action).
        Card.updateLastAction(SignInSupport.add(context, "Carol", "Wu", null).mID, 2);
        MainActivity main = SignInSupport.signInToHome(mServer, "alice@example.com", "alice-pass");

        // Drawer entry 4 opens the merge list; the request code confirms which list was started.
        ShadowActivity.IntentForResult started = SignInSupport.rightDrawerEntry(main, 4);
        assertEquals(DuplicatedContactsActivity.REQUEST_CODE_DUPLICATED_CONTACTS, started.requestCode);
        DuplicatedContactsActivity activity = Robolectric.buildActivity(DuplicatedContactsActivity.class, started.intent).setup().get();
        // The adapter is created asynchronously, hence the null check before counting. Three items
        // are one section header and the two cards.
        SignInSupport.waitFor(() -> DuplicatedContactsActivity.mMergeCardAdapter != null
                && DuplicatedContactsActivity.mMergeCardAdapter.getItemCount() == 3);
        // One section and its two cards.
        assertEquals(3, DuplicatedContactsActivity.mMergeCardAdapter.getItemCount());

        // Merge is the mode on the first page, so Done acts on the merge list.
        assertEquals(DuplicatedContactsActivity.MODE_MERGE, DuplicatedContactsActivity.mMode);
        SignInSupport.tap(activity.findViewById(R.id.frameLayout_doneButton));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming merges the two same-name cards into one, so three cards become two.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignInSupport.waitFor(activity::isFinishing);
        assertTrue(activity.isFinishing());
        assertEquals(2, Card.queryCardCount());

        // Entry 5 opens the recent list. Its count is read right after setup without waiting, so
        // the list is filled during setup.
        started = SignInSupport.rightDrawerEntry(main, 5);
        assertEquals(RecentContactsActivity.REQUEST_CODE_RECENT_CONTACTS, started.requestCode);
        Robolectric.buildActivity(RecentContactsActivity.class, started.intent).setup();
        // Only the card with a recorded last action is listed.
        assertEquals(1, RecentContactsActivity.mCardAdapter.getItemCount());
        assertEquals("Carol Wu", RecentContactsActivity.mRecentContactsList.get(0).mDisplayName);
    }

    /** Two cards of one name and phone are one duplicate group; the delete page deletes all but the newest. */
    @Test
    public void duplicateContactsDeletedButTheNewest() throws Exception {
        Context context = SignInSupport.freshAppWithCategories();
        // Two cards with the same name and the same field-1 value form one duplicate group; the
        // third card matches neither.
        SignInSupport.add(context, "Dan", "Ho", null, SignInSupport.field(1, "0912345678"));
        SignInSupport.add(context, "Dan", "Ho", null, SignInSupport.field(1, "0912345678"));
        SignInSupport.add(context, "Eve", "Ma", null);
        MainActivity main = SignInSupport.signInToHome(mServer, "alice@example.com", "alice-pass");

        // Drawer entry 3 opens the same activity, this time on its delete list.
        DuplicatedContactsActivity activity = Robolectric.buildActivity(DuplicatedContactsActivity.class,
                SignInSupport.rightDrawerEntry(main, 3).intent).setup().visible().get();
        // Three items: the group's header and its two cards.
        SignInSupport.waitFor(() -> DuplicatedContactsActivity.mDeleteCardAdapter.getItemCount() == 3);
        // The first card of the group is left unchecked and is the one kept; the checked second
        // card is deleted.
        DeleteContactsAdapter.EntryItem kept = (DeleteContactsAdapter.EntryItem) DuplicatedContactsActivity.mDeleteCardAdapter.getItems().get(1);
        assertFalse(kept.mIsChecked);
        assertTrue(((DeleteContactsAdapter.EntryItem) DuplicatedContactsActivity.mDeleteCardAdapter.getItems().get(2)).mIsChecked);

        // Swiped to the delete page (the tab's smooth scroll needs drawing, which Robolectric doesn't do).
        DuplicatedContactsActivity.mMainViewPager.setCurrentItem(1, false);
        // Changing to page 1 switches the static mode to delete, so Done now deletes.
        assertEquals(DuplicatedContactsActivity.MODE_DELETE, DuplicatedContactsActivity.mMode);
        SignInSupport.tap(activity.findViewById(R.id.frameLayout_doneButton));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignInSupport.waitFor(activity::isFinishing);
        // Three cards minus the one checked leave two, and the unchecked card still exists.
        assertEquals(2, Card.queryCardCount());
        assertTrue(Card.queryCardExist(kept.mCardID, Global.DEFAULT_UUID.ALL));
    }

    /** The merge's order: two cards without a modified time are equal in either order. */
    @Test
    public void cardsWithoutModifiedTimeSortAsEqual() {
        // New CardModels have no modified time. compare must return 0 both ways, so the merge
        // orders neither card first.
        CardModel first = new CardModel();
        CardModel second = new CardModel();
        assertEquals(0, new DateComparator().compare(first, second));
        assertEquals(0, new DateComparator().compare(second, first));
    }
}
