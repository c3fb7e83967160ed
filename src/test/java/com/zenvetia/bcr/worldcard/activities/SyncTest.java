/*
 * Robolectric tests of two-way card sync between the app and a local test server, with a second
 * HTTP client on Dave's account acting as another device. The @Before step binds a real
 * SyncService, signs Dave in, waits for the home screen to hold the service and runs one sync
 * first. Local cards are written straight into the Card and Sync tables by phoneCard, and server
 * cards through client(). sync() presses a sync button and blocks until the run, and the category
 * refresh after it, has ended. Each test then compares ServerState with the local database.
 */
package com.zenvetia.bcr.worldcard.activities;

import static com.zenvetia.bcr.worldcard.activities.SignInSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenvetia.bcr.worldcard.interfaces.main.LeftDrawerFragment;
import com.zenvetia.bcr.worldcard.interfaces.syncerror.SyncErrorAdapter;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.Sync;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.services.SyncService;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.models.category.CategoryNode;
import com.zenvetia.retrofit.models.SyncErrorContactInfo;
import com.zenvetia.retrofit.task.CreateCategoryTask;
import com.zenvetia.retrofit.task.DeleteCategoryTask;
import com.zenvetia.retrofit.task.MoveCategoryTask;
import com.zenvetia.retrofit.task.RenameCategoryTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.ThreadPoolExecutor;

import android.os.Handler;
import android.os.Message;

import contactserver.ServerState;

