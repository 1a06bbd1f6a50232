/*
 * Gives a Set-typed read-only view using ImmutableCollection's methods unchanged.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.props;

import java.util.Set;

public class ImmutableSet<E> extends ImmutableCollection<E> implements Set<E> {
  public ImmutableSet(Set<E> delegate) {
    super(delegate);
  }
}
