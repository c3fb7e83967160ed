package com.zenvetia.bcr.worldcard.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.widget.EditText;

import com.zenvetia.bcr.worldcard.interfaces.setting.SettingFragment;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.database.Category;
import com.zenvetia.bcr.worldcard.managers.database.DatabaseBase;
import com.zenvetia.bcr.worldcard.models.category.CategoryModel;
import com.zenvetia.bcr.worldcard.team.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.function.BooleanSupplier;

import contactserver.ContactServer;

/**
 * Test support: a fresh app state, sign-in through the login screen at the contact-server
 * stand-in, and waiting for the app's background work.
 */
public final class SignInSupport {
    private SignInSupport() {
    }

    /** Clears what a previous test left in the app's process-wide state. */
    public static Context freshApp() {
        Context context = RuntimeEnvironment.getApplication();
        // A connected, validated network, as the app checks before it calls the server.
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        AppPreferenceManager.getPreferences(context).edit().clear().commit();
        DatabaseBase.closeDatabase();
        DatabaseBase.openDatabase(context);
        // The app's folders in Robolectric's storage from the start: until the home screen sets them they are
        // empty, and a card picture written then lands in the working directory.
        FileManager.initDir(context);
        FileManager.createDirs(context);
        Global.DEFAULT_UUID.ALL = "";
        Global.DEFAULT_UUID.FAVORITES = "";
        Global.DEFAULT_UUID.UNFILED = "";
        MainActivity.mGroupID = "";
        return context;
    }

    /** The built-in categories a first sync gives (all, favourites, unfiled). */
    public static void defaultCategories() {
        String[] types = {"ALL", "FAVORITE", "OTHER"};
        for (String type : types) {
            CategoryModel category = new CategoryModel();
            category.mGUID = CardModelManager.createUniqueID(18);
            category.mType = type;
            category.mName = type;
            Category.insertCategory(category);
        }
        Category.initDefaultCategory();
    }

    /** Runs the main looper until the condition holds (background tasks post back to it). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Taps the view as a user would: it fails unless the view is shown and measures more than 0 px each way. */
    public static void tap(android.view.View view) {
        shadowOf(Looper.getMainLooper()).idle();
        if (view == null || !view.isShown() || view.getWidth() <= 0 || view.getHeight() <= 0) {
            throw new AssertionError("not shown to a user: " + (view == null ? "no view"
                    : (view.getId() == android.view.View.NO_ID ? view.toString()
                    : view.getResources().getResourceEntryName(view.getId())) + " " + view.getWidth() + "x" + view.getHeight()));
        }
        view.performClick();
    }

    public static ActivityController<LoginActivity> loginScreen() {
        return Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
    }

    /** Types the stand-in's address and the account into the login screen and taps sign-in. */
    public static void submit(LoginActivity login, ContactServer server, String account, String password) {
        ((EditText) login.findViewById(R.id.editText_LoginURL)).setText("127.0.0.1");
        ((EditText) login.findViewById(R.id.editText_LoginPort)).setText(String.valueOf(server.port()));
        ((EditText) login.findViewById(R.id.editText_LoginAccount)).setText(account);
        ((EditText) login.findViewById(R.id.editText_LoginPassword)).setText(password);
        login.findViewById(R.id.button_Login).performClick();
    }

    /** The activity the screen started next, waiting for it. */
    public static Intent nextStarted(android.app.Activity activity) {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Signs in as the account and opens the home screen the login screen starts. */
    public static MainActivity signInToHome(ContactServer server, String account, String password) {
        LoginActivity login = loginScreen().get();
        submit(login, server, account, password);
        Intent home = nextStarted(login);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        waitFor(() -> !MainActivity.mIsReloading);
        return main;
    }

    /** The settings keep their wait dialog in a static field, bound to an earlier test's window: it is dropped. */
    public static void dropSettingsWaitDialog() throws Exception {
        java.lang.reflect.Field dialog = SettingFragment.class.getDeclaredField("mQueryWaitDialog");
        dialog.setAccessible(true);
        dialog.set(null, null);
    }

    /** Waits for the settings' own loading (its wait dialog) to end before the next step calls the server. */
    public static void settingsLoaded(SettingActivity settings) {
        String waiting = settings.getString(R.string.Prot_license_validating_message_wait);
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing() && d instanceof ProgressDialog
                && waiting.equals(String.valueOf(shadowOf((ProgressDialog) d).getMessage()))));
    }
}
