/*
 * Binds one page of notice records to list rows, showing the sender, the notice type and the local
 * time for each. Each row reuses a recycled view when one is available, or inflates a new one, and
 * caches its child views in a ViewTag. The row is then filled from the notice at that position.
 * The page result given to the constructor is the only data source for the count, the items and
 * the rows. Its data list must therefore be non-null before the list first asks the adapter for
 * anything.
 */
package com.zenvetia.bcr.worldcard.interfaces.notification.main;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvetia.bcr.worldcard.interfaces.notification.viewer.NotificationViewerActivity;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.retrofit.models.NoticeDto;
import com.zenvetia.retrofit.results.PageResponseNoticeDtoResult;

import java.text.ParseException;
import java.util.TimeZone;

/**
 * Notification item adapter in the notification list main activity.
 * It has sender, type and time shown in each item for the specific layout.
 *
 */
public class NotificationMainAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Stored as a reference, not a copy; changes to its data list appear only after the list
     * redraws.
     */
    private PageResponseNoticeDtoResult mPageResponseNoticeDtoResult;
    private LayoutInflater mInflater;
    /**
     * Overwritten on every getView call, so it holds the row currently being bound and means
     * nothing outside that call.
     */
    private ViewTag mViewTag;


    /**
     * NotificationMainAdapter constructor.
     */
    public NotificationMainAdapter(Context context, PageResponseNoticeDtoResult pageResponseNoticeDtoResult){
        mContext = context;
        mPageResponseNoticeDtoResult = pageResponseNoticeDtoResult;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mPageResponseNoticeDtoResult.data.size();
    }

    @Override
    public Object getItem(int position) {
        return mPageResponseNoticeDtoResult.data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever items are inserted or removed.
        return (long) position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null convertView means no recycled row exists; otherwise the ViewTag cached on the row
        // spares repeated findViewById lookups.
        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.notice_content_all_adapter_layout, null);
            mViewTag = new ViewTag((TextView) convertView.findViewById(R.id.textview_name), (TextView) convertView.findViewById(R.id.textview_type), (TextView) convertView.findViewById(R.id.textview_time), (ImageView) convertView.findViewById(R.id.imageview_arrow));
            convertView.setTag(mViewTag);
        } else {
            mViewTag = (ViewTag)convertView.getTag();
        }
        // Keeps the arrow from consuming touches, so a tap on it still reaches the row's item
        // click.
        mViewTag.mImageView.setClickable(false);
        NoticeDto noticeDto = mPageResponseNoticeDtoResult.data.get(position);
        String name = getSenderName(noticeDto.senderName);
        String type = NotificationViewerActivity.getTypeString(mContext, noticeDto.notifyType);
        String time = noticeDto.notifyTime;
        // Stays empty if parsing fails, so a malformed timestamp shows a blank time instead of
        // breaking the row.
        String timeStr = "";
        try {
            // Input must carry milliseconds and be in UTC; the output drops milliseconds and
            // shifts to the device zone, so 08:00:00.000 UTC shows as 16:00:00 on a UTC+8 device.
            timeStr = DateTimeUtil.changeDateFormat(time, "yyyy-MM-dd HH:mm:ss.SSS", TimeZone.getTimeZone("UTC"), "yyyy-MM-dd HH:mm:ss", TimeZone.getDefault());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        mViewTag.mNameText.setText(name);
        mViewTag.mTypeText.setText(type);
        mViewTag.mTimeText.setText(timeStr);
        //Bold the notification title(NotificationType) if it has not been read
        //If is been read, set the notification title(NotificationType) show in default type face.
        if (!mPageResponseNoticeDtoResult.data.get(position).viewed) {
            mViewTag.mTypeText.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            mViewTag.mTypeText.setTypeface(Typeface.DEFAULT);
        }
        // Reset on every bind for the same recycling reason, so these labels never inherit a stray
        // style.
        mViewTag.mNameText.setTypeface(Typeface.DEFAULT);
        mViewTag.mTimeText.setTypeface(Typeface.DEFAULT);
        return convertView;
    }

    /**Return sender name.
     */
    private String getSenderName(String senderName) {
        // Only the exact value "SYSTEM" maps to a localized label; a null senderName throws
        // NullPointerException from the string switch.
        String name = "";
        switch (senderName) {
            case "SYSTEM":
                name = mContext.getResources().getString(R.string.Com_notification_sender_name_system);
                break;
            default:
                break;
        }
        // Falls back to the raw sender name whenever no mapping applied.
        if (name.equals("")) {
            name = senderName;
        }
        return name;
    }

    /**
     * Holds one row's child views and is attached to the row with setTag, so a recycled row can be
     * refilled without new lookups.
     */
    class ViewTag{
        TextView mNameText;
        TextView mTypeText;
        TextView mTimeText;
        ImageView mImageView;
        public ViewTag(TextView nameText, TextView typeText, TextView timeText, ImageView imageView){
            mNameText = nameText;
            mTypeText = typeText;
            mTimeText = timeText;
            mImageView = imageView;
        }
    }
}
