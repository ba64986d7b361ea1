package com.sdk.imp.cache;

import android.content.Context;

import com.sdk.impression.CommonUtils;
import com.sdk.utils.BackgroundExecutor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The SDK's disk cache: one file per key under the app's cache dir, named by the key's md5.
 * Downloaded files and serialized objects share it. When the entries pass MAX_SIZE bytes the
 * least recently used go first; a read counts as a use.
 */
public class CacheStore {
    static final long MAX_SIZE = 100L * 1024 * 1024;
    private static final int ENTRY_NAME_LENGTH = 32;

    public static volatile boolean initialized = false;
    private static File dir;

    /**
     * result is 1 when the entry was stored, 0 when it was not.
     */
    public interface CacheListener {
        void onResult(String key, int result);
    }

    /**
     * is is the entry's content, null when there is no entry. It is closed once onLoaded returns.
     */
    public interface CacheCallback {
        void onLoaded(String key, InputStream is);
    }

    public static synchronized void init(Context context) {
        if (initialized) {
            return;
        }
        File cache = new File(context.getCacheDir(), "sdk_cache");
        if (cache.isDirectory() || cache.mkdirs()) {
            dir = cache;
            initialized = true;
        }
    }

    /**
     * Initialises the store on first use; false when its directory can't be made.
     */
    public static boolean isInitialized(Context context) {
        if (!initialized && context != null) {
            init(context);
        }
        return initialized;
    }

    public static File cacheDir() {
        return dir;
    }

    private static File entry(String key) {
        if (dir == null || key == null) {
            return null;
        }
        return new File(dir, CommonUtils.md5(key));
    }

    public static boolean contains(String key) {
        File file = entry(key);
        return file != null && file.isFile();
    }

    /**
     * The entry's file path, or null when there is none.
     */
    public static String get(String key) {
        File file = entry(key);
        if (file == null || !file.isFile()) {
            return null;
        }
        file.setLastModified(System.currentTimeMillis());
        return file.getAbsolutePath();
    }

    /**
     * Reads the entry on a background thread and hands it to callback there.
     */
    public static void get(final String key, final CacheCallback callback) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                InputStream is = null;
                String path = get(key);
                if (path != null) {
                    try {
                        is = new FileInputStream(path);
                    } catch (IOException e) {
                        is = null;
                    }
                }
                try {
                    callback.onLoaded(key, is);
                } finally {
                    CommonUtils.closeQuietly(is);
                }
            }
        });
    }

    /**
     * Takes file over as the key's entry (it is moved, so it should lie in cacheDir()).
     */
    public static void put(String key, File file, CacheListener listener) {
        File target = entry(key);
        boolean stored = target != null && file != null && file.isFile() && file.renameTo(target);
        if (stored) {
            trim();
        }
        listener.onResult(key, stored ? 1 : 0);
    }

    public static void put(String key, Serializable value, CacheListener listener) {
        File target = entry(key);
        boolean stored = false;
        if (target != null) {
            File temp = null;
            ObjectOutputStream out = null;
            try {
                temp = File.createTempFile("put", ".tmp", dir);
                out = new ObjectOutputStream(new FileOutputStream(temp));
                out.writeObject(value);
                out.close();
                out = null;
                stored = temp.renameTo(target);
            } catch (IOException e) {
                stored = false;
            } finally {
                CommonUtils.closeQuietly(out);
                if (temp != null && !stored) {
                    temp.delete();
                }
            }
        }
        if (stored) {
            trim();
        }
        listener.onResult(key, stored ? 1 : 0);
    }

    public static void remove(String key) {
        File file = entry(key);
        if (file != null) {
            file.delete();
        }
    }

    /**
     * Deletes the least recently used entries until they total MAX_SIZE bytes or less. Files that
     * are not entries (downloads still being written) are left alone.
     */
    private static synchronized void trim() {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        List<File> entries = new ArrayList<>();
        long total = 0;
        for (File file : files) {
            if (file.isFile() && file.getName().length() == ENTRY_NAME_LENGTH) {
                entries.add(file);
                total += file.length();
            }
        }
        Collections.sort(entries, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (int i = 0; i < entries.size() && total > MAX_SIZE; i++) {
            total -= entries.get(i).length();
            entries.get(i).delete();
        }
    }
}
