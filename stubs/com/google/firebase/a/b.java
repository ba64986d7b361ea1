/*
 * Stand-in for the Firebase component runtime piece that the first commit's
 * com.google.firebase.components classes use; written from those callers.
 */
package com.google.firebase.a;

/** Handles events of one class. */
public interface b<T> {
    void a(a_2<T> event);
}
