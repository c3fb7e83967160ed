/*
 * Runs the share-notice path against the test contact server. Dave's side is driven with raw HTTP
 * posts that share a contact to Alice and send her a notice. Alice then signs in, and the app is
 * expected to count the unread notice, list it, open its viewer and download the shared card into
 * a category returned by CategoryPickerActivity. Results are checked on the server's ServerState,
 * which the test both seeds and reads. A second test shows that a list left on an empty notice
 * category shows the notices of the category chosen from its menu.
 */
package com.zenvetia.bcr.worldcard.activities;

import static com.zenvetia.bcr.worldcard.activities.SignInSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.zenvetia.bcr.worldcard.interfaces.notification.viewer.NotificationViewerActivity;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.services.NotificationService;
import com.zenvetia.bcr.worldcard.team.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import contactserver.ServerState;

/** A share notice in the badge, the list and its viewer; accepting downloads the cards. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class NotificationActivityTest extends SignInSupport.ServerTest {

    /** A call of Dave's own client. */
    private void post(String token, String path, String json) throws Exception {
        // Sends the JSON body with Dave's token in the X-Auth-Token header. Asserting a 200
        // response code makes a rejected setup call fail here, before any screen is touched.
        HttpURLConnection http = (HttpURLConnection) new URL(mServer.url() + path).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("X-Auth-Token", token);
        http.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = http.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, http.getResponseCode());
    }

    @Test
    public void shareNoticeIsCountedListedViewedAndItsCardsDownloaded() throws Exception {
        freshApp();
        defaultCategories();
        ServerState state = mServer.state();
        state.setSubscriptionStatus("alice@example.com", "IN_SUBSCRIPTION");
        ServerState.Account alice = state.account("alice@example.com");
        ServerState.Account dave = state.account("dave@example.com");
        // Dave's account holds a minimal contact with guid erin-1, so the share call below names a
        // contact that exists on his side.
        dave.contacts.put("erin-1", JsonParser.parseString(
                "{\"guid\":\"erin-1\",\"names\":[{\"firstName\":\"Erin\",\"lastName\":\"Park\"}]}").getAsJsonObject());
        String daveToken = state.issueToken(dave);
        // Shares erin-1 to Alice's account, then sends her the matching notice. Both calls reach
        // the server before Alice signs in, so the notice is already waiting for her.
        post(daveToken, "api/contact/public/share_contacts_to_accounts",
                "{\"contactGuids\":[\"erin-1\"],\"accountGuids\":[\"" + alice.guid + "\"],\"shareBehavior\":\"ADD\"}");
        post(daveToken, "api/notice/send_contacts_shared_notice",
                "{\"sharedContactGuids\":[\"erin-1\"],\"receiverAccountGuids\":[\"" + alice.guid + "\"]}");

        MainActivity main = signInToHome(mServer, "alice@example.com", "alice-pass");
        // The service the home screen starts polls the unread count into the right drawer's badge.
        Robolectric.buildService(NotificationService.class).create();
        TextView badge = main.findViewById(R.id.textView_NoticeCount);
        // The badge is polled until it reads exactly 1, the single notice sent above.
        waitFor(() -> "1".contentEquals(badge.getText()));

        CompanyActivityTest.openRightDrawerEntry(main, R.string.Com_Notification);
        // The list is built from the intent the home screen started for the drawer entry. Its
        // adapter is awaited because the notices arrive after setup.
        NotificationActivity list = Robolectric.buildActivity(NotificationActivity.class, nextStarted(main)).setup().get();
        ListView notices = list.findViewById(R.id.listview_content);
        waitFor(() -> notices.getAdapter() != null && notices.getAdapter().getCount() == 1);
        // Clicking position 0 with a null view opens the only notice, and the viewer is then built
        // from the intent the list started.
        notices.performItemClick(null, 0, 0);

        NotificationViewerActivity viewer = Robolectric.buildActivity(NotificationViewerActivity.class, nextStarted(list)).setup().windowFocusChanged(true).get();
        ListView cards = viewer.findViewById(R.id.listview_notify_contact);
        waitFor(() -> cards.getAdapter() != null && cards.getAdapter().getCount() == 1);
        cards.performItemClick(null, 0, 0);
        SignInSupport.tap(viewer.findViewById(R.id.imageView_downlaod));
        // The one-element array lets the polling lambda keep the intent it takes, since a lambda
        // can only read effectively final locals. Polling goes on until the intent is for
        // CategoryPickerActivity, so other started intents are passed over.
        ShadowActivity.IntentForResult[] picker = new ShadowActivity.IntentForResult[1];
        waitFor(() -> (picker[0] = shadowOf(viewer).getNextStartedActivityForResult()) != null
                && CategoryPickerActivity.class.getName().equals(picker[0].intent.getComponent().getClassName()));
        // The picker's result is faked with only the unfiled category in the category_id_list
        // extra, as if that category had been chosen.
        ArrayList<String> unfiled = new ArrayList<>();
        unfiled.add(Global.DEFAULT_UUID.UNFILED);
        shadowOf(viewer).receiveResult(picker[0].intent, Activity.RESULT_OK, new Intent().putExtra("category_id_list", unfiled));

        // The download is awaited on the server: Alice's contacts gain an entry carrying
        // sourceContactGuid. Her first notice must then be marked viewed.
        waitFor(() -> alice.contacts.values().stream().anyMatch(c -> c.has("sourceContactGuid")));
        assertTrue(alice.notices.get(0).get("viewed").getAsBoolean());
    }

    @Test
    public void aListOpenedOnAnEmptyCategoryShowsTheNoticesOfTheCategoryChosenNext() throws Exception {
        freshApp();
        defaultCategories();
        ServerState state = mServer.state();
        ServerState.Account alice = state.account("alice@example.com");
        String daveToken = state.issueToken(state.account("dave@example.com"));
        post(daveToken, "api/notice/send_contacts_shared_notice",
                "{\"sharedContactGuids\":[\"erin-1\"],\"receiverAccountGuids\":[\"" + alice.guid + "\"]}");
        MainActivity main = signInToHome(mServer, "alice@example.com", "alice-pass");
        // An earlier visit left the list on the system notices, of which there are none.
        AppPreferenceManager.getInstance().setNotifyCategory(main, "SYSTEM");

        CompanyActivityTest.openRightDrawerEntry(main, R.string.Com_Notification);
        NotificationActivity list = Robolectric.buildActivity(NotificationActivity.class, nextStarted(main)).setup().get();
        // With the stored category SYSTEM holding no notice, the content layout is awaited until
        // it is GONE before the menu is used.
        waitFor(() -> list.findViewById(R.id.relativeLayout_content).getVisibility() == View.GONE);
        tap(list.getActionBar().getCustomView().findViewById(R.id.linearlayout_notification_more));
        // The action bar's more button opens a dialog list, and the item at index 1 is tapped. The
        // test expects that item to be the category holding the notice, so the list fills with one
        // row and is shown.
        tapItem(ShadowAlertDialog.getLatestAlertDialog().getListView(), 1);

        ListView notices = list.findViewById(R.id.listview_content);
        waitFor(() -> notices.getAdapter() != null && notices.getAdapter().getCount() == 1);
        assertTrue(notices.isShown());
    }
}
