/*
 * Drives the account flow end to end against the test server: sign in, open account info from the
 * left drawer, rename the user, change the password (first wrongly), then sign out. Each step acts
 * through views and dialogs, then idles or waits on the main looper so posted work runs. The test
 * then checks both the screen and the account the server stored. Robolectric only records started
 * activities, so each next screen is built by hand from the recorded intent. The sign-out result
 * is fed back to the home screen the same way.
 */
package com.zenvetia.bcr.worldcard.activities;

import static com.zenvetia.bcr.worldcard.activities.SignInSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.team.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Account info, display name, password and sign-out from the left drawer's account entry. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class AccountInfoActivityTest extends SignInSupport.ServerTest {

    /** Taps the first view from the found text up to the root that has a click listener. */
    static void tapText(View root, String text) {
        // findText must find the text. The loop climbs parents until a view with a click listener,
        // so a text with no clickable ancestor ends in an exception.
        View view = SignInSupport.findText(root, text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        tap(view);
        // Idles the main looper so work the click posted, such as an activity start or a dialog,
        // has run before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Works on the most recent alert dialog. It expects three EditTexts in order: old password,
     * new password, confirmation. The hint check guards that order before the new password is
     * typed twice.
     */
    private static void passwordDialog(String old, String fresh) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
        // Each field says which password it takes.
        assertEquals("Old password, New password, Confirm new password", ((EditText) fields.getChildAt(0)).getHint()
                + ", " + ((EditText) fields.getChildAt(1)).getHint() + ", " + ((EditText) fields.getChildAt(2)).getHint());
        ((EditText) fields.getChildAt(0)).setText(old);
        ((EditText) fields.getChildAt(1)).setText(fresh);
        ((EditText) fields.getChildAt(2)).setText(fresh);
        // The caller decides how to wait: the wrong-password toast is checked at once, while the
        // success toast is waited for.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void accountInfoChangesNameAndPasswordAndSignsOut() {
        freshApp();
        defaultCategories();
        MainActivity main = signInToHome(mServer, "alice@example.com", "alice-pass");
        openDrawerHolding(main.mLeftFrame);
        tapText(main.mLeftFrame, main.getString(R.string.Com_AccountInfo));
        // The intent is kept so the sign-out result can later be delivered to main for it.
        Intent infoIntent = shadowOf(main).getNextStartedActivity();
        AccountInfoActivity info = Robolectric.buildActivity(AccountInfoActivity.class, infoIntent).setup().get();
        // The field list is filled after setup, so the test waits for the account's name to
        // appear.
        waitFor(() -> SignInSupport.findText(info.findViewById(R.id.linearLayout_FieldList), "Alice Chen") != null);

        tapText(info.findViewById(R.id.linearLayout_FieldList), "Alice Chen");
        UserInfoActivity user = Robolectric.buildActivity(UserInfoActivity.class, shadowOf(info).getNextStartedActivity()).setup().get();
        tap(user.findViewById(R.id.linearLayout_UserName));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(nameDialog).getView()).setText("Alice Lee");
        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Alice Lee".equals(((TextView) user.findViewById(R.id.textView_UserNameEntry)).getText().toString()));
        // The rename must reach the server's account, not only the screen.
        assertEquals("Alice Lee", mServer.state().account("alice@example.com").name);

        // A wrong old password gives the code's message and changes nothing.
        tap(user.findViewById(R.id.linearLayout_ChangePassword));
        shadowOf(Looper.getMainLooper()).idle();
        passwordDialog("not-the-password", "new-pass");
        assertEquals(user.getString(R.string.Tip_WrongPassword), ShadowToast.getTextOfLatestToast());
        // The refused attempt leaves the server's password unchanged.
        assertEquals("alice-pass", mServer.state().account("alice@example.com").password);
        passwordDialog("alice-pass", "new-pass");
        waitFor(() -> user.getString(R.string.Tip_ChangePasswordSuccess).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("new-pass", mServer.state().account("alice@example.com").password);
        // The token saved before the change must still map to an account, so the session survives
        // the password change.
        String token = AppPreferenceManager.getInstance().getUserToken(user);
        assertTrue(mServer.state().accountForToken(token) != null);

        // Sign out: the server drops the token, and the home screen goes back to the login screen.
        tapText(info.findViewById(R.id.linearLayout_FieldList), info.getString(R.string.Sync_Logout));
        // Confirms the sign-out dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(info::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        assertEquals(null, mServer.state().accountForToken(token));
        // Robolectric does not deliver results between built activities, so RESULT_OK is passed to
        // main by hand. Main must then start the login screen.
        shadowOf(main).receiveResult(infoIntent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }
}
