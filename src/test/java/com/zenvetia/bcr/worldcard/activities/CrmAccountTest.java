/*
 * Drives the CRM flow end to end against the test server. setUp gives the server a CRM system and
 * an assignment option. signInAtCrmWithManualAssignment then walks the settings screen through the
 * CRM login page and the CRM settings screen. The two tests check what that leaves behind: one
 * reads the stored preferences, the other checks a CRM export. The helper needs the app account
 * signed in first, so each test calls signInToHome before it. Screens hand over to each other
 * through Intents read with nextStarted, and every check on the server side reads mServer's state.
 */
package com.zenvetia.bcr.worldcard.activities;

import static com.zenvetia.bcr.worldcard.activities.SignInSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.widget.EditText;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenvetia.bcr.worldcard.interfaces.setting.SettingFragment;
import com.zenvetia.bcr.worldcard.interfaces.sfsearch.SearchAccountAdapter;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.salesforce.SalesforceLoginActivity;
import com.zenvetia.salesforce.SalesforceSettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import contactserver.CrmPaths;
import contactserver.ServerState;

/** CRM account sign-in and settings, and CRM export. */
@RunWith(RobolectricTestRunner.class)
public class CrmAccountTest extends SignInSupport.ServerTest {

    /**
     * Runs before every test, so both tests start with a server that has a CRM system and an
     * automatic assignment option.
     */
    @Before
    public void setUp() throws Exception {
        dropSettingsWaitDialog();
        // The CRM system and its domain; the CRM user that both tests sign in as belongs to this
        // same domain.
        CrmPaths.setCrmSystem(mServer.state(), "SALESFORCE", "crm.example");
        // The company offers a choice of how exported cards get their CRM account, so the CRM settings show it.
        CrmPaths.setAssignmentOption(mServer.state(), "alice@example.com", "AUTO");
    }

    /**
     * From the settings: signs in at the CRM, then sets manual assignment on the CRM settings
     * screen the settings open next. The sign-in page is the CRM's, so the test hands the app's
     * WebViewClient the callback address that page sends after the user signed in.
     */
    private SettingFragment signInAtCrmWithManualAssignment(String crmUser) {
        // setup() takes the settings activity through create, start and resume. The controller is
        // kept so the settings can be paused and resumed at the end.
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity settings = controller.get();
        SettingFragment fragment = (SettingFragment) settings.getFragmentManager().findFragmentById(R.id.frameLayout_SettingFragment);
        Preference account = fragment.findPreference("main_setting_crm_account_key");
        // Called before the click, so the preference's listener runs against settings that have
        // finished loading.
        settingsLoaded(settings);
        // The listener is called directly rather than through a view click; the login Intent it
        // starts is then read back with nextStarted.
        account.getOnPreferenceClickListener().onPreferenceClick(account);
        Intent loginIntent = nextStarted(settings);
        SalesforceLoginActivity login = Robolectric.buildActivity(SalesforceLoginActivity.class, loginIntent).setup().get();
        WebView page = login.findViewById(R.id.webViewLogin);
        // The login activity may attach its WebViewClient only after setup, so the test waits for
        // it instead of reading it at once.
        waitFor(() -> shadowOf(page).getWebViewClient() != null);
        WebViewClient client = shadowOf(page).getWebViewClient();
        // The code comes from the server state, so the callback below carries a sign-in the server
        // itself issued for this CRM user.
        String code = CrmPaths.signInAtCrm(mServer.state(), crmUser);
        // A true return shows the app's client took over the callback address instead of letting
        // the page load it.
        assertTrue(client.shouldOverrideUrlLoading(page, "https://oauth-callback.app.example/?code=" + code + "&state=appstate"));
        waitFor(login::isFinishing);
        // This RESULT_OK is the result the settings screen is handed below with receiveResult.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // Robolectric doesn't pass results between activities, so the login result is handed to
        // the settings by hand. That result makes the settings start the CRM settings screen,
        // whose Intent nextStarted reads.
        shadowOf(settings).receiveResult(loginIntent, Activity.RESULT_OK, null);
        SalesforceSettingActivity setting = Robolectric.buildActivity(SalesforceSettingActivity.class, nextStarted(settings)).setup().get();
        // Taps manual export, then manual assignment, then Done. These are the values the first
        // test reads back as MANUAL_EXPORT and MANUAL.
        tap(setting.findViewById(R.id.frameLayout_ManuallyExport));
        tap(setting.findViewById(R.id.frameLayout_ManuallyExport_assign));
        tap(setting.findViewById(R.id.frameLayout_DoneButton));
        waitFor(setting::isFinishing);
        // Pausing and resuming stands for coming back to the settings after the CRM settings
        // close, so the returned fragment shows the new state.
        controller.pause().resume();
        return fragment;
    }

