/*
 * Path step that selects an array position. It prints as [n] and answers isIndex, while key()
 * keeps the throwing default.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.json;

class IndexElement implements PathElement {
   final int index;

   IndexElement(int index) {
      this.index = index;
   }

   @Override
   public String toString() {
      return String.format("[%d]", this.index);
   }

   @Override
   public boolean isIndex() {
      return true;
   }

   @Override
   public int index() {
      return this.index;
   }
}
