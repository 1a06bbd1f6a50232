package com.zalmeto.aperturedatastudio.jdbc.db2.base;

/** Server type codes given with a value made by a cursor's data factory. */
public final class TypeCodes {

  /** No server type: the value keeps the default of its kind. */
  public static final int DEFAULT = 0;

  private TypeCodes() {
  }
}
