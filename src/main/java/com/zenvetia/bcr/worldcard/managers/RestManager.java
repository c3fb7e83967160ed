/*
 * Signs the app in to the contact server and keeps the session usable. refreshTokenOrLoginInApp
 * points RestClient at the verified server address and tries to refresh the stored token. Only
 * when that token is missing or refused with 401 or 461 does it fall back to loginInApp, using the
 * account and password read back from preferences. loginInApp calls login_v2 and checks the
 * server's major version against the supported range; only then does storeLogin write the token,
 * account, role, abilities and server details into AppPreferenceManager. The network methods
 * block, while the two dialog methods run on the UI thread and hand the change itself to
 * background tasks.
 */
package com.zenvetia.bcr.worldcard.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.defs.AppDefs;
import com.zenvetia.bcr.worldcard.defs.SyncDefs;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.ErrorCodeUtil;
import com.zenvetia.bcr.worldcard.utilities.LogUtil;
import com.zenvetia.bcr.worldcard.utilities.NetworkUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.models.AccountInfo;
import com.zenvetia.retrofit.models.LoginInfo;
import com.zenvetia.retrofit.results.LoginResponseResult;
import com.zenvetia.retrofit.results.TokenInfoResponseResult;
import com.zenvetia.retrofit.task.ChangeDisplayNameTask;
import com.zenvetia.retrofit.task.ChangePasswordTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

/**
 * Sign-in with the contact server: login, token refresh, and the stored account the rest of the
 * app reads (token, account, role, abilities, account status, server version).
 */
public class RestManager {

    /**
     * Client codes (ErrorCodeUtil.queryErrorMessage): -1 no network, -2 no answer, -3 rejected
     * account or token, -8 no server address, -97 server too old, -99 server too new.
     */
    public static final int RESULT_SUCCESS = 0;

    /**
     * Every member is static, so the class is never instantiated.
     */
    private RestManager() {
    }

    /**
     * Makes sure the stored token works: refreshes it, and signs in again with the stored account
     * when the token is gone or refused. Blocks; call it off the main thread. Returns 0 or more on
     * success, else a negative client code.
     */
    public static int refreshTokenOrLoginInApp(Context context) {
        // By default the method signs in again when the token cannot be refreshed.
        return refreshTokenOrLoginInApp(context, true);
    }

