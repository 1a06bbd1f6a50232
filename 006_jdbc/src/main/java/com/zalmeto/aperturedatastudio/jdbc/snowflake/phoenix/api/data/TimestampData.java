/*
 * Holds a named timestamp as a LongSeconds value and renders it as text or binary. appendValue
 * quotes the value's formatFraction output, and toString uses the value's own string form. The
 * binary record is a marker byte followed by whole seconds and then nanoseconds, and the static
 * writer can be used without an instance.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.LongSeconds;

public class TimestampData extends DataValue implements DataItem {

  private LongSeconds timestampValue;

  TimestampData(String name, LongSeconds timestampValue) {

    super(name);
    this.timestampValue = timestampValue;
  }

  @Override
  public ColumnType getValueType() {
    return ColumnType.Timestamp;
  }

  public LongSeconds getTimestampValue() {
    return this.timestampValue;
  }

  @Override
  public StringBuilder appendValue(StringBuilder buf, boolean appendName) {

    if (appendName)
      appendName(buf);
    // formatFraction output is quoted, so the timestamp appears as a string value in the rendered
    // text.
    buf.append('\"').append(timestampValue.formatFraction()).append('\"');
    return buf;
  }

  @Override
  public String toString() {

    return _name + ":Timestamp:" + this.timestampValue;
  }

  public final static void writeTimestamp(ByteBuilder buf, LongSeconds timeValue) {

    // 'm' marks a timestamp value
    buf.appendByte((byte) 109);
    // Seconds and nanos are written as separate fields, so a reader must read a long and then an
    // int, in that order.
    buf.appendLong(timeValue.getSeconds());
    buf.appendInt(timeValue.getNanos());
  }

  @Override
  public void writeTo(ByteBuilder buf) {

    writeTimestamp(buf, this.timestampValue);
  }

  @Override
  public Object getData() {

    return getTimestampValue();
  }
}
