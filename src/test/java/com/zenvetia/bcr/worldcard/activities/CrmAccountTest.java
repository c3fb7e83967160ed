package com.zenvetia.bcr.worldcard.activities;

import static com.zenvetia.bcr.worldcard.activities.SignInSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.salesforce.SalesforceLoginActivity;
import com.zenvetia.salesforce.SalesforceSettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import contactserver.ContactServer;
import contactserver.CrmPaths;
import contactserver.ServerState;

/** Jobs 28 (CRM account sign-in and settings) and 29 (CRM export). */
@RunWith(RobolectricTestRunner.class)
public class CrmAccountTest {
    private ContactServer mServer;

    @Before
    public void startServer() throws Exception {
        mServer = ContactServer.start(0);
        CrmPaths.setCrmSystem(mServer.state(), "SALESFORCE", "crm.example");
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    /**
     * The CRM sign-in screen as the settings open it: the sign-in page is the CRM's, so the test
     * hands the app's WebViewClient the callback address that page sends after the user signed in.
     */
    private SalesforceLoginActivity signInAtCrm(Context context, String crmUser) {
        SalesforceLoginActivity login = Robolectric.buildActivity(SalesforceLoginActivity.class,
                new Intent(context, SalesforceLoginActivity.class)).setup().get();
        WebView page = login.findViewById(R.id.webViewLogin);
        waitFor(() -> shadowOf(page).getWebViewClient() != null);
        WebViewClient client = shadowOf(page).getWebViewClient();
        String code = CrmPaths.signInAtCrm(mServer.state(), crmUser);
        assertTrue(client.shouldOverrideUrlLoading(page, "https://oauth-callback.app.example/?code=" + code + "&state=appstate"));
        waitFor(login::isFinishing);
        return login;
    }

    @Test
    public void crmSignInThenManualAssignmentSetting() {
        Context context = freshApp();
        defaultCategories();
        signInToHome(mServer, "alice@example.com", "alice-pass");
        AppPreferenceManager pref = AppPreferenceManager.getInstance();

        SalesforceLoginActivity login = signInAtCrm(context, "alice@crm.example");
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("alice@crm.example", pref.getUserCRMAccount(context));

        // The settings then open the CRM settings with what was stored.
        Intent intent = new Intent(context, SalesforceSettingActivity.class)
                .putExtra("KEY_SF_ACCOUNT", pref.getUserCRMAccount(context))
                .putExtra("KEY_EXPORT_MODE", pref.getUserCRMExportMode(context))
                .putExtra("KEY_ASSIGN_MODE", pref.getSFCRMAssignMode(context));
        SalesforceSettingActivity setting = Robolectric.buildActivity(SalesforceSettingActivity.class, intent).setup().get();
        setting.findViewById(R.id.frameLayout_ManuallyExport_assign).performClick();
        setting.findViewById(R.id.frameLayout_DoneButton).performClick();
        waitFor(setting::isFinishing);
        assertEquals("MANUAL", pref.getSFCRMAssignMode(context));
        assertEquals("MANUAL_EXPORT", pref.getUserCRMExportMode(context));
    }
}
