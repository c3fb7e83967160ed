/*
 * Drives CardEditorActivity through its two entry points: editing a stored card from the viewer's
 * menu, and adding a card by hand from the home screen. Both tests build activities from intents
 * Robolectric recorded and type into views found by text or id. They then check the local
 * database, the sync table, the broadcast sent, and the result a picker hands back. editor is
 * shared with CardViewerActivityTest, which opens the editor the same way.
 */
package com.zenvetia.bcr.worldcard.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.Category;
import com.zenvetia.bcr.worldcard.managers.database.Sync;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.team.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import com.zenvetia.retrofit.enums.EnumAccountSubscriptionStatus;

import java.util.ArrayList;
import java.util.List;

import standin.contacts.ContactsProvider;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class CardEditorActivityTest extends SignInSupport.ServerTest {

    /**
     * Builds a visible editor from the given intent. It waits for the add-item row, because the
     * form's rows appear only after setup.
     */
    static CardEditorActivity editor(Intent intent) throws Exception {
        // Saving also exports the card to the phone's contacts (the setting is on by default).
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        CardEditorActivity editor = Robolectric.buildActivity(CardEditorActivity.class, intent).setup().visible().get();
        SignInSupport.waitFor(() -> editor.findViewById(R.id.textView_AddItem) != null);
        return editor;
    }

    /** The first text field of the form: the new name entry's first name. */
    private static EditText firstEditText(android.view.View root) {
        if (root instanceof EditText) {
            return (EditText) root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                EditText found = firstEditText(((android.view.ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The viewer's edit opens the editor; a changed name is saved, marked for sync and broadcast. */
    @Test
    public void editFromTheViewerSavesMarksForSyncAndBroadcasts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SignInSupport.freshAppWithCategories();
        // Stores Ann Lee locally with a phone number and an e-mail field. open later waits for
        // that phone number to appear.
        CardModel card = SignInSupport.add(context, "Ann", "Lee", null, SignInSupport.field(1, "+886 2 2345 6789"), SignInSupport.field(2, "ann@example.com"));

        // The viewer's other button opens a popup menu; its item 0 must start the editor, as the
        // next lines check.
        SignInSupport.tap(CardViewerActivityTest.open(card).findViewById(R.id.frameLayout_OtherButton));
        CardViewerActivity viewer = CardViewerActivityTest.lastViewer;
        GridView menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.gridView_Items);
        SignInSupport.tapItem(menu, 0);
        Intent edit = shadowOf(viewer).getNextStartedActivity();
        assertEquals(CardEditorActivity.class.getName(), edit.getComponent().getClassName());

        CardEditorActivity editor = editor(edit);
        ((EditText) SignInSupport.findText(editor.getWindow().getDecorView(), "Ann")).setText("Anna");
        SignInSupport.tap(editor.findViewById(R.id.frameLayout_SaveButton));
        SignInSupport.waitFor(editor::isFinishing);

        // Reads the saved card back: data slot 1 of the first field in group 0 must now hold Anna.
        assertEquals("Anna", Card.queryCompletedCard(context, card.mID).mNormalizedFields.get(0).get(0).mData[1]);
        // Saving leaves the card's sync row with status 1.
        assertEquals(1, Sync.querySyncContact(card.mID).mStatus);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast sent must be the update, naming exactly this card's id.
        Intent update = sent.get(sent.size() - 1);
        assertEquals("com.zenvetia.wct.update", update.getAction());
        assertArrayEquals(new String[]{card.mID}, update.getStringArrayExtra("com.zenvetia.wct.card_modified"));
    }

    /**
     * After the first sync of a fresh install, the home add button opens a new card (new_mode 2); it
     * can't be saved empty; the category row's picker lists Unfiled and the server's categories, and the card, with
     * a name, is stored under the one picked.
     */
    @Test
    public void cardAddedByHandNeedsContentThenIsStored() throws Exception {
        Context context = SignInSupport.freshApp();
        // Binds the app's SyncService so the home screen's bind succeeds and SyncTest.sync can
        // run.
        SyncTest.bindSyncService(context);
        // The account-status check stays: the test pays the account by its own call first.
        mServer.state().setSubscriptionStatus("alice@example.com", EnumAccountSubscriptionStatus.IN_SUBSCRIPTION);
        MainActivity main = SignInSupport.signInToHome(mServer, "alice@example.com", "alice-pass");
        SyncTest.sync();
        // A category another client made under all contacts; the picker asks the server for the list.
        SignInSupport.serverCategory(mServer, "alice@example.com", "key", "Key Accounts");
        SignInSupport.tapAddMenu(main, R.string.Data_AddFromManuallyInput);
        Intent add = shadowOf(main).getNextStartedActivity();
        // The default of 0 would show that the extra was missing; the add menu must send 2.
        assertEquals(2, add.getIntExtra(CardEditorActivity.INTENT_ID_NEW_MODE, 0));
        CardEditorActivity editor = editor(add);

        // An empty save shows an alert instead of finishing. Its text is read from the standard
        // message view.
        SignInSupport.tap(editor.findViewById(R.id.frameLayout_SaveButton));
        AlertDialog empty = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.Tip_CanNotSaveWithoutContent),
                ((TextView) empty.findViewById(android.R.id.message)).getText().toString());
        empty.dismiss();

        // The name section's add row comes first.
        SignInSupport.tap(((android.view.View) editor.findViewById(R.id.textView_AddItem).getParent()));
        // The name entry appears after the tap, so the test waits for its first text field.
        SignInSupport.waitFor(() -> firstEditText(editor.getWindow().getDecorView()) != null);
        firstEditText(editor.getWindow().getDecorView()).setText("Ben");
        // The category row is the first single-text row (before the viewer-account row).
        SignInSupport.tap((View) SignInSupport.withId(editor.getWindow().getDecorView(), R.id.textView_Text, new ArrayList<>()).get(0).getParent().getParent());
        // The category row starts the picker for a result. Robolectric only records the request,
        // so the picker is built by hand and its result is returned below.
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        CategoryPickerActivity picker = Robolectric.buildActivity(CategoryPickerActivity.class, pick.intent).setup().visible().get();
        View root = picker.getWindow().getDecorView();
        // The picker's list comes from the server, so the test waits for Key Accounts before
        // checking anything.
        SignInSupport.waitFor(() -> SignInSupport.findText(root, "Key Accounts") != null);
        // The local Unfiled category must be listed and shown alongside the server's categories.
        assertTrue(SignInSupport.findText(root, Category.queryCategory(context, Global.DEFAULT_UUID.UNFILED).mName).isShown());
        // The text's parent is the row; its checkbox container is what selects the category.
        SignInSupport.tap(((View) SignInSupport.findText(root, "Key Accounts").getParent()).findViewById(R.id.linearLayout_CheckBox_Container));
        SignInSupport.tap(picker.findViewById(R.id.frameLayout_DoneButton));
        SignInSupport.waitFor(picker::isFinishing);
        // Passes the picker's result code and data back to the editor, as a real activity stack
        // would.
        shadowOf(editor).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        SignInSupport.tap(editor.findViewById(R.id.frameLayout_SaveButton));
        SignInSupport.waitFor(editor::isFinishing);

        // The editor's static mCard still holds the saved card after it finishes, which gives the
        // new card's id.
        String id = CardEditorActivity.mCard.mID;
        assertTrue(Card.queryCardExist(id, Global.DEFAULT_UUID.ALL));
        assertEquals("Ben", Card.queryCompletedCard(context, id).mNormalizedFields.get(0).get(0).mData[1]);
        // The first group of the stored card must be the picked server category, key.
        assertEquals("key", Card.queryCompletedCard(context, id).mGroups.get(0).mGUID);
    }
}
