/*
 * Builds the advanced-search screen and keeps each chosen condition in five public static lists,
 * so conditions outlive the fragment and onCreateView redraws the category, date and account rows
 * from whatever the lists already hold. Contact and custom-field conditions are added through
 * AddSearchFieldFragment, capped at three each, and edited in two AdvancedSearchContactsAdapter
 * lists whose callbacks write straight into those lists. Category, date and account conditions
 * come back through onActivityResult from separate picker activities. Done checks the contact and
 * custom rows for missing values and then finishes with RESULT_OK and no result Intent. The add,
 * delete-all, picker and row-remove buttons share one debounce flag that WaitTask re-opens after a
 * short sleep.
 */
package com.zenvetia.bcr.worldcard.interfaces.advancedsearch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.AdvancedSearchAccountActivity;
import com.zenvetia.bcr.worldcard.activities.AdvancedSearchDateActivity;
import com.zenvetia.bcr.worldcard.activities.CategoryPickerActivity;
import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.interfaces.company.main.SingleSelectedAccountFragment;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.GroupManager;
import com.zenvetia.bcr.worldcard.models.category.CategoryModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.models.AccountInfoLess;
import com.zenvetia.retrofit.models.CustomFieldContentDto;
import com.zenvetia.retrofit.models.CustomFieldDto;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class AdvancedSearchContactsFragment extends Fragment
{
    /**
     * Debounce window in milliseconds. WaitTask passes it to SystemClock.sleep before it sets
     * mIsButtonProcessFinish back to true, so a second tap on a debounced button within 200 ms of
     * the first is ignored.
     */
    private static final int MAX_BUTTON_SLEEP = 200;
    /**
     * Static so the nested static AddSearchFieldFragment and the many listeners can look up the
     * add containers and value texts. It is replaced on every onCreateView, so lookups always go
     * to the latest inflated layout.
     */
    private static View mRootView;

    /**
     * Set in onAttach and used for dialogs, toasts, resources, setResult and finish throughout the
     * listeners below.
     */
    private static Activity mActivity;

    /**
     * Static, so the lists persist across fragment instances in the same process and onCreateView
     * rebuilds its rows from them instead of starting empty. The add buttons cap the contact and
     * custom lists at three rows. Every writer of the category, date and account lists clears them
     * before adding, so each of those holds at most one condition.
     */
    public static ArrayList<FilterCondition> mFilterContactCondition = new ArrayList<>();
    public static ArrayList<FilterCondition> mFilterCustomCondition = new ArrayList<>();
    public static ArrayList<FilterCondition> mFilterCategoryCondition = new ArrayList<>();
    public static ArrayList<FilterCondition> mFilterDateCondition = new ArrayList<>();
    public static ArrayList<FilterCondition> mFilterAccountCondition = new ArrayList<>();

    /**
     * Both adapters are built in initContactAdapter and initCustomAdapter and attached in
     * onActivityCreated. They are static so AddSearchFieldFragment can push a new row into them
     * and refresh the list right after the user picks a field.
     */
    private static AdvancedSearchContactsAdapter mContactAdapter;
    private static AdvancedSearchContactsAdapter mCustomAdapter;
    /**
     * Loaded from DBManager.mSync in onCreateView. mCustomFieldArray holds the customFieldName of
     * each entry at the same index, and AddSearchFieldFragment relies on that index match to find
     * the DTO behind the tapped label.
     */
    private static ArrayList<CustomFieldDto> mCustomFieldDtoList;
    /**
     * Menu labels for contact fields, copied from the SEARCH_FILED_ARRAY resource. The tapped
     * index becomes the new contact condition's mFiledType.
     */
    private static CharSequence[] mContactFieldArray;
    private static CharSequence[] mCustomFieldArray;

    private RecyclerView mContactRecyclerViewItemList;
    private RecyclerView mCustomRecyclerViewItemList;

    /**
     * Shared scratch calendar. Each date dialog overwrites its year, month and day before
     * formatting, so after any dialog it holds the last picked date, not today.
     */
    private Calendar mCalendar;
    /**
     * Today's date, captured once in onCreateView, is the starting position of every date picker.
     * mMonth is stored 1-based.
     */
    private int mYear;
    private int mMonth;
    private int mDayOfMonth;

    // Whether the previous button action has finished, avoid user multiple Click
    private boolean mIsButtonProcessFinish = true;

    /**
     * Read from the LOCAL_MODE extra, defaulting to true. When false, the category section is
     * hidden.
     */
    private boolean mIsLocal = true;

    // Condition row waiting for the account selector result
    private int mSelectPosition;
    /**
     * Set together with mSelectPosition just before the account selector opens, and read back by
     * mSelectedAccountHandler. This is the row view whose textView_Option shows the chosen account
     * name.
     */
    private View mSelectView;

    /**
     * Returns a fresh fragment with no arguments. LOCAL_MODE is read from the host activity's
     * Intent, and the conditions come from the static lists.
     */
    public static synchronized AdvancedSearchContactsFragment newInstance()
    {
        return new AdvancedSearchContactsFragment();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // Kept in a static field so that listeners created later in onCreateView, and the dialogs
        // they open, reach the host activity through it.
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // If the Intent is absent or has no LOCAL_MODE extra, mIsLocal keeps its default of true
        // and the category section stays visible.
        if (getActivity() != null && getActivity().getIntent() != null)
        {
            mIsLocal = getActivity().getIntent().getBooleanExtra("LOCAL_MODE",true);
        }

        mCalendar = Calendar.getInstance();
        // Uses the device default time zone, the same zone that the date dialogs pass to
        // DateTimeUtil.convertDateToString.
        mCalendar.setTimeZone(TimeZone.getDefault());
        mYear = mCalendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so the month is stored 1-based here and every
        // datePicker.init subtracts 1 again. Example: in March Calendar.MONTH is 2, mMonth becomes
        // 3 and the pickers are initialised with 2.
        mMonth = mCalendar.get(Calendar.MONTH) + 1;
        mDayOfMonth = mCalendar.get(Calendar.DAY_OF_MONTH);

        // List of local query criteria
        String []arrayString = getActivity().getResources().getStringArray(R.array.SEARCH_FILED_ARRAY);
        mContactFieldArray = new CharSequence[arrayString.length];
        // i and j advance together, so mContactFieldArray[k] is arrayString[k] and the array has
        // exactly the resource's length.
        for (int i=0, j=0; i<arrayString.length; i++, j++)
        {
            mContactFieldArray[j] = arrayString[i];
        }

        // When the query gives null or an empty list, mCustomFieldArray is not reassigned. The
        // custom add button checks mCustomFieldDtoList first, so AddSearchFieldFragment is not
        // opened for custom fields in that case.
        mCustomFieldDtoList = DBManager.mSync.queryAllCustomFieldSetting();
        if (mCustomFieldDtoList != null && mCustomFieldDtoList.size() > 0)
        {
            // Sized to the DTO list so that each label index maps to exactly one DTO in
            // mCustomFieldDtoList.
            mCustomFieldArray = new CharSequence[mCustomFieldDtoList.size()];
            int j = 0;
            for (CustomFieldDto dto : mCustomFieldDtoList)
            {
                mCustomFieldArray[j] = dto.customFieldName;

                j++;
            }
        }

        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_advancedsearch, container, false);

        FrameLayout frameLayout_BackButton = mRootView.findViewById(R.id.frameLayout_BackButton);
        frameLayout_BackButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Back leaves every static condition list untouched and only reports
                // RESULT_CANCELED before finishing.
                mActivity.setResult(Activity.RESULT_CANCELED);
                mActivity.finish();
            }
        });

        FrameLayout frameLayout_DoneButton = mRootView.findViewById(R.id.frameLayout_DoneButton);
        frameLayout_DoneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // If Contact Value Is null, Pop Tip to say value no data
                if (isEmptyContactCondition() == true)
                {
                    for (FilterCondition condition : mFilterContactCondition)
                    {
                        if (condition.mValue1 == null || condition.mValue1.length() == 0)
                        {
                            String message = String.format(getString(R.string.Tip_no_data_advance_search_field_hint), condition.mLabel);
                            Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
                            // The break limits the feedback to one toast, for the first contact
                            // row with an empty mValue1.
                            break;
                        }
                    }
                }
                // If Custom Value Is null, Pop Tip to say value no data
                else if (isEmptyCustomCondition() == true)
                {
                    for (FilterCondition condition : mFilterCustomCondition)
                    {
                        boolean isQuit = false;
                        // Rule by value type: type 1 needs mValue1; types 2, 3, 6 and 7 need at
                        // least one of mValue1 or mValue2; type 5 needs a non-empty
                        // mCustomOptionValues. Any other value type never sets isQuit.
                        switch (condition.mValueType)
                        {
                            case 1:
                                if (condition.mValue1 == null || condition.mValue1.length() == 0)
                                {
                                    isQuit = true;
                                }
                                break;
                            case 2:
                            case 3:
                            case 6:
                            case 7:
                                if ((condition.mValue1 == null || condition.mValue1.length() == 0) &&
                                        (condition.mValue2 == null || condition.mValue2.length() == 0))
                                {
                                    isQuit = true;
                                }
                                break;
                            case 5:
                                if (condition.mCustomOptionValues == null || condition.mCustomOptionValues.size() == 0)
                                {
                                    isQuit = true;
                                }
                                break;
                        }

                        if (isQuit == true)
                        {
                            String message = String.format(getString(R.string.Tip_no_data_advance_search_field_hint), condition.mLabel);
                            Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
                            // As in the contact loop, the scan stops after the first toast.
                            break;
                        }
                    }
                }
                else
                {
                    // Ready to finish search
                    mActivity.setResult(Activity.RESULT_OK);
                    // No result Intent is attached. The chosen conditions stay in the static
                    // lists.
                    mActivity.finish();
                }
            }
        });

        LinearLayout frameLayout_contact_Container = mRootView.findViewById(R.id.frameLayout_contact_Container);
        frameLayout_contact_Container.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The flag drops to false here. It comes back true either in the early branches
                // below or 200 ms later from WaitTask, so a double tap cannot open two field
                // menus.
                if (mIsButtonProcessFinish == true)
                {
                    mIsButtonProcessFinish = false;

                    // The cap is three contact rows. When it is reached, the toast explains why
                    // and the flag is reset at once, because no WaitTask is started on this path.
                    if (mFilterContactCondition.size() >= 3)
                    {
                        // Already 3 Conditions, can't add Search Field
                        Toast.makeText(mActivity, R.string.Com_max_condition_filed, Toast.LENGTH_LONG).show();
                        mIsButtonProcessFinish = true;
                    }
                    else
                    {
                        // Add a contact search condition
                        AddSearchFieldFragment addSearchFieldFragment = new AddSearchFieldFragment();
                        // The tag chooses the field list. AddSearchFieldFragment compares it,
                        // ignoring case, with add_search_contact_field and treats any other tag as
                        // custom fields.
                        addSearchFieldFragment.show(mActivity.getFragmentManager(), "add_search_contact_field");

                        // Runs on the thread pool and re-opens the debounce flag after
                        // MAX_BUTTON_SLEEP, while the menu dialog is still showing.
                        new WaitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        });

        LinearLayout frameLayout_custom_Container = mRootView.findViewById(R.id.frameLayout_custom_Container);
        frameLayout_custom_Container.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mIsButtonProcessFinish == true)
                {
                    mIsButtonProcessFinish = false;

                    // Same debounce and three-row cap as the contact button, with one extra check
                    // that at least one custom field was loaded in onCreateView.
                    if (mFilterCustomCondition.size() >= 3)
                    {
                        // Already 3 Conditions, can't add Search Field
                        Toast.makeText(mActivity, R.string.Com_max_condition_filed, Toast.LENGTH_LONG).show();
                        mIsButtonProcessFinish = true;
                    }
                    else if (mCustomFieldDtoList == null || mCustomFieldDtoList.size() == 0)
                    {
                        Toast.makeText(mActivity, R.string.Com_custom_condition_not_define, Toast.LENGTH_LONG).show();
                        mIsButtonProcessFinish = true;
                    }
                    else
                    {
                        // Add a custom search condition
                        AddSearchFieldFragment addSearchFieldFragment = new AddSearchFieldFragment();
                        // The tag add_search_custom_field routes AddSearchFieldFragment to
                        // mCustomFieldArray and mCustomFieldDtoList.
                        addSearchFieldFragment.show(mActivity.getFragmentManager(), "add_search_custom_field");

                        new WaitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        });

        TextView frameLayout_DeleteButton = mRootView.findViewById(R.id.frameLayout_DeleteButton);
        frameLayout_DeleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mIsButtonProcessFinish == true)
                {
                    mIsButtonProcessFinish = false;

                    // Counts the rows in all five lists. With nothing to delete, a toast is shown
                    // and no dialog opens.
                    int totalCondition = mFilterContactCondition.size() + mFilterCustomCondition.size() + mFilterAccountCondition.size() + mFilterDateCondition.size() + mFilterCategoryCondition.size();
                    if (totalCondition > 0)
                    {
                        AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
                        .setCancelable(false)
                        .setMessage(R.string.Com_advanced_search_condition_delete)
                        .setPositiveButton(R.string.Data_Delete, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}
                        })
                        .setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}
                        }).show();

                        // The positive button's listener is replaced after show(). A listener set
                        // directly on the button runs instead of the dialog's own handler, so the
                        // dialog does not close by itself and is closed with dismiss() at the end.
                        Button deleteButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        deleteButton.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // Clears every list, then resets each UI section to its empty
                                // state. Both adapters are reloaded; the category, date and
                                // account texts show the not-defined string; their titles and
                                // remove buttons are hidden; both add containers are shown again.
                                mFilterContactCondition.clear();
                                mFilterCustomCondition.clear();

                                mFilterCategoryCondition.clear();

                                mFilterAccountCondition.clear();

                                mFilterDateCondition.clear();

                                mContactAdapter.putItems(mFilterContactCondition);
                                mContactAdapter.notifyDataSetChanged();

                                mCustomAdapter.putItems(mFilterCustomCondition);
                                mCustomAdapter.notifyDataSetChanged();

                                TextView textView_category_Value = mRootView.findViewById(R.id.textView_category_Value);
                                if (textView_category_Value != null)
                                {
                                    textView_category_Value.setText(mActivity.getResources().getString(R.string.Com_advanced_search_condition_not_define));
                                }

                                FrameLayout frameLayout_category_Remove = mRootView.findViewById(R.id.frameLayout_category_Remove);
                                if (frameLayout_category_Remove != null)
                                {
                                    frameLayout_category_Remove.setVisibility(View.GONE);
                                }

                                TextView textView_date_title = mRootView.findViewById(R.id.textView_date_title);
                                if (textView_date_title != null)
                                {
                                    textView_date_title.setVisibility(View.GONE);
                                }

                                TextView textView_date_Value = mRootView.findViewById(R.id.textView_date_Value);
                                if (textView_date_Value != null)
                                {
                                    textView_date_Value.setText(mActivity.getResources().getString(R.string.Com_advanced_search_condition_not_define));
                                }

                                FrameLayout frameLayout_date_Remove = mRootView.findViewById(R.id.frameLayout_date_Remove);
                                if (frameLayout_date_Remove != null)
                                {
                                    frameLayout_date_Remove.setVisibility(View.GONE);
                                }

                                TextView textView_account_title = mRootView.findViewById(R.id.textView_account_title);
                                if (textView_account_title != null)
                                {
                                    textView_account_title.setVisibility(View.GONE);
                                }

                                TextView textView_account_Value = mRootView.findViewById(R.id.textView_account_Value);
                                if (textView_account_Value != null)
                                {
                                    textView_account_Value.setText(mActivity.getResources().getString(R.string.Com_advanced_search_condition_not_define));
                                }

                                FrameLayout frameLayout_account_Remove = mRootView.findViewById(R.id.frameLayout_account_Remove);
                                if (frameLayout_account_Remove != null)
                                {
                                    frameLayout_account_Remove.setVisibility(View.GONE);
                                }

                                LinearLayout frameLayout_custom_Container = mRootView.findViewById(R.id.frameLayout_custom_Container);
                                if (frameLayout_custom_Container != null)
                                {
                                    frameLayout_custom_Container.setVisibility(View.VISIBLE);
                                }

                                LinearLayout frameLayout_contact_Container = mRootView.findViewById(R.id.frameLayout_contact_Container);
                                if (frameLayout_contact_Container != null)
                                {
                                    frameLayout_contact_Container.setVisibility(View.VISIBLE);
                                }

                                alertDialog.dismiss();
                            }
                        });

                        // Started right after the dialog opens, so the debounce flag re-opens 200
                        // ms later whether the user confirms, cancels or leaves the dialog up.
                        new WaitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    else
                    {
                        Toast.makeText(mActivity, R.string.Com_advanced_search_condition_delete_none, Toast.LENGTH_LONG).show();
                        mIsButtonProcessFinish = true;
                    }
                }
            }
        });

        // Set the Category selection
        RelativeLayout textView_category_Condition_Container = mRootView.findViewById(R.id.textView_category_Condition_Container);
        textView_category_Condition_Container.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Same debounce as the add buttons. WaitTask is started below after the picker
                // activity is launched.
                if (mIsButtonProcessFinish == true)
                {
                    mIsButtonProcessFinish = false;

                    // If you have previously selected a category, return to that category when you come back.
                    ArrayList<String> category_id_lsit = new ArrayList<>();
                    // Reopens the picker with the saved category IDs, or with only the ALL ID when
                    // none are saved. The chosen list comes back in onActivityResult under request
                    // code REQUEST_CODE_CATEGORY_PICKER.
                    if (mFilterCategoryCondition.size() > 0)
                    {
                        category_id_lsit = mFilterCategoryCondition.get(0).mValues;

                        CategoryPickerActivity.mCardList = null;
                        Intent intent = new Intent(getContext(), CategoryPickerActivity.class);
                        // mode 2 and xor false are passed identically in both branches; only the
                        // preselected ID list differs.
                        intent.putExtra("mode", 2);
                        intent.putExtra("xor", false);
                        intent.putStringArrayListExtra("category_id_list", category_id_lsit);
                        startActivityForResult(intent, CategoryPickerActivity.REQUEST_CODE_CATEGORY_PICKER);
                    }
                    else
                    {
                        category_id_lsit.add(Global.DEFAULT_UUID.ALL);

                        CategoryPickerActivity.mCardList = null;
                        Intent intent = new Intent(getContext(), CategoryPickerActivity.class);
                        intent.putExtra("mode", 2);
                        intent.putExtra("xor", false);
                        intent.putStringArrayListExtra("category_id_list", category_id_lsit);
                        startActivityForResult(intent, CategoryPickerActivity.REQUEST_CODE_CATEGORY_PICKER);
                    }

                    new WaitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        // Set the Category selection visible state
        LinearLayout category_section = mRootView.findViewById(R.id.linearLayout_category_section);
        if (category_section != null)
        {
            // Category conditions are offered only in local mode. When LOCAL_MODE is false the
            // whole section is hidden, but a category condition already in the static list is not
            // removed.
            if (mIsLocal == false)
            {
                category_section.setVisibility(View.GONE);
            }
            else
            {
                category_section.setVisibility(View.VISIBLE);
            }
        }

        // Set the Date selection
        RelativeLayout textView_date_Condition_Container = mRootView.findViewById(R.id.textView_date_Condition_Container);
        textView_date_Condition_Container.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mIsButtonProcessFinish == true)
                {
                    mIsButtonProcessFinish = false;

                    // The date picker activity is prefilled from the saved date condition when
                    // there is one. Its result returns under
                    // AdvancedSearchDateActivity.REQUEST_CODE_ADVANCED_SEARCH and replaces that condition.
                    if (mFilterDateCondition.size() > 0)
                    {
                        FilterCondition condition = mFilterDateCondition.get(0);
                        Intent intent = new Intent(getContext(), AdvancedSearchDateActivity.class);
                        // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing
                        // instance of the target in the task before the Intent is delivered.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // The extra keys sent here are the same keys onActivityResult reads back
                        // from the date screen's result, so a returned condition has the same
                        // shape as the one sent.
                        intent.putExtra("INTENT_DATE_TYPE", condition.mFiledType);
                        intent.putExtra("INTENT_DATE_VALUE_TYPE", condition.mValueType);
                        intent.putExtra("INTENT_DATE_START", condition.mValue1);
                        intent.putExtra("INTENT_DATE_END", condition.mValue2);
                        startActivityForResult(intent, AdvancedSearchDateActivity.REQUEST_CODE_ADVANCED_SEARCH);
                    }
                    else
                    {
                        // Without a saved condition the date screen opens with no extras, so its
                        // own defaults apply.
                        Intent intent = new Intent(mActivity, AdvancedSearchDateActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivityForResult(intent, AdvancedSearchDateActivity.REQUEST_CODE_ADVANCED_SEARCH);
                    }

                    new WaitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        // Set the Account selection
        RelativeLayout textView_account_Condition_Container = mRootView.findViewById(R.id.textView_account_Condition_Container);
        textView_account_Condition_Container.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mIsButtonProcessFinish == true)
                {
                    mIsButtonProcessFinish = false;

                    // Same as the date case: prefilled from the saved account condition, with the
                    // result under AdvancedSearchAccountActivity.REQUEST_CODE_ADVANCED_SEARCH.
                    if (mFilterAccountCondition.size() > 0)
                    {
                        FilterCondition condition = mFilterAccountCondition.get(0);
                        Intent intent = new Intent(getContext(), AdvancedSearchAccountActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // mValues holds the account IDs returned earlier under
                        // INTENT_ACCOUNT_VALUES and is handed back unchanged as the preselection.
                        intent.putExtra("INTENT_ACCOUNT_TYPE", condition.mFiledType);
                        intent.putExtra("INTENT_ACCOUNT_VALUE_TYPE", condition.mValueType);
                        intent.putStringArrayListExtra("INTENT_ACCOUNT_VALUES", condition.mValues);
                        startActivityForResult(intent, AdvancedSearchAccountActivity.REQUEST_CODE_ADVANCED_SEARCH);
                    }
                    else
                    {
                        Intent intent = new Intent(mActivity, AdvancedSearchAccountActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivityForResult(intent, AdvancedSearchAccountActivity.REQUEST_CODE_ADVANCED_SEARCH);
                    }

                    new WaitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        // Set the Contact Condition items adapter
        initContactAdapter();

        // Set the Contact Condition items view
        mContactRecyclerViewItemList = mRootView.findViewById(R.id.listView_contact_ItemList);
        // Only the layout manager is set here. The adapter is attached in onActivityCreated, after
        // the view hierarchy is returned.
        mContactRecyclerViewItemList.setLayoutManager(new LinearLayoutManager(mActivity));

        // If you have selected a category
        if (mFilterCategoryCondition != null && mFilterCategoryCondition.size() > 0)
        {
            // setCategoryView clears mFilterCategoryCondition and, when a shown ID remains,
            // re-adds a new condition built from these IDs. The saved entry is therefore replaced
            // by an equal one with a fresh mID.
            ArrayList<String> categoryIDs = mFilterCategoryCondition.get(0).mValues;
            setCategoryView(categoryIDs);
        }

        // If the filed of Date has been set
        if (mFilterDateCondition != null && mFilterDateCondition.size() > 0)
        {
            // setDateView only redraws the date section; the stored condition is not changed.
            setDateView(mFilterDateCondition.get(0));
        }

        // If the filed of Account has been set
        if (mFilterAccountCondition != null && mFilterAccountCondition.size() > 0)
        {
            // Same for the account section: the saved condition is displayed, and its IDs are
            // resolved to names again through DBManager.mCard.
            setAccountView(mFilterAccountCondition.get(0));
        }

        // Set the Custom Field items adapter
        initCustomAdapter();

        // Set the Custom Field items view
        mCustomRecyclerViewItemList = mRootView.findViewById(R.id.listView_custom_ItemList);
        mCustomRecyclerViewItemList.setLayoutManager(new LinearLayoutManager(mActivity));

        return mRootView;
    }

    /**
     * Returns true as soon as any contact row has a null or empty mValue1. An empty list returns
     * false.
     */
    private boolean isEmptyContactCondition()
    {
        for (FilterCondition condition : mFilterContactCondition)
        {
            if (condition.mValue1 == null || condition.mValue1.length() == 0)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true at the first custom row whose value is missing for its value type. For type 5,
     * a selected option with a null or empty guid also counts as missing. Value types outside 1,
     * 2, 3, 5, 6 and 7 are never missing. An empty list returns false.
     */
    private boolean isEmptyCustomCondition()
    {
        for (FilterCondition condition : mFilterCustomCondition)
        {
            switch (condition.mValueType)
            {
                case 1:
                    if (condition.mValue1 == null || condition.mValue1.length() == 0)
                    {
                        return true;
                    }
                    break;
                // Range-style rows need only one bound. Example: a type 2 row with empty mValue1
                // and mValue2 set passes, because only both bounds empty counts as missing.
                case 2:
                case 3:
                case 6:
                case 7:
                    if ((condition.mValue1 == null || condition.mValue1.length() == 0) &&
                            (condition.mValue2 == null || condition.mValue2.length() == 0))
                    {
                        return true;
                    }
                    break;
                case 5:
                    if (condition.mCustomOptionValues == null || condition.mCustomOptionValues.size() == 0)
                    {
                        return true;
                    }
                    else
                    {
                        for (CustomFieldContentDto dto : condition.mCustomOptionValues)
                        {
                            if (dto.guid == null || dto.guid.length() == 0)
                            {
                                return true;
                            }
                        }
                    }
                    break;
            }
        }

        return false;
    }

    private void initContactAdapter()
    {
        // A new adapter replaces the static one on every onCreateView, so its listeners use the
        // current mRootView and row views.
        mContactAdapter = new AdvancedSearchContactsAdapter(mActivity);

        // Set Item Variable value change listener
        mContactAdapter.setOnItemTextChangeListener(new AdvancedSearchContactsAdapter.OnItemTextChangeListener()
        {
            @Override
            public void onTextChanged(String msg, int position)
            {
                if (msg != null)
                {
                    mFilterContactCondition.get(position).mValue1 = msg;
                }
            }

            @Override
            public void onTextChangedFrom(String msg, int position)
            {
                if (msg != null)
                {
                    mFilterContactCondition.get(position).mValue1 = msg;
                }
            }

            @Override
            public void onTextChangedTo(String msg, int position)
            {
                if (msg != null)
                {
                    mFilterContactCondition.get(position).mValue2 = msg;
                }
            }
        });

        // Set Item select listener
        mContactAdapter.setOnItemClickListener(new AdvancedSearchContactsAdapter.OnItemClickListener()
        {
            @Override
            public void onItemClickRemove(View view, int groupPosition, int aPosition, int mType)
            {
                // Removal asks for confirmation first. aPosition is captured when the remove icon
                // is tapped and is checked against the list size before anything is removed.
                if (mIsButtonProcessFinish == true)
                {
                    mIsButtonProcessFinish = false;

                    AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
                    .setCancelable(false)
                    .setMessage(R.string.Com_advanced_search_condition_delete)
                    .setPositiveButton(R.string.Data_Delete, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {}
                    })
                    .setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {}
                    }).show();

                    Button deleteButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    // As in the delete-all dialog, the button's own listener replaces the dialog
                    // handler, so closing happens only through the dismiss() call below.
                    deleteButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // If the list has shrunk to aPosition or fewer rows by the time Delete
                            // is pressed, nothing is removed and the dialog only closes.
                            if (mFilterContactCondition.size() > aPosition)
                            {
                                mFilterContactCondition.remove(aPosition);

                                mContactAdapter.putItems(mFilterContactCondition);
                                mContactAdapter.notifyDataSetChanged();

                                // Set the Contact Condition Area UI Status
                                LinearLayout frameLayout_contact = mRootView.findViewById(R.id.frameLayout_contact_Container);
                                // Recomputes the add container's visibility from the new size,
                                // using the same three-row cap as the add path.
                                if (mFilterContactCondition.size() >= 3)
                                {
                                    frameLayout_contact.setVisibility(View.GONE);
                                }
                                else
                                {
                                    frameLayout_contact.setVisibility(View.VISIBLE);
                                }
                            }

                            alertDialog.dismiss();
                        }
                    });

                    // The flag re-opens 200 ms after the dialog appears, independent of the user's
                    // answer.
                    new WaitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

            @Override
            public void onItemClickCondition(View view, int groupPosition, int aPosition, int mType)
            {
                // Item 0 is the And label and item 1 the Or label, so the tapped index is stored
                // directly as mCondition and also chooses the text shown on the row.
                CharSequence [] itemList = {mActivity.getResources().getString(R.string.Data_Search_Condition_And), mActivity.getResources().getString(R.string.Data_Search_Condition_Or)};
                new AlertDialog.Builder(mActivity)
                .setCancelable(true)
                .setItems(itemList, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        mFilterContactCondition.get(aPosition).mCondition = which;
                        TextView textView_Condition = view.findViewById(R.id.textView_Condition);
                        if (which == 0)
                        {
                            textView_Condition.setText(mActivity.getResources().getString(R.string.Data_Search_Condition_And));
                        }
                        else
                        {
                            textView_Condition.setText(mActivity.getResources().getString(R.string.Data_Search_Condition_Or));
                        }

                        // The row text is set in place, and the adapter is reloaded as well, so
                        // the new value survives the next rebind.
                        mContactAdapter.putItems(mFilterContactCondition);
                        mContactAdapter.notifyDataSetChanged();

                        dialog.dismiss();
                    }
                }).show();
            }

            @Override
            public void onItemClickDateFrom(View view, int groupPosition, int aPosition, int mType)
            {
                DatePicker datePicker = new DatePicker(mActivity);
                // mMonth - 1 converts back to the zero-based month that DatePicker expects, so the
                // picker opens at today's date.
                datePicker.init(mYear, mMonth - 1, mDayOfMonth, null);
                datePicker.setCalendarViewShown(false);
                // If the row already has a to-date, it becomes the picker's maximum, so the
                // from-date cannot pass it. A to-date that fails yyyy-MM-dd parsing is printed,
                // and no limit is set.
                if (mFilterContactCondition.size() > aPosition &&
                        mFilterContactCondition.get(aPosition) != null &&
                        mFilterContactCondition.get(aPosition).mValue2 != null &&
                        mFilterContactCondition.get(aPosition).mValue2.length() > 0)
                {
                    try
                    {
                        datePicker.setMaxDate(DateTimeUtil.convertStringToUnixTime(mFilterContactCondition.get(aPosition).mValue2, "yyyy-MM-dd"));
                    }
                    catch (ParseException e)
                    {
                        e.printStackTrace();
                    }
                }

                new AlertDialog.Builder(mActivity)
                .setView(datePicker)
                .setCancelable(false)
                .setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Writes the picked day into the shared mCalendar, whose time of day is
                        // untouched, and formats it as yyyy-MM-dd in the default time zone.
                        // DatePicker.getMonth is zero-based like Calendar.MONTH, so no shift is
                        // needed. Example: day 5 with getMonth 0 gives a string ending in -01-05.
                        mCalendar.set(Calendar.YEAR, datePicker.getYear());
                        mCalendar.set(Calendar.MONTH, datePicker.getMonth());
                        mCalendar.set(Calendar.DATE, datePicker.getDayOfMonth());
                        String date = DateTimeUtil.convertDateToString(mCalendar.getTime(), "yyyy-MM-dd", TimeZone.getDefault());
                        mFilterContactCondition.get(aPosition).mValue1 = date;

                        TextView textView_DateFrom = view.findViewById(R.id.textView_DateFrom);
                        textView_DateFrom.setText(date);

                        dialog.dismiss();

                        // The row view is updated directly, and the adapter is then reloaded from
                        // the same list, so the date stays after the row is rebound.
                        mContactAdapter.putItems(mFilterContactCondition);
                        mContactAdapter.notifyDataSetChanged();
                    }
                }).setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                }).show();
            }

            @Override
            public void onItemClickDateTo(View view, int groupPosition, int aPosition, int mType)
            {
                DatePicker datePicker = new DatePicker(mActivity);
                datePicker.init(mYear, mMonth - 1, mDayOfMonth, null);
                datePicker.setCalendarViewShown(false);
                // Mirror of the from picker: an existing from-date becomes this picker's minimum,
                // so the to-date cannot precede it.
                if (mFilterContactCondition.size() > aPosition &&
                        mFilterContactCondition.get(aPosition) != null &&
                        mFilterContactCondition.get(aPosition).mValue1 != null &&
                        mFilterContactCondition.get(aPosition).mValue1.length() > 0)
                {
                    try
                    {
                        datePicker.setMinDate(DateTimeUtil.convertStringToUnixTime(mFilterContactCondition.get(aPosition).mValue1, "yyyy-MM-dd"));
                    }
                    catch (ParseException e)
                    {
                        e.printStackTrace();
                    }
                }

                new AlertDialog.Builder(mActivity)
                        .setView(datePicker)
                        .setCancelable(false)
                        .setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                mCalendar.set(Calendar.YEAR, datePicker.getYear());
                                mCalendar.set(Calendar.MONTH, datePicker.getMonth());
                                mCalendar.set(Calendar.DATE, datePicker.getDayOfMonth());
                                String date = DateTimeUtil.convertDateToString(mCalendar.getTime(), "yyyy-MM-dd", TimeZone.getDefault());
                                mFilterContactCondition.get(aPosition).mValue2 = date;

                                TextView textView_DateTo = view.findViewById(R.id.textView_DateTo);
                                textView_DateTo.setText(date);

                                dialog.dismiss();

                                mContactAdapter.putItems(mFilterContactCondition);
                                mContactAdapter.notifyDataSetChanged();
                            }
                        }).setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                }).show();
            }

            @Override
            public void onItemClickOption(View view, int groupPosition, int aPosition, int mType)
            {
                // Field types 14, 15, 16 and 17 take their value from the account selector instead
                // of a fixed option list. The row position and view are saved because the choice
                // arrives later through mSelectedAccountHandler.
                if (mFilterContactCondition.get(aPosition).mFiledType == 15 ||
                        mFilterContactCondition.get(aPosition).mFiledType == 16 ||
                        mFilterContactCondition.get(aPosition).mFiledType == 14 ||
                        mFilterContactCondition.get(aPosition).mFiledType == 17)
                {
                    mSelectPosition = aPosition;
                    mSelectView = view;

                    String title = getString(R.string.Tip_selector_account_title);
                    ArrayList<AccountInfoLess> infoLess = DBManager.mCard.queryAllOtherAccount(false);

                    SingleSelectedAccountFragment accountSelector = new SingleSelectedAccountFragment();
                    accountSelector.setAccount(infoLess);
                    accountSelector.setHandler(mSelectedAccountHandler, title);
                    // Shown through the activity's framework fragment manager, like
                    // AddSearchFieldFragment.
                    accountSelector.show(mActivity.getFragmentManager(), "show_account");
                }
                else
                {
                    // Set the condition option content
                    int listSize = 0;
                    // Dialog labels are built from mOptions in order, so label index k matches
                    // mOptions.get(k). A null mOptions gives an empty list with no items.
                    if (mFilterContactCondition.get(aPosition).mOptions != null)
                    {
                        listSize = mFilterContactCondition.get(aPosition).mOptions.size();
                    }
                    CharSequence[] charSequenceArray = new CharSequence[listSize];
                    if (mFilterContactCondition.get(aPosition).mOptions != null)
                    {
                        int j = 0;
                        for (CustomFieldContentDto dto : mFilterContactCondition.get(aPosition).mOptions)
                        {
                            charSequenceArray[j] = dto.content;
                            j++;
                        }
                    }

                    // The checks start all false here. On OK, each checked option is added to
                    // mCustomOptionValues, and the row text shows every entry in that list.
                    boolean[] flags = new boolean[listSize];
                    new AlertDialog.Builder(mActivity)
                            .setCancelable(true)
                            .setMultiChoiceItems(charSequenceArray, flags, new DialogInterface.OnMultiChoiceClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which, boolean isChecked)
                                {
                                    // The flags array is shared with the dialog and updated on
                                    // every toggle, and OK reads it afterwards.
                                    flags[which] = isChecked;
                                }
                            })
                            .setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    for (int i = 0; i < flags.length; i++)
                                    {
                                        if (flags[i] == true)
                                        {
                                            mFilterContactCondition.get(aPosition).mCustomOptionValues.add(mFilterContactCondition.get(aPosition).mOptions.get(i));
                                        }
                                    }

                                    // Joins option contents with " ; ". The separator is added
                                    // only once the string is non-empty. Example: contents A and B
                                    // give "A ; B".
                                    String optinString = "";
                                    for (CustomFieldContentDto dto : mFilterContactCondition.get(aPosition).mCustomOptionValues)
                                    {
                                        if (optinString != null && optinString.length() > 0)
                                        {
                                            optinString += " ; ";
                                        }
                                        optinString += dto.content;
                                    }

                                    TextView textView_Option = view.findViewById(R.id.textView_Option);
                                    textView_Option.setText(optinString);

                                    mContactAdapter.putItems(mFilterContactCondition);
                                    mContactAdapter.notifyDataSetChanged();

                                    dialog.dismiss();
                                }
                            }).setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {}
                    }).create().show();
                }
            }
        });

        mContactAdapter.putItems(mFilterContactCondition);
    }

    /**
     * Same wiring as initContactAdapter, applied to mFilterCustomCondition. Option picking here
     * always uses the multi-choice dialog, which preselects saved options and refuses an empty
     * selection.
     */
    private void initCustomAdapter()
    {
        mCustomAdapter = new AdvancedSearchContactsAdapter(mActivity);

        // Set Item Variable value change listener
        mCustomAdapter.setOnItemTextChangeListener(new AdvancedSearchContactsAdapter.OnItemTextChangeListener()
        {
            @Override
            public void onTextChanged(String msg, int position)
            {
                if (msg != null)
                {
                    mFilterCustomCondition.get(position).mValue1 = msg;
                }
            }

            @Override
            public void onTextChangedFrom(String msg, int position)
            {
                if (msg != null)
                {
                    mFilterCustomCondition.get(position).mValue1 = msg;
                }
            }

            @Override
            public void onTextChangedTo(String msg, int position)
            {
                if (msg != null)
                {
                    mFilterCustomCondition.get(position).mValue2 = msg;
                }
            }
        });

        // Set Item select listener
        mCustomAdapter.setOnItemClickListener(new AdvancedSearchContactsAdapter.OnItemClickListener()
        {
            @Override
            public void onItemClickRemove(View view, int groupPosition, int aPosition, int mType)
            {
                // Same confirm-then-remove flow and debounce as the contact rows, acting on the
                // custom list.
                if (mIsButtonProcessFinish == true)
                {
                    mIsButtonProcessFinish = false;

                    AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
                    .setCancelable(false)
                    .setMessage(R.string.Com_advanced_search_condition_delete)
                    .setPositiveButton(R.string.Data_Delete, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {}
                    })
                    .setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {}
                    }).show();

                    Button deleteButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    deleteButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            mFilterCustomCondition.remove(aPosition);

                            mCustomAdapter.putItems(mFilterCustomCondition);
                            mCustomAdapter.notifyDataSetChanged();

                            // Set the Custom Field Condition Area UI Status
                            LinearLayout frameLayout_custom = mRootView.findViewById(R.id.frameLayout_custom_Container);
                            // Uses the same three-row cap as AddSearchFieldFragment applies when
                            // it adds a custom row.
                            if (mFilterCustomCondition.size() >= 3)
                            {
                                frameLayout_custom.setVisibility(View.GONE);
                            }
                            else
                            {
                                frameLayout_custom.setVisibility(View.VISIBLE);
                            }

                            alertDialog.dismiss();
                        }
                    });

                    new WaitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

            @Override
            public void onItemClickCondition(View view, int groupPosition, int aPosition, int mType)
            {
                CharSequence [] itemList = {mActivity.getResources().getString(R.string.Data_Search_Condition_And), mActivity.getResources().getString(R.string.Data_Search_Condition_Or)};
                new AlertDialog.Builder(mActivity)
                        .setCancelable(true)
                        .setItems(itemList, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // As with contact rows, index 0 and 1 of the And/Or menu are
                                // stored directly as mCondition.
                                mFilterCustomCondition.get(aPosition).mCondition = which;
                                TextView textView_Condition = view.findViewById(R.id.textView_Condition);
                                if (which == 0)
                                {
                                    textView_Condition.setText(mActivity.getResources().getString(R.string.Data_Search_Condition_And));
                                }
                                else
                                {
                                    textView_Condition.setText(mActivity.getResources().getString(R.string.Data_Search_Condition_Or));
                                }

                                mCustomAdapter.putItems(mFilterCustomCondition);
                                mCustomAdapter.notifyDataSetChanged();

                                dialog.dismiss();
                            }
                        }).show();
            }

            @Override
            public void onItemClickDateFrom(View view, int groupPosition, int aPosition, int mType)
            {
                DatePicker datePicker = new DatePicker(mActivity);
                // Same bound logic as the contact date pickers: the picker opens at today, and an
                // existing to-date on this custom row caps the from-date.
                datePicker.init(mYear, mMonth - 1, mDayOfMonth, null);
                datePicker.setCalendarViewShown(false);
                if (mFilterCustomCondition.size() > aPosition &&
                        mFilterCustomCondition.get(aPosition) != null &&
                        mFilterCustomCondition.get(aPosition).mValue2 != null &&
                        mFilterCustomCondition.get(aPosition).mValue2.length() > 0)
                {
                    try
                    {
                        datePicker.setMaxDate(DateTimeUtil.convertStringToUnixTime(mFilterCustomCondition.get(aPosition).mValue2, "yyyy-MM-dd"));
                    }
                    catch (ParseException e)
                    {
                        e.printStackTrace();
                    }
                }

                new AlertDialog.Builder(mActivity)
                        .setView(datePicker)
                        .setCancelable(false)
                        .setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Formats the picked day as yyyy-MM-dd through the shared
                                // mCalendar, exactly as in the contact dialogs.
                                mCalendar.set(Calendar.YEAR, datePicker.getYear());
                                mCalendar.set(Calendar.MONTH, datePicker.getMonth());
                                mCalendar.set(Calendar.DATE, datePicker.getDayOfMonth());
                                String date = DateTimeUtil.convertDateToString(mCalendar.getTime(), "yyyy-MM-dd", TimeZone.getDefault());
                                mFilterCustomCondition.get(aPosition).mValue1 = date;

                                TextView textView_DateFrom = view.findViewById(R.id.textView_DateFrom);
                                textView_DateFrom.setText(date);

                                dialog.dismiss();

                                mCustomAdapter.putItems(mFilterCustomCondition);
                                mCustomAdapter.notifyDataSetChanged();
                            }
                        }).setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                }).show();
            }

            @Override
            public void onItemClickDateTo(View view, int groupPosition, int aPosition, int mType)
            {
                DatePicker datePicker = new DatePicker(mActivity);
                datePicker.init(mYear, mMonth - 1, mDayOfMonth, null);
                datePicker.setCalendarViewShown(false);
                // An existing from-date on the custom row becomes the minimum of this to-date
                // picker.
                if (mFilterCustomCondition.size() > aPosition &&
                        mFilterCustomCondition.get(aPosition) != null &&
                        mFilterCustomCondition.get(aPosition).mValue1 != null &&
                        mFilterCustomCondition.get(aPosition).mValue1.length() > 0)
                {
                    try
                    {
                        datePicker.setMinDate(DateTimeUtil.convertStringToUnixTime(mFilterCustomCondition.get(aPosition).mValue1, "yyyy-MM-dd"));
                    }
                    catch (ParseException e)
                    {
                        e.printStackTrace();
                    }
                }

                new AlertDialog.Builder(mActivity)
                        .setView(datePicker)
                        .setCancelable(false)
                        .setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                mCalendar.set(Calendar.YEAR, datePicker.getYear());
                                mCalendar.set(Calendar.MONTH, datePicker.getMonth());
                                mCalendar.set(Calendar.DATE, datePicker.getDayOfMonth());
                                String date = DateTimeUtil.convertDateToString(mCalendar.getTime(), "yyyy-MM-dd", TimeZone.getDefault());
                                mFilterCustomCondition.get(aPosition).mValue2 = date;

                                TextView textView_DateTo = view.findViewById(R.id.textView_DateTo);
                                textView_DateTo.setText(date);

                                dialog.dismiss();

                                mCustomAdapter.putItems(mFilterCustomCondition);
                                mCustomAdapter.notifyDataSetChanged();
                            }
                        }).setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                }).show();
            }

            @Override
            public void onItemClickOption(View view, int groupPosition, int aPosition, int mType)
            {
                int listSize = 0;
                // Labels are built from mOptions in order, so index p in the dialog is
                // mOptions.get(p).
                if (mFilterCustomCondition.get(aPosition).mOptions != null)
                {
                    listSize = mFilterCustomCondition.get(aPosition).mOptions.size();
                }
                CharSequence[] charSequenceArray = new CharSequence[listSize];
                if (mFilterCustomCondition.get(aPosition).mOptions != null)
                {
                    int j = 0;
                    for (CustomFieldContentDto dto : mFilterCustomCondition.get(aPosition).mOptions)
                    {
                        charSequenceArray[j] = dto.content;
                        j++;
                    }
                }

                // Pre-checks each option whose content equals, ignoring case, the content of an
                // option already selected. Example: a saved "red" checks an option labelled "Red".
                // Two options with the same content are both checked.
                final boolean[] flags = new boolean[listSize];
                if (mFilterCustomCondition.get(aPosition).mCustomOptionValues != null)
                {
                    for (CustomFieldContentDto dto : mFilterCustomCondition.get(aPosition).mCustomOptionValues)
                    {
                        for (int p = 0; p < listSize; p++)
                        {
                            String content = String.valueOf(charSequenceArray[p]);
                            int cresult = dto.content.compareToIgnoreCase(content);
                            if (cresult == 0)
                            {
                                flags[p] = true;
                            }
                        }
                    }
                }

                // The positive handler here is empty, because the button's own listener is
                // replaced below after show(). OK therefore never closes the dialog by itself.
                AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
                        .setCancelable(true)
                        .setMultiChoiceItems(charSequenceArray, flags, new DialogInterface.OnMultiChoiceClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked)
                            {
                                flags[which] = isChecked;
                            }
                        })
                        .setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {

                            }
                        })
                        .setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}
                        }).show();

                // With at least one option checked, the selection replaces mCustomOptionValues in
                // option order, and the dialog closes. With none checked, a toast names the field
                // and the dialog stays open, so a picklist row cannot be confirmed empty here.
                Button rightButton = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
                rightButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        boolean hasCheckItem = false;
                        for (int i = 0; i < flags.length; i++)
                        {
                            if (flags[i] == true)
                            {
                                hasCheckItem = true;
                            }
                        }

                        if (hasCheckItem == true)
                        {
                            // Cleared only after it is known that something is checked, so the
                            // earlier selection is never lost to an empty OK.
                            mFilterCustomCondition.get(aPosition).mCustomOptionValues.clear();

                            for (int i = 0; i < flags.length; i++)
                            {
                                if (flags[i] == true)
                                {
                                    mFilterCustomCondition.get(aPosition).mCustomOptionValues.add(mFilterCustomCondition.get(aPosition).mOptions.get(i));
                                }
                            }

                            // Same " ; " join as the contact dialog; for example, options A and B
                            // display as "A ; B".
                            String optinString = "";
                            for (CustomFieldContentDto dto : mFilterCustomCondition.get(aPosition).mCustomOptionValues)
                            {
                                if (optinString != null && optinString.length() > 0)
                                {
                                    optinString += " ; ";
                                }
                                optinString += dto.content;
                            }

                            TextView textView_Option = view.findViewById(R.id.textView_Option);
                            textView_Option.setText(optinString);

                            mCustomAdapter.putItems(mFilterCustomCondition);
                            mCustomAdapter.notifyDataSetChanged();

                            alertDialog.dismiss();
                        }
                        else
                        {
                            String message = String.format(getString(R.string.Tip_no_data_advance_search_field_hint),
                                    mFilterCustomCondition.get(aPosition).mLabel);
                            Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });

        // Loads the existing static rows into the new adapter. setAdapter happens later, in
        // onActivityCreated.
        mCustomAdapter.putItems(mFilterCustomCondition);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The RecyclerViews were found and the adapters filled in onCreateView, which runs before
        // this callback in the fragment lifecycle.
        mContactRecyclerViewItemList.setAdapter(mContactAdapter);
        mContactAdapter.notifyDataSetChanged();

        mCustomRecyclerViewItemList.setAdapter(mCustomAdapter);
        mCustomAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the account condition. The title is chosen by mFiledType: 15 and 16 each have their
     * own string, and any other value uses the third. Account names for the IDs in mValues are
     * joined by " ; ", and a remove button clears mFilterAccountCondition after confirmation.
     */
    private void setAccountView(FilterCondition condition)
    {
        String accountString = "";
        TextView textView_account_title = mRootView.findViewById(R.id.textView_account_title);
        if (condition.mFiledType == 15)
        {
            textView_account_title.setText(R.string.Com_advanced_search_condition_creator);
        }
        else if (condition.mFiledType == 16)
        {
            textView_account_title.setText(R.string.Com_advanced_search_condition_modifier);
        }
        else
        {
            textView_account_title.setText(R.string.Com_advanced_search_condition_owner);
        }
        textView_account_title.setVisibility(View.VISIBLE);

        // Each ID is looked up through DBManager.mCard.queryAccount. IDs with no record are
        // skipped, so the text lists only the accounts that are found.
        for (String accountID : condition.mValues)
        {
            AccountInfoLess infoLess = DBManager.mCard.queryAccount(accountID);
            if (infoLess != null)
            {
                if (accountString.length() > 0)
                {
                    accountString += " ; ";
                }
                accountString += infoLess.name;
            }
        }

        FrameLayout frameLayout_account_Remove = mRootView.findViewById(R.id.frameLayout_account_Remove);
        if (frameLayout_account_Remove != null)
        {
            frameLayout_account_Remove.setVisibility(View.VISIBLE);
            // setOnClickListener replaces any earlier listener, so calling this method repeatedly
            // does not stack remove handlers.
            frameLayout_account_Remove.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
                    .setCancelable(false)
                    .setMessage(R.string.Com_advanced_search_condition_delete)
                    .setPositiveButton(R.string.Data_Delete, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {}
                    })
                    .setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {}
                    }).show();

                    Button deleteButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    // The dialog closes only through the dismiss() call at the end, because the
                    // button listener replaces the dialog's own handler.
                    deleteButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            TextView textView_account_title = mRootView.findViewById(R.id.textView_account_title);
                            textView_account_title.setVisibility(View.GONE);

                            TextView textView_account_Value = mRootView.findViewById(R.id.textView_account_Value);
                            if (textView_account_Value != null)
                            {
                                textView_account_Value.setText(R.string.Com_advanced_search_condition_not_define);
                            }

                            mFilterAccountCondition.clear();

                            FrameLayout frameLayout_account_Remove = mRootView.findViewById(R.id.frameLayout_account_Remove);
                            if (frameLayout_account_Remove != null)
                            {
                                frameLayout_account_Remove.setVisibility(View.GONE);
                            }

                            alertDialog.dismiss();
                        }
                    });
                }
            });
        }

        // Set Account Value List Content
        if (accountString == null || accountString.length() == 0)
        {
            // Reached when mValues is empty or no ID resolves to an account. Example: two IDs with
            // no account record leave accountString empty, so the placeholder is shown, and the
            // title and remove button are hidden.
            accountString = getString(R.string.Com_advanced_search_condition_not_define);
            textView_account_title.setVisibility(View.GONE);
            frameLayout_account_Remove.setVisibility(View.GONE);
        }

        TextView textView_account_Value = mRootView.findViewById(R.id.textView_account_Value);
        if (textView_account_Value != null)
        {
            textView_account_Value.setText(accountString);
        }
    }

    /**
     * Shows the date condition as "start ~ end" and uses the not-defined string for either missing
     * bound. mFiledType 18 picks one title, and every other value picks the other. Example: start
     * S with no end displays as "S ~ " followed by the placeholder. The remove button clears
     * mFilterDateCondition after confirmation.
     */
    private void setDateView(FilterCondition condition)
    {
        TextView textView_date_title = mRootView.findViewById(R.id.textView_date_title);
        if (condition.mFiledType == 18)
        {
            textView_date_title.setText(R.string.Com_advanced_search_condition_date_type_create);
        }
        else
        {
            textView_date_title.setText(R.string.Com_advanced_search_condition_date_type_modify);
        }
        textView_date_title.setVisibility(View.VISIBLE);

        String startValue = getString(R.string.Com_advanced_search_condition_not_define);
        if (condition.mValue1 != null && condition.mValue1.length() > 0)
        {
            startValue = condition.mValue1;
        }

        String dateString = startValue + " ~ ";

        if (condition.mValue2 != null && condition.mValue2.length() > 0)
        {
            dateString += condition.mValue2;
        }
        else
        {
            dateString += getString(R.string.Com_advanced_search_condition_not_define);
        }
        TextView textView_date_Value = mRootView.findViewById(R.id.textView_date_Value);
        if (textView_date_Value != null)
        {
            textView_date_Value.setText(dateString);
        }

        FrameLayout frameLayout_date_Remove = mRootView.findViewById(R.id.frameLayout_date_Remove);
        if (frameLayout_date_Remove != null)
        {
            frameLayout_date_Remove.setVisibility(View.VISIBLE);
            // The listener is replaced on each call, so redrawing after a new date result leaves
            // one handler.
            frameLayout_date_Remove.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
                    .setCancelable(false)
                    .setMessage(R.string.Com_advanced_search_condition_delete)
                    .setPositiveButton(R.string.Data_Delete, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {}
                    })
                    .setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {}
                    }).show();

                    Button deleteButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    deleteButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            TextView textView_date_title = mRootView.findViewById(R.id.textView_date_title);
                            textView_date_title.setVisibility(View.GONE);

                            TextView textView_date_Value = mRootView.findViewById(R.id.textView_date_Value);
                            if (textView_date_Value != null)
                            {
                                textView_date_Value.setText(R.string.Com_advanced_search_condition_not_define);
                            }

                            // Only the static list and this section are reset; other conditions
                            // stay as they are.
                            mFilterDateCondition.clear();

                            FrameLayout frameLayout_date_Remove = mRootView.findViewById(R.id.frameLayout_date_Remove);
                            if (frameLayout_date_Remove != null)
                            {
                                frameLayout_date_Remove.setVisibility(View.GONE);
                            }

                            alertDialog.dismiss();
                        }
                    });
                }
            });
        }
    }

    /**
     * Turns the picker's ID list into both the displayed text and the single stored category
     * condition. Example: [ALL, A, B] shows "treeA ; treeB" and stores all three IDs, while [ALL]
     * alone shows the placeholder and leaves the list empty.
     */
    private void setCategoryView(ArrayList<String> categoryIDs)
    {
        if (categoryIDs != null && categoryIDs.size() > 0)
        {
            // Get category tree name
            String categoryTreeName = "";
            boolean isCategoryValid = false;
            for (String categoryID : categoryIDs)
            {
                // An ID is shown only if StringUtil.isValid accepts it and it is none of the ALL,
                // UNVERIFIED or FAVORITES default IDs. Each shown ID sets isCategoryValid, which
                // decides below whether a condition is stored.
                if (StringUtil.isValid(categoryID) && (!categoryID.equals(Global.DEFAULT_UUID.ALL)) &&
                    (!categoryID.equals(Global.DEFAULT_UUID.UNVERIFIED)) && (!categoryID.equals(Global.DEFAULT_UUID.FAVORITES)))
                {
                    CategoryModel categoryMode = new CategoryModel();
                    categoryMode.mGUID = categoryID;
                    // The tree name is looked up through GroupManager.queryTreeOfCategory with a
                    // CategoryModel holding only this GUID.
                    String nameTree = GroupManager.queryTreeOfCategory(mActivity, categoryMode);
                    if (StringUtil.isValid(categoryTreeName))
                    {
                        categoryTreeName += " ; ";
                    }
                    categoryTreeName += nameTree;
                    isCategoryValid = true;
                }
            }

            // Set Category Value List Content
            if (categoryTreeName == null || categoryTreeName.length() == 0)
            {
                categoryTreeName = getString(R.string.Com_advanced_search_condition_not_define);
            }

            TextView textView_category_Value = mRootView.findViewById(R.id.textView_category_Value);
            if (textView_category_Value != null)
            {
                textView_category_Value.setText(categoryTreeName);
            }

            // Cleared before the possible add, so a result with no shown ID also removes a
            // category condition stored earlier.
            mFilterCategoryCondition.clear();

            if (isCategoryValid == true)
            {
                FilterCondition condition = new FilterCondition();
                condition.mCondition = 0;
                // Stored with value type 5 and field type 12. The full ID list, including skipped
                // default IDs, goes into mValues, and mID is the current Unix time, as for every
                // condition created here.
                condition.mValueType = 5;
                condition.mFiledType = 12;
                condition.mValues.addAll(categoryIDs);
                condition.mID = DateTimeUtil.getCurrentUnixTime();
                mFilterCategoryCondition.add(condition);

                FrameLayout frameLayout_category_Remove = mRootView.findViewById(R.id.frameLayout_category_Remove);
                if (frameLayout_category_Remove != null)
                {
                    frameLayout_category_Remove.setVisibility(View.VISIBLE);
                    // The remove listener is installed only when a condition was stored, and it
                    // clears that list after confirmation.
                    frameLayout_category_Remove.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
                                    .setCancelable(false)
                                    .setMessage(R.string.Com_advanced_search_condition_delete)
                                    .setPositiveButton(R.string.Data_Delete, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {}
                                    })
                                    .setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {}
                                    }).show();

                            Button deleteButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            deleteButton.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    mFilterCategoryCondition.clear();

                                    TextView textView_category_Value = mRootView.findViewById(R.id.textView_category_Value);
                                    if (textView_category_Value != null)
                        {
                                        textView_category_Value.setText(mActivity.getResources().getString(R.string.Com_advanced_search_condition_not_define));
                                    }

                                    FrameLayout frameLayout_category_Remove = mRootView.findViewById(R.id.frameLayout_category_Remove);
                                    if (frameLayout_category_Remove != null)
                                    {
                                        frameLayout_category_Remove.setVisibility(View.GONE);
                                    }

                                    alertDialog.dismiss();
                                }
                            });
                        }
                    });
                }
            }
            else
            {
                // No shown ID: the list stays empty and the remove button is hidden, while the
                // text shows the placeholder set above.
                FrameLayout frameLayout_category_Remove = mRootView.findViewById(R.id.frameLayout_category_Remove);
                if (frameLayout_category_Remove != null)
                {
                    frameLayout_category_Remove.setVisibility(View.GONE);
                }
            }
        }
        else
        {
            // A null or empty ID list resets the category condition and its display to undefined.
            mFilterCategoryCondition.clear();

            TextView textView_category_Value = mRootView.findViewById(R.id.textView_category_Value);
            if (textView_category_Value != null)
            {
                textView_category_Value.setText(getString(R.string.Com_advanced_search_condition_not_define));
            }

            FrameLayout frameLayout_category_Remove = mRootView.findViewById(R.id.frameLayout_category_Remove);
            if (frameLayout_category_Remove != null)
            {
                frameLayout_category_Remove.setVisibility(View.GONE);
            }
        }
    }

    // After obtaining the result
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only RESULT_OK is handled, so a cancelled picker leaves the stored condition untouched.
        // Each case also needs a non-null Intent carrying its key extra.
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK)
        {
            switch (requestCode)
            {
                case CategoryPickerActivity.REQUEST_CODE_CATEGORY_PICKER:
                    if (data != null)
                    {
                        if (data.hasExtra("category_id_list"))
                        {
                            // setCategoryView both rebuilds the stored category condition and
                            // redraws the section from this list.
                            ArrayList<String> category = data.getStringArrayListExtra("category_id_list");
                            setCategoryView(category);
                        }
                    }
                    break;
                case AdvancedSearchDateActivity.REQUEST_CODE_ADVANCED_SEARCH:
                    if (data != null)
                    {
                        // Get Date Filter Info
                        if (data.hasExtra("INTENT_DATE_TYPE"))
                        {
                            // Replaces any previous date condition with one built from the
                            // returned extras. Missing type extras fall back to 18 and 7, and
                            // absent date strings stay null, which setDateView shows as the
                            // placeholder.
                            mFilterDateCondition.clear();

                            FilterCondition condition = new FilterCondition();
                            condition.mCondition = 0;
                            condition.mFiledType = data.getIntExtra("INTENT_DATE_TYPE", 18);
                            condition.mValueType = data.getIntExtra("INTENT_DATE_VALUE_TYPE", 7);
                            condition.mValue1 = data.getStringExtra("INTENT_DATE_START");
                            condition.mValue2 = data.getStringExtra("INTENT_DATE_END");
                            condition.mID = DateTimeUtil.getCurrentUnixTime();
                            mFilterDateCondition.add(condition);

                            setDateView(condition);
                        }
                    }
                    break;
                case AdvancedSearchAccountActivity.REQUEST_CODE_ADVANCED_SEARCH:
                    if (data != null)
                    {
                        // Get Account Filter Info
                        if (data.hasExtra("INTENT_ACCOUNT_TYPE"))
                        {
                            mFilterAccountCondition.clear();

                            FilterCondition condition = new FilterCondition();
                            condition.mCondition = 0;
                            // Missing extras fall back to field type 15 and value type 1, and
                            // mValues takes the returned list as it is.
                            condition.mFiledType = data.getIntExtra("INTENT_ACCOUNT_TYPE", 15);
                            condition.mValueType = data.getIntExtra("INTENT_ACCOUNT_VALUE_TYPE", 1);
                            condition.mValues = data.getStringArrayListExtra("INTENT_ACCOUNT_VALUES");
                            condition.mID = DateTimeUtil.getCurrentUnixTime();
                            // The condition is stored only when it has at least one ID, but
                            // setAccountView runs either way. An empty returned list therefore
                            // leaves no account condition, and the section shows the placeholder.
                            if (condition.mValues != null && condition.mValues.size() > 0)
                            {
                                mFilterAccountCondition.add(condition);
                            }

                            setAccountView(condition);
                        }
                    }
                    break;
            }

        }
    }

    /**
     * Re-opens the debounce flag: doInBackground sleeps MAX_BUTTON_SLEEP ms off the UI thread and
     * then sets mIsButtonProcessFinish to true. It is run on THREAD_POOL_EXECUTOR, so it does not
     * queue behind other AsyncTasks on the default serial executor.
     */
    private class WaitTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            SystemClock.sleep(MAX_BUTTON_SLEEP);

            mIsButtonProcessFinish = true;

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {}
    }

    /**
     * Menu dialog that appends one new condition to the contact or custom list, chosen by its tag.
     * It reads the outer class's static field arrays, DTO list, adapters and root view, so
     * onCreateView must have set those before it is shown.
     */
    public static class AddSearchFieldFragment extends DialogFragment
    {
        // Add filtering conditions menu List
        private static CharSequence [] mFieldArray;
        private boolean mIsContactField = true;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // A null tag, or any tag other than add_search_contact_field, selects custom fields.
            if (getTag() != null && getTag().compareToIgnoreCase("add_search_contact_field") == 0)
            {
                mFieldArray = mContactFieldArray;
                mIsContactField = true;
            }
            else
            {
                mFieldArray = mCustomFieldArray;
                mIsContactField = false;
            }

            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.Com_advanced_add_dialog_title)
                    .setItems(mFieldArray, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            FilterCondition condition = new FilterCondition();
                            condition.mCondition = 0;
                            // mLabel is the tapped menu text; the empty-value toasts on Done and
                            // in the picklist dialog name the row with it.
                            condition.mLabel = String.valueOf(mFieldArray[which]);

                            if (mIsContactField == false)
                            {
                                // Every custom condition uses field type 20 and identifies its
                                // field by GUID. The tapped index addresses mCustomFieldDtoList
                                // because mCustomFieldArray was built from it in the same order.
                                condition.mFiledType = 20;
                                condition.mCustomFieldGUID = mCustomFieldDtoList.get(which).guid;
                                CustomFieldDto dto = mCustomFieldDtoList.get(which);
                                // Maps the field's contact attribute to a value type: TEXT, EMAIL
                                // and URL to 1, NUMBER to 2, FLOAT to 6, DATE_TIME and DATE to 7,
                                // PICKLIST to 5. An attribute not listed leaves mValueType as a
                                // new FilterCondition has it.
                                switch (dto.customFieldContactAttribute)
                                {
                                    case "TEXT":
                                        condition.mValueType = 1;
                                        break;
                                    case "EMAIL":
                                        condition.mValueType = 1;
                                        break;
                                    case "URL":
                                        condition.mValueType = 1;
                                        break;
                                    case "NUMBER":
                                        condition.mValueType = 2;
                                        break;
                                    case "FLOAT":
                                        condition.mValueType = 6;
                                        break;
                                    case "DATE_TIME":
                                        condition.mValueType = 7;
                                        break;
                                    case "DATE":
                                        condition.mValueType = 7;
                                        break;
                                    case "PICKLIST":
                                        condition.mValueType = 5;
                                        // Picklist rows keep the field's option list and start
                                        // with its first option selected. The Done check for type
                                        // 5 then passes unless that option has no guid.
                                        condition.mOptions = dto.picklistContents;
                                        if (dto.picklistContents != null && dto.picklistContents.size() > 0)
                                        {
                                            condition.mCustomOptionValues.add(dto.picklistContents.get(0));
                                        }
                                        break;
                                }
                                condition.mID = DateTimeUtil.getCurrentUnixTime();
                                mFilterCustomCondition.add(condition);

                                // Refreshes the custom list immediately, so the new row appears
                                // while this dialog closes.
                                mCustomAdapter.putItems(mFilterCustomCondition);
                                mCustomAdapter.notifyDataSetChanged();

                                // Set the Custom Field Condition Area UI Status
                                LinearLayout frameLayout_custom = mRootView.findViewById(R.id.frameLayout_custom_Container);
                                // Hides the add container once the list reaches three, matching
                                // the cap checked by the add button.
                                if (mFilterCustomCondition.size() >= 3)
                                {
                                    frameLayout_custom.setVisibility(View.GONE);
                                }
                                else
                                {
                                    frameLayout_custom.setVisibility(View.VISIBLE);
                                }
                            }
                            else
                            {
                                // The menu index becomes the contact field type. Index 4 gets
                                // value type 2, indexes 0 to 11 otherwise get 1, and an index
                                // above 11 keeps a new FilterCondition's value type.
                                condition.mFiledType = which;
                                switch (which)
                                {
                                    case 0:
                                        condition.mValueType = 1;
                                        break;
                                    case 1:
                                        condition.mValueType = 1;
                                        break;
                                    case 2:
                                        condition.mValueType = 1;
                                        break;
                                    case 3:
                                        condition.mValueType = 1;
                                        break;
                                    case 4:
                                        condition.mValueType = 2;
                                        break;
                                    case 5:
                                        condition.mValueType = 1;
                                        break;
                                    case 6:
                                        condition.mValueType = 1;
                                        break;
                                    case 7:
                                        condition.mValueType = 1;
                                        break;
                                    case 8:
                                        condition.mValueType = 1;
                                        break;
                                    case 9:
                                        condition.mValueType = 1;
                                        break;
                                    case 10:
                                        condition.mValueType = 1;
                                        break;
                                    case 11:
                                        condition.mValueType = 1;
                                        break;
                                }
                                condition.mID = DateTimeUtil.getCurrentUnixTime();
                                mFilterContactCondition.add(condition);

                                mContactAdapter.putItems(mFilterContactCondition);
                                mContactAdapter.notifyDataSetChanged();

                                // Set the Contact Condition Area UI Status
                                LinearLayout frameLayout_contact = mRootView.findViewById(R.id.frameLayout_contact_Container);
                                // Same three-row cap for contact rows; at three, the add container
                                // is hidden.
                                if (mFilterContactCondition.size() >= 3)
                                {
                                    frameLayout_contact.setVisibility(View.GONE);
                                }
                                else
                                {
                                    frameLayout_contact.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    })
                    .setOnKeyListener(new DialogInterface.OnKeyListener()
                    {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                        {
                            // Back closes the dialog and consumes the key, and search and menu
                            // keys are consumed with no action. Any other key returns false and
                            // keeps its default handling.
                            if (keyCode == KeyEvent.KEYCODE_BACK)
                            {
                                dialog.dismiss();
                                return true;
                            }
                            else if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU)
                            {
                                return true;
                            }

                            return false;
                        }
                    })
                    .create();
        }
    }

    /**
     * Receives the account picked in SingleSelectedAccountFragment. Only message ACCOUNT_SELECTED_DONE with a
     * non-null obj is handled. The row it updates is the one stored in mSelectPosition and
     * mSelectView by onItemClickOption, so those two fields must be set before the selector is
     * shown. The no-argument Handler is bound to the looper of the thread that creates the
     * fragment.
     */
    private Handler mSelectedAccountHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == SingleSelectedAccountFragment.ACCOUNT_SELECTED_DONE && msg.obj != null)
            {
                // msg.obj is cast to AccountInfoLess; the selector is expected to send that type
                // with ACCOUNT_SELECTED_DONE.
                AccountInfoLess infoLess = (AccountInfoLess) msg.obj;
                if (infoLess != null)
                {
                    CustomFieldContentDto dto = new CustomFieldContentDto();
                    dto.guid = infoLess.guid;
                    dto.content = infoLess.name;
                    // The account is added as an option value carrying its guid and name. The row
                    // text then shows the first entry of mCustomOptionValues, which is the new
                    // account only when the list was empty before.
                    mFilterContactCondition.get(mSelectPosition).mCustomOptionValues.add(dto);

                    TextView textView_Option = mSelectView.findViewById(R.id.textView_Option);
                    textView_Option.setText(mFilterContactCondition.get(mSelectPosition).mCustomOptionValues.get(0).content);

                    // Reloads the adapter from the static list, so the change persists when the
                    // row is rebound.
                    mContactAdapter.putItems(mFilterContactCondition);
                    mContactAdapter.notifyDataSetChanged();
                }
            }
        }
    };
}
