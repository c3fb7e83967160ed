package com.zenvetia.bcr.worldcard.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.Category;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.category.CategoryModel;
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
public class CategoryPickerActivityTest {

    /** Job 19: the viewer's category row opens the picker; the checked category is stored on the card. */
    @Test
    public void categoryCheckedInThePickerIsStoredOnTheCard() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SignInSupport.freshAppWithCategories();
        CategoryModel clients = new CategoryModel();
        clients.mGUID = CardModelManager.createUniqueID(32);
        clients.mName = "Clients";
        clients.mParentCategoryGUID = Global.DEFAULT_UUID.ALL;
        Category.insertCategory(clients);
        CardModel card = SignInSupport.add(context, "Ann", "Lee", null, SignInSupport.field(1, "+886 2 2345 6789"), SignInSupport.field(2, "ann@example.com"));
        CardViewerActivity viewer = CardViewerActivityTest.open(card);
        // Offline (the stand-in has stopped): the picker lists the stored categories without asking the server.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The category row is the last single-text row (after the viewer-account row).
        ArrayList<View> rows = SignInSupport.withId(viewer.getWindow().getDecorView(), R.id.textView_Text, new ArrayList<>());
        ((View) rows.get(rows.size() - 1).getParent().getParent()).performClick();
        Intent pick = shadowOf(viewer).getNextStartedActivity();
        assertEquals(CategoryPickerActivity.class.getName(), pick.getComponent().getClassName());

        CategoryPickerActivity picker = Robolectric.buildActivity(CategoryPickerActivity.class, pick).setup().visible().get();
        SignInSupport.waitFor(() -> SignInSupport.findText(picker.getWindow().getDecorView(), "Clients") != null);
        View row = (View) SignInSupport.findText(picker.getWindow().getDecorView(), "Clients").getParent();
        row.findViewById(R.id.linearLayout_CheckBox_Container).performClick();
        picker.findViewById(R.id.frameLayout_DoneButton).performClick();
        SignInSupport.waitFor(picker::isFinishing);

        ArrayList<String> guids = new ArrayList<>();
        for (CategoryModel category : Card.queryCompletedCard(context, card.mID).mGroups) {
            guids.add(category.mGUID);
        }
        assertEquals(true, guids.contains(clients.mGUID));
    }
}
