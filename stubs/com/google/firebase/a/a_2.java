/*
 * Stand-in for the Firebase component runtime piece that the first commit's
 * com.google.firebase.components classes use; written from those callers.
 */
package com.google.firebase.a;

/** An event: the class it is published under (a) and its payload (b). */
public class a_2<T> {
    private final Class<T> type;
    private final T payload;

    public a_2(Class<T> type, T payload) {
        this.type = type;
        this.payload = payload;
    }

    public Class<T> a() {
        return type;
    }

    public T b() {
        return payload;
    }
}
