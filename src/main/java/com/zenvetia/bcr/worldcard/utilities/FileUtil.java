package com.zenvetia.bcr.worldcard.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;

import com.zenvetia.bcr.JNISDK;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.cardviewer.CommonUtility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The utility class has a collection of static functions for file related to respond some frequently tasks arise on
 * implementation such as check the file exists and can be read(valid), availale storage space, renaming file, copy file, delete file,
 * read bytes data from specific file, write bytes data to specific file, compress files to specific zip file,
 * unzip specific zip file then extracts all files to specific folder and among others tools.
 */
public class FileUtil {
    /** The classname that is used on data log for debugging */
    private static final String TAG = "FileUtil";
    /**
     * Progress state used by zipFiles: the total byte count, and the number of bytes written to
     * the archive so far.
     */
    private static long mSizeBeforeCompressing;
    private static long mSizeOfCompressed;
    
    /**
     * <p>
     * Check if File exists. Including {@code null} and File#exists() checking.
     * </p>
     * 
     * @param file the File to check
     * @return true if the featured File object exists
     */
    public static boolean isFileExists(File file) {
        // A null File counts as missing, so callers need no separate null check.
        boolean ret = true;
        if (file == null || !file.exists()){
            ret = false;
        }
        
        return ret;
    }
    
    /**
     * <p>
     * Check if File exists.
     * </p>
     * 
     * @param strFilePath the String of the File path to check
     * @return true if the featured File object exists
     */
    public static boolean isFileExists(String strFilePath) {
        boolean ret = true;
        // A null or empty path counts as missing without touching the file system.
        if (strFilePath == null || strFilePath.length() <= 0) {
            ret = false;
        } else {
            File file = new File(strFilePath);
            ret = isFileExists(file);
        }
        
        return ret;
    }
    
    /**
     * <p>
     * Check if File can be read. Only its existence is checked.
     * </p>
     * 
     * @param file the File to check
     * @return true if the featured File object exists
     */
    public static boolean isReadableFile(File file) {
        if (!isFileExists(file)){
            return false;
        }
        return true;
    }

    /**
     * Check if File can be read. Only its existence is checked.
     * @param aFileStrPath
     * @return
     */
    public static boolean isReadableFile(String aFileStrPath) {
        File file = new File(aFileStrPath);
        return isReadableFile(file);
    }

    /**
     * <p>
     * Get total available/remaining storage size of specific File
     * </p>
     * 
     * @param aStrDirectoryPath the String of the File path to check
     * @return the value count of its available storage of the featured File object can be used
     */
    public static long getAvailableStorageSpace(String aStrDirectoryPath) {

        // StatFs needs an existing path, so the directory is created first.
        if (!FileUtil.isFileExists(aStrDirectoryPath)) {
            File f = new File(aStrDirectoryPath);
            f.mkdirs();
        }

        try {
            StatFs stat = new StatFs(aStrDirectoryPath);

            // Free bytes are the block size times the free blocks, e.g. 4096 * 250000 =
            // 1024000000. If StatFs fails, the device-wide external figure is used.
            long bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
            return bytesAvailable;
        } catch (Exception e) {
            e.printStackTrace();
            return DeviceMemoryUtil.getAvailableExternalMemorySize();
        }
    }

    /**
     * <p>
     * Rename designated File to target File
     * </p>
     * 
     * @param aSrcFileFullPath the String of the source File
     * @param aDestFileFullPath the String of the target file for renaming
     */
    public static void renameFile(String aSrcFileFullPath, String aDestFileFullPath) {
        File aSrcFile = new File(aSrcFileFullPath);
        File aDestFile = new File(aDestFileFullPath);
        // A missing source is a silent no-op. The result of renameTo is not reported.
        if(aSrcFile.exists()) {
            aSrcFile.renameTo(aDestFile);
        }
    }

