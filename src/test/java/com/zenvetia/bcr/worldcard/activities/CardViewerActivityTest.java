/*
 * Exercises CardViewerActivity. It covers showing a card, the intents its rows and menu send,
 * translate mode against the test server, and two flows that sync viewer changes back to the
 * server. open and lastViewer are shared with CardEditorActivityTest, which reaches the editor
 * through the viewer's menu. The server tests sign in as alice, bind the app's SyncService and run
 * SyncTest.sync. They then read the server's stored account to see what arrived.
 */
package com.zenvetia.bcr.worldcard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.app.AlertDialog;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.Sync;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.services.SyncService;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.cardviewer.CardViewerMain;
import com.zenvetia.fileexplorer.FileExplorerMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import contactserver.ContactServer;
import contactserver.ServerState;
import contactserver.TranslatePaths;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class CardViewerActivityTest extends SignInSupport.ServerTest {

    /**
     * Set by open and syncedBob to the viewer they built, so a test or CardEditorActivityTest can
     * reach it after the helper returns. Being static, it keeps its value after the test that set
     * it.
     */
    static CardViewerActivity lastViewer;

    /**
     * The card must carry the phone number +886 2 2345 6789, because the viewer counts as ready
     * only once that text appears.
     */
    static CardViewerActivity open(CardModel card) throws Exception {
        // The home screen's card list, after sign-in, opens the viewer.
        Intent intent = SignInSupport.tapCard(SignInSupport.home(), card.mID);
        assertEquals(CardViewerActivity.class.getName(), intent.getComponent().getClassName());
        CardViewerActivity viewer = Robolectric.buildActivity(CardViewerActivity.class, intent).setup().visible().get();
        SignInSupport.waitFor(() -> SignInSupport.findText(viewer.getWindow().getDecorView(), "+886 2 2345 6789") != null);
        lastViewer = viewer;
        return viewer;
    }

    /** The card's name and fields show in the viewer. */
    @Test
    public void viewerShowsTheCard() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SignInSupport.freshAppWithCategories();
        CardModel card = SignInSupport.add(context, "Ann", "Lee", null, SignInSupport.field(1, "+886 2 2345 6789"), SignInSupport.field(2, "ann@example.com"));
        CardViewerActivity viewer = open(card);
        View root = viewer.getWindow().getDecorView();
        // The name view joins first and last name with one space.
        assertEquals("Ann Lee", ((TextView) root.findViewById(R.id.textView_Name)).getText().toString());
        assertNotNull(SignInSupport.findText(root, "ann@example.com"));
    }

    /** Tapping the phone and the e-mail rows sends the call and mail intents. */
    @Test
    public void phoneAndMailRowsSendTheirIntents() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SignInSupport.freshAppWithCategories();
        CardModel card = SignInSupport.add(context, "Ann", "Lee", null, SignInSupport.field(1, "+886 2 2345 6789"), SignInSupport.field(2, "ann@example.com"));
        CardViewerActivity viewer = open(card);
        View root = viewer.getWindow().getDecorView();

        // The number's text sits two levels below the clickable row, hence the two getParent
        // calls.
        SignInSupport.tap(((View) SignInSupport.findText(root, "+886 2 2345 6789").getParent().getParent()));
        Intent call = shadowOf(viewer).getNextStartedActivity();
        assertEquals("tel", call.getData().getScheme());

        SignInSupport.tap(((View) SignInSupport.findText(root, "ann@example.com").getParent().getParent()));
        // Mail goes through a chooser; the SENDTO intent is carried in its EXTRA_INTENT.
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:ann@example.com", mail.getData().toString());
    }

    /** The menu's social search opens the site's search for the card's name. */
    @Test
    public void socialSearchOpensTheSiteSearchForTheName() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SignInSupport.freshAppWithCategories();
        CardModel card = SignInSupport.add(context, "Ann", "Lee", null, SignInSupport.field(1, "+886 2 2345 6789"), SignInSupport.field(2, "ann@example.com"));
        CardViewerActivity viewer = open(card);

        SignInSupport.tap(viewer.findViewById(R.id.frameLayout_OtherButton));
        GridView menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.gridView_Items);
        // Position 4 of the popup is social search. Item 0 of the site dialog is the site whose
        // search URL is expected next.
        menu.performItemClick(null, 4, 4);
        AlertDialog sites = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(sites).clickOnItem(0);

        Intent search = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        // The space in the name is encoded as + in the query.
        assertEquals("https://m.facebook.com/search/top/?q=Ann+Lee", search.getData().toString());
    }

    /** Translate mode translates the card's title into the device language, then from the source language picked. */
    @Test
    public void translateShowsTheTitleInTheDeviceLanguage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SignInSupport.freshAppWithCategories();
        CardModel card = SignInSupport.add(context, "Ann", "Lee", null, SignInSupport.field(1, "+886 2 2345 6789"), SignInSupport.field(2, "ann@example.com"));
        // The new field goes into group 3 with Ingenieur in data slot 6; the viewer should show it
        // as Engineer.
        CardFieldModel job = CardModelManager.createDefaultNormalizedField(3);
        job.mData[6] = "Ingenieur";
        card.mNormalizedFields.get(3).add(job);
        // Written back so the viewer loads the card with the added field.
        Card.updateCompletedCard(context, card);
        ContactServer server = mServer;
        List<Map<String, String>> asked = new CopyOnWriteArrayList<>();
        // The server records each translate request's query parameters. add on a list always
        // returns true, so every request is answered by TranslatePaths.google.
        server.get("translate_a/single", r -> asked.add(r.query) ? TranslatePaths.google(r) : null);
        // Points the app's translator at the test server. The finally block clears it so other
        // tests use the default.
        System.setProperty("webdict.google.url", server.url());
        try {
            Intent intent = SignInSupport.tapCard(SignInSupport.signInToHome(server, "alice@example.com", "alice-pass"), card.mID);
            // No screen opens translate mode: the home screen's intent, with the type the viewer defines for it.
            intent.putExtra(CardViewerActivity.INTENT_ID_QUERY_LIST_TYPE, CardViewerActivity.QUERY_LIST_TYPE.TRANSLATE);
            CardViewerActivity viewer = Robolectric.buildActivity(CardViewerActivity.class, intent).setup().visible().get();
            SignInSupport.waitFor(() -> SignInSupport.findText(viewer.getWindow().getDecorView(), "Engineer") != null);
            assertNotNull(SignInSupport.findText(viewer.getWindow().getDecorView(), "Engineer"));
            // The first request auto-detects the source language and targets English, the device
            // language here.
            assertEquals("auto en", asked.get(0).get("sl") + " " + asked.get(0).get("tl"));

            ((Spinner) viewer.findViewById(R.id.src_lang_spinner)).setSelection(7); // German
            // Changing the source language sends more requests; the third one, at index 2, must
            // carry de as its source.
            SignInSupport.waitFor(() -> asked.size() > 2);
            assertEquals("de en", asked.get(2).get("sl") + " " + asked.get(2).get("tl"));
        } finally {
            System.clearProperty("webdict.google.url");
        }
    }

    /** Signs in as alice with SyncService bound, syncs, opens the server's Bob Lin in the viewer (lastViewer); returns his id. */
    private static String syncedBob(Context context, ContactServer server) {
        // Binding first lets the home screen's bind reach SyncService.
        SyncTest.bindSyncService(context);
        MainActivity main = SignInSupport.signInToHome(server, "alice@example.com", "alice-pass");
        SignInSupport.waitFor(() -> MainActivity.mSyncService != null);
        SyncTest.sync();
        ServerState.Account alice = server.state().account("alice@example.com");
        // Finds Bob's guid by searching each stored contact's text for the quoted name Bob. get()
        // throws if the server holds no such contact.
        String guid = alice.contacts.entrySet().stream().filter(e -> e.getValue().toString().contains("\"Bob\""))
                .findFirst().get().getKey();
        // Opens the viewer from the home list, as a tap on Bob's card would.
        CardViewerActivity viewer = Robolectric.buildActivity(CardViewerActivity.class, SignInSupport.tapCard(main, guid)).setup().visible().get();
        SignInSupport.waitFor(() -> SignInSupport.findText(viewer.getWindow().getDecorView(), "Bob Lin") != null);
        lastViewer = viewer;
        return guid;
    }

    /** A card from the server, starred in the viewer and synced, is a favourite on the server. */
    @Test
    public void aStarredCardIsAFavouriteOnTheServer() throws Exception {
        Context context = SignInSupport.freshApp();
        ContactServer server = mServer;
        String bob = syncedBob(context, server);
        // The favourite is written locally first; the wait ensures it is stored before the sync
        // runs.
        SignInSupport.tap(lastViewer.findViewById(R.id.frameLayout_FavoritesButton));
        SignInSupport.waitFor(() -> !Card.queryFavoritesInOrder(context).isEmpty());
        SyncTest.sync();
        // The server's copy of Bob must now carry FAVORITE.
        assertTrue(server.state().account("alice@example.com").contacts.get(bob).toString().contains("\"FAVORITE\""));
    }

    /**
     * A server card's field edited in the editor, then a picture added in the picture viewer where it had
     * none, each reaches the server with one sync, the second right after the sync that uploaded the first.
     */
    @Test
    public void aPictureAddedInThePictureViewerReachesTheServer() throws Exception {
        Context context = SignInSupport.freshApp();
        // A photo in the folder the picture viewer's picker opens (this test's storage, not an earlier test's).
        java.io.File photos = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        photos.mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new java.io.File(photos, "card.jpg"))) {
            // Writes a 400 by 300 JPEG so the file picker has a photo to list.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContactServer server = mServer;
        String bob = syncedBob(context, server);
        SignInSupport.tap(lastViewer.findViewById(R.id.frameLayout_OtherButton));
        // Popup item 0 opens the editor, as in CardEditorActivityTest.
        SignInSupport.tapItem(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.gridView_Items), 0);
        CardEditorActivity editor = CardEditorActivityTest.editor(SignInSupport.nextStarted(lastViewer));
        ((android.widget.EditText) SignInSupport.findText(editor.getWindow().getDecorView(), "Harbor Tools")).setText("Harbor Tools Ltd");
        SignInSupport.tap(editor.findViewById(R.id.frameLayout_SaveButton));
        SignInSupport.waitFor(editor::isFinishing);
        // This sync uploads the text edit before any picture exists.
        SyncTest.sync();
        assertTrue(server.state().account("alice@example.com").contacts.get(bob).toString().contains("Harbor Tools Ltd"));
        // The tool bar opens the picture viewer.
        SignInSupport.tap(lastViewer.findViewById(R.id.frameLayout_ToolBar));
        CardViewerMain pictures = Robolectric.buildActivity(CardViewerMain.class, SignInSupport.nextStarted(lastViewer)).setup().visible().get();
        // The action bar's more button opens a popup, whose load entry starts the file picker.
        SignInSupport.tap(pictures.getActionBar().getCustomView().findViewById(R.id.LinearLayout_more));
        SignInSupport.tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_load));
        Intent pickerIntent = SignInSupport.nextStarted(pictures);
        FileExplorerMainActivity picker = Robolectric.buildActivity(FileExplorerMainActivity.class, pickerIntent).setup().get();
        ((ListView) picker.findViewById(com.zenvetia.fileexplorer.R.id.file_explorer_list)).setItemChecked(0, true);
        SignInSupport.tap(picker.findViewById(com.zenvetia.fileexplorer.R.id.file_explorer_done));
        // Returns the picker's result to the picture viewer by hand.
        shadowOf(pictures).receiveResult(pickerIntent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // The added picture marks the card for upload; the wait ensures this has happened before
        // the second sync.
        SignInSupport.waitFor(() -> !Sync.queryUnUploadContactIdList().isEmpty());
        SyncTest.sync();
        Map<String, byte[]> images = server.state().account("alice@example.com").images.get(bob);
        // The server must now store an image under FRONT for Bob.
        assertTrue(images != null && images.containsKey("FRONT"));
    }
}
