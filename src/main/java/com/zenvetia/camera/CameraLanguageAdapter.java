/*
 * List adapter for the camera's language picker. Each row is a standard one-line text view showing
 * the string resource at that position. A null list is replaced by an empty one, so the count is 0
 * instead of throwing.
 */
package com.zenvetia.camera;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the camera's recognition-language list: one language name (a string resource id) a row.
 */
public class CameraLanguageAdapter extends BaseAdapter {
    private final Context mContext;
    private final ArrayList<Integer> mLanguage;

    public CameraLanguageAdapter(Context context, ArrayList<Integer> language) {
        mContext = context;
        mLanguage = language == null ? new ArrayList<Integer>() : language;
    }

    @Override
    public int getCount() {
        return mLanguage.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed string resource id, not the text.
        return mLanguage.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when the list passes one, so inflation only happens for new
        // rows.
        TextView textView = (TextView) convertView;
        if (textView == null) {
            textView = (TextView) LayoutInflater.from(mContext)
                    .inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        textView.setText(mContext.getString(mLanguage.get(position)));
        return textView;
    }
}
