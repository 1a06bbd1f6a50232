/*
 * Lists kinds of metadata node, each optionally tied to a NestingMode; only the five nesting kinds
 * (JSONIFIED through FLATTENED) carry a mode, and the rest return null.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

enum NodeKind {
   PACKAGE((NestingMode)null),
   TABLE((NestingMode)null),
   FIELD((NestingMode)null),
   JSONIFIED(NestingMode.JSONIFY),
   RAWDATA(NestingMode.RAWDATA),
   NORMALIZED(NestingMode.NORMALIZE),
   UNWOUND(NestingMode.UNWIND),
   FLATTENED(NestingMode.FLATTEN),
   POSITION((NestingMode)null),
   HIERARCHY((NestingMode)null),
   KEY((NestingMode)null),
   VALUE((NestingMode)null),
   INDEX((NestingMode)null);

   private NestingMode mappingType;

   private NodeKind(NestingMode mappingType) {
      this.mappingType = mappingType;
   }

   public NestingMode getMappingType() {
      return this.mappingType;
   }
}
