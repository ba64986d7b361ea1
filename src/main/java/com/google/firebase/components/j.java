package com.google.firebase.components;

final class j implements com.google.firebase.b.a_2 {
  private j(i paramRuntime, b paramComponent) {
    this.componentContainer = paramRuntime;
    this.component = paramComponent;
  }
  
  public static com.google.firebase.b.a_2 a(i paramRuntime, b paramComponent) {
    return new j(paramRuntime, paramComponent);
  }
  
  @Override
  public Object a() {
    // Every call builds a new u for this entry and container and runs c().a again.
    return this.component.c().a(new u(this.component, this.componentContainer));
  }
  
  private final b component;
  
  private final i componentContainer;
}
