/*
 * Drives the settings screen opened from the home screen's right drawer against the local contact
 * server. Each test starts with freshApp and signs in as Alice, then checks several things:
 * changed options reach the server's user settings, the local preferences and the sorted card
 * list; retry sync clears the token and the local database and opens the sign-in screen; a later
 * sign-in and sync restores every server card; and About shows the version. The helpers
 * openSettings and resetSync are used by the tests, and openSettings waits out the screen's
 * loading dialog before any choice is made.
 */
package com.zenvetia.bcr.worldcard.activities;

import static com.zenvetia.bcr.worldcard.activities.SignInSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.widget.TextView;


import com.zenvetia.bcr.worldcard.interfaces.cardholder.CardHolderAdapter;
import com.zenvetia.bcr.worldcard.interfaces.setting.SettingFragment;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.team.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import contactserver.SettingsPaths;

/** The settings screen from the home screen's right drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class SettingActivityTest extends SignInSupport.ServerTest {

    @Before
    public void setUp() throws Exception {
        dropSettingsWaitDialog();
    }

    /** Taps the right drawer's entry at that position and returns the screen it started. */
    static Intent openRightDrawerEntry(MainActivity main, int position) {
        // Returns null if the tap started no activity, since Robolectric's queue of started
        // activities is then empty.
        tapRightDrawerRow(main, position);
        return shadowOf(main).getNextStartedActivity();
    }

    static SettingFragment openSettings(MainActivity main) {
        // The settings entry is taken to be the drawer's last row, so with five rows the tap goes
        // to position 4; the assertion below catches any other screen.
        Intent intent = openRightDrawerEntry(main, MainActivity.mRightDrawerAdapter.getItemCount() - 1);
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        SettingFragment fragment = (SettingFragment) settings.getFragmentManager().findFragmentById(R.id.frameLayout_SettingFragment);
        // Later choices must not land while the screen's latest dialog is still up.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return fragment;
    }

    /** Retry sync: the version check, the confirmation, then the wipe and the sign-out; gives the screen it started. */
    private static Intent resetSync(SettingFragment settings) {
        // Remembered so the wait can tell the version check's new dialog from one that was already
        // showing.
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        choose(settings, "retry_sync", -1);
        // A ProgressDialog is itself an AlertDialog, so it is skipped to reach the confirmation
        // that follows it.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != last && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return nextStarted(settings.getActivity());
    }

    private static List<String> listedNames() {
        List<String> names = new ArrayList<>();
        // Only EntryItem rows carry a card's primary text; other item kinds in the adapter are
        // passed over.
        for (int i = 0; i < MainActivity.mGroupCardAdapter.getItemCount(); i++) {
            CardHolderAdapter.Item item = MainActivity.mGroupCardAdapter.getItem(i);
            if (item instanceof CardHolderAdapter.EntryItem) {
                names.add(((CardHolderAdapter.EntryItem) item).mPrimaryText);
            }
        }
        return names;
    }

    private String setting(String key) {
        // String.valueOf renders the server's stored value, so text settings come back with their
        // quotes, for example "\"COMPANY\"", and booleans as "true" or "false".
        return String.valueOf(SettingsPaths.userSettings(mServer, "alice@example.com").get(key));
    }

    @Test
    public void settingsReachTheServerAndTheListAndRetrySyncWipesAndSignsOut() {
        Context context = freshApp();
        defaultCategories();
        // The two cards sort in opposite orders: by name Amy comes first, and by company Zoe's
        // Alpha Labs comes before Zeta Works.
        add(context, "Amy", "Zed", null, field(3, "Zeta Works"));
        add(context, "Zoe", "Abe", null, field(3, "Alpha Labs"));
        MainActivity main = signInToHome(mServer, "alice@example.com", "alice-pass");
        assertTrue(listedNames().get(0).contains("Amy"));
        SettingFragment settings = openSettings(main);

        choose(settings, "operating_sortby_key", 1);
        // The reload must finish before the server setting is read, because the list order is
        // checked right after.
        waitFor(() -> AppPreferenceManager.getSortField(context) == 1 && !MainActivity.mIsReloading);
        assertEquals("\"COMPANY\"", setting("sortingOrder"));
        waitFor(() -> listedNames().get(0).contains("Zoe"));

        choose(settings, "operating_index_name_key", 1);
        waitFor(() -> AppPreferenceManager.getInstance().getWesternNameOrder(context) == 1);
        assertEquals("\"LASTNAME_FIRSTNAME\"", setting("westernSurnameOrder"));

        // The expected values are taken before the taps, as choosing a check box flips it; the
        // negation gives the state after one tap.
        boolean editor = !((CheckBoxPreference) settings.findPreference("show_editor_key")).isChecked();
        boolean note = !((CheckBoxPreference) settings.findPreference("show_note_key")).isChecked();
        choose(settings, "show_editor_key", -1);
        choose(settings, "show_note_key", -1);
        // Compared as text, since setting returns the server value through String.valueOf.
        waitFor(() -> String.valueOf(editor).equals(setting("editAfterRecog")) && String.valueOf(note).equals(setting("addnoteinfoAfterRecog")));
        assertEquals(editor, AppPreferenceManager.getShowEditor(context));
        assertEquals(note, AppPreferenceManager.getShowNote(context));
        choose(settings, "export_chinese_as_key", 2);
        waitFor(() -> AppPreferenceManager.getInstance().getExportLang(context) == 2);
        assertEquals("\"BIG5\"", setting("identificationResult"));
        // Only the local preference and the row's summary are checked for the sync method, with no
        // server key.
        choose(settings, "main_setting_sync_method_key", 0);
        assertEquals(0, AppPreferenceManager.getInstance().getSyncMethod(context));
        assertEquals(context.getResources().getStringArray(R.array.SYNC_METHOD_ARRAY)[0],
                settings.findPreference("main_setting_sync_method_key").getSummary());

        // After the wipe the token is empty, the local database file is gone and auto sign-in is
        // off.
        assertEquals(LoginActivity.class.getName(), resetSync(settings).getComponent().getClassName());
        assertEquals("", AppPreferenceManager.getInstance().getUserToken(context));
        assertFalse(new java.io.File(FileManager.PRIVATE_DB_PATH + "worldcard.sqlite").exists());
        assertFalse(AppPreferenceManager.getInstance().getIsAutoLogin(context));
    }

    /** Reset sync: after the wipe, the next sign-in's sync brings the server's cards back. */
    @Test
    public void resetSyncThenSignInAndSyncBringsTheServersCardsBack() {
        SyncTest.bindSyncService(freshApp());
        MainActivity main = signInToHome(mServer, "alice@example.com", "alice-pass");
        waitFor(() -> MainActivity.mSyncService != null);
        // Both syncs, before the reset and after the second sign-in, must give the same result of
        // 2.
        assertEquals(2, SyncTest.sync());
        resetSync(openSettings(main));
        signInToHome(mServer, "alice@example.com", "alice-pass");
        assertEquals(2, SyncTest.sync());
        // Every contact the server holds for Alice must be back in the local database under the
        // all-contacts category.
        for (String card : mServer.state().account("alice@example.com").contacts.keySet()) {
            assertTrue(Card.queryCardExist(card, Global.DEFAULT_UUID.ALL));
        }
    }

    /** The settings' About row opens a dialog that shows the app's version. */
    @Test
    public void aboutShowsTheAppVersion() {
        freshApp();
        defaultCategories();
        SettingFragment settings = openSettings(signInToHome(mServer, "alice@example.com", "alice-pass"));
        choose(settings, "app_about_key", -1);
        TextView version = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.about_version);
        // The version line must be on screen and contain the app-version string resource.
        assertTrue(version.isShown() && version.getText().toString().contains(settings.getString(R.string.Com_About_AppVersion_WCT)));
    }
}
