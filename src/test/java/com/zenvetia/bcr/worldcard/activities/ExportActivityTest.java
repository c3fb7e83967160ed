/*
 * Robolectric tests that drive ExportActivity after each run of setUp has prepared a fresh app
 * with default categories, a signed-in flag and two stored cards. Each test fills
 * Global.mCardIDsSelected, opens the export screen, taps a destination row and waits for the
 * screen to finish. It then checks the latest toast and where the cards ended up. The
 * phone-contacts tests register ContactsProvider under the contacts authority and read the rows
 * back through the content resolver. The company-address-book tests compare what the server,
 * mServer from SignInSupport.ServerTest, recorded as exported, and the drive test checks that a
 * drive account load interrupted by leaving the app ends on the share fragment.
 */
package com.zenvetia.bcr.worldcard.activities;

import static com.zenvetia.bcr.worldcard.activities.ShareActivityTest.selectAllCards;
import static com.zenvetia.bcr.worldcard.activities.ShareActivityTest.storeTwoCards;
import static com.zenvetia.bcr.worldcard.activities.SignInSupport.defaultCategories;
import static com.zenvetia.bcr.worldcard.activities.SignInSupport.freshApp;
import static com.zenvetia.bcr.worldcard.activities.SignInSupport.nextStarted;
import static com.zenvetia.bcr.worldcard.activities.SignInSupport.submit;
import static com.zenvetia.bcr.worldcard.activities.SignInSupport.loginScreen;
import static com.zenvetia.bcr.worldcard.activities.SignInSupport.waitFor;
import static com.zenvetia.bcr.worldcard.activities.SignInSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ExpandableListView;

import com.google.gson.JsonObject;
import com.zenvetia.bcr.worldcard.interfaces.share.ShareFragment;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.database.Sync;
import com.zenvetia.bcr.worldcard.services.SyncService;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.cloudstorage.CloudStorageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.TreeSet;

import contactserver.ExportPaths;
import standin.contacts.ContactsProvider;

