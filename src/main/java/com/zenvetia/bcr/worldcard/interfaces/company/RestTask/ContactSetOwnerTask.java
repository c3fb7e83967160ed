/*
 * Transfers ownership of a list of contacts to another account in batches of up to 100, on an
 * AsyncTask thread that blocks on each asynchronous Retrofit call. setInit must be called before
 * execute. params[0] is the list of contact guids and params[1] is a list of accounts whose first
 * entry becomes the owner. Callbacks set the shared flags and mMessage. After the first failure no
 * further batches are sent, and their guids are appended to mMessage.obj instead. onPostExecute
 * picks a toast from the flags and sends mMessage with what TASK_SET_OWNER_CONTACT_DONE, arg2
 * holding the number of guids requested.
 */
package com.zenvetia.bcr.worldcard.interfaces.company.RestTask;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.RestManager;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.ErrorCodeUtil;
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.models.AccountInfoLess;
import com.zenvetia.retrofit.models.ContactsSetOwnerVo;
import com.zenvetia.retrofit.models.GuidWithData;
import com.zenvetia.retrofit.results.ListResponseResult;

import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ContactSetOwnerTask extends AsyncTask<Object, Integer, Void> {

    /**
     * Largest number of guids sent in one request.
     */
    public static final int MAX_NUMBER_OF_CONTACTS = 100;

    public static final int TASK_SET_OWNER_CONTACT_DONE = 8007;

    private Context mContext;
    /**
     * Volatile because the Retrofit callback writes it and the background loop reads it.
     */
    private volatile boolean mIsWaitingResponse = true;
    /**
     * Set on any failure. Once set, later batches are not sent, and onPostExecute shows an error
     * toast instead of the success toast.
     */
    private boolean mIsBreak = false;
    /**
     * Set when the server tags any returned guid with "426". It does not stop the loop and only
     * affects the toast when mIsBreak is also set.
     */
    private boolean mIsMaxLimit = false;
    private boolean mIsStorageLimit = false;

    private AccountInfoLess mNewOwner;

    private Handler mHandler;

    private Message mMessage;

    /**
     * Creates the Message that doInBackground writes into, so it has to run before execute.
     */
    public void setInit(Context context, Handler handler) {
        this.mHandler = handler;
        this.mContext = context;
        mMessage = new Message();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Object... params) {
        // Both params are needed. Fewer ends the task with arg1 -2, shown through ErrorCodeUtil.
        if (params == null || params.length <= 1) {
            mMessage.arg1 = -2;
            mIsBreak = true;
            return null;
        }

        int eventCodeHttp = RestManager.refreshTokenOrLoginInApp(mContext);
        if (eventCodeHttp < 0) {
            mMessage.arg1 = eventCodeHttp;
            mIsBreak = true;
            return null;
        }

        final String userToken = AppPreferenceManager.getInstance().getUserToken(mContext);
        // Unchecked casts: arguments of another type throw ClassCastException here or when used.
        ArrayList<String> contactGuids = (ArrayList<String>) params[0];

        final ContactsSetOwnerVo newParam = new ContactsSetOwnerVo();
        ArrayList<AccountInfoLess> arrAccountInfoLesses = (ArrayList<AccountInfoLess>) params[1];
        // The first account is the new owner; its name also fills the max-limit toast.
        mNewOwner = arrAccountInfoLesses.get(0);

        if (params[1] != null) {
            newParam.newOwnerAccountGuid = mNewOwner.guid;
        }

        mIsBreak = false;
        mIsMaxLimit = false;
        mIsStorageLimit = false;

        // arg1 stays 0 unless a failure sets a client error code. arg2 is the total requested, for
        // example 250.
        mMessage.arg1 = 0;
        mMessage.arg2 = contactGuids.size();

        int contactGuidsOffset = 0;  //used to locate index number to move contact guids

        while (contactGuidsOffset < contactGuids.size()) {
            // With 250 guids, the batches are 100, 100 and 50 at offsets 0, 100 and 200.
            int nNumberOfContactsForSyncOneTime = Math.min(MAX_NUMBER_OF_CONTACTS, contactGuids.size() - contactGuidsOffset);

            //modify contact guids that would be set owner
            newParam.contactGuids.clear();
            // The one request object is reused, so its list is cleared before each batch's slice
            // is copied in.
            newParam.contactGuids.addAll(contactGuids.subList(contactGuidsOffset, contactGuidsOffset + nNumberOfContactsForSyncOneTime));
            if (!mIsBreak) {

                mIsWaitingResponse = true;
                RestClient.getApiPublicContact().setOwnerOfContacts(
                        userToken,
                        newParam
                ).enqueue(new Callback<ListResponseResult>() {
                    @Override
                    public void onResponse(Call<ListResponseResult> call, Response<ListResponseResult> response) {
                        String msg;
                        if (response.body() == null) {
                            RestManager.logResponseBody(response.errorBody());
                            msg = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "");
                        } else {
                            msg = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, response.body().message);
                        }
                        Log.i("ZenveTia", msg);

                        if (response.isSuccessful() && response.body() != null) {
                            // A batch that returns guids replaces mMessage.obj with that batch's
                            // guids.
                            if (response.body().errorCode == 200) {
                                if (response.body().data != null && response.body().data.size() != 0) {
                                    ArrayList<String> contactGuidsArray = new ArrayList<>();
                                    for (GuidWithData guidWithData : response.body().data) {
                                        if (guidWithData.data != null) {
                                            if (guidWithData.data.compareToIgnoreCase("426") == 0) {
                                                mIsMaxLimit = true;
                                            }
                                        }
                                        contactGuidsArray.add(guidWithData.guid);
                                    }

                                    mMessage.obj = contactGuidsArray;
                                }
                            } else if (response.body().errorCode == 431) { // Change Owner Failed -> Server storage is not enough
                                mIsStorageLimit = true;
                                mIsBreak = true;
                            } else {
                                // The server code is converted for ErrorCodeUtil.queryErrorMessage
                                // in onPostExecute. 401, 485 and 469 also restart the app.
                                mMessage.arg1 = ErrorCodeUtil.convertServerCodeToClientCode(response.body().errorCode);
                                mIsBreak = true;
                                if (response.body().errorCode == 401 ||
                                        response.body().errorCode == 485 ||
                                        response.body().errorCode == 469) {
                                    MainActivity.restartApp(mContext);
                                }
                            }
                        } else {
                            mMessage.arg1 = -2;
                            mIsBreak = true;
                        }
                        mIsWaitingResponse = false;
                    }

                    @Override
                    public void onFailure(Call<ListResponseResult> call, Throwable t) {
                        // Stops later batches; arg1 keeps whatever value it already holds.
                        mIsBreak = true;
                        mIsWaitingResponse = false;
                    }
                });

                // Blocks this thread until the callback clears the flag, so batches are sent one
                // at a time.
                while (mIsWaitingResponse) {
                    SystemClock.sleep(1); // wait result coming
                }
            } else {  //has break, append un-synced contact to message
                // Takes the batch at the current offset after a failure. For 250 guids with the
                // second batch failing, guids 200 to 249 are appended to whatever the first batch
                // returned.
                ArrayList<String> contactGuidsArray = new ArrayList<>();
                if (mMessage.obj != null) {
                    contactGuidsArray = (ArrayList<String>) mMessage.obj;
                }
                nNumberOfContactsForSyncOneTime = Math.min(MAX_NUMBER_OF_CONTACTS, contactGuids.size() - contactGuidsOffset);
                contactGuidsArray.addAll(contactGuids.subList(contactGuidsOffset,
                        contactGuidsOffset + nNumberOfContactsForSyncOneTime));
                mMessage.obj = contactGuidsArray;
            }

            contactGuidsOffset += nNumberOfContactsForSyncOneTime;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        // Success is shown only when no batch failed; the max-limit flag alone does not change
        // this.
        if (!mIsBreak) { // guid change owner
            Toast.makeText(mContext, R.string.Com_Public_Set_Owner_Success, Toast.LENGTH_LONG).show();
        } else {
            if (mIsMaxLimit) {
                Toast.makeText(mContext, mContext.getString(R.string.Tip_SyncMessage_ReachedMaxCount_Owning, mNewOwner.name,
                        AppPreferenceManager.getInstance().getMaxContactCountPublic(mContext)), Toast.LENGTH_LONG).show();
            } else if (mIsStorageLimit) {
                Toast.makeText(mContext, R.string.Tip_SyncMessage_ServerStorageNotEnough, Toast.LENGTH_LONG).show();
            } else {
                String errMsg = ErrorCodeUtil.queryErrorMessage(mContext, mMessage.arg1);
                Toast.makeText(mContext, errMsg, Toast.LENGTH_LONG).show();
            }
        }

        // Without a Handler the toast is still shown but no message is sent.
        if (mHandler != null) {
            mMessage.what = TASK_SET_OWNER_CONTACT_DONE;
            mHandler.sendMessage(mMessage);
        }
    }
}
