package com.zenvetia.bcr.worldcard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.app.AlertDialog;
import android.widget.GridView;
import android.widget.TextView;

import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.managers.database.DatabaseBase;
import com.zenvetia.bcr.worldcard.team.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class CardViewerActivityTest {

    @After
    public void closeDatabase() {
        // The database handle is static: the next test class opens its own.
        DatabaseBase.closeDatabase();
    }

    static CardViewerActivity lastViewer;

    static CardViewerActivity open(CardModel card) throws Exception {
        // The home screen's card list, after sign-in, opens the viewer.
        Intent intent = PartECards.tapCard(PartECards.home(), card.mID);
        assertEquals(CardViewerActivity.class.getName(), intent.getComponent().getClassName());
        CardViewerActivity viewer = Robolectric.buildActivity(CardViewerActivity.class, intent).setup().visible().get();
        PartECards.waitFor(() -> PartECards.findText(viewer.getWindow().getDecorView(), "+886 2 2345 6789") != null);
        lastViewer = viewer;
        return viewer;
    }

    /** Job 4: the card's name and fields show in the viewer. */
    @Test
    public void viewerShowsTheCard() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PartECards.defaultCategories(context);
        CardModel card = PartECards.add(context, "Ann", "Lee", "+886 2 2345 6789", "ann@example.com");
        CardViewerActivity viewer = open(card);
        View root = viewer.getWindow().getDecorView();
        assertEquals("Ann Lee", ((TextView) root.findViewById(R.id.textView_Name)).getText().toString());
        assertNotNull(PartECards.findText(root, "ann@example.com"));
    }

    /** Job 5: tapping the phone and the e-mail rows sends the call and mail intents. */
    @Test
    public void phoneAndMailRowsSendTheirIntents() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PartECards.defaultCategories(context);
        CardModel card = PartECards.add(context, "Ann", "Lee", "+886 2 2345 6789", "ann@example.com");
        CardViewerActivity viewer = open(card);
        View root = viewer.getWindow().getDecorView();

        ((View) PartECards.findText(root, "+886 2 2345 6789").getParent().getParent()).performClick();
        Intent call = shadowOf(viewer).getNextStartedActivity();
        assertEquals("tel", call.getData().getScheme());

        ((View) PartECards.findText(root, "ann@example.com").getParent().getParent()).performClick();
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:ann@example.com", mail.getData().toString());
    }

    /** Job 6: the menu's social search opens the site's search for the card's name. */
    @Test
    public void socialSearchOpensTheSiteSearchForTheName() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PartECards.defaultCategories(context);
        CardModel card = PartECards.add(context, "Ann", "Lee", "+886 2 2345 6789", "ann@example.com");
        CardViewerActivity viewer = open(card);

        viewer.findViewById(R.id.frameLayout_OtherButton).performClick();
        GridView menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.gridView_Items);
        menu.performItemClick(null, 4, 4);
        AlertDialog sites = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(sites).clickOnItem(0);

        Intent search = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        assertEquals("https://m.facebook.com/search/top/?q=Ann+Lee", search.getData().toString());
    }
}
