package com.zenvetia.cardviewer;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What a caller hands to CardViewerMain in the extra "CARDVIEWER": the cards to show.
 */
public class CardViewerPref implements Serializable {
    private static final long serialVersionUID = 1L;

    public ArrayList<CardCount> mPath;

    public CardViewerPref(ArrayList<CardCount> aPath) {
        mPath = aPath;
    }
}
