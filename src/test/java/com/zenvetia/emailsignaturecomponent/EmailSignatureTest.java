/*
 * Drives the add-from-email-signature flow under Robolectric. A subscribed account signs in, taps
 * the home screen's add entry, and builds the signature screen from the intent that tap started.
 * The test then types the text, taps recognize and hands the screen's result back to the home
 * activity, which must then start the card editor. Once the editor is set up, its static card is
 * read for the parsed name, the email and the kept text.
 */
package com.zenvetia.emailsignaturecomponent;

import static com.zenvetia.bcr.worldcard.activities.SignInSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.zenvetia.bcr.worldcard.activities.CardEditorActivity;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.activities.SignInSupport;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.camera.HomeScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import contactserver.ContactServer;

/**
 * From the home screen's add menu, signature text in; the editor opens with what the
 * parser made of it and the text kept as the note.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailSignatureTest extends SignInSupport.ServerTest {

    @Test
    public void signatureOpensTheEditorWithItsFields() throws Exception {
        ContactServer server = mServer;
        // The subscription status is set on the server before the app is reset and signed in, so
        // the sign-in below sees the account as subscribed.
        server.state().setSubscriptionStatus("alice@example.com", "IN_SUBSCRIPTION");
        freshApp();
        defaultCategories();
        MainActivity main = signInToHome(server, "alice@example.com", "alice-pass");
        tap(HomeScreen.addButton(main, R.string.Data_AddFromEmailSignature));
        // Robolectric only records started intents and never launches them, so each next screen is
        // built by hand from the recorded intent.
        Intent signatureIntent = shadowOf(main).getNextStartedActivity();
        EmailSignatureMain screen = Robolectric.buildActivity(EmailSignatureMain.class, signatureIntent).setup().get();
        String signature = "Kind regards,\nJane Doe\nAcme Ltd.\njane.doe@acme.example\n+1 555 0100";
        ((EditText) screen.findViewById(R.id.esignature_context)).setText(signature);
        tap(screen.findViewById(R.id.linearlayout_recognize));
        // The result intent is read only after the signature screen is finishing, which is polled
        // rather than assumed right after the tap.
        waitFor(screen::isFinishing);

        // Robolectric does not pass results between activities by itself; the request intent must
        // be the one that was started, so the matching request code reaches the home activity.
        shadowOf(main).receiveResult(signatureIntent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        Intent editorIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(CardEditorActivity.class.getName(), editorIntent.getComponent().getClassName());
        // The editor is set up only for its effect on the static CardEditorActivity.mCard, which
        // every assertion below reads.
        Robolectric.buildActivity(CardEditorActivity.class, editorIntent).setup();
        CardFieldModel name = CardEditorActivity.mCard.mNormalizedFields.get(0).get(0);
        assertEquals("Jane Doe", name.mData[1] + " " + name.mData[3]);
        List<CardFieldModel> emails = CardEditorActivity.mCard.mNormalizedFields.get(2);
        assertEquals("jane.doe@acme.example", emails.get(0).mValue);
        // The check uses contains because this group is expected to hold the whole signature text,
        // of which the company line is one part.
        assertTrue(CardEditorActivity.mCard.mNormalizedFields.get(12).get(0).mValue.contains("Acme Ltd."));
    }
}
