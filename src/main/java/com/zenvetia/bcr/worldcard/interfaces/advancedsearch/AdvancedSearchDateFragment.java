/*
 * Lets the user choose whether a search filters by creation date or modification date, pick an
 * optional start day and end day, and send the choice back to the hosting activity as its result.
 * onCreateView reads any earlier choice from the activity's launching intent, links the two check
 * boxes so exactly one is on, and opens a date picker dialog when either date row is tapped. Both
 * dates are kept as yyyy-MM-dd strings, and each one bounds the range of the other's picker. A
 * shared busy flag, reset by a short background delay task, ignores taps that arrive soon after a
 * dialog opens. Done returns the dates only if at least one is set.
 */
package com.zenvetia.bcr.worldcard.interfaces.advancedsearch;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;

import java.text.ParseException;
import java.util.Calendar;
import java.util.TimeZone;

public class AdvancedSearchDateFragment extends Fragment {

    /**
     * These are static, so the last attached activity and the last inflated view are shared by
     * every instance of this fragment; the click handlers reach both through these fields.
     */
    private static Activity mActivity = null;
    private static View mRootView = null;
    /**
     * Delay in milliseconds that WaitTask sleeps before the date rows accept taps again.
     */
    private static final int MAX_BUTTON_SLEEP = 200;

    /**
     * Exactly one of these two flags is true after onCreateView and after each check box click;
     * together they decide the date type sent back on Done.
     */
    private boolean mIsCreateDate = true;
    private boolean mIsModifyDate = false;

    /**
     * Calendar in the default time zone. The OK handlers of both dialogs also reuse it,
     * overwriting its year, month and day.
     */
    private Calendar mCalendar = null;
    /**
     * Today's date, captured once in onCreateView. mMonth is 1-based, so the pickers subtract one
     * again.
     */
    private int mYear;
    private int mMonth;
    private int mDayOfMonth;

    /**
     * Selected dates as yyyy-MM-dd strings, where empty means not set. Null intent extras are
     * replaced with empty strings, so these fields are not null after onCreateView.
     */
    private String mStartDateTime = "";
    private String mEndDateTime = "";

    /**
     * False while a date row tap is being handled. WaitTask sets it back to true, so a second tap
     * within about 200 ms is ignored.
     */
    private boolean mIsButtonProcessFinish = true;

