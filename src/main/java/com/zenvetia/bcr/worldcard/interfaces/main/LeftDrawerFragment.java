/*
 * Builds the left navigation drawer: a sync section with an account entry, an optional my-card
 * entry and a sync button, then a category header with an editor button and a mode toggle, above a
 * RecyclerView bound to the adapter that MainActivity holds statically. Sign-in follows this path:
 * onActivityResult stores the account and calls doAuthTask, which shows a progress dialog and runs
 * an OAuthTask that reports to mHandler. mHandler dismisses the dialog, saves the key and forwards
 * it to mAuthHandler, which reveals the sync controls and may queue first-use tips. Many views
 * live in static fields so refreshUI and other classes can change them without a fragment
 * reference. onAttach must set mActivity before onCreateView runs, and the adapter is attached
 * only in onActivityCreated.
 */
package com.zenvetia.bcr.worldcard.interfaces.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.AccountInfoActivity;
import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.activities.GroupEditorActivity;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.activities.MyCardActivity;
import com.zenvetia.bcr.worldcard.activities.ToggledCategoryEditorActivity;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.database.MySetting;
import com.zenvetia.bcr.worldcard.models.category.CategoryNode;
import com.zenvetia.bcr.worldcard.services.SyncService;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.NetworkUtil;
import com.zenvetia.retrofit.task.OAuthTask;
import com.zenvetia.tipsmanager.TipsManager;
import com.zenvetia.tipsmanager.TipsWindow;
import com.zenvetia.tipsmanager.enumlib.FocusRegionType;
import com.zenvetia.tipsmanager.targets.ViewTarget;

/**
 * Left drawer fragment manages the view presenting a list of categories.
 */
public class LeftDrawerFragment extends Fragment {

    /**
     * Request codes for screens started through the host activity. Because the activity starts
     * them, their results arrive at the activity's onActivityResult, not at this fragment's.
     */
    public final static int REQUEST_CODE_GROUP_EDITOR = 9004;
    public final static int REQUEST_CODE_ACCOUNT_INFO = 9010;
    public final static int REQUEST_CODE_MY_CARD = 9011;
    public static CategoryNode mCurrentCategory = null;
    /**
     * Reset to the "all" category each time onActivityCreated runs, so a recreated drawer always
     * starts on that selection.
     */
    public static String mCurrentCategoryGUID;
    /**
     * Public static views are reassigned on every onCreateView, so they point at the most recently
     * built drawer, and they are null until the first build.
     */
    public static TextView mTextLoginLogoutLeft;
    public static ImageView mSyncImageView;
    public static FrameLayout mButtonGroupSectionSettings;
    public static TextView mNoItemTextViewTip;
    /**
     * Private static views that mAuthHandler and refreshUI show or hide. Each use null-checks them
     * because the handlers can run before onCreateView has assigned them.
     */
    private static FrameLayout mSyncFrameLayout;
    private static FrameLayout mEntryLoginLogout;
    private static FrameLayout mEntryMyCardLogout;
    /**
     * Set only when doAuthTask is called with display true. mHandler dismisses it on every message
     * it receives, whatever the result.
     */
    private static ProgressDialog mAuthenticateDialog;
    private static TextView mTextLoginLogoutRight;
    private static LinearLayout mLoginSummary;
    private static TextView mTextLoginSummary;
    private static TextView mTextGroupSection;

