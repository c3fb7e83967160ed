/*
 * Shows and controls up to two personal e-card settings fetched from the server. Each time the
 * fragment resumes, GetMyCardTask logs in or refreshes the token and fetches the settings list. It
 * caches the first two entries in mMyCardSetting1 and mMyCardSetting2 and writes their Base64 QR
 * images to two local files, then initLayout wires the views and shows or hides each card's QR
 * panel. A card's switch runs UpdateMyCardTask to flip that card's enable flag on the server, the
 * share buttons run ShareVCardTask to send the card as a vCard file, and the download buttons copy
 * the cached QR image to Downloads. The tasks share the two setting objects, the QR paths and one
 * lazily built progress dialog, and each blocks its worker thread polling a volatile flag until
 * its Retrofit callback clears it.
 */
package com.zenvetia.bcr.worldcard.interfaces.mycard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.activities.MyCardEditorActivity;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.RestManager;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.ErrorCodeUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.models.MycardSetting;
import com.zenvetia.retrofit.results.BooleanResponseResult;
import com.zenvetia.retrofit.results.MycardSettingResponseResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Every listener and task uses the activity stored in onAttach for context, preferences and
 * starting activities, so none of them can run before attachment.
 */
public class MyCardFragment extends Fragment {

    /**
     * Set in onAttach and never cleared here, so isFragmentAlive also checks isAdded and
     * isDetached rather than trusting this reference alone.
     */
    private Activity mActivity;
    /**
     * Built on the first showProgressDialog call and then reused by all tasks, so at most one
     * dialog exists per fragment instance.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Every findViewById in initLayout and the task callbacks goes through this view, so those
     * calls need onCreateView to have run first.
     */
    private View mRootView;

    /**
     * Decoded QR images cached on disk. GetMyCardTask writes them, initLayout and UpdateMyCardTask
     * display them, and the download buttons copy them to the public Downloads folder.
     */
    private String QRCODE_FILE_1 = FileManager.IMAGES_PATH + "QRCODE_1.jpg";
    private String QRCODE_FILE_2 = FileManager.IMAGES_PATH + "QRCODE_2.jpg";
    /**
     * Starts as an empty setting and is filled from index 0 of the server list. If the list is
     * empty or the fetch fails, the defaults stay and the card is drawn from them.
     */
    private MycardSetting mMyCardSetting1 = new MycardSetting();

    /**
     * Passed to mActivity.startActivityForResult, so the editor's result goes to the host
     * activity, not to this fragment.
     */
    public static final int REQUEST_CODE_MY_CARD = 9111;

