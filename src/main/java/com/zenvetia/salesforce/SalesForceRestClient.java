/*
 * Builds and caches a Retrofit service for the OAuth user-info endpoint against a base URL set at
 * runtime. setBaseUrl stores the URL and drops the cached service, so the next getApiUserAccount
 * rebuilds it for the new host; the base URL has to be set before the first call.
 */
package com.zenvetia.salesforce;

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

public class SalesForceRestClient {
    public static final String TAG = "SalesForceRestClient";
    private static String mBaseUrl = "";
    public static void setBaseUrl(String baseUrl) {
        mBaseUrl = baseUrl;
        mApiUserAccount = null;
    }

    /**
     * Builds only when the passed instance is null. Converters are tried in the order added, so
     * scalars handle String and primitive types and Gson the rest; logging is BASIC (request and
     * response lines) with 30-second connect and read timeouts.
     */
    private static <T> T getApi(T api, Class<T> cls){
        if(api == null) {
            Retrofit.Builder builder = new Retrofit.Builder()
                    .baseUrl(mBaseUrl)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create());
            HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
            httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
            OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
            httpClient.addInterceptor(httpLoggingInterceptor)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .connectTimeout(30, TimeUnit.SECONDS);
            builder.client(httpClient.build());
            Retrofit retrofit = builder.build();
            api = retrofit.create(cls);
        }
        return api;
    }

    public interface ApiUserAccount {
        /**
         * The leading slash makes the path absolute, so only the base URL's host is kept; the
         * token is sent as a form field.
         */
        @Headers("Accept: application/json;charset=UTF-8")
        @FormUrlEncoded
        @POST("/services/oauth2/userinfo")
        Call<SalesforceUserInfoResponseResult> userinfo(@Field("oauth_token") String token
        );
    }

    private static ApiUserAccount mApiUserAccount;
    /**
     * Synchronized so concurrent callers share one built instance.
     */
    public static synchronized ApiUserAccount getApiUserAccount() {
        mApiUserAccount = getApi(mApiUserAccount, SalesForceRestClient.ApiUserAccount.class);
        return mApiUserAccount;
    }
}
