/*
 * Wraps a collection so it can be read but not changed through this object. Size, membership and
 * array queries go straight to the wrapped collection, while iteration goes through a JDK
 * unmodifiable view.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.props;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * Read-only view. Queries go to the wrapped collection, which is held, not copied, so later
 * changes to it show through. Every mutating method throws UnsupportedOperationException.
 */
public class ImmutableCollection<E> implements Collection<E> {
  /**
   * equals and hashCode are not overridden, so two views compare by identity, not by content.
   */
  private final Collection<E> delegate;

  public ImmutableCollection(Collection<E> delegate) {
    this.delegate = delegate;
  }

  public int size() {
    return delegate.size();
  }

  public boolean isEmpty() {
    return delegate.isEmpty();
  }

  public boolean contains(Object o) {
    return delegate.contains(o);
  }

  /**
   * Iterating through the unmodifiable view makes Iterator.remove throw
   * UnsupportedOperationException, closing the one mutation path the throwing methods below do not
   * cover.
   */
  public Iterator<E> iterator() {
    return Collections.unmodifiableCollection(delegate).iterator();
  }

  public Object[] toArray() {
    return delegate.toArray();
  }

  public <T> T[] toArray(T[] a) {
    return delegate.toArray(a);
  }

  public boolean add(E e) {
    throw new UnsupportedOperationException("ImmutableCollection.add(E e)");
  }

  public boolean remove(Object o) {
    throw new UnsupportedOperationException("ImmutableCollection.remove(Object o)");
  }

  public boolean containsAll(Collection<?> c) {
    return delegate.containsAll(c);
  }

  public boolean addAll(Collection<? extends E> c) {
    throw new UnsupportedOperationException("ImmutableCollection.addAll(Collection<? extends E> c)");
  }

  public boolean retainAll(Collection<?> c) {
    throw new UnsupportedOperationException("ImmutableCollection.retainAll(Collection<?> c)");
  }

  public boolean removeAll(Collection<?> c) {
    throw new UnsupportedOperationException("ImmutableCollection.removeAll(Collection<?> c)");
  }

  public void clear() {
    throw new UnsupportedOperationException("ImmutableCollection.clear()");
  }
}
