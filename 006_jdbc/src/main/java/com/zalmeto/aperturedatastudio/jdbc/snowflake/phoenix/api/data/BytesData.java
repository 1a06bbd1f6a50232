/*
 * Holds a named binary value together with the column type the caller gave it, and renders it as
 * text or as a length-prefixed binary record. Non-empty values appear as quoted Base64 in
 * appendValue and unquoted after the type name in toString. writeTo delegates to the static
 * writers, which other code can also call directly with raw arrays.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.Base64Codec;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.BinaryValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;

public class BytesData extends DataValue implements DataItem {

  /**
   * getValueType returns whatever type the constructor received, so the same class can carry
   * different binary column types.
   */
  private ColumnType dataType;
  private BinaryValue bytesValue;

  BytesData(String name, ColumnType dataType, BinaryValue bytesValue) {

    super(name);
    this.bytesValue = bytesValue;
    this.dataType = dataType;
  }

  @Override
  public ColumnType getValueType() {
    return this.dataType;
  }

  public BinaryValue getBytesValue() {
    return this.bytesValue;
  }

  @Override
  public StringBuilder appendValue(StringBuilder buf, boolean appendName) {

    if (appendName)
      appendName(buf);

    if (bytesValue.isEmpty())
      buf.append(bytesValue.getBytes()[0] == 0x00 ? 0 : 1);
    else
      buf.append('"').append(Base64Codec.encode(bytesValue.getBytes())).append('"');

    return buf;
  }

  @Override
  public String toString() {
    return bytesValue.isEmpty()
        ? _name + ":" + dataType.name()
            + (bytesValue.getBytes()[0] == 0x00 ? ":0" : ":1")
        : (_name + ":" + dataType.name()
            + ":" + Base64Codec.encode(bytesValue.getBytes()));
  }

  public final static void writeBytesValue(ByteBuilder buf, BinaryValue binaryValue) {

    // The length comes from the BinaryValue's own length, converted to int for the record header.
    writeBytes(buf, (int) binaryValue.length(), binaryValue.getBytes());
  }

  public final static void writeBytes(ByteBuilder buf, int length, byte[] bytes) {

    // 'x' marks a binary value
    buf.appendByte((byte) 120);
    // The int length comes right after the marker, so a reader knows how many bytes follow.
    buf.appendInt(length);
    // Only the first length bytes are written, so the array may be longer than the value; for
    // example, length 3 writes the marker, the int 3 and bytes 0 to 2.
    buf.appendByteRange(bytes, 0, length);
  }

  @Override
  public void writeTo(ByteBuilder buf) {

    writeBytesValue(buf, bytesValue);
  }

  @Override
  public Object getData() {

    return this.getBytesValue();
  }
}
