package com.zalmeto.aperturedatastudio.jdbc.db2.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * The components of a connection by class: each class has its factory and a pool of released
 * instances, which acquire hands out again before it makes new ones.
 */
public class FactoryRegistry {

  private final Map<Class<?>, ComponentFactory> factories = new HashMap<>();
  private final Map<Class<?>, Deque<Object>> pools = new HashMap<>();

  public synchronized void register(Class<?> type, ComponentFactory factory) {
    factories.put(type, factory);
  }

  /** A released instance of the class, or a new one from its factory; null for an unregistered class. */
  public synchronized <T> T acquire(Class<T> type) {
    Deque<Object> pool = pools.get(type);
    if (pool != null && !pool.isEmpty()) {
      return type.cast(pool.pop());
    }
    ComponentFactory factory = factories.get(type);
    return factory == null ? null : type.cast(factory.create(null));
  }

  /**
   * Takes an instance back for reuse; a listener is told of the reset first, with the event
   * that released it (or null).
   */
  public synchronized void release(Object instance, ConnectionEvent event) {
    if (instance == null) {
      return;
    }
    if (instance instanceof ConnectionListener) {
      ((ConnectionListener) instance).onReset(event);
    }
    pools.computeIfAbsent(instance.getClass(), k -> new ArrayDeque<>()).push(instance);
  }
}