    /**
     * Static, so it is shared across fragment instances. doAuthTask cancels a running task before
     * it starts a new one.
     */
    private static OAuthTask mAuthTask;
    /**
     * Assigned in onAttach. Every handler and listener here uses it, so they all assume the
     * fragment is attached.
     */
    private Activity mActivity;
    private RecyclerView mRecyclerViewItemList;
    /**
     * Receives the OAuthTask result. The no-argument Handler binds to the looper of the thread
     * that creates the fragment.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Dismisses first, whatever the message holds, so the non-cancelable spinner never
            // stays up. The isFinishing check skips a closing activity, and the catch absorbs
            // exceptions thrown by dismiss, such as when the window is already detached.
            try {
                if (mAuthenticateDialog != null && mAuthenticateDialog.isShowing() && !mActivity.isFinishing()) {
                    mAuthenticateDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Only messages with what 9102 are handled. arg1 0 is the success path and arg1 -2
            // shows the warning. Any other value only clears the dialog.
            if (msg.what == 9102) {
                if (msg.arg1 == 0) {
                    String accountKey = msg.getData().getString("account_key");
                    // Persists the account key under setting 100 and clears settings 101 and 104
                    // to empty strings before the category list is reloaded.
                    AppPreferenceManager.setLoginSyncValue(mActivity, true);

                    MySetting.updateData(100, accountKey);
                    MySetting.updateData(101, "");
                    MySetting.updateData(104, "");

                    MainActivity.reloadCategoriesAdapter(mActivity);

                    // Hands the key to mAuthHandler as a new message. Message.obtain leaves what
                    // at 0, so mAuthHandler takes its non-error branch.
                    Bundle bundle = new Bundle();
                    bundle.putString("account_key", accountKey);
                    Message msgq = Message.obtain();
                    msgq.setData(bundle);
                    mAuthHandler.sendMessage(msgq);
                } else if (msg.arg1 == -2) {
                    // The tag "google_plus" is what WarningFragment uses to pick its message text.
                    DialogFragment newFragment = new LeftDrawerFragment.WarningFragment();
                    newFragment.show(mActivity.getFragmentManager(), "google_plus");
                }
            }
        }
    };
    /**
     * Applies the signed-in state to the drawer. A null or empty account_key makes it do nothing;
     * any what other than -2 is treated as a result carrying a key.
     */
    private Handler mAuthHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what != -2) {
                String accountKey = msg.getData().getString("account_key");
                if (accountKey != null && accountKey.length() > 0) {
                    // These views may still be null if the message arrives before onCreateView has
                    // run.
                    if (mSyncFrameLayout != null) {
                        mSyncFrameLayout.setVisibility(View.VISIBLE);
                    }

                    if (mSyncImageView != null) {
                        mSyncImageView.setVisibility(View.VISIBLE);
                    }

                    //判斷同步Tips
                    showLeftDrawerSyncTips();

                    if (mTextLoginLogoutRight != null) {
                        mTextLoginLogoutRight.setVisibility(View.GONE);
                    }

                    if (mLoginSummary != null) {
                        mLoginSummary.setVisibility(View.VISIBLE);
                    }

                    if (mTextLoginSummary != null) {
                        mTextLoginSummary.setVisibility(View.VISIBLE);
                        mTextLoginSummary.setText(accountKey);
                    }

                    // Reloads the categories a second time, now that the sync controls reflect the
                    // signed-in account.
                    MainActivity.reloadCategoriesAdapter(mActivity);
                }
            } else {
                // Google plus error.
                DialogFragment newFragment = new LeftDrawerFragment.WarningFragment();
                newFragment.show(mActivity.getFragmentManager(), "google_plus");
            }
        }
    };

    /**
     * Runs before onCreateView, which reads mActivity immediately to inflate child layouts and
     * query preferences.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    /**
     * Shows two tips, one on the sync button and one on the category list, only while the
     * first-login flag is set. The flag is cleared only when a click_tips message comes back, so
     * closing the tips any other way lets them appear again next time. Posting with a zero delay
     * defers the work until the current message finishes. mSyncImageView must be non-null here,
     * that is, onCreateView must already have run.
     */
    private void showLeftDrawerSyncTips(){
        if (AppPreferenceManager.getInstance().getIsFirstLoginGmail(mActivity)){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    TipsManager layer = new TipsManager(new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            switch (msg.what) {
                                case R.id.click_tips:
                                    AppPreferenceManager.getInstance().setIsFirstLoginGmail(mActivity,false);
                                    break;
                            }
                            super.handleMessage(msg);
                        }
                    });

                    String[] tipTitle = new String[]{
                            getString(R.string.Sync_click_sync),
                            getString(R.string.Tip_title_cardholder_category_button)};
                    String[] tipDescription = new String[]{
                            getString(R.string.Sync_click_sync),
                            getString(R.string.Tip_switch_category_toggled)};
                    // mSyncImageView.getId() returns the tips id assigned in onCreateView, not the
                    // id from its layout, because that id is replaced there.
                    int[] tipTarget = new int[]{
                            mSyncImageView.getId(),
                            R.id.recyclerView_ItemList};
                    // Title, description and target arrays are paired by index, so all three must
                    // have the same length.
                    for (int i = 0; i < tipTitle.length; i++) {
                        TipsWindow tipsWindow = new TipsWindow(mActivity);
                        tipsWindow.setTitle(tipTitle[i]);
                        tipsWindow.setDescription(tipDescription[i]);
                        tipsWindow.setMainTarget(new ViewTarget(tipTarget[i], mActivity));
                        tipsWindow.setMainTargetVisible(true);
                        tipsWindow.setButtonDismiss(true);
                        tipsWindow.setDrawType(FocusRegionType.CIRCLE);
                        layer.add(tipsWindow);
                    }

                    layer.play();
                }
            }, 0);
        }
    }


    /**
     * In toggled mode, the empty-list tip shows when the adapter has at most one item. For
     * example, a count of 1 shows it and a count of 2 hides it. A null adapter, or untoggled mode,
     * always hides it.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (AppPreferenceManager.getInstance().getIsToggledCategory(mActivity)) {
            if (MainActivity.mLeftDrawerAdapter != null && MainActivity.mLeftDrawerAdapter.getItemCount() <= 1) {
                mNoItemTextViewTip.setVisibility(View.VISIBLE);
            } else {
                mNoItemTextViewTip.setVisibility(View.GONE);
            }
        } else {
            mNoItemTextViewTip.setVisibility(View.GONE);
        }

        // Rebinds the rows on return, because preferences or categories may have changed while the
        // fragment was paused.
        if (MainActivity.mLeftDrawerAdapter != null) {
            MainActivity.mLeftDrawerAdapter.notifyDataSetChanged();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // View Creation
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onResume();

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_cardholder_leftdrawer, container, false);

        LinearLayout syncSectionLinearLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout_SyncSection);

        // Section:sync
        FrameLayout syncSectionActionLayout = (FrameLayout) inflater.inflate(R.layout.item_cardholder_drawer_section_start, new FrameLayout(mActivity), false);
        TextView syncSectionText = (TextView) syncSectionActionLayout.findViewById(R.id.textView_Text);
        syncSectionText.setText(R.string.Sync_WorldCardTeamContactsSync);
        syncSectionLinearLayout.addView(syncSectionActionLayout);

        ImageButton imageButton_toggled = (ImageButton) rootView.findViewById(R.id.imageButton_toggled);
        if (imageButton_toggled != null) {
            if (AppPreferenceManager.getInstance().getIsToggledCategory(mActivity)) {
                imageButton_toggled.setBackgroundResource(R.drawable.category_toggled_on);
            } else {
                imageButton_toggled.setBackgroundResource(R.drawable.category_toggled_off);
            }

            // Flips the stored toggle, then reads it back to choose the header text and icon, and
            // reloads the adapter for the new mode. findViewById on the clicked button matches the
            // button itself. mTextGroupSection is assigned further down in onCreateView, which
            // works because clicks can only arrive after that method returns.
            imageButton_toggled.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ImageButton mToggledButton = (ImageButton) view.findViewById(R.id.imageButton_toggled);

                    boolean isToggled = !AppPreferenceManager.getInstance().getIsToggledCategory(mActivity);
                    AppPreferenceManager.getInstance().setToggledCategory(mActivity, isToggled);

                    if (AppPreferenceManager.getInstance().getIsToggledCategory(mActivity)) {
                        mTextGroupSection.setText(R.string.Com_ToggleCategory);
                        mToggledButton.setBackgroundResource(R.drawable.category_toggled_on);
                    } else {
                        mTextGroupSection.setText(R.string.Com_Category);
                        mToggledButton.setBackgroundResource(R.drawable.category_toggled_off);
                    }

                    MainActivity.reloadCategoriesAdapter(mActivity);

                    //第一次點選按鈕切換字卡夾清單的提示
                    if (AppPreferenceManager.getInstance().getIsFirstOpenToggledCategory(mActivity)) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                TipsManager layer = new TipsManager(new Handler() {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        switch (msg.what) {
                                            case R.id.click_tips:
                                                AppPreferenceManager.getInstance().setIsFirstOpenToggledCategory(mActivity, false);
                                                break;
                                        }
                                        super.handleMessage(msg);
                                    }
                                });
                                String[] tipTitle = new String[]{
                                        getString(R.string.Tip_ToggleCategory_Title)};
                                String[] tipDescription = new String[]{
                                        getString(R.string.Tip_ToggleCategory_Content)};
                                int[] tipTarget = new int[]{
                                        R.id.imageView_SettingsButton};
                                for (int i = 0; i < tipTitle.length; i++) {
                                    TipsWindow tipsWindow = new TipsWindow(mActivity);
                                    tipsWindow.setTitle(tipTitle[i]);
                                    tipsWindow.setDescription(tipDescription[i]);
                                    tipsWindow.setMainTarget(new ViewTarget(tipTarget[i], mActivity));
                                    tipsWindow.setMainTargetVisible(true);
                                    tipsWindow.setButtonDismiss(true);
                                    tipsWindow.setDrawType(FocusRegionType.CIRCLE);
                                    layer.add(tipsWindow);
                                }

                                layer.play();
                            }
                        }, 0);
                    }
                }
            });
        }

        // Makes the whole row act like the toggle button. Here the clicked view is the row, so
        // findViewById searches its children, and the button must sit inside this layout for the
        // lookup to find it.
        LinearLayout toggledLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout_toggled);
        if (toggledLayout != null) {
            toggledLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ImageButton mToggledButton = (ImageButton) view.findViewById(R.id.imageButton_toggled);

                    boolean isToggled = !AppPreferenceManager.getInstance().getIsToggledCategory(mActivity);
                    AppPreferenceManager.getInstance().setToggledCategory(mActivity, isToggled);

                    if (AppPreferenceManager.getInstance().getIsToggledCategory(mActivity)) {
                        mTextGroupSection.setText(R.string.Com_ToggleCategory);
                        mToggledButton.setBackgroundResource(R.drawable.category_toggled_on);
                    } else {
                        mTextGroupSection.setText(R.string.Com_Category);
                        mToggledButton.setBackgroundResource(R.drawable.category_toggled_off);
                    }

                    MainActivity.reloadCategoriesAdapter(mActivity);

                    //第一次點選按鈕切換字卡夾清單的提示
                    if (AppPreferenceManager.getInstance().getIsFirstOpenToggledCategory(mActivity)) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                TipsManager layer = new TipsManager(new Handler() {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        switch (msg.what) {
                                            case R.id.click_tips:
                                                AppPreferenceManager.getInstance().setIsFirstOpenToggledCategory(mActivity, false);
                                                break;
                                        }
                                        super.handleMessage(msg);
                                    }
                                });
                                String[] tipTitle = new String[]{
                                        getString(R.string.Tip_ToggleCategory_Title)};
                                String[] tipDescription = new String[]{
                                        getString(R.string.Tip_ToggleCategory_Content)};
                                int[] tipTarget = new int[]{
                                        R.id.imageView_SettingsButton};
                                for (int i = 0; i < tipTitle.length; i++) {
                                    TipsWindow tipsWindow = new TipsWindow(mActivity);
                                    tipsWindow.setTitle(tipTitle[i]);
                                    tipsWindow.setDescription(tipDescription[i]);
                                    tipsWindow.setMainTarget(new ViewTarget(tipTarget[i], mActivity));
                                    tipsWindow.setMainTargetVisible(true);
                                    tipsWindow.setButtonDismiss(true);
                                    tipsWindow.setDrawType(FocusRegionType.CIRCLE);
                                    layer.add(tipsWindow);
                                }

                                layer.play();
                            }
                        }, 0);
                    }
                }
            });
        }

        // Entry:login and logout
        mEntryLoginLogout = (FrameLayout) inflater.inflate(R.layout.sync_cardholder_drawer_entry, new FrameLayout(mActivity), false);

        mTextLoginLogoutLeft = (TextView) mEntryLoginLogout.findViewById(R.id.textView_LeftText);
        //Tips功能需要的
        mTextLoginLogoutLeft.setId(R.id.tips_leftdrawer_login);

        TextView mTextLoginLogoutLeftAccount = (TextView) mEntryLoginLogout.findViewById(R.id.textView_LeftText_Account);

        mTextLoginLogoutRight = (TextView) mEntryLoginLogout.findViewById(R.id.textView_RightText);

        mLoginSummary = (LinearLayout) mEntryLoginLogout.findViewById(R.id.frameLayout_summary);
        mTextLoginSummary = (TextView) mEntryLoginLogout.findViewById(R.id.textView_summary);

        // Picks the account to display. With the public-URL flag set, the public account replaces
        // the regular one. A null or empty result leaves the entry with its layout's default texts
        // and visibility.
        String account = AppPreferenceManager.getInstance().getUserAccount(mActivity);

        boolean isPublicURL = AppPreferenceManager.getInstance().getIsPublicURL(getActivity());
        Log.i("Dbg202100819", "isPublicURL=" + isPublicURL);
        if (isPublicURL) {
            account = AppPreferenceManager.getInstance().getUserAccountPublic(mActivity);
        }

        if (account != null && account.length() > 0) {
            mTextLoginLogoutLeft.setText(R.string.Com_AccountInfo);
            mTextLoginLogoutLeftAccount.setText(account);

            if (mTextLoginLogoutRight != null) {
                mTextLoginLogoutRight.setVisibility(View.GONE);
            }

            if (mLoginSummary != null) {
                mLoginSummary.setVisibility(View.VISIBLE);
            }

            if (mTextLoginSummary != null) {
                mTextLoginSummary.setVisibility(View.VISIBLE);
                mTextLoginSummary.setText(account);
            }

        }

        // Opens account info and closes the drawer. The cast requires the host to be MainActivity.
        mEntryLoginLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("CardApp", "mEntryLoginLogout onClick");

                Intent i = new Intent();
                i.setClass(mActivity, AccountInfoActivity.class);
                mActivity.startActivityForResult(i, REQUEST_CODE_ACCOUNT_INFO);

                ((MainActivity) mActivity).mDrawer.closeDrawer(((MainActivity) mActivity).mLeftFrame);
            }
        });
        syncSectionLinearLayout.addView(mEntryLoginLogout);

        // The my-card entry is added only when the stored server major version exceeds 7. For
        // example, 8 adds it and 7 does not.
        int serverVersionMajor = AppPreferenceManager.getInstance().getServerMajorVersion(mActivity);
        Log.i("Dbg20201119", "serverVersionMajor=" + serverVersionMajor);

        if (serverVersionMajor > 7) {
            mEntryMyCardLogout = (FrameLayout) inflater.inflate(R.layout.sync_cardholder_drawer_entry, new FrameLayout(mActivity), false);

            TextView mTextMyCardLeft = (TextView) mEntryMyCardLogout.findViewById(R.id.textView_LeftText);
            mTextMyCardLeft.setText(R.string.Com_MyCard_Title);

            mEntryMyCardLogout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("CardApp", "mEntryLoginLogout onClick");

                    Intent i = new Intent();
                    i.setClass(mActivity, MyCardActivity.class);
                    mActivity.startActivityForResult(i, REQUEST_CODE_MY_CARD);

                    ((MainActivity) mActivity).mDrawer.closeDrawer(((MainActivity) mActivity).mLeftFrame);
                }
            });
            syncSectionLinearLayout.addView(mEntryMyCardLogout);
        }

        //同步按鈕位置
        mSyncFrameLayout = (FrameLayout) syncSectionActionLayout.findViewById(R.id.frameLayout_SettingsButton);
        if (mSyncFrameLayout != null) {
            if (account != null && account.length() > 0) {
                mSyncFrameLayout.setVisibility(View.VISIBLE);
            } else {
                mSyncFrameLayout.setVisibility(View.INVISIBLE);
            }
        }

        mSyncImageView = (ImageView) syncSectionActionLayout.findViewById(R.id.imageView_SettingsButton);
        if (mSyncImageView != null) {
            mSyncImageView.setBackgroundResource(R.drawable.selector_toolbar_button_sync);

            //Tip
            mSyncImageView.setId(R.id.tips_leftdrawer_login);

            mSyncImageView.setVisibility(View.VISIBLE);
            // Does nothing to sync when the service is missing or already syncing. On mobile data,
            // the first sync asks for confirmation; only the positive button clears the
            // first-cellular flag, so "later" asks again next time. A sync goes through the
            // card-holder fragment's refresh when that fragment exists, and otherwise calls doSync
            // directly. The drawer closes in every case, even while the dialog is open.
            mSyncImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MainActivity.mSyncService != null) {
                        if (!SyncService.isSyncing()) {
                            if (NetworkUtil.isMobileConnected(getContext()) &&
                                    AppPreferenceManager.getInstance().getIsFirstSyncByCellular(getContext())) {
                                new AlertDialog.Builder(getContext())
                                        .setCancelable(false)
                                        .setMessage(R.string.Tip_Asking_CellularData_Sync)
                                        .setPositiveButton(R.string.Sync_Sync, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                AppPreferenceManager.getInstance().setIsFirstSyncByCellular(getContext(), false);
                                                if (((MainActivity) mActivity).mMainFragmentPagerAdapter != null &&
                                                        ((MainActivity) mActivity).mMainFragmentPagerAdapter.mCardHolderFragment != null) {
                                                    ((MainActivity) mActivity).mMainFragmentPagerAdapter.mCardHolderFragment.setRefreshUI(true);
                                                } else {
                                                    Log.d("CardApp", "doSync[9]");
                                                    MainActivity.mSyncService.doSync(true);
                                                }
                                            }
                                        })
                                        .setNegativeButton(R.string.Sync_SyncLater, null)
                                        .show();
                            } else {
                                if (((MainActivity) mActivity).mMainFragmentPagerAdapter != null &&
                                        ((MainActivity) mActivity).mMainFragmentPagerAdapter.mCardHolderFragment != null) {
                                    ((MainActivity) mActivity).mMainFragmentPagerAdapter.mCardHolderFragment.setRefreshUI(true);
                                } else {
                                    Log.d("CardApp", "doSync[9]");
                                    MainActivity.mSyncService.doSync(true);
                                }
                            }
                        }
                    }
                    // Close drawer
                    ((MainActivity) mActivity).mDrawer.closeDrawer(((MainActivity) mActivity).mLeftFrame);
                }
            });
        }

        // Section:Group
        FrameLayout groupSectionActionLayout = (FrameLayout) inflater.inflate(R.layout.item_cardholder_drawer_section_start, new FrameLayout(mActivity), false);
        // The header text follows the current mode, matching the text the toggle listeners set.
        mTextGroupSection = (TextView) groupSectionActionLayout.findViewById(R.id.textView_Text);
        if (AppPreferenceManager.getInstance().getIsToggledCategory(mActivity)) {
            mTextGroupSection.setText(R.string.Com_ToggleCategory);
        } else {
            mTextGroupSection.setText(R.string.Com_Category);
        }

        // Replaces the layout id with a tips id so the tips library can find this button by id.
        mButtonGroupSectionSettings = (FrameLayout) groupSectionActionLayout.findViewById(R.id.frameLayout_SettingsButton);
        //Tips功能需要的
        mButtonGroupSectionSettings.setId(R.id.tips_leftdrawer_categoryeditor_button);
        mButtonGroupSectionSettings.setVisibility(View.VISIBLE);
        // An account status equal to "TEMPLATE_INVALIDATE", compared without regard to case,
        // blocks editing with a dialog. getAccountStatus must not return null, since its result is
        // dereferenced. Otherwise, with a network connection, the editor that matches the current
        // mode opens; both editors share one request code.
        mButtonGroupSectionSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check account status
                if (AppPreferenceManager.getInstance().getAccountStatus(mActivity).compareToIgnoreCase("TEMPLATE_INVALIDATE") == 0) {
                    new AlertDialog.Builder(mActivity)
                            .setCancelable(false)
                            .setMessage(R.string.Tip_AccountTemplate_warning)
                            .setPositiveButton(R.string.Com_Button_close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                } else {
                    if (NetworkUtil.isConnected(mActivity)) {
                        if (AppPreferenceManager.getInstance().getIsToggledCategory(mActivity)) {
                            mActivity.startActivityForResult(new Intent(mActivity, ToggledCategoryEditorActivity.class), REQUEST_CODE_GROUP_EDITOR);
                        } else {
                            mActivity.startActivityForResult(new Intent(mActivity, GroupEditorActivity.class), REQUEST_CODE_GROUP_EDITOR);
                        }
                    } else {
                        Toast.makeText(mActivity, R.string.Net_network_error_unavailable, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Added after the entries, so the order is sync header, login entry, optional my-card
        // entry, then the category header.
        syncSectionLinearLayout.addView(groupSectionActionLayout);

        // Categories
        mRecyclerViewItemList = (RecyclerView) rootView.findViewById(R.id.recyclerView_ItemList);
        // Only the layout manager is set here. The adapter is attached in onActivityCreated, once
        // the host activity has finished its own creation.
        mRecyclerViewItemList.setLayoutManager(new LinearLayoutManager(mActivity));

        mNoItemTextViewTip = (TextView) rootView.findViewById(R.id.textView_tipForNoItemList);

        return rootView;
    }
    ///////////////////////////////////////////////////////////////////////////
    // Implements
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // If MainActivity has no adapter yet, setAdapter(null) leaves the list empty until a later
        // reload. The empty-tip rule matches the one in onResume.
        super.onActivityCreated(savedInstanceState);

        // Start with the "all" category selected.
        mCurrentCategoryGUID = Global.DEFAULT_UUID.ALL;

        // Set up the runtime category view.
        mRecyclerViewItemList.scrollToPosition(0);
        mRecyclerViewItemList.setAdapter(MainActivity.mLeftDrawerAdapter);

        if (AppPreferenceManager.getInstance().getIsToggledCategory(mActivity)) {
            if (MainActivity.mLeftDrawerAdapter != null && MainActivity.mLeftDrawerAdapter.getItemCount() <= 1) {
                mNoItemTextViewTip.setVisibility(View.VISIBLE);
            } else {
                mNoItemTextViewTip.setVisibility(View.GONE);
            }
        } else {
            mNoItemTextViewTip.setVisibility(View.GONE);
        }

        if (MainActivity.mLeftDrawerAdapter != null) {
            MainActivity.mLeftDrawerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only a RESULT_OK result with request code 9101 does anything, and it then needs a non-null
     * data intent carrying the old and new account keys.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    default:
                        break;
                    case 9101:
                        String old_account = data.getStringExtra("old_account_key");
                        String account = data.getStringExtra("account_key");

                        // Saves the new key under setting 100 before authenticating, so it is
                        // stored even if the task fails. The task is started with the dialog shown
                        // and request code 9101.
                        MySetting.updateData(100, account);
                        AppPreferenceManager.setLoginSyncValue(mActivity, true);

                        Log.i("CardApp", "onActivityResult getSyncAccount=" + account);

                        doAuthTask(mActivity, old_account, account, true, 9101);
                        break;
                }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Others
    ///////////////////////////////////////////////////////////////////////////

    private void doAuthTask(Activity activity, String old_account, final String account, boolean display,
                            int request_code_authenticate) {
        // Cancels an unfinished earlier request, so a quick second result replaces the first.
        if (mAuthTask != null && !mAuthTask.isCancelled()) {
            mAuthTask.cancel(true);
        }

        // With display false, no dialog is created and the field keeps any earlier dialog.
        // mHandler checks isShowing before it dismisses.
        if (display) {
            mAuthenticateDialog = showProgressDialog(activity);
            if (mAuthenticateDialog != null) {
                mAuthenticateDialog.show();
            }
        }
        // The task reports back through mHandler, which dismisses the dialog and applies the
        // result.
        mAuthTask = new OAuthTask(mActivity, mHandler, old_account, account, request_code_authenticate);
        mAuthTask.execute();
    }


    /**
     * Builds the dialog without showing it. It is indeterminate and not cancelable, so only
     * mHandler's dismiss removes it.
     */
    private static ProgressDialog showProgressDialog(Activity activity) {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getResources().getString(R.string.Sync_auth_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    /**
     * Static, so other classes can apply the signed-in state without a fragment reference. It
     * reads the account from setting 100. Unlike mAuthHandler, it shows no tips and does not
     * reload categories, and its null checks skip any view not yet created.
     */
    public static void refreshUI() {
        if (mSyncFrameLayout != null) {
            mSyncFrameLayout.setVisibility(View.VISIBLE);
        }

        if (mSyncImageView != null) {
            mSyncImageView.setVisibility(View.VISIBLE);
        }

        if (mTextLoginLogoutRight != null) {
            mTextLoginLogoutRight.setVisibility(View.GONE);
        }

        if (mLoginSummary != null) {
            mLoginSummary.setVisibility(View.VISIBLE);
        }

        if (mTextLoginSummary != null) {
            String account = MySetting.queryData(100);

            mTextLoginSummary.setVisibility(View.VISIBLE);
            mTextLoginSummary.setText(account);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Inner class
    ///////////////////////////////////////////////////////////////////////////

    public static class WarningFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Stays 0 unless the tag matches, and "google_plus" is the only tag mapped to a
            // message. The fragment must be shown with a tag, because getTag() is dereferenced.
            int messageResId = 0;

            if (getTag().equalsIgnoreCase("google_plus")) {
                messageResId = R.string.Sync_account_plus_error_message;
            }

            return new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                    .setMessage(messageResId)
                    .setPositiveButton(R.string.Com_Button_OK,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            })

                    .setOnKeyListener(new Dialog.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode,
                                             android.view.KeyEvent event) {
                            // Back dismisses the dialog and consumes the key. Menu and search are
                            // also consumed, so they do nothing. Every other key returns false and
                            // is passed on.
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                dialog.dismiss();
                                return true;
                            }
                            if (keyCode == KeyEvent.KEYCODE_MENU) {
                                return true;
                            }

                            return keyCode == KeyEvent.KEYCODE_SEARCH;
                        }
                    }).create();
        }
    }
}
