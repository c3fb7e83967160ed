package com.zenvetia.bcr.worldcard.activities;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.Category;
import com.zenvetia.bcr.worldcard.managers.database.DatabaseBase;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.category.CategoryModel;

import java.util.function.BooleanSupplier;

/** Cards stored through the app's own Card table code, and waiting for the screens' tasks. */
final class PartHCards {
    private PartHCards() {
    }

    /** A fresh app state (the database a previous test left open is closed) and the three default categories. */
    static void defaultCategories(Context context) {
        SignInSupport.freshApp();
        for (String type : new String[]{"ALL", "OTHER", "FAVORITE"}) {
            CategoryModel category = new CategoryModel();
            category.mGUID = CardModelManager.createUniqueID(32);
            category.mName = type;
            category.mType = type;
            Category.insertCategory(category);
        }
        Category.initDefaultCategory();
    }

    static CardModel add(Context context, String first, String last, String company) {
        DatabaseBase.openDatabase(context);
        CardModel card = new CardModel();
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
}
