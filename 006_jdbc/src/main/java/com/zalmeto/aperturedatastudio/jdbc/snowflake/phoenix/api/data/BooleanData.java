/*
 * Represents a named boolean item whose value is fixed at true in every form: the typed getter,
 * the text rendering, toString and the one-byte binary encoding.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;

public class BooleanData extends DataValue implements DataItem {

  BooleanData(String name) {
    super(name);
  }

  @Override
  public ColumnType getValueType() {
    return ColumnType.Boolean;
  }

  public Boolean getBooleanValue() {
    return true;
  }

  @Override
  public StringBuilder appendValue(StringBuilder buf, boolean appendName) {

    if (appendName)
      appendName(buf);
    buf.append("true");
    return buf;
  }

  @Override
  public String toString() {
    return _name + ":Boolean:true";
  }

  public final static void writeBoolean(ByteBuilder buf) {
    // '1' marks a true boolean value
    buf.appendByte((byte) 49);
  }

  @Override
  public final void writeTo(ByteBuilder buf) {
    // Writes a single marker byte with no length or payload, so a reader gets the whole value from
    // that byte.
    writeBoolean(buf);
  }

  @Override
  public Object getData() {
    return getBooleanValue();
  }
}
