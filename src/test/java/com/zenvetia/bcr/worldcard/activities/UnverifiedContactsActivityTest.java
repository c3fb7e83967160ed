/*
 * Drives the unverified-contacts screen end to end. Three cards are stored and two of them are
 * filed under the Unverified category, then a user signs in against the test server and the right
 * drawer starts the screen for a result. A card opened from that list is saved in the editor, and
 * the editor's result is handed back by hand. The test then checks that the saved card has left
 * the category and the list, and that the screen is still open.
 */
package com.zenvetia.bcr.worldcard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.category.CategoryModel;
import com.zenvetia.bcr.worldcard.team.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import standin.contacts.ContactsProvider;

/** The right drawer's unverified list after sign-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class UnverifiedContactsActivityTest extends SignInSupport.ServerTest {

    /** Cards in the Unverified category are listed; a card saved from the editor it opens leaves the list. */
    @Test
    public void savedCardLeavesTheUnverifiedList() throws Exception {
        Context context = SignInSupport.freshAppWithCategories();
        CardModel ann = unverified(SignInSupport.add(context, "Ann", "Lee", null));
        unverified(SignInSupport.add(context, "Ben", "Ko", null));
        // Carol is stored but never put in Unverified, so the list must hold exactly the two
        // flagged cards; a third row would mean the category filter let her through.
        SignInSupport.add(context, "Carol", "Wu", null);
        MainActivity main = SignInSupport.signInToHome(mServer, "alice@example.com", "alice-pass");

        // Entry 2 of the right drawer is expected to start this screen, and the request-code check
        // catches a changed drawer order.
        ShadowActivity.IntentForResult started = SignInSupport.rightDrawerEntry(main, 2);
        assertEquals(UnverifiedContactsActivity.REQUEST_CODE_UNVERIFIED_CONTACTS, started.requestCode);
        UnverifiedContactsActivity activity = Robolectric.buildActivity(UnverifiedContactsActivity.class, started.intent).setup().visible().get();
        // The adapter and list are static fields that fill asynchronously, so the count is polled
        // before it is asserted.
        SignInSupport.waitFor(() -> UnverifiedContactsActivity.mCardAdapter.getItemCount() == 2);
        assertEquals(2, UnverifiedContactsActivity.mCardAdapter.getItemCount());

        // The test does not fix the row order, so Ann's row is found by id: if the first list
        // entry is Ann, row 0 is tapped, otherwise row 1.
        int row = UnverifiedContactsActivity.mUnverifiedContactsList.get(0).mID.equals(ann.mID) ? 0 : 1;
        RecyclerView list = activity.findViewById(R.id.recyclerView_CardList);
        // Idling the main looper lets the RecyclerView lay out its rows, so
        // findViewHolderForAdapterPosition finds a holder for the row.
        shadowOf(Looper.getMainLooper()).idle();
        SignInSupport.tap(list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.frameLayout_Container));
        ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ann.mID, edit.intent.getStringExtra("card_id"));

        // Saving also exports the card to the phone's contacts (the setting is on by default).
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        CardEditorActivity editor = Robolectric.buildActivity(CardEditorActivity.class, edit.intent).setup().visible().get();
        // The editor's add-item view appears only once its card has loaded, so saving waits for
        // it.
        SignInSupport.waitFor(() -> editor.findViewById(R.id.textView_AddItem) != null);
        SignInSupport.tap(editor.findViewById(R.id.frameLayout_SaveButton));
        SignInSupport.waitFor(editor::isFinishing);
        // Robolectric does not pass the editor's result back by itself, so RESULT_OK is handed to
        // the screen here, and the assertions below check the list after the screen has handled
        // it.
        shadowOf(activity).receiveResult(edit.intent, Activity.RESULT_OK, new Intent());

        assertFalse(Card.queryCardExist(ann.mID, Global.DEFAULT_UUID.UNVERIFIED));
        assertEquals(1, UnverifiedContactsActivity.mCardAdapter.getItemCount());
        assertFalse(activity.isFinishing());
    }

    /** Puts the stored card in the Unverified category too, as recognition does. */
    private static CardModel unverified(CardModel card) {
        // A category model carrying only the Unverified GUID is appended, and the card's whole
        // group list is written back, including any groups it already had.
        CategoryModel category = new CategoryModel();
        category.mGUID = Global.DEFAULT_UUID.UNVERIFIED;
        card.mGroups.add(category);
        Card.updateGroupsOfCard(card, card.mGroups);
        return card;
    }
}
