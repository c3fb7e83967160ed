// Stand-in for the maker's cloud-drive module, which can't be had: each provider's drive is a folder kept on the device (files/cloudstorage/<provider>).
package com.zenvetia.cloudstorage;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Requests answer through the listener on the main thread, after the call has returned true. Return codes:
 * 0 done, -1 failed, -6 folder already exists, -7 folder can't be listed.
 */
public class CloudStorageManager {
    private static final String PREFS = "cloudstorage";
    private static int sServiceProvider = 6;
    private static CloudStorageManager sInstance;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static synchronized CloudStorageManager getInstance() {
        if (sInstance == null) {
            sInstance = new CloudStorageManager();
        }
        return sInstance;
    }

    public static void setServiceProvider(int provider) {
        sServiceProvider = provider;
    }

    public static int getServiceProvider() {
        return sServiceProvider;
    }

    private static File root(Context context) {
        return new File(context.getFilesDir(), "cloudstorage/" + sServiceProvider);
    }

    private static File toFile(Context context, String path) {
        return path == null || path.length() == 0 ? root(context) : new File(root(context), path);
    }

    private static String join(String parent, String name) {
        return parent == null || parent.length() == 0 ? name : parent + "/" + name;
    }

    private static CloudEntry entry(String path, File file) {
        CloudEntry entry = new CloudEntry();
        entry.mPath = path;
        entry.mName = file.getName();
        entry.mSize = file.isFile() ? file.length() : 0;
        entry.mModifiedTime = file.lastModified();
        return entry;
    }

    private void answer(final CloudListener listener, final int requestID, final int code, final String message, final Object obj) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturn(requestID, code, message, obj);
            }
        });
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isLoggedIn(Context context) {
        return prefs(context).getBoolean("login_" + sServiceProvider, false);
    }

    /** Opens the provider's drive folder, creating it the first time. */
    public void login(Activity activity, Activity caller, int requestID, CloudListener listener) {
        File root = root(activity);
        boolean ok = root.isDirectory() || root.mkdirs();
        if (ok) {
            prefs(activity).edit().putBoolean("login_" + sServiceProvider, true).apply();
        }
        answer(listener, requestID, ok ? 0 : -1, ok ? "" : "drive folder can't be made", root.getAbsolutePath());
    }

    public void logout(Context context, int requestID, CloudListener listener) {
        prefs(context).edit().remove("login_" + sServiceProvider).apply();
        answer(listener, requestID, 0, "", null);
    }

    public boolean getDriveInfo(Context context, int requestID, CloudListener listener) {
        if (!isLoggedIn(context)) {
            return false;
        }
        File root = root(context);
        CloudInfo info = new CloudInfo();
        info.mServiceProvider = sServiceProvider;
        info.mTotalSpace = root.getTotalSpace();
        info.mUsedSpace = root.getTotalSpace() - root.getUsableSpace();
        info.mDisplayName = root.getAbsolutePath();
        answer(listener, requestID, 0, "", info);
        return true;
    }

    public boolean createFolder(Context context, String parent, String name, int requestID, CloudListener listener) {
        if (!isLoggedIn(context)) {
            return false;
        }
        String path = join(parent, name);
        File folder = toFile(context, path);
        if (folder.isDirectory()) {
            answer(listener, requestID, -6, "folder exists", entry(path, folder));
        } else if (folder.mkdirs()) {
            answer(listener, requestID, 0, "", entry(path, folder));
        } else {
            answer(listener, requestID, -1, "folder can't be made", null);
        }
        return true;
    }

    /** Answers the folder's entry, or null when there is no such folder. */
    public boolean getFolder(Context context, String parent, String name, int requestID, CloudListener listener) {
        if (!isLoggedIn(context)) {
            return false;
        }
        String path = join(parent, name);
        File folder = toFile(context, path);
        answer(listener, requestID, 0, "", folder.isDirectory() ? entry(path, folder) : null);
        return true;
    }

    /** Answers the folder's files ending with ext, newest first. */
    public boolean listFiles(Context context, CloudEntry folder, final String ext, int requestID, CloudListener listener) {
        if (!isLoggedIn(context)) {
            return false;
        }
        File dir = toFile(context, folder.mPath);
        File[] files = dir.listFiles();
        if (files == null) {
            answer(listener, requestID, -7, "folder can't be listed", null);
            return true;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        ArrayList<CloudEntry> list = new ArrayList<CloudEntry>();
        for (File file : files) {
            if (file.isFile() && file.getName().toLowerCase().endsWith(ext.toLowerCase())) {
                list.add(entry(join(folder.mPath, file.getName()), file));
            }
        }
        answer(listener, requestID, 0, "", list);
        return true;
    }

    public boolean uploadFile(Context context, CloudEntry parent, String name, String localPath, int requestID, CloudListener listener) {
        if (!isLoggedIn(context)) {
            return false;
        }
        String path = join(parent.mPath, name);
        File to = toFile(context, path);
        boolean ok = copy(new File(localPath), to, requestID, listener);
        answer(listener, requestID, ok ? 0 : -1, ok ? "" : "upload failed", ok ? entry(path, to) : null);
        return true;
    }

    public boolean downloadFile(Context context, String localPath, CloudEntry from, int requestID, CloudListener listener) {
        if (!isLoggedIn(context)) {
            return false;
        }
        File to = new File(localPath);
        boolean ok = copy(toFile(context, from.mPath), to, requestID, listener);
        answer(listener, requestID, ok ? 0 : -1, ok ? "" : "download failed", ok ? localPath : null);
        return true;
    }

    private boolean copy(File from, File to, final int requestID, final CloudListener listener) {
        if (!from.isFile()) {
            return false;
        }
        File dir = to.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        final long total = from.length();
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            long done = 0;
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                done += n;
                final long sent = done;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProgress(requestID, total, sent);
                    }
                });
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
