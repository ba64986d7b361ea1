package com.google.firebase.components;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

final class k implements com.google.firebase.b.a_2 {
  private k(Set<s<?>> paramSet) {
    this.instances = paramSet;
  }
  
  public static com.google.firebase.b.a_2 a(Set<s<?>> paramSet) {
    return new k(paramSet);
  }
  
  @Override
  public Object a() {
    // A fresh set on every call; values equal under equals() collapse into one, and callers cannot
    // modify the result.
    HashSet<Object> hashSet = new HashSet<>();
    for (s<?> lazy : this.instances) {
      Object object = lazy.a();
      hashSet.add(object);
    } 
    return Collections.unmodifiableSet(hashSet);
  }
  
  private final Set<s<?>> instances;
}
