package com.google.firebase.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;
import com.google.firebase.inject.Provider;

/**
 * Builds one Lazy per Component from the registrars and the extra arguments, then indexes them by the
 * classes each entry declares.
 */
public class ComponentRuntime extends AbstractComponentContainer {
  private final EventBus eventBus;
  
  private final Map<Component<?>, Lazy<?>> componentProviders = new HashMap<>();
  
  private final Map<Class<?>, Lazy<Set<?>>> setProvidersByInterface = new HashMap<>();
  
  private final Map<Class<?>, Lazy<?>> providersByInterface = new HashMap<>();
  
  private static final Provider<Set<Object>> emptySetProvider = Collections::emptySet;
  
  public ComponentRuntime(Executor executor, Iterable<ComponentRegistrar> registrars, Component<?>... components) {
    this.eventBus = new EventBus(executor);
    ArrayList<Component<?>> allComponents = new ArrayList<>();
    // The EventBus built above goes in first, exposed under EventBus, Publisher and Subscriber.
    allComponents.add(Component.of(this.eventBus, EventBus.class, Publisher.class, Subscriber.class));
    for (ComponentRegistrar registrar : registrars)
      allComponents.addAll(registrar.getComponents()); 
    Collections.addAll(allComponents, components);
    // Runs over the complete list before any Lazy wraps an entry.
    CycleDetector.detect(allComponents);
    for (Component<?> component : allComponents)
      this.componentProviders.put(component, new Lazy<>(new ComponentProvider(this, component))); 
    // Order matters: validateDependencies runs inside registerInstanceComponents and checks only
    // providersByInterface, so entries that are not values cannot satisfy a required dependency.
    registerInstanceComponents();
    registerSetComponents();
  }
  
  private void registerInstanceComponents() {
    for (Map.Entry<Component<?>, Lazy<?>> entry : this.componentProviders.entrySet()) {
      Component<?> component = entry.getKey();
      if (!component.isValue())
        continue; 
      Lazy<?> lazy = entry.getValue();
      // CycleDetector has already refused a class that two value components declare.
      for (Class<?> clazz : component.getProvidedInterfaces())
        this.providersByInterface.put(clazz, lazy); 
    } 
    validateDependencies();
  }
  
  private void registerSetComponents() {
    // Every Lazy declaring a class joins one set for it; a class nobody declares gets no key, and
    // setOfProvider() falls back to the shared empty provider.
    HashMap<Class<?>, Set<Lazy<?>>> setsByInterface = new HashMap<>();
    for (Map.Entry<Component<?>, Lazy<?>> entry : this.componentProviders.entrySet()) {
      Component<?> component = entry.getKey();
      if (component.isValue())
        continue; 
      Lazy<?> lazy = entry.getValue();
      for (Class<?> clazz : component.getProvidedInterfaces()) {
        if (!setsByInterface.containsKey(clazz))
          setsByInterface.put(clazz, new HashSet<>()); 
        setsByInterface.get(clazz).add(lazy);
      } 
    } 
    for (Map.Entry<Class<?>, Set<Lazy<?>>> entry : setsByInterface.entrySet())
      this.setProvidersByInterface.put(entry.getKey(), new Lazy<>(new ComponentSetProvider(entry.getValue()))); 
  }
  
  private void validateDependencies() {
    for (Component<?> component : this.componentProviders.keySet()) {
      for (Dependency dependency : component.getDependencies()) {
        // Only required dependencies are checked; the first miss throws MissingDependencyException.
        if (dependency.isRequired() && !this.providersByInterface.containsKey(dependency.getInterface())) {
          throw new MissingDependencyException(String.format("Unsatisfied dependency for component %s: %s", component, dependency.getInterface()));
        } 
      } 
    } 
  }
  
  public void initializeEagerComponents(boolean isDefaultApp) {
    for (Map.Entry<Component<?>, Lazy<?>> entry : this.componentProviders.entrySet()) {
      Component<?> component = entry.getKey();
      Lazy<?> lazy = entry.getValue();
      // Only eager components, or those eager in the default app when requested, are created now.
      if (!component.isAlwaysEager() && (!component.isEagerInDefaultApp() || !isDefaultApp))
        continue; 
      lazy.get();
    } 
    // Queued events reach subscribers only after the selected providers above have run.
    this.eventBus.enablePublishingAndFlushPending();
  }
  
  @Override
  public <T> Provider<T> getProvider(Class<T> anInterface) {
    Preconditions.checkNotNull(anInterface, "Null interface requested.");
    // Null for a class that no value component declared.
    return (Provider<T>)this.providersByInterface.get(anInterface);
  }
  
  @Override
  public <T> Provider<Set<T>> setOfProvider(Class<T> anInterface) {
    Lazy lazy = this.setProvidersByInterface.get(anInterface);
    if (lazy != null)
      return lazy; 
    return (Provider)emptySetProvider;
  }
}