    public static synchronized AdvancedSearchDateFragment newInstance() {
        AdvancedSearchDateFragment fragment = new AdvancedSearchDateFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final Intent intent = getActivity().getIntent();
        if (intent != null) {
            // The start and end extras are read only when the date type extra is present.
            // Otherwise the defaults stay: create date and two empty strings.
            if (intent.hasExtra("INTENT_DATE_TYPE")) {
                final int dateType = intent.getIntExtra("INTENT_DATE_TYPE", 18);
                // 18 selects create date, and any other value, such as 19, selects modify date.
                if (dateType == 18) {
                    mIsCreateDate = true;
                    mIsModifyDate = false;
                } else {
                    mIsCreateDate = false;
                    mIsModifyDate = true;
                }
                mStartDateTime = intent.getStringExtra("INTENT_DATE_START");
                mEndDateTime = intent.getStringExtra("INTENT_DATE_END");
                // Replacing null with an empty string lets the later length() checks run without a
                // null test.
                if (mStartDateTime == null) {
                    mStartDateTime = "";
                }
                if (mEndDateTime == null) {
                    mEndDateTime = "";
                }
            }
        }

        mCalendar = Calendar.getInstance();
        mCalendar.setTimeZone(TimeZone.getDefault());
        mYear = mCalendar.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, so March gives 2 and mMonth becomes 3.
        mMonth = mCalendar.get(Calendar.MONTH) + 1;
        mDayOfMonth = mCalendar.get(Calendar.DAY_OF_MONTH);

        mRootView = inflater.inflate(R.layout.fragment_search_date, container, false);

        final FrameLayout frameLayoutBackButton = (FrameLayout) mRootView.findViewById(R.id.frameLayout_BackButton);

        frameLayoutBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Back discards any changes and returns a cancelled result with no data.
                mActivity.setResult(Activity.RESULT_CANCELED);
                mActivity.finish();
            }
        });

        final FrameLayout frameLayoutDoneButton = (FrameLayout) mRootView.findViewById(R.id.frameLayout_DoneButton);
        frameLayoutDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With at least one date set, the result carries the date type (18 or 19), a value
                // type of 7 and both strings, one of which may be empty. With neither date set,
                // the result is RESULT_OK with no intent, so the caller gets no date condition.
                if ((mStartDateTime.length() > 0) || (mEndDateTime.length() > 0)) {

                    Intent intent = new Intent();
                    intent.setPackage(mActivity.getPackageName());
                    if (mIsCreateDate) {
                        intent.putExtra("INTENT_DATE_TYPE", 18);
                    } else {
                        intent.putExtra("INTENT_DATE_TYPE", 19);
                    }
                    intent.putExtra("INTENT_DATE_VALUE_TYPE", 7);
                    intent.putExtra("INTENT_DATE_START", mStartDateTime);
                    intent.putExtra("INTENT_DATE_END", mEndDateTime);
                    mActivity.setResult(Activity.RESULT_OK, intent);
                    mActivity.finish();

                } else {
                    mActivity.setResult(Activity.RESULT_OK);
                    mActivity.finish();
                }
            }
        });

        final CheckBox checkboxCreate = (CheckBox) mRootView.findViewById(R.id.linearLayout_date_type_create);
        checkboxCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CheckBox checkboxCreate = (CheckBox) v;
                // Any click on create sets modify to the opposite. Unchecking create therefore
                // selects modify, so the pair behaves like radio buttons that can never both be
                // off.
                mIsCreateDate = checkboxCreate.isChecked();
                mIsModifyDate = !mIsCreateDate;
                final CheckBox checkboxModify = (CheckBox) mRootView.findViewById(R.id.linearLayout_date_type_modify);
                if (checkboxModify != null) {
                    checkboxModify.setChecked(mIsModifyDate);
                }
            }
        });

        // Shows the state read from the intent, or the create default.
        checkboxCreate.setChecked(mIsCreateDate);

        final CheckBox checkboxModify = (CheckBox) mRootView.findViewById(R.id.linearLayout_date_type_modify);
        checkboxModify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CheckBox checkboxModify = (CheckBox) v;
                mIsModifyDate = checkboxModify.isChecked();
                mIsCreateDate = !mIsModifyDate;
                final CheckBox checkboxCreate = (CheckBox) mRootView.findViewById(R.id.linearLayout_date_type_create);
                if (checkboxCreate != null) {
                    checkboxCreate.setChecked(mIsCreateDate);
                }
            }
        });
        checkboxModify.setChecked(mIsModifyDate);

        final FrameLayout frameLayoutStart = (FrameLayout) mRootView.findViewById(R.id.frameLayout_date_start_Container);
        frameLayoutStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prevents a fast double tap from opening two dialogs. The flag is cleared here
                // and restored only by WaitTask.
                if (mIsButtonProcessFinish) {
                    mIsButtonProcessFinish = false;

                    final DatePicker datePicker = new DatePicker(mActivity);
                    // The picker always opens on today's date, not on the date already chosen.
                    datePicker.init(mYear, mMonth - 1, mDayOfMonth, null);
                    datePicker.setCalendarViewShown(false);

                    // An existing end date becomes the latest day this picker allows, so the start
                    // cannot fall after the end. A parse failure is only logged, and the picker is
                    // then left unbounded.
                    if ((mEndDateTime != null) && (mEndDateTime.length() > 0)) {
                        try {
                            final long lMaxDate = DateTimeUtil.convertStringToUnixTime(mEndDateTime, "yyyy-MM-dd");
                            datePicker.setMaxDate(lMaxDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }

                    new AlertDialog.Builder(mActivity)
                            .setView(datePicker)
                            .setCancelable(false)
                            .setPositiveButton(R.string.Com_Button_OK,
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {

                                            // Only year, month and day are replaced; the formatted
                                            // string below drops the time of day anyway.
                                            mCalendar.set(Calendar.YEAR, datePicker.getYear());
                                            mCalendar.set(Calendar.MONTH, datePicker.getMonth());
                                            mCalendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());

                                            // The date is formatted back to yyyy-MM-dd in the
                                            // default zone, the same form the intent carries and
                                            // the end picker parses as its lower bound.
                                            mStartDateTime = DateTimeUtil.convertDateToString(mCalendar.getTime(), "yyyy-MM-dd", TimeZone.getDefault());

                                            final TextView textViewStart = (TextView) mRootView.findViewById(R.id.textView_date_start_Value);
                                            if (textViewStart != null) {
                                                textViewStart.setText(mStartDateTime);
                                            }

                                            dialog.dismiss();

                                        }
                                    })
                            .setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {
                                // Cancel leaves the stored date and its label unchanged; the
                                // dialog closes itself.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();

                    // Started right after show(), not when the dialog closes, so the busy flag
                    // resets about 200 ms later whether or not the dialog is still open.
                    new WaitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        final TextView textViewStart = (TextView) mRootView.findViewById(R.id.textView_date_start_Value);
        if (textViewStart != null) {
            // The label shows the stored date, or a not-defined placeholder when the date is
            // empty.
            if ((mStartDateTime != null) && (mStartDateTime.length() > 0)) {
                textViewStart.setText(mStartDateTime);
            } else {
                textViewStart.setText(R.string.Com_advanced_search_condition_not_define);
            }
        }

        final FrameLayout frameLayoutEnd = (FrameLayout) mRootView.findViewById(R.id.frameLayout_date_end_Container);
        frameLayoutEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsButtonProcessFinish) {
                    mIsButtonProcessFinish = false;

                    final DatePicker datePicker = new DatePicker(mActivity);
                    datePicker.init(mYear, mMonth - 1, mDayOfMonth, null);
                    datePicker.setCalendarViewShown(false);

                    // An existing start date becomes the earliest day this picker allows, so the
                    // end cannot fall before the start. A parse failure is only logged.
                    if ((mStartDateTime != null) && (mStartDateTime.length() > 0)) {
                        try {
                            final long lMinDate = DateTimeUtil.convertStringToUnixTime(mStartDateTime, "yyyy-MM-dd");
                            datePicker.setMinDate(lMinDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }

                    new AlertDialog.Builder(mActivity)
                            .setView(datePicker)
                            .setCancelable(false)
                            .setPositiveButton(R.string.Com_Button_OK,
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {

                                            mCalendar.set(Calendar.YEAR, datePicker.getYear());
                                            mCalendar.set(Calendar.MONTH, datePicker.getMonth());
                                            mCalendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());

                                            // Stored in the same yyyy-MM-dd form that the start
                                            // picker parses as its upper bound.
                                            mEndDateTime = DateTimeUtil.convertDateToString(mCalendar.getTime(), "yyyy-MM-dd", TimeZone.getDefault());

                                            final TextView textViewEnd = (TextView) mRootView.findViewById(R.id.textView_date_end_Value);
                                            if (textViewEnd != null) {
                                                textViewEnd.setText(mEndDateTime);
                                            }

                                            dialog.dismiss();

                                        }
                                    })
                            .setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();

                    new WaitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        final TextView textViewEnd = (TextView) mRootView.findViewById(R.id.textView_date_end_Value);
        if (textViewEnd != null) {
            if ((mEndDateTime != null) && (mEndDateTime.length() > 0)) {
                textViewEnd.setText(mEndDateTime);
            } else {
                textViewEnd.setText(R.string.Com_advanced_search_condition_not_define);
            }
        }

        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    // Re-enables the date buttons after a short delay to ignore repeated taps.
    private class WaitTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a pool thread, so the flag is written from that thread rather than the UI
            // thread; onPostExecute does nothing.
            SystemClock.sleep(MAX_BUTTON_SLEEP);
            mIsButtonProcessFinish = true;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }
    }

}
