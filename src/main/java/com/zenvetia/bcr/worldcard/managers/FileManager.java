/*
 * Holds the app's storage layout as static path strings and creates, cleans and measures the
 * folders under it. initDir or createDirs(Context) fills the paths from a chosen public root, and
 * every path ends with File.separator so callers can append names directly. The public root is
 * either the path saved in AppPreferenceManager when moved data is enabled, or the app's OBB
 * directory; private paths always come from the application data directory. The database backup
 * helpers read and write TEMP_PATH, so one of the initializers must run before them.
 */
package com.zenvetia.bcr.worldcard.managers;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Locale;

public class FileManager {
    private static final String TAG = "FileManager";


    /**
     * Set once when the class loads, but initDir overwrites it, so this value only lasts until
     * initialization.
     */
    public static String SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
    public static final String DATA_PATH = Environment.getDataDirectory().getAbsolutePath() + File.separator;
    public static final String DCIM_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator;

    /**
     * Empty until initDir or createDirs(Context) assigns them; each assigned value ends with a
     * separator.
     */
    public static String ROOT_PATH = "";
    public static String THUMBNAILS_PATH = "";
    public static String IMAGES_PATH = "";
    public static String BITMAPS_PATH = "";
    public static String TEMP_PATH = "";
    public static String BACKUP_PATH = "";
    public static String WCXF_PATH = "";
    public static String V_CARD_PATH = "";
    public static String CSV_PATH = "";
    public static String TEMP_IMAGE_PATH = "";
    public static String PRIVATE_ROOT_PATH = "";
    public static String PRIVATE_DB_PATH = "";
    public static String PRIVATE_LIB_PATH = "";

    /**
     * Filled only by targetDir(Context), which initDir calls only when getIsMoveData is true; they
     * always point under the OBB directory, never under ROOT_PATH.
     */
    public static String TARGET_THUMBNAILS_PATH = "";
    public static String TARGET_IMAGES_PATH = "";
    public static String TARGET_BITMAPS_PATH = "";
    public static String TARGET_TEMP_PATH = "";
    public static String TARGET_BACKUP_PATH = "";
    public static String TARGET_WCXF_PATH = "";
    public static String TARGET_V_CARD_PATH = "";
    public static String TARGET_CSV_PATH = "";

    /**
     * Returns a constant folder name; the context argument is not read.
     */
    public static String getAppDirName(Context context) {
        String dirName;
        dirName = "worldcard_team";
        return dirName;
    }

    /**
     * Picks the public root, then derives each subfolder from ROOT_PATH without creating them.
     * Example: with an OBB dir of /x, ROOT_PATH becomes /x/worldcard_team/ and IMAGES_PATH becomes
     * /x/worldcard_team/images/.
     */
    public static void initDir(Context context) {
        if (AppPreferenceManager.getIsMoveData(context)) {
            SDCARD_PATH = AppPreferenceManager.getCardDataPathValue(context) + File.separator;
            ROOT_PATH = SDCARD_PATH + getAppDirName(context) + File.separator;
            // Creates the OBB-based folder tree as well, even though ROOT_PATH points at the
            // preferred path, so both trees exist after this call.
            targetDir(context);
        }
        else {
            SDCARD_PATH = context.getObbDir() + File.separator;
            ROOT_PATH = SDCARD_PATH + getAppDirName(context) + File.separator;
        }
        Log.i("PathTrace20210906", "SDCARD_PATH=" + SDCARD_PATH);
        THUMBNAILS_PATH = ROOT_PATH + "thumbnails" + File.separator;
        IMAGES_PATH = ROOT_PATH + "images" + File.separator;
        BITMAPS_PATH = ROOT_PATH + "bitmap" + File.separator;
        TEMP_PATH = ROOT_PATH + "tmp" + File.separator;
        BACKUP_PATH = ROOT_PATH + "backup" + File.separator;
        WCXF_PATH = ROOT_PATH + "wcxf" + File.separator;
        V_CARD_PATH = ROOT_PATH + "vCard" + File.separator;
        CSV_PATH = ROOT_PATH + "csv" + File.separator;
        // Nested under TEMP_PATH, so it must be built after TEMP_PATH is assigned.
        TEMP_IMAGE_PATH = TEMP_PATH + "public_images" + File.separator;
        // Private paths ignore the chosen public root and always sit in the app's own data
        // directory.
        PRIVATE_ROOT_PATH = context.getApplicationContext().getApplicationInfo().dataDir + File.separator;
        PRIVATE_DB_PATH = PRIVATE_ROOT_PATH + "databases" + File.separator;
        PRIVATE_LIB_PATH = PRIVATE_ROOT_PATH + "bcr" + File.separator;
    }

