/*
 * Supplies the big-endian primitives every handler uses to frame a type code and its payload, plus
 * an optional ColumnType for comparisons. All helpers stage bytes in one eight-byte buffer per
 * instance, so calls on one instance must not overlap or serve two streams at once.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.typesUtil;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ColumnType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Base for the value serializers. Each value is written as a big-endian short type code
 * (the java.sql.Types value, or 0 for null) followed by the value's bytes.
 */
public abstract class ValueHandler implements BaseTypeConverter {
  /**
   * Sized for the widest primitive, a long.
   */
  final byte[] buffer = new byte[8];
  final ColumnType columnType;

  public ValueHandler(ColumnType columnType) {
    this.columnType = columnType;
  }

  public ValueHandler() {
    this.columnType = null;
  }

  void writeByte(BufferedOutputStream os, byte b) throws IOException {
    os.write(b);
  }

  byte readByte(BufferedInputStream is) throws IOException {
    // DataInputStream adds no buffering, so wrapping the stream on each call consumes only the
    // requested bytes.
    new DataInputStream(is).readFully(buffer, 0, 1);
    return buffer[0];
  }

  void writeShort(BufferedOutputStream os, short s) throws IOException {
    // High byte first, so -3 becomes 0xFF then 0xFD.
    buffer[0] = (byte) ((s >> 8) & 0xff);
    buffer[1] = (byte) (s & 0xff);
    os.write(buffer, 0, 2);
  }

  short readShort(BufferedInputStream is) throws IOException {
    new DataInputStream(is).readFully(buffer, 0, 2);
    // Masking stops sign extension: 0xFF, 0xFD gives 65533, which the cast turns back into -3.
    return (short) (((buffer[0] & 0xff) << 8) + (buffer[1] & 0xff));
  }

  void writeInt(BufferedOutputStream os, int s) throws IOException {
    buffer[0] = (byte) ((s >> 24) & 0xff);
    buffer[1] = (byte) ((s >> 16) & 0xff);
    buffer[2] = (byte) ((s >> 8) & 0xff);
    buffer[3] = (byte) (s & 0xff);
    os.write(buffer, 0, 4);
  }

  int readInt(BufferedInputStream is) throws IOException {
    new DataInputStream(is).readFully(buffer, 0, 4);
    return ((buffer[0] & 0xff) << 24)
        + ((buffer[1] & 0xff) << 16)
        + ((buffer[2] & 0xff) << 8)
        + (buffer[3] & 0xff);
  }

  void writeLong(BufferedOutputStream os, long s) throws IOException {
    buffer[0] = (byte) ((s >> 56) & 0xff);
    buffer[1] = (byte) ((s >> 48) & 0xff);
    buffer[2] = (byte) ((s >> 40) & 0xff);
    buffer[3] = (byte) ((s >> 32) & 0xff);
    buffer[4] = (byte) ((s >> 24) & 0xff);
    buffer[5] = (byte) ((s >> 16) & 0xff);
    buffer[6] = (byte) ((s >> 8) & 0xff);
    buffer[7] = (byte) (s & 0xff);
    os.write(buffer, 0, 8);
  }

  long readLong(BufferedInputStream is) throws IOException {
    // The low half is masked to unsigned; without the mask, a negative low int would sign-extend
    // and overwrite the high 32 bits.
    return ((long) readInt(is)) << 32 | (readInt(is) & 0xffffffffL);
  }
}
