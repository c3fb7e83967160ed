/*
 * Shared helpers for Robolectric tests that drive the app's screens against a local ContactServer.
 * A test resets process-wide state with freshApp or freshAppWithCategories, then signInToHome
 * fills the login form with the loopback address and the server's port, taps sign-in, builds the
 * MainActivity the login screen asked for and waits until it stops reloading. The tap, tapItem,
 * choose and drawer helpers run the main looper and insist that a view is visible with a nonzero
 * size before clicking it. waitFor pumps the looper until the AsyncTask pool, the Retrofit
 * client's calls or a given condition settle. ServerTest ties one server to each test, and its
 * teardown waits for idle, closes activities, waits again and clears preferences, in that order.
 */
package com.zenvetia.bcr.worldcard.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.zenvetia.bcr.worldcard.interfaces.cardholder.CardHolderAdapter;
import com.zenvetia.bcr.worldcard.interfaces.setting.SettingFragment;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.Category;
import com.zenvetia.bcr.worldcard.managers.database.DatabaseBase;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.category.CategoryModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.retrofit.RestClient;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import contactserver.ContactServer;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

/**
 * Test support: a fresh app state, sign-in through the login screen at the contact-server
 * stand-in, cards stored through the app's Card table code, finding and tapping the home screen's
 * rows, and waiting for the app's background work.
 */
public final class SignInSupport {
    /**
     * Only static members; the class is never instantiated.
     */
    private SignInSupport() {
    }

    /**
     * Base of the tests that open the app's screens: a contact-server stand-in runs from before each test to after
     * it, and each test ends with its screens closed and none of the app's work left running.
     */
    public abstract static class ServerTest {
        /**
         * A new server is started with 0 before every test, and its real port is read back through
         * port() when submit fills the login form; subclasses pass it to signInToHome.
         */
        protected ContactServer mServer;

        @Before
        public void startServer() throws Exception {
            mServer = ContactServer.start(0);
        }

