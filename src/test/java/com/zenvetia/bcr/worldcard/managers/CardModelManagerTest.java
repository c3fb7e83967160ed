/*
 * Checks filterEmptyOrDuplicateFields on a card's normalized field lists. In list 1, two entries
 * share both subtype and value, a third has the same value under another subtype, and a fourth is
 * empty. List 0 gets one default field with nothing filled in. After filtering, one copy of the
 * duplicate and the other-subtype entry remain in their original order, and both empty fields are
 * gone.
 */
package com.zenvetia.bcr.worldcard.managers;

import static org.junit.Assert.assertEquals;

import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CardModelManagerTest {

    /**
     * Builds a list-1 field through the app's own factory so that its other members keep their
     * defaults, then sets only the subtype and value.
     */
    private static CardFieldModel phone(int subtype, String value) {
        CardFieldModel f = CardModelManager.createDefaultNormalizedField(1);
        f.mSubtype = subtype;
        f.mValue = value;
        return f;
    }

    @Test
    public void emptyAndDuplicateFieldsAreDroppedButOtherSubtypesStay() {
        CardModel card = new CardModel();
        ArrayList<CardFieldModel> phones = card.mNormalizedFields.get(1);
        phones.add(phone(601, "02 2345 6789"));
        phones.add(phone(601, "02 2345 6789"));
        phones.add(phone(602, "02 2345 6789"));
        phones.add(phone(603, ""));
        CardFieldModel emptyName = CardModelManager.createDefaultNormalizedField(0);
        card.mNormalizedFields.get(0).add(emptyName);

        CardModelManager.filterEmptyOrDuplicateFields(card.mNormalizedFields);

        assertEquals(2, phones.size());
        assertEquals(601, phones.get(0).mSubtype);
        assertEquals(602, phones.get(1).mSubtype);
        assertEquals(0, card.mNormalizedFields.get(0).size());
    }
}