    /**
     * Uses the same subfolder names as initDir but always under getObbDir(), then creates each
     * one; unlike createDirs it adds no public_images folder and no .nomedia markers.
     */
    public static void targetDir(Context context) {
        TARGET_THUMBNAILS_PATH = context.getObbDir() + File.separator + getAppDirName(context) + File.separator + "thumbnails" + File.separator;
        TARGET_IMAGES_PATH = context.getObbDir() + File.separator + getAppDirName(context) + File.separator + "images" + File.separator;
        TARGET_BITMAPS_PATH = context.getObbDir() + File.separator + getAppDirName(context) + File.separator + "bitmap" + File.separator;
        TARGET_TEMP_PATH = context.getObbDir() + File.separator + getAppDirName(context) + File.separator + "tmp" + File.separator;
        TARGET_BACKUP_PATH = context.getObbDir() + File.separator + getAppDirName(context) + File.separator + "backup" + File.separator;
        TARGET_WCXF_PATH = context.getObbDir() + File.separator + getAppDirName(context) + File.separator + "wcxf" + File.separator;
        TARGET_V_CARD_PATH = context.getObbDir() + File.separator + getAppDirName(context) + File.separator + "vCard" + File.separator;
        TARGET_CSV_PATH = context.getObbDir() + File.separator + getAppDirName(context) + File.separator + "csv" + File.separator;
        createDir(TARGET_THUMBNAILS_PATH);
        createDir(TARGET_IMAGES_PATH);
        createDir(TARGET_BITMAPS_PATH);
        createDir(TARGET_TEMP_PATH);
        createDir(TARGET_BACKUP_PATH);
        createDir(TARGET_WCXF_PATH);
        createDir(TARGET_V_CARD_PATH);
        createDir(TARGET_CSV_PATH);
    }

    /**
     * Inserts its own separator after the given root, so "/a" yields "/a/worldcard_team/". The
     * parameter shadows the static ROOT_PATH field, which stays unchanged.
     */
    public static String targetDir(Context context, String ROOT_PATH) {
        String targetDir = ROOT_PATH + File.separator + getAppDirName(context)+ File.separator;
        return targetDir;
    }

    /**
     * Creates the full tree under the given root without touching the static fields, because the
     * locals shadow them. No separator is added after the root, so it must end with one: "/a/"
     * gives "/a/worldcard_team/thumbnails/".
     */
    public static void createDirs(Context context, String ROOT_PATH) {
        String strROOT_PATH = ROOT_PATH + getAppDirName(context) + File.separator;
        String THUMBNAILS_PATH = strROOT_PATH + "thumbnails" + File.separator;
        String IMAGES_PATH = strROOT_PATH + "images" + File.separator;
        String BITMAPS_PATH = strROOT_PATH + "bitmap" + File.separator;
        String TEMP_PATH = strROOT_PATH + "tmp" + File.separator;
        String BACKUP_PATH = strROOT_PATH + "backup" + File.separator;
        String WCXF_PATH = strROOT_PATH + "wcxf" + File.separator;
        String V_CARD_PATH = strROOT_PATH + "vCard" + File.separator;
        String CSV_PATH = strROOT_PATH + "csv" + File.separator;
        String TEMP_IMAGE_PATH = TEMP_PATH + "public_images" + File.separator;
        createDir(THUMBNAILS_PATH);
        createDir(IMAGES_PATH);
        createDir(BITMAPS_PATH);
        createDir(TEMP_PATH);
        createDir(BACKUP_PATH);
        createDir(WCXF_PATH);
        createDir(V_CARD_PATH);
        createDir(CSV_PATH);
        createDir(TEMP_IMAGE_PATH);
        // Only thumbnails, images, tmp and tmp/public_images get a .nomedia marker, which tells
        // Android's media scanner to skip them; bitmap, backup, wcxf, vCard and csv stay visible.
        createNomediaFile(THUMBNAILS_PATH);
        createNomediaFile(IMAGES_PATH);
        createNomediaFile(TEMP_PATH);
        createNomediaFile(TEMP_IMAGE_PATH);
    }


