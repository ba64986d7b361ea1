/*
 * Stand-in for the Firebase component runtime piece that the first commit's
 * com.google.firebase.components classes use; written from those callers.
 */
package com.google.firebase.components;

import java.util.HashSet;
import java.util.Set;

/** The container a factory is handed: only the classes its component declared as dependencies. */
final class u extends a_2 {
    private final Set<Class<?>> allowed = new HashSet<>();
    private final a_2 container;

    u(b<?> component, a_2 container) {
        for (n dependency : component.b())
            allowed.add(dependency.a());
        this.container = container;
    }

    @Override
    public <T> com.google.firebase.b.a_2<T> c(Class<T> paramClass) {
        check(paramClass);
        return container.c(paramClass);
    }

    @Override
    public <T> com.google.firebase.b.a_2<Set<T>> d(Class<T> paramClass) {
        check(paramClass);
        return container.d(paramClass);
    }

    private void check(Class<?> cls) {
        if (!allowed.contains(cls))
            throw new IllegalArgumentException("Requested an undeclared dependency " + cls);
    }
}
