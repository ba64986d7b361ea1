/*
 * Stand-in for the Firebase component runtime piece that the first commit's
 * com.google.firebase.components classes use; written from those callers.
 */
package com.google.firebase.components;

/** A required dependency that no component satisfies. */
public class t extends RuntimeException {
    public t(String message) {
        super(message);
    }
}
