package com.zenvetia.bcr.worldcard.activities;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.interfaces.cardholder.CardHolderAdapter;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.team.R;

import java.util.function.BooleanSupplier;

import contactserver.ContactServer;

/** A card stored through the app's Card table code, and helpers to wait for and find views. */
final class PartECards {
    private PartECards() {
    }

    /** A fresh app with the default categories the server's category list gives after sign-in. */
    static void defaultCategories(Context context) {
        SignInSupport.freshApp();
        SignInSupport.defaultCategories();
    }

    /** Signs in at the contact-server stand-in and returns the home screen. */
    static MainActivity home() throws Exception {
        ContactServer server = ContactServer.start(0);
        try {
            return SignInSupport.signInToHome(server, "alice@example.com", "alice-pass");
        } finally {
            server.stop();
        }
    }

    /** Taps the card's row in the home screen's card list and returns the intent it starts. */
    static Intent tapCard(MainActivity main, String cardID) {
        RecyclerView list = main.findViewById(R.id.recyclerView_CardList);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            Object item = MainActivity.mGroupCardAdapter.getItem(list.getChildAdapterPosition(row));
            if (item instanceof CardHolderAdapter.EntryItem && cardID.equals(((CardHolderAdapter.EntryItem) item).mCardID)) {
                row.findViewById(R.id.frameLayout_Container).performClick();
            }
        }
        return shadowOf(main).getNextStartedActivity();
    }

    /** A card with a name, a phone number (normalized list 1) and an e-mail (list 2). */
    static CardModel add(Context context, String first, String last, String phone, String email) {
        CardModel card = new CardModel();
        card.mID = CardModelManager.createUniqueID(32);
        CardFieldModel name = CardModelManager.createDefaultNormalizedField(0);
        name.mData[1] = first;
        name.mData[3] = last;
        name.mValue = first + " " + last;
        card.mNormalizedFields.get(0).add(name);
        CardFieldModel tel = CardModelManager.createDefaultNormalizedField(1);
        tel.mValue = phone;
        card.mNormalizedFields.get(1).add(tel);
        CardFieldModel mail = CardModelManager.createDefaultNormalizedField(2);
        mail.mValue = email;
        card.mNormalizedFields.get(2).add(mail);
        Card.insertCompletedCard(context, card, true, true, true);
        return card;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first shown TextView under root whose text is text, or null. */
    static TextView findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Every view under root with the id, in layout order. */
    static java.util.ArrayList<View> withId(View root, int id, java.util.ArrayList<View> found) {
        if (root.getId() == id) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                withId(((ViewGroup) root).getChildAt(i), id, found);
            }
        }
        return found;
    }
}
