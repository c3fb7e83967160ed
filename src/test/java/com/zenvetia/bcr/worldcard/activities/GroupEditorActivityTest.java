package com.zenvetia.bcr.worldcard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.zenvetia.bcr.worldcard.interfaces.main.LeftDrawerFragment;
import com.zenvetia.bcr.worldcard.interfaces.togglededitor.ToggledEditorFragment;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.models.category.CategoryModel;
import com.zenvetia.bcr.worldcard.models.category.CategoryNode;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.retrofit.task.CreateCategoryTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The category editor from the left drawer's gear after sign-in; each change reaches the server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class GroupEditorActivityTest extends SignInSupport.ServerTest {

    private JsonObject serverCategory(String name) {
        for (JsonObject category : mServer.state().account("alice@example.com").categories.values()) {
            if (name.equals(category.get("name").getAsString())) {
                return category;
            }
        }
        return null;
    }

    /** The list row showing the category, or null. */
    private static View shown(Activity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.listView_ItemList);
        for (int i = 0; list.getAdapter() != null && i < list.getChildCount(); i++) {
            Object node = list.getChildAt(i).getTag();
            if (node instanceof CategoryNode && name.equals(((CategoryNode) node).mName)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Clicks the list row showing the category, once the screen's reload has shown it. */
    private static View row(Activity activity, String name) throws Exception {
        View[] found = new View[1];
        SignInSupport.waitFor(() -> (found[0] = shown(activity, name)) != null);
        SignInSupport.tap(found[0]);
        return found[0];
    }

    /** Types the name into the editor's open name dialog and taps OK. */
    private static void typeName(String name) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Alice, in subscription, signed in with two cards of her own. */
    private MainActivity aliceWithTwoCards() {
        Context context = SignInSupport.freshAppWithCategories();
        SignInSupport.add(context, "Bob", "Lin", null);
        SignInSupport.add(context, "Carol", "Wu", null);
        mServer.state().setSubscriptionStatus("alice@example.com", "IN_SUBSCRIPTION");
        return SignInSupport.signInToHome(mServer, "alice@example.com", "alice-pass");
    }

    @Test
    public void createRenameMoveAndDeleteReachTheServer() throws Exception {
        MainActivity main = aliceWithTwoCards();

        MainActivityTest.openDrawerHolding(main.mLeftFrame);
        SignInSupport.tap(main.mLeftFrame.findViewById(R.id.tips_leftdrawer_categoryeditor_button));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LeftDrawerFragment.REQUEST_CODE_GROUP_EDITOR, started.requestCode);
        GroupEditorActivity editor = Robolectric.buildActivity(GroupEditorActivity.class, started.intent).setup().get();

        // Two new categories under all contacts (chosen once the server's list is shown).
        row(editor, main.getString(R.string.Com_AllContacts));
        SignInSupport.tap(editor.findViewById(R.id.frameLayout_AddButton));
        typeName("Clients");
        row(editor, "Clients");
        row(editor, main.getString(R.string.Com_AllContacts));
        SignInSupport.tap(editor.findViewById(R.id.frameLayout_AddButton));
        typeName("Partners");
        row(editor, "Partners");
        assertTrue(serverCategory("Clients") != null && serverCategory("Partners") != null);

        // Rename, then move Partners under the renamed category.
        row(editor, "Clients");
        SignInSupport.tap(editor.findViewById(R.id.frameLayout_RenameButton));
        typeName("Customers");
        row(editor, "Customers");
        row(editor, "Partners");
        SignInSupport.tap(editor.findViewById(R.id.frameLayout_ChangePathButton));
        ShadowActivity.IntentForResult move = shadowOf(editor).getNextStartedActivityForResult();
        CategorySelectorActivity selector = Robolectric.buildActivity(CategorySelectorActivity.class, move.intent).setup().get();
        row(selector, "Customers");
        SignInSupport.tap(selector.findViewById(R.id.frameLayout_DoneButton));
        shadowOf(editor).receiveResult(move.intent, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
        SignInSupport.waitFor(() -> serverCategory("Customers").get("guid").equals(serverCategory("Partners").get("parentCategoryGuid")));
        assertEquals(serverCategory("Customers").get("guid"), serverCategory("Partners").get("parentCategoryGuid"));
        // The editor's reloaded list shows it moved.
        SignInSupport.waitFor(() -> !((CategoryNode) shown(editor, "Customers").getTag()).isLeaf());

        // Delete the moved category.
        row(editor, "Partners");
        SignInSupport.tap(editor.findViewById(R.id.frameLayout_DeleteButton));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignInSupport.waitFor(() -> serverCategory("Partners") == null);
        assertEquals(null, serverCategory("Partners"));
        // The editor's reloaded list no longer shows it: its parent is left without children.
        SignInSupport.waitFor(() -> shown(editor, "Customers") != null && ((CategoryNode) shown(editor, "Customers").getTag()).isLeaf());
        assertTrue(((CategoryNode) shown(editor, "Customers").getTag()).isLeaf());
        assertEquals(null, shown(editor, "Partners"));
    }

    /** A category made earlier at the top level, through the app's own create task. */
    private void createOnServer(Context context, String name) throws Exception {
        new CreateCategoryTask(context, new Handler(Looper.getMainLooper()),
                AppPreferenceManager.getInstance().getUserGUID(context), name, null)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        SignInSupport.waitFor(() -> serverCategory(name) != null);
    }

    /** Adds a category to the toggled list through the editor's add button and the category picker. */
    private void addToggled(ToggledCategoryEditorActivity editor, String name, int listSize) throws Exception {
        // Only the picker the add button opens (not a start left from signing in) gets the result.
        shadowOf(editor).clearNextStartedActivities();
        SignInSupport.tap(editor.findViewById(R.id.frameLayout_AddButton));
        SignInSupport.waitFor(() -> shadowOf(editor).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        CategorySelectorActivity selector = Robolectric.buildActivity(CategorySelectorActivity.class, pick.intent).setup().get();
        row(selector, name);
        SignInSupport.tap(selector.findViewById(R.id.frameLayout_DoneButton));
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
        // The editor then stores the server's new list (with all contacts and unfiled first).
        SignInSupport.waitFor(() -> serverCategory(name).get("isToggled").getAsBoolean() && toggledList(editor).size() == listSize);
    }

    /** The toggled list as the server last gave it (the editor stores each answer). */
    private static List<String> toggledList(Context context) {
        List<String> names = new ArrayList<>();
        for (CategoryModel category : ToggledEditorFragment.loadEditableToggledList(context)) {
            names.add(category.mName);
        }
        return names;
    }

    private static void touch(View view, int action, float y) {
        view.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, y, 0));
    }

    /** A long press on the row at from, dragged onto the row at to, then the list as the server gave it back. */
    private static List<String> drag(ListView list, int from, int to) {
        List<String> before = toggledList(list.getContext());
        float first = list.getChildAt(from).getTop() + 5;
        float second = list.getChildAt(to).getTop() + 5;
        touch(list, MotionEvent.ACTION_DOWN, first);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(list, MotionEvent.ACTION_MOVE, second);
        touch(list, MotionEvent.ACTION_UP, second);
        SignInSupport.waitFor(() -> toggledList(list.getContext()).size() == before.size() && !toggledList(list.getContext()).equals(before));
        return toggledList(list.getContext());
    }

    /** The gear in toggled mode opens the toggled list; Clients and Partners are added to it. */
    private ListView toggledClientsAndPartners(MainActivity main) throws Exception {
        Context context = main.getApplication();
        createOnServer(context, "Clients");
        createOnServer(context, "Partners");
        AppPreferenceManager.getInstance().setToggledCategory(context, true);

        MainActivityTest.openDrawerHolding(main.mLeftFrame);
        SignInSupport.tap(main.mLeftFrame.findViewById(R.id.tips_leftdrawer_categoryeditor_button));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ToggledCategoryEditorActivity.class.getName(), started.intent.getComponent().getClassName());
        ToggledCategoryEditorActivity editor = Robolectric.buildActivity(ToggledCategoryEditorActivity.class, started.intent).setup().get();
        addToggled(editor, "Clients", 3);
        addToggled(editor, "Partners", 4);
        ListView list = editor.findViewById(R.id.listView_ItemList);
        SignInSupport.waitFor(() -> list.getChildCount() == 4);
        return list;
    }

    /** In toggled mode the gear opens the toggled list: two categories added, then dragged into the other order. */
    @Test
    public void toggledListAndItsOrderReachTheServer() throws Exception {
        MainActivity main = aliceWithTwoCards();
        ListView list = toggledClientsAndPartners(main);
        String all = main.getString(R.string.Com_AllContacts);
        String unfiled = main.getString(R.string.Com_DefaultCategory_UnFiled);
        assertEquals(Arrays.asList(all, unfiled, "Clients", "Partners"), toggledList(main));

        // A long press on Clients, dragged onto Partners below it.
        assertEquals(Arrays.asList(all, unfiled, "Partners", "Clients"), drag(list, 2, 3));
    }

    /** A toggled category dragged upward goes above the row it is dropped on. */
    @Test
    public void aToggledCategoryDraggedUpwardMovesAbove() throws Exception {
        MainActivity main = aliceWithTwoCards();
        ListView list = toggledClientsAndPartners(main);
        // A long press on Partners, dragged onto Clients above it.
        assertEquals(Arrays.asList(main.getString(R.string.Com_AllContacts), main.getString(R.string.Com_DefaultCategory_UnFiled),
                "Partners", "Clients"), drag(list, 3, 2));
    }
}
