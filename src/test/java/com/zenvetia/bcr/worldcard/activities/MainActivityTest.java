/*
 * Tests the home screen after sign-in: the card holder's list and its category filter, the
 * favourites page with its editor, and the feedback entry in the right drawer. Cards are put
 * straight into the database through card(), and the tests read MainActivity's static adapters and
 * lists. Drawer taps go through openDrawerHolding, and screens that reload are awaited through
 * MainActivity.mIsReloading. Screen qualifiers are fixed so drawer and list rows get laid out.
 */
package com.zenvetia.bcr.worldcard.activities;

import static com.zenvetia.bcr.worldcard.activities.SignInSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zenvetia.bcr.worldcard.interfaces.cardholder.CardHolderAdapter;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.Category;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.category.CategoryModel;
import com.zenvetia.bcr.worldcard.models.category.CategoryNode;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.LogUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/** The card holder, favourites and feedback, from the home screen after sign-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class MainActivityTest extends SignInSupport.ServerTest {

    /**
     * Stores a card that holds only a name, with the first name at mData[1] and the last name at
     * mData[3] of a default name field, and returns its new ID. A non-null categoryGuid files the
     * card under that category, and the insert must return true.
     */
    private static String card(Context context, String first, String last, String categoryGuid) {
        CardModel card = new CardModel();
        card.mID = CardModelManager.createUniqueID(18);
        CardFieldModel name = CardModelManager.createDefaultNormalizedField(0);
        name.mData[1] = first;
        name.mData[3] = last;
        card.mNormalizedFields.get(0).add(name);
        if (categoryGuid != null) {
            CategoryModel category = new CategoryModel();
            category.mGUID = categoryGuid;
            card.mGroups.add(category);
        }
        assertTrue(Card.insertCompletedCard(context, card, true, true, false));
        return card.mID;
    }

    /**
     * Keeps only entry rows, so section letters between cards are skipped.
     */
    private static Set<String> listedCards() {
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < MainActivity.mGroupCardAdapter.getItemCount(); i++) {
            CardHolderAdapter.Item item = MainActivity.mGroupCardAdapter.getItem(i);
            if (item instanceof CardHolderAdapter.EntryItem) {
                ids.add(((CardHolderAdapter.EntryItem) item).mCardID);
            }
        }
        return ids;
    }

    @Test
    public void cardHolderListsCardsWithIndexLettersAndFiltersByCategory() {
        Context context = freshApp();
        defaultCategories();
        CategoryModel clients = new CategoryModel();
        clients.mGUID = CardModelManager.createUniqueID(18);
        clients.mName = "Clients";
        Category.insertCategory(clients);
        String bob = card(context, "Bob", "Lin", clients.mGUID);
        String carol = card(context, "Carol", "Wu", null);

        MainActivity main = signInToHome(mServer, "alice@example.com", "alice-pass");
        assertEquals(Set.of(bob, carol), listedCards());
        // Every card row follows the index letter it is filed under.
        String section = null;
        for (int i = 0; i < MainActivity.mGroupCardAdapter.getItemCount(); i++) {
            CardHolderAdapter.Item item = MainActivity.mGroupCardAdapter.getItem(i);
            if (item instanceof CardHolderAdapter.SectionItem) {
                section = ((CardHolderAdapter.SectionItem) item).mText;
            } else if (item instanceof CardHolderAdapter.EntryItem) {
                assertEquals(section, ((CardHolderAdapter.EntryItem) item).mLetter);
            }
        }

        // The left drawer's "Clients" row shows only that category's cards.
        RecyclerView categories = main.mLeftFrame.findViewById(R.id.recyclerView_ItemList);
        // Stays null if no row carries a CategoryNode named "Clients", and then openDrawerHolding
        // and tap receive null.
        View clientsRow = null;
        for (int i = 0; i < categories.getChildCount(); i++) {
            Object node = categories.getChildAt(i).getTag();
            if (node instanceof CategoryNode && "Clients".equals(((CategoryNode) node).mName)) {
                clientsRow = categories.getChildAt(i);
            }
        }
        openDrawerHolding(clientsRow);
        SignInSupport.tap(clientsRow);
        // The filter reloads the list, so the checks wait for the reload to end.
        waitFor(() -> !MainActivity.mIsReloading);
        assertEquals(clients.mGUID, MainActivity.mGroupID);
        assertEquals(Set.of(bob), listedCards());
    }

    @Test
    public void favouritesPageShowsFavouritesAndTheEditorRemovesOne() {
        Context context = freshApp();
        defaultCategories();
        String bob = card(context, "Bob", "Lin", Global.DEFAULT_UUID.FAVORITES);

        MainActivity main = signInToHome(mServer, "alice@example.com", "alice-pass");
        ((ViewPager) main.findViewById(R.id.viewPager_Main)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, MainActivity.mFavoritesList.size());
        assertEquals(bob, MainActivity.mFavoritesList.get(0).mID);

        SignInSupport.tap(main.findViewById(R.id.textView_EditFavorites));
        Intent editorIntent = shadowOf(main).getNextStartedActivity();
        FavoritesEditorActivity editor = Robolectric.buildActivity(FavoritesEditorActivity.class, editorIntent).setup().get();
        ListView list = editor.findViewById(R.id.listView_FavoritesEditor);
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(0);
        // The row's third child is the control this test taps to remove the favourite; the test
        // then waits until the database has no favourites left.
        SignInSupport.tap(((android.view.ViewGroup) row).getChildAt(2));
        waitFor(() -> Card.queryFavoritesInOrder(context).isEmpty());

        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The editor's result reaches the home screen by hand, and the home screen then reloads
        // the favourites list to empty.
        shadowOf(main).receiveResult(editorIntent, Activity.RESULT_OK, null);
        waitFor(() -> !MainActivity.mIsReloading);
        assertTrue(MainActivity.mFavoritesList.isEmpty());
    }

    @Test
    public void feedbackEntryOpensAMailToTheFeedbackAddress() throws Exception {
        freshApp();
        defaultCategories();
        MainActivity main = signInToHome(mServer, "alice@example.com", "alice-pass");
        LogUtil.writeToLogFile(main, "login: the app's own log line\n");
        RecyclerView menu = main.mRightFrame.findViewById(R.id.recyclerView_ItemList);
        // The feedback entry is second from the end, so with 10 items it sits at position 8.
        int feedback = MainActivity.mRightDrawerAdapter.getItemCount() - 2;
        // Scrolling first makes the row lay out, so findViewHolderForAdapterPosition can return
        // its holder.
        menu.scrollToPosition(feedback);
        shadowOf(Looper.getMainLooper()).idle();
        openDrawerHolding(menu);
        SignInSupport.tap(menu.findViewHolderForAdapterPosition(feedback).itemView.findViewById(R.id.frameLayout_Container));

        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("feedback@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The app's log goes with the mail as its attachment.
        Uri log = mail.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        try (InputStream in = main.getContentResolver().openInputStream(log)) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("login: the app's own log line"));
        }
        // The subject is the feedback subject string followed by " 2.0.2_".
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(main.getString(R.string.Com_app_feedback_email_subject) + " 2.0.2_"));
        // One trailing slash is stripped from the server URL, so a URL ending in "/" is matched
        // without it.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(mServer.url().replaceAll("/$", "")));
    }

    /** Opens the drawer that holds the view, as a user swipes it open before tapping in it. */
    static void openDrawerHolding(View view) {
        SignInSupport.openDrawerHolding(view);
    }
}
