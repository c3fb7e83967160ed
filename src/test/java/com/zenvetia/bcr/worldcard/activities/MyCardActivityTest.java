/*
 * Tests My card from the left drawer: turning it on shows its QR block and writes the QR image.
 * Editing the name in MyCardEditorActivity saves with RESULT_OK, and sharing writes a vCard file
 * and starts a chooser. Each step waits for dialogs or views the previous step leaves behind, so
 * the steps must run in this order.
 */
package com.zenvetia.bcr.worldcard.activities;

import static com.zenvetia.bcr.worldcard.activities.AccountInfoActivityTest.tapText;
import static com.zenvetia.bcr.worldcard.activities.SignInSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.team.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** My card from the left drawer: enable it, edit and save it, share it as a vCard. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class MyCardActivityTest extends SignInSupport.ServerTest {

    /**
     * Passes both when no dialog was ever shown and when the latest one has been dismissed.
     */
    private static void waitForDialogs() {
        waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void myCardIsEnabledEditedUpsertedAndSharedAsVCard() throws Exception {
        freshApp();
        defaultCategories();
        MainActivity main = signInToHome(mServer, "alice@example.com", "alice-pass");
        openDrawerHolding(main.mLeftFrame);
        tapText(main.mLeftFrame, main.getString(R.string.Com_MyCard_Title));
        MyCardActivity myCard = Robolectric.buildActivity(MyCardActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        waitForDialogs();
        View qrBlock = myCard.findViewById(R.id.linearLayout_mycard_qrcode);
        // The QR block stays hidden until My card is turned on.
        assertEquals(View.GONE, qrBlock.getVisibility());

        tap(myCard.findViewById(R.id.switch_mycard));
        waitFor(() -> qrBlock.getVisibility() == View.VISIBLE);
        // Turning it on also writes the QR image file under IMAGES_PATH.
        assertTrue(new File(FileManager.IMAGES_PATH + "QRCODE_1.jpg").length() > 0);

        tap(myCard.findViewById(R.id.linearLayout_mycard_editor));
        Intent editorIntent = shadowOf(myCard).getNextStartedActivity();
        MyCardEditorActivity editor = Robolectric.buildActivity(MyCardEditorActivity.class, editorIntent).setup().get();
        waitFor(() -> editor.findViewById(R.id.textView_AddItem) != null);
        // The first add row is the name section's.
        tap((View) editor.findViewById(R.id.textView_AddItem).getParent());
        ((EditText) editor.findViewById(R.id.editText_FirstName)).setText("Alice");
        ((EditText) editor.findViewById(R.id.editText_LastName)).setText("Chen");
        tap(editor.findViewById(R.id.frameLayout_SaveButton));
        waitFor(editor::isFinishing);
        // A saved edit finishes the editor with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        tap(myCard.findViewById(R.id.imageview_mycard_qrcode_share));
        Intent chooser = nextStarted(myCard);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The shared card is written to Ecard.vcf; FN holds "first last", and N holds
        // "last;first", giving "Chen;Alice".
        String vcard = new String(Files.readAllBytes(new File(FileManager.V_CARD_PATH + "Ecard.vcf").toPath()), StandardCharsets.UTF_8);
        assertTrue(vcard, vcard.contains("FN:Alice Chen"));
        assertTrue(vcard, vcard.contains("N:Chen;Alice"));
    }
}
