/*
 * Backs an ExpandableListView in which each group is an account (its name and type) and each child
 * is one of that account's categories. Three parallel lists are indexed by group position, so they
 * must have the same length and order. Each row is freshly inflated from the same item layout and
 * sized by multiplying fixed heights by the density factor passed in. Child rows reuse the name
 * TextView for the category and hide the type TextView.
 */
package com.zenvetia.bcr.worldcard.interfaces.setting;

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
	
	/**
	 * Row heights are in density-independent units and multiplied by mDPI. For example, with mDPI
	 * 1.5 a group row is 105 px and a child row is (int) 67.5 = 67 px.
	 */
	private static int LIST_CHILD_ITEM_HEIGHT = 45;
	private static int LIST_ITEM_HEIGHT = 70;
	/**
	 * These sizes go to TextView.setTextSize(float), which reads them as scaled pixels.
	 */
	private static int NAME_TEXT_SIZE = 20;
	private static int TYPE_TEXT_SIZE = 14;
	private static int CATEGORY_TEXT_SIZE = 16;
	
	private float mDPI;
	private Activity mActivity;
	
	/**
	 * Group names. Their count is the group count, and mAccount_type and mAccount_category are
	 * indexed by the same position.
	 */
	private ArrayList<String> mAccount_name;
	private ArrayList<String> mAccount_type;
	/**
	 * Per-account category lists. An inner list's size is that group's child count.
	 */
	private ArrayList<ArrayList<String>> mAccount_category;
	
	public InfoDetailsAdapter(Activity activity, ArrayList<String> account_name, ArrayList<String> account_type, ArrayList<ArrayList<String>> account_category, float dpi) {
		mActivity = activity;
		mAccount_name = account_name;
		mAccount_type = account_type;
		mAccount_category = account_category;
		mDPI = dpi;
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mAccount_category.get(groupPosition).get(childPosition);
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mAccount_category.get(groupPosition).size();
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// convertView is ignored, so a new layout is inflated for every child row shown.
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
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// Type is looked up by the same group position as the name.
		return getParentView(mAccount_name.get(groupPosition), mAccount_type.get(groupPosition));
	}
	
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are just positions. hasStableIds returns false to match this.
		return childPosition;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	public LinearLayout getParentView(String name, String type) {
        // Inflated with no parent, so the layout params are set explicitly below to give the row
        // its height in the list.
        LinearLayout layout = (LinearLayout) mActivity.getLayoutInflater().inflate(R.layout.account_expand_item, null);

        if (layout != null) {
	        // Parent Layout height
	        layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (LIST_ITEM_HEIGHT * mDPI)));
	
	        // Account Name
	        TextView nameTextView = (TextView) layout.findViewById(R.id.account_name);
	        if (nameTextView != null) {
		        nameTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		        nameTextView.setTextSize(NAME_TEXT_SIZE);
		        nameTextView.setText(name);
	            nameTextView.setTypeface(null, Typeface.BOLD);
		        nameTextView.setTextColor(Color.BLACK);
	        }
	
	        // Account Type
	        TextView typeTextView = (TextView) layout.findViewById(R.id.account_type);
	        if (typeTextView != null) {
                typeTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		        typeTextView.setTextSize(TYPE_TEXT_SIZE);
		        typeTextView.setText(type);
		        typeTextView.setTextColor(Color.BLACK);
	        }
        }
        return layout;
    }

    public LinearLayout getGenericView(String category) {
        LinearLayout layout = (LinearLayout) mActivity.getLayoutInflater().inflate(R.layout.account_expand_item, null);

        if (layout != null) {
	        // Child Layout height
	        layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (LIST_CHILD_ITEM_HEIGHT * mDPI)));
	
	        // Account Category
	        TextView categoryTextView = (TextView) layout.findViewById(R.id.account_name);
	        if (categoryTextView != null) {
		        categoryTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		        categoryTextView.setTextSize(CATEGORY_TEXT_SIZE);
		        categoryTextView.setText(category);
		        categoryTextView.setTextColor(Color.BLACK);
	        }

            TextView typeTextView = (TextView) layout.findViewById(R.id.account_type);
            if (typeTextView != null) {
                // GONE removes the type view from layout entirely, so the category text keeps the
                // row to itself.
                typeTextView.setVisibility(View.GONE);
            }
        }
        return layout;
    }
}
