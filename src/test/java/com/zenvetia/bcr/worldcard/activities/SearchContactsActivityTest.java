/*
 * Tests search under Robolectric, with cards added straight to the store and Alice signed in
 * against the test server. The search screen is reached from the home screen's search button. The
 * advanced, date and category screens are each built from the intent the screen before started,
 * and their outcome is handed back with receiveResult. Results are read from the static
 * SearchContactsActivity.mCardAdapter, which holds the latest search's cards whichever instance
 * ran it. The helpers searchByCompany and createdFromToday carry out the two advanced conditions,
 * and each leaves the calling screen ready for its next step.
 */
package com.zenvetia.bcr.worldcard.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.Category;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.category.CategoryModel;
import com.zenvetia.bcr.worldcard.team.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Search and advanced search, from the home screen after sign-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class SearchContactsActivityTest extends SignInSupport.ServerTest {

    /** A name finds its cards; a name on no card shows the empty list. */
    @Test
    public void nameFindsItsCardsAndNoMatchIsEmpty() throws Exception {
        Context context = SignInSupport.freshAppWithCategories();
        // Of the three cards, Bob and Bobby contain the text Bob and Carol does not, so typing Bob
        // expects 2 cards. No card holds Zed.
        SignInSupport.add(context, "Bob", "Lin", null, SignInSupport.field(3, "Harbor Tools"));
        SignInSupport.add(context, "Bobby", "Chen", null);
        SignInSupport.add(context, "Carol", "Wu", null, SignInSupport.field(3, "Northwind"));
        MainActivity main = SignInSupport.signInToHome(mServer, "alice@example.com", "alice-pass");

        SignInSupport.tap(main.findViewById(R.id.floatingActionButton_Search));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The search screen is started for a result with REQUEST_CODE_EDITOR, which the test pins
        // before building the screen from that intent.
        assertEquals(SearchContactsActivity.REQUEST_CODE_EDITOR, started.requestCode);
        SearchContactsActivity activity = Robolectric.buildActivity(SearchContactsActivity.class, started.intent).setup().get();
        EditText search = activity.findViewById(R.id.search_context);

        search.setText("Bob");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500)); // the search runs once typing pauses
        // The static adapter is polled until it holds the expected count, because the search
        // finishes some time after the typing pause.
        SignInSupport.waitFor(() -> SearchContactsActivity.mCardAdapter.getItemCount() == 2);
        assertEquals(2, SearchContactsActivity.mCardAdapter.getItemCount());

        search.setText("Zed");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500)); // the search runs once typing pauses
        SignInSupport.waitFor(() -> SearchContactsActivity.mCardAdapter.getItemCount() == 0);
        assertEquals(0, SearchContactsActivity.mCardAdapter.getItemCount());
        // With no card in the result, tapping the select button is expected to show the Tip_NoCard
        // toast.
        SignInSupport.tap(activity.findViewById(R.id.frameLayout_SelectButton));
        assertEquals(activity.getString(R.string.Tip_NoCard), ShadowToast.getTextOfLatestToast());
    }

    /** A company condition finds the company's cards; a created-from-today date narrows them to the new one. */
    @Test
    public void advancedSearchByCompanyAndByCreatedDate() throws Exception {
        Context context = SignInSupport.freshAppWithCategories();
        // Two cards share the company Harbor Tools. Dan is given a fixed past creation time while
        // Bob's is left null. The narrowing to 1 below therefore expects Bob to count as created
        // today and Dan not.
        SignInSupport.add(context, "Bob", "Lin", null, SignInSupport.field(3, "Harbor Tools"));
        SignInSupport.add(context, "Dan", "Ko", "2020-01-02 10:00:00", SignInSupport.field(3, "Harbor Tools"));
        SignInSupport.add(context, "Carol", "Wu", null, SignInSupport.field(3, "Northwind"));
        MainActivity main = SignInSupport.signInToHome(mServer, "alice@example.com", "alice-pass");
        SignInSupport.tap(main.findViewById(R.id.floatingActionButton_Search));
        SearchContactsActivity search = Robolectric.buildActivity(SearchContactsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        searchByCompany(search, "Harbor");
        SignInSupport.waitFor(() -> SearchContactsActivity.mCardAdapter.getItemCount() == 2);
        assertEquals(2, SearchContactsActivity.mCardAdapter.getItemCount());

        // Back to the advanced screen: created from today (the date picker's first day).
        SignInSupport.tap(search.findViewById(R.id.frameLayout_AdvancedButton));
        ShadowActivity.IntentForResult advancedIntent = shadowOf(search).getNextStartedActivityForResult();
        AdvancedSearchContactsActivity advanced = Robolectric.buildActivity(AdvancedSearchContactsActivity.class, advancedIntent.intent).setup().get();
        createdFromToday(advanced);
        SignInSupport.tap(advanced.findViewById(R.id.frameLayout_DoneButton));
        // The advanced screen's result comes back with no data. The test expects the search screen
        // to run the new conditions anyway, with the company condition still applied, since only
        // Bob is left.
        shadowOf(search).receiveResult(advancedIntent.intent, Activity.RESULT_OK, null);
        SignInSupport.waitFor(() -> SearchContactsActivity.mCardAdapter.getItemCount() == 1);
        assertEquals(1, SearchContactsActivity.mCardAdapter.getItemCount());
    }

    /** A company and a category that share no card find nothing, even when a later date condition finds cards. */
    @Test
    public void conditionsSharingNoCardFindNothing() throws Exception {
        Context context = SignInSupport.freshAppWithCategories();
        // A new category Clients, under the ALL category, gets an id from createUniqueID(32) and
        // is inserted. Bob is then put in it and his card is updated so the store holds that link.
        CategoryModel clients = new CategoryModel();
        clients.mGUID = CardModelManager.createUniqueID(32);
        clients.mName = "Clients";
        clients.mParentCategoryGUID = Global.DEFAULT_UUID.ALL;
        Category.insertCategory(clients);
        CardModel bob = SignInSupport.add(context, "Bob", "Lin", null, SignInSupport.field(3, "Northwind"));
        bob.mGroups.add(clients);
        Card.updateCompletedCard(context, bob);
        SignInSupport.add(context, "Dan", "Ko", "2020-01-02 10:00:00", SignInSupport.field(3, "Harbor Tools"));
        MainActivity main = SignInSupport.signInToHome(mServer, "alice@example.com", "alice-pass");
        SignInSupport.tap(main.findViewById(R.id.floatingActionButton_Search));
        SearchContactsActivity search = Robolectric.buildActivity(SearchContactsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        // Company "Harbor" finds Dan.
        searchByCompany(search, "Harbor");
        SignInSupport.waitFor(() -> SearchContactsActivity.mCardAdapter.getItemCount() == 1);

        // Adding the category Clients (Bob only) and created from today (Bob) leaves no card.
        SignInSupport.tap(search.findViewById(R.id.frameLayout_AdvancedButton));
        ShadowActivity.IntentForResult advancedIntent = shadowOf(search).getNextStartedActivityForResult();
        AdvancedSearchContactsActivity advanced = Robolectric.buildActivity(AdvancedSearchContactsActivity.class, advancedIntent.intent).setup().get();
        // Tapping the category row starts a picker, and its result is faked with the Clients id in
        // category_id_list.
        SignInSupport.tap(advanced.findViewById(R.id.textView_category_Condition_Container));
        ShadowActivity.IntentForResult pickerIntent = shadowOf(advanced).getNextStartedActivityForResult();
        ArrayList<String> picked = new ArrayList<>();
        picked.add(clients.mGUID);
        shadowOf(advanced).receiveResult(pickerIntent.intent, Activity.RESULT_OK, new Intent().putExtra("category_id_list", picked));
        // Waits past the 200 ms in which the advanced screen ignores a second tap, as noted in
        // searchByCompany.
        Thread.sleep(300);
        createdFromToday(advanced);
        SignInSupport.tap(advanced.findViewById(R.id.frameLayout_DoneButton));
        shadowOf(search).receiveResult(advancedIntent.intent, Activity.RESULT_OK, null);
        SignInSupport.waitFor(() -> SearchContactsActivity.mCardAdapter.getItemCount() == 0);
        assertEquals(0, SearchContactsActivity.mCardAdapter.getItemCount());
        SignInSupport.tap(search.findViewById(R.id.frameLayout_BackButton)); // leaving clears the conditions
    }

    /** Back while a search runs closes the screen, also when the search ends before the waiting thread waits. */
    @Test
    public void backWhileSearchingClosesTheScreen() throws Exception {
        Context context = SignInSupport.freshAppWithCategories();
        SignInSupport.add(context, "Bob", "Lin", null);
        MainActivity main = SignInSupport.signInToHome(mServer, "alice@example.com", "alice-pass");
        SignInSupport.tap(main.findViewById(R.id.floatingActionButton_Search));
        SearchContactsActivity activity = Robolectric.buildActivity(SearchContactsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) activity.findViewById(R.id.search_context)).setText("Bob");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500)); // the search runs once typing pauses
        SignInSupport.waitFor(() -> SearchContactsActivity.mCardAdapter.getItemCount() == 1);

        // Clearing the field starts a search; back right after it. The lock held here keeps the thread that
        // waits for the search from its wait until the search has ended.
        java.lang.reflect.Field signal = SearchContactsActivity.class.getDeclaredField("mSignal");
        signal.setAccessible(true);
        synchronized (signal.get(activity)) {
            SignInSupport.tap(activity.findViewById(R.id.button_clear));
            activity.findViewById(R.id.frameLayout_BackButton).performClick();
            SignInSupport.waitFor(() -> SearchContactsActivity.mCardAdapter.getItemCount() == 0);
        }
        // After the lock is released, the screen must still finish even though the search it
        // waited on had already ended.
        SignInSupport.waitFor(activity::isFinishing);
    }

    /** From the search screen, the advanced screen with a company condition typed into its row, back with Done. */
    private static void searchByCompany(SearchContactsActivity search, String company) throws Exception {
        SignInSupport.tap(search.findViewById(R.id.frameLayout_AdvancedButton));
        ShadowActivity.IntentForResult advancedIntent = shadowOf(search).getNextStartedActivityForResult();
        // The advanced screen must be started for a result with request code 9040.
        assertEquals(9040, advancedIntent.requestCode);
        AdvancedSearchContactsActivity advanced = Robolectric.buildActivity(AdvancedSearchContactsActivity.class, advancedIntent.intent).setup().get();
        // Tapping the contact condition row opens a list dialog. After the main looper runs, its
        // item at index 1 is clicked, which the test expects to add the company row.
        SignInSupport.tap(advanced.findViewById(R.id.frameLayout_contact_Container));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Thread.sleep(300); // the screen takes no second tap for 200 ms
        shadowOf(Looper.getMainLooper()).idle();
        // The new row is taken as the list's first child, so the list must hold no other row
        // before it. Its value field gets the company text.
        RecyclerView rows = advanced.findViewById(R.id.listView_contact_ItemList);
        ((EditText) rows.getChildAt(0).findViewById(R.id.editText_Value)).setText(company);
        SignInSupport.tap(advanced.findViewById(R.id.frameLayout_DoneButton));
        // The search screen is handed a plain OK with no data, as in the tests above.
        shadowOf(search).receiveResult(advancedIntent.intent, Activity.RESULT_OK, null);
    }

    /** On the advanced screen, the date condition "created from today" (the date picker's first day). */
    private static void createdFromToday(AdvancedSearchContactsActivity advanced) {
        // Opens the date screen from the date condition row and builds it from the intent that was
        // started for a result.
        SignInSupport.tap(advanced.findViewById(R.id.textView_date_Condition_Container));
        ShadowActivity.IntentForResult dateIntent = shadowOf(advanced).getNextStartedActivityForResult();
        AdvancedSearchDateActivity date = Robolectric.buildActivity(AdvancedSearchDateActivity.class, dateIntent.intent).setup().get();
        // The start-date row opens a dialog, and its positive button accepts the day it shows,
        // taken here as today.
        SignInSupport.tap(date.findViewById(R.id.frameLayout_date_start_Container));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SignInSupport.tap(date.findViewById(R.id.frameLayout_DoneButton));
        // Unlike the other screens here, the date screen's own result intent is passed back, so
        // the chosen date reaches the advanced screen.
        shadowOf(advanced).receiveResult(dateIntent.intent, Activity.RESULT_OK, shadowOf(date).getResultIntent());
    }
}
