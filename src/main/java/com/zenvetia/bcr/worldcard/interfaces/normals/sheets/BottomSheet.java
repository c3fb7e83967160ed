/*
 * Builds a full-width popup grid of icon-and-title items that reports taps to the caller's
 * item-click listener. The constructor inflates the sheet layout and fills its grid through
 * getAdapter from two parallel resource-id arrays. It creates the popup only when both arrays are
 * non-null, equal in length and an inflater is given. Otherwise mPopupWindow stays null, so show
 * does nothing, isShowing returns false and dismiss is a no-op. show places the popup's top edge
 * from the anchor's on-screen position according to the mode constant.
 */
package com.zenvetia.bcr.worldcard.interfaces.normals.sheets;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;

import com.zenvetia.bcr.worldcard.team.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 下方工具列
 *
 */
public class BottomSheet
{
    private LayoutInflater mLayoutInflater = null;
    private PopupWindow mPopupWindow = null;
    private PopupWindow mMask = null;

    /**
     * Drawable resource ids, one per grid cell; index i pairs with mItemTitles[i].
     */
    private int[] mItemImages = null;
    /**
     * String resource ids resolved to text in getAdapter; if their count differs from mItemImages,
     * neither the grid adapter nor the popup is built.
     */
    private int[] mItemTitles = null;

    private OnItemClickListener mListener = null;

    /**
     * Modes for show: COVER_VIEW puts the sheet's top just below the anchor, APPEND_VIEW at the
     * anchor's own top, and any other value at the top of the screen.
     */
    public static final int COVER_VIEW = 0;
    public static final int APPEND_VIEW = 1;

    public BottomSheet(Context context, LayoutInflater inflater, int[] itemImages, int[] itemTitles, OnItemClickListener listener)
    {
        mLayoutInflater = inflater;
        mListener = listener;

        mItemImages = itemImages;
        mItemTitles = itemTitles;

        // An inflater and matching array lengths are required; failing either leaves every
        // PopupWindow field null.
        if (itemImages != null && itemTitles != null && itemImages.length == itemTitles.length && mLayoutInflater != null)
        {
            View view = mLayoutInflater.inflate(R.layout.popupwindow_bottomsheet, null);

            if (view != null)
            {
                GridView gridView = (GridView)view.findViewById(R.id.gridView_Items);

                if (gridView != null)
                {
                    // getAdapter reads mItemImages and mItemTitles, so they must be assigned
                    // before this call.
                    gridView.setAdapter(getAdapter(context));

                    if (mListener != null)
                    {
                        gridView.setOnItemClickListener(mListener);
                    }
                }

                // The mask shares the sheet's content view. Here it is created but never shown.
                mMask = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                mMask.setFocusable(false);
                mMask.setBackgroundDrawable(new ColorDrawable(0xAAAAAAAA));

                // Full screen width with height wrapping the grid. Focusable plus
                // outside-touchable, together with a background drawable (here color 0, fully
                // transparent), lets a touch outside or the back key dismiss it.
                mPopupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                mPopupWindow.setFocusable(true);
                mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
                mPopupWindow.setOutsideTouchable(true);
                mPopupWindow.setAnimationStyle(R.style.animation_BottomSheet);
            }
        }
    }

    /**
     * Builds one map per item, "image" holding the drawable id and "name" the resolved title,
     * which SimpleAdapter binds to imageView and textView; images {a, b} with titles {t1, t2} give
     * two cells. Returns null when an array is null or the lengths differ.
     */
    private ListAdapter getAdapter(Context context)
    {
        ListAdapter adapter = null;

        if (mItemImages != null && mItemTitles != null && mItemImages.length == mItemTitles.length)
        {
            List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

            for (int index = 0; index < mItemImages.length; index ++)
            {
                Map<String, Object> item = new HashMap<String, Object>();
                item.put("image", mItemImages[index]);
                // getString throws Resources.NotFoundException if a title id is not a string
                // resource.
                item.put("name", context.getResources().getString(mItemTitles[index]));

                items.add(item);
            }

            adapter = new SimpleAdapter(context,
                                        items,
                                        R.layout.item_topsheet,
                                        new String[] {"image", "name"},
                                        new int[] {R.id.imageView, R.id.textView});
        }

        return adapter;
    }

    public void show(View anchor, int mode)
    {
        if (anchor != null && mPopupWindow != null)
        {
            int[] location = new int[2];
            // location[1] is the anchor's screen y; x is not needed because the sheet always spans
            // the full width at x 0.
            anchor.getLocationOnScreen(location);

            if (mode == COVER_VIEW)
            {
                // Example: an anchor at y 200 with height 48 puts the sheet's top at 248, just
                // under the anchor.
                mPopupWindow.showAtLocation(anchor, Gravity.TOP
                                            , 0
                                            , location[1] + anchor.getHeight());
            }

            else if (mode == APPEND_VIEW)
            {
                mPopupWindow.showAtLocation(anchor, Gravity.TOP
                                            , 0
                                            , location[1]);
            }

            else
            {
                mPopupWindow.showAtLocation(anchor, Gravity.TOP
                                            , 0
                                            , 0);
            }
        }
    }

    public boolean isShowing()
    {
        return (mPopupWindow != null && mPopupWindow.isShowing());
    }

    /**
     * Any exception thrown while dismissing is printed and swallowed, so callers never see it.
     */
    public void dismiss()
    {
        try
        {
            if (mPopupWindow != null)
            {
                mPopupWindow.dismiss();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
