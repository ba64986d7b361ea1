/*
 * Stand-in for the Firebase component runtime piece that the first commit's
 * com.google.firebase.components classes use; written from those callers.
 */
package com.google.firebase.components;

import java.util.Map;
import java.util.concurrent.Executor;

/** The Runnable that hands one event to one subscriber. */
final class r {
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Runnable a(final Map.Entry<com.google.firebase.a.b<Object>, Executor> entry, final com.google.firebase.a.a_2<?> event) {
        return () -> entry.getKey().a((com.google.firebase.a.a_2) event);
    }
}
