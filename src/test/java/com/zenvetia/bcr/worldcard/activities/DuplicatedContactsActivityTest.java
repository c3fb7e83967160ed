package com.zenvetia.bcr.worldcard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.team.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DuplicatedContactsActivityTest {

    /** Job 37: two cards with the same name are listed as one group; deleting keeps the newest. */
    @Test
    public void duplicateNameGroupDeleteKeepsOneCard() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PartHCards.freshAppWithCategories();
        PartHCards.add(context, "Bob", "Lin", "Harbor Tools");
        PartHCards.add(context, "Bob", "Lin", "Harbor Tools Ltd");
        PartHCards.add(context, "Carol", "Wu", null);

        Intent intent = new Intent(context, DuplicatedContactsActivity.class)
                .putExtra(DuplicatedContactsActivity.DUPLICATED_CONTACT_MODE, DuplicatedContactsActivity.MODE_DUPLICATED_NAME_CONTACT);
        DuplicatedContactsActivity activity = Robolectric.buildActivity(DuplicatedContactsActivity.class, intent).setup().get();
        PartHCards.waitFor(() -> DuplicatedContactsActivity.mDeleteCardAdapter.getItemCount() == 3);
        // One section and its two cards.
        assertEquals(3, DuplicatedContactsActivity.mDeleteCardAdapter.getItemCount());

        DuplicatedContactsActivity.mMode = DuplicatedContactsActivity.MODE_DELETE;
        activity.findViewById(R.id.frameLayout_doneButton).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PartHCards.waitFor(activity::isFinishing);

        assertTrue(activity.isFinishing());
        assertEquals(2, Card.queryCardCount());
    }
}
