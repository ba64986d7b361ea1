/*
 * Stand-in for the Firebase component runtime piece that the first commit's
 * com.google.firebase.components classes use; written from those callers.
 */
package com.google.firebase.components;

import java.util.Set;

/** A container: providers looked up by class (c) and sets of them (d). */
public abstract class a_2 {
    public abstract <T> com.google.firebase.b.a_2<T> c(Class<T> paramClass);

    public abstract <T> com.google.firebase.b.a_2<Set<T>> d(Class<T> paramClass);
}
