/*
 * Collects one value from each Lazy into a new unmodifiable set per get() call; ComponentRuntime
 * builds one for each class that non-value components declare.
 */
package com.google.firebase.components;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import com.google.firebase.inject.Provider;

final class ComponentSetProvider implements Provider {
  ComponentSetProvider(Set<Lazy<?>> lazies) {
    this.instances = lazies;
  }
  
  @Override
  public Object get() {
    // Equal values from different entries collapse into a single element.
    HashSet<Object> values = new HashSet<>();
    for (Lazy<?> lazy : this.instances)
      values.add(lazy.get());
    return Collections.unmodifiableSet(values);
  }
  
  private final Set<Lazy<?>> instances;
}
