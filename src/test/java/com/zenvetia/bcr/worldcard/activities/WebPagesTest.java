/*
 * Checks the addresses that the app's web screens load, reading each WebView's last loaded URL
 * through Robolectric. The first test points the login screen at the local test server, taps its
 * forgot-password, register and privacy links, and builds each target activity from the intent
 * that the tap started. The second test signs in, fetches the subscription page address from the
 * server and opens the help entry from settings. It then starts the phone-kit promotion, whose
 * store check comes back empty, so its order layout stays hidden.
 */
package com.zenvetia.bcr.worldcard.activities;

import static com.zenvetia.bcr.worldcard.activities.SignInSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.retrofit.task.GetSubscriptionURL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The login screen's web pages, the help page, the subscription page and the promotion (both answer unpaid). */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest extends SignInSupport.ServerTest {

    /**
     * Robolectric's WebView shadow records the URLs it is given instead of fetching them, so this
     * value is what the screen asked for.
     */
    private static String loadedUrl(WebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    @Test
    public void loginScreenPagesOpenTheirAddresses() throws Exception {
        freshApp();
        LoginActivity login = loginScreen().get();
        ((EditText) login.findViewById(R.id.editText_LoginURL)).setText("127.0.0.1");
        ((EditText) login.findViewById(R.id.editText_LoginPort)).setText(String.valueOf(mServer.port()));

        // Each link starts an activity from the login screen, and the target screen is built from
        // exactly the intent the tap produced.
        tap(login.findViewById(R.id.textView_ForgotPassword));
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, nextStarted(login)).setup().get();
        // The forgot-password page is the server address plus a hash route, so it follows the host
        // and port typed into the login fields above.
        assertEquals(mServer.url() + "#/forgot-password", loadedUrl(forgot.findViewById(R.id.webView_Main)));
        URL forgotPage = new URL(loadedUrl(forgot.findViewById(R.id.webView_Main)));
        // Opening the URL for real shows that the test server serves that route, which the WebView
        // shadow never checks.
        assertEquals(200, ((HttpURLConnection) forgotPage.openConnection()).getResponseCode());

        tap(login.findViewById(R.id.textView_Register));
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, nextStarted(login)).setup().get();
        // The register screen adds its WebView to a container at run time, so the view is found as
        // the container's first child rather than by id.
        WebView registerPage = (WebView) ((FrameLayout) register.findViewById(R.id.web_container)).getChildAt(0);
        assertEquals("https://reg.cardapp.example/registerHome?upgradeFromRetail=false", loadedUrl(registerPage));

        tap(login.findViewById(R.id.textView_PrivacyPolicy));
        PrivacyPolicyActivity privacy = Robolectric.buildActivity(PrivacyPolicyActivity.class, nextStarted(login)).setup().get();
        // Only the page's ending is checked, so the base location the privacy page is loaded from
        // is left open.
        assertTrue(loadedUrl(privacy.findViewById(R.id.ime_help_view)).endsWith("/EULA_Privacy_Policy_ENG.htm"));
    }

    @Test
    public void helpAndSubscriptionPagesAndThePromotionFindsNoStore() throws Exception {
        freshApp();
        defaultCategories();
        MainActivity main = signInToHome(mServer, "alice@example.com", "alice-pass");
        // The task asks the signed-in server for the subscription address, and the subscription
        // screen it starts from main is taken as the next started intent.
        new GetSubscriptionURL(main).execute();
        Intent page = nextStarted(main);
        SubscriptionActivity subscription = Robolectric.buildActivity(SubscriptionActivity.class, page).setup().get();
        String url = loadedUrl(subscription.findViewById(R.id.webView_Main));
        // The subscription address must point at the signed-in server rather than a fixed site.
        assertTrue(url.startsWith(mServer.url()));

        // The settings' help entry opens the manual.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // SettingActivity hosts a framework PreferenceFragment, so the help preference is found
        // through the platform FragmentManager, and its click listener is called directly, as a
        // tap would call it.
        Preference help = ((PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.frameLayout_SettingFragment))
                .findPreference("app_help_key");
        help.getOnPreferenceClickListener().onPreferenceClick(help);
        WebActivity manual = Robolectric.buildActivity(WebActivity.class, nextStarted(settings)).setup().get();
        WebView manualPage = (WebView) ((FrameLayout) manual.findViewById(R.id.web_container)).getChildAt(0);
        assertTrue(loadedUrl(manualPage).endsWith("/WCT_Android_v1_ENG.htm"));

        // The phone-kit promotion: the store check finds no store, so the order pages stay hidden.
        Intent ad = new Intent(main, PromotionAdActivity.class).putExtra("phonekit_extra_key", true);
        PromotionAdActivity promotion = Robolectric.buildActivity(PromotionAdActivity.class, ad).setup().get();
        WebView adPage = promotion.findViewById(R.id.ad_webView);
        // The promotion page is loaded after setup returns, so the test polls until the WebView
        // has a URL.
        waitFor(() -> loadedUrl(adPage) != null);
        assertTrue(loadedUrl(adPage).contains("Product=phonekit"));
        assertEquals(View.GONE, promotion.findViewById(R.id.ad_viatalk_info_layout).getVisibility());
    }
}
