package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type;

/**
 * Shared instance of a {@link StringType} field type.
 */
public class SingletonStringType extends StringType {

  /**
   * Reusable shared instance, so callers need not construct their own.
   */
  public static final SingletonStringType INSTANCE = new SingletonStringType();
}