    /**
     * With isLoginIfNeeded false, the method stops after the refresh attempt and returns -3
     * instead of signing in, so a caller can test the token without sending the stored password.
     * The checks run in order: context, network, then a stored server address.
     */
    public static int refreshTokenOrLoginInApp(Context context, boolean isLoginIfNeeded) {
        if (context == null) {
            return -1;
        }
        if (!NetworkUtil.isConnected(context)) {
            return -1;
        }
        String baseUrl = AppPreferenceManager.getInstance().getLoginUrlVerified(context);
        if (!StringUtil.isValid(baseUrl)) {
            return -8;
        }
        // RestClient is rebuilt only when the stored address differs from the one it holds or it
        // has no Retrofit instance yet, so repeated calls reuse the same client.
        if (!baseUrl.equals(RestClient.getBassUrl()) || RestClient.getRetrofit() == null) {
            RestClient.setBaseUrl(baseUrl);
        }

        String token = AppPreferenceManager.getInstance().getUserToken(context);
        // A refresh is tried only with a stored token and an auth service; otherwise control falls
        // through to the sign-in path below.
        if (StringUtil.isValid(token) && RestClient.getAuth() != null) {
            try {
                // execute() runs the call synchronously on the calling thread, which is why this
                // method must stay off the main thread.
                Response<TokenInfoResponseResult> response = RestClient.getAuth().refreshToken(token).execute();
                TokenInfoResponseResult body = response.body();
                // A null body means the HTTP call itself was refused; its error body is logged and
                // the caller gets -2, with no attempt to sign in again.
                if (body == null) {
                    logResponseBody(response.errorBody());
                    return -2;
                }
                // Success needs code 200 and a non-empty new token; the token and the time it was
                // received are stored together.
                if (body.errorCode == 200 && body.data != null && StringUtil.isValid(body.data.token)) {
                    AppPreferenceManager.getInstance().setUserToken(context, body.data.token);
                    AppPreferenceManager.getInstance().setTokenTime(context, System.currentTimeMillis());
                    return RESULT_SUCCESS;
                }
                // Only 401 and 461 fall through to a new sign-in; any other server code is
                // converted and returned at once.
                if (body.errorCode != 401 && body.errorCode != 461) {
                    return ErrorCodeUtil.convertServerCodeToClientCode(body.errorCode);
                }
            } catch (IOException | RuntimeException e) {
                // Network failures and parse errors both count as no answer (-2).
                Log.d("ZenveTia", "refreshToken: " + e);
                return -2;
            }
        }
        // This point is reached when there is no token, no auth service, or the token was refused
        // with 401 or 461.
        if (!isLoginIfNeeded) {
            return -3;
        }

        // The public and the private server each keep their own account and password; the flag
        // stored by the last successful sign-in picks which pair is used.
        boolean isPublic = AppPreferenceManager.getInstance().getIsPublicURL(context);
        String account = isPublic ? AppPreferenceManager.getInstance().getUserAccountPublic(context)
                : AppPreferenceManager.getInstance().getUserAccount(context);
        // Passwords are stored through encodePassword, so they are decoded here before being sent.
        String password = decodePassword(isPublic ? AppPreferenceManager.getInstance().getUserPasswordPublic(context)
                : AppPreferenceManager.getInstance().getUserPassword(context));
        if (!StringUtil.isValid(account) || !StringUtil.isValid(password)) {
            return -3;
        }
        // baseUrl is the verified address, so a successful sign-in stores it again unchanged.
        return loginInApp(context, baseUrl, account, password, isPublic);
    }

    /**
     * Signs in at baseUrl (ending in "/") and stores the account on success. Returns 0 on success,
     * else a negative client code; a server refusal gives its code through
     * ErrorCodeUtil.convertServerCodeToClientCode (-3 for a wrong account or password).
     */
    public static int loginInApp(Context context, String baseUrl, String account, String password, boolean isPublic) {
        if (!NetworkUtil.isConnected(context)) {
            return -1;
        }
        // RestClient is always repointed, even when the sign-in then fails, so later calls go to
        // baseUrl. The preferences are written only by storeLogin at the end.
        RestClient.setBaseUrl(baseUrl);
        // A missing auth service is reported as -8, the same code as no server address.
        if (RestClient.getAuth() == null) {
            return -8;
        }
        // The platform string tells the server whether Global.mIsTable marks this device as a
        // tablet.
        String platform = Global.mIsTable ? "ANDROID_TABLET" : "ANDROID";
        // The client clock is formatted with Locale.US so that its digits and names do not follow
        // the device language.
        String clientTime = new SimpleDateFormat(SyncDefs.SERVER_DATE_TIME_PATTERN, Locale.US).format(new Date());
        LoginResponseResult body;
        try {
            // login_v2 runs synchronously, like the refresh call.
            Response<LoginResponseResult> response = RestClient.getAuth().login_v2(account, password, platform, clientTime).execute();
            body = response.body();
            if (body == null) {
                logResponseBody(response.errorBody());
                return -2;
            }
        } catch (IOException | RuntimeException e) {
            Log.d("ZenveTia", "login: " + e);
            LogUtil.writeToLogFile(context, "login: " + e + "\n");
            return -2;
        }
        // A 200 answer that lacks the login data, token or account info is not a server refusal,
        // so it gets -100 rather than a converted server code.
        if (body.errorCode != 200 || body.data == null || body.data.tokenInfo == null || body.data.accountInfo == null) {
            return body.errorCode == 200 ? -100 : ErrorCodeUtil.convertServerCodeToClientCode(body.errorCode);
        }

        LoginInfo info = body.data;
        // Only the major number is compared: server "8.1.0" gives 8, which must lie between the
        // AppDefs minimum and maximum. An unreadable version parses to 0.
        int[] version = parseVersion(info.serverVersion);
        if (version[0] < AppDefs.SUPPORT_WCT_SERVER_API_MIN_VERSION) {
            return -97;
        }
        if (version[0] > AppDefs.SUPPORT_WCT_SERVER_API_MAX_VERSION) {
            return -99;
        }
        // Storing happens only after the version check, so a server outside the range leaves the
        // previous sign-in in the preferences.
        storeLogin(context, baseUrl, account, password, isPublic, info, version);
        return RESULT_SUCCESS;
    }

