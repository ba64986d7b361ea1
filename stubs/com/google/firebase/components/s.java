/*
 * Stand-in for the Firebase component runtime piece that the first commit's
 * com.google.firebase.components classes use; written from those callers.
 */
package com.google.firebase.components;

/** A provider that asks the one it wraps once and keeps the answer. */
class s<T> implements com.google.firebase.b.a_2<T> {
    private static final Object UNSET = new Object();

    private volatile Object instance = UNSET;
    private com.google.firebase.b.a_2<T> provider;

    s(com.google.firebase.b.a_2<T> provider) {
        this.provider = provider;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T a() {
        Object result = instance;
        if (result == UNSET) {
            synchronized (this) {
                result = instance;
                if (result == UNSET) {
                    result = provider.a();
                    instance = result;
                    provider = null;
                }
            }
        }
        return (T) result;
    }
}
