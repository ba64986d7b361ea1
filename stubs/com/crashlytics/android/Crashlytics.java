/*
 * Stand-in for the Crashlytics crash-reporting service, which is not rebuilt here: it records and
 * logs each Throwable it is handed instead of sending it.
 */
package com.crashlytics.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Crashlytics {
    private static final String TAG = "Crashlytics";
    private static final List<Throwable> logged = new ArrayList<>();

    public static synchronized void logException(Throwable throwable) {
        logged.add(throwable);
        Log.e(TAG, "logException", throwable);
    }

    /** What logException received so far, in order. */
    public static synchronized List<Throwable> logged() {
        return new ArrayList<>(logged);
    }
}
