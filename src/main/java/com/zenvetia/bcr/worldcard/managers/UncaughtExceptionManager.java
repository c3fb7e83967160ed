/*
 * Handles an activity's uncaught crash. When external storage is mounted, it writes the stack
 * trace chain to a log. It also logs a summary and shows a short toast from a helper thread. It
 * then schedules a restart of a login screen and kills the process. The restart target depends on
 * the stored public-URL preference, and AlarmManager holds the relaunch so it fires after the
 * process is gone.
 */
package com.zenvetia.bcr.worldcard.managers;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.zenvetia.bcr.worldcard.activities.LoginActivity;
import com.zenvetia.bcr.worldcard.activities.PublicLoginActivity;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.LogUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class UncaughtExceptionManager implements Thread.UncaughtExceptionHandler {
    /**
     * Serves as the context for the toast, the log file, the preference lookup and the restart
     * intent, and is finished before exit.
     */
    private Activity mActivity;

    public UncaughtExceptionManager(Activity activity) {
        this.mActivity = activity;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        // The one-second sleep gives the toast thread time to show before the process exits.
        if (handleException(exception, mActivity)) {
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }

            boolean isPublicURL = AppPreferenceManager.getInstance().getIsPublicURL(mActivity);
            Intent intent = new Intent(mActivity, LoginActivity.class);
            if (isPublicURL) {
                intent = new Intent(mActivity, PublicLoginActivity.class);
            }
            // Marks the relaunch with crash=true; NEW_TASK plus CLEAR_TASK start it in a fresh
            // task without the old back stack.
            intent.putExtra("crash", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // FLAG_ONE_SHOT makes the pending intent usable once; the RTC alarm uses wall-clock
            // time and does not wake the device.
            PendingIntent restartIntent = PendingIntent.getActivity(mActivity.getApplication().getBaseContext(), 0,
                    intent, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager mgr = (AlarmManager) mActivity.getApplication().getBaseContext().getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, restartIntent); // 0.1秒後重啟應用程序
            mActivity.finish();

            // Exit code 2 ends the process, so the scheduled alarm starts a new one.
            System.exit(2);
        }
    }

    /**
     * 自訂錯誤處理，收集錯誤資訊並寫入記錄檔
     *
     * @param throwable
     * @return true:如果處理了該異常資訊 否則返回false.
     */
    private boolean handleException(Throwable throwable, Context aContext) {
        // A null throwable returns false, so the caller neither restarts nor kills the process.
        if (throwable == null) {
            return false;
        }

        writeCrashInfoToFile(throwable);

        // Frames are joined with newlines into the logged summary; the cause appears only through
        // its toString.
        String aDetailWarning = "";
        StackTraceElement[] arr = throwable.getStackTrace();
        for (StackTraceElement aStackTraceElement : arr) {
            aDetailWarning += aStackTraceElement.toString() + "\n";
        }

        final String aContent = "Message: " + throwable.getMessage() +
                " LocalizedMessage: " + throwable.getLocalizedMessage() +
                " \n Cause: " + throwable.getCause() +
                " \n StackTrace: " + aDetailWarning;

        Log.d("ZenveTia", "FATAL EXCEPTION: " + aContent);

        new Thread() {

            @Override
            public void run() {

                // A Toast needs a Looper on its thread, so this thread prepares one and loops,
                // letting the toast display while the crashed thread sleeps.
                Looper.prepare();

                Toast.makeText(aContext, "Process Error...", Toast.LENGTH_SHORT).show();

                Looper.loop();
            }
        }.start();

        return true;
    }

    private String writeCrashInfoToFile(Throwable ex) {

        Map<String, String> infos = new HashMap<String, String>();
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : infos.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            sb.append(key).append("=").append(value).append("\n");
        }
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        // The throwable's full trace and then each cause in the chain are collected into one
        // string.
        ex.printStackTrace(printWriter);

        Throwable cause = ex.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }


        printWriter.close();
        String result = writer.toString();
        sb.append(result);



        // 保存檔案到SD卡
        String strLogFilePath = "";
        // Writes only when external storage is mounted; FileManager.initDir runs first, then
        // LogUtil writes the text.
        if ((Environment.getExternalStorageState()).equals(Environment.MEDIA_MOUNTED)) {

            FileManager.initDir(mActivity);
            LogUtil.writeToUncaughtExceptionLogFile(mActivity, sb.toString());
        }
        return strLogFilePath;

    }

    /**
     * Appends the text plus a newline to crash_<timestamp>.log under aPath, creating parent
     * directories and the file as needed. Returns the path, or null on IOException. aPath is
     * joined directly to the file name, so it must end with a separator.
     */
    private static String writeLog(String text, String aPath) {
        String strLogFilePath =
                aPath + "crash_" + DateTimeUtil.getCurrentDate("yyyy-MM-dd_HH:mm:ss") + ".log";

        File aFile = new File(strLogFilePath);
        if (!aFile.getParentFile().exists()) {
            aFile.getParentFile().mkdirs();
        }
        try {
            if (!aFile.exists())
                aFile.createNewFile();
            FileWriter writer = new FileWriter(aFile, true);
            BufferedWriter bw = new BufferedWriter(writer);
            bw.write(text);
            bw.newLine();
            bw.close();
            writer.close();
        } catch (IOException e) {
            Log.e("Crash_TAG","an error occured while writing file...",e);
            e.printStackTrace();

            return null;
        }
        return strLogFilePath;
    }
}
