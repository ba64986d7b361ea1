/*
 * Stand-in for the Firebase component runtime piece that the first commit's
 * com.google.firebase.components classes use; written from those callers.
 */
package com.google.firebase.components;

/** Makes a component's instance from the container it is handed. */
public interface f<T> {
    T a(a_2 container);
}
