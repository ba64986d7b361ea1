/*
 * Stand-in for the Firebase component runtime piece that the first commit's
 * com.google.firebase.components classes use; written from those callers.
 */
package com.google.firebase.components;

/** A dependency: the class it needs (a) and whether it must be there (b). */
public final class n {
    private final Class<?> cls;
    private final boolean required;

    public n(Class<?> cls, boolean required) {
        this.cls = cls;
        this.required = required;
    }

    public Class<?> a() {
        return cls;
    }

    public boolean b() {
        return required;
    }
}
