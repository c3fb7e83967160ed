/*
 * Lazily builds and caches a Retrofit client for one form-encoded POST to
 * /services/oauth2/userinfo, aimed at a base URL chosen at runtime. setBaseUrl stores the new
 * address and drops the cached API, so the next getApiUserAccount call rebuilds it against that
 * address; a call before any setBaseUrl uses the empty initial URL.
 */
package com.zenvetia.contact;

import com.zenvetia.salesforce.results.SalesforceUserInfoResponseResult;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public class ContactRestClient {
    // ***************************************************************************
//Public Constant
    // ***************************************************************************
    public static final String TAG = "ContactRestClient";

    // ***************************************************************************
//Private Data Member - URL
    // ***************************************************************************
    private static String mBaseUrl;
    /**
     * Cached API proxy; null means getApi must build it on the next access.
     */
    private static ApiUserAccount mApiUserAccount;

    static {
        mBaseUrl = "";
    }

    // ***************************************************************************
//API Interface
    // ***************************************************************************
    public static void setBaseUrl(final String url) {
        mBaseUrl = url;
        // The cache must be cleared because a built Retrofit instance keeps the base URL it was
        // created with.
        mApiUserAccount = null;
    }

    /**
     * Returns api unchanged when it is non-null; otherwise builds a client with the scalars
     * converter ahead of Gson, so plain-string types are converted by scalars first, BASIC logging
     * of request lines and response status only, and 30-second read and connect timeouts.
     */
    private static <T> T getApi(T api, Class<T> cls) {
        if (api == null) {
            Retrofit.Builder builder = new Retrofit.Builder()
                    .baseUrl(mBaseUrl)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create());

            // Set Logger; bodies are not logged since they carry the OAuth token
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
            OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

            // Add the logger and timeouts to the HTTP client
            httpClient.addInterceptor(logging)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .connectTimeout(30, TimeUnit.SECONDS);

            builder.client(httpClient.build());

            Retrofit retrofit = builder.build();
            api = retrofit.create(cls);
        }

        return api;
    }

    /**
     * synchronized so that concurrent callers do not each build a client and overwrite the cached
     * one.
     */
    public synchronized static ApiUserAccount getApiUserAccount() {
        mApiUserAccount = getApi(mApiUserAccount, ApiUserAccount.class);
        return mApiUserAccount;
    }

    // ***************************************************************************
//API Interface Access
    // ***************************************************************************
    public interface ApiUserAccount {
        /**
         * Sends the token as form field oauth_token and expects JSON decoded by Gson; the leading
         * slash resolves the path against the base URL's host, dropping any path segment of the
         * base URL.
         */
        @Headers({"Accept: application/json;charset=UTF-8"})
        @FormUrlEncoded
        @POST("/services/oauth2/userinfo")
        Call<SalesforceUserInfoResponseResult> userinfo(@Field("oauth_token") String tokenStr);
    }
}