/** Sync both ways, the sync-error list and the category editor's server side, from the home screen after sign-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest extends SignInSupport.ServerTest {
    private Context mContext;
    private MainActivity mMain;

    @Before
    public void start() throws Exception {
        mContext = freshApp();
        bindSyncService(mContext);
        mMain = signInToHome(mServer, "dave@example.com", "dave-pass");
        // The home screen stores the bound service in a static field once its bind completes, and
        // sync() needs it.
        waitFor(() -> MainActivity.mSyncService != null);
        // One run before each test brings both sides level, so later runs move only the changes
        // the test makes.
        sync();
    }

    /** Before sign-in: the app's own SyncService answers the home screen's bind, and the device's free space is known. */
    static void bindSyncService(Context context) {
        Intent bind = new Intent(context, SyncService.class);
        // Robolectric does not create services on bind, so a SyncService is built and its binder
        // is registered for this intent. The app's bindService then receives it.
        SyncService service = Robolectric.buildService(SyncService.class, bind).create().get();
        shadowOf((Application) context).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(context, SyncService.class), service.onBind(bind));
        // The download step checks the free space before saving card images.
        java.io.File images = new java.io.File(FileManager.IMAGES_PATH);
        // Usable space is counted in 4096-byte blocks and capped at Integer.MAX_VALUE, because
        // registerStats takes ints. For example, 10 GiB usable gives 2,621,440 blocks.
        int blocks = (int) Math.min(Integer.MAX_VALUE, images.getUsableSpace() / 4096);
        // The same count is given as total, free and available blocks.
        ShadowStatFs.registerStats(images.getAbsolutePath(), blocks, blocks, blocks);
    }

    /** The left drawer's sync button; returns the status the run ended with. */
    static int sync() {
        // The drawer must be open with the sync image view shown before it can be tapped.
        MainActivityTest.openDrawerHolding(LeftDrawerFragment.mSyncImageView);
        return sync(LeftDrawerFragment.mSyncImageView);
    }

    /** Taps the sync button; returns the status the run ended with. */
    static int sync(View button) {
        // The status is static: a previous run's must not pass for this run's end.
        SyncService.mSyncStatus = 0;
        SignInSupport.tap(button);
        shadowOf(Looper.getMainLooper()).idle();
        // On mobile data the first sync asks first; the user agrees.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // A dialog from an earlier step may still be the latest one, so it is answered only while
        // it is showing.
        if (ask != null && ask.isShowing()) {
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Waiting first for the run to start keeps the next wait from passing before the service
        // has begun.
        waitFor(SyncService::isSyncing);
        // The run counts as ended only when the service is idle and the status has moved off both
        // the reset 0 and 3.
        waitFor(() -> !SyncService.isSyncing() && SyncService.mSyncStatus != 3 && SyncService.mSyncStatus != 0);
        // The category refresh that follows a run finishes too.
        waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        return SyncService.mSyncStatus;
    }

    private String phoneCard(String first, String email) {
        // The card carries the first name in subfield 1 of a type-0 field and, when one is given,
        // an email in a type-2 field.
        CardModel card = new CardModel();
        card.mID = CardModelManager.createUniqueID(18);
        CardFieldModel name = CardModelManager.createDefaultNormalizedField(0);
        name.mData[1] = first;
        card.mNormalizedFields.get(0).add(name);
        if (email != null) {
            CardFieldModel mail = CardModelManager.createDefaultNormalizedField(2);
            mail.mValue = email;
            card.mNormalizedFields.get(2).add(mail);
        }
        assertTrue(Card.insertCompletedCard(mContext, card, true, true, false));
        // The Sync-table row, stamped with the current time in millisecond format, is what lets
        // the next run upload the card.
        Sync.insertContact(card.mID, DateTimeUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss.SSS"));
        return card.mID;
    }

    private String firstName(String guid) {
        // This reads subfield 1 of the first type-0 field, the same slot that phoneCard fills.
        return Card.queryCompletedCard(mContext, guid).mNormalizedFields.get(0).get(0).mData[1];
    }

    private static String serverFirstName(ServerState.Account account, String guid) {
        // This reads the first name of the first entry in the server contact's names array.
        return account.contacts.get(guid).getAsJsonArray("names").get(0).getAsJsonObject().get("firstName").getAsString();
    }

    /** A second client of the same account, through the stand-in's paths. */
    private JsonObject client(String token, String path, String contentType, String body) throws Exception {
        return client(token, path, contentType, body.getBytes("UTF-8"));
    }

    /**
     * The path is appended to the server URL as given. The auth header is sent only when a token
     * is passed, and the reply must be a JSON object.
     */
    private JsonObject client(String token, String path, String contentType, byte[] body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(mServer.url() + path)).POST(HttpRequest.BodyPublishers.ofByteArray(body));
        request.header("Content-Type", contentType);
        if (token != null) {
            request.header("X-Auth-Token", token);
        }
        String answer = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
        return JsonParser.parseString(answer).getAsJsonObject();
    }

    @Test
    public void cardsImagesEditsAndDeletesTravelBothWays() throws Exception {
        ServerState.Account dave = mServer.state().account("dave@example.com");
        // Logging in needs no token. The token from data.tokenInfo authorizes every later call
        // from this client.
        String token = client(null, "auth/login", "application/x-www-form-urlencoded", "email=dave@example.com&password=dave-pass")
                .getAsJsonObject("data").getAsJsonObject("tokenInfo").get("token").getAsString();
        String json = "application/json";
        ByteArrayOutputStream upload = new ByteArrayOutputStream();
        // This is a hand-built multipart body with boundary b: one part named multipartFile that
        // holds a 64 by 40 JPEG, then the closing boundary.
        upload.write("--b\r\nContent-Disposition: form-data; name=\"multipartFile\"; filename=\"c.jpg\"\r\n\r\n".getBytes("UTF-8"));
        Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, upload);
        upload.write("\r\n--b--\r\n".getBytes("UTF-8"));
        // The upload answers with the image file's GUID in data, which the new contact uses as its
        // front image.
        String image = client(token, "api/contact/private/upload_image", "multipart/form-data; boundary=b", upload.toByteArray()).get("data").getAsString();
        String serverCard = "second-client-card";
        client(token, "api/Sync/Contact/Create", json, "{\"clientCreatedContactGuid\":\"" + serverCard
                + "\",\"names\":[{\"firstName\":\"Sam\",\"recognizeSource\":\"MANUAL\"}],\"frontImageFileGuid\":\"" + image + "\"}");
        String phone = phoneCard("Pat", null);

        assertEquals(2, sync());
        assertEquals("Pat", serverFirstName(dave, phone));
        assertEquals("Sam", firstName(serverCard));
        // The downloaded front image keeps the uploaded 64 by 40 size.
        Bitmap front = BitmapFactory.decodeFile(ImageManager.getCardImagePath(serverCard, true));
        assertEquals(64, front.getWidth());
        assertEquals(40, front.getHeight());

        CardModel edited = Card.queryCompletedCard(mContext, phone);
        edited.mNormalizedFields.get(0).get(0).mData[1] = "Paula";
        assertTrue(Card.updateCompletedCard(mContext, edited));
        // Updating the Sync row's time marks the edited card for upload on the next run.
        Sync.updateContact(phone, DateTimeUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss.SSS"), false, false, false);
        client(token, "api/Sync/Contact/Update", json, "{\"contactGuid\":\"" + serverCard
                + "\",\"updateComponents\":[\"UC_CONTENT\"],\"names\":[{\"firstName\":\"Samuel\",\"recognizeSource\":\"MANUAL\"}]}");
        assertEquals(2, sync());
        assertEquals("Paula", serverFirstName(dave, phone));
        assertEquals("Samuel", firstName(serverCard));
        // The second client changes the card this one uploaded last: it comes down.
        client(token, "api/Sync/Contact/Update", json, "{\"contactGuid\":\"" + phone
                + "\",\"updateComponents\":[\"UC_CONTENT\"],\"names\":[{\"firstName\":\"Paulette\",\"recognizeSource\":\"MANUAL\"}]}");
        assertEquals(2, sync());
        assertEquals("Paulette", firstName(phone));

        // The card is removed both from the card table and from the Sync table, so the next run
        // deletes it on the server.
        Card.deleteCompletedCard(phone);
        Sync.deleteContact(phone);
        client(token, "api/Sync/Contact/Delete", "application/x-www-form-urlencoded", "contactGuid=" + serverCard);
        assertEquals(2, sync());
        assertFalse(dave.contacts.containsKey(phone));
        assertFalse(Card.queryCardExist(serverCard, Global.DEFAULT_UUID.ALL));
    }

    @Test
    public void aRefusedContactIsListedAndCorrectedThenTheErrorScreensSyncUploadsIt() throws Exception {
        // The malformed email address is what the server is expected to refuse for this card.
        String refused = phoneCard("Quinn", "not-an-address");
        // The run goes on past the refused card and ends with its error: the header's chevron opens the list.
        assertEquals(-13, sync());
        assertFalse(mServer.state().account("dave@example.com").contacts.containsKey(refused));
        View chevron = null;
        // Several views can share the chevron ID, so the last one that is shown is kept.
        for (View v : SignInSupport.withId(mMain.getWindow().getDecorView(), R.id.frameLayout_Chevron, new java.util.ArrayList<>())) {
            chevron = v.isShown() ? v : chevron;
        }
        tap(chevron);
        Intent opened = nextStarted(mMain);
        assertEquals(SyncErrorActivity.class.getName(), opened.getComponent().getClassName());

        SyncErrorActivity errors = Robolectric.buildActivity(SyncErrorActivity.class, opened).setup().get();
        RecyclerView list = errors.findViewById(R.id.recyclerView_CardList);
        // The adapter is set after the activity's setup, so the test waits for it.
        waitFor(() -> list.getAdapter() != null);
        SyncErrorAdapter adapter = (SyncErrorAdapter) list.getAdapter();
        SyncErrorAdapter.EntryItem row = null;
        int at = -1;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Rows of other types are skipped. Both the matching entry and its adapter position
            // are kept for the tap below.
            if (adapter.getItem(i) instanceof SyncErrorAdapter.EntryItem && refused.equals(((SyncErrorAdapter.EntryItem) adapter.getItem(i)).mGuid)) {
                row = (SyncErrorAdapter.EntryItem) adapter.getItem(i);
                at = i;
            }
        }
        assertNotNull(row);
        // The row carries the server's error number and a message that names the bad value.
        assertEquals(422, row.mNumber);
        assertTrue(row.mMessage.contains("not-an-address"));

        // The row opens the editor; the corrected card goes up with the error screen's own sync button.
        tap(list.findViewHolderForAdapterPosition(at).itemView.findViewById(R.id.frameLayout_Container));
        // The editor is opened for a result and built through CardEditorActivityTest's helper.
        CardEditorActivity editor = CardEditorActivityTest.editor(shadowOf(errors).getNextStartedActivityForResult().intent);
        ((android.widget.EditText) findText(editor.getWindow().getDecorView(), "not-an-address")).setText("quinn@example.com");
        tap(editor.findViewById(R.id.frameLayout_SaveButton));
        waitFor(editor::isFinishing);
        // The error screen's own sync button must start a run that ends like the home screen's.
        assertEquals(2, sync(errors.findViewById(R.id.frameLayout_SyncButton)));
        assertEquals("quinn@example.com", mServer.state().account("dave@example.com").contacts.get(refused)
                .getAsJsonArray("emails").get(0).getAsJsonObject().get("value").getAsString());
    }

    /** The error list's row that counts the cards no longer found shows the count beside the no-card image. */
    @Test
    public void theCountOfCardsNoLongerFoundShowsTheNoCardImage() {
        SyncErrorContactInfo summary = new SyncErrorContactInfo();
        summary.mNotFoundCardNumber = 2;
        SyncErrorAdapter adapter = new SyncErrorAdapter(mMain, new java.util.ArrayList<>(java.util.List.of(summary)));
        // The holder is made with a bare FrameLayout as its parent and the entry view type.
        // Position 1 is then bound to the summary list.
        SyncErrorAdapter.ViewHolder row = adapter.onCreateViewHolder(new android.widget.FrameLayout(mMain), SyncErrorAdapter.TYPE_ENTRY);
        adapter.onBindViewHolder(row, 1);
        assertEquals("2", row.mTextViewPrimaryText.getText().toString());
        // The drawable is checked by the resource it was created from, here bg_no_card.
        assertEquals(R.drawable.bg_no_card, shadowOf(row.mImageViewProfile.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aCardWhoseIdAnotherAccountHoldsGoesUpUnderANewIdAndTheNextCardToo() {
        String robin = phoneCard("Robin", null);
        String kim = phoneCard("Kim", null);
        // Actions run in GUID order: the card whose ID another account holds is the first one.
        String taken = robin.compareToIgnoreCase(kim) < 0 ? robin : kim;
        String next = taken.equals(robin) ? kim : robin;
        String takenName = firstName(taken);
        JsonObject held = new JsonObject();
        held.addProperty("guid", taken);
        // Alice's account already holds a contact with this GUID, so uploading it under Dave
        // conflicts.
        mServer.state().account("alice@example.com").contacts.put(taken, held);

        assertEquals(2, sync());
        ServerState.Account dave = mServer.state().account("dave@example.com");
        // The conflicting ID disappears from both sides. The card is found again on the server by
        // its first name, under a new GUID.
        assertFalse(dave.contacts.containsKey(taken));
        assertFalse(Card.queryCardExist(taken, Global.DEFAULT_UUID.ALL));
        String renamed = null;
        for (String guid : dave.contacts.keySet()) {
            renamed = takenName.equals(serverFirstName(dave, guid)) ? guid : renamed;
        }
        assertNotNull(renamed);
        // The local copy must carry the same new GUID.
        assertEquals(takenName, firstName(renamed));
        // The card after the conflict still uploads under its own ID, so the run does not stop at
        // the conflict.
        assertTrue(dave.contacts.containsKey(next));
    }

    @Test
    public void aPhoneStoredWithoutATypeComesDownAsAnOtherPhone() throws Exception {
        String token = client(null, "auth/login", "application/x-www-form-urlencoded", "email=dave@example.com&password=dave-pass")
                .getAsJsonObject("data").getAsJsonObject("tokenInfo").get("token").getAsString();
        String serverCard = "untyped-phone-card";
        // The phone entry has a value but no type field.
        client(token, "api/Sync/Contact/Create", "application/json", "{\"clientCreatedContactGuid\":\"" + serverCard
                + "\",\"names\":[{\"firstName\":\"Lee\",\"recognizeSource\":\"MANUAL\"}],\"phones\":[{\"value\":\"02 2345 6789\",\"recognizeSource\":\"MANUAL\"}]}");

        assertEquals(2, sync());
        // The downloaded phone is the first entry of field type 1.
        CardFieldModel phone = Card.queryCompletedCard(mContext, serverCard).mNormalizedFields.get(1).get(0);
        assertEquals("02 2345 6789", phone.mValue);
        assertEquals(609, phone.mSubtype);
    }

    @Test
    public void categoryTasksChangeTheServersCategories() {
        ServerState.Account dave = mServer.state().account("dave@example.com");
        final Message[] done = new Message[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The message is copied because the looper recycles the original after
                // handleMessage returns.
                done[0] = Message.obtain(msg);
            }
        };
        new CreateCategoryTask(mContext, handler, dave.guid, "Clients", null).execute();
        waitFor(() -> done[0] != null);
        // A finished create puts the new category's GUID in obj.
        String clients = (String) done[0].obj;
        done[0] = null;
        new CreateCategoryTask(mContext, handler, dave.guid, "Partners", null).execute();
        waitFor(() -> done[0] != null);
        String partners = (String) done[0].obj;
        assertEquals("Partners", dave.categories.get(partners).get("name").getAsString());

        done[0] = null;
        new RenameCategoryTask(mContext, handler, clients, "Partners").execute();
        waitFor(() -> done[0] != null);
        // Renaming to a name another category already has fails with arg1 -2 and the
        // duplicate-name tip as obj, and the server's category keeps its name.
        assertEquals(-2, done[0].arg1);
        assertEquals(mContext.getString(R.string.Tip_DuplicatedCategoryName), done[0].obj);

        done[0] = null;
        new RenameCategoryTask(mContext, handler, clients, "Customers").execute();
        waitFor(() -> done[0] != null);
        assertEquals("Customers", dave.categories.get(clients).get("name").getAsString());

        done[0] = null;
        // The move puts Partners under Clients within Dave's account, as the parentCategoryGuid
        // check shows.
        new MoveCategoryTask(mContext, handler, partners, clients, dave.guid).execute();
        waitFor(() -> done[0] != null);
        assertEquals(clients, dave.categories.get(partners).get("parentCategoryGuid").getAsString());

        done[0] = null;
        CategoryNode node = new CategoryNode();
        // Only the GUID of the node is set, which is enough for the delete.
        node.mGUID = partners;
        new DeleteCategoryTask(mContext, handler, node).execute();
        waitFor(() -> done[0] != null);
        assertFalse(dave.categories.containsKey(partners));
    }

    @Test
    public void aSyncStartAnsweredWithoutBodyEndsTheRunWithAnError() {
        // The server accepts the start of the sync but sends no body.
        mServer.post("api/Sync/StartSync", request -> null);
        // Any negative status passes: the test requires only that the run ends with an error.
        assertTrue(sync() < 0);
    }
}
