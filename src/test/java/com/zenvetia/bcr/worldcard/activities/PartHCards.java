package com.zenvetia.bcr.worldcard.activities;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.interfaces.cardholder.CardHolderAdapter;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.DatabaseBase;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.team.R;

import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

import contactserver.ContactServer;

/** Cards stored through the app's own Card table code, the right drawer's entries, and waiting for the screens' tasks. */
public final class PartHCards {
    private PartHCards() {
    }

    /** A fresh app state (the database a previous test left open is closed) and the three default categories. */
    public static Context freshAppWithCategories() {
        Context context = SignInSupport.freshApp();
        SignInSupport.defaultCategories();
        return context;
    }

    public static CardModel add(Context context, String first, String last, String company) {
        return add(context, first, last, company, null);
    }

    /** A card with the given fields besides its name; its id. */
    public static String addCard(Context context, String first, String last, CardFieldModel field) {
        return add(context, first, last, null, null, field).mID;
    }

    /** Signs in as the stand-in's first account and opens the home screen. */
    public static MainActivity signInToHome(ContactServer server) {
        return SignInSupport.signInToHome(server, "alice@example.com", "alice-pass");
    }

    /** A card with a mobile number. */
    public static CardModel addWithPhone(Context context, String first, String last, String phone) {
        CardFieldModel mobile = CardModelManager.createDefaultNormalizedField(1);
        mobile.mData[0] = phone;
        mobile.mValue = phone;
        return add(context, first, last, null, null, mobile);
    }

    /** A card created at the given time (yyyy-MM-dd HH:mm:ss), or now when null. */
    public static CardModel add(Context context, String first, String last, String company, String createdTime, CardFieldModel... fields) {
        DatabaseBase.openDatabase(context);
        CardModel card = new CardModel();
        if (createdTime != null) {
            card.mCreatedTime = createdTime;
        }
        card.mID = CardModelManager.createUniqueID(32);
        CardFieldModel name = CardModelManager.createDefaultNormalizedField(0);
        name.mData[1] = first;
        name.mData[3] = last;
        name.mValue = first + " " + last;
        card.mNormalizedFields.get(0).add(name);
        if (company != null) {
            CardFieldModel org = CardModelManager.createDefaultNormalizedField(3);
            org.mData[1] = company;
            org.mValue = company;
            card.mNormalizedFields.get(3).add(org);
        }
        for (CardFieldModel field : fields) {
            // The list positions createDefaultNormalizedField gives: 1 phones, 4 addresses.
            card.mNormalizedFields.get(field.mType == 3 ? 4 : 1).add(field);
        }
        Card.insertCompletedCard(context, card, true, true, true);
        return card;
    }

    /** Taps the right drawer's entry (ids 2-6 sit just before the tools section) and gives what it started. */
    public static ShadowActivity.IntentForResult rightDrawerEntry(MainActivity main, int id) {
        RecyclerView menu = main.mRightFrame.findViewById(R.id.recyclerView_ItemList);
        int position = MainActivity.mRightDrawerAdapter.getItemCount() - 10 + id;
        menu.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        menu.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.frameLayout_Container).performClick();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** Long-presses the card's row in the home screen's list and gives what it started. */
    public static ShadowActivity.IntentForResult longPressCard(MainActivity main, String cardID) {
        RecyclerView list = main.findViewById(R.id.recyclerView_CardList);
        for (int i = 0; i < MainActivity.mGroupCardAdapter.getItemCount(); i++) {
            Object item = MainActivity.mGroupCardAdapter.getItem(i);
            if (item instanceof CardHolderAdapter.EntryItem && ((CardHolderAdapter.EntryItem) item).mCardID.equals(cardID)) {
                list.scrollToPosition(i);
                shadowOf(Looper.getMainLooper()).idle();
                list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.frameLayout_Container).performLongClick();
            }
        }
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** Runs the main looper (100 ms of its clock a turn) until done, for at most 30 s of real time. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
