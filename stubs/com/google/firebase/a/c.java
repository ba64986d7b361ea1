/*
 * Stand-in for the Firebase component runtime piece that the first commit's
 * com.google.firebase.components classes use; written from those callers.
 */
package com.google.firebase.a;

import java.util.concurrent.Executor;

/** Subscribes handlers to events of a class. */
public interface c {
    <T> void a(Class<T> type, b<? super T> handler);

    <T> void a(Class<T> type, Executor executor, b<? super T> handler);
}
