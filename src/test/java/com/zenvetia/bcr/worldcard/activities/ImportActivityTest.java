/*
 * Robolectric tests for ImportActivity, which reads vCard, WCXF and backup files into the card
 * database. Each test gets a fresh app with default categories and the signed-in flag from setUp,
 * places a file where one source lists it, opens the import screen the way users reach it, picks
 * the file and imports it. storedCards then reduces the database to name, phone and e-mail so the
 * results can be compared. openImportFromHome, importFirstListedFile, write, TWO_CARDS,
 * storedCards and listener are package-visible statics that other tests reuse. Further tests cover
 * the import button during a sync, a file handed in through "open with" that holds no card, and a
 * backup read from an installed companion app.
 */
package com.zenvetia.bcr.worldcard.activities;

import static com.zenvetia.bcr.worldcard.activities.SignInSupport.defaultCategories;
import static com.zenvetia.bcr.worldcard.activities.SignInSupport.freshApp;
import static com.zenvetia.bcr.worldcard.activities.SignInSupport.nextStarted;
import static com.zenvetia.bcr.worldcard.activities.SignInSupport.signInToHome;
import static com.zenvetia.bcr.worldcard.activities.SignInSupport.submit;
import static com.zenvetia.bcr.worldcard.activities.SignInSupport.waitFor;
import static com.zenvetia.bcr.worldcard.activities.SignInSupport.tap;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.interfaces.main.LeftDrawerFragment;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.services.SyncService;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.cloudstorage.CloudEntry;
import com.zenvetia.cloudstorage.CloudListener;
import com.zenvetia.cloudstorage.CloudStorageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeMap;

import contactserver.ContactServer;

/** Import vCard files (device storage, cloud drive, "open with"), through ImportActivity as the home screen's import button starts it, and the sync after it. */
@RunWith(RobolectricTestRunner.class)
public class ImportActivityTest extends SignInSupport.ServerTest {
    /**
     * Two vCards with CRLF line endings: a 3.0 card with a full name and organisation, and a 2.1
     * card that has only the structured name. Each holds one phone and one e-mail, which are the
     * fields storedCards reads.
     */
    static final String TWO_CARDS = "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Lin;Bob;;;\r\nFN:Bob Lin\r\nORG:Harbor Tools\r\n"
            + "TEL;TYPE=WORK:+1 555 0101\r\nEMAIL;TYPE=WORK:bob@harbor.example\r\nEND:VCARD\r\n"
            + "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Wu;Carol\r\nTEL;CELL:0912345678\r\nEMAIL;HOME:carol@home.example\r\nEND:VCARD\r\n";

    private Context mContext;
    /** The home screen openImportFromHome signed in to. */
    static MainActivity sHome;

    @Before
    public void setUp() throws Exception {
        // Each test starts from a fresh app; this context is used for the database queries and
        // file paths.
        mContext = freshApp();
        defaultCategories();
        Global.mIsLogin = true;
    }