    public static void copyFile(Context context, Uri aSrcUri, String aDestPath) throws IOException {
        Log.i("Trace20210901", "copyFile aSrcUri=" + aSrcUri);
        InputStream in = context.getContentResolver().openInputStream(aSrcUri);
        OutputStream out = new FileOutputStream(new File(aDestPath));
        // The content Uri is copied in 1 KB chunks until the end of the stream.
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        out.close();
        in.close();
    }
    /**
     * <p>
     * Copy source File to target File
     * </p>
     * 
     * @param aSrcFile the java.io.File of the source file for copy
     * @param aDestFile the java.io.File of the target file for paste
     */
    public static boolean copyFile(File aSrcFile, File aDestFile) {

        // An existing destination is removed first, so this overload always overwrites.
        if( aDestFile.exists() )
            aDestFile.delete();

        FileOutputStream ops = null;

        try {
            // If the source cannot be read, b is null. The write then throws, and the generic
            // catch turns that into false.
            byte b[] = FileUtil.readBytesFromFile(aSrcFile);
            Log.i("Trace20210901", "copyFile aSrcPath: " + aSrcFile);
            ops = new FileOutputStream(aDestFile);
            ops.write(b);

            return true;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.i("Trace20210901", "FileNotFoundException: " + e.getMessage());
            Log.d(TAG, "FileNotFoundException: " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.i("Trace20210901", "IOException: " + e.getMessage());
            Log.d(TAG, "IOException: " + e.getMessage());
        } catch (Exception e){
            e.printStackTrace();
            Log.i("Trace20210901", "Exception: " + e.getMessage());
        } finally {
            if( ops != null ){
                try {
                    ops.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    Log.d(TAG, "IOException: " + ioe.getMessage());
                }
            }
        }

        return false;
    }

    /**
     * <p>
     * Copy source File to target File
     * </p>
     * 
     * @param aSrcFilePath the String of the source file full path for copy
     * @param aDestFilePath the String of the target file full path for paste
     */
    public static boolean copyFile(String aSrcFilePath, String aDestFilePath) {
        boolean isCopyOK = false;
        if (aSrcFilePath == null || aDestFilePath == null) {
            return isCopyOK;
        }

        File aSrcFile = new File(aSrcFilePath);
        File aDestFile = new File(aDestFilePath);

        // This overload never overwrites: it returns false when the destination already exists.
        if(isFileExists(aSrcFile) && !isFileExists(aDestFilePath)) {
            isCopyOK = copyFile(aSrcFile, aDestFile);
        }
        return isCopyOK;
    }

    public static boolean copyFileForResize(String aSrcFileFullPath){
        Log.i("CardApp", "copyFileForResize(1)");
        // The temp file is deleted first because the copy branch below opens its destination in
        // append mode. A leftover temp file would otherwise be prefixed to the new content.
        String tmpFilePath = FileManager.TEMP_PATH + "tempResizeFile.jpg";
        deleteFile(tmpFilePath);
        boolean isCopyOK = copyFileForResize(aSrcFileFullPath, tmpFilePath);
        if(isCopyOK){
            // The source is removed first so that the rename replaces it. The last delete removes
            // the temp file if the rename did not happen.
            deleteFile(aSrcFileFullPath);
            renameFile(tmpFilePath, aSrcFileFullPath);
            deleteFile(tmpFilePath);   
        }
        return isCopyOK;
    }

    /**
     * <p>
     * Copy source File to target File
     * </p>
     * 
     * @param aSrcFilePath the String of the source file full path for copy
     * @param aDestFilePath the String of the target file full path for paste
     */
    public static boolean copyFileForResize(String aSrcFilePath, String aDestFilePath){
        Log.i("CardApp", "copyFileForResize(2)");
        // 720 is the default limit for the longer side.
        return copyFileForResize(aSrcFilePath, aDestFilePath, 720);
    }

    /**
     * A JPEG must start with FF D8 (start of image) and end with FF D9 (end of image). Files
     * shorter than 4 bytes cannot hold both markers. The whole file is read into memory for this
     * check.
     */
    public static boolean isJpgFile(String aSrcFilePath){
        byte[] ImageData = FileUtil.readBytesFromFile(aSrcFilePath);
        int nDataLen = ImageData.length;
        if(nDataLen < 4){
            return false;
        }
        else if( ImageData[0] == (byte)0xFF && ImageData[1] == (byte)0xD8 &&
                ImageData[nDataLen-2] == (byte)0xFF && ImageData[nDataLen-1] == (byte)0xD9 ){
            return true;
        }
        else{
            return false;
        }
    }


    /**
     * <p>
     * Copy source File to target File
     * </p>
     * 
     * @param aSrcFilePath the String of the source file full path for copy
     * @param aDestFilePath the String of the target file full path for paste
     * @param MAX_LIMITED_LENGTH of image length
     */
    public static boolean copyFileForResize(String aSrcFilePath, String aDestFilePath, int MAX_LIMITED_LENGTH ){
        Log.i("CardApp", "copyFileForResize(3)");
        boolean isCopyOK = false;
        
        if (!isFileExists(aSrcFilePath)) {
            return isCopyOK;
        } else {
            BitmapFactory.Options options;
            options = BitmapUtil.getSizeOptions(aSrcFilePath);

            // calculate the scale
            float resizeRatio = Math.min((float)MAX_LIMITED_LENGTH/options.outWidth, (float)MAX_LIMITED_LENGTH/options.outHeight);

            int sampleSize = 1;

            boolean isJpg = isJpgFile(aSrcFilePath);
            if( isJpg ) {
                // A JPEG over the limit goes to the native resizer. Its sample size is computed
                // against twice the limit, not the limit itself.
                if (resizeRatio < 1.0f) {
                    sampleSize = BitmapUtil.computeSampleSizeOneSide(options.outWidth, options.outHeight,
                            MAX_LIMITED_LENGTH*2, MAX_LIMITED_LENGTH*2);
                    Log.i("CardApp", "JNISDK JpegFileResize: [" + MAX_LIMITED_LENGTH + "][" + resizeRatio + "][" + sampleSize + "]" +
                            "[" + JNISDK.JpegFileResize(aSrcFilePath.getBytes(), sampleSize, MAX_LIMITED_LENGTH, aDestFilePath.getBytes()) + "]");
                    isCopyOK = isFileExists(aDestFilePath);

                } else {
                    boolean passFlag = false;
                    Log.i("CardApp", "Copy file: [" + MAX_LIMITED_LENGTH + "][" + resizeRatio + "]");
                    FileInputStream inputStream = null;
                    FileOutputStream outputStream = null;
                    try {
                        inputStream = new FileInputStream(aSrcFilePath);
                        // Append mode: the destination must not already hold data, or the result
                        // is the old bytes followed by the copy.
                        outputStream = new FileOutputStream(aDestFilePath, true);

                        passFlag = CommonUtility.copyFile(inputStream, outputStream);
                        if (!passFlag) {
                            outputStream.close();
                            inputStream.close();
                            return false;
                        }
                        outputStream.close();
                        inputStream.close();
                        isCopyOK = true;
                    } catch (FileNotFoundException e) {
                        try {
                            if (inputStream != null)
                                inputStream.close();
                            if (outputStream != null)
                                outputStream.close();
                            return false;
                        } catch (IOException e1) {
                            e1.printStackTrace();
                            e.printStackTrace();
                        }
                        // Only reached when closing the already opened source stream failed
                        isCopyOK = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Log.i("CardApp", "Is not a JPG file, loadBitmapAndResizing: [" + MAX_LIMITED_LENGTH + "][" + resizeRatio + "]");
                try {
                    // A non-JPEG source is always re-encoded as JPEG at quality 80. The requested
                    // size follows resizeRatio, so a 360x240 image asks for 720x480.
                    Bitmap bm = BitmapUtil.loadBitmapAndResizing(aSrcFilePath, options.outWidth * resizeRatio, options.outHeight * resizeRatio);
                    if (bm == null) {
                        return isCopyOK;
                    }

                    BitmapUtil.saveBitmapToJPG(bm, aDestFilePath, 80);
                    // The pixel memory is released once the JPEG has been written.
                    bm.recycle();
                    isCopyOK = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        return isCopyOK;
    }

    /**
     * <p>
     * Delete File
     * </p>
     * 
     * @param file the File to delete
     */
    public static boolean deleteFile(File file) {
        if(isFileExists(file)) {
            // Directories are emptied depth-first because File.delete fails on a non-empty
            // directory. A missing path returns false.
            if (file.isDirectory()) {
                if (file.listFiles() != null) {
                    File[] files = file.listFiles();
                    for (File f : files) {
                        deleteFile(f);
                    }
                }
            }
            return file.delete();
        }
        return false;
    }

    /**
     * <p>
     * Delete File
     * </p>
     * 
     * @param aFileStrPath the String of the file to delete
     */
    public static boolean deleteFile(String aFileStrPath) {
        return deleteFile(new File(aFileStrPath));
    }

    /**
     * <p>
     * Delete all files within File
     * </p>
     * 
     * @param file the folder need to be cleared
     */
    public static void clearFolder(File file) {
        
        // Only the contents are removed and the folder itself stays. A missing path or a plain
        // file is a no-op.
        if(isFileExists(file)){
            if (file.isDirectory()) {
                if (file.listFiles() != null) {
                    File[] files = file.listFiles();
                    for (File f : files) {
                        deleteFile(f);
                    }
                }
            }
        }
    }

    /**
     * <p>
     * Delete all files within File
     * </p>
     * 
     * @param aFolderStrPath the String of the folder need to be cleared
     */
    public static void clearFolder(String aFolderStrPath) {
        clearFolder(new File(aFolderStrPath));
    }

    /**
     * <p>
     * Read File and get all bytes in it
     * </p>
     * 
     * @param aFile the file need to be read
     * @return the byte[] of the content in featured File object, or null on failure
     */
    public static byte[] readBytesFromFile(File aFile) {

        // Only existence is checked. A missing file returns null, not an empty array.
        if(!isReadableFile(aFile)){
            return null;
        }

        try{
            Log.i("Trace20210901", "readBytesFromFile=" + aFile.length());

            int fileSize = (int) aFile.length();
            byte[] fileBuffer = new byte[fileSize];
            InputStream inputStream = new FileInputStream(aFile);
            int numReadTotal = 0;
            // A single read may return fewer bytes than asked for, so reading loops until the
            // buffer is full. If the file shrinks meanwhile, read returns -1, the count falls
            // short, and null is returned.
            while (numReadTotal < fileSize) {
                int numRead = inputStream.read(fileBuffer, numReadTotal, fileSize - numReadTotal);
                if (numRead < 0) {
                    break;
                }
                numReadTotal += numRead;
            }
            inputStream.close();

            if (numReadTotal != fileSize) {
                throw new IOException("Could not completely read file " + aFile.getName());
            }

            return fileBuffer;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d("FileUtils", "FileNotFoundException: " + e.getMessage());
            Log.i("Trace20210901", "readBytesFromFile FileNotFoundException: " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("FileUtils", "IOException: " + e.getMessage());
            Log.i("Trace20210901", "readBytesFromFile IOException: " + e.getMessage());
        } catch (Exception e){
            Log.i("Trace20210901", "readBytesFromFile Exception: " + e.getMessage());
        }


        return null;
    }

    /**
     * <p>
     * Read File and get all bytes in it
     * </p>
     * 
     * @param aFileStrPath the String of file need to be read
     * @return the byte[] of the content in featured File object, or null on failure
     */
    public static byte[] readBytesFromFile(String aFileStrPath){
        return readBytesFromFile(new File(aFileStrPath));
    }

    /**
     * <p>
     * Write / Create File with All bytes given
     * </p>
     * 
     * @throws FileNotFoundException the FileNotFoundException may occur
     * @throws IOException the IOException may occur
     * @param aFilePath the file need to be written
     * @param bytes the byte[] need to be written
     * @return write success
     */
    public static boolean writeBytesToFile(File aFilePath, byte[] bytes) throws IOException {

        FileOutputStream fileOutputStream = null;
        BufferedOutputStream out = null;
        try {
            // The file is truncated, not appended to. Closing the buffered stream also closes the
            // file stream. A failed write propagates as IOException, so true is only returned
            // after a write that did not throw.
            fileOutputStream = new FileOutputStream(aFilePath);
            out = new BufferedOutputStream(fileOutputStream);
            out.write(bytes);
        }
        finally {
            // close BufferedOutputStream
            try {
                if (out != null) {
                    out.flush();
                    out.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                Log.d("FileUtils", "Exception: " + e.getMessage());
            }
        }

        return true;
    }

    /**
     * <p>
     * Write / Create File with All bytes given
     * </p>
     * 
     * @throws FileNotFoundException the FileNotFoundException may occur
     * @throws IOException the IOException may occur
     * @param aFileStrPath the String of file need to be written
     * @param bytes the byte[] need to be written
     * @return write success
     */
    public static boolean writeBytesToFile(String aFileStrPath, byte[] bytes) throws IOException {
        return writeBytesToFile(new File(aFileStrPath), bytes);
    }

    /**
     * <p>
     * Unzip the specific File to given destination folder
     * </p>
     * 
     * @param aZipFile the File of the zip File need to be uncompressed
     * @param aDestFolderPath the destination folder path string
     */
    public static boolean unzipFile(String aZipFile, String aDestFolderPath) {
        return unzipFile(new File(aZipFile), aDestFolderPath);
    }

    /**
     * <p>
     * Unzip the specific File to given destination folder
     * </p>
     * 
     * @param aZipFile the File of the zip File need to be uncompressed
     * @param aDestFolderPath the destination folder path string
     */
    public static boolean unzipFile(File aZipFile, String aDestFolderPath){
        
        File aDestFolder = new File(aDestFolderPath);
        boolean doesCreate = aDestFolder.mkdirs();
        // Return true if the directory was created, false if the directory already existed
        Log.d(TAG, "Return true if the directory was created, false if the directory already existed: " + doesCreate);
        if(isFileExists(aZipFile)&& isFileExists(aDestFolderPath)) {
            try {
                // Open the ZIP file 
                ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(aZipFile)));
                // Enumerate each entry
                byte bitBuffer[] = new byte[8192]; 
                // The trailing separator keeps a sibling such as "/data/out2" from passing the
                // prefix test for "/data/out". Any entry name that resolves outside the
                // destination, for example "../x.jpg", aborts the whole extraction.
                String aDestCanonicalPath = aDestFolder.getCanonicalPath() + File.separator;

                ZipEntry aEachEntry;
                while ((aEachEntry = in.getNextEntry())!= null) {

                    File aDecompressedFile = new File(aDestFolderPath, aEachEntry.getName());
                    // Reject entries that would land outside the destination folder
                    if (!aDecompressedFile.getCanonicalPath().startsWith(aDestCanonicalPath)) {
                        throw new IOException("Entry is outside of the target directory: " + aEachEntry.getName());
                    }
                    // A file entry needs its parent folder and a directory entry needs itself.
                    // Archives may list files before, or without, their folder entries.
                    File aTargetDir = aEachEntry.isDirectory() ? aDecompressedFile : aDecompressedFile.getParentFile();

                    if (!aTargetDir.isDirectory() && !aTargetDir.mkdirs()) {
                        throw new FileNotFoundException("Failed to ensure directory: " + aTargetDir.getAbsolutePath());
                    }
                    if (aEachEntry.isDirectory()) {          
                        continue;   // Continue if is directory 
                    }
                    FileOutputStream fos = new FileOutputStream(aDecompressedFile);                
                    try {
                        // On a ZipInputStream, read returns -1 at the end of the current entry,
                        // not of the archive, so each output file gets exactly one entry's bytes.
                        for (int c = in.read(bitBuffer); c != -1; c = in.read(bitBuffer)) {
                            fos.write(bitBuffer, 0, c);
                        }
                    } finally {
                        fos.close();
                    }  
                }                
                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.d(TAG, "FileNotFoundException: " + e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
                Log.d(TAG, "IOException: " + e.getMessage());
            } catch (Exception e){
                e.printStackTrace();
                Log.d(TAG, "Exception: " + e.getMessage());
            }
        }
        return false;
    }

	public static long getFolderSize(File dir) {
		long size = 0;
		if (dir.isFile()) {
			return dir.length();
		}
		// Only plain files add to the total. Folders add the sum of their contents.
		for (File file : dir.listFiles()) {
			if (file.isFile()) {
				size += file.length();
			} else
				size += getFolderSize(file);
		}
		return size;
	}

    /**
     * <p>
     * Compress the specific File(s) List to given destination zip File
     * </p>
     * 
     * @param aSrcFiles the List of the File(s) need to be compressed
     * @param aDestZipDirPath the destination folder path string
     * @param aDestZipFileName the destination zip file name string
     * @return compress(zip) action success
     */
    public static boolean zipFiles(ArrayList<String> aSrcFiles, String aDestZipDirPath, String aDestZipFileName, Handler aHandlerForProgressBar) { 
        
        File aDestFolder = new File(aDestZipDirPath);
        boolean doesCreate = aDestFolder.mkdirs();
        // Return true if the directory was created, false if the directory already existed
        Log.d(TAG, "Return true if the directory was created, false if the directory already existed: " + doesCreate);

        // The progress counters are class-wide and shared by every call. They are reset here, and
        // they are only kept when a handler is given.
        if (aHandlerForProgressBar != null) {
            //Update Total number before compressing files ...
            mSizeBeforeCompressing = 0;
            mSizeOfCompressed = 0;

            // Any missing path aborts before the zip file is created.
            for (String aEachFile : aSrcFiles) {
                if (isFileExists(aEachFile)) {
                    long eachFileSize = getFolderSize(new File(aEachFile));
                    mSizeBeforeCompressing += eachFileSize;
                } else {
                    mSizeBeforeCompressing = 0;
                    return false;
                }
            }

            // update handler
            Message msg = new Message();
            // The first message, with arg1 = 0, marks the start at 0 percent.
            msg.arg1 = 0;
            aHandlerForProgressBar.sendMessage(msg);
        }

        // put files into dest zip path and name
        try {
            ZipOutputStream aZipedFos = new ZipOutputStream(new FileOutputStream(aDestZipDirPath + File.separator + aDestZipFileName));
            boolean bReturn = zipFiles(aSrcFiles, aZipedFos, "", aHandlerForProgressBar);
            aZipedFos.close();
            return bReturn;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d(TAG, "FileNotFoundException: " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "IOException: " + e.getMessage());
        } catch (Exception e){
            e.printStackTrace();
            Log.d(TAG, "Exception: " + e.getMessage());
        }
        return false; 
    }

    private static boolean zipFiles(ArrayList<String> srcFiles, ZipOutputStream aZipedFos, String aBaseDirString, Handler aHandlerForProgressBar) { 

        // Every path is checked before any entry is written. One missing path returns false, and
        // no entry for that list is written.
        ArrayList<File> srcFileFiles = new ArrayList<File>();
        for(String aStrForFile : srcFiles){
            Log.d(TAG, "srcPath = " +aStrForFile);
            if(FileUtil.isFileExists(aStrForFile)){
                Log.d(TAG, "isFileExists = true");
                srcFileFiles.add(new File(aStrForFile));
            } else {
                Log.d(TAG, "isFileExists = false");
                return false;
            }
        }

        try {
            byte[] buf = new byte[1024];

            for (File aSrcFile : srcFileFiles) { 
                if (aSrcFile.isFile()) {
                    // Entry names are the base prefix plus the file name, so nested content keeps
                    // its path. A folder "cards" holding "a.jpg" is stored as "cards/a.jpg".
                    aZipedFos.putNextEntry(new ZipEntry(aBaseDirString + aSrcFile.getName()));

                    FileInputStream fis = new FileInputStream(aSrcFile);
                    int len; 
                    while ((len = fis.read(buf)) > 0) { 
                        aZipedFos.write(buf, 0, len);
                        if (aHandlerForProgressBar != null) {
                            mSizeOfCompressed += len;

                            // update handler
                            Message msg = new Message();
                            // Percent done is taken over the total measured beforehand, e.g.
                            // 300000 of 1200000 bytes gives 25. When that total is 0, no read ever
                            // returns more than 0 bytes, so this division never runs.
                            msg.arg1 = (int)((mSizeOfCompressed*100)/mSizeBeforeCompressing);

                            aHandlerForProgressBar.sendMessage(msg);
                        }
                    }

                    fis.close(); 
                    aZipedFos.closeEntry();

                } else { //Folder file
                    String[] aSubFilesList = aSrcFile.list();
                    // A null from list() means the folder could not be read.
                    if (aSubFilesList.length > 0) {
                        ArrayList<String> aSubFilesArray = new ArrayList<String>();
                        for (String aStrForFile : aSubFilesList) {
                            aSubFilesArray.add(aSrcFile + File.separator + aStrForFile);
                        }
                        // The recursion extends the prefix with this folder's name. One failing
                        // child makes the whole archive report false.
                        if (!zipFiles(aSubFilesArray, aZipedFos, aBaseDirString + aSrcFile.getName() + File.separator, aHandlerForProgressBar)) {
                            return false;
                        }
                    } else {
                        // An empty folder is stored as an entry whose name ends in a separator, so
                        // it still exists after extraction. ZipEntry.isDirectory relies on that
                        // trailing separator.
                        aZipedFos.putNextEntry(new ZipEntry(aBaseDirString + aSrcFile.getName() + File.separator));
                        aZipedFos.closeEntry();
                    }
                }
            }    
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "IOException: " + e.getMessage());
        } catch (Exception e){
            e.printStackTrace();
            Log.d(TAG, "Exception: " + e.getMessage());
        } 
        return false;
    }

    /**
     * <p>
     * Get the File size
     * </p>
     * 
     * @param aFile the File for size calculating
     * @return the value / count of the File size
     */
    public static long getFileSize(File aFile) {
        
        if(isReadableFile(aFile)) {
            return aFile.length();
        }
        return 0; 
    }
    
    /**
     * <p>
     * Get the File size
     * </p>
     * 
     * @param aFileStr the File String path for size calculating
     * @return the value / count of the File size
     */
    public static long getFileSize(String aFileStr) {
        File aFileAtFileStr = new File(aFileStr);
        
        if(isReadableFile(aFileAtFileStr)) {
            return aFileAtFileStr.length();
        }
        
        return 0;
    }  
    
    /**
     * <p>
     * Get all files from array of paths order by last modified time or folder itself.
     * </p>
     * 
     * @param aStrFolderPaths the array of String path of the folders
     * @param aExtensions the array of String file name extensions for list filter
     * @return the array of the listed files
     */
    public static File[] listFilesByLastModifiedTime(String[] aStrFolderPaths, String[] aExtensions) {
        
        ArrayList<File> aFolders = new ArrayList<File>();
        if(aStrFolderPaths != null) {
            for (String aStrFolderPath : aStrFolderPaths) {
                // Only existence is checked. A path to a plain file is listed as if it were a
                // folder and yields nothing.
                if (isReadableFile(aStrFolderPath)) {
                    aFolders.add(new File(aStrFolderPath));
                }
            }
        }
        File[] aFoldersArray = null;
        if(aFolders.size() > 0) {
            aFoldersArray = aFolders.toArray(new File[aFolders.size()]);
        } else { // Find the location of SD card from system file
            // When no given path exists, the primary external storage is used, if it is mounted
            // and writable.
            aFoldersArray = findSDCards();

        }

        // As a last resort the parent of the external storage directory is listed.
        if( aFoldersArray.length == 0 ){ 
            return listFilesByLastModifiedTime( new File(Environment.getExternalStorageDirectory().getParent()), aExtensions);
        }
        else{
            return listFilesByLastModifiedTime(aFoldersArray , aExtensions); 
        }
        
    }

    public static File[] findSDCards(){

        Vector<File> possibleFolder = new Vector<File>();
        String aExternalStorageDir;
        String aExternalStorageState = Environment.getExternalStorageState(); 
        if(Environment.MEDIA_MOUNTED.equals(aExternalStorageState)) { // Check if media is mounted or not
            aExternalStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            File aExternalSDCardFolder = new File(aExternalStorageDir);
            // Only a folder that exists and can be written to counts.
            if(aExternalSDCardFolder.exists() && aExternalSDCardFolder.canWrite()) {
                possibleFolder.add(aExternalSDCardFolder);
            }

        }
        return possibleFolder.toArray(new File[possibleFolder.size()]);
    }

    /**
     * <p>
     * Find SD card storage other than the primary external storage
     * </p>
     *
     * @return List
     */
    public static ArrayList<String> findExternalSDCards() {
        ArrayList<String> externalPaths = new ArrayList<String>();
        // Each vold.fstab line reads "dev_mount <label> <mount point> ...". temp[2] is the mount
        // point only when fields are separated by single whitespace characters, because split on
        // "\\s" does not merge runs.
        File file = new File("/system/etc/vold.fstab");
        FileReader fr = null;
        BufferedReader br = null;
        try {
            fr = new FileReader(file);
            try {
                br = new BufferedReader(fr);
                String s = br.readLine();
                while (s != null) {
                    // Shorter lines cannot hold a full dev_mount entry and are skipped.
                    if (s.length() > 16) {
                        String lower = s.toLowerCase();
                        if (lower.contains("sdcard") && lower.startsWith("dev_mount")) {
                            String[] temp = s.split("\\s");

                            String mountPath = temp[2];
                            // The primary external storage is left out, so only additional cards
                            // are listed.
                            if (!Environment.getExternalStorageDirectory().getAbsolutePath().equals(mountPath)) {
                                externalPaths.add(mountPath);
                            }
                        }
                    }
                    s = br.readLine();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    fr.close();
                    if (br != null) {
                        br.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        } catch (FileNotFoundException e) {
            // A device without vold.fstab yields an empty list.
            e.printStackTrace();
        }


        return externalPaths;
    }
    
    /**
     * <p>
     * Get all files from array of paths order by last modified time or folder itself.
     * </p>
     * 
     * @param aFolderForListing the folder to list
     * @param aExtensions the array of String file name extensions for list filter
     * @return the array of the listed files
     */
    private static File[] listFilesByLastModifiedTime(File aFolderForListing, String[] aExtensions) {
        return listFilesByLastModifiedTime(new File[]{aFolderForListing}, aExtensions);
    }
    
    /**
     * <p>
     * Get all files from array of paths order by last modified time or folder itself.
     * </p>
     * 
     * @param aFolders the folders to list
     * @param aExtensions the array of String file name extensions for list filter
     * @return the listed files array
     */
    private static File[] listFilesByLastModifiedTime(File[] aFolders, String[] aExtensions) {
        
        // With an empty extension array there are no filters, and nothing is listed.
        FilenameFilter[] aFilterArray = new FilenameFilter[aExtensions.length];
        
        int nFilterCount = 0;
        for(final String aExtension : aExtensions){
            aFilterArray[nFilterCount] = new FilenameFilter() {  
                public boolean accept(File dir, String name) {  
                    // "jpg" and ".jpg" both become the suffix ".jpg". The match is case-sensitive,
                    // so "A.JPG" is not accepted.
                    return name.endsWith("."+aExtension.replace(".", ""));  
                }  
            };  
            nFilterCount++;
        }
        
        Vector<File> aFoundFiles = new Vector<File>();
        for(File aFolder: aFolders) {
            // -1 lists every level below each folder.
            File[] aList =  listFilesToArray(aFolder, aFilterArray, -1);
            if(aList.length > 0) {
                Collections.addAll(aFoundFiles, aList);
            }
        }
        
        File[] aFilesArray = aFoundFiles.toArray(new File[aFoundFiles.size()]);
        // Newest first, as defined by FileComparatorByLMT.
        Arrays.sort(aFilesArray, FileComparatorByLMT);
        
        return aFilesArray;
    }
    
    /**
    * List all File[] satisfying specific conditions recursively.
    * @param aFolder the folder to be listed in all files
    * @param aFilters array of FilenameFilter to determine a file that is accepted
    * @param aDepth the maximum recursive depth. -1 for inifinite depth.
    * @return the array of the listed files
    */
    private static File[] listFilesToArray(File aFolder, FilenameFilter[] aFilters, int aDepth) {
        return listFiles(aFolder, aFilters, aDepth).toArray(new File[0]);
    }
    
    /**
    * List all files satisfying specific conditions recursively.
    * @param aFolder the folder to be listed in all files
    * @param aFilters array of FilenameFilter to determine a file that is accepted
    * @param aDepth the maximum recursive depth. -1 for inifinite depth.
    * @return the vector of the listed files
    */
    private static Collection<File> listFiles(File aFolder, FilenameFilter[] aFilters, int aDepth) {
        Vector<File> files = new Vector<File>();
        File[] aFolderFiles = aFolder.listFiles();
        if (aFolderFiles == null) {
            return files;
        }
        for (File file : aFolderFiles) {
            for (FilenameFilter filter : aFilters) {
                // A name accepted by several filters is added once per filter. Directories whose
                // names match are listed as well.
                if (filter.accept(aFolder, file.getName())) {
                    files.add(file);
                }
            }
            // Depth -1 recurses everywhere, and a plain file simply yields nothing because its
            // listFiles is null. A depth of 0 or more only descends into directories, one level
            // less each time. Depth 1 lists the folder and its direct subfolders.
            if (aDepth > -1) {
                if ((aDepth <= 0) || (!file.isDirectory())) {
                    continue;
                }
            }
            files.addAll(listFiles(file, aFilters, aDepth - 1));
        }
        return files;
    }
    
    /**
    * Descending sort for File by last modified time.
    */
    private static Comparator<? super File> FileComparatorByLMT  =
        new Comparator<File>(){
            // sort aFile1, aFile2 by date.
            // if aFile1 is newer, return negative.
            // if aFile2 is newer, return positive.
            public int compare(File aFile1, File aFile2) {
                long aFileLMT1 = aFile1.lastModified();
                long aFileLMT2 = aFile2.lastModified();
                
                // if aFileLMT1 > aFileLMT2, return -1
                // if aFileLMT1 < aFileLMT2, return 1
                // if aFileLMT1 = aFileLMT2, return 0
                return (aFileLMT1 > aFileLMT2) ? -1
                        : (aFileLMT1 == aFileLMT2) ? 0 : 1;
            }    
        };
        
        private static Comparator<? super File> FileComparatorByName  =
        new Comparator<File>(){
           //sort aFile1, aFile2 by name.
           
            public int compare(File aFile1, File aFile2) {
                // Plain String order, so it is case-sensitive: "B.jpg" sorts before "a.jpg".
                return String.valueOf(aFile1.getName()).compareTo(aFile2.getName());
            }
           
           
            
        };
        
        /**
         * <p>
         * Get Available storage of specific File
         * </p>
         * 
         * @param aFile the File for storage obtaining
         * @return the value count of its available storage
         * @throws IOException throw exception due to implicit StatFs construction
         */
        public static long getAvailableStorageSize(File aFile) throws IOException{
            StatFs stat = new StatFs(aFile.getAbsolutePath());
            
            // Same block-size times free-block product as getAvailableStorageSpace, but with no
            // directory creation and no fallback.
            long bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
            return bytesAvailable;
        }

        public static boolean copyFileToInternalStorage(String src, String des) {
            try {
                FileInputStream in = new FileInputStream(new File(src));
                FileOutputStream out = new FileOutputStream(new File(des));
                byte[] buf = new byte[1024];
                int len;
                // The copy ends only at end of stream (-1). Any exception, including a missing
                // source, returns false.
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
            } catch (Exception e) {
                Log.e("Exception", e.getMessage());
                return false;
            }
            return true;
        }

       public static ArrayList<String> listFiles(String path) {

            ArrayList<String> list = new ArrayList<String>();

            File directory = new File(path);

            File[] files = directory.listFiles();
            // Plain files only, one level deep. A missing or unreadable path gives an empty list.
            if (files != null && files.length > 0) {
                for (int i = 0; i < files.length; i++) {
                    if (!files[i].isDirectory()) {
                        list.add(files[i].getAbsolutePath());
                    }
                }
            }

            return list;
        }


    // Checks that the available memory exceeds the size of the card data folder.
    public static boolean checkDirectorySize(Context aContext) {
        String aCardDataDirPath = AppPreferenceManager.getCardDataPathValue(aContext);

        // The card data folder is the configured data path plus the app directory name.
        String aCardDataPath = aCardDataDirPath + File.separator + FileManager.getAppDirName(aContext);

        File aFile = new File(aCardDataPath);
        long aFolderSize = DeviceMemoryUtil.getFolderSize(aFile);

        long aMemoryAvailableSize = DeviceMemoryUtil.getAvailableExternalMemorySize();

        // Strictly greater: equal sizes count as not enough room.
        if (aMemoryAvailableSize > aFolderSize)
            return true;
        else
            return false;

    }
}
