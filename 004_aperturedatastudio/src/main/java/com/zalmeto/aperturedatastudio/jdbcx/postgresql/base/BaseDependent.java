package com.zalmeto.aperturedatastudio.jdbcx.postgresql.base;

/**
 * An object that depends on another object.
 */
interface BaseDependent
{
  /**
   * @return the object this depends on
   */
  Object getDependency();

  /**
   * Invalidates this object.
   */
  void invalidate();

  /**
   * Interface fields are implicitly public, static and final.
   */
  static String footprint = "$Revision$";
}
