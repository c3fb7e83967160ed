package com.zenvetia.bcr.worldcard.activities;

import static com.zenvetia.bcr.worldcard.activities.SignInSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import com.zenvetia.bcr.worldcard.interfaces.setting.LogoutContactTask;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.contact.ContactLoginActivity;
import com.zenvetia.contact.ContactSettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import contactserver.ContactServer;
import contactserver.CrmPaths;

/** Job 27: a mail-server account on the contact server: set up with its export mode, then signed out. */
@RunWith(RobolectricTestRunner.class)
public class ContactServerAccountTest {
    private ContactServer mServer;

    @Before
    public void startServer() throws Exception {
        mServer = ContactServer.start(0);
        CrmPaths.setContactServerSystem(mServer.state(), "EXCHANGE", "https://mail.example");
        CrmPaths.addMailbox(mServer.state(), "alice@mail.example", "mail-pass");
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    private static void submit(ContactLoginActivity login, String account, String password) {
        ((EditText) login.findViewById(R.id.editText_Account)).setText(account);
        ((EditText) login.findViewById(R.id.editText_Password)).setText(password);
        login.findViewById(R.id.button_Login).performClick();
    }

    @Test
    public void mailServerAccountSetUpWithExportModeThenSignedOut() {
        Context context = freshApp();
        defaultCategories();
        MainActivity main = signInToHome(mServer, "alice@example.com", "alice-pass");
        AppPreferenceManager pref = AppPreferenceManager.getInstance();

        // The login screen the settings open for a mail server: a wrong password is refused.
        ContactLoginActivity wrong = Robolectric.buildActivity(ContactLoginActivity.class).setup().get();
        submit(wrong, "alice@mail.example", "not-it");
        waitFor(wrong::isFinishing);
        assertEquals(wrong.getString(R.string.Tip_Login_IncorrectAccountOrPassword), ShadowToast.getTextOfLatestToast());
        assertEquals("", pref.getUserContactAccount(context));

        ContactLoginActivity login = Robolectric.buildActivity(ContactLoginActivity.class).setup().get();
        submit(login, "alice@mail.example", "mail-pass");
        Intent next = nextStarted(login);
        assertEquals("alice@mail.example", pref.getUserContactAccount(context));
        ContactSettingActivity setting = Robolectric.buildActivity(ContactSettingActivity.class, next).setup().get();
        setting.findViewById(R.id.frameLayout_AutoExportToContacts).performClick();
        setting.findViewById(R.id.frameLayout_DoneButton).performClick();
        waitFor(setting::isFinishing);
        assertEquals("AUTO_SYNC_CONTACT", pref.getUserContactExportMode(context));

        LogoutContactTask logout = new LogoutContactTask();
        logout.setInit(main, new Handler(Looper.getMainLooper()));
        logout.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        waitFor(() -> "".equals(pref.getUserContactAccount(context)));
    }
}
