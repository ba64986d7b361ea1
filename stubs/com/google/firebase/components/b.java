/*
 * Stand-in for the Firebase component runtime piece that the first commit's
 * com.google.firebase.components classes use; written from those callers.
 */
package com.google.firebase.components;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A component: the classes it is offered under (a), its dependencies (b), its factory (c), whether
 * it is created eagerly always (e) or in the default app (f), and whether it is one value (g) or a
 * member of the sets of its classes.
 */
public final class b<T> {
    public static final int LAZY = 0;
    public static final int ALWAYS_EAGER = 1;
    public static final int EAGER_IN_DEFAULT_APP = 2;

    private final Set<Class<? super T>> classes;
    private final Set<n> dependencies;
    private final f<T> factory;
    private final int instantiation;
    private final boolean value;

    public b(Set<Class<? super T>> classes, Set<n> dependencies, f<T> factory, int instantiation, boolean value) {
        this.classes = Collections.unmodifiableSet(new HashSet<>(classes));
        this.dependencies = Collections.unmodifiableSet(new HashSet<>(dependencies));
        this.factory = factory;
        this.instantiation = instantiation;
        this.value = value;
    }

    /** A value component that always answers the given instance. */
    @SafeVarargs
    public static <T> b<T> a(final T instance, Class<T> cls, Class<? super T>... more) {
        Set<Class<? super T>> classes = new HashSet<>(Arrays.asList(more));
        classes.add(cls);
        return new b<>(classes, Collections.<n>emptySet(), container -> instance, LAZY, true);
    }

    public Set<Class<? super T>> a() {
        return classes;
    }

    public Set<n> b() {
        return dependencies;
    }

    public f<T> c() {
        return factory;
    }

    public boolean e() {
        return instantiation == ALWAYS_EAGER;
    }

    public boolean f() {
        return instantiation == EAGER_IN_DEFAULT_APP;
    }

    public boolean g() {
        return value;
    }

    @Override
    public String toString() {
        return "Component" + classes;
    }
}