    /**
     * Rebuilds and creates the static paths from the current SDCARD_PATH, so call it after initDir
     * if the preferred root should be used.
     */
    public static void createDirs(Context context) {
        ROOT_PATH = SDCARD_PATH + getAppDirName(context) + File.separator;
        THUMBNAILS_PATH = ROOT_PATH + "thumbnails" + File.separator;
        IMAGES_PATH = ROOT_PATH + "images" + File.separator;
        BITMAPS_PATH = ROOT_PATH + "bitmap" + File.separator;
        TEMP_PATH = ROOT_PATH + "tmp" + File.separator;
        BACKUP_PATH = ROOT_PATH + "backup" + File.separator;
        WCXF_PATH = ROOT_PATH + "wcxf" + File.separator;
        V_CARD_PATH = ROOT_PATH + "vCard" + File.separator;
        CSV_PATH = ROOT_PATH + "csv" + File.separator;
        TEMP_IMAGE_PATH = TEMP_PATH + "public_images" + File.separator;
        createDir(THUMBNAILS_PATH);
        createDir(IMAGES_PATH);
        createDir(BITMAPS_PATH);
        createDir(TEMP_PATH);
        createDir(BACKUP_PATH);
        createDir(WCXF_PATH);
        createDir(V_CARD_PATH);
        createDir(CSV_PATH);
        createDir(TEMP_IMAGE_PATH);
        createNomediaFile(THUMBNAILS_PATH);
        createNomediaFile(IMAGES_PATH);
        createNomediaFile(TEMP_PATH);
        createNomediaFile(TEMP_IMAGE_PATH);

        PRIVATE_ROOT_PATH = context.getApplicationContext().getApplicationInfo().dataDir + File.separator;
        PRIVATE_DB_PATH = PRIVATE_ROOT_PATH + "databases" + File.separator;
        PRIVATE_LIB_PATH = PRIVATE_ROOT_PATH + "bcr" + File.separator;
    }

