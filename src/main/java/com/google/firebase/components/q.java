package com.google.firebase.components;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Hands events to subscribers by exact class, each on its own Executor; events published before
 * a() are held and sent later.
 */
class q implements com.google.firebase.a.c, com.google.firebase.a.d {
  private final Map<Class<?>, ConcurrentHashMap<com.google.firebase.a.b<Object>, Executor>> subscribersByType = new HashMap<>();
  
  // Holds events published before a() releases them; null afterwards.
  private Queue<com.google.firebase.a.a_2<?>> pendingEvents;
  
  private final Executor defaultExecutor;
  
  q(Executor paramExecutor) {
    this.pendingEvents = new ArrayDeque<>();
    this.defaultExecutor = paramExecutor;
  }
  
  private synchronized Set<Map.Entry<com.google.firebase.a.b<Object>, Executor>> getSubscribers(com.google.firebase.a.a_2<?> paramEvent) {
    // Exact key lookup, so handlers registered under any other class are not matched.
    Map map = this.subscribersByType.get(paramEvent.a());
    if (map == null)
      return Collections.emptySet(); 
    // A live ConcurrentHashMap view: iteration never throws ConcurrentModificationException, and
    // handlers added during delivery may or may not be seen.
    return map.entrySet();
  }
  
  void a() {
    Queue<com.google.firebase.a.a_2<?>> queue = null;
    // The queue is swapped out under the lock but delivered outside it; a second call finds null
    // and does nothing.
    synchronized (this) {
      if (this.pendingEvents != null) {
        queue = this.pendingEvents;
        this.pendingEvents = null;
      } 
    } 
    // pendingEvents is already null, so each a(event) delivers directly instead of queueing again.
    if (queue != null)
      for (com.google.firebase.a.a_2<?> event : queue)
        a(event);  
  }
  
  public void a(com.google.firebase.a.a_2<?> paramEvent) {
    com.google.android.gms.common.internal.o.a(paramEvent);
    // Shares the lock with a(), so no event can be queued after the queue has been taken.
    synchronized (this) {
      if (this.pendingEvents != null) {
        this.pendingEvents.add(paramEvent);
        return;
      } 
    } 
    for (Map.Entry<com.google.firebase.a.b<Object>, Executor> entry : getSubscribers(paramEvent))
      entry.getValue().execute(r.a(entry, paramEvent)); 
  }
  
  @Override
  public <T> void a(Class<T> paramClass, com.google.firebase.a.b<? super T> paramEventHandler) {
    a(paramClass, this.defaultExecutor, paramEventHandler);
  }
  
  @Override
  public synchronized <T> void a(Class<T> paramClass, Executor paramExecutor, com.google.firebase.a.b<? super T> paramEventHandler) {
    com.google.android.gms.common.internal.o.a(paramClass);
    com.google.android.gms.common.internal.o.a(paramEventHandler);
    com.google.android.gms.common.internal.o.a(paramExecutor);
    if (!this.subscribersByType.containsKey(paramClass))
      this.subscribersByType.put(paramClass, new ConcurrentHashMap<>()); 
    ((Map)this.subscribersByType.get(paramClass)).put(paramEventHandler, paramExecutor);
  }
}
