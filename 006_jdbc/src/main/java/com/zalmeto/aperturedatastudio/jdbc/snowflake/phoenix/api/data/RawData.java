/*
 * Holds a named binary value of type Raw. It renders the value as text through appendValue and
 * toString, and encodes it through writeRaw, which both writeTo and DataChangeTracker's key
 * building use. getData returns the same BinaryValue object as getRawValue.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.BinaryValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.show.ByteFormatter;

public class RawData extends DataValue implements DataItem {
   private BinaryValue rawValue;

   RawData(String name, BinaryValue rawValue) {
      super(name);
      this.rawValue = rawValue;
   }

   @Override
   public ColumnType getValueType() {
      return ColumnType.Raw;
   }

   public BinaryValue getRawValue() {
      return this.rawValue;
   }

   @Override
   public StringBuilder appendValue(StringBuilder target, boolean withName) {
      // The name is written only when requested and non-empty; the value is appended through its
      // own toString in either case.
      if (withName && !StringUtils.isEmpty(this._name)) {
         this.appendName(target);
      }

      target.append(this.rawValue);
      return target;
   }

   @Override
   public String toString() {
      return this._name + ":Raw:" + ByteFormatter.formatBytes(this.rawValue.getBytes());
   }

   /**
    * Writes a fixed marker byte, then the length as a long, then the bytes, so the length prefix
    * marks where the bytes end.
    */
   public static final void writeRaw(ByteBuilder b, BinaryValue v) {
      b.appendByte((byte)120);
      b.appendLong(v.length());
      b.appendBytes(v.getBytes());
   }

   @Override
   public void writeTo(ByteBuilder b) {
      writeRaw(b, this.rawValue);
   }

   @Override
   public Object getData() {
      return this.getRawValue();
   }
}
