package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type;

/**
 * Shared instance of a second {@link StringType} field type.
 */
public class AlternateStringType extends StringType {

  /**
   * Reusable shared instance, kept apart from the SingletonStringType instance.
   */
  public static final AlternateStringType INSTANCE = new AlternateStringType();
}
