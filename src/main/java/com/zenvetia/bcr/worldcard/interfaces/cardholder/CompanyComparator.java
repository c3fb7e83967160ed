/*
 * Orders cards by display company, ignoring case, and places cards with a null or empty company,
 * and null cards, after those that have a company. While comparing, it rewrites null or empty
 * companies on the models as "", so sorting changes the cards themselves.
 */
package com.zenvetia.bcr.worldcard.interfaces.cardholder;

import com.zenvetia.bcr.worldcard.models.card.CardModel;

import java.util.Comparator;

public class CompanyComparator implements Comparator<CardModel> {

    @Override
    public int compare(CardModel b1, CardModel b2) {
        if (b1 == b2)
            return 0;
        // A null card ties with a card that has no company and sorts after a card that has one.
        if (b1 == null && b2 != null) {
            if(b2.mDisplayCompany == null || b2.mDisplayCompany.length() == 0) {
                return 0;
            }
            return 1;
        }
        if (b2 == null && b1 != null) {
            if(b1.mDisplayCompany == null || b1.mDisplayCompany.length() == 0) {
                return 0;
            }
            return -1;
        }

        // Two empty companies tie, and an empty one sorts after any non-empty one; for example, ""
        // against "abc" gives 1.
        if (b1 != null && (b1.mDisplayCompany == null || b1.mDisplayCompany.length() == 0)) {
            b1.mDisplayCompany = "";
            if (b2 != null && (b2.mDisplayCompany == null || b2.mDisplayCompany.length() == 0)) {
                b2.mDisplayCompany = "";
                return 0;
            }

            return 1;
        }

        if (b2 != null && (b2.mDisplayCompany == null || b2.mDisplayCompany.length() == 0)) {
            b2.mDisplayCompany = "";
            return -1;
        }

        return b1.mDisplayCompany.compareToIgnoreCase(b2.mDisplayCompany);

    }

}
