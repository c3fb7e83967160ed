/*
 * Watches WebView navigations for an OAuth-style login callback URL. When one appears, it reads
 * the callback parameters from the URL fragment or query and passes either the error fields or the
 * token fields to a WebViewClientEvents listener, and stops the page from loading. SSL errors
 * become a coded message sent to the same listener, and the load is then cancelled. The static
 * parse helpers split parameter strings on '&' and '=' and URL-decode each part.
 */
package com.zenvetia.contact;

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
	
	public interface WebViewClientEvents
	{
		void onCallbackErrorReceived(String errorTitle, String errorDescription);
		void onSslErrorReceived(String errorDescription);
		void onAccessTokenReceived(String accessToken, 
				String refreshToken, 
				String instanceUrl, 
				String id, 
				String issuedAt,
				String signature,
				String tokenType);
	}
    
    // Private members.
    private WebViewClientEvents mCallback;

	/**
	 * The callback is used without null checks, so a null listener fails as soon as a callback URL
	 * or an SSL error arrives.
	 */
	public LoginWebViewClient(WebViewClientEvents callback)
	{
		this.mCallback = callback; 
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		String loginCallbackEventUrl = "https://login.saleforce.com/services/oauth2/callback".replace("///", "/");
		// Only the incoming URL is lowercased (Locale.US) and has its "///" runs collapsed before
		// the prefix test.
		if (url.replace("///", "/").toLowerCase(Locale.US).startsWith(loginCallbackEventUrl))
		{
			Map<String, String> params = parse(Uri.parse(url));
			String error = params.get("error");
			// Whether an "error" key is present decides the branch. error_description, and any
			// missing token field below, is passed on as null.
			if (error != null) {

			    String errorDescription = params.get("error_description");

			    mCallback.onCallbackErrorReceived(error, errorDescription);
			}
			else {
				String accessToken = params.get("access_token");
				String refreshToken = params.get("refresh_token");
				String instanceUrl = params.get("instance_url");
				String id = params.get("id");
				String issuedAt = params.get("issued_at");
				String signature = params.get("signature");
				String tokenType = params.get("token_type");

				mCallback.onAccessTokenReceived(accessToken,
						refreshToken, 
						instanceUrl, 
						id, 
						issuedAt,
						signature,
						tokenType);
			}
			
			// Returning true keeps the WebView from loading the callback URL; any other URL
			// returns false and loads normally.
			return true;
		}
		else {
			return false;
		}
	}
	
	@Override
	public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) 
	{
		String errorMessage;

		// Handle certificate errors.
		switch (error.getPrimaryError())
		{
			case SslError.SSL_NOTYETVALID:
				errorMessage = view.getResources().getString(R.string.Tip_ssl_not_yet_valid);
				break;
			case SslError.SSL_EXPIRED:
				errorMessage = view.getResources().getString(R.string.Tip_ssl_expired);
				break;
			case SslError.SSL_UNTRUSTED:
				errorMessage = view.getResources().getString(R.string.Tip_ssl_not_yet_valid);
				break;
			default:
				errorMessage = view.getResources().getString(R.string.Tip_ssl_unknown_error);
				break;
		}

		// Report error message.
		int primaryError = error.getPrimaryError();
		// The listener receives the primary error number in brackets before the text, as in
		// "[code]message". The request is then cancelled, so the page never loads past a
		// certificate error.
		mCallback.onSslErrorReceived(String.format(Locale.US, "[%d]%s", primaryError, errorMessage));

		// Cancel request.
		handler.cancel();
	}

	
	 // Utility method for parsing a URI fragment, falling back to the query when the fragment has no parameters
    public static Map<String, String> parse(Uri uri) 
    {
    	// The fragment wins whenever it yields any parameter. For example,
    	// "…/cb?x=1#access_token=a%20b" gives only {access_token="a b"}, and the query is read
    	// only when the fragment is null, blank or empty.
    	Map<String, String> queryStringParameters = parse(uri.getEncodedFragment());
    	if (queryStringParameters.size() == 0)
    	{
    		queryStringParameters = parse(uri.getEncodedQuery());
    	}
    	
    	return queryStringParameters;
    }
	 
    // Utility method for parsing a URI fragment or query
    public static Map<String, String> parse(String encodedFragment) 
    {
        Map<String, String> queryStringParameters = new HashMap<String, String>();
        if (encodedFragment == null) {
            return queryStringParameters;
        }
        encodedFragment = encodedFragment.trim();
        if (encodedFragment.length() == 0) {
            return queryStringParameters;
        }
        
        // Example trace: "a=1&b&c=x%3Dy" gives a="1", b="" and c="x=y". A repeated key keeps its
        // last value, because put overwrites the earlier one.
        String[] parameters = encodedFragment.split("&");
        for (String parameter : parameters) {
            try {
                String[] keyValuePair = parameter.split("=");
                String key = URLDecoder.decode(keyValuePair[0], "UTF-8");
                String value = (keyValuePair.length > 1 ? URLDecoder.decode(keyValuePair[1], "UTF-8") : "");
                queryStringParameters.put(key, value);
            } 
            catch (UnsupportedEncodingException e) {
                Log.e("UriFragmentParser:parse", "Unsupported encoding", e);
            }
        }
        return queryStringParameters;
    }

}
