// Stand-in for the maker's permissions module, which can't be had: asks the system for the permissions in the extra PERMISSION_PREF.
package com.zenvetia.permissionsmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Returns extras "ActivityPermissionsResultStatus" (0 asked and answered, 1 cancelled) and
 * "PermissionsResultStatus" (PermissionsResult).
 */
public class PermissionMain extends Activity {
    private static final int REQUEST_CODE = 1;
    private PermissionsPref mPref;

    /** Whether each permission is granted; null when there is nothing to ask. */
    public static boolean[] isPermissionsDone(Activity activity, ArrayList<String> permissionNames) {
        if (permissionNames == null || permissionNames.isEmpty()) {
            return null;
        }
        boolean[] done = new boolean[permissionNames.size()];
        for (int i = 0; i < done.length; i++) {
            done[i] = ContextCompat.checkSelfPermission(activity, permissionNames.get(i)) == PackageManager.PERMISSION_GRANTED;
        }
        return done;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPref = (PermissionsPref) getIntent().getSerializableExtra("PERMISSION_PREF");
        if (mPref == null || mPref.mPermissionNames == null || mPref.mPermissionNames.isEmpty()) {
            finishWith(1, null);
            return;
        }
        if (savedInstanceState != null) {
            return;
        }
        if (mPref.mShowReasons && mPref.mReasons != null && !mPref.mReasons.isEmpty()) {
            StringBuilder text = new StringBuilder();
            for (String reason : mPref.mReasons) {
                text.append(reason).append('\n');
            }
            new AlertDialog.Builder(this)
                    .setMessage(text.toString().trim())
                    .setCancelable(false)
                    .setPositiveButton(mPref.mButtonOkRes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            request();
                        }
                    })
                    .setNegativeButton(mPref.mButtonCancelRes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishWith(1, null);
                        }
                    })
                    .show();
        } else {
            request();
        }
    }

    private void request() {
        ActivityCompat.requestPermissions(this, mPref.mPermissionNames.toArray(new String[0]), REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CODE) {
            return;
        }
        PermissionsResult result = new PermissionsResult();
        result.mRequestNumber = mPref.mPermissionNames.size();
        for (String name : mPref.mPermissionNames) {
            result.mIsGranted.add(ContextCompat.checkSelfPermission(this, name) == PackageManager.PERMISSION_GRANTED);
        }
        finishWith(0, result);
    }

    private void finishWith(int status, PermissionsResult result) {
        Intent data = new Intent();
        data.putExtra("ActivityPermissionsResultStatus", status);
        if (result != null) {
            data.putExtra("PermissionsResultStatus", result);
        }
        setResult(status == 0 ? RESULT_OK : RESULT_CANCELED, data);
        finish();
    }
}
