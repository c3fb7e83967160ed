/*
 * Watches the login WebView's navigations for two OAuth redirect prefixes and turns the parameters
 * on them into listener events. shouldOverrideUrlLoading lowercases the URL, collapses triple
 * slashes and tests it against each prefix. On a match it reads fragment or query parameters
 * through parse, reports either an error pair or the token fields through WebViewClientEvents, and
 * consumes the navigation. SSL errors become a coded message for the same listener, and the load
 * is cancelled.
 */
package com.zenvetia.salesforce;

import android.content.res.Resources;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenvetia.bcr.worldcard.team.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LoginWebViewClient extends WebViewClient {

    private WebViewClientEvents mCallback;

    public LoginWebViewClient(WebViewClientEvents callbacks) {

        mCallback = callbacks;
    }



    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        Log.i("Milo20200617", "shouldOverrideUrlLoading");

        // Matching is case-insensitive on the URL side: the URL is lowercased and its triple
        // slashes collapsed before the prefix test, so a differently cased redirect still matches.
        if (url.replace("///", "/").toLowerCase(Locale.US).startsWith("https://oauth-callback.app.example".replace("///", "/"))) {
            Log.i("Milo20200617", "shouldOverrideUrlLoading url enter1");
            Uri uri = Uri.parse(url);
            Map<String, String> params = LoginWebViewClient.parse(uri);

            String strError = params.get("error");
            // An error parameter wins. When it is present, the token fields are ignored and only
            // error and error_description, which may be null, are reported.
            if (strError != null) {

                String strErrorDesp = params.get("error_description");

                mCallback.onCallbackErrorReceived(strError, strErrorDesp);
            } else {

                // Every field is passed through even when absent, so the listener gets null for
                // missing ones.
                String strAuthCode = params.get("code");
                Log.i("Milo20200617", "shouldOverrideUrlLoading code received=" + (strAuthCode != null));

                String accessToken = params.get("access_token");
                String strRefreshToken = params.get("refresh_token");

                String strInstanceUrl = params.get("instance_url");
                String strId = params.get("id");
                String strIssuedAt = params.get("issued_at");
                String strSignature = params.get("signature");
                String strTokenType = params.get("token_type");
                mCallback.onAccessTokenReceived(
                        strAuthCode,
                        accessToken,
                        strRefreshToken,
                        strInstanceUrl,
                        strId,
                        strIssuedAt,
                        strSignature,
                        strTokenType);
            }
            // Returning true stops the WebView from loading the redirect URL itself.
            return true;
        } else if (url.replace("///", "/").toLowerCase(Locale.US).startsWith("testsfdc:///mobilesdk/detect/oauth/done".replace("///", "/"))) {
            Log.i("Milo20200617", "shouldOverrideUrlLoading url enter2");
            Uri uri = Uri.parse(url);
            Map<String, String> params = LoginWebViewClient.parse(uri);

            String strError = params.get("error");
            if (strError != null) {

                String strErrorDesp = params.get("error_description");

                mCallback.onCallbackErrorReceived(strError, strErrorDesp);
            } else {

                String strAuthCode = params.get("code");
                String accessToken = params.get("access_token");
                String strRefreshToken = params.get("refresh_token");
                Log.i("Milo20200323", "strRefreshToken received=" + (strRefreshToken != null));
                String strInstanceUrl = params.get("instance_url");
                String strId = params.get("id");
                String strIssuedAt = params.get("issued_at");
                String strSignature = params.get("signature");
                String strTokenType = params.get("token_type");
                mCallback.onAccessTokenReceived(
                        strAuthCode,
                        accessToken,
                        strRefreshToken,
                        strInstanceUrl,
                        strId,
                        strIssuedAt,
                        strSignature,
                        strTokenType);
            }
            return true;
        } else {
            // Any other URL loads normally in the WebView.
            return false;
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

        int primaryError = error.getPrimaryError();
        String strEr;

        final Resources resources = view.getResources();
        // Maps the primary error to a localized tip; codes without a case use the unknown-error
        // text.
        switch (primaryError) {
            case SslError.SSL_NOTYETVALID: {
                strEr = resources.getString(R.string.Tip_ssl_not_yet_valid);
            }
            break;
            case SslError.SSL_EXPIRED: {
                strEr = resources.getString(R.string.Tip_ssl_expired);
            }
            break;
            case SslError.SSL_UNTRUSTED: {
                strEr = resources.getString(R.string.Tip_ssl_not_yet_valid);
            }
            break;
            default: {
                strEr = resources.getString(R.string.Tip_ssl_unknown_error);
            }
        }

        // The listener gets the numeric code in brackets followed by the tip; for example,
        // SSL_EXPIRED (1) gives "[1]" plus the expired tip.
        mCallback.onSslErrorReceived(String.format(Locale.US, "[%d]%s", primaryError, strEr));
        // cancel() rejects the certificate, so the page load stops instead of proceeding.
        handler.cancel();
    }

    /**
     * Reads parameters from the fragment first and falls back to the query only when the fragment
     * yields no pairs, so tokens are found in either part.
     */
    public static Map<String, String> parse(Uri uri) {
        Map<String, String> p = parse(uri.getEncodedFragment());
        if (p.size() == 0) {
            p = parse(uri.getEncodedQuery());
        }
        return p;
    }

    /**
     * Splits on & and then on =, URL-decoding key and value as UTF-8. A key with no value maps to
     * an empty string, and a repeated key keeps its last value; for example, "code=a%20b&state="
     * gives code -> "a b" and state -> "".
     */
    public static Map<String, String> parse(String s) {
        Map<String, String> unescapedMap = new HashMap<String, String>();
        // Null or blank input yields an empty map, never null, so callers can call get directly.
        if (s == null) {
            return unescapedMap;
        }

        s = s.trim();
        if (s.length() == 0) {
            return unescapedMap;
        }

        for (String param : s.split("&")) {
            String[] keyAndValue = param.split("=");
            try {
                unescapedMap.put(
                        URLDecoder.decode(keyAndValue[0], "UTF-8"),
                        keyAndValue.length > 1 ? URLDecoder.decode(keyAndValue[1], "UTF-8") : ""
                );
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a standard Java charset, so this branch only logs and skips the pair.
                Log.e("UriFragmentParser:parse", "Unsupported encoding", e);
            }
        }
        return unescapedMap;
    }

    /**
     * WebView calls its client on the UI thread, so these events arrive there.
     */
    public interface WebViewClientEvents {
        void onSslErrorReceived(String errorDescription);

        void onCallbackErrorReceived(String error, String errorDescription);

        void onAccessTokenReceived(String strAuthCode, String accessToken, String strRefreshToken, String strInstanceUrl, String strId, String strIssuedAt, String strSignature, String strTokenType);
    }
}
