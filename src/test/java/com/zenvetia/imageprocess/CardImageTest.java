package com.zenvetia.imageprocess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Job 13: the card picture is edited in the crop screen (as the picture viewer opens it) and
 * written back turned.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardImageTest {

    @Test
    public void turnedCardPictureIsWrittenBack() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cardFront.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ArrayList<String> paths = new ArrayList<>(Arrays.asList(file.getPath(), file.getPath()));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageProcessMain.class)
                .putExtra("ImageProcessPref", new ImageProcessPref(paths, 0, null));
        ImageProcessMain activity = Robolectric.buildActivity(ImageProcessMain.class, intent).setup().get();

        activity.findViewById(R.id.image_process_rotate_right).performClick();
        activity.findViewById(R.id.image_process_done).performClick();

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(0, result.getIntExtra("JUDGE_CODE_ID", -1));
        assertEquals(2, result.getIntExtra("IMAGE_PROCESS_TYPE", -1));
        assertArrayEquals(new int[]{300, 400}, PPUtility.getBitmapWH(file.getPath()));
    }
}
