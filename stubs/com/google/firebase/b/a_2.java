/*
 * Stand-in for the Firebase component runtime piece that the first commit's
 * com.google.firebase.components classes use; written from those callers.
 */
package com.google.firebase.b;

/** Provides a value. */
public interface a_2<T> {
    T a();
}