/** Two cards exported to the phone's contacts and to the company address book, as the multi-select screen opens the export screen. */
@RunWith(RobolectricTestRunner.class)
public class ExportActivityTest extends SignInSupport.ServerTest {
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        // Every test starts from a fresh app; this context is reused for preferences, queries and
        // intents.
        mContext = freshApp();
        defaultCategories();
        // Set directly, so the screens behave as signed in without going through the login screen.
        Global.mIsLogin = true;
        storeTwoCards(mContext);
    }

    private Activity openExport() {
        // setup() takes the activity through create, start and resume, so its rows can be tapped
        // at once.
        return Robolectric.buildActivity(ExportActivity.class, new Intent(mContext, ExportActivity.class)).setup().get();
    }

    /** The export screen's phone-contacts row, then the phone's own contacts (first group), all contacts (its first child). */
    private Activity exportToPhoneContacts() {
        Activity export = openExport();
        // The phone-contacts row opens an alert dialog that lists the accounts as an expandable
        // list.
        tap(export.findViewById(R.id.linearLayout_PhoneContacts));
        ExpandableListView accounts = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.accountexpand);
        // In an expandable list's flat positions the first group's header is 0, so position 1 is
        // the first child under it.
        accounts.performItemClick(null, 1, 0);
        // The export counts as done once the activity finishes.
        waitFor(export::isFinishing);
        return export;
    }

    @Test
    public void cardsExportedToThePhonesContactsReadBack() {
        // Each test registers its own provider instance, so the rows read back are only the ones
        // this test wrote.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // Exported twice: the second export replaces the cards' rows rather than adding to them.
        for (int round = 0; round < 2; round++) {
            // The selection is set again before each round.
            selectAllCards(mContext);
            Activity export = exportToPhoneContacts();
            assertEquals(export.getString(R.string.Tip_ExportFinished), ShadowToast.getTextOfLatestToast());
        }

        // Each entry is "rawContactId:data1". A duplicated row for one contact collapses here,
        // which is why rowCount is also kept and compared.
        TreeSet<String> written = new TreeSet<>();
        int rowCount = 0;
        try (Cursor rows = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.MIMETYPE, "data1", ContactsContract.Data.RAW_CONTACT_ID}, null, null, null)) {
            while (rows.moveToNext()) {
                String mime = rows.getString(0);
                if (mime.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        || mime.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                    // data1 holds the number for phone rows and the address for e-mail rows.
                    written.add(rows.getLong(2) + ":" + rows.getString(1));
                    rowCount++;
                }
            }
        }
        try (Cursor names = mContext.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts._ID, ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY}, null, null, null)) {
            // Exactly two raw contacts after two rounds shows that the second export did not add
            // new contacts.
            assertEquals(2, names.getCount());
            while (names.moveToNext()) {
                String name = names.getString(1);
                long id = names.getLong(0);
                // A raw contact is matched to its card by the phone number written under its id.
                if (written.contains(id + ":+1 555 0101")) {
                    assertTrue(written.contains(id + ":bob@harbor.example"));
                    assertEquals("Bob Lin", name);
                } else {
                    assertTrue(written.contains(id + ":0912345678") && written.contains(id + ":carol@home.example"));
                    assertEquals("Carol Wu", name);
                }
            }
        }
        // 4 is 2 cards times one phone and one e-mail each. A set of 4 together with 4 rows means
        // no row was duplicated.
        assertEquals(4, written.size());
        assertEquals(4, rowCount);
    }

    @Test
    public void aSelectedCardDeletedBeforeTheExportLeavesTheOtherCardsExported() {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        selectAllCards(mContext);
        // One of the two selected cards is deleted before the export runs.
        com.zenvetia.bcr.worldcard.managers.database.Card.deleteCard(Global.mCardIDsSelected.get(1));
        Activity export = exportToPhoneContacts();
        assertEquals(export.getString(R.string.Tip_ExportFinished), ShadowToast.getTextOfLatestToast());
        try (Cursor names = mContext.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts._ID}, null, null, null)) {
            // Only the remaining card produced a raw contact.
            assertEquals(1, names.getCount());
        }
    }

    @Test
    public void syncedCardsExportedToTheCompanyAddressBookReachTheServer() {
        // The app's own sync service has to answer the bind before the home screen can sync.
        SyncTest.bindSyncService(mContext);
        LoginActivity login = loginScreen().get();
        submit(login, mServer, "alice@example.com", "alice-pass");
        Robolectric.buildActivity(MainActivity.class, nextStarted(login)).setup();
        // Waits until the home screen holds the sync service and has finished reloading, before a
        // sync is started.
        waitFor(() -> MainActivity.mSyncService != null && !MainActivity.mIsReloading);
        SyncTest.sync();
        // Once no contact is waiting for upload, all four cards have server copies to export.
        waitFor(() -> !SyncService.isSyncing() && Sync.queryUnUploadContactIdList().isEmpty());
        // The company address book account the contact-server settings screen stores.
        AppPreferenceManager.getInstance().setUserContactType(mContext, "EXCHANGE");
        AppPreferenceManager.getInstance().setUserContactAccount(mContext, "alice@exchange.example");
        // The two cards made here and the account's two that came down.
        Global.mCardIDsSelected = new java.util.ArrayList<>();
        for (com.zenvetia.bcr.worldcard.models.card.CardModel card : com.zenvetia.bcr.worldcard.managers.database.Card.querySimpleCardList(mContext, Global.DEFAULT_UUID.ALL, false)) {
            Global.mCardIDsSelected.add(card.mID);
        }
        // Two cards from setUp plus the two the sync brought down.
        assertEquals(4, Global.mCardIDsSelected.size());

        Activity export = openExport();
        tap(export.findViewById(R.id.linearLayout_MSExchangeContacts));
        // Finishing the activity marks the end of the export request.
        waitFor(export::isFinishing);

        assertEquals(export.getString(R.string.Tip_ExportFinished), ShadowToast.getTextOfLatestToast());
        // The contacts the server recorded as exported for the signed-in account.
        List<JsonObject> sent = ExportPaths.exported(mServer.state(), mServer.state().account("alice@example.com"));
        TreeSet<String> guids = new TreeSet<>();
        for (JsonObject contact : sent) {
            guids.add(contact.get("guid").getAsString());
        }
        // Compared as sets: each exported contact's guid is a selected card id, with no extras,
        // and the order does not matter.
        assertEquals(new TreeSet<>(Global.mCardIDsSelected), guids);
    }

    @Test
    public void cardsNotYetUploadedAreNotExportedToTheCompanyAddressBook() {
        // No sync runs in this test, so the cards exist only locally.
        AppPreferenceManager.getInstance().setUserContactType(mContext, "EXCHANGE");
        AppPreferenceManager.getInstance().setUserContactAccount(mContext, "alice@exchange.example");
        selectAllCards(mContext);
        Activity export = openExport();
        tap(export.findViewById(R.id.linearLayout_MSExchangeContacts));

        // The message is formatted with the address book's type name.
        assertEquals(String.format(export.getString(R.string.Tip_PleaseSyncContactsBeforeExportToContact), export.getString(R.string.Com_MSExchange_Type)),
                ShadowToast.getTextOfLatestToast());
        // Nothing was sent to the server for this account.
        assertTrue(ExportPaths.exported(mServer.state(), mServer.state().account("alice@example.com")).isEmpty());
    }

    @Test
    public void theDriveRowLeftWhileItsAccountLoadsOpensTheShareScreenOnReturn() {
        selectAllCards(mContext);
        ActivityController<ExportActivity> controller = Robolectric.buildActivity(ExportActivity.class, new Intent(mContext, ExportActivity.class)).setup();
        ExportActivity export = controller.get();
        Object[] answer = new Object[1];
        // The drive provider is chosen and signed in before the screen's row is tapped.
        CloudStorageManager.setServiceProvider(6);
        CloudStorageManager.getInstance().login(export, export, 0, ImportActivityTest.listener(answer, 0));
        // The listener fills answer[0] when the login returns, whether it succeeded or failed.
        waitFor(() -> answer[0] != null);

        tap(export.findViewById(R.id.linearLayout_Dropbox));
        // The user leaves the app before the drive's account comes back, then returns.
        controller.pause().stop().saveInstanceState(new Bundle());
        // The drive row's action button becoming visible shows that the account load has come
        // back.
        waitFor(() -> export.findViewById(R.id.textView_ActionButton_Dropbox).getVisibility() == View.VISIBLE);
        controller.restart().resume();

        // After returning, the screen shows a ShareFragment.
        assertTrue(export.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ShareFragment));
    }
}
