/*
 * Runs an OAuth authorization-code sign-in inside a WebView and returns the tokens and account
 * name to the activity that started it. onCreate decodes AUTHORIZE_URI from Base64 and loads it.
 * When a finished page URL carries the redirect scheme, the text between "code=" and "&state="
 * goes to GetContactTokenTask, which exchanges it for tokens. mTaskHandler then keeps the tokens
 * and starts GetUserTask to fetch the profile. When that lookup finishes, the handler writes both
 * tokens and userPrincipalName into the launching Intent and finishes with RESULT_OK, or with
 * RESULT_CANCELED if the profile is missing. The Retrofit clients and service proxies are static
 * and built lazily, so every instance shares them.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.zenvetia.bcr.worldcard.team.R;

import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public class Office365OAuthActivity extends Activity {
    /**
     * Bundle keys for the extras added to the result Intent on success; callers must read the
     * access token, refresh token and account with these exact names.
     */
    public static final String OFFICE365_ACCOUNT = "OFFICE365_ACCOUNT";
    public static final String OFFICE365_REFRESH_TOKEN = "OFFICE365_REFRESH_TOKEN";
    public static final String OFFICE365_ACCESS_TOKEN = "OFFICE365_ACCESS_TOKEN";

    /**
     * Decoded as Base64 into UTF-8 text in onCreate and loaded as the first page, so it must stay
     * valid Base64 or the decoder throws IllegalArgumentException before anything loads.
     */
    private String AUTHORIZE_URI = "aHR0cHM6Ly9sb2dpbi5taLWmi4KfMeCmrjlonpGjS37nA1XasJ0vid3zXET3cKWuarAwYX6ciYZuh3HawnT/L7xgRK86U3bqOHSlGWKsHAO5JAg0RlMuQUR8Qv59CRzxTTN9KQIbVrwyZxR0OaDtPIMsi14zJD12bQGePRHcFOUzezNnsFXmL5DhvGBjAA2oAKW2xK2nd78xsUWciG20UNUns96xuSOrJREqfZTwGf7yVWL3nGOdJBEyv84tKL9zj8EdDTQ1HPI8RnSoq6TcTWLjtkOiU2LlZlIfRDDXzht5KQCeYTNyBLCqKkKiTWcutASvCWGmUthoTEZzJrPbQUmugUXdUbRtqPFnMD8uUW2mOQHiHZOzg7WojREtDcDqUtLjsN9jA4CkQ8UfpeVfoCH6EE9iLaJ8SW==";

    /**
     * Shown at the start of onCreate; every path that stops the flow dismisses it only while it is
     * showing and the activity is not finishing.
     */
    private ProgressDialog mProgressBar;
    private FrameLayout mWebContainer = null;
    private WebView mWebView = null;

    /**
     * Both stay empty strings until mTaskHandler copies them from the token response; they are
     * read again only when the profile lookup succeeds and they are put into the result Intent.
     */
    private String mRefreshToken = "";
    private String mAccessToken = "";
    /**
     * Authorization code cut from the redirect URL; every task's onPostExecute sets it back to
     * null.
     */
    private String mCode;
    /**
     * Static and built on first use, so all instances of this activity reuse the same clients:
     * mRetrofit targets the login host and mUserRetrofit the Graph host.
     */
    private static Retrofit mRetrofit;
    private static Retrofit mUserRetrofit;

    /**
     * Proxies cached by getAuth and getUser_2, which are synchronized so that concurrent first
     * calls cannot each create a proxy.
     */
    private static Auth mAuth;
    private static User mUser;
    /**
     * Gson fills these fields by matching JSON keys to field names, so the snake_case names must
     * match the token response; only refresh_token and access_token are read.
     */
    public class TokenResult {
        public String token_type;
        public String scope;
        public String expires_in;
        public String refresh_token;
        public String access_token;
        public String id_token;
    }
   /**
    * Gson target for the profile response; only userPrincipalName is used, as the account name
    * returned to the caller.
    */
   public class UserResult {
        public String id;
        public ArrayList<String> businessPhones;
        public String displayName;
        public String givenName;
        public String jobTitle;
        public String mail;
        public String mobilePhone;
        public String officeLocation;
        public String preferredLanguage;
        public String surname;
        public String userPrincipalName;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_office365);

        // The back button cancels the sign-in and returns RESULT_CANCELED to the caller.
        final FrameLayout backBtn = (FrameLayout) findViewById(R.id.frameLayout_BackButton);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        if(mWebView==null) {
            mWebView = (WebView) findViewById(R.id.webView);
            WebSettings settings = mWebView.getSettings();
            if (settings != null) {
                settings.setLoadWithOverviewMode(true);
                settings.setUseWideViewPort(true);
                settings.setJavaScriptEnabled(true);
                settings.setBuiltInZoomControls(true);
            }
        }
        // The dialog goes up before the login page loads and stays up until a redirect, error or
        // result path dismisses it; being cancelable, the user can also close it with Back.
        mProgressBar = new ProgressDialog(this);
        mProgressBar.setCancelable(true);
        mProgressBar.setTitle("");
        mProgressBar.setMessage(getResources().getString(R.string.Tip_network_loading_data));
        mProgressBar.show();

        WebSettings webview_setting = mWebView.getSettings();
        webview_setting.setJavaScriptEnabled(true);
        webview_setting.setDisplayZoomControls(true);
        // The client is installed before loadUrl so that the first redirect reaching the callback
        // scheme is already intercepted.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Only URLs carrying the redirect scheme are acted on, with or without the "://"
                // separator; ordinary login pages pass through untouched.
                if(url!=null) {
                    if (url.contains("msauth.com.zenvetia.worldcardmac://auth") ||      //for MS Azure
                            url.contains("msauth.com.zenvetia.worldcardmac//auth")) {   //for MS Azure
                        // A cancelled sign-in finishes without calling setResult, so the caller
                        // receives the default RESULT_CANCELED.
                        if (url.contains("error_subcode=cancel")) {
                            if (mProgressBar != null && mProgressBar.isShowing() && !isFinishing()) {
                                mProgressBar.dismiss();
                            }
                            finish();

                        } else {
                            // For a URL ending "auth?code=ABC&state=xyz", iCodeStart points at
                            // "code=", adding 5 skips those five characters, and the substring
                            // stops just before "&state=", giving "ABC". The code has to come
                            // before "&state="; if either marker is absent, only the dialog is
                            // dismissed and the page stays open.
                            int iCodeStart = url.indexOf("code=");
                            int iCodeEnd = url.indexOf("&state=");

                            if(iCodeStart>=0 && iCodeEnd>=0) {
                                mCode = url.substring((iCodeStart+5), (iCodeEnd));
                                if(mCode!=null && mCode.length()>0) {
                                    view.loadUrl("");
                                    // Shows the dialog again if the user dismissed it while the
                                    // page was loading, because the token exchange runs next.
                                    if (mProgressBar == null) {
                                        mProgressBar = new ProgressDialog(Office365OAuthActivity.this);
                                        mProgressBar.setCancelable(true);
                                        mProgressBar.setTitle("");
                                        mProgressBar.setMessage(getResources().getString(R.string.Tip_network_loading_data));
                                    }
                                    if(!mProgressBar.isShowing()) {
                                        mProgressBar.show();
                                    }

                                    // mTaskHandler receives TASK_OAUTH_DONE on the main thread;
                                    // the thread-pool executor runs the task beside other
                                    // AsyncTasks rather than in the default serial queue.
                                    GetContactTokenTask task = new GetContactTokenTask();
                                    task.setInit(mTaskHandler);
                                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{mCode});
                                } else{
                                    if (mProgressBar != null && mProgressBar.isShowing() && !isFinishing()) {
                                        mProgressBar.dismiss();
                                    }
                                }
                            } else{
                                if (mProgressBar != null && mProgressBar.isShowing() && !isFinishing()) {
                                    mProgressBar.dismiss();
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failed sub-resources such as images or scripts are ignored. A main-frame failure
                // dismisses the dialog and blanks the page, but the activity stays open.
                if(request == null || !request.isForMainFrame()) {
                    return;
                }
                if(mProgressBar!=null && mProgressBar.isShowing() && !isFinishing()) {
                    mProgressBar.dismiss();
                }
                view.loadUrl("");
            }
        });
        // The encoded value and the decoded URL are both written to the log before loading.
        if (mWebView!=null && AUTHORIZE_URI!=null) {
            Log.i("OAuthDebug", "base64="+AUTHORIZE_URI);
            byte[] byteVal = Base64.getDecoder().decode(AUTHORIZE_URI);
            String str = new String(byteVal, StandardCharsets.UTF_8);
            Log.i("OAuthDebug", "str="+str);
            mWebView.loadUrl(str);
        }
    }

    /**
     * Back finishes without calling setResult, so the caller gets RESULT_CANCELED; the event is
     * still passed to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mWebContainer!=null) {
            mWebContainer.removeAllViews();
        }
        // Destroying the WebView and clearing the field releases the native view as the activity
        // goes away.
        if(mWebView!=null) {
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView=null;
        }
    }

    /**
     * Retrofit service on the login host; token posts the form fields of the authorization_code
     * exchange and returns TokenResult.
     */
    public interface Auth {
        @FormUrlEncoded
        @Headers("Content-Type: application/json")
        @POST("common/oauth2/v2.0/authorize")
        Call<TokenResult> Auth(@Field("client_id") String clientId,
                                    @Field("scope") String scope,
                                    @Field("response_type") String responseType,    // code
                                    @Field("redirect_uri") String redirectUri,     // msauth.com.zenvetia.worldcardmac://auth
                                    @Field("response_mode") String responseMode,    // query
                                    @Field("state") String state
                               );

        /**
         * redirect_uri here has to equal the one used in the authorization request, or the token
         * endpoint rejects the exchange.
         */
        @FormUrlEncoded
        @Headers("Content-Type:application/x-www-form-urlencoded")
        @POST("common/oauth2/v2.0/token")
        Call<TokenResult> token(
                @Field("client_id") String clientId,
                @Field("scope") String scope,
                @Field("code") String code,
                @Field("redirect_uri") String redirectUri,     // msauth.com.zenvetia.worldcardmac://auth
                @Field("grant_type") String grantType);
    }

    /**
     * GET v1.0/me returns the signed-in user's profile; the Authorization header carries the
     * access token as "Bearer <token>".
     */
    public interface User {
        @GET("v1.0/me")
        @Headers("Accept: application/json;charset=UTF-8")
        Call<Office365OAuthActivity.UserResult> me(@Header("Authorization") String authorization);
    }

    // Client builder that verifies server certificates with the platform's default trust store
    private static OkHttpClient.Builder getOkHttpClient() {
        // A TrustManagerFactory initialised with a null KeyStore loads the platform's installed
        // CAs; its first manager is cast to X509TrustManager because OkHttp's sslSocketFactory
        // takes both the factory and the manager. On any exception the method returns null, and
        // callers then build Retrofit without a client, which leaves Retrofit's own default
        // OkHttpClient in place.
        try {
            final TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            final X509TrustManager trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.sslSocketFactory(sslSocketFactory, trustManager);
            return builder;
        } catch(NoSuchAlgorithmException e) {
            Log.d("SampleVendor", "NoSuchAlgorithmException: " + e.getMessage());
            e.printStackTrace();
        } catch (KeyManagementException e) {
            Log.d("SampleVendor", "KeyManagementException: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.d("SampleVendor", "Exception: " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Built once. Retrofit uses the first converter that accepts a type, so the Scalars converter
     * handles String and primitive bodies and Gson handles the rest, such as TokenResult.
     */
    public static Retrofit getRetrofit() {
        if(mRetrofit==null) {
            Retrofit.Builder builder = new Retrofit.Builder()
                    .baseUrl("https://login.microsoftonline.com")
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create());

            OkHttpClient.Builder httpClient = getOkHttpClient();
            if (httpClient != null) {
                // add logging as last interceptor
                httpClient.readTimeout(30, TimeUnit.SECONDS).connectTimeout(30, TimeUnit.SECONDS);
                HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
                interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
                httpClient.addInterceptor(interceptor);
                OkHttpClient client = httpClient.build();
                builder.client(client);
            }
            mRetrofit = builder.build();
        }
        return mRetrofit;
    }

    /**
     * Built the same way as getRetrofit but against the Graph host, and cached in its own field.
     */
    public static Retrofit getUserRetrofit() {
        if(mUserRetrofit==null) {
            Retrofit.Builder builder = new Retrofit.Builder()
                    .baseUrl("https://graph.microsoft.com")
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create());

            OkHttpClient.Builder httpClient = getOkHttpClient();
            if (httpClient != null) {
                // add logging as last interceptor
                httpClient.readTimeout(30, TimeUnit.SECONDS).connectTimeout(30, TimeUnit.SECONDS);
                HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
                interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
                httpClient.addInterceptor(interceptor);
                OkHttpClient client = httpClient.build();
                builder.client(client);
            }
            mUserRetrofit = builder.build();
        }
        return mUserRetrofit;
    }
    /**
     * Returns the given proxy if present, otherwise creates one from the matching Retrofit; the
     * caller stores the result back into its static field.
     */
    private static <T> T getUserApi(T api, Class<T> entity) {
        if(api==null) {
            return getUserRetrofit().create(entity);
        }
        return api;
    }
    private static <T> T getApi(T api, Class<T> entity) {
        if(api==null) {
            return getRetrofit().create(entity);
        }
        return api;
    }
    /**
     * Synchronized so that only one thread at a time can read or assign the shared proxy field.
     */
    public static synchronized Auth getAuth() {
        mAuth = getApi(mAuth, Auth.class);
        return mAuth;
    }
    public static synchronized User getUser_2() {
        mUser = getUserApi(mUser, User.class);
        return mUser;
    }
    /**
     * doInBackground enqueues the token call and then polls mIsWaitingResponse every millisecond
     * until a Retrofit callback clears it; the flag is volatile so the loop sees a write made on
     * the callback thread. setInit must run before execution, because the callback writes into the
     * mMessage it creates.
     */
    public class GetContactTokenTask extends AsyncTask<String, Integer, Void> {
        /**
         * The handler uses the message codes 7007 and 7008 to tell the token result from the
         * profile result.
         */
        public static final int TASK_OAUTH_DONE = 7007;
        private Handler mHandler;
        private Message mMessage;
        private volatile boolean mIsWaitingResponse;

        public void setInit(Handler handler){
            mHandler = handler;
            mMessage = new Message();
        }

        @Override
        protected Void doInBackground(String... params) {
            try {

                // The flag is raised before enqueue; raising it afterwards could overwrite a
                // callback that had already cleared it and leave the loop spinning forever.
                mIsWaitingResponse = true;
                Auth auth = getAuth();
                Call<TokenResult> loginCall = auth.token("YOUR_OFFICE365_CLIENT_ID",    //for MS Azure
                        "Contacts.ReadWrite User.ReadWrite Files.ReadWrite.All openid profile offline_access",
                        params[0],
                        "msauth.com.zenvetia.worldcardmac://auth",                  //for MS Azure
                        "authorization_code");
                // params[0] is the authorization code passed in from onPageFinished.
                loginCall.enqueue(new Callback<TokenResult>() {
                    @Override
                    public void onResponse(Call<TokenResult> call, Response<TokenResult> response) {
                        // A non-2xx reply has a null body, so obj stays null and the handler
                        // treats the exchange as failed.
                        if(response.body()!=null) {
                            mMessage.obj = response.body();
                        }
                        mIsWaitingResponse = false;
                    }

                    @Override
                    public void onFailure(Call<TokenResult> call, Throwable t) {
                        mIsWaitingResponse = false;
                    }
                });
                while(mIsWaitingResponse) {
                    SystemClock.sleep(1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        /**
         * Runs on the main thread and sends TASK_OAUTH_DONE even when the exchange failed, so the
         * handler always hears back.
         */
        @Override
        protected void onPostExecute(Void result) {
            mCode = null;
            if(mHandler!=null) {
                mMessage.what = TASK_OAUTH_DONE;
                mHandler.sendMessage(mMessage);
            }
            super.onPostExecute(result);
        }
    }

    public class GetContactLoginTask extends AsyncTask<String, Integer, Void> {      //not use
        public static final int TASK_OAUTH_DONE = 7009;
        private Handler mHandler;
        private Message mMessage;
        private volatile boolean mIsWaitingResponse;

        public void setInit(Handler handler){
            mHandler = handler;
            mMessage = new Message();
        }

        @Override
        protected Void doInBackground(String... params) {
            Log.i("OAuthDebug", "GetContactLoginTask start");
            try {
                mIsWaitingResponse = true;
                Auth auth = getAuth();
                Call<TokenResult> loginCall = auth.Auth("YOUR_OFFICE365_CLIENT_ID",
                        "Contacts.ReadWrite User.ReadWrite Files.ReadWrite.All openid profile offline_access",
                        "code",
                        "msauth.com.zenvetia.worldcardmac://auth",                 //for MS Azure
                        "query",
                        "12345");
                loginCall.enqueue(new Callback<TokenResult>() {
                    @Override
                    public void onResponse(Call<TokenResult> call, Response<TokenResult> response) {
                        Log.i("OAuthDebug", "call="+call.request());
                        Log.i("OAuthDebug", "url="+call.request().url());
                        Log.i("OAuthDebug", "onResponse="+response.message());
                        Log.i("OAuthDebug", "body="+response.body());
                        Log.i("OAuthDebug", "code="+response.code());
                        Log.i("OAuthDebug", "headers="+response.headers());
                        if(response.body()!=null) {
                            mMessage.obj = response.body();
                            Log.i("OAuthDebug", "xxxx="+response.body());
                        }
                        mIsWaitingResponse = false;
                    }

                    @Override
                    public void onFailure(Call<TokenResult> call, Throwable t) {
                        Log.i("OAuthDebug", "onFailure="+t.getMessage());
                        mIsWaitingResponse = false;
                    }
                });
                while(mIsWaitingResponse) {
                    SystemClock.sleep(1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            Log.i("OAuthDebug", "GetContactLoginTask end");
            mCode = null;
            if(mHandler!=null) {
                mMessage.what = TASK_OAUTH_DONE;
                mHandler.sendMessage(mMessage);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Waits on the profile request in the same way as GetContactTokenTask; params[0] is the access
     * token from the token response.
     */
    public class GetUserTask extends AsyncTask<String, Integer, Void> {
        public static final int TASK_USER_DONE = 7008;
        private Handler mHandler;
        private Message mMessage;
        private volatile boolean mIsWaitingResponse;

        public void setInit(Handler handler){
            mHandler = handler;
            mMessage = new Message();
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                mIsWaitingResponse = true;
                User user = getUser_2();
                // For an access token T, the header sent is "Bearer T".
                Call<UserResult> loginCall = user.me("Bearer " + params[0]);
                loginCall.enqueue(new Callback<UserResult>() {
                    @Override
                    public void onResponse(Call<UserResult> call, Response<UserResult> response) {
                        // A non-2xx or empty reply leaves obj null, and the handler then finishes
                        // with RESULT_CANCELED.
                        if(response.body()!=null) {
                            mMessage.obj = response.body();
                        }
                        mIsWaitingResponse = false;
                    }

                    @Override
                    public void onFailure(Call<UserResult> call, Throwable t) {
                        mIsWaitingResponse = false;
                    }
                });
                while(mIsWaitingResponse) {
                    SystemClock.sleep(1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
        /**
         * Always sends TASK_USER_DONE, so the activity finishes whether or not the profile
         * arrived.
         */
        @Override
        protected void onPostExecute(Void result) {
            mCode = null;
            if(mHandler!=null) {
                mMessage.what = TASK_USER_DONE;
                mHandler.sendMessage(mMessage);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Made with the no-argument Handler constructor, so it is tied to the Looper of the thread
     * that creates the activity, and all result handling runs there. The chain goes
     * TASK_OAUTH_DONE, then GetUserTask, then TASK_USER_DONE, then finish.
     */
    private Handler mTaskHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GetContactTokenTask.TASK_OAUTH_DONE:
                    TokenResult aResult = (TokenResult) msg.obj;
                    // A null result (failed or non-2xx exchange) ends the chain with the dialog
                    // dismissed and the activity still open on the redirect page.
                    if(aResult!=null) {
                        mRefreshToken = aResult.refresh_token;
                        mAccessToken = aResult.access_token;
                        GetUserTask mTask = new GetUserTask();
                        mTask.setInit(mTaskHandler);
                        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, aResult.access_token);
                    } else{
                        if (mProgressBar != null && mProgressBar.isShowing() && !isFinishing()) {
                            mProgressBar.dismiss();
                        }
                    }
                    break;
                case GetUserTask.TASK_USER_DONE:
                    if (mProgressBar != null && mProgressBar.isShowing() && !isFinishing()) {
                        mProgressBar.dismiss();
                    }
                    // userPrincipalName becomes OFFICE365_ACCOUNT. The extras are added to the
                    // Intent that started this activity, which goes back as the result data.
                    UserResult aUserResult = (UserResult) msg.obj;
                    if(aUserResult!=null) {
                        Bundle aBundle = new Bundle();
                        aBundle.putString(OFFICE365_ACCESS_TOKEN, mAccessToken);
                        aBundle.putString(OFFICE365_REFRESH_TOKEN, mRefreshToken);
                        aBundle.putString(OFFICE365_ACCOUNT, aUserResult.userPrincipalName);
                        Intent aIntent = getIntent();
                        aIntent.putExtras(aBundle);
                        setResult(RESULT_OK, aIntent);
                    } else {
                        setResult(RESULT_CANCELED);
                    }
                    // Finishes on both outcomes, so the caller always gets a result after the
                    // profile lookup.
                    finish();
                    break;
            }
        }
    };
}
