package com.zalmeto.aperturedatastudio.jdbc.db2.base;

/**
 * The product-specific side of a connection, made by ConnectionFactory from the product name.
 */
public abstract class ClientContext {

  /** Whether columns of the given type group are kept out of updates. */
  public abstract boolean isExcludedTypeGroup(int typeGroup);
}
