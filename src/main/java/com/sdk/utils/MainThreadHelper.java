package com.sdk.utils;

import android.os.Handler;
import android.os.Looper;

public class MainThreadHelper {

	private static Handler handler = null;
	private static final Object lock = new Object();
	private static boolean uiThreadOverridden = false;
	
	public static void assertOnMainThread() {
		assert isOnMainThread();
	}

	/**
	 * Execute this Runnable on the main thread.  If executed on the main thread
	 * already, will be run synchronously.  Otherwise, will be given to a Handler
	 * constructed with the Looper from the main thread.
	 */
	public static void runOnMainThread(Runnable runnable) {
		if (isOnMainThread()) 
		{
			runnable.run();
		} 
		else 
		{
			getHandler().post(runnable);
		}
	}
	
	/**
	 * Post this runnable to the UI thread. 
	 */
	public static void postToMainThread(Runnable runnable) {
		getHandler().post(runnable);
	}
	

	/**
	 * Return true if we are currently on the main thread.
	 */
	public static boolean isOnMainThread() {
		// A thread without a Looper has a null myLooper(), so it counts as off the main thread.
		return (getHandler().getLooper() == Looper.myLooper());
	}
	
	/**
	 * Creates the handler lazily under the lock, so concurrent first callers share one Handler
	 * bound to the main Looper.
	 */
	private static Handler getHandler() {
		synchronized (lock) {
			if (handler == null) {
				if (uiThreadOverridden) {
					throw new RuntimeException("Did not yet override the UI thread");
				} 

				Looper looper = Looper.getMainLooper();
				handler = new Handler(looper);
			}

			return handler;
		}
	}
	public static void postDelayedToMainThread(Runnable runnable){
		// The delay is fixed at 500 ms.
		getHandler().postDelayed(runnable, 500);
	}
}
