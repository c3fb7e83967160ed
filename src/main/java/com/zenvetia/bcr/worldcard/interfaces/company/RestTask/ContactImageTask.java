/*
 * Downloads each typed image of one contact as Base64 text and writes the decoded bytes to the
 * public card image path for that contact and type. setInit must run before execute, because it
 * creates the Message that doInBackground fills in. The worker thread first refreshes the login.
 * It then sends one request per image and spins until the Retrofit callback clears
 * mIsWaitingResponse, so the downloads run strictly one after another. The callbacks write a
 * result code into mMessage.arg1, and onPostExecute hands that Message to the caller's Handler
 * with what set to TASK_DOWNLOAD_CONTACT_IMAGE_DONE.
 */
package com.zenvetia.bcr.worldcard.interfaces.company.RestTask;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.RestManager;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.models.ContactInfoVo;
import com.zenvetia.retrofit.models.ContactimageInfo;
import com.zenvetia.retrofit.results.MessageResponseResult;

import java.io.IOException;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Downloads the contact's images and saves them to the public card image paths
 */
public class ContactImageTask extends AsyncTask<ContactInfoVo, Integer, Void> {
    private Context mContext;
    private Handler mHandler;
    /**
     * Result carrier shared by the worker loop, the Retrofit callbacks and onPostExecute; arg1
     * ends as 0 when nothing failed, or as a negative code.
     */
    private Message mMessage;

    /**
     * Set true before each request and cleared as the last step of either callback. Because it is
     * volatile and written after arg1, the polling thread also sees the code stored just before
     * it.
     */
    private volatile boolean mIsWaitingResponse = true;
    /**
     * Every request and every saved file path uses this contact guid, not the guid of the
     * individual image.
     */
    private String mContactGuid;

    /**
     * Value placed in Message.what so the receiving Handler can tell that this task finished.
     */
    public static final int TASK_DOWNLOAD_CONTACT_IMAGE_DONE = 8010;

    /**
     * Must be called before execute, since doInBackground writes into the Message created here.
     */
    public void setInit(Context context, Handler handler, String guid) {
        mHandler = handler;
        mContext = context;
        mMessage = new Message();
        mContactGuid = guid;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(final ContactInfoVo... params) {
        // -1 remains the result when params is empty, its first element is null, or the token
        // refresh returns a negative code.
        mMessage.arg1 = -1;
        if (params != null && params.length > 0) {
            if (params[0] != null) {
                int resultCode = RestManager.refreshTokenOrLoginInApp(mContext);

                if (resultCode >= 0) {
                    String token = AppPreferenceManager.getInstance().getUserToken(
                            mContext);

                    ContactInfoVo infoVo = params[0];
                    String type = "";

                    // Set to 0 only after the login succeeds. A successful image never writes arg1
                    // again, so after the loop it holds the code of the last failed image, or 0.
                    // Example: image one fails with -2 and image two succeeds, so arg1 ends as -2.
                    mMessage.arg1 = 0;
                    for (int i = 0; i < infoVo.images.size(); i++) {
                        final ContactimageInfo imageInfo = infoVo.images.get(i);
                        if (imageInfo != null) {

                            // Entries lacking a valid type or guid are skipped and leave arg1
                            // unchanged.
                            if (StringUtil.isValid(imageInfo.type) && StringUtil.isValid(imageInfo.guid)) {
                                mIsWaitingResponse = true;

                                type = imageInfo.type;

                                // The server picks the image by contact guid plus type;
                                // imageInfo.guid is only checked for validity above.
                                RestClient.getApiContactPrivate()
                                        .get_contact_image_base64(token, mContactGuid, type)
                                        .enqueue(new Callback<MessageResponseResult>() {
                                            @Override
                                            public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response) {
                                                String msg = "";

                                                if (response.body() == null) {
                                                    RestManager.logResponseBody(response.errorBody());
                                                    msg = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), msg);
                                                } else {
                                                    msg = response.body().message;
                                                    msg = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, msg);
                                                }

                                                Log.i("ZenveTia", msg);

                                                // An HTTP failure and a missing body both map to -2.
                                                if (!response.isSuccessful() || response.body() == null) {
                                                    mMessage.arg1 = -2;
                                                } else {
                                                    if (response.body().errorCode == 200) {
                                                        String image = response.body().data;

                                                        if (image != null) {
                                                            byte[] imageBytes = Base64.decode(image, Base64.DEFAULT);
                                                            // Only non-empty decoded data replaces the stored
                                                            // file.
                                                            if (imageBytes != null && imageBytes.length > 0) {
                                                                String imagePath = ImageManager.getPublicCardImagePath(mContactGuid, imageInfo.type);

                                                                // The old file is removed before the write, so a
                                                                // failed write leaves no earlier image at that path.
                                                                FileUtil.deleteFile(imagePath);

                                                                try {
                                                                    FileUtil.writeBytesToFile(imagePath, imageBytes);
                                                                    // The resize copy works from the file just written,
                                                                    // so it must come after the write.
                                                                    FileUtil.copyFileForResize(imagePath);
                                                                } catch (IOException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        }
                                                    } else {
                                                        // 401, 469 and 485 each set their own negative code
                                                        // and restart the app through MainActivity. 498 only
                                                        // sets -25, which onPostExecute turns into a toast.
                                                        // Any other server code becomes -100.
                                                        if (response.body().errorCode == 401) {
                                                            mMessage.arg1 = -3;
                                                            MainActivity.restartApp(mContext);
                                                        } else if (response.body().errorCode == 469) {
                                                            mMessage.arg1 = -27;
                                                            MainActivity.restartApp(mContext);
                                                        } else if (response.body().errorCode == 485) {
                                                            mMessage.arg1 = -96;
                                                            MainActivity.restartApp(mContext);
                                                        } else if (response.body().errorCode == 498) {
                                                            mMessage.arg1 = -25;
                                                        } else {
                                                            mMessage.arg1 = -100;
                                                        }
                                                    }
                                                }

                                                // Cleared last, after arg1 is stored, so the waiting
                                                // loop never resumes before the result is in place.
                                                mIsWaitingResponse = false;
                                            }

                                            @Override
                                            public void onFailure(Call<MessageResponseResult> call, Throwable t) {
                                                String msg = t.getMessage();

                                                msg = String.format(Locale.US, "onFailure: [%s] [%s]", t, msg);
                                                Log.i("ZenveTia", msg);

                                                String errMsg = t.toString();
                                                // A throwable whose toString contains "Timeout" is
                                                // reported as -7; every other failure is reported as
                                                // -2.
                                                if(StringUtil.isValid(errMsg) && errMsg.contains("Timeout")) {
                                                    mMessage.arg1 = -7;
                                                } else {
                                                    mMessage.arg1 = -2;
                                                }

                                                mIsWaitingResponse = false;
                                            }
                                        });

                                // Polls every millisecond and blocks this worker thread until a
                                // callback finishes, which keeps one request in flight at a time.
                                while (mIsWaitingResponse) {
                                    SystemClock.sleep(1);
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // The Handler is optional here; without one the result is not delivered, but the toast
        // below can still appear.
        if (mHandler != null) {
            mMessage.what = TASK_DOWNLOAD_CONTACT_IMAGE_DONE;
            mHandler.sendMessage(mMessage);
        }

        // -25 comes only from server code 498, and it is the single code that shows the user a
        // warning.
        if(mMessage.arg1 == -25) {
            Toast.makeText(mContext, R.string.Com_Server_Restoring_Warning, Toast.LENGTH_LONG).show();
        }
        super.onPostExecute(result);
    }

}