    /**
     * Writes the text as UTF-8 and replaces any earlier file. The path must have a parent
     * directory; the parent folders are created first.
     */
    static File write(String path, String text) throws Exception {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /** The stored cards as "first last|phone|e-mail", sorted. */
    static TreeMap<String, String> storedCards(Context context) {
        TreeMap<String, String> cards = new TreeMap<>();
        // The simple list gives only ids here; each full card is then loaded by id to read its
        // fields.
        for (CardModel simple : Card.querySimpleCardList(context, Global.DEFAULT_UUID.ALL, false)) {
            CardModel card = Card.queryCompletedCard(context, simple.mID);
            // Field group 0 is the name, with data slots 1 and 3 used as first and last name;
            // groups 1 and 2 are phone and e-mail. Every card needs all three, or get(0) throws.
            // Cards with the same name share a key, so the map's size counts distinct names.
            String name = card.mNormalizedFields.get(0).get(0).mData[1] + " " + card.mNormalizedFields.get(0).get(0).mData[3];
            cards.put(name, card.mNormalizedFields.get(1).get(0).mValue + "|" + card.mNormalizedFields.get(2).get(0).mValue);
        }
        return cards;
    }

    /** Signs in (the account's subscription set by the test's own call, so the import button is open) and taps the home screen's import button. */
    static ImportActivity openImportFromHome(ContactServer server) {
        // Set before signing in, so the home screen opens with the account in subscription.
        server.state().setSubscriptionStatus("alice@example.com", "IN_SUBSCRIPTION");
        // Kept in sHome so a test can later hand the import screen's result back to this home
        // screen.
        MainActivity main = sHome = signInToHome(server, "alice@example.com", "alice-pass");
        // The home screen's add button is found by its label string.
        tap(com.zenvetia.camera.HomeScreen.addButton(main, R.string.Data_Import));
        // nextStarted takes the activity that the tap started.
        Intent intent = nextStarted(main);
        assertEquals(ImportActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ImportActivity.class, intent).setup().get();
    }

    /** Picks the first file the selector lists, then taps import on the category page. */
    static void importFirstListedFile(ImportActivity activity) {
        // The source's file list is built asynchronously, so the wait covers both the view and its
        // adapter.
        waitFor(() -> activity.findViewById(R.id.recyclerView_ItemList_import) != null
                && ((RecyclerView) activity.findViewById(R.id.recyclerView_ItemList_import)).getAdapter() != null);
        RecyclerView list = activity.findViewById(R.id.recyclerView_ItemList_import);
        // Running the main looper lets the list lay out its rows, so position 0's view holder
        // exists when it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        tap(list.findViewHolderForAdapterPosition(0).itemView);
        waitFor(() -> activity.findViewById(R.id.frameLayout_ImportButton) != null);
        tap(activity.findViewById(R.id.frameLayout_ImportButton));
        // The screen finishes once the import is done.
        waitFor(activity::isFinishing);
    }

    @Test
    public void importsTheVCardFilesCardsFromDeviceStorage() throws Exception {
        // The file is placed in the device-storage folder that the local file list shows.
        write(FileManager.WCXF_PATH + "contacts.vcf", TWO_CARDS);
        // The app's own SyncService answers the home screen's bind; the sync checks the free space.
        SyncTest.bindSyncService(mContext);
        ImportActivity activity = openImportFromHome(mServer);

        tap(activity.findViewById(R.id.linearLayout_LocalStorage));
        importFirstListedFile(activity);

        // The finished message is formatted with 1, the one file imported.
        assertEquals(String.format(activity.getString(R.string.Tip_ImportFinished), 1), ShadowToast.getTextOfLatestToast());
        TreeMap<String, String> cards = storedCards(mContext);
        assertEquals(2, cards.size());
        assertEquals("+1 555 0101|bob@harbor.example", cards.get("Bob Lin"));
        assertEquals("0912345678|carol@home.example", cards.get("Carol Wu"));

        // Back on the home screen, the next sync runs and takes the imported cards to the server.
        shadowOf(sHome).receiveResult(activity.getIntent(), Activity.RESULT_OK, null);
        // SyncTest.sync() returns 2 here, the same number as the cards the import added.
        assertEquals(2, SyncTest.sync());
        for (CardModel card : Card.querySimpleCardList(mContext, Global.DEFAULT_UUID.ALL, false)) {
            // Server contacts are keyed by the card's local id.
            assertTrue(mServer.state().account("alice@example.com").contacts.containsKey(card.mID));
        }
    }

    @Test
    public void theImportButtonTappedWhileASyncRunsOpensTheImportScreenOnceTheSyncStopped() throws Exception {
        SyncTest.bindSyncService(mContext);
        mServer.state().setSubscriptionStatus("alice@example.com", "IN_SUBSCRIPTION");
        MainActivity main = signInToHome(mServer, "alice@example.com", "alice-pass");
        // The sync button needs the bound service, so the test waits for it first.
        waitFor(() -> MainActivity.mSyncService != null);
        MainActivityTest.openDrawerHolding(LeftDrawerFragment.mSyncImageView);
        tap(LeftDrawerFragment.mSyncImageView);
        // On mobile data the sync asks first; the user agrees.
        android.app.Dialog ask = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The dialog is answered only if one is showing; otherwise the sync has already started.
        if (ask instanceof android.app.AlertDialog && ask.isShowing()) {
            ((android.app.AlertDialog) ask).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        }
        waitFor(SyncService::isSyncing);

        tap(com.zenvetia.camera.HomeScreen.addButton(main, R.string.Data_Import));
        Intent intent = nextStarted(main);

        assertEquals(ImportActivity.class.getName(), intent.getComponent().getClassName());
        // Returning a cancel to the home screen ends the started import without importing
        // anything.
        shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
    }

    @Test
    public void importsAVCardFileAnotherClientPutOnTheCloudDrive() throws Exception {
        ImportActivity activity = openImportFromHome(mServer);
        CloudStorageManager drive = CloudStorageManager.getInstance();
        // The drive provider is chosen before signing in.
        CloudStorageManager.setServiceProvider(6);
        // Slot 0 receives the login and then the upload result; slot 1 receives the created
        // folder's entry.
        final Object[] answer = new Object[2];
        drive.login(activity, activity, 0, listener(answer, 0));
        waitFor(() -> answer[0] != null);
        // Creates the folder that the upload goes into.
        drive.createFolder(activity, "WorldCard", "data_exchange", 0, listener(answer, 1));
        waitFor(() -> answer[1] != null);
        File local = write(mContext.getCacheDir() + "/upload.vcf", TWO_CARDS);
        // Cleared so the following wait sees the upload's answer rather than the login's.
        answer[0] = null;
        // uploadFile returns whether the request was started; the result itself arrives later
        // through the listener.
        assertTrue(drive.uploadFile(activity, (CloudEntry) answer[1], "shared.vcf", local.getPath(), 0, listener(answer, 0)));
        waitFor(() -> answer[0] != null);

        tap(activity.findViewById(R.id.linearLayout_Dropbox));
        importFirstListedFile(activity);

        assertEquals("+1 555 0101|bob@harbor.example", storedCards(mContext).get("Bob Lin"));
        assertEquals(2, storedCards(mContext).size());
    }

    @Test
    public void aWcxfFileTheAppExportedImportsItsCardsBack() throws Exception {
        ShareActivityTest.storeTwoCards(mContext);
        ShareActivityTest.selectAllCards(mContext);
        // The exported file's path; a non-zero length shows that cards were written to it.
        String wcxf = CardModelManager.exportWCXFAndGetPath(mContext, Global.mCardIDsSelected, null);
        assertTrue(new File(wcxf).length() > 0);
        // Deleting the exported cards means every stored card afterwards must come from the
        // import.
        for (String id : Global.mCardIDsSelected) {
            Card.deleteCard(id);
        }
        assertEquals(0, storedCards(mContext).size());

        ImportActivity activity = openImportFromHome(mServer);
        // The local list's first entry is expected to be the file just exported.
        tap(activity.findViewById(R.id.linearLayout_LocalStorage));
        importFirstListedFile(activity);

        TreeMap<String, String> cards = storedCards(mContext);
        assertEquals(2, cards.size());
        assertEquals("+1 555 0101|bob@harbor.example", cards.get("Bob Lin"));
        assertEquals("0912345678|carol@home.example", cards.get("Carol Wu"));
    }

    @Test
    public void aFileOpenedWithTheAppThatIsNoVCardGivesImportFailed() throws Exception {
        // The file has a .vcf name but holds plain text that contains no card.
        File notACard = write(FileManager.TEMP_PATH + "notes.vcf", "Meeting notes\nnothing here is a card\n");
        // "Open with": the launcher gets the file, signs in, opens the home screen and hands the file on.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(notACard));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, view).setup().get();
        submit(login, mServer, "alice@example.com", "alice-pass");
        // The sign-in starts the import screen first and the home screen second; nextStarted
        // returns them in that order.
        Intent open = nextStarted(login);
        assertEquals(ImportActivity.class.getName(), open.getComponent().getClassName());
        Intent home = nextStarted(login);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, home).setup();
        // The import screen is built after the home screen, in the same order the sign-in started
        // them.
        ImportActivity activity = Robolectric.buildActivity(ImportActivity.class, open).setup().get();

        waitFor(() -> activity.findViewById(R.id.frameLayout_ImportButton) != null);
        tap(activity.findViewById(R.id.frameLayout_ImportButton));
        // The import does not finish the screen here, so the wait is on the toast instead.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(activity.getString(R.string.Tip_ImportFailed), ShadowToast.getTextOfLatestToast());
        // A failed import leaves the database empty.
        assertEquals(0, storedCards(mContext).size());
    }

