/*
 * Shows a popup grid of icon-only items, 280 dp wide, with its top-left corner at an anchor view's
 * screen position, and forwards taps to the supplied listener. The constructor inflates the layout
 * and fills the grid through getAdapter. It builds the windows only when the inflater and the
 * inflated view are non-null. show, isShowing and dismiss all check mPopupWindow for null before
 * using it.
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

import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.team.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 右下方小按鈕工具列
 *
 */
public class PopupSheet
{
    /**
     * Public, so callers can reach the window directly; stays null when no inflater was passed.
     */
    public PopupWindow mPopupWindow = null;
    private PopupWindow mMask = null;



    public PopupSheet(Context context, LayoutInflater inflater, int[] itemImages, OnItemClickListener listener)
    {

        if (inflater != null)
        {
            View view = inflater.inflate(R.layout.popupwindow_popupsheet, null);
            if (view != null)
            {
                GridView gridView = (GridView)view.findViewById(R.id.gridView_Items);

                if (gridView != null)
                {
                    gridView.setAdapter(getAdapter(context, itemImages));

                    if (listener != null)
                    {
                        gridView.setOnItemClickListener(listener);
                    }
                }

                // Translucent full-screen window on the same content view; nothing here shows it,
                // and show only takes its content view as the parent argument.
                mMask = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                mMask.setFocusable(false);
                mMask.setBackgroundDrawable(new ColorDrawable(0xAAAAAAAA));

                // The width is ImageManager.convertDpToPixel(280, context) cast to int, which
                // drops any fraction; the height wraps the grid.
                mPopupWindow = new PopupWindow(view, (int)ImageManager.convertDpToPixel(280, context), LayoutParams.WRAP_CONTENT);
                mPopupWindow.setFocusable(true);
                mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
                // Focusable and outside-touchable with a transparent background drawable, so
                // touching outside or pressing back dismisses the popup.
                mPopupWindow.setOutsideTouchable(true);
            }
        }
    }

    /**
     * Builds one map per image id under the key "image", bound to imageView by SimpleAdapter. A
     * null array returns a null adapter and leaves the grid empty; an empty array gives an adapter
     * with zero cells.
     */
    private ListAdapter getAdapter(Context context, int[] itemImages)
    {
        ListAdapter adapter = null;

        if (itemImages != null)
        {
            List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

            for (int itemImage : itemImages)
            {
                Map<String, Object> item = new HashMap<String, Object>();
                item.put("image", itemImage);

                items.add(item);
            }

            adapter = new SimpleAdapter(context,
                                        items,
                                        R.layout.item_popupsheet,
                                        new String[] {"image"},
                                        new int[] {R.id.imageView});
        }

        return adapter;
    }

    public void show(View anchor)
    {
        if (anchor != null && mPopupWindow != null)
        {
            int[] location = new int[2];
            anchor.getLocationOnScreen(location);

            // START|TOP with the anchor's x and y puts the popup's top-left exactly on the
            // anchor's top-left; an anchor at (600, 1500) gives a popup at (600, 1500). The parent
            // passed is the mask's content view, which is the same inflated view this popup
            // displays.
            mPopupWindow.showAtLocation(mMask.getContentView(), Gravity.START | Gravity.TOP
            								, location[0]
                                            , location[1]);
        }
    }

    public boolean isShowing()
    {
        return (mPopupWindow != null && mPopupWindow.isShowing());
    }

    public void dismiss()
    {
        // Exceptions from dismiss are printed and swallowed, so callers never see them.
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
