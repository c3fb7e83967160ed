/*
 * Builds one shared Retrofit instance for a server address chosen at run time, and hands out
 * lazily created, cached proxies for each group of HTTP endpoints declared as nested interfaces.
 * Callers set the address with setBaseUrl, which drops the Retrofit instance and every cached
 * proxy. Each synchronized getter then goes through getApi, which calls getRetrofit to build the
 * Retrofit object the first time it is needed. Requests run over an OkHttp client that uses the
 * platform's default trust store, 30-second timeouts and basic logging, and callbacks are posted
 * to the main thread. Most endpoints take the session token as an X-Auth-Token header, and the
 * trailing constants name the numeric result codes that callers compare against.
 */
package com.zenvetia.retrofit;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.models.AccountShareTargetUpdateListVo;
import com.zenvetia.retrofit.models.AdvancedSearchVo;
import com.zenvetia.retrofit.models.BasicAuthInfo;
import com.zenvetia.retrofit.models.CategoryCreationMultiLayerVo;
import com.zenvetia.retrofit.models.CategoryCreationWithLayersVo;
import com.zenvetia.retrofit.models.CategoryOrderInfoEx;
import com.zenvetia.retrofit.models.CategoryToggleUsualVo;
import com.zenvetia.retrofit.models.ContactCheckVo;
import com.zenvetia.retrofit.models.ContactCreationWithImageVo;
import com.zenvetia.retrofit.models.ContactGetByAccountVo;
import com.zenvetia.retrofit.models.ContactGetByCategoryAndOwnerVo;
import com.zenvetia.retrofit.models.ContactListRequestVo;
import com.zenvetia.retrofit.models.ContactNumberOfCategoriesRequest;
import com.zenvetia.retrofit.models.ContactServerSettingsDto;
import com.zenvetia.retrofit.models.ContactSetCategoriesVo;
import com.zenvetia.retrofit.models.ContactShareAccountVo;
import com.zenvetia.retrofit.models.ContactUpdateCheckVo;
import com.zenvetia.retrofit.models.ContactUpdateVo;
import com.zenvetia.retrofit.models.ContactsSetOwnerVo;
import com.zenvetia.retrofit.models.ListRequestVo;
import com.zenvetia.retrofit.models.MycardUpdateVo;
import com.zenvetia.retrofit.models.NoticeSendVo;
import com.zenvetia.retrofit.models.OAuthGetTokenVo;
import com.zenvetia.retrofit.models.QContactzAuthTokenVo;
import com.zenvetia.retrofit.models.QContactzEmailResponseResult;
import com.zenvetia.retrofit.models.SalesforceSearchVo;
import com.zenvetia.retrofit.models.StringListRequestVo;
import com.zenvetia.retrofit.models.SyncInfo;
import com.zenvetia.retrofit.models.UpdateCRMTokenVo;
import com.zenvetia.retrofit.models.UpdateContactServerTokenVo;
import com.zenvetia.retrofit.results.AccountInfoLessListResponseResult;
import com.zenvetia.retrofit.results.AccountInfoLessResponseResult;
import com.zenvetia.retrofit.results.AccountInfoResponseResult;
import com.zenvetia.retrofit.results.AccountShareTargetListResponseResult;
import com.zenvetia.retrofit.results.AccountsShareToMeResponseResult;
import com.zenvetia.retrofit.results.AllUserSettingResponseResult;
import com.zenvetia.retrofit.results.BooleanResponseResult;
import com.zenvetia.retrofit.results.CRMSettingsResponseResult;
import com.zenvetia.retrofit.results.CRMUserAgentOauthTokenResponseResult;
import com.zenvetia.retrofit.results.CategoryInfoListResponseResult;
import com.zenvetia.retrofit.results.CategoryOrderInfoResponseResult;
import com.zenvetia.retrofit.results.ContactInfoExVoBasicResponseResult;
import com.zenvetia.retrofit.results.ContactInfoVoBasicResponseResult;
import com.zenvetia.retrofit.results.ContactProfileResponseResult;
import com.zenvetia.retrofit.results.ContactSimpleInfoDtoPageResponseResult;
import com.zenvetia.retrofit.results.CustomFieldDtoListResponseResult;
import com.zenvetia.retrofit.results.DateTimeResponseResult;
import com.zenvetia.retrofit.results.LicenseResponeResult;
import com.zenvetia.retrofit.results.ListResponseResult;
import com.zenvetia.retrofit.results.LoginResponseResult;
import com.zenvetia.retrofit.results.LongResponseResult;
import com.zenvetia.retrofit.results.MessageResponseResult;
import com.zenvetia.retrofit.results.MultiLayerCategoryInfoListResponseResult;
import com.zenvetia.retrofit.results.MycardResponseResult;
import com.zenvetia.retrofit.results.MycardSettingResponseResult;
import com.zenvetia.retrofit.results.NotificationLongResponseResult;
import com.zenvetia.retrofit.results.PageResponseNoticeDtoResult;
import com.zenvetia.retrofit.results.PageResponseResult;
import com.zenvetia.retrofit.results.QContactzAuthInfoResponseResult;
import com.zenvetia.retrofit.results.SalesForceSearchRecordResponseResult;
import com.zenvetia.retrofit.results.ServiceStatusResponseResult;
import com.zenvetia.retrofit.results.ShareRuleResponseResult;
import com.zenvetia.retrofit.results.SharedContactsResponseResult;
import com.zenvetia.retrofit.results.StartSyncResponseResult;
import com.zenvetia.retrofit.results.SupportCRMResponseResult;
import com.zenvetia.retrofit.results.SystemContactServerResponseResult;
import com.zenvetia.retrofit.results.TokenInfoResponseResult;
import com.zenvetia.retrofit.results.UpdateActionResponseResult;
import com.zenvetia.retrofit.results.UpdateCheckContactResponseResult;
import com.zenvetia.retrofit.results.VersionInfoResponseResult;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

/**
 * Static-only holder: all state lives in static fields shared by the whole process, and the
 * private constructor keeps the class from being instantiated.
 */
public class RestClient {
    public final static int MAX_CONTACTS_PER_CHUNK = 100;
    public final static int MAX_OF_PAGE = 50;
    /**
     * Stays null until getRetrofit succeeds, and setBaseUrl sets it back to null. Every proxy
     * cached below was created from whatever instance this held at the time.
     */
    private static Retrofit mRetrofit;

    private static String mBaseUrl = "";

