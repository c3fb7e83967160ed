/*
 * The flow runs top to bottom on the test thread, and each step waits or idles the main looper
 * before the next one. show captures whatever the current activity has drawn. Native graphics mode
 * makes the written PNGs real renderings of the views.
 */
package com.zenvetia.bcr.worldcard.activities;

import static com.zenvetia.bcr.worldcard.activities.SignInSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvetia.bcr.worldcard.services.SyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import contactserver.ContactServer;

/**
 * Starts the app (not part of the test run; the README's start command runs it by name): the
 * contact-server stand-in on a free loopback port, then the launcher under Robolectric. It signs
 * in as the data file's first account, syncs once from the left drawer, prints each screen's
 * texts and writes target/login.png and target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; server.url() reports the one chosen.
        ContactServer server = ContactServer.start(0);
        System.out.println("Contact-server stand-in at " + server.url());
        try {
            Context context = freshApp();
            // The app's own SyncService answers the home screen's bind; the sync checks the free space.
            SyncTest.bindSyncService(context);
            LoginActivity login = loginScreen().get();
            show("Login screen", login, "target/login.png");
            submit(login, server, "alice@example.com", "alice-pass");
            // Robolectric only records the home intent, so the next line builds MainActivity from
            // it.
            Intent home = nextStarted(login);
            MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
            // The home screen must have bound SyncService and finished reloading before the sync
            // button is pressed.
            waitFor(() -> MainActivity.mSyncService != null && !MainActivity.mIsReloading);
            // The drawer's sync button, as a user would start the first sync; on mobile data the
            // first sync asks first and the user agrees.
            SyncTest.sync();
            waitFor(() -> !MainActivity.mIsReloading);
            // Closes the drawer without animation so the screenshot shows the home screen itself.
            main.mDrawer.closeDrawer(main.mLeftFrame, false);
            show("Home screen", main, "target/home.png");
        } finally {
            server.stop();
        }
    }

    private static void show(String title, Activity activity, String png) throws Exception {
        // Idles first so pending layout and posted work have run before texts and pixels are read.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + title);
        printTexts(root);
        // Uses the decor view's laid-out size. A zero width or height makes createBitmap throw, so
        // the activity must be laid out first.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(screen written to " + png + ")");
    }

    /**
     * Depth-first in child order. Any view that is not VISIBLE is skipped along with all its
     * children. A TextView prints its text, or its hint in brackets when the text is empty, and
     * prints nothing when both are empty.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                System.out.println(text);
            } else if (hint != null && hint.length() > 0) {
                System.out.println("[" + hint + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
