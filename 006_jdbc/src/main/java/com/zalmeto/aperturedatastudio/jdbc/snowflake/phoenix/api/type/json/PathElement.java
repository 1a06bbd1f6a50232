/*
 * One step of a parsed path. Each query defaults to false and each accessor throws
 * IllegalArgumentException, so an implementation overrides only the kind it represents.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.json;

public interface PathElement {
   default boolean isRoot() {
      return false;
   }

   default boolean isIndex() {
      return false;
   }

   default boolean isKey() {
      return false;
   }

   default int index() {
      throw new IllegalArgumentException("Not an index element");
   }

   default String key() {
      throw new IllegalArgumentException("Not an object key");
   }
}
