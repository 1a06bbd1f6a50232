/*
 * Represents a null value: its data is null, its JSON form is the literal null, after the node's
 * key when quoting, and its binary form is a single marker byte.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;

public class NullValue extends Value implements TypedDataValue<Object> {

  NullValue(String key) {
    super(key);
  }

  @Override
  public DataType getType() {
    return DataType.Null;
  }

  @Override
  public Object getData() {
    return null;
  }

  @Override public StringBuilder appendJson(final StringBuilder sb, final boolean quote) {
    if (quote) {
      appendKey(sb);
    }
    sb.append("null");
    return sb;
  }

  @Override public String toString() {
    return _name + ":Null:null";
  }

  /**
   * Static so MapNode and other writers can emit a null entry as this same one-byte marker without
   * creating a NullValue.
   */
  public static final void writeNull(ByteBuilder buf) {
    buf.writeByte((byte) 63);
  }

  @Override public final void writeTo(final ByteBuilder buf) {
    writeNull(buf);
  }
}
