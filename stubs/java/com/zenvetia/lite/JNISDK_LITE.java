// Stand-in for the native lite-edition counter, which can't be had: it counts the files in the app's private folder.
package com.zenvetia.lite;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class JNISDK_LITE {

    /**
     * The number of files (to the given folder depth) under privateRoot; the callers only use it
     * to initialise.
     */
    public static int GetCount(byte[] privateRoot, int depth) {
        if (privateRoot == null)
            return 0;
        return count(new File(new String(privateRoot, StandardCharsets.UTF_8)), depth);
    }

    private static int count(File folder, int depth) {
        File[] files = folder.listFiles();
        if (files == null || depth <= 0)
            return 0;
        int n = 0;
        for (File f : files)
            n += f.isDirectory() ? count(f, depth - 1) : 1;
        return n;
    }
}
