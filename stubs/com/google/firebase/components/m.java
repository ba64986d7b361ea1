/*
 * Stand-in for the Firebase component runtime piece that the first commit's
 * com.google.firebase.components classes use; written from those callers.
 */
package com.google.firebase.components;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Refuses a list of components whose dependencies form a cycle. */
final class m {
    static void a(List<b<?>> components) {
        Map<Class<?>, List<b<?>>> byClass = new HashMap<>();
        for (b<?> component : components)
            for (Class<?> cls : component.a())
                byClass.computeIfAbsent(cls, key -> new ArrayList<>()).add(component);
        Set<b<?>> done = new HashSet<>();
        for (b<?> component : components)
            visit(component, byClass, new HashSet<>(), done);
    }

    private static void visit(b<?> component, Map<Class<?>, List<b<?>>> byClass, Set<b<?>> path, Set<b<?>> done) {
        if (done.contains(component))
            return;
        if (!path.add(component))
            throw new IllegalArgumentException("Dependency cycle detected: " + path);
        for (n dependency : component.b())
            for (b<?> next : byClass.getOrDefault(dependency.a(), new ArrayList<>()))
                visit(next, byClass, path, done);
        path.remove(component);
        done.add(component);
    }
}
