/*
 * Checks that a stored card's front picture can be rotated from two screens: first with the
 * picture viewer's turn-right control, then with the crop screen's rotate-left and done. A card
 * with a picture is seeded before sign-in, and its viewer is opened from the home screen. Each
 * later screen is built from the intent the one before it started. Every check reads the width and
 * height of the front image file on disk, so that file is the state the steps share.
 */
package com.zenvetia.imageprocess;

import static com.zenvetia.bcr.worldcard.activities.SignInSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zenvetia.bcr.worldcard.activities.CardViewerActivity;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.activities.SignInSupport;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.camera.HomeScreen;
import com.zenvetia.cardviewer.CardViewerMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import contactserver.ContactServer;

/**
 * A stored card's picture, from its viewer: turned in the picture viewer, then turned back
 * in the crop screen the viewer's "more" menu opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardImageTest extends SignInSupport.ServerTest {

    @Test
    public void cardPictureIsTurnedAndEditedFromItsViewer() throws Exception {
        ContactServer server = mServer;
        Context context = freshApp();
        defaultCategories();
        String cardId = HomeScreen.cardWithPicture(context, "Eve", "Tan");
        // The front image path is kept so the file's dimensions can be read straight after each
        // step, without going through any screen.
        String front = ImageManager.getCardImagePath(cardId, true);
        MainActivity main = signInToHome(server, "alice@example.com", "alice-pass");
        CardViewerActivity viewer = HomeScreen.openFirstCard(main);
        // Tapping the toolbar frame is what starts the picture viewer; nextStarted hands back the
        // intent it recorded.
        tap(viewer.findViewById(com.zenvetia.bcr.worldcard.team.R.id.frameLayout_ToolBar));
        CardViewerMain pictures = Robolectric.buildActivity(CardViewerMain.class, nextStarted(viewer)).setup().get();

        tap(pictures.findViewById(com.zenvetia.bcr.worldcard.team.R.id.linearLayout_turn_right));
        // The check is polled until the file reads 300 wide by 400 high. The rotate-left below
        // must swap these back to 400 by 300.
        waitFor(() -> Arrays.equals(new int[]{300, 400}, PPUtility.getBitmapWH(front)));

        tap(pictures.findViewById(com.zenvetia.bcr.worldcard.team.R.id.linearLayout_more));
        // The more menu is a PopupWindow and not part of the activity's views, so its button is
        // found through the application shadow's latest popup.
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(com.zenvetia.bcr.worldcard.team.R.id.btn_image_process));
        Intent cropIntent = nextStarted(pictures);
        ImageProcessMain crop = Robolectric.buildActivity(ImageProcessMain.class, cropIntent).setup().get();
        tap(crop.findViewById(R.id.image_process_rotate_left));
        tap(crop.findViewById(R.id.image_process_done));
        Intent result = shadowOf(crop).getResultIntent();
        // The default of -1 makes a missing JUDGE_CODE_ID extra fail this check instead of passing
        // as 0.
        assertEquals(0, result.getIntExtra("JUDGE_CODE_ID", -1));
        // The crop result is delivered with the crop intent so the viewer's result handling runs.
        // Only after that is the file expected to read 400 by 300.
        shadowOf(pictures).receiveResult(cropIntent, Activity.RESULT_OK, result);
        assertEquals(Arrays.toString(new int[]{400, 300}), Arrays.toString(PPUtility.getBitmapWH(front)));
    }
}
