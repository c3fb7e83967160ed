/*
 * Supplies one CardViewerFragment per card in a caller-owned list, passing each card's mID, the
 * list type and its position. getCount reads the list size every time, and the most recently built
 * page is kept in a public field for the host fragment to use.
 */
package com.zenvetia.bcr.worldcard.interfaces.cardviewerpager;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zenvetia.bcr.worldcard.interfaces.cardviewerpager.cardviewer.CardViewerFragment;
import com.zenvetia.bcr.worldcard.models.card.CardModel;

import java.util.LinkedList;

public class CardViewerPagerAdapter extends FragmentStatePagerAdapter {
    private LinkedList<CardModel> mSimpleCardList = new LinkedList<>();
    private int mType = 0;
    /**
     * Set by each getItem call. It may not be the page on screen, because the pager can also build
     * neighbouring pages.
     */
    public CardViewerFragment mCurrentCardViewerFragment;

    public CardViewerPagerAdapter(FragmentManager fragmentManager, int type, LinkedList<CardModel> cardList) {
        super(fragmentManager);
        mType = type;
        // The list is kept by reference, so changes the caller makes to it later are seen here.
        mSimpleCardList = cardList;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }

    @Override
    public Fragment getItem(int position) {
        // position indexes the list directly; LinkedList.get walks the nodes, and a position past
        // the end throws.
        mCurrentCardViewerFragment =  CardViewerFragment.newInstance(mSimpleCardList.get(position).mID, mType , position);
        return mCurrentCardViewerFragment;
    }

    @Override
    public int getCount() {
        return mSimpleCardList.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Causes adapter to reload all Fragments when
        // notifyDataSetChanged is called
        return POSITION_NONE;
    }

}
