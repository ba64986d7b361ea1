package com.google.firebase.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Builds one s per b from the registrars and the extra arguments, then indexes them by the classes
 * each entry declares.
 */
public class i extends a_2 {
  private final q eventBus;
  
  private final Map<b<?>, s<?>> componentProviders = new HashMap<>();
  
  private final Map<Class<?>, s<Set<?>>> setProvidersByInterface = new HashMap<>();
  
  private final Map<Class<?>, s<?>> providersByInterface = new HashMap<>();
  
  private static final com.google.firebase.b.a_2<Set<Object>> emptySetProvider = l.b();
  
  public i(Executor paramExecutor, Iterable<h> paramIterable, b<?>... paramVarArgs) {
    this.eventBus = new q(paramExecutor);
    ArrayList<b<?>> arrayList = new ArrayList();
    // The q built above goes in first, exposed under q and the two listed classes.
    arrayList.add(b.a(this.eventBus, q.class, new Class[] { com.google.firebase.a.d.class, com.google.firebase.a.c.class }));
    for (h registrar : paramIterable)
      arrayList.addAll(registrar.getComponents()); 
    Collections.addAll(arrayList, paramVarArgs);
    // Runs over the complete list before any s wraps an entry.
    m.a(arrayList);
    for (b<?> component : arrayList)
      this.componentProviders.put(component, new s(j.a(this, component))); 
    // Order matters: validateDependencies runs inside registerEagerComponents and checks only
    // providersByInterface, so entries with g() false cannot satisfy a required dependency.
    registerEagerComponents();
    registerSetComponents();
  }
  
  private void registerEagerComponents() {
    for (Map.Entry<b<?>, s<?>> entry : this.componentProviders.entrySet()) {
      b component = entry.getKey();
      if (!component.g())
        continue; 
      s lazy = entry.getValue();
      // A class declared by several entries keeps only one; HashMap iteration order decides which.
      for (Class clazz : (Set<Class>)component.a())
        this.providersByInterface.put(clazz, lazy); 
    } 
    validateDependencies();
  }
  
  private void registerSetComponents() {
    // Every s declaring a class joins one set for it; a class nobody declares gets no key, and d()
    // falls back to the shared empty provider.
    HashMap<Class<?>, Set<s<?>>> hashMap = new HashMap<>();
    for (Map.Entry<b<?>, s<?>> entry : this.componentProviders.entrySet()) {
      b component = entry.getKey();
      if (component.g())
        continue; 
      s<?> lazy = entry.getValue();
      for (Class clazz : (Set<Class>)component.a()) {
        if (!hashMap.containsKey(clazz))
          hashMap.put(clazz, new HashSet<>()); 
        hashMap.get(clazz).add(lazy);
      } 
    } 
    for (Map.Entry<Class<?>, Set<s<?>>> entry : hashMap.entrySet())
      this.setProvidersByInterface.put(entry.getKey(), new s<>(k.a(entry.getValue()))); 
  }
  
  private void validateDependencies() {
    for (b<?> component : this.componentProviders.keySet()) {
      for (n dependency : component.b()) {
        // Only dependencies whose b() is true are checked; the first miss throws t.
        if (dependency.b() && !this.providersByInterface.containsKey(dependency.a())) {
          String str = String.format("Unsatisfied dependency for component %s: %s", new Object[] { component, dependency.a() });
          throw new t(str);
        } 
      } 
    } 
  }
  
  public void a(boolean paramBoolean) {
    for (Map.Entry<b<?>, s<?>> entry : this.componentProviders.entrySet()) {
      b component = entry.getKey();
      s lazy = entry.getValue();
      // Only eager components, or those eager in the default app when requested, are created now.
      if (!component.e() && (!component.f() || !paramBoolean))
        continue; 
      lazy.a();
    } 
    // Queued events reach subscribers only after the selected providers above have run.
    this.eventBus.a();
  }
  
  @Override
  public <T> com.google.firebase.b.a_2<T> c(Class<T> paramClass) {
    com.google.android.gms.common.internal.o.a(paramClass, "Null interface requested.");
    // Null for a class that no entry with g() true declared.
    return (com.google.firebase.b.a_2<T>)this.providersByInterface.get(paramClass);
  }
  
  @Override
  public <T> com.google.firebase.b.a_2<Set<T>> d(Class<T> paramClass) {
    s lazy = this.setProvidersByInterface.get(paramClass);
    if (lazy != null)
      return (com.google.firebase.b.a_2)lazy; 
    return (com.google.firebase.b.a_2)emptySetProvider;
  }
}
