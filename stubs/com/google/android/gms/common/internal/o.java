/*
 * Stand-in for the Firebase / Play services piece that the first commit's
 * com.google.firebase.components classes use; written from those callers.
 */
package com.google.android.gms.common.internal;

/** Not-null checks. */
public final class o {
    public static <T> T a(T reference) {
        if (reference == null)
            throw new NullPointerException("null reference");
        return reference;
    }

    public static <T> T a(T reference, Object message) {
        if (reference == null)
            throw new NullPointerException(String.valueOf(message));
        return reference;
    }
}
