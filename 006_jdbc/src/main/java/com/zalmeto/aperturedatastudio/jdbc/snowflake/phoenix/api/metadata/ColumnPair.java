/*
 * Immutable holder that pairs a Column with the JoinRelation it was taken from; both fields are
 * fixed in the constructor.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

/**
 * Pairs a column with the source it belongs to.
 */
public class ColumnPair {

   static String footprint = "$Revision$";

   private final JoinRelation source;
   private final Column column;

    public ColumnPair(JoinRelation source, Column column) {
        this.source = source;
        this.column = column;
    }

    public Column getColumn() {
        return column;
    }

   public JoinRelation getSource() {
      return source;
   }
}
