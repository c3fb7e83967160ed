package com.zenvetia.cardviewer;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zenvetia.bcr.worldcard.utilities.BitmapUtil;

import java.util.ArrayList;

/**
 * One page a card in the picture viewer, showing the side its CardCount says.
 */
public class PagesViewItemAdapter extends FragmentStatePagerAdapter {
    private final ArrayList<CardCount> mCardCount;

    public PagesViewItemAdapter(FragmentManager fm, ArrayList<CardCount> cardCount) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mCardCount = cardCount == null ? new ArrayList<CardCount>() : cardCount;
    }

    @Override
    public int getCount() {
        return mCardCount.size();
    }

    @Override
    public Fragment getItem(int position) {
        return PageFragment.newInstance(mCardCount.get(position).getShownPath());
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Shows one picture file, scaled to fit.
     */
    public static class PageFragment extends Fragment {
        private static final String ARG_PATH = "path";
        private static final int MAX_SIDE = 2048;

        public static PageFragment newInstance(String path) {
            PageFragment fragment = new PageFragment();
            Bundle args = new Bundle();
            args.putString(ARG_PATH, path);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ImageView imageView = new ImageView(inflater.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            String path = getArguments() != null ? getArguments().getString(ARG_PATH) : null;
            if (path != null) {
                Bitmap bitmap = BitmapUtil.loadBitmapAndSizeLimitBySampling(path, MAX_SIDE, MAX_SIDE);
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
            return imageView;
        }
    }
}
