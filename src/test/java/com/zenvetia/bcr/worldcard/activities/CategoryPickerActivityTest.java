/*
 * Takes a card from the home screen through the card viewer into the category picker. It checks
 * that a category ticked there is saved in the card's stored groups and counted in the home
 * drawer. A new category is inserted under the all-cards root before the card is added, so the
 * drawer starts at zero for it. Each next screen is built by hand from the intent the previous one
 * started. The viewer's result is then handed back to the home screen so it reloads before the
 * drawer is read again.
 */
package com.zenvetia.bcr.worldcard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.Category;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.category.CategoryModel;
import com.zenvetia.bcr.worldcard.models.category.CategoryNode;
import com.zenvetia.bcr.worldcard.managers.database.DatabaseBase;
import com.zenvetia.bcr.worldcard.team.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class CategoryPickerActivityTest extends SignInSupport.ServerTest {

    /** The count the home screen's left drawer shows beside the category. */
    private static String drawerCount(MainActivity home, String name) {
        // Idling first lets pending binds and reloads post their rows before they are read;
        // otherwise the count could come from a stale row or be missing.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView categories = home.mLeftFrame.findViewById(R.id.recyclerView_ItemList);
        // Only rows laid out as children are scanned, so a category scrolled out of view is not
        // found. Each row's tag holds its node, and rows whose tag is not a CategoryNode are
        // skipped.
        for (int i = 0; i < categories.getChildCount(); i++) {
            Object node = categories.getChildAt(i).getTag();
            if (node instanceof CategoryNode && name.equals(((CategoryNode) node).mName)) {
                return ((TextView) categories.getChildAt(i).findViewById(R.id.textView_NumberOfCards)).getText().toString();
            }
        }
        // Null means no visible row carries that name, so an assertEquals against "0" or "1" fails
        // instead of throwing.
        return null;
    }

    /**
     * The viewer's category row opens the picker; the checked category is stored on the
     * card, and back on the home screen the drawer counts it.
     */
    @Test
    public void categoryCheckedInThePickerIsStoredOnTheCard() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SignInSupport.freshAppWithCategories();
        CategoryModel clients = new CategoryModel();
        // The category's own GUID is what the test later looks for among the card's stored groups.
        clients.mGUID = CardModelManager.createUniqueID(32);
        clients.mName = "Clients";
        // With ALL as its parent, the category joins the drawer's tree beside the defaults that
        // freshAppWithCategories created.
        clients.mParentCategoryGUID = Global.DEFAULT_UUID.ALL;
        Category.insertCategory(clients);
        CardModel card = SignInSupport.add(context, "Ann", "Lee", null, SignInSupport.field(1, "+886 2 2345 6789"), SignInSupport.field(2, "ann@example.com"));
        MainActivity home = SignInSupport.home();
        // No card is filed under the new category yet, so its drawer count must read 0 before the
        // picker runs.
        assertEquals("0", drawerCount(home, "Clients"));
        Intent open = SignInSupport.tapCard(home, card.mID);
        CardViewerActivity viewer = Robolectric.buildActivity(CardViewerActivity.class, open).setup().visible().get();
        // The viewer fills its rows asynchronously; waiting for the phone text makes sure the rows
        // exist before they are searched.
        SignInSupport.waitFor(() -> SignInSupport.findText(viewer.getWindow().getDecorView(), "+886 2 2345 6789") != null);
        // Offline (the stand-in has stopped): the picker lists the stored categories without asking the server.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The category row is the last single-text row (after the viewer-account row).
        ArrayList<View> rows = SignInSupport.withId(viewer.getWindow().getDecorView(), R.id.textView_Text, new ArrayList<>());
        // Two parents up from the text view is the tappable row container, so this depends on how
        // the row layout nests.
        SignInSupport.tap((View) rows.get(rows.size() - 1).getParent().getParent());
        // The viewer starts the picker as a separate activity, so the test builds the picker from
        // the recorded intent.
        Intent pick = shadowOf(viewer).getNextStartedActivity();
        assertEquals(CategoryPickerActivity.class.getName(), pick.getComponent().getClassName());

        CategoryPickerActivity picker = Robolectric.buildActivity(CategoryPickerActivity.class, pick).setup().visible().get();
        // The picker loads its list asynchronously, so the row is searched only once the name
        // appears.
        SignInSupport.waitFor(() -> SignInSupport.findText(picker.getWindow().getDecorView(), "Clients") != null);
        View row = (View) SignInSupport.findText(picker.getWindow().getDecorView(), "Clients").getParent();
        // The tap goes to the checkbox container, which is the part of the row that toggles the
        // check.
        SignInSupport.tap(row.findViewById(R.id.linearLayout_CheckBox_Container));
        // "Done" ends short of the screen's right edge (drawn against it, its last letter was cut off).
        TextView done = (TextView) ((ViewGroup) picker.findViewById(R.id.frameLayout_DoneButton)).getChildAt(0);
        int[] at = new int[2];
        done.getLocationOnScreen(at);
        // The button's right edge must fall strictly inside the window. For example, x 300 plus
        // width 60 reaching 360 on a 360-wide window fails.
        assertTrue(at[0] + done.getWidth() < picker.getWindow().getDecorView().getWidth());
        SignInSupport.tap(picker.findViewById(R.id.frameLayout_DoneButton));
        // Done saves the selection and finishes the picker, so finishing marks the save as
        // complete.
        SignInSupport.waitFor(picker::isFinishing);

        ArrayList<String> guids = new ArrayList<>();
        // The card is read back from the database with its groups, so this checks stored state
        // rather than what the picker held in memory.
        for (CategoryModel category : Card.queryCompletedCard(context, card.mID).mGroups) {
            guids.add(category.mGUID);
        }
        assertEquals(true, guids.contains(clients.mGUID));

        viewer.finish();
        // Robolectric does not deliver results on its own. The viewer's result code and intent are
        // passed to home, paired with the intent that opened the viewer, and this starts home's
        // reload.
        shadowOf(home).receiveResult(open, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        // Waiting for the static reload flag to clear makes sure the drawer counts are recomputed
        // before they are read.
        SignInSupport.waitFor(() -> !MainActivity.mIsReloading);
        assertEquals("1", drawerCount(home, "Clients"));
    }
}