        /**
         * Work still running when a test ends (a background task, a server answer, a sync) posts to the main looper
         * afterwards, and the next test's start then lays out this test's screens before its own app exists. So
         * that work is waited for, the test's screens are closed through their controllers, what closing them
         * starts is waited for too, and only then does the stand-in stop.
         */
        @After
        public void stopServer() {
            waitFor(SignInSupport::appIdle);
            // Every activity in a stage from PRE_ON_CREATE to RESTARTED is closed. The shadow's
            // private controller field is read by reflection because a test often holds only the
            // activity and not the ActivityController that built it.
            for (Stage stage : java.util.EnumSet.range(Stage.PRE_ON_CREATE, Stage.RESTARTED)) {
                for (android.app.Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage)) {
                    ((ActivityController<?>) ReflectionHelpers.getField(shadowOf(activity), "controller")).close();
                }
            }
            waitFor(SignInSupport::appIdle);
            mServer.stop();
            // The preferences outlive the test; leave none of its settings to the next one.
            AppPreferenceManager.getPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        }
    }

    /** No background task of the app runs or waits, no server call is under way and the main looper has nothing due. */
    private static boolean appIdle() {
        // The cast holds for AsyncTask's default pool. Both the active count and the queue are
        // checked, because a task still waiting in the queue is not yet active.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // A null Retrofit counts as no server call under way, so this check also passes before the
        // app has built a client.
        Retrofit retrofit = RestClient.getRetrofit();
        // The looper is checked last: a finished task can have its result posted but not yet
        // delivered.
        return tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty()
                && (retrofit == null || ((OkHttpClient) retrofit.callFactory()).dispatcher().runningCallsCount() == 0)
                && shadowOf(Looper.getMainLooper()).isIdle();
    }

    /** Clears what a previous test left in the app's process-wide state. */
    public static Context freshApp() {
        Context context = RuntimeEnvironment.getApplication();
        // A connected, validated network, as the app checks before it calls the server.
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // The capabilities are attached to whatever getActiveNetwork returns, so the app's
        // connectivity check reads both INTERNET and VALIDATED.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // Settings left by an earlier test, such as a sign-in, would otherwise steer this test's
        // screens.
        AppPreferenceManager.getPreferences(context).edit().clear().commit();
        // Closing before opening replaces any connection an earlier test left open with one opened
        // on this test's application context.
        DatabaseBase.closeDatabase();
        DatabaseBase.openDatabase(context);
        // The app's folders in Robolectric's storage from the start: until the home screen sets them they are
        // empty, and a card picture written then lands in the working directory.
        FileManager.initDir(context);
        FileManager.createDirs(context);
        // These static ids and the current group outlive a test; emptying them keeps a previous
        // test's category ids from matching this test's categories.
        Global.DEFAULT_UUID.ALL = "";
        Global.DEFAULT_UUID.FAVORITES = "";
        Global.DEFAULT_UUID.UNFILED = "";
        MainActivity.mGroupID = "";
        return context;
    }

    /** The built-in categories a first sync gives (all, favourites, unfiled). */
    public static void defaultCategories() {
        // Each type gets a fresh id from createUniqueID(18) and uses the type as its name.
        // initDefaultCategory runs only after all three rows are inserted.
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

    /** A fresh app state and the three default categories. */
    public static Context freshAppWithCategories() {
        Context context = freshApp();
        defaultCategories();
        return context;
    }

    /** A field for the normalized list (1 phones, 2 e-mails, 3 company, 4 addresses, ...) holding value. */
    public static CardFieldModel field(int list, String value) {
        CardFieldModel field = CardModelManager.createDefaultNormalizedField(list);
        field.mData[list == 3 ? 1 : 0] = value;
        field.mValue = value;
        return field;
    }

    /** Stores a card named first/last with the fields (each in its list), created at createdTime (yyyy-MM-dd HH:mm:ss) or now when null. */
    public static CardModel add(Context context, String first, String last, String createdTime, CardFieldModel... fields) {
        // The database is opened before every insert, so add does not depend on an earlier open.
        DatabaseBase.openDatabase(context);
        CardModel card = new CardModel();
        // When createdTime is null, the card keeps the created time the CardModel constructor set.
        if (createdTime != null) {
            card.mCreatedTime = createdTime;
        }
        card.mID = CardModelManager.createUniqueID(32);
        // The name always goes in list 0, with the first name in mData[1] and the last in
        // mData[3]; mValue joins them with a space, so "Ann" and "Lee" give "Ann Lee".
        CardFieldModel name = CardModelManager.createDefaultNormalizedField(0);
        name.mData[1] = first;
        name.mData[3] = last;
        name.mValue = first + " " + last;
        card.mNormalizedFields.get(0).add(name);
        for (CardFieldModel field : fields) {
            // A field's list is found by building default fields for lists 1, 2, 3, and so on
            // until one has the same mType, so each field must have a type that some list from 1
            // up produces. Example: a field made by field(2, ...) is placed in list 2 after two
            // tries.
            int list = 1;
            while (CardModelManager.createDefaultNormalizedField(list).mType != field.mType) {
                list++;
            }
            card.mNormalizedFields.get(list).add(field);
        }
        // The returned card carries the generated mID that the tests use to find it later.
        Card.insertCompletedCard(context, card, true, true, true);
        return card;
    }

    /** Runs the main looper until the condition holds (background tasks post back to it), then once more; fails after 15 s. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is 15000 ms of wall-clock time, checked between rounds. Each round drains
        // the main looper and then sleeps 20 ms so background threads can progress and post back.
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
        // The final idle delivers what was posted between the last check and the condition turning
        // true, for example a callback posted just after the pool emptied.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the view as a user would: it fails unless the view is shown and measures more than 0 px each way. */
    public static void tap(android.view.View view) {
        shown(view);
        view.performClick();
    }

    /** Fails unless the view is shown and measures more than 0 px each way (after the main looper ran). */
    private static void shown(View view) {
        // The looper is drained first so that a pending layout or visibility change is applied
        // before the size is checked.
        shadowOf(Looper.getMainLooper()).idle();
        if (view == null || !view.isShown() || view.getWidth() <= 0 || view.getHeight() <= 0) {
            // The message names the view by its resource entry name when it has an id, otherwise
            // by toString, followed by width x height, for example "button_Login 0x0".
            throw new AssertionError("not shown to a user: " + (view == null ? "no view"
                    : (view.getId() == android.view.View.NO_ID ? view.toString()
                    : view.getResources().getResourceEntryName(view.getId())) + " " + view.getWidth() + "x" + view.getHeight()));
        }
    }

    /** Scrolls the list to the row at position and taps it as a touch on a shown row does. */
    public static void tapItem(AbsListView list, int position) {
        // setSelection only requests the scroll; running the looper lays out the rows. The row for
        // position is then child number position minus the first visible position, so position 12
        // with rows shown from 10 is child 2.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        shown(row);
        // performItemClick invokes the list's item-click listener as a touch would, passing the
        // row and its item id.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the settings row of the preference (a check box toggles) and, for a list dialog, the item at choice. */
    public static void choose(PreferenceFragment fragment, String key, int choice) {
        // The preference's row is found by comparing each adapter item by identity with what
        // findPreference returns. A negative choice skips the dialog step, which suits a check
        // box.
        ListView list = fragment.getView().findViewById(android.R.id.list);
        Preference preference = fragment.findPreference(key);
        int position = 0;
        while (list.getItemAtPosition(position) != preference) {
            position++;
        }
        tapItem(list, position);
        if (choice >= 0) {
            // The list dialog opened by the row tap is taken as the latest AlertDialog.
            tapItem(ShadowAlertDialog.getLatestAlertDialog().getListView(), choice);
        }
    }

    /** Opens the drawer that holds the view, as a user swipes it open before tapping in it. */
    public static void openDrawerHolding(View view) {
        // Parents are climbed until the DrawerLayout is reached, so child ends as the drawer's
        // direct child, the view openDrawer expects. false opens it without animation.
        View child = view;
        while (!(child.getParent() instanceof androidx.drawerlayout.widget.DrawerLayout)) {
            child = (View) child.getParent();
        }
        ((androidx.drawerlayout.widget.DrawerLayout) child.getParent()).openDrawer(child, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the home screen's add menu and taps its button with the label. */
    public static void tapAddMenu(MainActivity main, int labelID) {
        tap(com.zenvetia.camera.HomeScreen.addButton(main, labelID));
    }

    /** Opens the right drawer, scrolls its menu to the row at position and taps the row. */
    public static void tapRightDrawerRow(MainActivity main, int position) {
        // The row's holder exists only after the scroll is laid out, hence the looper run before
        // findViewHolderForAdapterPosition. The tap goes to the row's frameLayout_Container.
        RecyclerView menu = main.mRightFrame.findViewById(R.id.recyclerView_ItemList);
        openDrawerHolding(menu);
        menu.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        tap(menu.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.frameLayout_Container));
    }

    public static ActivityController<LoginActivity> loginScreen() {
        // setup takes the activity through create, start and resume, so its views exist and are
        // laid out before submit fills them.
        return Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
    }

    /** Types the stand-in's address and the account into the login screen and taps sign-in. */
    public static void submit(LoginActivity login, ContactServer server, String account, String password) {
        ((EditText) login.findViewById(R.id.editText_LoginURL)).setText("127.0.0.1");
        ((EditText) login.findViewById(R.id.editText_LoginPort)).setText(String.valueOf(server.port()));
        ((EditText) login.findViewById(R.id.editText_LoginAccount)).setText(account);
        ((EditText) login.findViewById(R.id.editText_LoginPassword)).setText(password);
        tap(login.findViewById(R.id.button_Login));
    }

    /** The activity the screen started next, waiting for it. */
    public static Intent nextStarted(android.app.Activity activity) {
        // A one-element array lets the lambda keep the intent it read. getNextStartedActivity
        // removes what it returns, so the value must be kept from the call that returned it.
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Signs in as the stand-in's first account and opens the home screen. */
    public static MainActivity signInToHome(ContactServer server) {
        return signInToHome(server, "alice@example.com", "alice-pass");
    }

    /** Signs in at a contact-server stand-in, which then stops, and returns the home screen. */
    public static MainActivity home() throws Exception {
        // The server only has to answer during sign-in. finally stops it even when sign-in fails,
        // and later screen work then finds no server.
        ContactServer server = ContactServer.start(0);
        try {
            return signInToHome(server);
        } finally {
            server.stop();
        }
    }

    /** Taps the card's row in the home screen's card list and returns the intent it starts. */
    public static Intent tapCard(MainActivity main, String cardID) {
        // Only rows attached as children are checked, so the card's row must already be on screen.
        // Each child's adapter position maps it to its adapter item. If no row matched, null is
        // returned.
        RecyclerView list = main.findViewById(R.id.recyclerView_CardList);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            Object item = MainActivity.mGroupCardAdapter.getItem(list.getChildAdapterPosition(row));
            if (item instanceof CardHolderAdapter.EntryItem && cardID.equals(((CardHolderAdapter.EntryItem) item).mCardID)) {
                tap(row.findViewById(R.id.frameLayout_Container));
            }
        }
        return shadowOf(main).getNextStartedActivity();
    }

    /** Long-presses the card's row in the home screen's list and gives what it started. */
    public static ShadowActivity.IntentForResult longPressCard(MainActivity main, String cardID) {
        RecyclerView list = main.findViewById(R.id.recyclerView_CardList);
        // Unlike tapCard, this walks the adapter's items, so an off-screen card is scrolled into
        // view, and its holder exists once the looper has run.
        for (int i = 0; i < MainActivity.mGroupCardAdapter.getItemCount(); i++) {
            Object item = MainActivity.mGroupCardAdapter.getItem(i);
            if (item instanceof CardHolderAdapter.EntryItem && ((CardHolderAdapter.EntryItem) item).mCardID.equals(cardID)) {
                list.scrollToPosition(i);
                shadowOf(Looper.getMainLooper()).idle();
                list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.frameLayout_Container).performLongClick();
            }
        }
        // The long press starts an activity for a result, so the result-recording list is read
        // instead of the plain one.
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** Taps the right drawer's entry (ids 2-6 sit just before the tools section) and gives what it started. */
    public static ShadowActivity.IntentForResult rightDrawerEntry(MainActivity main, int id) {
        // The position is counted back from the end of the menu: with N items, id maps to row N -
        // 10 + id, so 20 items and id 3 give row 13.
        tapRightDrawerRow(main, MainActivity.mRightDrawerAdapter.getItemCount() - 10 + id);
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** The first view under root, in layout order, that passes the test, or null. */
    public static View find(View root, java.util.function.Predicate<View> test) {
        // The search is depth first, checking a parent before its children and the children in
        // index order.
        if (test.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first TextView under root whose text is text, or null. */
    public static TextView findText(View root, String text) {
        // getText().toString() is compared, so styled text matches by its characters alone.
        return (TextView) find(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    /** Every view under root with the id, in layout order. */
    public static java.util.ArrayList<View> withId(View root, int id, java.util.ArrayList<View> found) {
        // found is filled in place and also returned, so a new list can be passed in and used at
        // once.
        if (root.getId() == id) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                withId(((ViewGroup) root).getChildAt(i), id, found);
            }
        }
        return found;
    }

    /** A category another client made under the account's all contacts, put on the stand-in by the test's own call. */
    public static void serverCategory(ContactServer server, String account, String guid, String name) {
        // The category is written straight into the account's state on the server. Its parent is
        // whatever Global.DEFAULT_UUID.ALL holds at the call, so the ALL id must already be set.
        server.state().account(account).categories.put(guid, com.google.gson.JsonParser.parseString("{\"guid\":\"" + guid + "\",\"name\":\"" + name
                + "\",\"categoryType\":\"NORMAL\",\"parentCategoryGuid\":\"" + Global.DEFAULT_UUID.ALL + "\",\"updateTime\":\"2026-01-01 00:00:00.000\"}").getAsJsonObject());
    }

    /** Signs in as the account and opens the home screen the login screen starts. */
    public static MainActivity signInToHome(ContactServer server, String account, String password) {
        // The MainActivity is built from the login screen's intent, because Robolectric only
        // records started activities. Waiting on mIsReloading lets its first load finish before
        // the test uses it.
        LoginActivity login = loginScreen().get();
        submit(login, server, account, password);
        Intent home = nextStarted(login);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        waitFor(() -> !MainActivity.mIsReloading);
        return main;
    }

    /** The settings keep their wait dialog in a static field, bound to an earlier test's window: it is dropped. */
    public static void dropSettingsWaitDialog() throws Exception {
        // Reflection sets the private static field to null; a null instance is what Field.set
        // takes for a static field.
        java.lang.reflect.Field dialog = SettingFragment.class.getDeclaredField("mQueryWaitDialog");
        dialog.setAccessible(true);
        dialog.set(null, null);
    }

    /** Waits for the settings' own loading (its wait dialog) to end before the next step calls the server. */
    public static void settingsLoaded(SettingActivity settings) {
        // The dialog is recognised by its message text, so only a showing ProgressDialog with this
        // exact wait message holds the wait back; other dialogs are ignored.
        String waiting = settings.getString(R.string.Prot_license_validating_message_wait);
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing() && d instanceof ProgressDialog
                && waiting.equals(String.valueOf(shadowOf((ProgressDialog) d).getMessage()))));
    }
}
