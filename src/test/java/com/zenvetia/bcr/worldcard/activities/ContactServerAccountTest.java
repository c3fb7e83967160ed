/*
 * Checks the mail-server contact account reached from the settings screen. A wrong password is
 * refused, and a correct one leads to the export-mode screen. The chosen mode and the account then
 * appear in the settings summaries, and signing out clears them. Setup makes the test server
 * report an EXCHANGE contact system with one mailbox. The test signs in to the app and calls the
 * preference's click listener directly, building each login or mode screen from the intent started
 * before it.
 */
package com.zenvetia.bcr.worldcard.activities;

import static com.zenvetia.bcr.worldcard.activities.SignInSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.Preference;
import android.widget.EditText;

import com.zenvetia.bcr.worldcard.interfaces.setting.SettingFragment;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.contact.ContactLoginActivity;
import com.zenvetia.contact.ContactSettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import contactserver.CrmPaths;

/** A mail-server account from the settings: set up with its export mode, shown, signed out. */
@RunWith(RobolectricTestRunner.class)
public class ContactServerAccountTest extends SignInSupport.ServerTest {

    @Before
    public void setUp() throws Exception {
        dropSettingsWaitDialog();
        CrmPaths.setContactServerSystem(mServer.state(), "EXCHANGE", "https://mail.example");
        CrmPaths.addMailbox(mServer.state(), "alice@mail.example", "mail-pass");
    }

    /**
     * Fills both fields and taps login; the answer arrives asynchronously, so callers wait on the
     * screen's outcome.
     */
    private static void submit(ContactLoginActivity login, String account, String password) {
        ((EditText) login.findViewById(R.id.editText_Account)).setText(account);
        ((EditText) login.findViewById(R.id.editText_Password)).setText(password);
        tap(login.findViewById(R.id.button_Login));
    }

    @Test
    public void mailServerAccountSetUpShownAndSignedOut() {
        Context context = freshApp();
        defaultCategories();
        signInToHome(mServer, "alice@example.com", "alice-pass");
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity settings = controller.get();
        SettingFragment fragment = (SettingFragment) settings.getFragmentManager().findFragmentById(R.id.frameLayout_SettingFragment);
        Preference account = fragment.findPreference("main_setting_contact_account_key");
        settingsLoaded(settings);

        // The server's contact system is a mail server: its login screen opens; a wrong password is refused.
        account.getOnPreferenceClickListener().onPreferenceClick(account);
        ContactLoginActivity wrong = Robolectric.buildActivity(ContactLoginActivity.class, nextStarted(settings)).setup().get();
        submit(wrong, "alice@mail.example", "not-it");
        // A refused login finishes the login screen and shows the incorrect-account toast.
        waitFor(wrong::isFinishing);
        assertEquals(wrong.getString(R.string.Tip_Login_IncorrectAccountOrPassword), ShadowToast.getTextOfLatestToast());

        // The first login screen has finished, so a second click is needed to open a fresh one.
        account.getOnPreferenceClickListener().onPreferenceClick(account);
        ContactLoginActivity login = Robolectric.buildActivity(ContactLoginActivity.class, nextStarted(settings)).setup().get();
        submit(login, "alice@mail.example", "mail-pass");
        // A correct login starts the export-mode screen, built here from the login screen's
        // recorded intent.
        ContactSettingActivity mode = Robolectric.buildActivity(ContactSettingActivity.class, nextStarted(login)).setup().get();
        tap(mode.findViewById(R.id.frameLayout_AutoExportToContacts));
        tap(mode.findViewById(R.id.frameLayout_DoneButton));
        waitFor(mode::isFinishing);

        // Back on the settings, the account and its mode are shown as the server keeps them.
        controller.pause().resume();
        waitFor(() -> "alice@mail.example".equals(String.valueOf(account.getSummary())));
        assertEquals(settings.getString(R.string.Menu_Auto_sync_to_contacts),
                fragment.findPreference("main_setting_contact_export_mode_key").getSummary());

        // Waiting for the settings to load again makes the next click act on the now signed-in
        // account, which asks before signing out.
        settingsLoaded(settings);
        // Signing out asks first, then the server forgets the account.
        account.getOnPreferenceClickListener().onPreferenceClick(account);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The account summary becomes empty, and the stored contact account preference is cleared
        // to match.
        waitFor(() -> "".equals(String.valueOf(account.getSummary())));
        assertEquals("", AppPreferenceManager.getInstance().getUserContactAccount(context));
    }
}
