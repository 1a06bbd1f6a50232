/*
 * Extends FractionalTime with a long seconds count and a describe() string.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type;

public interface LongSeconds extends FractionalTime {
   long getSeconds();

   String describe();
}