    /**
     * Writes everything the sign-in returned to AppPreferenceManager. The previous GUID is read
     * before anything is overwritten, because the comparison at the end needs it.
     */
    private static void storeLogin(Context context, String baseUrl, String account, String password, boolean isPublic,
                                   LoginInfo info, int[] version) {
        AppPreferenceManager pref = AppPreferenceManager.getInstance();
        AccountInfo accountInfo = info.accountInfo;
        String lastGuid = pref.getUserGUID(context);

        pref.setIsPublicURL(context, isPublic);
        // The verified address keeps its trailing "/" for RestClient; the display copy drops it,
        // so "server/" is shown as "server".
        pref.setLoginUrlVerified(context, baseUrl);
        String display = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        if (isPublic) {
            pref.setLoginUrlForDisplayPublic(context, display);
            pref.setUserAccountPublic(context, account);
            // The password is stored encoded; refreshTokenOrLoginInApp decodes it for the next
            // automatic sign-in.
            pref.setUserPasswordPublic(context, encodePassword(password));
            pref.setIsAutoLoginPublic(context, true);
        } else {
            pref.setLoginUrlForDisplay(context, display);
            pref.setUserAccount(context, account);
            pref.setUserPassword(context, encodePassword(password));
            pref.setIsAutoLogin(context, true);
            // Only the private address keeps a history of two. A new address moves the last one to
            // the second slot, while signing in again at the same address changes nothing.
            if (!display.equals(pref.getLoginUrlHistory1(context))) {
                pref.setLoginUrlHistory2(context, StringUtil.filterNull(pref.getLoginUrlHistory1(context)));
                pref.setLoginUrlHistory1(context, display);
            }
        }
        pref.setUserToken(context, info.tokenInfo.token);
        pref.setTokenTime(context, System.currentTimeMillis());
        pref.setUserGUID(context, StringUtil.filterNull(accountInfo.guid));
        pref.setUserName(context, StringUtil.filterNull(accountInfo.name));
        pref.setUserRole(context, StringUtil.filterNull(accountInfo.role));
        pref.setUserStatus(context, StringUtil.filterNull(accountInfo.status));
        pref.setUserBossGuid(context, StringUtil.filterNull(accountInfo.boss));
        pref.setUserExportAbility(context, accountInfo.exportAbility);
        pref.setUserPrintAbility(context, accountInfo.printAbility);
        pref.setUserSecretaryAbility(context, accountInfo.secretary);
        // An account type of "AD", in any letter case, stores 1; every other value, including
        // null, stores 0.
        pref.setSelectAccountType(context, "AD".equalsIgnoreCase(accountInfo.accountType) ? 1 : 0);
        String accountStatus = accountInfo.accountSubscriptionStatus;
        // The account's own subscription status is used first; the server-wide status is the
        // fallback only when the account's status is not valid.
        if (!StringUtil.isValid(accountStatus) && info.serverStatus != null) {
            accountStatus = info.serverStatus.accountSubscriptionStatus;
        }
        pref.setAccountStatus(context, StringUtil.filterNull(accountStatus));
        // Without serverStatus, the stored subscription status and expiry date keep their earlier
        // values.
        if (info.serverStatus != null) {
            pref.setSubscriptionStatus(context, StringUtil.filterNull(info.serverStatus.subscriptionStatus));
            pref.setExpiredDate(context, StringUtil.filterNull(info.serverStatus.expiredDate));
        }
        pref.setServerVersion(context, StringUtil.filterNull(info.serverVersion));
        // Major and minor come from parseVersion, so "8.1.0" stores 8 and 1.
        pref.setServerMajorVersion(context, version[0]);
        pref.setServerMinorVersion(context, version[1]);
        pref.setServerDBBuildTime(context, StringUtil.filterNull(info.databaseCreateTime));
        pref.setServerGuid(context, StringUtil.filterNull(info.serverId));
        pref.setServerLastLoginTime(context, StringUtil.filterNull(info.serverTime));
        pref.setDateConnectToServer(context, System.currentTimeMillis());
        // The device id is generated once and then kept across sign-ins and account changes.
        if (!StringUtil.isValid(pref.getDeviceID(context))) {
            pref.setDeviceID(context, UUID.randomUUID().toString());
        }
        // Another account on this phone: the next sync starts over.
        if (StringUtil.isValid(lastGuid) && !lastGuid.equals(accountInfo.guid)) {
            pref.setIsResetSync(context, true);
        }
        // The login flag is set last, after every preference is written.
        Global.mIsLogin = true;
    }

