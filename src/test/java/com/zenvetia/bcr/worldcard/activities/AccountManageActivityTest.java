/*
 * Checks that an admin reaches the account management web page from the right drawer. The page URL
 * carries the user's token and language, the test server serves the page only for a valid token,
 * and the page's JavaScript bridge can close the activity.
 */
package com.zenvetia.bcr.worldcard.activities;

import static com.zenvetia.bcr.worldcard.activities.SettingActivityTest.openRightDrawerEntry;
import static com.zenvetia.bcr.worldcard.activities.SignInSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.team.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** The account administration page for an admin, from the right drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class AccountManageActivityTest extends SignInSupport.ServerTest {

    @Test
    public void adminOpensTheAdminPageWithItsTokenAndThePageCanCloseIt() throws Exception {
        freshApp();
        defaultCategories();
        MainActivity main = signInToHome(mServer, "alice@example.com", "alice-pass");
        // The admin entry (id 99) follows the notification entry.
        Intent intent = openRightDrawerEntry(main, 2);
        // The drawer entry's intent must target the management activity.
        assertEquals(AccountManageActivity.class.getName(), intent.getComponent().getClassName());
        AccountManageActivity manage = Robolectric.buildActivity(AccountManageActivity.class, intent).setup().get();
        // The WebView is the first child of web_container. It loads after setup, so the test waits
        // for a URL.
        WebView page = (WebView) ((FrameLayout) manage.findViewById(R.id.web_container)).getChildAt(0);
        waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);

        String token = AppPreferenceManager.getInstance().getUserToken(manage);
        assertTrue(mServer.state().accountForToken(token) != null);
        String display = AppPreferenceManager.getInstance().getLoginUrlForDisplay(manage);
        // The URL is the display login URL plus the admin path, the token, and the default
        // locale's language code, for example lang=en in an English locale.
        assertEquals(display + "/admin-setting/index.html?token=" + token + "&lang=" + Locale.getDefault().getLanguage(),
                shadowOf(page).getLastLoadedUrl());
        // A WebView fetches nothing here: the test fetches the page, which names the token's account and refuses another token.
        try (InputStream in = new URL(shadowOf(page).getLastLoadedUrl()).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Alice Chen"));
        }
        URL wrong = new URL(shadowOf(page).getLastLoadedUrl().replace(token, "x" + token));
        // Prefixing x to the token makes it unknown to the server, which answers 401 Unauthorized.
        assertEquals(401, ((HttpURLConnection) wrong.openConnection()).getResponseCode());

        // The page's "back" goes through the Mobile bridge.
        Object bridge = shadowOf(page).getJavascriptInterface("Mobile");
        // The bridge object's class is not visible here, so backAction is called by reflection, as
        // the page's script would call it.
        bridge.getClass().getMethod("backAction").invoke(bridge);
        assertTrue(manage.isFinishing());
    }
}
