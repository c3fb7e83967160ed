/*
 * Pager adapter with two fixed pages: the card holder at position 0 and favorites at position 1.
 * getItem builds a new fragment on each call and stores it in a public field, so other code can
 * reach the latest page instance. The tab icons use the same position order.
 */
package com.zenvetia.bcr.worldcard.interfaces.main;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zenvetia.bcr.worldcard.interfaces.cardholder.CardHolderFragment;
import com.zenvetia.bcr.worldcard.interfaces.favorites.FavoritesFragment;
import com.zenvetia.bcr.worldcard.team.R;

public class MainFragmentPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Index 0 is the contacts icon and index 1 the favorites icon, matching the page positions.
     */
    public static int[] mTabIconIDs = {R.drawable.selector_slidingtab_contacts, R.drawable.selector_slidingtab_favorites};

    public CardHolderFragment mCardHolderFragment;
    public FavoritesFragment mFavoritesFragment;

    public MainFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Each call replaces the stored field with a fresh instance. Positions other than 0 and 1
     * return null, which getCount keeps from being requested.
     */
    @Override
    public Fragment getItem(int position) {
        Log.d("$$$$$", "getItem position = " + position);
        switch (position){
            case 0:
                mCardHolderFragment= CardHolderFragment.newInstance();
                return mCardHolderFragment;
            case 1:
                mFavoritesFragment = FavoritesFragment.newInstance();
                return mFavoritesFragment;
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return 2;
    }
    /**
     * position must be 0 or 1; any other value throws ArrayIndexOutOfBoundsException.
     */
    public int getTabIconID(int position) {
        return mTabIconIDs[position];
    }

    // Makes every page be recreated on notifyDataSetChanged()
    @Override
    public int getItemPosition(Object object) {
        // Because pages are rebuilt, getItem runs again and the two public fragment fields are
        // reassigned.
        return POSITION_NONE;
    }
}
