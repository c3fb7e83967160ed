/*
 * Imports phone contacts as cards through the home screen's import screen, the account list and
 * the contact list. Setup starts a fresh app with default categories and marks the user as signed
 * in. It also registers a contacts provider under the ContactsContract authority and grants
 * READ_CONTACTS, so the app's contact queries read rows the tests insert through phoneContact.
 * Each test walks the same chain of screens and selects every contact. It confirms the import
 * twice, once on the list and once in the fragment the list shows, then reads the cards back from
 * the database.
 */
package com.zenvetia.bcr.worldcard.activities;

import static com.zenvetia.bcr.worldcard.activities.ImportActivityTest.openImportFromHome;
import static com.zenvetia.bcr.worldcard.activities.ImportActivityTest.storedCards;
import static com.zenvetia.bcr.worldcard.activities.SignInSupport.defaultCategories;
import static com.zenvetia.bcr.worldcard.activities.SignInSupport.freshApp;
import static com.zenvetia.bcr.worldcard.activities.SignInSupport.nextStarted;
import static com.zenvetia.bcr.worldcard.activities.SignInSupport.tap;
import static com.zenvetia.bcr.worldcard.activities.SignInSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ListView;

import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.team.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.TreeMap;

import standin.contacts.ContactsProvider;

/** The phone's contacts of an account imported as cards, from the import screen the home screen opens. */
@RunWith(RobolectricTestRunner.class)
public class ContactListActivityTest extends SignInSupport.ServerTest {
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        // freshApp returns the application context used later for the resolver and the database
        // reads.
        mContext = freshApp();
        defaultCategories();
        // The signed-in flag is set directly, so no server sign-in is needed before opening the
        // import screens.
        Global.mIsLogin = true;
        // With the provider class registered under the real authority, ContactsContract URIs
        // resolve to it for this test.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // Granting the permission up front lets the contact query pass its permission check
        // without a prompt.
        shadowOf((Application) mContext).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    /** A contact as the phone's contacts app stores it. */
    static long phoneContact(ContentResolver resolver, String account, String given, String family, String phone, String email) {
        // Each call makes one raw contact under the given account name. The account list later
        // shows one entry per distinct account.
        ContentValues raw = new ContentValues();
        raw.put(ContactsContract.RawContacts.ACCOUNT_NAME, account);
        raw.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.google");
        // parseId takes the new raw contact's id from the returned URI; every data row below
        // refers to it.
        long id = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, raw));
        // Each row holds the mimetype, then data1, data2 and data3. For the name, data1 is the
        // display name and data2 and data3 are given and family names; for phone and email, data1
        // is the value and data2 the work type code.
        String[][] rows = {
                {ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, given + " " + family, given, family},
                {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phone, String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_WORK), null},
                {ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, email, String.valueOf(ContactsContract.CommonDataKinds.Email.TYPE_WORK), null}};
        for (String[] row : rows) {
            ContentValues data = new ContentValues();
            data.put(ContactsContract.Data.RAW_CONTACT_ID, id);
            data.put(ContactsContract.Data.MIMETYPE, row[0]);
            // The generic data columns are used because their meaning depends on the row's
            // mimetype, so one loop fills all three kinds.
            data.put("data1", row[1]);
            data.put("data2", row[2]);
            data.put("data3", row[3]);
            resolver.insert(ContactsContract.Data.CONTENT_URI, data);
        }
        // The raw id is returned so callers can attach more data rows, as the note test does.
        return id;
    }

    @Test
    public void anAccountsPhoneContactsBecomeCards() {
        phoneContact(mContext.getContentResolver(), "alice@gmail.example", "Bob", "Lin", "+1 555 0101", "bob@harbor.example");
        phoneContact(mContext.getContentResolver(), "alice@gmail.example", "Carol", "Wu", "0912345678", "carol@home.example");

        ImportActivity importScreen = openImportFromHome(mServer);
        tap(importScreen.findViewById(R.id.linearLayout_PhoneContacts));
        ImportContactMain accounts = Robolectric.buildActivity(ImportContactMain.class, nextStarted(importScreen)).setup().get();
        ListView accountList = (ListView) accounts.getSupportFragmentManager().findFragmentById(R.id.linearLayout_container).getView();
        // Both contacts belong to the same account, so the list shows exactly one entry.
        assertEquals(1, accountList.getCount());
        accountList.performItemClick(null, 0, 0);
        Intent listIntent = nextStarted(accounts);
        // The chosen account's name travels to the contact list as an extra.
        assertEquals("alice@gmail.example", listIntent.getStringExtra(ImportContactMain.ACCOUNT_NAME));

        ContactListActivity contacts = Robolectric.buildActivity(ContactListActivity.class, listIntent).setup().get();
        // Select marks every contact, and the title then reports the count, 2, through the
        // Tip_NumberOfSelection format.
        tap(contacts.findViewById(R.id.frameLayout_SelectButton));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(String.format(contacts.getString(R.string.Tip_NumberOfSelection), 2), ((android.widget.TextView) contacts.findViewById(R.id.textView_Title)).getText().toString());
        // The first import button shows a confirming fragment in the container. Idling attaches
        // it, and its own import button then runs the import.
        tap(contacts.findViewById(R.id.frameLayout_ImportButton));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        tap(contacts.getSupportFragmentManager().findFragmentById(R.id.linearLayout_container).getView()
                .findViewById(R.id.frameLayout_ImportButton));
        // The list screen finishes once the import is done, so finishing marks the cards as
        // written.
        waitFor(contacts::isFinishing);

        // storedCards keys cards by full name, with phone and email joined by a bar, as the
        // asserted values show.
        TreeMap<String, String> cards = storedCards(mContext);
        assertEquals(2, cards.size());
        assertEquals("+1 555 0101|bob@harbor.example", cards.get("Bob Lin"));
        assertEquals("0912345678|carol@home.example", cards.get("Carol Wu"));
    }

    @Test
    public void aPhoneContactsNoteBecomesTheCardsNote() {
        // The raw id lets the note attach to the same contact as its name, phone and email.
        long id = phoneContact(mContext.getContentResolver(), "alice@gmail.example", "Bob", "Lin", "+1 555 0101", "bob@harbor.example");
        ContentValues note = new ContentValues();
        note.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        note.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
        note.put("data1", "Met at the trade fair");
        mContext.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, note);

        ImportActivity importScreen = openImportFromHome(mServer);
        tap(importScreen.findViewById(R.id.linearLayout_PhoneContacts));
        ImportContactMain accounts = Robolectric.buildActivity(ImportContactMain.class, nextStarted(importScreen)).setup().get();
        ((ListView) accounts.getSupportFragmentManager().findFragmentById(R.id.linearLayout_container).getView()).performItemClick(null, 0, 0);
        ContactListActivity contacts = Robolectric.buildActivity(ContactListActivity.class, nextStarted(accounts)).setup().get();
        tap(contacts.findViewById(R.id.frameLayout_SelectButton));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        tap(contacts.findViewById(R.id.frameLayout_ImportButton));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        tap(contacts.getSupportFragmentManager().findFragmentById(R.id.linearLayout_container).getView()
                .findViewById(R.id.frameLayout_ImportButton));
        waitFor(contacts::isFinishing);

        // Only one contact exists, so the first card under ALL is the imported one, re-read in
        // full with its normalized fields.
        CardModel card = Card.queryCompletedCard(mContext, Card.querySimpleCardList(mContext, Global.DEFAULT_UUID.ALL, false).get(0).mID);
        assertEquals(1, card.mNormalizedFields.get(12).size());
        assertEquals("Met at the trade fair", card.mNormalizedFields.get(12).get(0).mValue);
        assertEquals(0, card.mNormalizedFields.get(9).size());
    }
}
