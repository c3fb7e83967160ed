// Stand-in for the native WCXF file library, whose format can't be had: a zip holding the header and each card record as JSON (Gson) plus the card images, so a WCXF export imports again.
package com.zenvetia.bcr.wcxf;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * One file open at a time. Mode 0 reads, mode 1 writes. Entries: "root.json", then per card
 * "card&lt;n&gt;.json" and "card&lt;n&gt;&lt;suffix&gt;.jpg" for its front, back and photo images.
 */
public class JNISDK_WCXF {

    private static final String ROOT = "root.json";
    private static final Gson GSON = new Gson();

    private static ZipOutputStream sWriter;
    private static ZipFile sReader;
    private static int sCardIndex;

    public static int OpenWCXFFile(byte[] path, int mode) {
        closeAll();
        sCardIndex = 0;
        String file = new String(path, StandardCharsets.UTF_8);
        try {
            if (mode == 1) {
                sWriter = new ZipOutputStream(new FileOutputStream(file));
            } else {
                sReader = new ZipFile(file);
                if (sReader.getEntry(ROOT) == null) {
                    closeAll();
                    return -2;
                }
            }
            return 0;
        } catch (IOException e) {
            closeAll();
            return -1;
        }
    }

    /**
     * Reads the header. The card count is the number of card records the file holds.
     */
    public static int GetRootInfo(WCXFModel model) {
        if (sReader == null)
            return -1;
        try {
            WCXFModel.WCXFHeaderInfo header = GSON.fromJson(readText(ROOT), WCXFModel.WCXFHeaderInfo.class);
            if (header == null)
                return -1;
            int count = 0;
            while (sReader.getEntry(cardEntry(count)) != null)
                count++;
            header.mCardCount = count;
            model.mWCXFHeaderInfo = header;
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Reads the next card into model.mWCCardRecord (fields written as null keep the cleared
     * record's values) and puts its images in the model's image folder,
     * named by the card's unique ID.
     */
    public static int ParseOneCardData(WCXFModel model) {
        if (sReader == null || sReader.getEntry(cardEntry(sCardIndex)) == null)
            return -1;
        try {
            WCXFModel.WCCardRecord record = GSON.fromJson(readText(cardEntry(sCardIndex)), WCXFModel.WCCardRecord.class);
            if (record == null)
                return -1;
            model.mWCCardRecord = record;
            String[] suffixes = {model.mFrontSuffix, model.mBackSuffix, model.mPhotoSuffix};
            for (String suffix : suffixes) {
                ZipEntry image = sReader.getEntry(imageEntry(sCardIndex, suffix));
                if (image == null)
                    continue;
                File out = new File(model.mImagePath + record.mUniqueID + suffix + ".jpg");
                if (out.getParentFile() != null)
                    out.getParentFile().mkdirs();
                try (InputStream in = sReader.getInputStream(image); OutputStream os = new FileOutputStream(out)) {
                    copy(in, os);
                }
            }
            sCardIndex++;
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Writes the header; a positive value means written.
     */
    public static int WriteRootInfo(WCXFModel model) {
        if (sWriter == null)
            return -1;
        try {
            writeText(ROOT, GSON.toJson(model.mWCXFHeaderInfo));
            return 1;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Writes the card in model.mWCCardRecord and the images found for its unique ID; a positive
     * value means written.
     */
    public static int WriteOneRecord(WCXFModel model) {
        if (sWriter == null)
            return -1;
        try {
            WCXFModel.WCCardRecord record = model.mWCCardRecord;
            writeText(cardEntry(sCardIndex), GSON.toJson(record));
            String[] suffixes = {model.mFrontSuffix, model.mBackSuffix, model.mPhotoSuffix};
            for (String suffix : suffixes) {
                File image = new File(model.mImagePath + record.mUniqueID + suffix + ".jpg");
                if (!image.isFile())
                    continue;
                sWriter.putNextEntry(new ZipEntry(imageEntry(sCardIndex, suffix)));
                try (InputStream in = new FileInputStream(image)) {
                    copy(in, sWriter);
                }
                sWriter.closeEntry();
            }
            sCardIndex++;
            return 1;
        } catch (IOException e) {
            return -1;
        }
    }

    public static int CloseWCXFFile(int mode) {
        boolean open = sWriter != null || sReader != null;
        int ret = closeAll();
        return open ? ret : -1;
    }

    private static int closeAll() {
        int ret = 0;
        try {
            if (sWriter != null)
                sWriter.close();
        } catch (IOException e) {
            ret = -1;
        }
        try {
            if (sReader != null)
                sReader.close();
        } catch (IOException e) {
            ret = -1;
        }
        sWriter = null;
        sReader = null;
        return ret;
    }

    private static String cardEntry(int index) {
        return "card" + index + ".json";
    }

    private static String imageEntry(int index, String suffix) {
        return "card" + index + suffix + ".jpg";
    }

    private static void writeText(String name, String text) throws IOException {
        sWriter.putNextEntry(new ZipEntry(name));
        sWriter.write(text.getBytes(StandardCharsets.UTF_8));
        sWriter.closeEntry();
    }

    private static String readText(String name) throws IOException {
        try (InputStream in = sReader.getInputStream(sReader.getEntry(name))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
    }
}
