/*
 * These Robolectric tests open the app database with the application context and store categories
 * and cards through Category, ToggledCategory and Card. They then read the stored data back and
 * check it. Categories are inserted before any card that lists them in mGroups. The card round
 * trip covers insert, read, favorite ordering, update and delete in sequence, with each assertion
 * relying on the step before it. The sorting and comparator tests check ordering rules on
 * in-memory models, and the time test swaps the default time zone and restores it afterward.
 */
package com.zenvetia.bcr.worldcard.managers.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenvetia.bcr.worldcard.interfaces.cardholder.EnglishComparator;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.category.CategoryModel;
import com.zenvetia.bcr.worldcard.models.category.CategoryNode;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CardTest {

    /**
     * Fills only mValue, which suits the single-value phone (slot 1) and email (slot 2) fields;
     * the name field instead sets mData parts directly.
     */
    private static CardFieldModel field(int ordinal, String value) {
        CardFieldModel f = CardModelManager.createDefaultNormalizedField(ordinal);
        f.mValue = value;
        return f;
    }

    @Test
    public void cardWithFieldsCategoriesAndFavoriteIsStoredReadUpdatedAndDeleted() {
        Context context = RuntimeEnvironment.getApplication();
        // Each test that touches storage opens the database itself rather than relying on another
        // test having done so.
        DatabaseBase.openDatabase(context);
        CategoryModel clients = new CategoryModel();
        clients.mGUID = CardModelManager.createUniqueID(18);
        clients.mName = "Clients";
        assertTrue(Category.insertCategory(clients));
        CategoryModel favorites = new CategoryModel();
        favorites.mGUID = CardModelManager.createUniqueID(18);
        favorites.mType = "FAVORITE";
        assertTrue(Category.insertCategory(favorites));
        // Runs only after both categories exist, and the test requires it to return true.
        assertTrue(Category.initDefaultCategory());

        CardModel card = new CardModel();
        card.mID = CardModelManager.createUniqueID(18);
        CardFieldModel name = CardModelManager.createDefaultNormalizedField(0);
        name.mData[1] = "Jane";
        name.mData[3] = "Doe";
        // The slot indices match the read-back assertions below: 0 holds the name, 1 the phone and
        // 2 the email, with given and family name in mData[1] and mData[3].
        card.mNormalizedFields.get(0).add(name);
        card.mNormalizedFields.get(1).add(field(1, "+1 555 0100"));
        card.mNormalizedFields.get(2).add(field(2, "jane@example.com"));
        card.mGroups.add(clients);
        card.mGroups.add(favorites);
        assertTrue(Card.insertCompletedCard(context, card, true, true, false));

        CardModel read = Card.queryCompletedCard(context, card.mID);
        assertEquals("Jane", read.mNormalizedFields.get(0).get(0).mData[1]);
        assertEquals("Doe", read.mNormalizedFields.get(0).get(0).mData[3]);
        assertEquals("+1 555 0100", read.mNormalizedFields.get(1).get(0).mValue);
        assertEquals("jane@example.com", read.mNormalizedFields.get(2).get(0).mValue);
        // Both groups come back, including the FAVORITE-typed one, and that membership is what
        // puts this card first in the favorites query.
        assertEquals(2, read.mGroups.size());
        assertEquals(card.mID, Card.queryFavoritesInOrder(context).get(0).mID);

        // Edits the copy read from storage, so the update starts from what was actually stored.
        read.mNormalizedFields.get(1).get(0).mValue = "+1 555 0199";
        assertTrue(Card.updateCompletedCard(context, read));
        assertEquals("+1 555 0199", Card.queryCompletedCard(context, card.mID).mNormalizedFields.get(1).get(0).mValue);

        assertTrue(Card.deleteCompletedCard(card.mID));
        assertFalse(Card.queryCardExist(card.mID, clients.mGUID));
        assertTrue(Card.queryFavoritesInOrder(context).isEmpty());
        // The ID still yields a model after deletion, so the check is that its phone list is empty
        // rather than that the result is null.
        assertTrue(Card.queryCompletedCard(context, card.mID).mNormalizedFields.get(1).isEmpty());
    }

    @Test
    public void aToggledCategoryCountsTheCardsFiledUnderIt() {
        Context context = RuntimeEnvironment.getApplication();
        DatabaseBase.openDatabase(context);
        CategoryModel clients = new CategoryModel();
        clients.mGUID = CardModelManager.createUniqueID(18);
        clients.mName = "Clients";
        clients.mType = "NORMAL";
        assertTrue(Category.insertCategory(clients));
        assertTrue(ToggledCategory.insertCategory(clients));
        CardModel card = new CardModel();
        card.mID = CardModelManager.createUniqueID(18);
        card.mNormalizedFields.get(2).add(field(2, "jane@example.com"));
        card.mGroups.add(clients);
        assertTrue(Card.insertCompletedCard(context, card, true, true, false));

        // The -1 start makes the assertion fail visibly if clients is missing from the toggled
        // list. The ternary keeps the previous value for every other category.
        long count = -1;
        for (CategoryModel category : ToggledCategory.queryCategories(context)) {
            count = clients.mGUID.equals(category.mGUID) ? category.mContactCount : count;
        }
        assertEquals(1, count);
    }

    @Test
    public void twoCardsUnderHashSortAsEqualInEitherOrder() {
        CardModel first = new CardModel();
        first.mLetter = "#";
        CardModel second = new CardModel();
        second.mLetter = "#";
        EnglishComparator order = new EnglishComparator();
        // Checking both argument orders catches a comparator that returns nonzero for equal "#"
        // letters in only one direction.
        assertEquals(0, order.compare(first, second));
        assertEquals(0, order.compare(second, first));
    }

    @Test
    public void categoriesSharingAFirstLetterSortByTheirLaterLetters() {
        DatabaseBase.openDatabase(RuntimeEnvironment.getApplication());
        ArrayList<CategoryNode> nodes = new ArrayList<>();
        for (String name : new String[] {"Zed", "zebra"}) {
            CategoryNode node = new CategoryNode();
            node.mGUID = CardModelManager.createUniqueID(18);
            node.mName = name;
            nodes.add(node);
        }
        ArrayList<CategoryNode> sorted = Category.sortCategory(nodes, false);
        // A plain case-sensitive compare would put "Zed" first, because 'Z' (90) sorts below 'z'
        // (122). Expecting "zebra" first means the first letters tie regardless of case and 'b' <
        // 'd' decides.
        assertEquals("zebra", sorted.get(0).mName);
        assertEquals("Zed", sorted.get(1).mName);
    }

    @Test
    public void aSyncTimeReadsAsTheSameInstantOnADeviceOutsideUtc() {
        TimeZone deviceZone = TimeZone.getDefault();
        // A zone with a nonzero offset from UTC is needed, since under UTC two parsers that
        // disagree on the zone would still return equal values.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"));
        try {
            String syncTime = DateTimeUtil.getSyncNowDate();
            // Both converters must return the same epoch milliseconds for the same sync string. If
            // one read it as local time and the other as UTC, the results would differ by the
            // Taipei offset.
            assertEquals(DateTimeUtil.convertDateToLong(syncTime), DateTimeUtil.convertSSSDateToLong(syncTime));
        } finally {
            // Restoring in finally keeps later tests in the original zone even when the assertion
            // throws.
            TimeZone.setDefault(deviceZone);
        }
    }
}
