/*
 * Builds a problem-report mail from the files that LogUtil writes. collect must run first, because
 * it fills the list that sendLogFile reads. sendLogFile joins a preface and each log, under a
 * header with its name, into one file. It then shares that file and an optional screenshot through
 * FileProvider in a multi-attachment send intent shown in a chooser.
 */
package com.zenvetia.bcr.worldcard.utilities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.zenvetia.bcr.worldcard.team.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Gathers the app's log files (LogUtil) for a problem report and sends them by mail with a
 * screenshot.
 */
public class LogCollector {
    private static final String TAG = "LogCollector";
    private final Context mContext;
    /**
     * Filled by collect, read by sendLogFile; empty until collect has run.
     */
    private final ArrayList<File> mLogFiles = new ArrayList<>();

    public LogCollector(Context context) {
        mContext = context;
    }

    /**
     * Lists the log files there are; false when there is none.
     */
    public boolean collect() {
        mLogFiles.clear();
        File[] files = LogUtil.getLogFolder(mContext).listFiles();
        if (files != null) {
            for (File f : files) {
                // Empty files and subfolders are left out, so a folder holding only empty logs
                // makes collect return false.
                if (f.isFile() && f.length() > 0)
                    mLogFiles.add(f);
            }
        }
        return !mLogFiles.isEmpty();
    }

    /**
     * Writes preface and the collected logs into logFilePath, then opens a mail to receiver with
     * content as text and the log file and screenshot (when it exists) attached. False when
     * nothing was collected or the mail could not be started.
     */
    public boolean sendLogFile(String receiver, String subject, String content, String preface,
                               String logFilePath, String screenshotPath) {
        if (mLogFiles.isEmpty())
            return false;
        File logFile = new File(logFilePath);
        // Truncates any earlier file at logFilePath; each log is copied byte for byte after a
        // "==== name ====" line.
        try (FileOutputStream out = new FileOutputStream(logFile)) {
            out.write((preface + "\n").getBytes(StandardCharsets.UTF_8));
            byte[] buf = new byte[8192];
            for (File f : mLogFiles) {
                out.write(("\n==== " + f.getName() + " ====\n").getBytes(StandardCharsets.UTF_8));
                try (FileInputStream in = new FileInputStream(f)) {
                    int n;
                    while ((n = in.read(buf)) > 0)
                        out.write(buf, 0, n);
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "sendLogFile: " + e.getMessage());
            return false;
        }
        try {
            String authority = mContext.getString(R.string.bcr_file_authorities);
            ArrayList<Uri> uris = new ArrayList<>();
            // getUriForFile throws when the file lies outside the paths configured for the
            // authority, and the catch below turns that into false.
            uris.add(FileProvider.getUriForFile(mContext, authority, logFile));
            File screenshot = screenshotPath == null ? null : new File(screenshotPath);
            if (screenshot != null && screenshot.isFile())
                uris.add(FileProvider.getUriForFile(mContext, authority, screenshot));
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{receiver});
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, content);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            // Lets the receiving mail app read the content URIs without any storage permission of
            // its own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(intent, null);
            // Needed when mContext is not an Activity, because starting an activity from another
            // kind of context requires a new task.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(chooser);
            return true;
        } catch (Exception e) {
            Log.d(TAG, "sendLogFile: " + e.getMessage());
            return false;
        }
    }
}
