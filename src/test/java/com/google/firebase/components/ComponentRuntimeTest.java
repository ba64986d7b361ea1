/*
 * Checks how ComponentRuntime builds and hands out components. Components registered directly and
 * through a registrar both resolve by class and into sets. An eager component is built only when
 * eager initialization runs. An event published before that run is delivered after it. A missing
 * required dependency or a dependency cycle makes the constructor throw. Each test builds its own
 * container with DIRECT.
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.firebase.events.Event;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ComponentRuntimeTest {
    /**
     * An Executor that runs each task inline on the calling thread, so anything the container
     * hands to it has finished before the next assertion reads the result.
     */
    private static final java.util.concurrent.Executor DIRECT = Runnable::run;

    /**
     * An empty marker interface used only as a lookup key; anonymous instances give distinct
     * objects that assertSame and the set comparison match by identity.
     */
    interface Engine { }

    interface Plugin { }

    @Test
    public void resolvesByClassAndSetsAndStartsEagerOnesOnInitialize() {
        // Counts factory calls, so the test can see that the eager component is built exactly
        // once, during initialization and not on construction or lookup.
        final AtomicInteger made = new AtomicInteger();
        final Engine engine = new Engine() { };
        Component<Engine> eager = Component.builder(Engine.class).eagerInDefaultApp().factory(container -> {
            made.incrementAndGet();
            return engine;
        }).build();
        final Plugin p1 = new Plugin() { }, p2 = new Plugin() { };
        Component<Plugin> set1 = Component.intoSet(p1, Plugin.class);
        Component<Plugin> set2 = Component.intoSet(p2, Plugin.class);
        Component<String> user = Component.builder(String.class).add(Dependency.setOfProvider(Plugin.class))
                .factory(container -> "plugins=" + container.setOfProvider(Plugin.class).get().size()).build();
        // eager and set1 arrive through the registrar's list, while set2 and user are passed
        // straight in; the two-plugin set asserted below shows both routes land in the same
        // container.
        ComponentRuntime container = new ComponentRuntime(DIRECT,
                Collections.<ComponentRegistrar>singletonList(() -> Arrays.<Component<?>>asList(eager, set1)), set2, user);

        assertEquals(0, made.get());
        // true marks this as the default app, which is the case eagerInDefaultApp builds for.
        container.initializeEagerComponents(true);
        assertEquals(1, made.get());
        assertSame(engine, container.getProvider(Engine.class).get());
        // Still 1: getProvider returns the instance made during initialization rather than calling
        // the factory again.
        assertEquals(1, made.get());
        assertEquals(new HashSet<>(Arrays.asList(p1, p2)), container.setOfProvider(Plugin.class).get());
        assertEquals("plugins=2", container.getProvider(String.class).get());
        // A set of a type nobody registered comes back empty rather than null, while a type only
        // contributed into sets has no single provider, so getProvider gives null on the next
        // line.
        assertTrue(container.setOfProvider(Integer.class).get().isEmpty());
        assertNull(container.getProvider(Plugin.class));
        // Publisher resolves with no component registering it, and the instance is an EventBus.
        assertTrue(container.getProvider(Publisher.class).get() instanceof EventBus);
    }

    @Test
    public void eventsPublishedBeforeInitializeArriveAfterIt() {
        ComponentRuntime container = new ComponentRuntime(DIRECT, Collections.<ComponentRegistrar>emptyList());
        final List<String> got = new ArrayList<>();
        container.getProvider(Subscriber.class).get().subscribe(String.class, event -> got.add(event.getPayload()));
        container.getProvider(Publisher.class).get().publish(new Event<>(String.class, "early"));
        // Nothing is delivered yet; after initialization the held "early" event reaches the
        // subscriber ahead of "late", as the list order shows.
        assertTrue(got.isEmpty());
        container.initializeEagerComponents(false);
        container.getProvider(Publisher.class).get().publish(new Event<>(String.class, "late"));
        assertEquals(Arrays.asList("early", "late"), got);
    }

    @Test
    public void refusesMissingRequiredDependencyAndCycles() {
        Component<String> needsEngine = Component.builder(String.class).add(Dependency.required(Engine.class))
                .factory(container -> "x").build();
        try {
            new ComponentRuntime(DIRECT, Collections.<ComponentRegistrar>emptyList(), needsEngine);
            fail();
        } catch (MissingDependencyException expected) {
            // The message names the missing interface, so a failed start shows which dependency is
            // absent.
            assertTrue(expected.getMessage().contains("Engine"));
        }
        // Each of these two components needs the other only optionally, yet the pair is still
        // refused as a cycle of two.
        Component<Engine> engine = Component.builder(Engine.class).add(Dependency.optional(Plugin.class))
                .factory(container -> null).build();
        Component<Plugin> plugin = Component.builder(Plugin.class).add(Dependency.optional(Engine.class))
                .factory(container -> null).build();
        try {
            new ComponentRuntime(DIRECT, Collections.<ComponentRegistrar>emptyList(), engine, plugin);
            fail();
        } catch (DependencyCycleException expected) {
            assertEquals(2, expected.getComponentsInCycle().size());
        }
    }
}
