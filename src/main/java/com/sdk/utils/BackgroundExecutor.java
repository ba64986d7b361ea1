package com.sdk.utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the SDK's work off the main thread. execute hands work to a shared pool; post queues it on
 * one background thread, so posted runnables run one at a time in the order posted.
 */
public class BackgroundExecutor {
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static Handler handler;

    private BackgroundExecutor() {
    }

    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    /**
     * Runs the task's doInBackground on the pool; onPostExecute still arrives on the main thread.
     */
    public static void execute(AsyncTask<Object, ?, ?> task) {
        task.executeOnExecutor(executor);
    }

    public static void post(Runnable runnable) {
        synchronized (BackgroundExecutor.class) {
            if (handler == null) {
                HandlerThread thread = new HandlerThread("BackgroundExecutor");
                thread.start();
                handler = new Handler(thread.getLooper());
            }
        }
        handler.post(runnable);
    }
}
