/*
 * Keeps four append-only text logs under the app's private files folder. All public writers funnel
 * into one synchronized write, which stamps each message with the current time and appends it to
 * its file. Two sync writers share one file. getLogFolder is also what LogCollector scans, so any
 * file added here is included in the reports.
 */
package com.zenvetia.bcr.worldcard.utilities;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Appends time-stamped lines to the app's log files (in the "log" folder of the app's private
 * files): the general log, the sync log, the sort log and the crash log. Callers end each message
 * with "\n" themselves. Failures are only written to logcat.
 */
public class LogUtil {
    private static final String TAG = "LogUtil";
    private static final String LOG_FOLDER = "log";
    private static final String APP_LOG = "app_log.txt";
    private static final String SYNC_LOG = "sync_log.txt";
    private static final String SORT_LOG = "sort_log.txt";
    private static final String UNCAUGHT_LOG = "uncaught_exception_log.txt";

    public static void writeToLogFile(Context context, String msg) {
        write(context, APP_LOG, msg);
    }

    public static void writeToLogFileBySync(Context context, String msg) {
        write(context, SYNC_LOG, msg);
    }

    /**
     * Writes to the same file as writeToLogFileBySync.
     */
    public static void writeToLogFileForSync(Context context, String msg) {
        write(context, SYNC_LOG, msg);
    }

    public static void writeToLogFileBySort(Context context, String msg) {
        write(context, SORT_LOG, msg);
    }

    public static void writeToUncaughtExceptionLogFile(Context context, String msg) {
        write(context, UNCAUGHT_LOG, msg);
    }

    /**
     * The text of a feedback mail: orgInfo, then the app version, the device and the Android
     * version, one per line.
     */
    public static String getFeedbackInfo(Context context, String orgInfo) {
        StringBuilder sb = new StringBuilder();
        if (orgInfo != null)
            sb.append(orgInfo).append("\n\n");
        // For example: "APP Version:<version>\nDevice:<maker> <model>\nAndroid Version:<release>
        // (API 30)\n", preceded by orgInfo and a blank line when it is given.
        sb.append("APP Version:").append(DateTimeUtil.getBuildVersion(context)).append("\n");
        sb.append("Device:").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("\n");
        sb.append("Android Version:").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        return sb.toString();
    }

    public static File getLogFolder(Context context) {
        return new File(context.getFilesDir(), LOG_FOLDER);
    }

    /**
     * synchronized keeps lines from different threads in this process from interleaving, since
     * every writer goes through here.
     */
    private static synchronized void write(Context context, String fileName, String msg) {
        if (context == null || msg == null)
            return;
        File folder = getLogFolder(context);
        // If the folder can't be created the message is dropped without any report.
        if (!folder.exists() && !folder.mkdirs())
            return;
        // No newline is added: "2024-01-02 03:04:05    msg" follows the previous text directly
        // unless msg ends with one.
        String line = DateTimeUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss") + "    " + msg;
        // The true flag opens in append mode, so the files only grow.
        try (FileOutputStream out = new FileOutputStream(new File(folder, fileName), true)) {
            out.write(line.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.d(TAG, "write " + fileName + ": " + e.getMessage());
        }
    }
}
