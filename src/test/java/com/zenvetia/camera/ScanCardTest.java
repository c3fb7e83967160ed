package com.zenvetia.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Looper;

import com.zenvetia.bcr.worldcard.activities.NoteActivity;
import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.aidl.IRecognize;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.database.Batch;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.Category;
import com.zenvetia.bcr.worldcard.managers.database.DatabaseBase;
import com.zenvetia.bcr.worldcard.services.BatchRecognizeService;
import com.zenvetia.bcr.worldcard.team.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;

/**
 * Job 8: a taken picture goes through the preview (Camera hands it over with these extras) and
 * becomes a card: at once with the editor, or queued and worked off by BatchRecognizeService.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanCardTest {
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        FileManager.initDir(mApp);
        FileManager.createDirs(mApp);
        DatabaseBase.openDatabase(mApp);
        Category.initDefaultCategory();
        MainActivity.mGroupID = Global.DEFAULT_UUID.ALL;
        // An installed app is always signed; Robolectric's package has no signature of its own.
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{1, 2, 3})};
    }

    private String takePicture(String cardId) throws Exception {
        String path = ImageManager.getCardImagePath(cardId, true);
        Bitmap bitmap = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return path;
    }

    /** The preview as Camera's go_to_view_pager step starts it. */
    private ActivityController<ImagePreview> preview(String cardId, String path, int count) {
        Intent intent = new Intent(mApp, ImagePreview.class)
                .putExtra("STORE_PATH", FileManager.IMAGES_PATH)
                .putExtra("IMAGE_NAME", path)
                .putExtra("CARD_ID", cardId)
                .putExtra("IMAGE_PROCESS_SETTING", 0)
                .putExtra("COUNT", count)
                .putExtra("BACKSIDE", false)
                .putExtra("INTENT", false)
                .putExtra("SECRETARY", false)
                .putExtra("MYCARD", false);
        return Robolectric.buildActivity(ImagePreview.class, intent).setup();
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void singleCardIsStoredAndItsNoteOpens() throws Exception {
        String cardId = CardModelManager.createUniqueID(18);
        ImagePreview activity = preview(cardId, takePicture(cardId), 1).get();
        activity.findViewById(R.id.framelayout_done).performClick();
        waitFor(activity::isFinishing);

        // Default settings: no editor after recognition, the note instead.
        Intent note = shadowOf(activity).getNextStartedActivity();
        assertEquals(NoteActivity.class.getName(), note.getComponent().getClassName());
        assertEquals(cardId, note.getStringExtra("card_id"));
        assertTrue(Card.queryCardExist(cardId, Global.DEFAULT_UUID.ALL));
        assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra("JUDGE_CODE_ID", -1));
    }

    @Test
    public void batchCardIsQueuedAndStoredByTheService() throws Exception {
        String cardId = CardModelManager.createUniqueID(18);
        String path = takePicture(cardId);
        ImagePreview activity = preview(cardId, path, 2).get();
        activity.findViewById(R.id.framelayout_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        boolean asked = false;
        for (Intent sent : shadowOf(mApp).getBroadcastIntents()) {
            asked |= sent.getBooleanExtra("com.zenvetia.wct.batch_recognize", false);
        }
        assertTrue(asked);
        assertEquals(cardId, Batch.queryBatchCardCount(mApp).get(0).mCardID);

        IRecognize recognize = IRecognize.Stub.asInterface(
                Robolectric.setupService(BatchRecognizeService.class).onBind(new Intent()));
        recognize.startRecognize();
        waitFor(() -> {
            try {
                return !recognize.isRecognize();
            } catch (Exception e) {
                return true;
            }
        });

        assertTrue(Card.queryCardExist(cardId, Global.DEFAULT_UUID.ALL));
        assertTrue(new java.io.File(path).exists());
        assertTrue(Batch.queryBatchCardCount(mApp).isEmpty());
    }
}
