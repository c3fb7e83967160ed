package com.zenvetia.cardviewer;

import java.io.Serializable;

/**
 * One card in the picture viewer: its virtual (placeholder) picture, front and back picture
 * paths, and which side is shown (0 none, 1 front, 2 back).
 */
public class CardCount implements Serializable {
    private static final long serialVersionUID = 1L;

    public String mVirtualCard;
    public String mPositiveCard;
    public String mNegativeCard;
    public int mWhichShow;

    public CardCount(String aVirtualCard, String aPositiveCard, String aNegativeCard, int aWhichShow) {
        mVirtualCard = aVirtualCard;
        mPositiveCard = aPositiveCard;
        mNegativeCard = aNegativeCard;
        mWhichShow = aWhichShow;
    }

    /**
     * The path of the side shown; the virtual picture when none is.
     */
    public String getShownPath() {
        switch (mWhichShow) {
            case 1:
                return mPositiveCard;
            case 2:
                return mNegativeCard;
            default:
                return mVirtualCard;
        }
    }
}
