package com.zenvetia.bcr.worldcard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.services.SyncService;
import com.zenvetia.bcr.worldcard.team.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import contactserver.ServerState;

/** Multi-select from a long press on the home screen's list after sign-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class SelectingActivityTest extends SignInSupport.ServerTest {

    /** Long-presses the first card (it comes checked) and checks the second. */
    private static SelectingActivity selectFirstTwo(MainActivity main, CardModel first) {
        // Starts queued before (signing in, an earlier test) must not pass for the ones read below.
        shadowOf(main).clearNextStartedActivities();
        ShadowActivity.IntentForResult started = SignInSupport.longPressCard(main, first.mID);
        assertEquals(SelectingActivity.REQUEST_CODE_SELECTING, started.requestCode);
        SelectingActivity selecting = Robolectric.buildActivity(SelectingActivity.class, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(selecting.mCheckedList.get(0));
        RecyclerView list = selecting.findViewById(R.id.recyclerView_CardList);
        // The row's Yes/No picture is the check box's background; no platform tick is drawn over it.
        assertNull(((CheckBox) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.checkBox_Select)).getButtonDrawable());
        SignInSupport.tap(list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.frameLayout_Container));
        return selecting;
    }

    /** The pressed card comes checked; with a second one checked, SMS goes to both numbers and delete removes both. */
    @Test
    public void longPressSelectsThenSmsAndDeleteTwoCards() throws Exception {
        Context context = SignInSupport.freshAppWithCategories();
        CardModel bob = SignInSupport.add(context, "Bob", "Lin", null, SignInSupport.field(1, "0911000111"));
        SignInSupport.add(context, "Carol", "Wu", null, SignInSupport.field(1, "0922000222"));
        SignInSupport.add(context, "Dan", "Ko", null);
        MainActivity main = SignInSupport.signInToHome(mServer, "alice@example.com", "alice-pass");

        SelectingActivity selecting = selectFirstTwo(main, bob);
        Intent sms = chosen(selecting, R.id.frameLayout_SMSButton);
        assertEquals("smsto:0911000111;0922000222", sms.getDataString());

        SignInSupport.tap(selecting.findViewById(R.id.frameLayout_OtherButton));
        SignInSupport.tap(shadowOf((Application) context).getLatestPopupWindow().getContentView().findViewById(R.id.textView_Delete));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignInSupport.waitFor(() -> Card.queryCardCount() == 1);
        assertEquals(1, Card.queryCardCount());

        selecting.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_OK, shadowOf(selecting).getResultCode());
    }

    /** Taps the bar's button and gives the intent of the chooser it starts, past any other start the home screen made meanwhile. */
    private static Intent chosen(SelectingActivity selecting, int button) {
        SignInSupport.tap(selecting.findViewById(button));
        Intent[] chooser = new Intent[1];
        SignInSupport.waitFor(() -> (chooser[0] = shadowOf(selecting).getNextStartedActivity()) != null && Intent.ACTION_CHOOSER.equals(chooser[0].getAction()));
        return chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Mail goes to both addresses; categorise files both cards under the picked category, and a sync takes it to the server. */
    @Test
    public void mailAndCategoriseTwoCards() throws Exception {
        Context context = SignInSupport.freshApp();
        SyncTest.bindSyncService(context);
        CardModel bob = SignInSupport.add(context, "Bob", "Lin", null, SignInSupport.field(1, "0911000111"), SignInSupport.field(2, "bob@example.com"));
        CardModel carol = SignInSupport.add(context, "Carol", "Wu", null, SignInSupport.field(1, "0922000222"), SignInSupport.field(2, "carol@example.com"));
        SignInSupport.add(context, "Dan", "Ko", null);
        MainActivity main = SignInSupport.signInToHome(mServer, "dave@example.com", "dave-pass");
        // The first sync; then a category another client made under all contacts.
        SyncTest.sync();
        ServerState.Account dave = mServer.state().account("dave@example.com");
        SignInSupport.serverCategory(mServer, "dave@example.com", "clients", "Clients");
        SelectingActivity selecting = selectFirstTwo(main, bob);

        Intent mail = chosen(selecting, R.id.frameLayout_EmailButton);
        assertEquals("mailto:bob@example.com,carol@example.com", mail.getDataString());

        SignInSupport.tap(selecting.findViewById(R.id.frameLayout_CategoryButton));
        ShadowActivity.IntentForResult pick = shadowOf(selecting).getNextStartedActivityForResult();
        CategoryPickerActivity picker = Robolectric.buildActivity(CategoryPickerActivity.class, pick.intent).setup().visible().get();
        View root = picker.getWindow().getDecorView();
        SignInSupport.waitFor(() -> SignInSupport.findText(root, "Clients") != null);
        SignInSupport.tap(((View) SignInSupport.findText(root, "Clients").getParent()).findViewById(R.id.linearLayout_CheckBox_Container));
        SignInSupport.tap(picker.findViewById(R.id.frameLayout_DoneButton));
        SignInSupport.waitFor(picker::isFinishing);
        shadowOf(selecting).receiveResult(pick.intent, Activity.RESULT_OK, null);
        assertTrue(selecting.isFinishing());
        assertEquals(2, SyncTest.sync());
        for (CardModel card : new CardModel[]{bob, carol}) {
            assertEquals("clients", Card.queryCompletedCard(context, card.mID).mGroups.get(0).mGUID);
            assertTrue(dave.contacts.get(card.mID).toString().contains("\"clients\""));
        }
    }

    /** Share to colleagues: the two cards, shared with Dave Kim in the account picker, reach the server shared with him. */
    @Test
    public void shareTwoCardsWithDave() throws Exception {
        Context context = SignInSupport.freshAppWithCategories();
        SyncTest.bindSyncService(context);
        CardModel erin = SignInSupport.add(context, "Erin", "Ash", null, SignInSupport.field(1, "0933000333"), SignInSupport.field(2, "erin@example.com"));
        CardModel finn = SignInSupport.add(context, "Finn", "Ash", null, SignInSupport.field(1, "0944000444"), SignInSupport.field(2, "finn@example.com"));
        // A colleague in subscription: the picker leaves out unpaid accounts.
        mServer.state().setSubscriptionStatus("dave@example.com", "IN_SUBSCRIPTION");
        MainActivity main = SignInSupport.signInToHome(mServer, "alice@example.com", "alice-pass");
        SelectingActivity selecting = selectFirstTwo(main, erin);

        SignInSupport.tap(selecting.findViewById(R.id.frameLayout_OtherButton));
        SignInSupport.tap(shadowOf((Application) context).getLatestPopupWindow().getContentView().findViewById(R.id.textView_Share_Company_Account));
        SignInSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        View dave = SignInSupport.findText(picker.getListView(), "Dave Kim");
        // A row of the picker's list: the list takes the tap, as a touch on the row gives it.
        assertTrue(dave.isShown() && dave.getWidth() > 0 && dave.getHeight() > 0);
        picker.getListView().performItemClick(dave, picker.getListView().getPositionForView(dave), 0);
        SignInSupport.tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        SignInSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != picker);
        // "Sync now"; the run ends with a status other than 0 (none yet) and 3 (running).
        SyncService.mSyncStatus = 0;
        SignInSupport.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        SignInSupport.waitFor(() -> !SyncService.isSyncing() && SyncService.mSyncStatus != 3 && SyncService.mSyncStatus != 0);
        assertEquals(2, SyncService.mSyncStatus);
        ServerState.Account alice = mServer.state().account("alice@example.com");
        String daveGuid = mServer.state().account("dave@example.com").guid;
        for (CardModel card : new CardModel[]{erin, finn}) {
            assertTrue(alice.contacts.get(card.mID).get("beSharedAccounts").toString().contains(daveGuid));
        }
    }

    /** Share to colleagues while no sync service is connected: there is no sync to stop, and the account picker lists Dave Kim. */
    @Test
    public void shareWithoutSyncServiceListsColleagues() throws Exception {
        Context context = SignInSupport.freshAppWithCategories();
        CardModel erin = SignInSupport.add(context, "Erin", "Ash", null, SignInSupport.field(2, "erin@example.com"));
        SignInSupport.add(context, "Finn", "Ash", null, SignInSupport.field(2, "finn@example.com"));
        mServer.state().setSubscriptionStatus("dave@example.com", "IN_SUBSCRIPTION");
        MainActivity main = SignInSupport.signInToHome(mServer, "alice@example.com", "alice-pass");
        assertNull(MainActivity.mSyncService);
        SelectingActivity selecting = selectFirstTwo(main, erin);

        SignInSupport.tap(selecting.findViewById(R.id.frameLayout_OtherButton));
        SignInSupport.tap(shadowOf((Application) context).getLatestPopupWindow().getContentView().findViewById(R.id.textView_Share_Company_Account));
        SignInSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        assertNotNull(SignInSupport.findText(ShadowAlertDialog.getLatestAlertDialog().getListView(), "Dave Kim"));
    }
}
