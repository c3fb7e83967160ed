/*
 * Tests the sign-in screen against the test server: a normal sign-in, auto-login when the launcher
 * opens again, and sign-out. The tests also cover the public-server variant of the screen and the
 * refusal of an empty or wrong password. Each test starts with freshApp and reads the stored
 * sign-in back through AppPreferenceManager.
 */
package com.zenvetia.bcr.worldcard.activities;

import static com.zenvetia.bcr.worldcard.activities.SignInSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.team.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Sign in, auto-login, sign out; the public server's screen; a wrong password and an empty field. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends SignInSupport.ServerTest {

    @Test
    public void signInThenAutoLoginThenSignOut() {
        Context context = freshApp();
        AppPreferenceManager pref = AppPreferenceManager.getInstance();
        LoginActivity login = loginScreen().get();
        submit(login, mServer, "alice@example.com", "alice-pass");
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        // A good sign-in stores the verified server URL, role, account status and server major
        // version that the test server reports.
        assertEquals(mServer.url(), pref.getLoginUrlVerified(context));
        assertEquals("ADMIN", pref.getUserRole(context));
        assertEquals("TEMPLATE_INVALIDATE", pref.getAccountStatus(context));
        assertEquals(8, pref.getServerMajorVersion(context));
        String token = pref.getUserToken(context);
        // The stored token must resolve, on the server, to the very same account object as
        // alice's.
        assertSame(mServer.state().account("alice@example.com"), mServer.state().accountForToken(token));

        // The launcher again: the stored sign-in is refreshed and the home screen opens.
        LoginActivity again = loginScreen().get();
        assertEquals(MainActivity.class.getName(), nextStarted(again).getComponent().getClassName());
        // Opening the launcher again issues a new token instead of reusing the stored one.
        assertNotEquals(token, pref.getUserToken(context));

        MainActivity.logoutApp(context);
        // The return to the sign-in screen is started through the main looper, so the looper is
        // idled before that intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent back = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        // Sign-out clears the token to an empty string.
        assertEquals("", pref.getUserToken(context));
        LoginActivity afterLogout = Robolectric.buildActivity(LoginActivity.class, back).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // With no stored sign-in, the sign-in screen opens nothing by itself.
        assertNull(shadowOf(afterLogout).getNextStartedActivity());
    }

    @Test
    public void thePublicServersScreenSignsInAsPublic() {
        Context context = freshApp();
        LoginActivity login = loginScreen().get();
        tap(login.findViewById(R.id.textView_SwitchServerType));
        Intent open = nextStarted(login);
        assertEquals(PublicLoginActivity.class.getName(), open.getComponent().getClassName());
        LoginActivity publicLogin = Robolectric.buildActivity(PublicLoginActivity.class, open).setup().get();
        // The public-server screen hides the find-server link and offers a switch back to using
        // your own server.
        assertEquals(View.GONE, publicLogin.findViewById(R.id.textView_FindServer).getVisibility());
        assertEquals(publicLogin.getString(R.string.Login_UseOwnServer),
                ((TextView) publicLogin.findViewById(R.id.textView_SwitchServerType)).getText().toString());
        submit(publicLogin, mServer, "alice@example.com", "alice-pass");
        assertEquals(MainActivity.class.getName(), nextStarted(publicLogin).getComponent().getClassName());
        // Signing in from this screen marks the stored URL as public.
        assertTrue(AppPreferenceManager.getInstance().getIsPublicURL(context));
    }

    @Test
    public void emptyPasswordAndWrongPasswordAreRefused() {
        Context context = freshApp();
        LoginActivity login = loginScreen().get();
        submit(login, mServer, "alice@example.com", "");
        // The empty password is refused with a toast that is read at once.
        assertEquals(login.getString(R.string.Tip_NoPassword), ShadowToast.getTextOfLatestToast());

        submit(login, mServer, "alice@example.com", "wrong-pass");
        String refused = login.getString(R.string.Tip_Login_IncorrectAccountOrPassword);
        // The wrong-password toast is awaited instead of read at once, so the refusal comes back
        // later than the empty-field one.
        waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", AppPreferenceManager.getInstance().getUserToken(context));
    }
}
