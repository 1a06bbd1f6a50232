package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;

/**
 * An integer field that reports Position as its type and otherwise behaves as IntegerValue.
 */
public class PositionField extends IntegerValue {
   PositionField(String name, int value) {
      super(name, value);
   }

   @Override
   public ColumnType getValueType() {
      return ColumnType.Position;
   }

   @Override
   public String toString() {
      return this._name + ":Position:" + super.getInteger();
   }
}
