/*
 * Drives the note flow end to end under Robolectric. A fresh app with categories gets one card,
 * and the card viewer is opened on it. Its note button is expected to start NoteActivity, which is
 * built from the very intent the viewer started, and text is typed into it and saved. The test
 * then reads the note back from the card store by the card's id.
 */
package com.zenvetia.bcr.worldcard.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.team.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class NoteActivityTest extends SignInSupport.ServerTest {

    /** The viewer's note button opens the note; what is typed and saved is the card's note. */
    @Test
    public void noteFromTheViewerIsSavedOnTheCard() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SignInSupport.freshAppWithCategories();
        CardModel card = SignInSupport.add(context, "Ann", "Lee", null, SignInSupport.field(1, "+886 2 2345 6789"), SignInSupport.field(2, "ann@example.com"));
        CardViewerActivity viewer = CardViewerActivityTest.open(card);

        SignInSupport.tap(viewer.findViewById(R.id.frameLayout_NoteButton));
        // getNextStartedActivity takes the intent the viewer tried to start. Robolectric launches
        // nothing by itself, so the note screen is built from this intent below.
        Intent noteIntent = shadowOf(viewer).getNextStartedActivity();
        assertEquals(NoteActivity.class.getName(), noteIntent.getComponent().getClassName());

        NoteActivity note = Robolectric.buildActivity(NoteActivity.class, noteIntent).setup().visible().get();
        ((EditText) note.findViewById(R.id.editText_Note)).setText("Met at the fair");
        SignInSupport.tap(note.findViewById(R.id.frameLayout_SaveButton));
        // Saving is awaited by polling until the note screen finishes, and only then is the stored
        // note read.
        SignInSupport.waitFor(note::isFinishing);

        assertEquals("Met at the fair", Card.queryCardNote(card.mID));
    }
}
