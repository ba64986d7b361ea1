package com.sdk.utils;

import android.text.TextUtils;

import java.io.File;

public class FileUtils {

    private FileUtils() {
    }

    /**
     * True when path names an existing regular file.
     */
    public static boolean fileExists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).isFile();
    }

    /**
     * Bytes that this app may still write on the volume holding dir.
     */
    public static long freeSpace(File dir) {
        return dir.getUsableSpace();
    }
}