    /**
     * Clears the Retrofit instance together with every cached interface proxy, so the next call to
     * any getter builds a fresh Retrofit object and new proxies bound to the new address. A proxy
     * that a caller already holds stays bound to the old Retrofit object and keeps sending
     * requests to the old URL, so callers should fetch proxies again after changing the address.
     */
    public static void setBaseUrl(String baseUrl) {
        mRetrofit = null;
        mBaseUrl = baseUrl;

        mSystem = null;
        mAuth = null;
        mApiContactController = null;
        mNotice = null;
        mApiUserAccount = null;
        mApiContact = null;
        mApiContactPrivate = null;
        mApiSync = null;
        mApiSyncContact = null;
        mApiContactPublic = null;
        mApiAccountNormalSetting = null;
        mApiSearchNormal = null;
        mApiMultiLayerCategory = null;
        mApiContactCategory = null;
        mApiCustomer = null;
        mApiCrm = null;
        mApiMyCard = null;
    }

    /**
     * Returns the last value passed to setBaseUrl, or the initial empty string if setBaseUrl has
     * not run yet.
     */
    public static String getBassUrl() {
        return mBaseUrl;
    }


    /**
     * Returns an OkHttp builder whose TLS sockets check server certificates against the platform's
     * default trust store. If any step throws, it logs the error and returns null, and getRetrofit
     * then lets Retrofit use a default client instead.
     */
    private static OkHttpClient.Builder getUnsafeOkHttpClient() {

        try {
            // Platform default trust store
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Passing a null KeyStore makes the factory load the system's default set of trusted
            // certificate authorities rather than a custom store.
            trustManagerFactory.init((KeyStore) null);
            final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            // Takes the first manager and casts it to X509TrustManager. An empty array or a
            // different type would throw, and that exception is caught by the generic catch below,
            // which leads to a null return.
            final X509TrustManager trustManager = (X509TrustManager) trustManagers[0];

            final SSLContext sslContext = SSLContext.getInstance("SSL");
            // A null key-manager array means no client certificate is offered during the
            // handshake. The same trust managers are given to the context so that the socket
            // factory and the trust manager handed to OkHttp agree.
            sslContext.init(null, trustManagers, new SecureRandom());
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // OkHttp takes the matching X509TrustManager next to the socket factory because it
            // uses it to clean and verify certificate chains. Passing a manager that did not match
            // the factory's would break that check.
            builder.sslSocketFactory(sslSocketFactory, trustManager);
            return builder;
        } catch (NoSuchAlgorithmException e) {
            Log.d("ZenveTia", "NoSuchAlgorithmException: " + e.getMessage());
            e.printStackTrace();
        } catch (KeyManagementException e) {
            Log.d("ZenveTia", "KeyManagementException: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.d("ZenveTia", "Exception: " + e.getMessage());
            e.printStackTrace();
        }
        // Reached only after one of the catches has logged the error. A null builder tells
        // getRetrofit to skip the custom client setup.
        return null;
    }

    /**
     * Builds the shared Retrofit instance on first use and returns the cached one afterwards. It
     * returns null while no valid base URL is set, and in that case every getter in this class
     * also yields null.
     */
    public static Retrofit getRetrofit() {
        if (null == mRetrofit && StringUtil.isValid(mBaseUrl)) {
            // Retrofit tries converter factories in the order they are added.
            // ScalarsConverterFactory only handles String, primitive and boxed types, so a model
            // class such as LoginResponseResult falls through to Gson. Adding Gson first would let
            // it claim String bodies as well. An invalid URL makes baseUrl throw to the caller,
            // and mRetrofit then stays null.
            Retrofit.Builder builder = new Retrofit.Builder().baseUrl(mBaseUrl)
                    .addConverterFactory(ScalarsConverterFactory.create()) // 為了拿到字串
                    .addConverterFactory(GsonConverterFactory.create())
                    // Callbacks run on the main thread, as Retrofit does by default on a device;
                    // listeners called from them start tasks and show dialogs.
                    .callbackExecutor(new Executor() {
                        // The Handler is bound to the main looper explicitly, so it posts to the
                        // main thread even when getRetrofit runs on a background thread.
                        private final Handler mMainHandler = new Handler(Looper.getMainLooper());

                        @Override
                        public void execute(Runnable command) {
                            // post only queues the callback, so onResponse and onFailure run later
                            // in the main loop's order and never on OkHttp's worker thread.
                            mMainHandler.post(command);
                        }
                    });


            OkHttpClient.Builder okHttpClientBuilder = getUnsafeOkHttpClient();
            // When the TLS setup failed, builder.client is never called and Retrofit creates its
            // own plain OkHttpClient. That client keeps OkHttp's default timeouts and has no
            // logging.
            if (null != okHttpClientBuilder) {
                // Read and connect time out after 30 seconds each. The write timeout is not set
                // here and keeps OkHttp's default.
                okHttpClientBuilder.readTimeout(30, TimeUnit.SECONDS)
                        .connectTimeout(30, TimeUnit.SECONDS);

                HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
                // BASIC logs only the request line and the response status, duration and size.
                // Headers such as X-Auth-Token and the bodies are not written to the log.
                logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

                // add logging as last interceptor
                okHttpClientBuilder.addInterceptor(logging);

                // The OkHttp client is built once here and shared by every proxy that this
                // Retrofit instance creates.
                builder.client(okHttpClientBuilder.build());
            }

            // mRetrofit is assigned only after the build succeeds, so an exception thrown earlier
            // leaves it null and the next call tries again.
            mRetrofit = builder.build();
        }

        // Logs the current base URL when no instance could be built, which helps trace why a
        // getter returned null.
        if (null == mRetrofit) {
            Log.i("ZenveTia", String.format(Locale.US, "mBaseUrl = %s", mBaseUrl));
        }

        return mRetrofit;
    }

    /**
     * Private, so callers use only the static getters.
     */
    private RestClient() {

    }

    // region System
    private static System mSystem;

    /**
     * Service, license, version and UI-flag endpoints. The system/ paths take no token, while the
     * api/Subscribe ones send it as X-Auth-Token.
     */
    public interface System {
        @Headers("Accept: application/json;charset=UTF-8")  // 使用 JSON 格式來解析資料
        @GET("system/CheckServiceStatus")
        Call<ServiceStatusResponseResult> CheckServiceStatus();

        @Headers("Accept: application/json;charset=UTF-8")
        @GET("system/GetLicense")
        Call<LicenseResponeResult> GetLicense();

        /**
         * Returns the same result type as GetLicense but uses the authenticated api/Subscribe
         * path.
         */
        @Headers("Accept: application/json;charset=UTF-8")
        @GET("api/Subscribe/GetLicense")
        Call<LicenseResponeResult> GetSubscribeLicense(@Header("X-Auth-Token") String token);

        @Headers("Accept: application/json;charset=UTF-8")
        @GET("system/GetVersionInfo")
        Call<VersionInfoResponseResult> GetVersionInfo();

        /**
         * Both flag queries answer with a BooleanResponseResult wrapper that the caller unpacks.
         */
        @Headers("Accept: application/json;charset=UTF-8")
        @GET("system/getIsMultiCompanyFrame")
        Call<BooleanResponseResult> getIsMultiCompanyFrame();

        @Headers("Accept: application/json;charset=UTF-8")
        @GET("system/getIsSimplifyUI")
        Call<BooleanResponseResult> getIsSimplifyUI();

        /**
         * POST with no body parameters; the only input is the token header.
         */
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/Subscribe/getSubscriptionURL")
        Call<MessageResponseResult> getSubscriptionURL(@Header("X-Auth-Token") String token);

        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/Subscribe/upgradeFromRetail")
        Call<MessageResponseResult> upgradeFromRetail(@Header("X-Auth-Token") String token);

    }

    //手動初始化實體方法
    public static synchronized System getSystem() {
        // Returns the cached proxy, or creates one through getApi. It yields null while
        // getRetrofit cannot build an instance.
        mSystem = getApi(mSystem, System.class);
        return mSystem;
    }
    // endregion

    // region Auth
    private static Auth mAuth;

    /**
     * Session endpoints. Login calls carry no token because they are the ones that obtain it.
     */
    public interface Auth {
        @FormUrlEncoded
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("auth/login")
        Call<LoginResponseResult> login(@Field("email") String email, @Field("password") String password, @Field("clientLocalTime") String clientTime);

        /**
         * Same endpoint as login with one extra form field. The parameter specialAuthCode is sent
         * under the form name "platform".
         */
        @FormUrlEncoded
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("auth/login")
        Call<LoginResponseResult> login_v2(@Field("email") String email, @Field("password") String password, @Field("platform") String specialAuthCode, @Field("clientLocalTime") String clientTime);

        /**
         * Sends LoginVO as a JSON body through the Gson converter instead of form fields.
         */
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("auth/login_with_ad")
        Call<LoginResponseResult> login_with_ad(@Body LoginVO param);

        /**
         * Unlike the api/ endpoints, logout and refreshToken send the token as a form field rather
         * than as the X-Auth-Token header.
         */
        @FormUrlEncoded
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("auth/logout")
        Call<MessageResponseResult> logout(@Field("token") String token);

        @FormUrlEncoded
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("auth/refreshToken")
        Call<TokenInfoResponseResult> refreshToken(@Field("token") String token);
    }

    //手動初始化實體方法
    public static synchronized Auth getAuth() {
        // The class lock makes the check-then-create in getApi atomic with respect to the other
        // synchronized getters.
        mAuth = getApi(mAuth, Auth.class);
        return mAuth;
    }
    // endregion

    // region Notive
    private static Notice mNotice;

    /**
     * Notification endpoints. Most take form fields, while send_contacts_shared_notice posts a
     * JSON body.
     */
    public interface Notice {
        /**
         * Paging and sorting values are sent as form fields. The int page and pageSize are written
         * as their decimal text.
         */
        @FormUrlEncoded
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/notice/get_notice_list_pageable")
        Call<PageResponseNoticeDtoResult> get_notice_list_pageable(@Header("X-Auth-Token") String token, @Field("notifyCategory") String notifyCategory,
                                                                   @Field("noticeReadStatus") String noticeReadStatus, @Field("page") int page,
                                                                   @Field("pageSize") int pageSize, @Field("noticeSortField") String noticeSortField,
                                                                   @Field("sortDirection") String sortDirection);

        /**
         * NoticeSendVo is serialized to JSON by Gson.
         */
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/notice/send_contacts_shared_notice")
        Call<MessageResponseResult> send_contacts_shared_notice(@Header("X-Auth-Token") String token, @Body NoticeSendVo param);

        @FormUrlEncoded
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/notice/get_notice_content")
        Call<MessageResponseResult> get_notice_content(@Header("X-Auth-Token") String token, @Field("noticeGuid") String noticeGuid);

        /**
         * Returns a NotificationLongResponseResult carrying the unviewed count for the given
         * category.
         */
        @FormUrlEncoded
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/notice/get_unviewed_notice_count")
        Call<NotificationLongResponseResult> get_unviewed_notice_count(@Header("X-Auth-Token") String token, @Field("notifyCategory") String notifyCategory);


    }

    //手動初始化實體方法
    public static synchronized Notice getNotice() {
        mNotice = getApi(mNotice, Notice.class);
        return mNotice;
    }
    // endregion

    // region ApiContactController
    private static ApiContactController mApiContactController;

    /**
     * Holds one endpoint under api/contact. ApiContact uses the same path prefix.
     */
    public interface ApiContactController {
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/contact/get_by_guid_list")
        Call<PageResponseResult> get_by_guid_list(@Header("X-Auth-Token") String token, @Body ContactListRequestVo param);
    }

    //手動初始化實體方法
    public static synchronized ApiContactController getApiContactController() {
        mApiContactController = getApi(mApiContactController, ApiContactController.class);
        return mApiContactController;
    }
    // endregion

    // region ApiUserAccount
    private static ApiUserAccount mApiUserAccount;

    /**
     * Account endpoints. Two of them point under api/account/normal/setting despite the interface
     * name.
     */
    public interface ApiUserAccount {
        @FormUrlEncoded
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/user/account/change_display_name")
        Call<MessageResponseResult> change_display_name(@Header("X-Auth-Token") String token, @Field("newDisplayName") String newDisplayName);

        /**
         * Both passwords travel as plain form fields in the request body.
         */
        @FormUrlEncoded
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/user/account/change_password")
        Call<MessageResponseResult> change_password(@Header("X-Auth-Token") String token, @Field("oldPassword") String oldPassword, @Field("newPassword") String newPassword);

        @Headers({"Accept: application/json;charset=UTF-8", "Content-Type: application/x-www-form-urlencoded"})
        @POST("api/user/account/get_account_details")
        Call<AccountInfoResponseResult> get_account_details(@Header("X-Auth-Token") String token);

        /**
         * Sets only Content-Type, with no Accept header, so the response format is left to the
         * server. Gson still parses the body.
         */
        @POST("api/user/account/get_boss")
        @Headers("Content-Type: application/x-www-form-urlencoded")
        Call<AccountInfoLessResponseResult> get_boss(@Header("X-Auth-Token") String token);

        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/user/account/get_other_account_list")
        Call<AccountInfoLessListResponseResult> get_other_account_list(@Header("X-Auth-Token") String token);

        @POST("api/user/account/get_subordinates")
        @Headers("Content-Type: application/x-www-form-urlencoded")
        Call<AccountInfoLessListResponseResult> get_subordinates(@Header("X-Auth-Token") String token);

        /**
         * Both setting queries return a LongResponseResult holding a single number.
         */
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/account/normal/setting/get_autoLock_unactive_days")
        Call<LongResponseResult> get_autoLock_unactive_days(@Header("X-Auth-Token") String token);

        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/account/normal/setting/get_change_password_period")
        Call<LongResponseResult> get_change_password_period(@Header("X-Auth-Token") String token);


    }

    //手動初始化實體方法
    public static synchronized ApiUserAccount getApiUserAccount() {
        mApiUserAccount = getApi(mApiUserAccount, ApiUserAccount.class);
        return mApiUserAccount;
    }
    // endregion

    // region ApiMultiLayerCategory
    private static ApiMultiLayerCategory mApiMultiLayerCategory;

    /**
     * Category tree operations. Create calls send JSON bodies, while delete, move and update send
     * form fields.
     */
    public interface ApiMultiLayerCategory {

        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/multi_layer_category/create")
        Call<MessageResponseResult> create(@Header("X-Auth-Token") String token, @Body CategoryCreationMultiLayerVo param);

        /**
         * Same prefix as create but takes a CategoryCreationWithLayersVo body.
         */
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/multi_layer_category/create_with_layers")
        Call<MessageResponseResult> create_with_layers(@Header("X-Auth-Token") String token, @Body CategoryCreationWithLayersVo param);

        @FormUrlEncoded
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/multi_layer_category/delete")
        Call<MessageResponseResult> delete(@Header("X-Auth-Token") String token, @Field("categoryGuid") String categoryGuid);

        @FormUrlEncoded
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/multi_layer_category/get_all_by_account")
        Call<MultiLayerCategoryInfoListResponseResult> get_all_by_account(@Header("X-Auth-Token") String token, @Field("accountGuid") String accountGuid);

        /**
         * movedCategoryGuid names the category being moved, which lets the server shape the list
         * of possible targets.
         */
        @FormUrlEncoded
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/multi_layer_category/get_list_for_move")
        Call<MultiLayerCategoryInfoListResponseResult> get_list_for_move(@Header("X-Auth-Token") String token, @Field("accountGuid") String accountGuid, @Field("movedCategoryGuid") String movedCategoryGuid);

        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/multi_layer_category/get_toggled_list")
        Call<MultiLayerCategoryInfoListResponseResult> get_toggled_list(@Header("X-Auth-Token") String token);

        /**
         * Three form fields: the moved category, its new parent and the owner account.
         */
        @FormUrlEncoded
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/multi_layer_category/move")
        Call<MessageResponseResult> move(@Header("X-Auth-Token") String token, @Field("movedCategoryGuid") String movedCategoryGuid, @Field("targetParentCategoryGuid") String targetParentCategoryGuid, @Field("categoryOwnerGuid") String categoryOwnerGuid);

        /**
         * ListRequestVo is the same body type that ApiContactPrivate.delete posts.
         */
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/multi_layer_category/set_order_for_toggled_categories")
        Call<MessageResponseResult> set_order_for_toggled_categories(@Header("X-Auth-Token") String token, @Body ListRequestVo param);

        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/multi_layer_category/toggle_categories")
        Call<MessageResponseResult> toggle_categories(@Header("X-Auth-Token") String token, @Body CategoryToggleUsualVo param);

        /**
         * Renames a category by its GUID through two form fields.
         */
        @FormUrlEncoded
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/multi_layer_category/update")
        Call<MessageResponseResult> update(@Header("X-Auth-Token") String token, @Field("categoryGuid") String categoryGuid, @Field("categoryName") String categoryName);

    }

    //手動初始化實體方法
    public static synchronized ApiMultiLayerCategory getApiMultiLayerCategory() {
        mApiMultiLayerCategory = getApi(mApiMultiLayerCategory, ApiMultiLayerCategory.class);
        return mApiMultiLayerCategory;
    }
    // endregion

    // region ApiContactCategory
    private static ApiContactCategory mApiContactCategory;

    /**
     * Category order and per-account category list under api/contact_category.
     */
    public interface ApiContactCategory {

        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/contact_category/get_order")
        Call<CategoryOrderInfoResponseResult> get_order(@Header("X-Auth-Token") String token);

        /**
         * Posts the order as JSON and gets back a DateTimeResponseResult.
         */
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/contact_category/set_order")
        Call<DateTimeResponseResult> set_order(@Header("X-Auth-Token") String token, @Body CategoryOrderInfoEx param);

        /**
         * Looks up the category list for the account given as a form field.
         */
        @FormUrlEncoded
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/contact_category/get_list_by_account")
        Call<CategoryInfoListResponseResult> get_list_by_account(@Header("X-Auth-Token") String token, @Field("accountGuid") String accountGuid);

    }

    public static synchronized ApiContactCategory getApiContactCategory() {
        // Same lazy pattern as the other getters, through getApi.
        mApiContactCategory = getApi(mApiContactCategory, ApiContactCategory.class);
        return mApiContactCategory;
    }
    // endregion

    // region ApiContact
    private static ApiContact mApiContact;

    /**
     * Export endpoints that push the listed contacts to an external contact server or CRM.
     */
    public interface ApiContact {

        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/contact/export_contacts_to_contact_server")
        Call<MessageResponseResult> export_contacts_to_contact_server(@Header("X-Auth-Token") String token, @Body StringListRequestVo param);

        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/contact/export_contacts_to_salesforce")
        Call<MessageResponseResult> export_contacts_to_salesforce(@Header("X-Auth-Token") String token, @Body StringListRequestVo param, @Query("salesforceTarget") String salesforceTarget, @Query("salesforceAccountId") String salesforceAccountId);

    }

    //手動初始化實體方法
    public static synchronized ApiContact getApiContact() {
        mApiContact = getApi(mApiContact, ApiContact.class);
        return mApiContact;
    }
    // endregion

    // region ApiContactPrivate
    private static ApiContactPrivate mApiContactPrivate;

    /**
     * Endpoints for the caller's own contacts under api/contact/private.
     */
    public interface ApiContactPrivate {
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/contact/private/add_or_set_categories")
        Call<ListResponseResult> add_or_set_categories(@Header("X-Auth-Token") String token, @Body ContactSetCategoriesVo param);

        /**
         * The method name differs from the path it calls. The receiving account GUID goes in the
         * URL query while the contact data goes in the JSON body.
         */
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/contact/private/create_with_pre_upload_image_for_account")
        Call<MessageResponseResult> create_by_account(@Header("X-Auth-Token") String token, @Body ContactCreationWithImageVo param, @Query("contactReceiverAccountGuid") String contactReceiverAccountGuid);

        /**
         * Shares the ListRequestVo body type with set_order_for_toggled_categories.
         */
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/contact/private/delete")
        Call<ListResponseResult> delete(@Header("X-Auth-Token") String token, @Body ListRequestVo param);

        /**
         * GET with the contact GUID as a query parameter; no body is sent.
         */
        @Headers("Accept: application/json;charset=UTF-8")
        @GET("api/contact/private/get")
        Call<ContactInfoVoBasicResponseResult> get(@Header("X-Auth-Token") String token, @Query("contactGuid") String contactGuid);

        /**
         * Returns the image as a base64 string inside a MessageResponseResult. imageType selects
         * which image to return.
         */
        @Headers("Accept: application/json;charset=UTF-8")
        @GET("api/contact/private/get_contact_image_base64")
        Call<MessageResponseResult> get_contact_image_base64(@Header("X-Auth-Token") String token, @Query("contactGuid") String contactGuid,  @Query("imageType") String imageType);

        /**
         * The part name string is placed between quotes in the Content-Disposition header, so it
         * expands to name="multipartFile"; filename="WCT_Android.jpg". That lets a bare
         * RequestBody appear as a file upload with a fixed file name. The media type of the part
         * comes from the RequestBody the caller builds.
         */
        @Multipart
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/contact/private/upload_image")
        Call<MessageResponseResult> upload_image(@Header("X-Auth-Token") String token, @Part("multipartFile\"; filename=\"WCT_Android.jpg") RequestBody param);

    }

    //手動初始化實體方法
    public static synchronized ApiContactPrivate getApiContactPrivate() {
        mApiContactPrivate = getApi(mApiContactPrivate, ApiContactPrivate.class);
        return mApiContactPrivate;
    }
    // endregion

    // region ApiSync
    private static ApiSync mApiSync;

    /**
     * Sync session endpoints under api/Sync.
     */
    public interface ApiSync {
        /**
         * The method name IsNeedFullSyn differs from the path IsNeedFullSync. The timestamp
         * travels as a query parameter on a POST with no body.
         */
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/Sync/IsNeedFullSync")
        Call<BooleanResponseResult> IsNeedFullSyn(@Header("X-Auth-Token") String token, @Query("ContactLastRecTime") String contactLastRecTime);

        /**
         * Posts SyncInfo as JSON and returns a StartSyncResponseResult.
         */
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/Sync/StartSync")
        Call<StartSyncResponseResult> StartSync(@Header("X-Auth-Token") String token, @Body SyncInfo param);

        /**
         * Carries only the token; no body fields are sent.
         */
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/Sync/SyncDone")
        Call<MessageResponseResult> SyncDone(@Header("X-Auth-Token") String token);
    }

    //手動初始化實體方法
    public static synchronized ApiSync getApiSync() {
        mApiSync = getApi(mApiSync, ApiSync.class);
        return mApiSync;
    }
    // endregion

    // region ApiSyncContact
    private static ApiSyncContact mApiSyncContact;

    /**
     * Per-contact sync operations under api/Sync/Contact.
     */
    public interface ApiSyncContact {
        /**
         * Posts ContactCheckVo as JSON and returns an UpdateActionResponseResult.
         */
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/Sync/Contact/CheckStatus")
        Call<UpdateActionResponseResult> CheckStatus(@Header("X-Auth-Token") String token, @Body ContactCheckVo param);

        /**
         * Uses the same ContactCreationWithImageVo body as ApiContactPrivate.create_by_account but
         * a different path and result type.
         */
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/Sync/Contact/Create")
        Call<ContactProfileResponseResult> Create(@Header("X-Auth-Token") String token, @Body ContactCreationWithImageVo param);

        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/Sync/Contact/Delete")
        @FormUrlEncoded
        Call<MessageResponseResult> Delete(@Header("X-Auth-Token") String token, @Field("contactGuid") String contactGuid, @Field("accountGuid") String accountGuid);

        /**
         * Returns the extended contact info for one GUID.
         */
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/Sync/Contact/Get")
        @FormUrlEncoded
        Call<ContactInfoExVoBasicResponseResult> Get(@Header("X-Auth-Token") String token, @Field("contactGuid") String contactGuid);

        /**
         * The form name "AccountID" is capitalised differently from "accountGuid" in Delete. Form
         * names must match the server's exactly.
         */
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/Sync/Contact/IsExist")
        @FormUrlEncoded
        Call<BooleanResponseResult> IsExist(@Header("X-Auth-Token") String token, @Field("contactGuid") String contactGuid, @Field("AccountID") String accountId);

        /**
         * Update and UpdateCheck post JSON bodies, and Update returns the same
         * ContactProfileResponseResult as Create.
         */
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/Sync/Contact/Update")
        Call<ContactProfileResponseResult> Update(@Header("X-Auth-Token") String token, @Body ContactUpdateVo param);

        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/Sync/Contact/UpdateCheck")
        Call<UpdateCheckContactResponseResult> UpdateCheck(@Header("X-Auth-Token") String token, @Body ContactUpdateCheckVo param);

    }

    //手動初始化實體方法
    public static synchronized ApiSyncContact getApiSyncContact() {
        mApiSyncContact = getApi(mApiSyncContact, ApiSyncContact.class);
        return mApiSyncContact;
    }
    // endregion

    // region ApiContactPublic
    private static ApiContactPublic mApiContactPublic;

    /**
     * Endpoints for contacts shared between accounts under api/contact/public.
     */
    public interface ApiContactPublic {

        /**
         * Returns the count in a MessageResponseResult rather than in a numeric result type.
         */
        @FormUrlEncoded
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/contact/public/get_contact_number_shared_by_account_uncategory")
        Call<MessageResponseResult> get_contact_number_shared_by_account_uncategory(@Header("X-Auth-Token") String token, @Field("accountGuid") String accountGuid);

        /**
         * Asks for contact counts for several categories at once and returns them as a
         * ListResponseResult.
         */
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/contact/public/get_contact_number_shared_by_categories")
        Call<ListResponseResult> get_contact_number_shared_by_categories(@Header("X-Auth-Token") String token, @Body ContactNumberOfCategoriesRequest param);

        /**
         * The paged results of both by-account and by-category queries come back as
         * ContactSimpleInfoDtoPageResponseResult.
         */
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/contact/public/get_contacts_shared_by_account_uncategory")
        Call<ContactSimpleInfoDtoPageResponseResult> get_contacts_shared_by_account_uncategory(@Header("X-Auth-Token") String token, @Body ContactGetByAccountVo param);

        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/contact/public/get_contacts_shared_by_category")
        Call<ContactSimpleInfoDtoPageResponseResult> get_contacts_shared_by_category(@Header("X-Auth-Token") String token, @Body ContactGetByCategoryAndOwnerVo param);

        /**
         * The Java name differs from the path get_accounts_share_to_me. Only the path matters for
         * the request.
         */
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/contact/public/get_accounts_share_to_me")
        Call<AccountsShareToMeResponseResult> queryAccountsShareToMe(@Header("X-Auth-Token") String token);

        /**
         * Uses the same ContactGetByAccountVo body as get_contacts_shared_by_account_uncategory
         * but a different path.
         */
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/contact/public/get_shared_contacts_of_account")
        Call<ContactSimpleInfoDtoPageResponseResult> querySharedContactsByAccount(@Header("X-Auth-Token") String token, @Body ContactGetByAccountVo param);

        /**
         * Reassigns ownership of the contacts listed in the JSON body.
         */
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/contact/public/set_owner_of_contacts")
        Call<ListResponseResult> setOwnerOfContacts(@Header("X-Auth-Token") String token, @Body ContactsSetOwnerVo param);

        /**
         * The method name shareContactToAccounts maps to the path share_contacts_to_accounts.
         */
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/contact/public/share_contacts_to_accounts")
        Call<SharedContactsResponseResult> shareContactToAccounts(@Header("X-Auth-Token") String token, @Body ContactShareAccountVo param);


    }

    //手動初始化實體方法
    public static synchronized ApiContactPublic getApiPublicContact() {
        // The getter name getApiPublicContact differs from the interface name ApiContactPublic.
        mApiContactPublic = getApi(mApiContactPublic, ApiContactPublic.class);
        return mApiContactPublic;
    }
    // endregion

    // region   ApiAccountNormalSetting
    private static ApiAccountNormalSetting mApiAccountNormalSetting;

    /**
     * Per-account settings, CRM and contact-server links. Each setter sends one setting as a form
     * field or a JSON body.
     */
    public interface ApiAccountNormalSetting {
        @FormUrlEncoded
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/account/normal/setting/get_account_share_targets")
        Call<AccountShareTargetListResponseResult> get_account_share_targets(@Header("X-Auth-Token") String token, @Field("shareItem") String shareItem);

        @FormUrlEncoded
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/account/normal/setting/get_all_custom_fields_by_category")
        Call<CustomFieldDtoListResponseResult> get_all_custom_fields_by_category(@Header("X-Auth-Token") String token, @Field("customFieldCategory") String customFieldCategory);

        /**
         * Declares a form Content-Type with no Accept header and no fields, as get_boss does.
         */
        @POST("api/account/normal/setting/get_all_user_settings")
        @Headers("Content-Type: application/x-www-form-urlencoded")
        Call<AllUserSettingResponseResult> get_all_user_settings(@Header("X-Auth-Token") String token);

        @POST("api/account/normal/setting/get_global_share_rule")
        @Headers("Content-Type: application/x-www-form-urlencoded")
        Call<ShareRuleResponseResult> get_global_share_rule(@Header("X-Auth-Token") String token);

        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/account/normal/setting/get_CRM_settings")
        Call<CRMSettingsResponseResult> get_CRM_settings(@Header("X-Auth-Token") String token);

        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/account/normal/setting/get_CRM_system")
        Call<SupportCRMResponseResult> get_CRM_system(@Header("X-Auth-Token") String token);

        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/account/normal/setting/get_contact_server_system")
        Call<SystemContactServerResponseResult> get_contact_server_system(@Header("X-Auth-Token") String token);

        /**
         * The method name get_CRM_oauth_token maps to the path get_salesforce_oauth_token.
         */
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/account/normal/setting/get_salesforce_oauth_token")
        Call<CRMUserAgentOauthTokenResponseResult> get_CRM_oauth_token(@Header("X-Auth-Token") String token, @Body OAuthGetTokenVo param);

        /**
         * The supportCRM form value tells the server which CRM link to close.
         */
        @FormUrlEncoded
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/account/normal/setting/logout_CRM")
        Call<MessageResponseResult> logout_CRM(@Header("X-Auth-Token") String token, @Field("supportCRM") String supportCRM);

        /**
         * The method name logout_Contact maps to the path logout_contact_server. It carries only
         * the token.
         */
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/account/normal/setting/logout_contact_server")
        Call<MessageResponseResult> logout_Contact(@Header("X-Auth-Token") String token);

        /**
         * Posts BasicAuthInfo as JSON and gets back a QContactzEmailResponseResult.
         */
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/account/normal/setting/send_qcontactz_email_security_code")
        Call<QContactzEmailResponseResult> send_qcontactz_email_security_code(@Header("X-Auth-Token") String token, @Body BasicAuthInfo param);

        /**
         * Sends three form fields whose names, including the capitalised "CRMExportMode", must
         * match the server's exactly.
         */
        @FormUrlEncoded
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/account/normal/setting/set_CRM_export_mode")
        Call<MessageResponseResult> set_CRM_export_mode(@Header("X-Auth-Token") String token, @Field("supportCRM") String supportCRM, @Field("CRMExportMode") String CRMExportMode, @Field("CRMCompanyAssignmentOption") String CRMCompanyAssignmentOption);

        @FormUrlEncoded
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/account/normal/setting/set_addnote_after_recog_setting")
        Call<MessageResponseResult> set_addnote_after_recog_setting(@Header("X-Auth-Token") String token, @Field("enable") boolean enable);

        @FormUrlEncoded
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/account/normal/setting/set_asian_surname_order_setting")
        Call<MessageResponseResult> set_asian_surname_order_setting(@Header("X-Auth-Token") String token, @Field("nameOrder") String nameOrder);

        @FormUrlEncoded
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/account/normal/setting/set_auto_share_setting")
        Call<MessageResponseResult> set_auto_share_setting(@Header("X-Auth-Token") String token, @Field("enable") boolean enable);

        @FormUrlEncoded
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/account/normal/setting/set_contact_server_export_mode")
        Call<MessageResponseResult> set_contact_server_export_mode(@Header("X-Auth-Token") String token, @Field("contactServerExportMode") String contactServerExportMode);

        /**
         * The whole settings object goes as one JSON body instead of separate fields.
         */
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/account/normal/setting/set_contact_server_settings")
        Call<MessageResponseResult> set_contact_server_settings(@Header("X-Auth-Token") String token, @Body ContactServerSettingsDto param);

        @FormUrlEncoded
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/account/normal/setting/set_edit_after_recog_setting")
        Call<MessageResponseResult> set_edit_after_recog_setting(@Header("X-Auth-Token") String token, @Field("enable") boolean enable);

        @FormUrlEncoded
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/account/normal/setting/set_identification_result_setting")
        Call<MessageResponseResult> set_identification_result_setting(@Header("X-Auth-Token") String token, @Field("identificationResult") String identificationResult);

        /**
         * Combines a JSON body with a langCode query parameter in the URL.
         */
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/account/normal/setting/set_qcontactz_account_setting")
        Call<QContactzAuthInfoResponseResult> set_qcontactz_account_setting(@Header("X-Auth-Token") String token, @Body QContactzAuthTokenVo param, @Query("langCode") String langCode);

        /**
         * Uses the same form field name, contactServerExportMode, as
         * set_contact_server_export_mode but a different path.
         */
        @FormUrlEncoded
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/account/normal/setting/set_qcontactz_export_mode")
        Call<MessageResponseResult> set_qcontactz_export_mode(@Header("X-Auth-Token") String token, @Field("contactServerExportMode") String contactServerExportMode);

        @FormUrlEncoded
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/account/normal/setting/set_sorting_order_setting")
        Call<MessageResponseResult> set_sorting_order_setting(@Header("X-Auth-Token") String token, @Field("sortingOrder") String sortingOrder);

        @FormUrlEncoded
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/account/normal/setting/set_western_surname_order_setting")
        Call<MessageResponseResult> set_western_surname_order_setting(@Header("X-Auth-Token") String token, @Field("nameOrder") String nameOrder);

        /**
         * Both token updates post a JSON body with the new access token.
         */
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/account/normal/setting/update_CRM_access_token")
        Call<MessageResponseResult> update_CRM_access_token(@Header("X-Auth-Token") String token, @Body UpdateCRMTokenVo param);

        /**
         * Replaces the share target list with the one in AccountShareTargetUpdateListVo.
         */
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/account/normal/setting/update_account_share_target_list")
        Call<MessageResponseResult> update_account_share_target_list(@Header("X-Auth-Token") String token, @Body AccountShareTargetUpdateListVo param);

        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/account/normal/setting/update_contact_server_access_token")
        Call<MessageResponseResult> update_contact_server_access_token(@Header("X-Auth-Token") String token, @Body UpdateContactServerTokenVo param);

        /**
         * GET: the property name goes in the URL query, and the value comes back inside a
         * MessageResponseResult.
         */
        @Headers("Accept: application/json;charset=UTF-8")
        @GET("api/account/normal/setting/GetProperty")
        Call<MessageResponseResult> GetProperty(@Header("X-Auth-Token") String token, @Query("systemProperty") String systemProperty);
    }

    //手動初始化實體方法
    public static synchronized ApiAccountNormalSetting getApiAccountNormalSetting() {
        mApiAccountNormalSetting = getApi(mApiAccountNormalSetting, ApiAccountNormalSetting.class);
        return mApiAccountNormalSetting;
    }
    // endregion

    // region ApiSearchNormal
    private static ApiSearchNormal mApiSearchNormal;

    /**
     * Contact search. The advanced search posts a JSON body, and the keyword search uses form
     * fields.
     */
    public interface ApiSearchNormal {
        /**
         * Posts AdvancedSearchVo as JSON and returns a paged
         * ContactSimpleInfoDtoPageResponseResult.
         */
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/search/advanced/search_contact")
        Call<ContactSimpleInfoDtoPageResponseResult> advanced_search_contact(@Header("X-Auth-Token") String token, @Body AdvancedSearchVo param);

        // [公用聯絡人庫搜尋]
        @FormUrlEncoded
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/search/normal/search_public_contact_by_keyword_sorted")
        Call<ContactSimpleInfoDtoPageResponseResult> search_public_contact_by_keyword_sorted(@Header("X-Auth-Token") String token,
                                                                                             @Field("keyWord") String keyWord,
                                                                                             @Field("page") int page, @Field("pageSize") int pageSize,
                                                                                             @Field("contactsimpleinfoSortField") String contactsimpleinfoSortField,
                                                                                             @Field("sortDirection") String sortDirection);
    }

    //手動初始化實體方法
    public static synchronized ApiSearchNormal getApiSearchNormal() {
        mApiSearchNormal = getApi(mApiSearchNormal, ApiSearchNormal.class);
        return mApiSearchNormal;
    }
    // endregion

    // region ApiCustomer
    private static ApiCustomer mApiCustomer;

    /**
     * Single endpoint under customer/, outside the api/ prefix that most other groups use.
     */
    public interface ApiCustomer {
        /**
         * Returns the same AccountInfoLessListResponseResult type as get_other_account_list.
         */
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("customer/account/get_all")
        Call<AccountInfoLessListResponseResult> get_all(@Header("X-Auth-Token") String token);
    }

    //手動初始化實體方法
    public static synchronized ApiCustomer getApiCustomer() {
        mApiCustomer = getApi(mApiCustomer, ApiCustomer.class);
        return mApiCustomer;
    }
    // endregion

    // region ApiCrm
    private static ApiCrm mApiCrm;

    /**
     * CRM account lookups under api/crm.
     */
    public interface ApiCrm {
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/crm/get_salesforce_recentview_accounts")
        Call<SalesForceSearchRecordResponseResult> get_salesforce_recentview_accounts(@Header("X-Auth-Token") String token);

        /**
         * The search criteria go as a SalesforceSearchVo JSON body, and the result type matches
         * the recent-view call.
         */
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/crm/search_salesforce_accounts")
        Call<SalesForceSearchRecordResponseResult> search_salesforce_accounts(@Header("X-Auth-Token") String token, @Body SalesforceSearchVo param);
    }

    //手動初始化實體方法
    public static synchronized ApiCrm getApiCrm() {
        mApiCrm = getApi(mApiCrm, ApiCrm.class);
        return mApiCrm;
    }
    // endregion

    // region ApiMyCard
    private static ApiMyCard mApiMyCard;

    /**
     * Personal card endpoints. Each parameter named accoutId is sent as the mycardId query value.
     */
    public interface ApiMyCard {
        @Headers("Accept: application/json;charset=UTF-8")
        @GET("api/mycard_unauth/export_to_vcard")
        @Streaming
        Call<ResponseBody> export_to_vcard(@Query("mycardId") String accoutId);

        /**
         * GET with the card id in the query, returning a MycardResponseResult.
         */
        @Headers("Accept: application/json;charset=UTF-8")
        @GET("api/mycard/get_mycard")
        Call<MycardResponseResult> get_mycard(@Header("X-Auth-Token") String token, @Query("mycardId") String accoutId);

        /**
         * Returns the card image as base64 text in a MessageResponseResult. imageType selects
         * which image.
         */
        @Headers("Accept: application/json;charset=UTF-8")
        @GET("api/mycard/get_mycard_image_base64")
        Call<MessageResponseResult> get_mycard_image_base64(@Header("X-Auth-Token") String token, @Query("imageType") String imageType, @Query("mycardId") String accoutId);

        /**
         * Carries only the token; no body fields are sent.
         */
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/mycard/get_mycard_setting")
        Call<MycardSettingResponseResult> get_mycard_setting(@Header("X-Auth-Token") String token);

        /**
         * A POST whose only inputs are query parameters. The boolean is written into the URL as
         * "true" or "false".
         */
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/mycard/update_mycard_enable_option")
        Call<BooleanResponseResult> update_mycard_enable_option(@Header("X-Auth-Token") String token, @Query("enableMycard") boolean enableMycard, @Query("mycardId") String accoutId);

        /**
         * The card data goes as a JSON body and the card id as a query parameter.
         */
        @Headers("Accept: application/json;charset=UTF-8")
        @POST("api/mycard/upsert_mycard")
        Call<MessageResponseResult> upsert_mycard(@Header("X-Auth-Token") String token, @Body MycardUpdateVo param, @Query("mycardId") String accoutId);
    }

    //手動初始化實體方法
    public static synchronized ApiMyCard getMyCard() {
        // The getter name getMyCard differs from the interface name ApiMyCard.
        mApiMyCard = getApi(mApiMyCard, ApiMyCard.class);
        return mApiMyCard;
    }
    // endregion

    private static <T> T getApi(T apiExist, Class<T> tClazz) {
        // Returns the proxy passed in when there is one. Otherwise it creates a proxy, but only
        // when getRetrofit yields an instance. When neither holds it returns apiExist, which is
        // null, so the caller's field stays null and the next call tries again.
        if (null == apiExist && null != getRetrofit()) {
            // The second getRetrofit call returns the same cached instance, because the check
            // above has just made sure it is non-null.
            return getRetrofit().create(tClazz);
        } else
            return apiExist;
    }

    /**
     * Numeric result codes checked by callers. Several names share one value, so a switch on the
     * code cannot tell them apart, and the meaning depends on which endpoint answered.
     */
    public static final int ERROR_CODE_IS_SUCCESSFUL                    = 200;
    public static final int ERROR_CODE_LOGIN_FAILED                     = 400;
    public static final int ERROR_CODE_UNAUTHORIZED                     = 401;
    public static final int ERROR_CODE_NOT_PERMISSION                   = 403;
    public static final int ERROR_CODE_RESOURCE_NOT_FOUND               = 404;
    public static final int ERROR_CODE_ACCOUNT_NAME_SAME                = 415;
    public static final int ERROR_CODE_PASSWORD_SAME_WITH_OLD           = 416;
    public static final int ERROR_CODE_STORAGE_LIMIT_EXCEEDED           = 431;
    public static final int ERROR_CODE_BACKGROUND_IS_BUSY_FOR_PURGE     = 432;
    /**
     * 409 sits out of numeric order among the 4xx codes.
     */
    public static final int ERROR_CODE_CRM_OPERATION_FAILED             = 409;
    /**
     * 460 is also the value of ERROR_CODE_ACCOUNT_SETTINGS_INCORRECT and
     * ERROR_CODE_CATEGORY_MOVE_EXIST.
     */
    public static final int ERROR_CODE_OLD_PASSWORD_INCORRECT           = 460;
    public static final int ERROR_CODE_ACCOUNT_LOGIN_PROBLEM            = 450;
    /**
     * 462 is also the value of ERROR_CODE_UPDATE_FAILED_SERVER_IS_NEWER.
     */
    public static final int ERROR_CODE_PASSWORD_LENGTH_INCORRECT        = 462;
    public static final int ERROR_CODE_ACCOUNT_SETTINGS_INCORRECT       = 460;
    public static final int ERROR_CODE_UPDATE_FAILED_SERVER_IS_NEWER    = 462;
    public static final int ERROR_CODE_UNBINDING_IP_ADDRESS             = 469;
    public static final int ERROR_CODE_THREAD_IS_BUSY                   = 443;
    public static final int ERROR_CODE_ACCOUNT_LOCK                     = 485;
    public static final int ERROR_CODE_ACCOUNT_IS_INHERITING            = 423;
    public static final int ERROR_CODE_ACCOUNT_TEMPLATE                 = 486;
    public static final int ERROR_CODE_UNBINDING_DEVICE                 = 482;

    /**
     * Appears apart from the account codes and is used for categories.
     */
    public static final int ERROR_CODE_HAS_CHILD_CATEGORY               = 480;

    public static final int ERROR_CODE_SERVER_MAINTAIN_BACKUP           = 499;
    public static final int ERROR_CODE_SERVER_MAINTAIN_RESTORE          = 498;
    public static final int ERROR_CODE_INTERNAL_SERVER_ERROR            = 500;
    /**
     * String forms of 425 and 426, for comparing with codes that arrive as text. Their int
     * counterparts are ERROR_CODE_REACHED_MAX_COUNT_PRIVATE and
     * ERROR_CODE_REACHED_MAX_COUNT_OWNING.
     */
    public static final String ERROR_CODE_CATEGORIES_REACHED_MAX_COUNT_PRIVATE = "425";
    public static final String ERROR_CODE_OWNER_REACHED_MAX_COUNT_PRIVATE      = "426";
    public static final int ERROR_CODE_REACHED_MAX_COUNT_DB             = 427;
    public static final int ERROR_CODE_REACHED_MAX_COUNT_CATEGORY       = 428;
    /**
     * Same value as the string ERROR_CODE_OWNER_REACHED_MAX_COUNT_PRIVATE, kept as an int for
     * numeric comparisons.
     */
    public static final int ERROR_CODE_REACHED_MAX_COUNT_OWNING         = 426;
    public static final int ERROR_CODE_REACHED_MAX_COUNT_PRIVATE        = 425;
    public static final int ERROR_CODE_CATEGORY_MOVE_EXIST              = 460;
    public static final int ERROR_CODE_SPECIFIED_GUID_HAS_BEEN_USED     = 490;
    /**
     * 491 through 495 form a consecutive block of search-engine codes.
     */
    public static final int ERROR_CODE_SEARCH_ENGINE_INITIALIZATION     = 491;
    public static final int ERROR_CODE_SEARCH_ENGINE_NOT_RUNNING        = 492;
    public static final int ERROR_CODE_SEARCH_ENGINE_INDEXING_MISSING   = 493;
    public static final int ERROR_CODE_SEARCH_ENGINE_UNKNOW_EXCEPTION   = 494;
    public static final int ERROR_CODE_SEARCH_ENGINE_INSUFFICIENT_DISK_SPACE = 495;
    public static final int ERROR_CODE_REQUEST_NOT_VALID                = 422;

}
