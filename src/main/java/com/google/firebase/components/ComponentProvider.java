package com.google.firebase.components;

import com.google.firebase.inject.Provider;

final class ComponentProvider implements Provider {
  ComponentProvider(ComponentRuntime runtime, Component component) {
    this.componentContainer = runtime;
    this.component = component;
  }
  
  @Override
  public Object get() {
    // Every call builds a new RestrictedComponentContainer for this entry and container and runs
    // the factory again.
    return this.component.getFactory().create(new RestrictedComponentContainer(this.component, this.componentContainer));
  }
  
  private final Component component;
  
  private final ComponentRuntime componentContainer;
}