    /**
     * "8.1.0" gives {8, 1}; anything unreadable gives 0.
     */
    static int[] parseVersion(String version) {
        // Both slots start at 0, so a missing minor part, as in "8", leaves the minor at 0.
        int[] result = new int[]{0, 0};
        if (!StringUtil.isValid(version)) {
            return result;
        }
        // Only the first two dot-separated parts are read; "8.1.0" ignores the final 0.
        String[] parts = version.trim().split("\\.");
        for (int i = 0; i < 2 && i < parts.length; i++) {
            try {
                // Non-digits are stripped first, so "2b" gives 2. "beta" strips to nothing, and an
                // overlong number such as "99999999999" overflows int; both throw
                // NumberFormatException and keep 0.
                result[i] = Integer.parseInt(parts[i].replaceAll("[^0-9]", ""));
            } catch (NumberFormatException e) {
                result[i] = 0;
            }
        }
        return result;
    }

    /**
     * Stored passwords are kept Base64-encoded (UTF-8).
     */
    public static String encodePassword(String password) {
        // A null password is stored as an empty string instead of failing.
        if (password == null) {
            return "";
        }
        // NO_WRAP keeps the encoding free of line breaks, and decodePassword reads it back with
        // the same flag.
        return Base64.encodeToString(password.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Reverses encodePassword; input that is not valid Base64 gives an empty string instead of
     * throwing.
     */
    public static String decodePassword(String encoded) {
        if (!StringUtil.isValid(encoded)) {
            return "";
        }
        try {
            return new String(Base64.decode(encoded, Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /**
     * Writes a refused call's body to the log. The body is consumed.
     */
    public static void logResponseBody(ResponseBody responseBody) {
        if (responseBody == null) {
            Log.i("ZenveTia", "ResponseBody: [null]");
            return;
        }
        try {
            // string() reads the whole body and closes it, so the body cannot be read again
            // afterwards.
            String text = responseBody.string();
            Log.i("ZenveTia", "ResponseBody: [" + text + "]");
        } catch (IOException e) {
            Log.i("ZenveTia", "ResponseBody: [" + e + "]");
        }
    }

    /**
     * Logs the object indented by two spaces, falling back to its one-line form when toString(2)
     * throws.
     */
    public static void logJSONObject(JSONObject jsonObject) {
        if (jsonObject == null) {
            Log.i("ZenveTia", "JSONObject: [null]");
            return;
        }
        try {
            Log.i("ZenveTia", "JSONObject: " + jsonObject.toString(2));
        } catch (JSONException e) {
            Log.i("ZenveTia", "JSONObject: " + jsonObject);
        }
    }

    /**
     * Asks for the new display name and sends it (ChangeDisplayNameTask stores it on success).
     */
    public static void showChangeAccountDisplayNameDialog(final Activity activity, String name, final RestResponseListener listener) {
        // The field starts with the current name and the cursor at its end.
        final EditText editText = new EditText(activity);
        editText.setSingleLine(true);
        editText.setText(StringUtil.filterNull(name));
        editText.setSelection(editText.getText().length());
        // The positive button gets a null listener here and its own click listener in onShow. A
        // builder listener would dismiss the dialog on every click, but this way a rejected name
        // leaves it open.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.Com_FieldType_Name)
                .setView(editText)
                .setPositiveButton(R.string.Com_Done, null)
                .setNegativeButton(R.string.Com_Button_Cancel, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // getButton returns the button only once the dialog is shown, which is why the
                // button is wired in onShow.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {
                        // The name is trimmed, so a name of only spaces is refused with a toast
                        // and the dialog stays open.
                        String newName = editText.getText().toString().trim();
                        if (!StringUtil.isValid(newName)) {
                            Toast.makeText(activity, R.string.Tip_NoName, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The dialog and the listener go to the task; this method does not close
                        // the dialog itself.
                        new ChangeDisplayNameTask(activity, dialog, listener).execute(newName);
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Asks for the current and the new password (twice) and sends them with ChangePasswordTask,
     * which stores the new one on success. The current password must match oldPassword when
     * isCheckOldPassword is set.
     */
    public static void showChangePasswordDialog(final String source, final String deviceID, final boolean isCheckOldPassword,
                                                final Activity activity, final String oldPassword,
                                                final RestResponseListener listener, final boolean isCancelable) {
        // The three fields are stacked vertically in one layout: current password, new password,
        // confirmation.
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText editOld = passwordField(activity, R.string.Menu_password_hint_old);
        final EditText editNew = passwordField(activity, R.string.Menu_password_hint_new);
        final EditText editConfirm = passwordField(activity, R.string.Menu_password_hint_confirm);
        layout.addView(editOld);
        layout.addView(editNew);
        layout.addView(editConfirm);
        // With isCancelable false, back presses and outside taps do not close the dialog.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.Menu_password_button_change)
                .setView(layout)
                .setCancelable(isCancelable)
                .setPositiveButton(R.string.Menu_password_button_change, null)
                .setNegativeButton(R.string.Menu_password_button_cancel, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // As in the display name dialog, the click handler is set after show so that
                // failed checks keep the dialog open.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {
                        // The current password is sent as typed, even when it is not checked here.
                        String old = editOld.getText().toString();
                        String newPassword = editNew.getText().toString();
                        // The checks run in order: current password, non-empty new password, then
                        // a matching confirmation. The first failure shows a toast and stops.
                        if (isCheckOldPassword && !old.equals(oldPassword)) {
                            Toast.makeText(activity, R.string.Tip_WrongPassword, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (!StringUtil.isValid(newPassword)) {
                            Toast.makeText(activity, R.string.Tip_NoPassword, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (!newPassword.equals(editConfirm.getText().toString())) {
                            Toast.makeText(activity, R.string.Tip_WrongPassword, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The server major version passed here is the one stored by the last
                        // sign-in.
                        new ChangePasswordTask(activity, dialog, listener,
                                AppPreferenceManager.getInstance().getServerMajorVersion(activity))
                                .execute(source, deviceID, old, newPassword);
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * A single-line text field that masks its input, with the given string resource as hint.
     */
    private static EditText passwordField(Context context, int hint) {
        EditText editText = new EditText(context);
        editText.setHint(hint);
        editText.setSingleLine(true);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return editText;
    }
}
