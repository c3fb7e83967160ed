/*
 * Shows a dialog listing installed applications so the user can pick one to import from.
 * setAppList supplies the apps, the host activity and whether leaving should finish that activity,
 * and it must be called before onCreateDialog. Picking an app with a valid version launches its
 * backup/restore screen for a result; otherwise its store page opens with an upgrade notice.
 * Leaving through that notice or the back key either dismisses the dialog or finishes the host
 * activity.
 */
package com.zenvetia.bcr.worldcard.interfaces.importPage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvetia.bcr.worldcard.activities.ImportActivity;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.VersionUtil;

import java.util.ArrayList;

public class AppImportDialogFragment extends DialogFragment {
    /**
     * Row positions index this list directly, so the click handler's which maps to the app shown
     * in that row.
     */
    private ArrayList<ApplicationInfo> mAppList = new ArrayList<ApplicationInfo>();
    private boolean mIsFinish = false;
    private Activity mActivity;
    public final static int APP_SELECTED_CANCEL = 200;
    public final static int APP_SELECTED_DONE   = 201;

    public class AppAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<ApplicationInfo> apps;
        public AppAdapter(Context context, ArrayList<ApplicationInfo> apps) {
            this.apps = apps;
            this.context = context;
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        /**
         * Items are reached only by position through mAppList, so getItem returns null and
         * getItemId returns 0.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        private Drawable getAppIcon(Context context, ApplicationInfo app) {
            PackageManager packageManager = context.getPackageManager();
            Drawable iconDrawable = packageManager.getApplicationIcon(app);
            return iconDrawable;
        }

        private String getAppName(Context context, ApplicationInfo app) {
            return String.valueOf(context.getPackageManager().getApplicationLabel(app));
        }

        /**
         * Reuses the recycled row, inflating only when none is given, and looks up the icon and
         * label from PackageManager on each bind.
         */
        @Override
        public View getView(int position, View coverView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(coverView == null) {
                coverView = inflater.inflate(R.layout.app_listview,null);
            }
            ((ImageView)coverView.findViewById(R.id.app_icon)).setImageDrawable(getAppIcon(this.context,this.apps.get(position)));
            ((TextView)coverView.findViewById(R.id.app_name)).setText(getAppName(this.context,this.apps.get(position)));
            return coverView;
        }
    }

    /**
     * The list is kept by reference, and aIsFinish decides whether leaving the dialog dismisses it
     * or finishes aActivity.
     */
    public void setAppList(Activity aActivity,ArrayList<ApplicationInfo> appList,boolean aIsFinish) {
        mActivity = aActivity;
        mAppList = appList;
        mIsFinish = aIsFinish;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With a null or empty list, no dialog is built and null is returned.
        if( mAppList != null &&
            mAppList.size() > 0)
        {
            // Use the Builder class for convenient dialog construction
            ListAdapter lAppListAdapter = new AppAdapter(getActivity(), mAppList);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setAdapter(lAppListAdapter,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // A package that passes VersionUtil.isPackageValidVersion gets an
                            // explicit intent to a fixed backup/restore class inside it, flagged
                            // with the WCC_IMPORT extra. The chosen package is also recorded in
                            // ImportActivity's static field, and the result returns to mActivity
                            // under request code 9803, not to this fragment.
                            String packageName = mAppList.get(which).packageName;
                            if(VersionUtil.isPackageValidVersion(getActivity(),packageName)) //版本是否正確
                            {
                                Intent intent = new Intent();
                                intent.setComponent(new ComponentName(packageName, "com.zenvetia.bcr.worldcard.activities.BackupRestoreActivity"));
                                intent.putExtra("WCC_IMPORT", true);
                                ImportActivity.mWcmPackageName = packageName;
                                mActivity.startActivityForResult(intent, 9803);
                            }
                            else{
                                // Otherwise the store page for that package is opened and an
                                // upgrade toast is shown.
                                String lURLStr = "https://play.google.com/store/apps/details?id=";	//Google Play URL
                                lURLStr = lURLStr + packageName;

                                final String lURLGP = lURLStr;
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                browserIntent.setData(Uri.parse(lURLGP));
                                startActivity(browserIntent);
                                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.Com_Upgrade_App), Toast.LENGTH_LONG).show();
                                // With mIsFinish false only the dialog closes; with true the host
                                // activity finishes instead, if one was given.
                                if(!mIsFinish)
                                {
                                    dialog.dismiss();
                                }
                                else
                                {
                                    if(mActivity != null)
                                    {
                                        mActivity.finish();
                                    }
                                }
                            }
                        }
                    });
            // Create the AlertDialog object and return it
            AlertDialog dialog = builder.create();
            // Touches outside the dialog cannot close it.
            dialog.setCanceledOnTouchOutside(false);

            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    boolean flag = false;
                    Log.i("Dev20210830","keyCode="+keyCode);
                    // Back is consumed and handled like the store branch's exit; other keys return
                    // false and get default handling.
                    if(keyCode == KeyEvent.KEYCODE_BACK){
                        flag = true;
                        if(!mIsFinish)
                        {
                            dialog.dismiss();
                        }
                        else
                        {
                            if(mActivity != null)
                            {
                                mActivity.finish();
                            }
                        }
                    }
                    return flag;
                }
            });
			return dialog;
        }
        else
        {
            return null;
        }
    }
}
