package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type;

/**
 * Shared instance of a {@link BytesType} field type.
 */
public class SingletonBytesType extends BytesType {

  /**
   * Reusable shared instance, so callers need not construct their own.
   */
  public static final SingletonBytesType INSTANCE3 = new SingletonBytesType();
}