    /**
     * The path must end with a separator, as every stored path does, or ".nomedia" is glued onto
     * the last folder name. An existing marker is left alone, and a failed create is only printed.
     */
    public static void createNomediaFile(String path) {
        String nomediaFilePath = path + ".nomedia";
        File nomediaFile = new File(nomediaFilePath);
        if (!nomediaFile.exists()) {
            try {
                nomediaFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void clearTempImageFolder() {
        // Recreates the marker after clearing, in case clearFolder removed it.
        FileUtil.clearFolder(TEMP_IMAGE_PATH);
        createNomediaFile(TEMP_IMAGE_PATH);
    }

    /**
     * Copy the source database file over the target file, replacing any existing one.
     * Return true if the copy operation is done.
     *
     * @param copyToCache Set true to copy the database to the temp folder, false to restore it from there.
     */
    public static boolean backupDatabase(Context context, boolean copyToCache) {
        try {
            boolean result = false;
            // The copy is tried only when the external storage root is writable; otherwise the
            // method returns false without throwing.
            if (Environment.getExternalStorageDirectory().canWrite()) {
                String currentDBPath = context.getFilesDir().getParent() + File.separator + "databases" + File.separator + "worldcard.sqlite";

                // Source and destination swap on copyToCache: true copies
                // databases/worldcard.sqlite from the app data directory into TEMP_PATH, and false
                // copies the TEMP_PATH file back.
                String destinationDBPath = TEMP_PATH + "worldcard.sqlite";
                if (!copyToCache) {
                    currentDBPath = TEMP_PATH + "worldcard.sqlite";
                    destinationDBPath = context.getFilesDir().getParent() + File.separator + "databases" + File.separator + "worldcard.sqlite";
                }

                File currentDB = new File(currentDBPath);
                File destinationDB = new File(destinationDBPath);
                if (!destinationDB.exists())
                    destinationDB.mkdirs();
                if (destinationDB.exists())
                    destinationDB.delete();
                FileChannel src = new FileInputStream(currentDB).getChannel();
                FileChannel dst = new FileOutputStream(destinationDB).getChannel();
                // Copies src.size() bytes into dst starting at position 0. Any exception,
                // including a missing source file, is caught below and turns into false.
                dst.transferFrom(src, 0, src.size());

                src.close();
                dst.close();
                result = true;

                // The scan runs after result is already true and does not change the returned
                // value.
                FileManager.callMediaScanner(context, new String[]{destinationDBPath,});
            }
            return result;
        } catch (Exception e) {

            e.printStackTrace();
            Log.d("FileManager", "Exception: " + e.getMessage());
            return false;
        }
    }

    /**
     * True only when storage is writable and a worldcard.sqlite copy exists in TEMP_PATH; the
     * context is not read.
     */
    public static boolean hasBackupDatabase(Context context) {
        try {
            boolean result = false;
            if (Environment.getExternalStorageDirectory().canWrite()) {
                String currentDBPath = TEMP_PATH+ "worldcard.sqlite";
                File currentDB = new File(currentDBPath);
                if (currentDB.exists())
                    result = true;
            }
            return result;
        } catch (Exception e) {

            e.printStackTrace();
            Log.d("FileManager", "Exception: " + e.getMessage());
            return false;
        }
    }

    public static boolean deleteBackupDatabase(Context context) {
        try {
            boolean result = false;
            // Returns true whenever storage is writable, whether or not a backup existed; the
            // media scanner is still asked to scan the path afterward.
            if (Environment.getExternalStorageDirectory().canWrite()) {
                String dbPath = TEMP_PATH + "worldcard.sqlite";
                File dbFile = new File(dbPath);
                if (dbFile.exists())
                    dbFile.delete();
                FileManager.callMediaScanner(context, new String[]{dbPath,});
                result = true;
            }
            return result;
        } catch (Exception e) {

            e.printStackTrace();
            Log.d("FileManager", "Exception: " + e.getMessage());
            return false;
        }
    }

    /**
     * Starts an asynchronous scan with null MIME types and returns at once; the callback only logs
     * each scanned path and its Uri.
     */
    public static void callMediaScanner(Context context, String[] pathList) {
        MediaScannerConnection.scanFile(context,
                pathList,
                null,
                new MediaScannerConnection.OnScanCompletedListener() {

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i(TAG, "onScanCompleted path = " + path);
                        Log.i(TAG, "onScanCompleted uri = " + uri);
                    }
                });
    }

    /**
     * True if the path already exists, even as a plain file, or if mkdirs created it with any
     * missing parents; false only when creation fails.
     */
    public static boolean createDir(String dirPath) {
        boolean succeed = false;
        File dir = new File(dirPath);
        if (!dir.exists()) {
            if (dir.mkdirs()) {
                succeed = true;
            }

        } else {
            succeed = true;
        }
        return succeed;
    }

    /**
     * Uses 1024-based units with two decimals and Locale.US, so the decimal mark is always '.'.
     * Example: 1023 gives "1023 bytes", and 1536 gives "1.50 KB".
     */
    public static String getFileSizeString(long size) {
        String sizeString = "";
        if (size < 1024) {
            sizeString = size + " bytes";
        } else if (size < 1024 * 1024) {
            sizeString = String.format(Locale.US, "%.2f", ((double)size) / 1024) + " KB";
        } else if (size < 1024 * 1024 * 1024) {
            sizeString = String.format(Locale.US, "%.2f", ((double)size) / (1024 * 1024)) + " MB";
        } else {
            sizeString = String.format(Locale.US, "%.2f", ((double)size) / (1024 * 1024 * 1024)) + " GB";
        }
        return sizeString;
    }

    /**
     * Only MEDIA_MOUNTED counts, so a read-only mount returns false.
     */
    public static boolean hasMountedSDCard() {
        boolean mounted = false;

        String state = Environment.getExternalStorageState();
        mounted = Environment.MEDIA_MOUNTED.equals(state);

        return mounted;
    }
    /**
     * True only when the path passes StringUtil.isValid, exists, and has at least 50 MB free
     * (52,428,800 bytes). A missing path or an IOException returns false.
     */
    public static boolean checkAvailableStorageSize(String path) {
        boolean enough = false;
        int minSize = 50; // 50MB
        if (StringUtil.isValid(path)) {
            File dirPath = new File(path);
            if (dirPath.exists()) {
                try {
                    long availableSize = FileUtil.getAvailableStorageSize(dirPath);
                    if (availableSize >= minSize* 1024 * 1024) {
                        enough = true;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return enough;

    }



}
