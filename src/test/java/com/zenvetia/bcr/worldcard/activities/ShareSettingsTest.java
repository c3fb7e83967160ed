/*
 * Robolectric tests of the settings screen's sharing options against the local test server, plus a
 * direct run of the share-target task. The first test flips auto-share, opens the share-account
 * list and picks Dave. It checks each step in both the server's user settings JSON and
 * AppPreferenceManager. The second test runs SetShareAccountTask with no list and reads the
 * message its handler receives, along with the toast it shows.
 */
package com.zenvetia.bcr.worldcard.activities;

import static com.zenvetia.bcr.worldcard.activities.SettingActivityTest.openSettings;
import static com.zenvetia.bcr.worldcard.activities.SignInSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenvetia.bcr.worldcard.interfaces.company.RestTask.SetShareAccountTask;
import com.zenvetia.bcr.worldcard.interfaces.setting.SettingFragment;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.retrofit.models.AccountInfoLess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Set;

import contactserver.SettingsPaths;

/** Auto-share, the share targets and the company's share rule, from the settings screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class ShareSettingsTest extends SignInSupport.ServerTest {

    @Test
    public void autoShareAndShareTargetsReachTheServer() {
        freshApp();
        defaultCategories();
        // Sharing is refused to and with unpaid (template) accounts; this test's own calls make them paid.
        mServer.state().setSubscriptionStatus("alice@example.com", "IN_SUBSCRIPTION");
        mServer.state().setSubscriptionStatus("dave@example.com", "IN_SUBSCRIPTION");
        MainActivity main = signInToHome(mServer, "alice@example.com", "alice-pass");
        // openSettings comes from SettingActivityTest and returns the settings fragment shown from
        // the home screen.
        SettingFragment settings = openSettings(main);

        CheckBoxPreference autoShare = (CheckBoxPreference) settings.findPreference("main_setting_auto_share_key");
        autoShare.setChecked(true);
        // setChecked does not run the click listener, so the listener is called by hand, as a tap
        // would.
        autoShare.getOnPreferenceClickListener().onPreferenceClick(autoShare);
        // The local flag is awaited first, so that the server read below sees the finished update.
        waitFor(() -> AppPreferenceManager.getAutoShareContact(main));
        JsonObject server = SettingsPaths.userSettings(mServer, "alice@example.com");
        assertTrue(server.get("autoShare").getAsBoolean());
        Preference accounts = settings.findPreference("main_setting_share_account_key");
        // Once auto-share is on, the share-account row is expected to be enabled.
        assertTrue(accounts.isEnabled());

        // The share-account row lists the colleagues; picking Dave makes him the only target.
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog shown before the click is remembered, so the wait ends only on a new dialog.
        // A ProgressDialog shown in between is skipped.
        accounts.getOnPreferenceClickListener().onPreferenceClick(accounts);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != last
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        // Opening the list sets the stored global share rule to USER_DEFINED.
        assertEquals("USER_DEFINED", AppPreferenceManager.getInstance().getGlobalShareRule(main));
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Dave Kim", picker.getListView().getAdapter().getItem(0));
        // performItemClick with a null view checks row 0, and the positive button then commits the
        // choice.
        picker.getListView().performItemClick(null, 0, 0);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The summary changes only after the server call returns, so it is awaited before the
        // server is read.
        waitFor(() -> "Dave Kim".equals(String.valueOf(accounts.getSummary())));

        JsonArray targets = SettingsPaths.userSettings(mServer, "alice@example.com").getAsJsonArray("contactShareTargets");
        assertEquals(1, targets.size());
        assertEquals(mServer.state().account("dave@example.com").guid, targets.get(0).getAsJsonObject().get("accountGuid").getAsString());
        // The local set must hold exactly Dave's GUID, matching the single server target.
        assertEquals(Set.of(mServer.state().account("dave@example.com").guid), AppPreferenceManager.getInstance().getShareAccountGuid(main));
    }

    @Test
    public void theShareTargetTaskGivenNoListReportsTheFailure() {
        freshApp();
        // A plain Activity is enough as the task's context for its toast and strings.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Message[] done = new Message[1];
        SetShareAccountTask task = new SetShareAccountTask();
        task.setInit(activity, new Handler(Looper.getMainLooper(), msg -> {
            // Message.obtain copies the message, because the looper recycles the original once the
            // handler returns.
            done[0] = Message.obtain(msg);
            return true;
        }));
        // Casting null to ArrayList passes one null list as the varargs element instead of a null
        // array.
        task.execute((ArrayList<AccountInfoLess>) null);
        waitFor(() -> done[0] != null);

        assertEquals(SetShareAccountTask.EXECUTE_TASK_DONE, done[0].what);
        // A failed run reports EXECUTE_TASK_DONE with arg1 -1 and shows the change-failed toast.
        assertEquals(-1, done[0].arg1);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.Com_Setting_Change_Failed)));
    }
}
