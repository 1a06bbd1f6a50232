/*
 * Singleton '$' step that opens any non-empty path. The JsonPath walkers pass over it, since it is
 * neither index nor key.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.json;

class RootElement implements PathElement {
   static final RootElement ROOT = new RootElement();

   private RootElement() {
   }

   @Override
   public String toString() {
      return "$";
   }

   @Override
   public boolean isRoot() {
      return true;
   }
}
