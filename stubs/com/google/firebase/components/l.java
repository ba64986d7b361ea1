/*
 * Stand-in for the Firebase component runtime piece that the first commit's
 * com.google.firebase.components classes use; written from those callers.
 */
package com.google.firebase.components;

import java.util.Collections;
import java.util.Set;

/** The shared provider of the empty set, for classes that no component joins a set under. */
final class l {
    private static final com.google.firebase.b.a_2<Set<Object>> EMPTY = Collections::emptySet;

    static com.google.firebase.b.a_2<Set<Object>> b() {
        return EMPTY;
    }
}
