/*
 * Robolectric tests that sign Alice in against a local test server and drive the secretary screen
 * from the home screen's add menu. The helpers prepare the server state first: they mark
 * subscriptions and give Dave a Clients category. They then store a chosen target in
 * AppPreferenceManager, which the account picker and the secretary screen read back. Activities
 * started by one screen are not launched automatically, so each test pulls the started intent with
 * nextStarted and builds the next activity from it. The assertions read both the views and the
 * server's stored accounts.
 */
package com.zenvetia.bcr.worldcard.activities;

import static com.zenvetia.bcr.worldcard.activities.SignInSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.models.category.AccountCategoryNode;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.camera.Camera;
import com.zenvetia.camera.CameraPref;
import com.zenvetia.camera.ImagePreview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import contactserver.ServerState;

/** A card scanned for a colleague lands in the colleague's account, from the home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class SecretaryActivityTest extends SignInSupport.ServerTest {

    /** The tree row whose node passes the test, waiting for it to be listed. */
    private static View row(RecyclerView list, java.util.function.Predicate<AccountCategoryNode> test) {
        // A one-slot array lets the lambda record the matching view, because locals captured by a
        // lambda must be effectively final.
        View[] row = new View[1];
        // waitFor calls this condition again until it holds, so rows bound later, after a load
        // finishes, are still found.
        waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                Object node = list.getChildAt(i).getTag();
                // Each row's tag holds its node, and rows tagged with anything else are skipped.
                // When several rows match in one scan, the last one in child order is kept.
                if (node instanceof AccountCategoryNode && test.test((AccountCategoryNode) node)) row[0] = list.getChildAt(i);
            }
            return row[0] != null;
        });
        // Only the views currently attached to the list are searched, so a row that is not laid
        // out is never returned.
        return row[0];
    }

    @Test
    public void cardScannedForAColleagueLandsInTheColleaguesAccount() throws Exception {
        // The context is kept for the package manager and the preview intent later in the test.
        Context context = freshApp();
        ServerState state = aliceAndDaveSubscribed();
        MainActivity main = signInToHome(mServer, "alice@example.com", "alice-pass");

        // The add menu's "scan for colleague" button opens the secretary screen.
        tapAddMenu(main, R.string.Com_Secretary_Title);
        // Robolectric records the intent the home screen started but does not launch it, so the
        // secretary activity is built from that intent by hand.
        SecretaryActivity secretary = Robolectric.buildActivity(SecretaryActivity.class, nextStarted(main)).setup().get();
        LinearLayout fields = secretary.findViewById(R.id.linearLayout_FieldList);

        // Choose Dave and one of his categories.
        tap(fields.getChildAt(1));
        // Child 1 of the field list opens the picker. Its intent is kept so the same request can
        // later be answered with a result.
        Intent pickerIntent = nextStarted(secretary);
        SecretaryAccountSelectorActivity picker = Robolectric.buildActivity(SecretaryAccountSelectorActivity.class, pickerIntent).setup().get();
        RecyclerView tree = picker.findViewById(R.id.listView_ItemList);
        // Dave's row is located by node name and expanded through its handle, not its body, so his
        // categories are listed beneath it.
        tap(row(tree, n -> "Dave Kim".equals(n.mName)).findViewById(R.id.expand_handle));
        // This matches any node typed CATEGORY, in any case, or any child of Dave's node. Its
        // container is tapped to select it.
        tap(row(tree, n -> "CATEGORY".equalsIgnoreCase(n.mType) || (n.mParent != null && "Dave Kim".equals(n.mParent.mName)))
                .findViewById(R.id.linearLayout_Container));
        // Idling the main looper runs the work the selection posted before Done is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        tap(picker.findViewById(R.id.frameLayout_DoneButton));
        assertTrue(picker.isFinishing());
        // The result carries no data intent, so the secretary gets only RESULT_OK for the picker
        // request.
        shadowOf(secretary).receiveResult(pickerIntent, Activity.RESULT_OK, null);

        // Take photo: the camera opens in the secretary mode.
        tap(fields.getChildAt(fields.getChildCount() - 1));
        // The last field row is the photo row. Its tap must start the Camera activity, whose
        // CameraPref extra is checked next.
        Intent camera = nextStarted(secretary);
        assertEquals(Camera.class.getName(), camera.getComponent().getClassName());
        assertEquals(4, ((CameraPref) camera.getSerializableExtra("CAMERA_PREF")).mType);

        // The picture taken goes through the preview as the camera hands it on, then the editor.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{1, 2, 3})};
        // An 18-character card ID names the image file. The JPEG written to this path is what the
        // preview receives as IMAGE_NAME.
        String cardId = CardModelManager.createUniqueID(18);
        String path = ImageManager.getCardImagePath(cardId, true);
        try (FileOutputStream out = new FileOutputStream(path)) {
            // A blank 320 by 200 ARGB bitmap, compressed at quality 90, gives the preview a
            // decodable file.
            Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The preview is built directly with the extras listed here. SECRETARY true is the flag
        // the editor intent must carry on afterwards.
        ImagePreview preview = Robolectric.buildActivity(ImagePreview.class, new Intent(context, ImagePreview.class)
                .putExtra("STORE_PATH", FileManager.IMAGES_PATH).putExtra("IMAGE_NAME", path).putExtra("CARD_ID", cardId)
                .putExtra("IMAGE_PROCESS_SETTING", 0).putExtra("COUNT", 1).putExtra("BACKSIDE", false)
                .putExtra("INTENT", false).putExtra("SECRETARY", true).putExtra("MYCARD", false)).setup().get();
        // Done in the preview starts the card editor, whose intent is taken next.
        tap(preview.findViewById(R.id.framelayout_done));
        Intent editorIntent = nextStarted(preview);
        assertTrue(editorIntent.getBooleanExtra(CardEditorActivity.INTENT_ID_SECRETARY, false));
        CardEditorActivity editor = Robolectric.buildActivity(CardEditorActivity.class, editorIntent).setup().get();
        // Idling lets the editor finish loading before its views are searched.
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing recognized: add a name and type it.
        String addName = CardModelManager.getCardFieldTypeString(editor, 1);
        tap((View) SignInSupport.find(editor.getWindow().getDecorView(), v -> v.getId() == R.id.textView_AddItem
                && String.valueOf(((android.widget.TextView) v).getText()).endsWith(addName)).getParent());
        shadowOf(Looper.getMainLooper()).idle();
        // The hint for subfield 1 of field type 1 identifies the new input. contentEquals compares
        // it with each EditText's hint text.
        String firstNameHint = CardModelManager.getCardFieldDataString(editor, 1, 1, null);
        ((EditText) SignInSupport.find(editor.getWindow().getDecorView(), v -> v instanceof EditText
                && firstNameHint.contentEquals(String.valueOf(((EditText) v).getHint())))).setText("Frank");
        // The secretary save button differs from the editor's normal save button.
        tap(editor.findViewById(R.id.frameLayout_SaveButton_Secretary));

        ServerState.Account dave = state.account("dave@example.com");
        // The upload finishes after the tap, so the test waits until Dave's account on the server
        // holds a contact.
        waitFor(() -> !dave.contacts.isEmpty());
        // The first contact in Dave's map is taken as the card just saved.
        JsonObject card = dave.contacts.values().iterator().next();
        // The card sits in Dave's account but names Alice's GUID as its creator.
        assertEquals(state.account("alice@example.com").guid, card.get("creatorGuid").getAsString());
        assertTrue(card.toString().contains("Frank"));
        // The front image is stored under the card's server GUID.
        assertTrue(dave.images.get(card.get("guid").getAsString()).containsKey("FRONT"));
    }

    @Test
    public void aColleagueLeftUnpaidIsNoTargetAndTheChoiceIsCleared() {
        Context context = freshApp();
        // Unlike aliceAndDaveSubscribed, only Alice is marked subscribed here, so Dave stays
        // unpaid.
        defaultCategories();
        ServerState state = mServer.state();
        state.setSubscriptionStatus("alice@example.com", "IN_SUBSCRIPTION");
        MainActivity main = signInToHome(mServer, "alice@example.com", "alice-pass");
        // Dave and his category were chosen earlier; his account is (still) a template account.
        daveAndClientsChosen(context, state);

        tapAddMenu(main, R.string.Com_Secretary_Title);
        SecretaryActivity secretary = Robolectric.buildActivity(SecretaryActivity.class, nextStarted(main)).setup().get();
        LinearLayout fields = secretary.findViewById(R.id.linearLayout_FieldList);
        // Tapping the photo row makes the secretary screen check the stored target before any
        // camera opens.
        tap(fields.getChildAt(fields.getChildCount() - 1));

        // The stored account GUID becoming empty shows the choice was cleared. waitFor allows the
        // check to finish after the tap returns.
        waitFor(() -> AppPreferenceManager.getInstance().getSecretaryAccountGuid(context).isEmpty());
        assertEquals(secretary.getString(R.string.Com_Secretary_Invalid_Target),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The refused target stops the flow, so no activity is started at all.
        assertNull(shadowOf(secretary).getNextStartedActivity());
    }

    /** Opening a colleague's categories in the picker and leaving it with Back keeps the target chosen before. */
    @Test
    public void backFromThePickerAfterOpeningAnAccountKeepsTheTarget() {
        Context context = freshApp();
        ServerState state = aliceAndDaveSubscribed();
        MainActivity main = signInToHome(mServer, "alice@example.com", "alice-pass");
        ServerState.Account dave = daveAndClientsChosen(context, state);
        // The names are saved next to the GUIDs, so the final checks can tell whether Back
        // overwrote any of the stored values.
        AppPreferenceManager.getInstance().setSecretaryAccountName(context, "Dave Kim");
        AppPreferenceManager.getInstance().setSecretaryCategoryName(context, "Clients");

        // openPicker goes through the add menu and the target row, like the first test.
        SecretaryAccountSelectorActivity picker = openPicker(main);
        RecyclerView tree = picker.findViewById(R.id.listView_ItemList);
        // The saved category shows under Dave once it is loaded; his row is closed and opened again,
        // which loads his categories again, then Back.
        row(tree, n -> "dave-clients".equals(n.mGUID));
        tap(row(tree, n -> "Dave Kim".equals(n.mName)).findViewById(R.id.expand_handle));
        shadowOf(Looper.getMainLooper()).idle();
        tap(row(tree, n -> "Dave Kim".equals(n.mName)).findViewById(R.id.expand_handle));
        shadowOf(Looper.getMainLooper()).idle();
        // Reopening Dave's row shows a dialog while his categories load. Back is pressed only
        // after that dialog closes.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        tap(picker.findViewById(R.id.frameLayout_BackButton));

        assertTrue(picker.isFinishing());
        // Back must leave the account GUID, the category GUID and the category name exactly as
        // they were stored.
        assertEquals(dave.guid, AppPreferenceManager.getInstance().getSecretaryAccountGuid(context));
        assertEquals("dave-clients", AppPreferenceManager.getInstance().getSecretaryCategoryGuid(context));
        assertEquals("Clients", AppPreferenceManager.getInstance().getSecretaryCategoryName(context));
    }

    /** With colleagues above and below Dave, more than the screen holds, the picker opens with Dave, the saved target, at the top. */
    @Test
    public void thePickerOpensWithTheSavedColleagueAtTheTop() {
        Context context = freshApp();
        ServerState state = aliceAndDaveSubscribed();
        // Forty extra subscribed colleagues are added: 10 to 29 are named Ann and 30 to 49 are
        // named Zoe. This gives Dave Kim colleagues on both sides, more than a 900dp-high screen
        // shows.
        for (int i = 10; i < 50; i++) {
            ServerState.Account colleague = new ServerState.Account();
            colleague.email = "colleague" + i + "@example.com";
            colleague.name = (i < 30 ? "Ann " : "Zoe ") + i;
            state.addAccount(colleague);
            state.setSubscriptionStatus(colleague.email, "IN_SUBSCRIPTION");
        }
        MainActivity main = signInToHome(mServer, "alice@example.com", "alice-pass");
        daveAndClientsChosen(context, state);

        SecretaryAccountSelectorActivity picker = openPicker(main);
        // Once his categories are loaded, the list is scrolled to his row.
        View dave = row(picker.findViewById(R.id.listView_ItemList), n -> "Dave Kim".equals(n.mName) && n.isExpend());
        // The row is fetched only once it is expanded. A top of 0 means the list was scrolled so
        // that Dave's row is the first one shown.
        assertEquals(0, dave.getTop());
    }

    /** The default categories, and Alice and Dave subscribed on the server. */
    private ServerState aliceAndDaveSubscribed() {
        // Unlike the unpaid-colleague test, both Alice and Dave get IN_SUBSCRIPTION, which makes
        // Dave a valid target.
        defaultCategories();
        ServerState state = mServer.state();
        state.setSubscriptionStatus("alice@example.com", "IN_SUBSCRIPTION");
        state.setSubscriptionStatus("dave@example.com", "IN_SUBSCRIPTION");
        return state;
    }

    /** The add menu's secretary screen, then its target row, which opens the account picker. */
    private static SecretaryAccountSelectorActivity openPicker(MainActivity main) {
        tapAddMenu(main, R.string.Com_Secretary_Title);
        SecretaryActivity secretary = Robolectric.buildActivity(SecretaryActivity.class, nextStarted(main)).setup().get();
        LinearLayout fields = secretary.findViewById(R.id.linearLayout_FieldList);
        // Child 1 of the secretary's field list is the target row, which starts the picker.
        tap(fields.getChildAt(1));
        return Robolectric.buildActivity(SecretaryAccountSelectorActivity.class, nextStarted(secretary)).setup().get();
    }

    /** Dave's category Clients on the server, and Dave with it as the secretary target chosen earlier. */
    private static ServerState.Account daveAndClientsChosen(Context context, ServerState state) {
        ServerState.Account dave = state.account("dave@example.com");
        // The category JSON links Clients to Dave through secretaryAccountGuid. The picker later
        // finds this node under Dave by its guid dave-clients.
        dave.categories.put("dave-clients", JsonParser.parseString("{\"guid\":\"dave-clients\",\"name\":\"Clients\","
                + "\"categoryType\":\"NORMAL\",\"secretaryAccountGuid\":\"" + dave.guid + "\",\"updateTime\":\"1\"}").getAsJsonObject());
        // Only the GUIDs are stored here. Callers that need the names set them separately.
        AppPreferenceManager.getInstance().setSecretaryAccountGuid(context, dave.guid);
        AppPreferenceManager.getInstance().setSecretaryCategoryGuid(context, "dave-clients");
        return dave;
    }
}
