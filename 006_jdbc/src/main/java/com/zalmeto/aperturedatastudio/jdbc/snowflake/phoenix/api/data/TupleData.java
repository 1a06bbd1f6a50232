/*
 * Holds an ordered list of named data values as one tuple, inherited from ListValue, and renders
 * it three ways: a bracketed, comma-separated text of the item values, a diagnostic string, and a
 * binary record. The binary form is a marker byte, the item count, and then each item's own
 * encoding in order.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;

public class TupleData extends ListValue {

  public TupleData(String name) {
    super(name);
  }

  public TupleData(String name, int size) {
    super(name, size);
  }

  @Override
  public ColumnType getValueType() {
    return ColumnType.Tuple;
  }

  @Override
  public StringBuilder appendValue(StringBuilder buf, boolean appendName) {

    if (appendName)
      appendName(buf);
    buf.append('[');
    // Items are appended without their names, and the buffer each call returns is the one used for
    // the next, so all output lands in a single builder.
    StringBuilder tempBuffer = items.get(0).appendValue(buf, false);
    for (int i = 1; i < items.size(); i++) {
      tempBuffer.append(',');
      items.get(i).appendValue(tempBuffer, false);
    }
    tempBuffer.append(']');
    return tempBuffer;
  }

  @Override
  public String toString() {

    StringBuilder buf = new StringBuilder();

    buf.append(_name).append(":Tuple:(");
    boolean first = true;
    for (DataValue v : items) {
      if (first)
        first = false;
      else
        buf.append(',');
      // A null item prints as "null", so toString does not fail on gaps in the list.
      buf.append(v == null ? "null" : v.toString());
    }
    buf.append(')');

    return buf.toString();
  }

  @Override
  public void writeTo(ByteBuilder buf) {

    // 'T' marks a tuple, followed by its item count
    buf.appendByte((byte) 84);
    // The count written is the full list size, null entries included.
    buf.appendInt(items.size());
    for (DataValue v : items) {
      if (v == null) {
        // Null entries still produce a record, so the number of encoded items always matches the
        // count written above.
        NullData.writeNull(buf);
      } else {

        v.writeTo(buf);

      }
    }
  }

}
