/*
 * Writes debug output either to logcat under the tag Debugger or, with a timestamp prefix,
 * appended to log.txt under FileManager.TEMP_PATH. logMemory collects system-wide memory figures
 * and per-process memory details for each running process that has this app's process name. It
 * sends every line through logToFile.
 */
package com.zenvetia.bcr.worldcard.managers;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.util.Log;

import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Debugger {
    private static final String TAG = "Debugger";
    public static final String LOG_DATE_TIME_PATTERN = "yyyy-MM-dd' 'HH:mm:ss";
    private static final String LOG_FILE_NAME = "log";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void logToFile(String msg) {
        // TEMP_PATH is joined directly with the file name, so it has to end with a path separator.
        File log = new File(FileManager.TEMP_PATH + LOG_FILE_NAME + ".txt");
        try {
            String currentTime = DateTimeUtil.getCurrentDate(LOG_DATE_TIME_PATTERN);
            // No newline is added, so callers include "\n" when they want entries on separate
            // lines.
            msg = currentTime + "    " + msg;
            // Append mode keeps earlier entries; each call opens and closes the file again.
            FileOutputStream logStream = new FileOutputStream(log, true);
            PrintStream ps = new PrintStream(logStream);
            ps.append(msg);
            ps.close();
            logStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d(TAG, "FileNotFoundException: " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "IOException: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Exception: " + e.getMessage());
        }
    }

    public static void logMemory(Context context) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        am.getMemoryInfo(memoryInfo);
        logToFile("avail/total = " + memoryInfo.availMem + "/" + memoryInfo.totalMem + ", threshold = " + memoryInfo.threshold);
        List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
        // A TreeMap keyed by pid lists the matching processes in ascending pid order and keeps one
        // entry per pid.
        Map<Integer, String> pidMap = new TreeMap<Integer, String>();
        for (ActivityManager.RunningAppProcessInfo p : procList) {
            // Only processes whose name equals this app's process name are kept.
            if (p.processName.equals(context.getApplicationInfo().processName)) {
                pidMap.put(p.pid, p.processName);
            }
        }
        for (int p : pidMap.keySet()) {
            int[] myMemPid = new int[] { p };
            // Queried one pid at a time, so each returned array holds a single entry for that pid.
            Debug.MemoryInfo[] pidMemoryInfo = am.getProcessMemoryInfo(myMemPid);
            for (final Debug.MemoryInfo memInfo : pidMemoryInfo) {
                logToFile(", " + String.format("** MEMINFO in pid %d [%s] **\n", myMemPid[0], pidMap.get(myMemPid[0])));
                logToFile(",** pidMemoryInfo.getTotalPrivateDirty(): " + memInfo.getTotalPrivateDirty() + "\n");
                logToFile(",** pidMemoryInfo.getTotalPss(): " + memInfo.getTotalPss() + "\n");
                logToFile(",** pidMemoryInfo.getTotalSharedDirty(): " + memInfo.getTotalSharedDirty() + "\n");
            }
        }
        logToFile("=====================================================================\n\n");
    }
}
