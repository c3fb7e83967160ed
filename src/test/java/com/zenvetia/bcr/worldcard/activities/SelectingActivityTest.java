package com.zenvetia.bcr.worldcard.activities;

import static org.junit.Assert.assertEquals;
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

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.team.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import contactserver.ContactServer;

/** Job 17: multi-select from a long press on the home screen's list after sign-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class SelectingActivityTest {
    private ContactServer mServer;

    @Before
    public void startServer() throws Exception {
        mServer = ContactServer.start(0);
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    /** The pressed card comes checked; with a second one checked, SMS goes to both numbers and delete removes both. */
    @Test
    public void longPressSelectsThenSmsAndDeleteTwoCards() throws Exception {
        Context context = PartHCards.freshAppWithCategories();
        CardModel bob = PartHCards.addWithPhone(context, "Bob", "Lin", "0911000111");
        PartHCards.addWithPhone(context, "Carol", "Wu", "0922000222");
        PartHCards.add(context, "Dan", "Ko", null);
        MainActivity main = SignInSupport.signInToHome(mServer, "alice@example.com", "alice-pass");

        ShadowActivity.IntentForResult started = PartHCards.longPressCard(main, bob.mID);
        assertEquals(SelectingActivity.REQUEST_CODE_SELECTING, started.requestCode);
        SelectingActivity selecting = Robolectric.buildActivity(SelectingActivity.class, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(selecting.mCheckedList.get(0));
        RecyclerView list = selecting.findViewById(R.id.recyclerView_CardList);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.frameLayout_Container).performClick();

        selecting.findViewById(R.id.frameLayout_SMSButton).performClick();
        PartHCards.waitFor(() -> shadowOf(selecting).peekNextStartedActivity() != null);
        Intent sms = shadowOf(selecting).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("smsto:0911000111;0922000222", sms.getDataString());

        selecting.findViewById(R.id.frameLayout_OtherButton).performClick();
        shadowOf((Application) context).getLatestPopupWindow().getContentView().findViewById(R.id.textView_Delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PartHCards.waitFor(() -> Card.queryCardCount() == 1);
        assertEquals(1, Card.queryCardCount());

        selecting.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_OK, shadowOf(selecting).getResultCode());
    }
}
