/*
 * Stand-in for the Firebase component runtime piece that the first commit's
 * com.google.firebase.components classes use; written from those callers.
 */
package com.google.firebase.a;

/** Publishes events. */
public interface d {
    void a(a_2<?> event);
}