    /**
     * Filled from index 1 of the server list. With a one-entry list it keeps its default values
     * and the second card is drawn from those.
     */
    private MycardSetting mMyCardSetting2 = new MycardSetting();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.fragment_mycard, container, false);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("ZenveTia", "MyCardFragment onActivityCreated");

        // The back button finishes the whole host activity instead of popping this fragment.
        FrameLayout frameLayout = mRootView.findViewById(R.id.frameLayout_BackButton);
        frameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume refetches both settings, so returning from the editor or a share chooser
        // redraws the cards with fresh server data.
        if (isFragmentAlive()) {
            showProgressDialog();
            // The thread pool executor lets this fetch run alongside other AsyncTasks instead of
            // queuing behind them on the serial executor.
            GetMyCardTask task = new GetMyCardTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Called only from GetMyCardTask.onPostExecute, after the settings are filled. Running it
     * again on each resume replaces the earlier click listeners rather than stacking them, because
     * setOnClickListener keeps one listener per view.
     */
    private void initLayout() {

        //=========================== MyCard 1 ===========================//
        LinearLayout linearLayout_mycard_editor = mRootView.findViewById(R.id.linearLayout_mycard_editor);
        // mycardId is read at click time, so the editor gets the id from the latest fetch, not the
        // id present when the listener was set.
        if (linearLayout_mycard_editor != null) {
            linearLayout_mycard_editor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("Dbg20201106", "mMyCardSetting1.mycardId=" + mMyCardSetting1.mycardId);

                    Intent intent = new Intent();
                    intent.setClass(mActivity, MyCardEditorActivity.class);
                    intent.putExtra("card_id", mMyCardSetting1.mycardId);
                    // The editor receives only the card id. Any refresh after editing comes from
                    // onResume refetching, not from this request code.
                    mActivity.startActivityForResult(intent, REQUEST_CODE_MY_CARD);
                }
            });
        }

        Switch mSwitch = mRootView.findViewById(R.id.switch_mycard);
        if (mSwitch != null) {
            mSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The Switch has already toggled its checked state before this runs.
                    // UpdateMyCardTask.onPostExecute sets it back to match the cached enable flag,
                    // so a failed request makes the switch snap back.
                    showProgressDialog();
                    UpdateMyCardTask task = new UpdateMyCardTask();
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mMyCardSetting1);
                }
            });
        }

        LinearLayout linearLayout_mycard1_viewer = mRootView.findViewById(R.id.linearLayout_mycard1_viewer);
        if (linearLayout_mycard1_viewer != null) {
            linearLayout_mycard1_viewer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the card's public info URL in whichever app handles ACTION_VIEW for
                    // it.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mMyCardSetting1.infoUrl));
                    startActivity(intent);
                }
            });
        }

        LinearLayout linearLayout_mycard_qrcode = mRootView.findViewById(R.id.linearLayout_mycard_qrcode);
        // The enable branch uses the switch and the three layouts without null checks, so
        // fragment_mycard must contain all of them.
        if (mMyCardSetting1.enable) {
            mSwitch.setChecked(true);
            linearLayout_mycard_editor.setEnabled(true);
            linearLayout_mycard1_viewer.setEnabled(true);

            linearLayout_mycard_qrcode.setVisibility(View.VISIBLE);

            ImageView qrcode = mRootView.findViewById(R.id.imageview_mycard_qrcode);
            if (qrcode != null) {
                // decodeFile returns null when the cached file is missing or not a valid image. In
                // that case the ImageView keeps whatever it showed before.
                Bitmap imgBit = BitmapFactory.decodeFile(QRCODE_FILE_1);
                if (imgBit != null) {
                    qrcode.setImageBitmap(imgBit);
                }
            }

        } else {
            mSwitch.setChecked(false);
            linearLayout_mycard_editor.setEnabled(false);
            linearLayout_mycard1_viewer.setEnabled(false);
            linearLayout_mycard_qrcode.setVisibility(View.GONE);
        }

        ImageView share = mRootView.findViewById(R.id.imageview_mycard_qrcode_share);
        if (share != null) {
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // No progress dialog is shown for sharing. The hideProgressDialog call in
                    // ShareVCardTask does nothing unless the dialog is already showing from
                    // another task.
                    ShareVCardTask task = new ShareVCardTask();
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mMyCardSetting1.mycardId);
                }
            });
        }

        ImageView mycard_qrcode_downlaod = mRootView.findViewById(R.id.imageview_mycard_qrcode_downlaod);
        if (mycard_qrcode_downlaod != null) {
            mycard_qrcode_downlaod.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    File file1 = new File(QRCODE_FILE_1);
                    // Copies to a fixed name in the public Downloads folder, so each save of card
                    // 1 targets the same file. The toast depends only on the boolean that
                    // FileUtil.copyFile returns.
                    File file2 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), "MYCARD_QRCODE_1.jpg");
                    boolean bResult = FileUtil.copyFile(file1, file2);

                    if (bResult) {
                        Toast.makeText(getActivity(), R.string.Tip_Saved, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), R.string.Com_Public_DownloadFailed, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        //=========================== MyCard 2 ===========================//
        LinearLayout linearLayout_mycard_editor2 = mRootView.findViewById(R.id.linearLayout_mycard_editor2);
        if (linearLayout_mycard_editor2 != null) {
            linearLayout_mycard_editor2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent();
                    intent.setClass(mActivity, MyCardEditorActivity.class);
                    intent.putExtra("card_id", mMyCardSetting2.mycardId);
                    mActivity.startActivityForResult(intent, REQUEST_CODE_MY_CARD);
                }
            });
        }

        Switch mSwitch2 = mRootView.findViewById(R.id.switch_mycard2);
        if (mSwitch2 != null) {
            mSwitch2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showProgressDialog();
                    UpdateMyCardTask task = new UpdateMyCardTask();
                    // Passes the card 2 setting object itself, so UpdateMyCardTask sends its id
                    // and the negation of its current enable flag.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mMyCardSetting2);
                }
            });
        }

        LinearLayout linearLayout_mycard2_viewer = mRootView.findViewById(R.id.linearLayout_mycard2_viewer);
        if (linearLayout_mycard2_viewer != null) {
            linearLayout_mycard2_viewer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mMyCardSetting2.infoUrl));
                    startActivity(intent);
                }
            });
        }

        LinearLayout linearLayout_mycard_qrcode2 = mRootView.findViewById(R.id.linearLayout_mycard_qrcode2);
        if (mMyCardSetting2.enable) {
            mSwitch2.setChecked(true);
            linearLayout_mycard_editor2.setEnabled(true);
            linearLayout_mycard2_viewer.setEnabled(true);

            linearLayout_mycard_qrcode2.setVisibility(View.VISIBLE);

            ImageView qrcode = mRootView.findViewById(R.id.imageview_mycard_qrcode2);
            if (qrcode != null) {
                Bitmap imgBit = BitmapFactory.decodeFile(QRCODE_FILE_2);
                // Same fallback as card 1: an unreadable or missing QRCODE_FILE_2 leaves the
                // previous image in place.
                if (imgBit != null) {
                    qrcode.setImageBitmap(imgBit);
                }
            }
        } else {
            mSwitch2.setChecked(false);
            linearLayout_mycard_editor2.setEnabled(false);
            linearLayout_mycard2_viewer.setEnabled(false);
            linearLayout_mycard_qrcode2.setVisibility(View.GONE);
        }

        ImageView share2 = mRootView.findViewById(R.id.imageview_mycard_qrcode_share2);
        if (share2 != null) {
            share2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    ShareVCardTask task = new ShareVCardTask();
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mMyCardSetting2.mycardId);
                }
            });
        }

        ImageView mycard_qrcode_downlaod2 = mRootView.findViewById(R.id.imageview_mycard_qrcode_downlaod2);
        if (mycard_qrcode_downlaod2 != null) {
            mycard_qrcode_downlaod2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    File file1 = new File(QRCODE_FILE_2);
                    // Saved under a different fixed name from card 1, so saving both cards keeps
                    // two separate files in Downloads.
                    File file2 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), "MYCARD_QRCODE_2.jpg");
                    boolean bResult = FileUtil.copyFile(file1, file2);

                    if (bResult) {
                        Toast.makeText(getActivity(), R.string.Tip_Saved, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), R.string.Com_Public_DownloadFailed, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    private void showProgressDialog() {
        // Creates the dialog on first use and reuses it afterwards. Its message is taken from
        // resources once, at creation.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancelable, so the user cannot dismiss it. It stays up until a task's
            // onPostExecute calls hideProgressDialog.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage(getResources().getString(R.string.Tip_PleaseWait));
        }
        mProgressDialog.show();
    }

    private void hideProgressDialog() {
        try {
            // Dismisses only while the fragment is still alive. After the activity finishes, the
            // dialog is left alone, and any exception from dismiss is printed and swallowed.
            if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isFragmentAlive() {
        // True only while an activity is held, that activity is not finishing, and the fragment is
        // added, not being removed and not detached. onResume and ShareVCardTask.onPostExecute use
        // it to skip UI work.
        return mActivity != null && !mActivity.isFinishing() && isAdded() && !isRemoving() && !isDetached();
    }


    /**
     * Fetches both card settings in the background, fills the shared setting objects and QR files
     * from the response, then rebuilds the layout on the UI thread.
     */
    private class GetMyCardTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Volatile because the Retrofit callback clears it and the background thread polls it.
         * Without volatile, the polling loop might never see the change.
         */
        private volatile boolean mIsWaitingResponse = false;
        /**
         * -100 is the value when no callback ever set a result, for example when
         * RestClient.getMyCard() returns null and no request is sent.
         */
        private int mReturnCode = -100;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("ZenveTia", "AccountInfoFragment GetInfoTask onPreExecute");
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Makes sure a usable token exists first. A negative result skips the request and is
            // returned as is, so onPostExecute shows that error.
            mReturnCode = RestManager.refreshTokenOrLoginInApp(mActivity);
            if (mReturnCode >= 0) {

                // Reset after a successful login so that a callback path which sets no code still
                // reports -100 instead of the login result.
                mReturnCode = -100;
                String sToken = AppPreferenceManager.getInstance().getUserToken(mActivity);

                // When the client is null, the flag stays false, the wait loop ends at once and
                // the task returns -100.
                if (RestClient.getMyCard() != null) {
                    mIsWaitingResponse = true;
                    // The stored user token is passed to get_mycard_setting, the endpoint that
                    // returns the settings list.
                    Call<MycardSettingResponseResult> req = RestClient.getMyCard().get_mycard_setting(sToken);
                    req.enqueue(new Callback<MycardSettingResponseResult>() {
                        @Override
                        public void onResponse(Call<MycardSettingResponseResult> call, Response<MycardSettingResponseResult> response) {
                            String strMessage = "";
                            // Builds a log line for both shapes of reply. When there is no body,
                            // the error body is logged and the slot for the server error code
                            // shows null.
                            if (response.body() == null) {
                                RestManager.logResponseBody(response.errorBody());
                                strMessage = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), strMessage);
                            } else {
                                strMessage = response.body().message;
                                strMessage = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]",
                                        response.code(), response.isSuccessful(), response.body().errorCode, strMessage);
                            }
                            Log.i("ZenveTia", strMessage);

                            // The server's own errorCode inside the body decides the outcome. A
                            // non-2xx HTTP reply or a missing body is treated as a generic -2.
                            if (response.isSuccessful() && response.body() != null) {

                                // errorCode 200 with a null data list falls through with
                                // mReturnCode still at -100, so the user sees that error and the
                                // layout uses the old settings.
                                if (response.body().errorCode == 200) {
                                    if (response.body().data != null) {

                                        // Only index 0 feeds card 1 and index 1 feeds card 2. Any
                                        // further entries are ignored, and an empty list leaves
                                        // both cards at their previous values.
                                        if (response.body().data.size() > 0) {
                                            mMyCardSetting1.enable = response.body().data.get(0).enable;
                                            mMyCardSetting1.infoUrl = response.body().data.get(0).infoUrl;
                                            mMyCardSetting1.infoQRBase64 = response.body().data.get(0).infoQRBase64;
                                            mMyCardSetting1.mycardId = response.body().data.get(0).mycardId;

                                            // A null QR string keeps the old image file. On the UI
                                            // thread, initLayout would then show the QR from an
                                            // earlier fetch.
                                            if (mMyCardSetting1.infoQRBase64 != null) {
                                                try {
                                                    // Overwrites the cached file with the decoded image
                                                    // bytes. A decoding or write error is printed but
                                                    // does not change the return code, so the settings
                                                    // still count as loaded.
                                                    FileOutputStream fos = new FileOutputStream(QRCODE_FILE_1);
                                                    fos.write(Base64.decode(mMyCardSetting1.infoQRBase64, Base64.DEFAULT));
                                                    fos.close();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }

                                        // Same as card 1, but reads the second entry into
                                        // mMyCardSetting2 and QRCODE_FILE_2.
                                        if (response.body().data.size() > 1) {
                                            mMyCardSetting2.enable = response.body().data.get(1).enable;
                                            mMyCardSetting2.infoUrl = response.body().data.get(1).infoUrl;
                                            mMyCardSetting2.infoQRBase64 = response.body().data.get(1).infoQRBase64;
                                            mMyCardSetting2.mycardId = response.body().data.get(1).mycardId;

                                            if (mMyCardSetting2.infoQRBase64 != null) {
                                                try {
                                                    FileOutputStream fos = new FileOutputStream(QRCODE_FILE_2);
                                                    fos.write(Base64.decode(mMyCardSetting2.infoQRBase64, Base64.DEFAULT));
                                                    fos.close();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }

                                        // Success is reported only when data was present, whatever
                                        // the list size, including an empty list.
                                        mReturnCode = 0;
                                    }

                                } else if (response.body().errorCode == 401) {
                                    // For 401, 469 and 485 the app is restarted from inside the
                                    // callback, and the negative code is still returned so
                                    // onPostExecute can show its message.
                                    mReturnCode = -3;
                                    MainActivity.restartApp(mActivity);
                                } else if (response.body().errorCode == 469) {
                                    mReturnCode = -27;
                                    MainActivity.restartApp(mActivity);
                                } else if (response.body().errorCode == 485) {
                                    mReturnCode = -96;
                                    MainActivity.restartApp(mActivity);
                                } else if (response.body().errorCode == 498) {
                                    // 498 maps to -25 without a restart. ErrorCodeUtil turns every
                                    // negative code into the text the user sees.
                                    mReturnCode = -25;
                                } else if (response.body().errorCode == 404) {
                                    // -101 is the one code that makes onPostExecute finish the
                                    // host activity after the toast.
                                    mReturnCode = -101;
                                } else {
                                    mReturnCode = -2;
                                }

                            } else {
                                mReturnCode = -2;
                            }

                            // Cleared last, after all shared fields are written, so doInBackground
                            // returns only once the settings and return code are final.
                            mIsWaitingResponse = false;
                        }

                        @Override
                        public void onFailure(Call<MycardSettingResponseResult> call, Throwable t) {
                            String strMessage = t.getMessage();
                            Log.i("ZenveTia", String.format(Locale.US, "onFailure: [%s] [%s]", t, strMessage));

                            strMessage = t.toString();
                            // A transport failure whose exception text contains "Timeout" maps to
                            // -7. Every other failure maps to -2.
                            if (StringUtil.isValid(strMessage) && strMessage.contains("Timeout")) {
                                mReturnCode = -7;
                            } else {
                                mReturnCode = -2;
                            }
                            mIsWaitingResponse = false;
                        }
                    });
                }

                // Polls every millisecond until a callback clears the flag. There is no timeout,
                // so this worker thread waits for as long as Retrofit takes to call back.
                while (mIsWaitingResponse) {
                    SystemClock.sleep(1);
                }
            }
            // Returns the field that the callback filled in. onPostExecute reads the same field
            // rather than its parameter.
            return mReturnCode;
        }

        @Override
        protected void onPostExecute(Integer integer) {

            // Hides the dialog that onResume showed, before the layout is rebuilt.
            hideProgressDialog();

            // Runs even on failure, so the cards are drawn from whatever the setting objects hold,
            // which are the defaults if no fetch has ever succeeded.
            initLayout();

            // Any negative code, including -100 from a skipped request, shows a long toast with
            // the message mapped by ErrorCodeUtil.
            if (mReturnCode < 0) {
                String strTip = ErrorCodeUtil.queryErrorMessage(mActivity, mReturnCode);
                Toast.makeText(mActivity, strTip, Toast.LENGTH_LONG).show();

                // Leaves the screen entirely only for the -101 code that comes from errorCode 404.
                if (mReturnCode == -101) {
                    mActivity.finish();
                }
            }
            super.onPostExecute(integer);
        }
    }

    /**
     * Sends one card's enable toggle to the server, stores the confirmed state in whichever cached
     * setting has the same id, then refreshes both cards' views and switches.
     */
    private class UpdateMyCardTask extends AsyncTask<MycardSetting, Void, Integer> {

        private volatile boolean mIsWaitingResponse = false;
        private int mReturnCode = -100;
        /**
         * The setting passed to execute, kept so the callback can compare its id with the two
         * cached cards.
         */
        private MycardSetting mMycardSetting;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("ZenveTia", "AccountInfoFragment GetInfoTask onPreExecute");
        }

        @Override
        protected Integer doInBackground(MycardSetting... params) {
            // Same login step as the fetch task. A negative result skips the request and goes
            // straight to onPostExecute.
            mReturnCode = RestManager.refreshTokenOrLoginInApp(mActivity);
            if (mReturnCode >= 0) {

                mReturnCode = -100;
                String sToken = AppPreferenceManager.getInstance().getUserToken(mActivity);

                if (RestClient.getMyCard() != null) {
                    mIsWaitingResponse = true;
                    // params[0] is the shared mMyCardSetting1 or mMyCardSetting2 object itself,
                    // passed by the switch listener in initLayout.
                    mMycardSetting = params[0];

                    Log.i("ZenveTia", "mMycardSetting.enable=" + mMycardSetting.enable);

                    // Requests the opposite of the cached flag. Example: enable is true, so false
                    // is sent, and the flag changes only when the server's reply is applied below.
                    Call<BooleanResponseResult> req = RestClient.getMyCard().update_mycard_enable_option(sToken, !mMycardSetting.enable, mMycardSetting.mycardId);
                    req.enqueue(new Callback<BooleanResponseResult>() {

                        @Override
                        public void onResponse(Call<BooleanResponseResult> call, Response<BooleanResponseResult> response) {
                            String strMessage = "";
                            if (response.body() == null) {
                                RestManager.logResponseBody(response.errorBody());
                                strMessage = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), strMessage);
                            } else {
                                strMessage = response.body().message;
                                strMessage = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]",
                                        response.code(), response.isSuccessful(), response.body().errorCode, strMessage);
                            }
                            Log.i("ZenveTia", strMessage);

                            if (response.isSuccessful() && response.body() != null) {

                                // Only errorCode 200 updates a cached flag. Every other code
                                // leaves both settings unchanged, so the switches are reset to
                                // their earlier state.
                                if (response.body().errorCode == 200) {

                                    mReturnCode = 0;

                                    Log.i("ZenveTia", "mMycardSetting.mycardId=" + mMycardSetting.mycardId);
                                    Log.i("ZenveTia", "mMyCardSetting1.mycardId=" + mMyCardSetting1.mycardId);

                                    // Matches by id ignoring case. The server's boolean data
                                    // becomes the new enable value of any cached card with that
                                    // id.
                                    if ((mMyCardSetting1 != null) && (mMycardSetting.mycardId.compareToIgnoreCase(mMyCardSetting1.mycardId) == 0)) {
                                        mMyCardSetting1.enable = response.body().data;
                                    }

                                    if ((mMyCardSetting2 != null) && (mMycardSetting.mycardId.compareToIgnoreCase(mMyCardSetting2.mycardId) == 0)) {
                                        mMyCardSetting2.enable = response.body().data;
                                    }

                                } else if (response.body().errorCode == 401) {
                                    // Same error mapping as the fetch task, except that 404 has no
                                    // special case here and falls into the generic -2.
                                    mReturnCode = -3;
                                    MainActivity.restartApp(mActivity);
                                } else if (response.body().errorCode == 469) {
                                    mReturnCode = -27;
                                    MainActivity.restartApp(mActivity);
                                } else if (response.body().errorCode == 485) {
                                    mReturnCode = -96;
                                    MainActivity.restartApp(mActivity);
                                } else if (response.body().errorCode == 498) {
                                    mReturnCode = -25;
                                } else {
                                    mReturnCode = -2;
                                }

                            } else {
                                mReturnCode = -2;
                            }

                            // Cleared only after the cached flags are written, so onPostExecute
                            // sees the updated state.
                            mIsWaitingResponse = false;
                        }

                        @Override
                        public void onFailure(Call<BooleanResponseResult> call, Throwable t) {
                            String strMessage = t.getMessage();
                            Log.i("ZenveTia", String.format(Locale.US, "onFailure: [%s] [%s]", t, strMessage));

                            strMessage = t.toString();
                            if (StringUtil.isValid(strMessage) && strMessage.contains("Timeout")) {
                                mReturnCode = -7;
                            } else {
                                mReturnCode = -2;
                            }
                            mIsWaitingResponse = false;
                        }
                    });
                }

                // Same 1 ms polling wait as the fetch task, with no upper bound.
                while (mIsWaitingResponse) {
                    SystemClock.sleep(1);
                }
            }
            return mReturnCode;
        }

        @Override
        protected void onPostExecute(Integer integer) {

            hideProgressDialog();

            // On an error only the toast is shown. The panels keep their state, and the switch
            // refresh below still runs.
            if (mReturnCode < 0) {
                String strTip = ErrorCodeUtil.queryErrorMessage(mActivity, mReturnCode);
                Toast.makeText(mActivity, strTip, Toast.LENGTH_LONG).show();
            } else {

                // Redraws card 1 from its cached flag. This is the same logic as the enable branch
                // of initLayout, minus the switch and the listeners.
                LinearLayout linearLayout_mycard_qrcode = mRootView.findViewById(R.id.linearLayout_mycard_qrcode);
                LinearLayout linearLayout_mycard_editor = mRootView.findViewById(R.id.linearLayout_mycard_editor);
                LinearLayout linearLayout_mycard1_viewer = mRootView.findViewById(R.id.linearLayout_mycard1_viewer);

                Log.i("ZenveTia", "mMyCardSetting1.enable=" + mMyCardSetting1.enable);

                // Example: the server returned data=true for card 1, so the editor and viewer are
                // enabled, the QR panel is shown and QRCODE_FILE_1 is loaded again from disk.
                if (mMyCardSetting1.enable) {
                    linearLayout_mycard_editor.setEnabled(true);
                    linearLayout_mycard1_viewer.setEnabled(true);

                    linearLayout_mycard_qrcode.setVisibility(View.VISIBLE);

                    ImageView qrcode = mRootView.findViewById(R.id.imageview_mycard_qrcode);
                    if (qrcode != null) {
                        Bitmap imgBit = BitmapFactory.decodeFile(QRCODE_FILE_1);
                        if (imgBit != null) {
                            qrcode.setImageBitmap(imgBit);
                        }
                    }
                } else {
                    linearLayout_mycard_editor.setEnabled(false);
                    linearLayout_mycard1_viewer.setEnabled(false);
                    linearLayout_mycard_qrcode.setVisibility(View.GONE);
                }

                // Card 2 is redrawn as well, even when only card 1 was toggled, because either
                // card's cached flag may have changed.
                LinearLayout linearLayout_mycard_qrcode2 = mRootView.findViewById(R.id.linearLayout_mycard_qrcode2);
                LinearLayout linearLayout_mycard_editor2 = mRootView.findViewById(R.id.linearLayout_mycard_editor2);
                LinearLayout linearLayout_mycard2_viewer = mRootView.findViewById(R.id.linearLayout_mycard2_viewer);

                Log.i("ZenveTia", "mMyCardSetting2.enable=" + mMyCardSetting2.enable);

                if (mMyCardSetting2.enable) {
                    linearLayout_mycard_editor2.setEnabled(true);
                    linearLayout_mycard2_viewer.setEnabled(true);

                    linearLayout_mycard_qrcode2.setVisibility(View.VISIBLE);

                    ImageView qrcode = mRootView.findViewById(R.id.imageview_mycard_qrcode2);
                    if (qrcode != null) {
                        Bitmap imgBit = BitmapFactory.decodeFile(QRCODE_FILE_2);
                        if (imgBit != null) {
                            qrcode.setImageBitmap(imgBit);
                        }
                    }
                } else {
                    linearLayout_mycard_editor2.setEnabled(false);
                    linearLayout_mycard2_viewer.setEnabled(false);
                    linearLayout_mycard_qrcode2.setVisibility(View.GONE);
                }
            }

            // Runs on success and failure alike, so the switch always ends up showing the cached
            // flag rather than the state the user's tap left it in.
            Switch mSwitch = mRootView.findViewById(R.id.switch_mycard);
            if (mSwitch != null) {
                if (mMyCardSetting1.enable) {
                    mSwitch.setChecked(true);
                } else {
                    mSwitch.setChecked(false);
                }
            }

            // Same reset for the second switch, so a tap that failed to reach the server leaves
            // the switch where it was before the tap.
            Switch mSwitch2 = mRootView.findViewById(R.id.switch_mycard2);
            if (mSwitch2 != null) {
                if (mMyCardSetting2.enable) {
                    mSwitch2.setChecked(true);
                } else {
                    mSwitch2.setChecked(false);
                }
            }

            super.onPostExecute(integer);
        }
    }

    /**
     * Downloads the vCard for the card id passed to execute, saves it to a fixed file and opens a
     * share chooser with a content URI for that file.
     */
    private class ShareVCardTask extends AsyncTask<String, Void, Integer> {

        /**
         * A boxed Boolean here, but it plays the same role as in the other tasks: written by the
         * callback and polled by the background loop.
         */
        private volatile Boolean mIsWaitingResponse = false;
        /**
         * Set in doInBackground and read in onPostExecute to build the share URI.
         */
        private String mShareFilePath;
        private int mReturnCode;
        /**
         * Holds at most one URI, added in onPostExecute when the downloaded file exists.
         */
        private ArrayList<Parcelable> mUriList = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("ZenveTia", "AccountInfoFragment ShareVCardTask onPreExecute");
        }

        /**
         * Streams the response body to filePath and returns true only when the whole stream was
         * copied and flushed. Any IOException, including failing to open the file, returns false.
         */
        private boolean writeResponseBodyToDisk(ResponseBody body, String filePath) {
            try {
                File futureStudioIconFile = new File(filePath);

                InputStream inputStream = null;
                OutputStream outputStream = null;

                try {
                    // Copies 4096 bytes at a time, so the whole vCard is never held in memory at
                    // once.
                    byte[] fileReader = new byte[4096];

                    // Used only for the progress log. OkHttp reports -1 when the length is
                    // unknown, which does not affect the copy.
                    long fileSize = body.contentLength();
                    long fileSizeDownloaded = 0;

                    inputStream = body.byteStream();
                    outputStream = new FileOutputStream(futureStudioIconFile);

                    while (true) {
                        int read = inputStream.read(fileReader);

                        // read returns -1 at the end of the stream. A return of 0 just writes
                        // nothing and loops again.
                        if (read == -1) {
                            break;
                        }

                        outputStream.write(fileReader, 0, read);

                        fileSizeDownloaded += read;

                        Log.d("Dbg20230220", "file download: " + fileSizeDownloaded + " of " + fileSize);
                    }

                    // Flushed before returning true, so a failed flush counts as a failed
                    // download.
                    outputStream.flush();

                    return true;
                } catch (IOException e) {
                    return false;
                } finally {
                    if (inputStream != null) {
                        // Both streams are closed in finally. An IOException thrown while closing
                        // is caught by the outer handler and turns the result into false.
                        inputStream.close();
                    }

                    if (outputStream != null) {
                        outputStream.close();
                    }
                }
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        protected Integer doInBackground(String... params) {

            // Reset on each run. A 2xx reply other than 200, or a 200 whose body could not be
            // written, leaves it at -100, which onPostExecute treats as a failure.
            mReturnCode = -100;
            // Every share writes the same Ecard.vcf, so sharing card 2 replaces the file from an
            // earlier share of card 1.
            mShareFilePath = FileManager.V_CARD_PATH + "Ecard" + ".vcf";
            mIsWaitingResponse = true;
            // The card id is the only argument. Unlike the other two tasks, no token refresh or
            // token is used before this export call.
            Call<ResponseBody> req = RestClient.getMyCard().export_to_vcard(params[0]);
            req.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful() && response.body() != null) {

                        if (response.code() == 200) {

                            // 0 is set only when the body reached disk, so onPostExecute shares a
                            // complete file.
                            if (writeResponseBodyToDisk(response.body(), mShareFilePath)) {
                                mReturnCode = 0;
                            }

                        } else if (response.code() == 404) {
                            mReturnCode = -102;
                        }
                    } else {
                        mReturnCode = -2;
                    }
                    // Cleared after the result code is set, which ends the polling loop in
                    // doInBackground.
                    mIsWaitingResponse = false;
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    String strMessage = t.getMessage();
                    Log.i("ZenveTia", String.format(Locale.US, "onFailure: [%s] [%s]", t, strMessage));

                    strMessage = t.toString();
                    // Same timeout mapping as the other tasks, though onPostExecute shows one
                    // generic failure message for every negative code.
                    if (StringUtil.isValid(strMessage) && strMessage.contains("Timeout")) {
                        mReturnCode = -7;
                    } else {
                        mReturnCode = -2;
                    }
                    mIsWaitingResponse = false;
                }
            });

            // Same unbounded 1 ms polling wait as the other tasks.
            while (mIsWaitingResponse) {
                SystemClock.sleep(1);
            }

            return mReturnCode;
        }

        @Override
        protected void onPostExecute(Integer integer) {

            // Called before the liveness check, so a dialog left showing by another task is closed
            // even if the chooser is not opened.
            hideProgressDialog();

            // Stops here when the fragment is gone, since getResources and startActivity below
            // need an attached fragment.
            if (!isFragmentAlive()) {
                return;
            }

            // Every negative code, whether -2, -7 or -100, shows the same download-failed text
            // instead of going through ErrorCodeUtil.
            if (mReturnCode < 0) {
                String strTip = getResources().getString(R.string.Com_MyCard_download_Failed);
                Toast.makeText(mActivity, strTip, Toast.LENGTH_LONG).show();
            } else {

                // The URI comes from the FileProvider whose authority is stored in resources, so
                // the receiving app can read the file without direct file system access.
                if (FileUtil.isFileExists(mShareFilePath)) {
                    Uri coverUri = FileProvider.getUriForFile(
                            mActivity,
                            mActivity.getResources().getString(R.string.bcr_file_authorities),
                            new File(mShareFilePath));
                    mUriList.add(coverUri);
                }

                if (mUriList != null && mUriList.size() > 0) {
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

                    emailIntent.setType("application/vcf");
                    // setType replaces the type from the line above, so the intent is sent as
                    // application/x-vcard.
                    emailIntent.setType("application/x-vcard");
                    emailIntent.putExtra(Intent.EXTRA_STREAM, mUriList.get(0));
                    // Shows a chooser with an empty title, so the user picks any app that accepts
                    // a single EXTRA_STREAM of that type.
                    startActivity(Intent.createChooser(emailIntent, ""));
                }
            }

            super.onPostExecute(integer);
        }
    }
}
