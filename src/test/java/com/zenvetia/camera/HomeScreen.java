/*
 * Test helpers that act on the home screen through its views, the way a user would. addButton
 * opens the floating add menu when it is closed and finds a menu button by its label text.
 * cardWithPicture stores a named card and writes a JPEG front image at the path ImageManager gives
 * for that card. openFirstCard taps the first clickable row in the card list and builds the viewer
 * from the intent that the tap started.
 */
package com.zenvetia.camera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.CardViewerActivity;
import com.zenvetia.bcr.worldcard.activities.SignInSupport;
import com.zenvetia.bcr.worldcard.interfaces.main.floatingactionbutton.FloatingActionButton;
import com.zenvetia.bcr.worldcard.interfaces.main.floatingactionbutton.FloatingActionMenu;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.team.R;

import org.robolectric.Robolectric;

import java.io.FileOutputStream;
import java.io.IOException;

/** Test support: the home screen's add-menu buttons, and a stored card opened from its list. */
public final class HomeScreen {
    /**
     * The class only holds static helpers, so it cannot be instantiated.
     */
    private HomeScreen() {
    }

    /** Opens the add menu with its own button, as a user does, and gives the menu's button labelled labelRes. */
    public static View addButton(Activity home, int labelRes) {
        FloatingActionMenu menu = home.findViewById(R.id.floatingActionMenu_Add);
        if (!menu.isOpened()) {
            // The menu's own toggle button is its last child, and it is tapped only while the menu
            // is closed.
            SignInSupport.tap(menu.getChildAt(menu.getChildCount() - 1));
        }
        // Buttons are matched by the label text that labelRes resolves to in the home activity,
        // not by view id.
        return SignInSupport.find(menu, v -> v instanceof FloatingActionButton
                && home.getString(labelRes).equals(((FloatingActionButton) v).getLabelText()));
    }

    /** Stores a card named first/last with a 400x300 picture of its front; returns its id. */
    public static String cardWithPicture(Context context, String first, String last) throws IOException {
        CardModel card = SignInSupport.add(context, first, last, null);
        // The front image path (true) is written directly, so the card has a picture without going
        // through the camera.
        try (FileOutputStream out = new FileOutputStream(ImageManager.getCardImagePath(card.mID, true))) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return card.mID;
    }

    /** Taps the home list's (only) card, opens the viewer it starts and waits for its card page (loaded off the main thread). */
    public static CardViewerActivity openFirstCard(Activity home) {
        RecyclerView list = home.findViewById(R.id.recyclerView_CardList);
        // Only the rows currently attached to the list are searched; the first one with a click
        // listener is tapped and the loop stops.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i).findViewById(R.id.frameLayout_Container);
            if (row != null && row.hasOnClickListeners()) {
                SignInSupport.tap(row);
                break;
            }
        }
        // The viewer is built from the intent that the row tap started on the home screen.
        CardViewerActivity viewer = Robolectric.buildActivity(CardViewerActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // The toolbar appears only after the card page has loaded, so its presence shows that the
        // viewer is ready.
        SignInSupport.waitFor(() -> viewer.findViewById(R.id.frameLayout_ToolBar) != null);
        return viewer;
    }
}
