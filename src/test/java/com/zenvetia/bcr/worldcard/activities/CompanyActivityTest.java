/*
 * Drives the company-contacts path from the home screen's right drawer against the test server.
 * One account's contact is marked as shared with a second, subscribed account. That second account
 * signs in, picks the sharing account, downloads the shared card into a category and then deletes
 * it. Server state is edited directly before sign-in, and the server-side outcomes are read back
 * from that same state. Each screen is built from the intent its predecessor started.
 * CompanyActivity's static list and adapter are polled because loading finishes asynchronously.
 */
package com.zenvetia.bcr.worldcard.activities;

import static com.zenvetia.bcr.worldcard.activities.SignInSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenvetia.bcr.worldcard.interfaces.company.main.CompanyCardHolderAdapter;
import com.zenvetia.bcr.worldcard.interfaces.main.RightDrawerAdapter;
import com.zenvetia.bcr.worldcard.models.category.AccountCategoryNode;
import com.zenvetia.bcr.worldcard.team.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import contactserver.ServerState;

/** A colleague's shared cards listed, downloaded and deleted, from the home screen's right drawer after sign-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class CompanyActivityTest extends SignInSupport.ServerTest {

    /** Taps the right drawer's entry with the given label. */
    static void openRightDrawerEntry(MainActivity main, int labelID) {
        // The recycler serves only as the parent for view holders created off screen; its laid-out
        // children are not read.
        RecyclerView menu = main.mRightFrame.findViewById(R.id.recyclerView_ItemList);
        RightDrawerAdapter adapter = MainActivity.mRightDrawerAdapter;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Every entry is bound into a fresh holder, so entries below the visible drawer height
            // are still found; the matching index is then tapped through tapRightDrawerRow.
            RightDrawerAdapter.ViewHolder holder = adapter.createViewHolder(menu, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            TextView label = holder.itemView.findViewById(R.id.textView_LeftText);
            // Rows without a left text view are skipped by the null check; contentEquals compares
            // the resource String with the label's CharSequence.
            if (label != null && main.getString(labelID).contentEquals(label.getText())) {
                tapRightDrawerRow(main, i);
                return;
            }
        }
        // Reaching here means no bound row carried the label, so the test fails with the label
        // text.
        throw new AssertionError("no entry " + main.getString(labelID));
    }

    private static CompanyCardHolderAdapter.Item firstEntry() {
        // Items that are not EntryItem are skipped, so the first entry is the first card row.
        for (int i = 0; i < CompanyActivity.mGroupCardAdapter.getItemCount(); i++) {
            if (CompanyActivity.mGroupCardAdapter.getItem(i) instanceof CompanyCardHolderAdapter.EntryItem) {
                return CompanyActivity.mGroupCardAdapter.getItem(i);
            }
        }
        throw new AssertionError("no entry");
    }

    @Test
    public void sharedCardOfAColleagueIsListedDownloadedAndDeleted() {
        freshApp();
        defaultCategories();
        ServerState state = mServer.state();
        state.setSubscriptionStatus("alice@example.com", "IN_SUBSCRIPTION");
        // Dave shares a card with Alice, as Dave's own client would.
        JsonObject erin = JsonParser.parseString("{\"guid\":\"erin-1\",\"names\":[{\"firstName\":\"Erin\",\"lastName\":\"Park\"}],"
                + "\"phones\":[{\"type\":\"WORK\",\"value\":\"+1 555 0142\"}]}").getAsJsonObject();
        JsonArray to = new JsonArray();
        // The receiving account's server guid goes into shareToAccountGuids. The contact is then
        // placed straight into the sharing account's contact map, under the same key the deletion
        // check at the end looks for.
        to.add(state.account("alice@example.com").guid);
        erin.add("shareToAccountGuids", to);
        state.account("dave@example.com").contacts.put("erin-1", erin);

        MainActivity main = signInToHome(mServer, "alice@example.com", "alice-pass");
        openRightDrawerEntry(main, R.string.Com_MyCompanyContacts);
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AccountSelectorActivity.REQUEST_CODE_SELECTOR, picker.requestCode);
        AccountSelectorActivity selector = Robolectric.buildActivity(AccountSelectorActivity.class, picker.intent).setup().get();
        RecyclerView accounts = selector.findViewById(R.id.listView_ItemList);
        View daveRow = null;
        // The account list arrives from the server asynchronously. The loop idles the main looper
        // on each pass and stops once a row tagged with the matching account node is found, or
        // after 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (daveRow == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < accounts.getChildCount(); i++) {
                Object node = accounts.getChildAt(i).getTag();
                if (node instanceof AccountCategoryNode && "Dave Kim".equals(((AccountCategoryNode) node).mName)) {
                    daveRow = accounts.getChildAt(i);
                }
            }
        }
        tap(daveRow.findViewById(R.id.linearLayout_Container));
        shadowOf(Looper.getMainLooper()).idle();

        CompanyActivity company = Robolectric.buildActivity(CompanyActivity.class, nextStarted(selector)).setup().get();
        // Both conditions are needed: the list holds exactly the shared card, and the adapter has
        // items, so the rows can be laid out and searched.
        waitFor(() -> CompanyActivity.mGroupCardList.size() == 1 && CompanyActivity.mGroupCardAdapter.getItemCount() > 0);
        assertEquals("erin-1", CompanyActivity.mGroupCardList.get(0).mID);

        // The row's download button, then the category picker's answer.
        RecyclerView list = company.findViewById(R.id.recyclerView_CardList);
        shadowOf(Looper.getMainLooper()).idle();
        View row = null;
        // The scan stops at the first child that has an action button; children without one leave
        // row null and the scan goes on.
        for (int i = 0; i < list.getChildCount() && row == null; i++) {
            row = list.getChildAt(i).findViewById(R.id.frameLayout_ActionButton);
        }
        tap(row);
        ShadowActivity.IntentForResult categories = shadowOf(company).getNextStartedActivityForResult();
        ArrayList<String> unfiled = new ArrayList<>();
        unfiled.add(Global.DEFAULT_UUID.UNFILED);
        // The picker's answer is delivered by hand, with the unfiled category in the
        // category_id_list extra, just as the picker would return it.
        shadowOf(company).receiveResult(categories.intent, Activity.RESULT_OK, new Intent().putExtra("category_id_list", unfiled));
        // The server files a copy in Alice's own contacts (which her sync brings down); the row shows it downloaded.
        ServerState.Account alice = state.account("alice@example.com");
        // The server files the download as a copy in the receiving account, tagged with
        // sourceContactGuid. Waiting on that first, and then on the adapter's mHasDownload flag,
        // orders the server write before the row update.
        waitFor(() -> alice.contacts.values().stream().anyMatch(c -> c.has("sourceContactGuid")));
        waitFor(() -> ((CompanyCardHolderAdapter.EntryItem) firstEntry()).mHasDownload);
        JsonObject copy = alice.contacts.values().stream().filter(c -> c.has("sourceContactGuid")).findFirst().get();
        assertEquals("erin-1", copy.get("sourceContactGuid").getAsString());

        // A long press opens the selection with the card chosen; Alice (an administrator) deletes Dave's shared card.
        ((View) row.getParent()).findViewById(R.id.frameLayout_Container).performLongClick();
        CompanySelectingActivity selecting = Robolectric.buildActivity(CompanySelectingActivity.class, nextStarted(company)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Index 0 being checked shows that the long-pressed card arrives already selected.
        assertEquals(true, CompanySelectingActivity.mCheckedList.get(0));
        tap(selecting.findViewById(R.id.frameLayout_DeleteButton));
        // Delete asks for confirmation first; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deletion is checked on the sharing account's server contacts, not in the app.
        waitFor(() -> !state.account("dave@example.com").contacts.containsKey("erin-1"));
    }
}