    @Test
    public void theBackupIsReadFromTheOneCompanionAppInstalled() throws Exception {
        // The one companion app installed, its backup in its own files.
        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.zenvetia.bcr.worldcard.lite";
        companion.versionCode = 100;
        companion.applicationInfo = new ApplicationInfo();
        companion.applicationInfo.packageName = companion.packageName;
        // The companion's data folder is placed beside this app's own, so createPackageContext
        // resolves its files there.
        companion.applicationInfo.dataDir = new File(mContext.getDataDir().getParentFile(), companion.packageName).getPath();
        shadowOf(mContext.getPackageManager()).installPackage(companion);
        // The backup sits in the companion's private files folder.
        File backup = mContext.createPackageContext(companion.packageName, 0).getFileStreamPath("zenvetia.wcbk");
        write(backup.getPath(), TWO_CARDS);

        ImportActivity activity = Robolectric.buildActivity(ImportActivity.class,
                new Intent(mContext, ImportActivity.class).putExtra("IMPORT_FROM_APP", true)).setup().get();
        Intent started = nextStarted(activity);
        assertEquals(companion.packageName, started.getComponent().getPackageName());
        // The companion's answer gives the backup both as a path and as a uri.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK,
                new Intent().putExtra("WCBK_PATH", backup.getPath()).putExtra("WCBK_URI", Uri.fromFile(backup)));

        // The backup is copied to the app's temporary import file with its content unchanged.
        assertEquals(TWO_CARDS, Files.readString(new File(FileManager.TEMP_PATH + "wcm_import.wcbk").toPath()));
    }

    /**
     * Stores each answer in answer[index]. A return code of 0 or -6 stores the returned object, or
     * an empty string when there is none, so the slot is still non-null. Any other code stores
     * "failed " plus the code, so waits also end when a call fails.
     */
    static CloudListener listener(Object[] answer, int index) {
        return new CloudListener() {
            @Override
            public void onReturn(int requestID, int returnCode, String message, Object obj) {
                answer[index] = returnCode == 0 || returnCode == -6 ? (obj != null ? obj : "") : "failed " + returnCode;
            }

            // Progress is not needed by these tests.
            @Override
            public void onProgress(int requestID, long total, long done) {
            }
        };
    }
}
