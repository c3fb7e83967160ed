package com.zenvetia.camera;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;

import com.zenvetia.bcr.worldcard.team.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stores the camera's pictures.
 */
public class ImageManager {

    /**
     * Makes the DCIM/100ANDROID folder that desktop photo tools expect beside DCIM/Camera.
     */
    public static void ensureOSXCompatibleFolder() {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        if (dcim == null) {
            return;
        }
        File folder = new File(dcim, "100ANDROID");
        if (!folder.exists()) {
            folder.mkdirs();
        }
    }

    /**
     * Writes a picture to directory/filename (filename alone when directory is empty): the JPEG
     * bytes as they are, or source compressed when there are none; then turns the file by rotate
     * degrees. degree[0] receives the rotation applied. The camera is then told the picture is
     * saved, so it goes on to its preview.
     */
    public static void addImage(ContentResolver cr, String title, long dateTaken,
                                String directory, String filename, Bitmap source,
                                byte[] jpegData, int[] degree, int rotate) throws IOException {
        File file = (directory == null || directory.length() == 0)
                ? new File(filename) : new File(directory, filename);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        rotate = ((rotate % 360) + 360) % 360;
        Bitmap bitmap = source;
        if (rotate != 0) {
            if (bitmap == null && jpegData != null) {
                bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
            }
            if (bitmap != null) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotate);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        }
        OutputStream os = new FileOutputStream(file);
        try {
            if (bitmap != null && (rotate != 0 || jpegData == null)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
            } else if (jpegData != null) {
                os.write(jpegData);
            }
        } finally {
            os.close();
        }
        if (degree != null && degree.length > 0) {
            degree[0] = bitmap != null || rotate == 0 ? rotate : 0;
        }
        if (Camera.mAddPageFinishHandler != null) {
            Camera.mAddPageFinishHandler.sendEmptyMessage(R.id.camera_save_pic_dialog);
        }
    }
}
