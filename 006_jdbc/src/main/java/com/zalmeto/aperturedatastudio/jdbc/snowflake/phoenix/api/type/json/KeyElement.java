/*
 * Path step that selects an object member by name. It prints as .name and overrides isKey and key,
 * while index() keeps the throwing default.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.json;

class KeyElement implements PathElement {
   private final String keyName;

   KeyElement(String keyName) {
      this.keyName = keyName;
   }

   @Override
   public String toString() {
      return String.format(".%s", this.keyName);
   }

   @Override
   public boolean isKey() {
      return true;
   }

   @Override
   public String key() {
      return this.keyName;
   }
}
