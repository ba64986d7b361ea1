package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.firebase.a.a_2;
import com.google.firebase.a.c;
import com.google.firebase.a.d;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class ComponentContainerTest {
    private static final java.util.concurrent.Executor DIRECT = Runnable::run;

    interface Engine { }

    interface Plugin { }

    static <T> b<T> component(Class<T> cls, int instantiation, boolean value, f<T> factory, n... deps) {
        return new b<T>(Collections.<Class<? super T>>singleton(cls), new HashSet<>(Arrays.asList(deps)), factory, instantiation, value);
    }

    @Test
    public void resolvesByClassAndSetsAndStartsEagerOnesOnA() {
        final AtomicInteger made = new AtomicInteger();
        final Engine engine = new Engine() { };
        b<Engine> eager = component(Engine.class, b.EAGER_IN_DEFAULT_APP, true, container -> {
            made.incrementAndGet();
            return engine;
        });
        final Plugin p1 = new Plugin() { }, p2 = new Plugin() { };
        b<Plugin> set1 = component(Plugin.class, b.LAZY, false, container -> p1);
        b<Plugin> set2 = component(Plugin.class, b.LAZY, false, container -> p2);
        b<String> user = component(String.class, b.LAZY, true,
                container -> "plugins=" + container.d(Plugin.class).a().size(), new n(Plugin.class, false));
        i container = new i(DIRECT, Collections.<h>singletonList(() -> Arrays.<b<?>>asList(eager, set1)), set2, user);

        assertEquals(0, made.get());
        container.a(true);
        assertEquals(1, made.get());
        assertSame(engine, container.c(Engine.class).a());
        assertEquals(1, made.get());
        assertEquals(new HashSet<>(Arrays.asList(p1, p2)), container.d(Plugin.class).a());
        assertEquals("plugins=2", container.c(String.class).a());
        assertTrue(container.d(Integer.class).a().isEmpty());
        assertNull(container.c(Plugin.class));
        assertTrue(container.c(d.class).a() instanceof q);
    }

    @Test
    public void eventsPublishedBeforeAArriveAfterIt() {
        i container = new i(DIRECT, Collections.<h>emptyList());
        final List<String> got = new ArrayList<>();
        container.c(c.class).a().a(String.class, event -> got.add(event.b()));
        container.c(d.class).a().a(new a_2<>(String.class, "early"));
        assertTrue(got.isEmpty());
        container.a(false);
        container.c(d.class).a().a(new a_2<>(String.class, "late"));
        assertEquals(Arrays.asList("early", "late"), got);
    }

    @Test
    public void refusesMissingRequiredDependencyAndCycles() {
        b<String> needsEngine = component(String.class, b.LAZY, true, container -> "x", new n(Engine.class, true));
        try {
            new i(DIRECT, Collections.<h>emptyList(), needsEngine);
            fail();
        } catch (t expected) {
            assertTrue(expected.getMessage().contains("Engine"));
        }
        b<Engine> engine = component(Engine.class, b.LAZY, true, container -> null, new n(Plugin.class, false));
        b<Plugin> plugin = component(Plugin.class, b.LAZY, true, container -> null, new n(Engine.class, false));
        try {
            new i(DIRECT, Collections.<h>emptyList(), engine, plugin);
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().startsWith("Dependency cycle"));
        }
    }
}
