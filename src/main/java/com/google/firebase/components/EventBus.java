package com.google.firebase.components;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

/**
 * Hands events to subscribers by exact class, each on its own Executor; events published before
 * enablePublishingAndFlushPending() are held and sent later.
 */
class EventBus implements Subscriber, Publisher {
  private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> subscribersByType = new HashMap<>();
  
  // Holds events published before enablePublishingAndFlushPending() releases them; null afterwards.
  private Queue<Event<?>> pendingEvents;
  
  private final Executor defaultExecutor;
  
  EventBus(Executor defaultExecutor) {
    this.pendingEvents = new ArrayDeque<>();
    this.defaultExecutor = defaultExecutor;
  }
  
  private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getSubscribers(Event<?> event) {
    // Exact key lookup, so handlers registered under any other class are not matched.
    Map<EventHandler<Object>, Executor> map = this.subscribersByType.get(event.getType());
    if (map == null)
      return Collections.emptySet(); 
    // A live ConcurrentHashMap view: iteration never throws ConcurrentModificationException, and
    // handlers added during delivery may or may not be seen.
    return map.entrySet();
  }
  
  void enablePublishingAndFlushPending() {
    Queue<Event<?>> queue = null;
    // The queue is swapped out under the lock but delivered outside it; a second call finds null
    // and does nothing.
    synchronized (this) {
      if (this.pendingEvents != null) {
        queue = this.pendingEvents;
        this.pendingEvents = null;
      } 
    } 
    // pendingEvents is already null, so each publish(event) delivers directly instead of queueing again.
    if (queue != null)
      for (Event<?> event : queue)
        publish(event);  
  }
  
  @Override
  public void publish(Event<?> event) {
    Preconditions.checkNotNull(event);
    // Shares the lock with enablePublishingAndFlushPending(), so no event can be queued after the queue has been taken.
    synchronized (this) {
      if (this.pendingEvents != null) {
        this.pendingEvents.add(event);
        return;
      } 
    } 
    for (Map.Entry<EventHandler<Object>, Executor> entry : getSubscribers(event))
      entry.getValue().execute(() -> entry.getKey().handle((Event<Object>) event)); 
  }
  
  @Override
  public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
    subscribe(type, this.defaultExecutor, handler);
  }
  
  @Override
  public synchronized <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    Preconditions.checkNotNull(executor);
    if (!this.subscribersByType.containsKey(type))
      this.subscribersByType.put(type, new ConcurrentHashMap<>()); 
    ((Map)this.subscribersByType.get(type)).put(handler, executor);
  }
  
  @Override
  public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    Map<EventHandler<Object>, Executor> handlers = this.subscribersByType.get(type);
    if (handlers != null)
      handlers.remove(handler);
  }
}
