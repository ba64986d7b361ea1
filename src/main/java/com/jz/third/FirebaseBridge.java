/*
 * Sends Crashlytics a non-fatal Throwable whose message puts file, line, msg and error on separate
 * labeled lines.
 */
package com.jz.third;

import com.crashlytics.android.Crashlytics;

public class FirebaseBridge {
    public static void logError(String file, String line, String msg, String error) {
        Crashlytics.logException(new Throwable("file:" + file + "\nline:" + line + "\nmsg:" + msg + "\nerror:" + error));
    }
}
