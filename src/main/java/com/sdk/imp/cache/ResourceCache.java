/*
 * Downloads a URL to a local file through a shared CacheStore and reports the file path to
 * callbacks, merging requests for the same URL that overlap. load registers one DownloadTask per
 * URL in the static tasks map, and later callers for a URL already in the map only attach their
 * callback. The task checks the store first, then fetches over HTTP, writes the body to a
 * temporary file and hands it to the store, whose reply through onResult decides success or
 * failure. Every ending removes the task from the map and then, on the main thread, notifies the
 * callbacks and clears them.
 */
package com.sdk.imp.cache;

import android.content.Context;
import android.text.TextUtils;

import com.sdk.ad.ErrorCode;
import com.sdk.impression.CommonUtils;
import com.sdk.utils.FileUtils;
import com.sdk.utils.HttpClient;
import com.sdk.utils.MainThreadHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ResourceCache {
    /**
     * Shared by every task. It holds the finished files keyed by URL.
     */
    private static CacheStore cacheStore = new CacheStore();
    /**
     * In-flight tasks keyed by URL, guarded by synchronizing on the map itself. An entry lives
     * from load until fail or notifySuccess removes it.
     */
    private static HashMap<String, DownloadTask> tasks = new HashMap<>();

    private ResourceCache() {

    }

    public interface DownloadCallback {
        void onError(String url, ErrorCode errorCode);
        void onSuccess(String url, String file, boolean fromCache);
    }

    /**
     * cacheOnly makes a store miss end in an error instead of a network fetch. An empty URL is
     * reported at once without creating a task, so downloadListener must not be null here.
     */
    public static void load(Context context, String url, boolean cacheOnly, DownloadCallback downloadListener) {
        if (TextUtils.isEmpty(url)) {
            downloadListener.onError(url, ErrorCode.NETWORK_URL_ERROR);
            return;
        }

        // If this one is downloading... just add the callback and return. A task that ended since
        // the check is gone, and a new one starts.
        if (contains(url)) {
            DownloadTask task = get(url);
            if (task != null) {
                task.addCallback(downloadListener);
                return;
            }
        }

        // The task is put in the map before start, so a second load for the same URL during the
        // fetch joins this task instead of starting another.
        final DownloadTask downloadTask = new DownloadTask(url);
        synchronized (tasks) {
            tasks.put(url, downloadTask);
        }
        downloadTask.setCacheOnly(cacheOnly);
        downloadTask.addCallback(downloadListener);
        downloadTask.start(context);
    }

    private static boolean contains(String url) {
        synchronized (tasks) {
            return tasks.containsKey(url);
        }
    }

    private static DownloadTask get(String url) {
        synchronized (tasks) {
            return tasks.get(url);
        }
    }

    /**
     * Serves as both the HTTP callback for the fetch and the store listener for the put. One
     * instance serves one URL.
     */
    final static class DownloadTask implements CacheStore.CacheListener, HttpClient.HttpCallback {
        private File tempFile = null;
        private String url;
        private boolean cacheOnly;
        /**
         * Read and changed only inside runnables posted through MainThreadHelper, which keeps
         * adding, notifying and clearing on the main thread.
         */
        private ArrayList<DownloadCallback> callbacks = new ArrayList<>();

        public DownloadTask(String url) {
            this.url = url;
        }

        /**
         * Checks run in this order: store ready, URL present, cache hit, cacheOnly. Only when all
         * of them pass does a fetch begin, and its result arrives in onResponse or onError.
         */
        public final void start(Context context) {
            if (!CacheStore.isInitialized(context)) {
                fail(ErrorCode.LRU_INIT_ERROR);
                return;
            }

            if (TextUtils.isEmpty(url)) {
                fail(ErrorCode.NETWORK_URL_ERROR);
                return;
            }

            new StringBuilder("start: mDownloadUrl = ").append(url);
            // A hit reports the stored path with fromCache true and skips the network.
            if (cacheStore.contains(url)) {
                notifySuccess(cacheStore.get(url), true);
                return;
            }

            if (cacheOnly) {
                fail(ErrorCode.UNKNOWN_ERROR.withMessage("Only cache error"));
                return;
            }

            HttpClient.fetch(url, this);
        }

        /**
         * Null and duplicate callbacks are ignored, so one listener hears each result once.
         */
        public final void addCallback(final DownloadCallback callback) {
            MainThreadHelper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null && !callbacks.contains(callback)) {
                        callbacks.add(callback);
                    }
                }
            });
        }

        public final void clearCallbacks() {
            MainThreadHelper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (callbacks != null) {
                        callbacks.clear();
                    }
                }
            });
        }

        public final void setCacheOnly(boolean cacheOnly) {
            this.cacheOnly = cacheOnly;
        }

        /**
         * The map entry is removed first, so a load arriving after this point starts a fresh task
         * rather than joining one whose callbacks are about to be cleared.
         */
        private void fail(final ErrorCode errorCode) {
            synchronized (tasks) {
                tasks.remove(url);
            }
            MainThreadHelper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    final Iterator<DownloadCallback> iterator = callbacks.iterator();
                    while (iterator.hasNext()) {
                        iterator.next().onError(url, errorCode);
                    }

                    // clearCallbacks posts another runnable, so the list is emptied only after
                    // this loop has finished, not during the iteration.
                    clearCallbacks();
                }
            });
        }

        /**
         * file is the path the store returns, and fromCache tells callers whether the network was
         * used.
         */
        private void notifySuccess(final String file, final boolean fromCache) {
            synchronized (tasks) {
                tasks.remove(url);
            }
            MainThreadHelper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    final Iterator<DownloadCallback> iterator = callbacks.iterator();
                    while (iterator.hasNext()) {
                        iterator.next().onSuccess(url, file, fromCache);
                    }

                    clearCallbacks();
                }
            });
        }

        @Override
        public final void onError(int httpCode, ErrorCode errorCode) {
            fail(errorCode);
        }

        @Override
        public final void onResponse(int httpCode, InputStream inputStream, String contentType, int contentLength) {
            // The body is read only for status 200 and a length under 31457280 bytes (30 × 1024 ×
            // 1024). Other statuses and larger lengths fail without reading the stream.
            if (httpCode == 200) {
                if (contentLength < 31457280) {
                    final File cacheDir = cacheStore.cacheDir();
                    // A known length needs twice its size free in the cache directory, so a
                    // 10,000,000-byte body needs 20,000,000 free bytes. A length of -1 skips this
                    // check.
                    if (contentLength != -1 && (cacheDir == null || FileUtils.freeSpace(cacheDir) < contentLength * 2)) {
                        fail(ErrorCode.NETWORK_DISK_SPACE_ERROR);
                        return;
                    }

                    FileOutputStream fileOutputStream = null;
                    BufferedOutputStream bufferedOutputStream = null;
                    try {
                        // A non-directory entry at the cache path is deleted so that mkdirs can
                        // create the directory.
                        if (!cacheDir.isDirectory()) {
                            cacheDir.delete();
                        }
                        if (!cacheDir.exists()) {
                            cacheDir.mkdirs();
                        }

                        // This is a temporary file named by the current time in milliseconds. The
                        // store takes it over in put and replies through onResult.
                        String fileName = cacheDir.getAbsolutePath() + File.separator + System.currentTimeMillis();
                        tempFile = new File(fileName);
                        fileOutputStream = new FileOutputStream(tempFile);
                        bufferedOutputStream = new BufferedOutputStream(fileOutputStream);

                        CommonUtils.copyStream(inputStream, bufferedOutputStream);

                        // Success is not reported here. It waits for onResult.
                        cacheStore.put(url, tempFile, this);
                    } catch (Throwable throwable) {
                        // Any failure while writing or handing over the file is reported with the
                        // exception message, and the partial file is deleted.
                        String message = throwable.getMessage();
                        fail(ErrorCode.NETWORK_OTHER_ERROR.withMessage(message));
                        if (tempFile != null) {
                            tempFile.delete();
                        }
                    } finally {
                        // Both streams are closed on every path, whether the copy succeeded or
                        // failed.
                        CommonUtils.closeQuietly(fileOutputStream);
                        CommonUtils.closeQuietly(bufferedOutputStream);
                    }
                } else {
                    fail(ErrorCode.NETWORK_MAX_SIZE_ERROR);
                }
            } else {
                fail(ErrorCode.NETWORK_OTHER_ERROR);
            }
        }

        @Override
        public final void onResult(String url, int result) {
            // A result of 1 from the store means the file was stored, and its path is read back
            // from the store by URL. Any other value fails the task.
            if (result == 1) {
                final String cachedUrl = cacheStore.get(url);
                notifySuccess(cachedUrl, false);
            } else {
                fail(ErrorCode.LRU_PUT_ERROR);
            }

            // The temporary file is deleted in both cases, because callers receive the path from
            // the store rather than this file.
            tempFile.delete();
        }
    }
}
