/*
 * Maps each complex ColumnType to a TypeKind and back; the reverse lookup uses an array indexed by
 * ColumnType ordinal, built on first use.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

import java.util.Arrays;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;

public enum TypeKind {
   MAP(ColumnType.Map),
   LIST(ColumnType.List),
   TUPLE(ColumnType.Tuple),
   UDT(ColumnType.UDT),
   SET(ColumnType.Set),
   VARIANT(ColumnType.Variant);

   private static volatile TypeKind[] typeCache = null;
   private final ColumnType type;

   private TypeKind(ColumnType type) {
      this.type = type;
   }

   public ColumnType getType() {
      return this.type;
   }

   public int getTypeOrdinal() {
      return this.type.ordinal();
   }

   /**
    * Double-checked locking on the volatile field builds the cache once. Ids at or beyond the
    * array length, which is ColumnType.simpleOrdinal, return null, as do ordinals that have no
    * TypeKind.
    */
   public static TypeKind fromTypeOrdinal(int id) {
      if (typeCache == null) {
         synchronized(TypeKind.class) {
            if (typeCache == null) {
               TypeKind[] cache = new TypeKind[ColumnType.simpleOrdinal];
               Arrays.fill(cache, null);

               for (TypeKind kind : values()) {
                  cache[kind.type.ordinal()] = kind;
               }
               // The array is published only after it has been filled, so threads reading the
               // volatile field never see a partial cache.
               typeCache = cache;
            }
         }
      }

      return id < typeCache.length ? typeCache[id] : null;
   }
}
