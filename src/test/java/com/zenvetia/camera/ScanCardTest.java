/*
 * Runs the scanning flows for a signed-in, subscribed account, with PhoneCamera installed and
 * native graphics so that pictures are real bitmaps. Each test opens the camera screen from the
 * home screen's button, picks a page of its view pager and presses the shutter. The preview screen
 * that the camera starts is built separately, and its result is handed back by hand. The batch and
 * photo flows bind the app's recognizer service and poll the card count until the queue is empty.
 * The other tests read the editor or note intent the app started, or check the template-account
 * warning.
 */
package com.zenvetia.camera;

import static com.zenvetia.bcr.worldcard.activities.SignInSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Surface;
import android.widget.GridView;

import androidx.viewpager.widget.ViewPager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zenvetia.bcr.worldcard.activities.CardEditorActivity;
import com.zenvetia.bcr.worldcard.activities.CardViewerActivity;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.activities.SignInSupport;
import com.zenvetia.bcr.worldcard.activities.NoteActivity;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.database.Batch;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.services.BatchRecognizeService;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.fileexplorer.FileExplorerMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/**
 * Scanning a card (one side, both sides, in batch), a QR code and adding from photos,
 * from the home screen's add buttons after sign-in, with a subscribed account (a template account
 * gets the warning instead); recognizing a stored card again from its viewer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanCardTest extends SignInSupport.ServerTest {
    /**
     * The application from freshApp, used for preferences and for reading intents that were
     * started from the application rather than from one activity.
     */
    private Application mApp;
    /**
     * Controller of the camera screen that openCamera opened, kept so shootAndAnswer can pause and
     * resume the camera around the preview screen.
     */
    private ActivityController<Camera> mCamera;

    @Before
    public void setUp() throws Exception {
        // The subscription status is set on the server before any sign-in, and the template test
        // overrides it.
        mServer.state().setSubscriptionStatus("alice@example.com", "IN_SUBSCRIPTION");
        mApp = (Application) freshApp();
        defaultCategories();
        // PhoneCamera is installed before any camera screen is created, as it requires.
        PhoneCamera.install();
        // An installed app is always signed; Robolectric's package has no signature of its own.
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{1, 2, 3})};
    }

    /** The camera screen the home screen's camera button opens, with its preview surface shown. */
    private Camera openCamera(MainActivity main, int page) {
        tap(main.findViewById(R.id.floatingActionButton_Camera));
        // The controller is stored in mCamera, which showSurface and shootAndAnswer use, so this
        // step must run before either of them.
        mCamera = Robolectric.buildActivity(Camera.class, shadowOf(main).getNextStartedActivity()).setup();
        Camera camera = mCamera.get();
        // Robolectric never creates the preview surface, so it is handed to the camera screen
        // before the pager page is chosen.
        showSurface();
        ((ViewPager) camera.findViewById(R.id.viewpager)).setCurrentItem(page);
        // Idling two seconds of main-looper time runs the page switch and whatever camera start-up
        // was posted in the meantime.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return camera;
    }

    /** The preview surface is shown (again) once the camera screen is in front. */
    private void showSurface() {
        // The fake holder returns a Surface backed by a SurfaceTexture and is reported as 360x480
        // in RGBA_8888.
        mCamera.get().surfaceChanged(new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return new Surface(new SurfaceTexture(0));
            }
        }, PixelFormat.RGBA_8888, 360, 480);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void scannedCardOpensTheEditorAndIsStoredWithItsImage() {
        MainActivity main = signInToHome(mServer, "alice@example.com", "alice-pass");
        // Saved cards stay out of the phone's contacts here (ExportActivityTest exports to them).
        AppPreferenceManager.setExportToContact(mApp, false);
        AppPreferenceManager.setShowEditor(mApp, true); // the settings open the editor after a scan
        Camera camera = openCamera(main, 1);
        // The done button finishes the scan after a single side.
        shootAndAnswer(R.id.framelayout_done);
        waitFor(camera::isFinishing);

        // The editor is started from the application context, so its intent is read from the
        // application's shadow rather than from the camera's.
        Intent editorIntent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(CardEditorActivity.class.getName(), editorIntent.getComponent().getClassName());
        String cardId = editorIntent.getStringExtra("card_id");
        assertTrue(new File(ImageManager.getCardImagePath(cardId, true)).exists());
        CardEditorActivity editor = Robolectric.buildActivity(CardEditorActivity.class, editorIntent).setup().get();
        // Pressing Back in the editor brings up a confirmation dialog, and its positive button
        // saves the card. The card is polled for because it is stored later.
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> Card.queryCardExist(cardId, Global.DEFAULT_UUID.ALL));
    }

    /** Takes a picture and answers the preview screen the camera opens over itself with one of its buttons. */
    private void shootAndAnswer(int button) {
        // The shutter reaches PhoneCamera, which posts the picture, and the camera then starts the
        // preview screen, whose intent is taken next.
        tap(mCamera.get().findViewById(R.id.shutter_button));
        Intent previewIntent = nextStarted(mCamera.get());
        // The camera is paused while the preview screen is in front and resumed afterwards, as for
        // an activity covered by another, and showSurface then restores its preview.
        mCamera.pause();
        ImagePreview preview = Robolectric.buildActivity(ImagePreview.class, previewIntent).setup().get();
        // The card image is added to its frame only after decoding, so the test waits for a child
        // view before tapping a button.
        waitFor(() -> ((android.view.ViewGroup) preview.findViewById(R.id.FrameLayout_card_image)).getChildCount() > 0);
        tap(preview.findViewById(button));
        waitFor(preview::isFinishing);
        // The preview's result is handed to the camera with RESULT_OK and the intent that the
        // preview set.
        shadowOf(mCamera.get()).receiveResult(previewIntent, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
        mCamera.resume();
        showSurface();
    }

    @Test
    public void bothSidesGiveOneCardWithFrontAndBackImagesAndOpenItsNote() {
        MainActivity main = signInToHome(mServer, "alice@example.com", "alice-pass");
        AppPreferenceManager.setExportToContact(mApp, false); // the default settings open the note
        Camera camera = openCamera(main, 1);
        // The back-side button takes a second shot for the same card, and done then stores both
        // sides.
        shootAndAnswer(R.id.linearLayout_backside);
        shootAndAnswer(R.id.framelayout_done);
        waitFor(camera::isFinishing);

        Intent noteIntent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(NoteActivity.class.getName(), noteIntent.getComponent().getClassName());
        String cardId = noteIntent.getStringExtra("card_id");
        assertTrue(Card.queryCardExist(cardId, Global.DEFAULT_UUID.ALL));
        // Path true is the front image and false the back, so both files must exist for the single
        // card.
        assertTrue(new File(ImageManager.getCardImagePath(cardId, true)).exists()
                && new File(ImageManager.getCardImagePath(cardId, false)).exists());
    }

    @Test
    public void batchShotsAreQueuedThenRecognizedAsNewCards() {
        // The service is registered before sign-in so that the home screen's bind finds it.
        bindRecognizer();
        MainActivity main = signInToHome(mServer, "alice@example.com", "alice-pass");
        // The count is taken after sign-in, so cards added before the shots don't distort the +2
        // check below.
        int before = Card.queryCardCount();
        Camera camera = openCamera(main, 1);
        // The next button queues the shot as a batch entry and keeps the camera open, so exactly
        // one entry is queued after the first shot.
        shootAndAnswer(R.id.linearLayout_next);
        List<com.zenvetia.bcr.worldcard.models.batch.BatchModel> queued = Batch.queryBatchCardCount(mApp);
        assertEquals(1, queued.size());
        shootAndAnswer(R.id.framelayout_done);
        waitFor(camera::isFinishing);

        // Two shots give two new cards, and both the count and an empty batch queue are awaited
        // because recognition runs in the service.
        waitFor(() -> Card.queryCardCount() == before + 2 && Batch.queryBatchCardCount(mApp).isEmpty());
        // The card id is read from the queued entry before recognition, and the stored card must
        // keep that same id.
        String first = queued.get(0).mCardID;
        assertTrue(Card.queryCardExist(first, Global.DEFAULT_UUID.ALL) && new File(ImageManager.getCardImagePath(first, true)).exists());
    }

    /** The app's own BatchRecognizeService answers the home screen's bind. */
    private void bindRecognizer() {
        Intent bind = new Intent(mApp, BatchRecognizeService.class);
        // Binding with this intent returns the binder of a real BatchRecognizeService built by
        // Robolectric's service controller.
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(mApp, BatchRecognizeService.class),
                Robolectric.setupService(BatchRecognizeService.class).onBind(bind));
    }

    @Test
    public void qrCodeOfAVCardGivesACardWithItsFields() throws Exception {
        // A vCard 3.0 with CRLF line endings that holds a name, an organisation, a work phone and
        // a work email.
        String vcard = "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Ho;Dana;;;\r\nFN:Dana Ho\r\nORG:Lumen Labs\r\n"
                + "TEL;TYPE=WORK:+1 555 0142\r\nEMAIL;TYPE=WORK:dana.ho@lumen.example\r\nEND:VCARD\r\n";
        MainActivity main = signInToHome(mServer, "alice@example.com", "alice-pass");
        // The QR flow uses page 2 of the camera pager.
        Camera camera = openCamera(main, 2);

        // A preview frame (NV21, the preview's size) showing the QR code, dark on white.
        android.hardware.Camera device = org.robolectric.util.ReflectionHelpers.getField(camera, "mCameraDevice");
        // The frame is sized from the preview size set on the device that the camera screen holds
        // in mCameraDevice.
        android.hardware.Camera.Size size = device.getParameters().getPreviewSize();
        // The code is square, with the preview's height as its side, so it fits within the frame's
        // shorter dimension.
        BitMatrix code = new QRCodeWriter().encode(vcard, BarcodeFormat.QR_CODE, size.height, size.height);
        // NV21 stores a full luma plane of width*height bytes plus half that again for chroma; for
        // example, 640x480 gives 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 0x80 is neutral chroma, so only the luma plane written below carries the image.
        java.util.Arrays.fill(frame, (byte) 0x80);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // The code is centred horizontally: for a 640x480 preview the offset is 80, so
                // columns 80 to 559 map to code columns 0 to 479 and the columns outside stay
                // white.
                int cx = x - (size.width - size.height) / 2;
                boolean dark = cx >= 0 && cx < size.height && code.get(cx, y);
                // Dark modules get luma 0 and everything else gets 255.
                frame[y * size.width + x] = (byte) (dark ? 0 : 255);
            }
        }
        // The frame goes straight to the preview callback the app registered, as a device would
        // deliver it.
        shadowOf(device).invokePreviewCallback(frame);
        waitFor(camera::isFinishing);

        Intent editorIntent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(CardEditorActivity.class.getName(), editorIntent.getComponent().getClassName());
        assertEquals(4, editorIntent.getIntExtra("new_mode", -1));
        // The editor's card is read through the static CardEditorActivity.mCard and flattened to
        // text, so each value can be found whichever field list it ends up in.
        String fields = text(CardEditorActivity.mCard);
        assertTrue(fields, fields.contains("Dana") && fields.contains("Lumen Labs")
                && fields.contains("dana.ho@lumen.example") && fields.contains("555 0142"));
    }

    @Test
    public void photosAreQueuedAndRecognizedAsNewCards() throws Exception {
        bindRecognizer();
        // The picker lists two copies of the camera's card picture placed in the DCIM folder.
        new File(FileManager.DCIM_PATH).mkdirs();
        for (String name : new String[]{"card1.jpg", "card2.jpg"}) {
            try (FileOutputStream out = new FileOutputStream(new File(FileManager.DCIM_PATH, name))) {
                out.write(PhoneCamera.cardPicture());
            }
        }
        MainActivity main = signInToHome(mServer, "alice@example.com", "alice-pass");
        int before = Card.queryCardCount();

        tap(HomeScreen.addButton(main, R.string.Data_AddFromPhoto));
        Intent pickerIntent = shadowOf(main).getNextStartedActivity();
        FileExplorerMainActivity picker = Robolectric.buildActivity(FileExplorerMainActivity.class, pickerIntent).setup().get();
        android.widget.ListView list = picker.findViewById(com.zenvetia.fileexplorer.R.id.file_explorer_list);
        // The first two rows are checked on the assumption that the list shows only the two
        // pictures written above.
        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        tap(picker.findViewById(com.zenvetia.fileexplorer.R.id.file_explorer_done));
        // The picker's result is handed back to the home screen, which queues the chosen files for
        // the bound recognizer.
        shadowOf(main).receiveResult(pickerIntent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        // Both photos must become cards, and the batch queue must drain completely.
        waitFor(() -> Card.queryCardCount() == before + 2 && Batch.queryBatchCardCount(mApp).isEmpty());
    }

    @Test
    public void storedCardIsRecognizedAgainFromItsViewer() throws Exception {
        // The card is stored with its front picture before sign-in, so it is the only card in the
        // home list.
        String cardId = HomeScreen.cardWithPicture(mApp, "Eve", "Tan");
        MainActivity main = signInToHome(mServer, "alice@example.com", "alice-pass");
        CardViewerActivity viewer = HomeScreen.openFirstCard(main);
        tap(viewer.findViewById(R.id.frameLayout_OtherButton));
        GridView menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.gridView_Items);
        // Item 3 of the viewer's popup grid is clicked, and the dialog that follows is confirmed
        // with its positive button.
        menu.performItemClick(null, 3, 3);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent editorIntent = nextStarted(viewer);
        assertEquals(CardEditorActivity.class.getName(), editorIntent.getComponent().getClassName());
        assertEquals(5, editorIntent.getIntExtra("new_mode", -1));
        // The editor works on the stored card itself, not on a new one.
        assertEquals(cardId, CardEditorActivity.mCard.mID);
    }

    @Test
    public void templateAccountGetsAWarningInsteadOfTheCamera() {
        mServer.state().setSubscriptionStatus("alice@example.com", contactserver.ServerState.TEMPLATE_INVALIDATE);
        MainActivity main = signInToHome(mServer, "alice@example.com", "alice-pass");
        tap(main.findViewById(R.id.floatingActionButton_Camera));
        // No activity is started; instead, a dialog shows the template warning text.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.Tip_AccountTemplate_warning),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * Joins each field's mValue and all of its mData slots with '|' across every list, so a test
     * can search for text without knowing which field holds it; a null value shows up as the text
     * "null".
     */
    private static String text(CardModel card) {
        StringBuilder text = new StringBuilder();
        for (List<CardFieldModel> fields : card.mNormalizedFields) {
            for (CardFieldModel field : fields) {
                text.append(field.mValue).append('|').append(String.join("|", field.mData)).append('|');
            }
        }
        return text.toString();
    }
}
