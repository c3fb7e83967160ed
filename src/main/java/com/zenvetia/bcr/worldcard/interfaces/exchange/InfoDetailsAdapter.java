/*
 * Feeds an expandable list with accounts: each group row shows a bold name with a type line
 * beneath it, and each child row shows one category string for that group. Three caller-supplied
 * lists are read in parallel by group index, so the name list sets the group count and the type
 * and category lists must hold an entry at every such index. Group and child rows both inflate the
 * same item layout, and child rows hide its second text view. Row heights are fixed sizes
 * multiplied by the scale factor given to the constructor.
 */
package com.zenvetia.bcr.worldcard.interfaces.exchange;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvetia.bcr.worldcard.team.R;

import java.util.ArrayList;

public class InfoDetailsAdapter extends BaseExpandableListAdapter {

    private ArrayList<String> mAccount_name;
    private ArrayList<String> mAccount_type;
    /**
     * One inner list of child strings per group index; the size of the inner list is that group's
     * child count.
     */
    private ArrayList<ArrayList<String>> mAccount_category;
    private Activity mActivity;
    /**
     * Multiplier for the height constants; with 2.0, a group row is 70 * 2.0 = 140 pixels and a
     * child row 45 * 2.0 = 90.
     */
    private float mDPI;
    private static int LIST_ITEM_HEIGHT = 70;
    private static int LIST_CHILD_ITEM_HEIGHT = 45;
    private static int NAME_TEXT_SIZE = 20;
    private static int TYPE_TEXT_SIZE = 14;
    private static int CATEGORY_TEXT_SIZE = 16;

    public InfoDetailsAdapter(Activity activity, ArrayList<String> aName,
                              ArrayList<String> aType, ArrayList<ArrayList<String>> aCategory,
                              float dpi) {
        mActivity = activity;
        mAccount_name = aName;
        mAccount_type = aType;
        mAccount_category = aCategory;
        mDPI = dpi;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mAccount_category.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Position serves as the id, and hasStableIds below returns false to match.
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // With no category lists at all, every group reports zero children instead of indexing
        // into the empty outer list.
        if (mAccount_category.size() == 0)
            return mAccount_category.size();
        else
            return mAccount_category.get(groupPosition).size();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        // convertView is not reused; each call inflates a fresh row.
        return getGenericView(mAccount_category.get(groupPosition).get(childPosition));
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mAccount_name.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mAccount_name.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        return getParentView(mAccount_name.get(groupPosition),
                mAccount_type.get(groupPosition));
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Builds a group row: a is the bold name and b the type line below it.
     */
    public LinearLayout getParentView(String a, String b) {
        // Inflating with a null parent leaves the layout root's params unapplied, which is why
        // explicit list layout params are set just after.
        LinearLayout layout = (LinearLayout) mActivity.getLayoutInflater().inflate(R.layout.phone_account_expand_item, null);

        if (layout != null) {
            // Height is in pixels: LIST_ITEM_HEIGHT times the stored scale, truncated to int.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, (int) (LIST_ITEM_HEIGHT * mDPI));

            layout.setLayoutParams(params);

            TextView textView = (TextView) layout.findViewById(R.id.account_name);

            if (textView != null) {
                textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                // setTextSize with a bare number uses scaled-pixel units.
                textView.setTextSize(NAME_TEXT_SIZE);
                textView.setText(a);
                textView.setTypeface(null, Typeface.BOLD);
                textView.setTextColor(Color.BLACK);
            }

            textView = (TextView) layout.findViewById(R.id.account_type);
            if (textView != null) {
                textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                textView.setTextSize(TYPE_TEXT_SIZE);
                textView.setText(b);
                textView.setTextColor(Color.BLACK);
            }
        }
        return layout;
    }

    /**
     * Builds a child row from the same layout as a group row, with a shown only in the first text
     * view.
     */
    public LinearLayout getGenericView(String a) {
        LinearLayout layout = (LinearLayout) mActivity.getLayoutInflater().inflate(R.layout.phone_account_expand_item, null);

        if (layout != null) {
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, (int) (LIST_CHILD_ITEM_HEIGHT * mDPI));

            layout.setLayoutParams(params);

            TextView textView = (TextView) layout.findViewById(R.id.account_name);

            if (textView != null) {
                textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                textView.setTextSize(CATEGORY_TEXT_SIZE);
                textView.setText(a);
                textView.setTextColor(Color.BLACK);
            }

            textView = (TextView) layout.findViewById(R.id.account_type);
            if (textView != null) {
                // GONE rather than INVISIBLE, so the unused type line takes no space in the
                // shorter child row.
                textView.setVisibility(View.GONE);
            }
        }
        return layout;
    }
}