    @Test
    public void crmSignInThenManualAssignmentSetting() {
        // A clean app; its Context is used for the preference reads at the end.
        Context context = freshApp();
        defaultCategories();
        // The app account must be signed in before the helper's CRM sign-in runs.
        signInToHome(mServer, "alice@example.com", "alice-pass");
        SettingFragment settings = signInAtCrmWithManualAssignment("alice@crm.example");

        // Back on the settings, the CRM account is shown as the server keeps it.
        Preference account = settings.findPreference("main_setting_crm_account_key");
        // The summary changes asynchronously, so the test waits. String.valueOf turns a null
        // summary into the text "null" instead of throwing.
        waitFor(() -> "alice@crm.example".equals(String.valueOf(account.getSummary())));
        AppPreferenceManager pref = AppPreferenceManager.getInstance();
        assertEquals("alice@crm.example", pref.getUserCRMAccount(context));
        // Both modes come from the rows the helper tapped; the account comes from the CRM sign-in.
        assertEquals("MANUAL", pref.getSFCRMAssignMode(context));
        assertEquals("MANUAL_EXPORT", pref.getUserCRMExportMode(context));
    }

    @Test
    public void twoCardsExportToTheCrmAccountChosenBySearch() {
        Context context = freshApp();
        defaultCategories();
        ServerState state = mServer.state();
        ServerState.Account alice = state.account("alice@example.com");
        // The account's two contacts as a sync left them: the same ids on the phone and the server.
        List<String> ids = new ArrayList<>(alice.contacts.keySet());
        // Each server contact becomes a local card with the same id, so the guids the server later
        // receives can be compared with these ids.
        for (String id : ids) {
            CardModel card = new CardModel();
            card.mID = id;
            // A default normalized field of type 0. Its mData[1] takes the first name of the
            // contact's first entry in the server's names array.
            CardFieldModel name = CardModelManager.createDefaultNormalizedField(0);
            name.mData[1] = alice.contacts.get(id).getAsJsonArray("names").get(0).getAsJsonObject().get("firstName").getAsString();
            card.mNormalizedFields.get(0).add(name);
            // Each insert must succeed, or the export would have fewer cards than the ids it is
            // checked against.
            assertTrue(Card.insertCompletedCard(context, card, true, true, false));
        }
        // Two CRM accounts give the search something to filter out. Only the second one's id is
        // kept, to check where the export went.
        CrmPaths.addCrmAccount(state, "Harbor Tools");
        String northwind = CrmPaths.addCrmAccount(state, "Northwind Studio");
        signInToHome(mServer, "alice@example.com", "alice-pass");
        // The returned fragment isn't needed here; only the CRM settings the helper leaves stored
        // matter to the export.
        signInAtCrmWithManualAssignment("alice@crm.example");

        // The export screen takes its cards from this static selection. It is cleared first so ids
        // left by an earlier test can't be sent.
        Global.mCardIDsSelected.clear();
        Global.mCardIDsSelected.addAll(ids);
        ExportActivity export = Robolectric.buildActivity(ExportActivity.class).setup().get();
        // Runs pending main-looper work so the export screen is ready before its row is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        tap(export.findViewById(R.id.linearLayout_Salesforce));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // CRM contacts
        SalesforceSelectAccountActivity select = Robolectric.buildActivity(SalesforceSelectAccountActivity.class,
                nextStarted(export)).setup().get();
        RecyclerView list = select.findViewById(R.id.recyclerView_CardList);
        // Before any search the list shows both accounts: 2, one per addCrmAccount call.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);

        ((EditText) select.findViewById(R.id.search_context)).setText("north");
        // Moves the main looper 600 ms ahead, so work posted with a delay after the text change
        // runs. The text matches only the second account's name.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // Tapping the only remaining row's container selects that account before Select is tapped.
        tap(((SearchAccountAdapter.ViewHolder) list.findViewHolderForAdapterPosition(0)).mContainer);
        tap(select.findViewById(R.id.frameLayout_SelectButton));

        // The export reaches the server in the background, so the test waits until the server has
        // recorded one.
        waitFor(() -> !CrmPaths.crmExports(state, alice).isEmpty());
        JsonObject sent = CrmPaths.crmExports(state, alice).get(0);
        assertEquals("SALESFORCE_CONTACT", sent.get("target").getAsString());
        // The account must be the one picked by search, not the first one added.
        assertEquals(northwind, sent.get("accountId").getAsString());
        Set<String> exported = new HashSet<>();
        for (JsonElement contact : sent.getAsJsonArray("contacts")) {
            exported.add(contact.getAsJsonObject().get("guid").getAsString());
        }
        // Compared as sets, so the order of contacts in the request doesn't matter.
        assertEquals(new HashSet<>(ids), exported);
    }
}
