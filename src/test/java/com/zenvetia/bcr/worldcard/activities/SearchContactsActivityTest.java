package com.zenvetia.bcr.worldcard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.team.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchContactsActivityTest {

    /** Job 15: a name finds its cards; a name on no card shows the empty list. */
    @Test
    public void nameFindsItsCardsAndNoMatchIsEmpty() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PartHCards.defaultCategories(context);
        CardModel bob = PartHCards.add(context, "Bob", "Lin", "Harbor Tools");
        CardModel bobby = PartHCards.add(context, "Bobby", "Chen", null);
        PartHCards.add(context, "Carol", "Wu", "Northwind");

        Intent intent = new Intent(context, SearchContactsActivity.class).putExtra("category_id", Global.DEFAULT_UUID.ALL);
        SearchContactsActivity activity = Robolectric.buildActivity(SearchContactsActivity.class, intent).setup().get();
        EditText search = activity.findViewById(R.id.search_context);

        search.setText("Bob");
        PartHCards.waitFor(() -> SearchContactsActivity.mCardAdapter.getItemCount() == 2);
        assertEquals(2, SearchContactsActivity.mCardAdapter.getItemCount());

        search.setText("Zed");
        PartHCards.waitFor(() -> SearchContactsActivity.mCardAdapter.getItemCount() == 0);
        assertEquals(0, SearchContactsActivity.mCardAdapter.getItemCount());
        activity.findViewById(R.id.frameLayout_SelectButton).performClick();
        assertEquals(activity.getString(R.string.Tip_NoCard), ShadowToast.getTextOfLatestToast());
    }
}
