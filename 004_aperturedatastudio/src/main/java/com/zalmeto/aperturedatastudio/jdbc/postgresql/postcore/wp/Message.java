package com.zalmeto.aperturedatastudio.jdbc.postgresql.postcore.wp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * A chain of front-end messages: beginMessage closes the current one and starts the next. Type 0
 * is a message without a type byte (a cancel request), type 1 raw bytes without a header. A
 * message started as unnamed writes an empty name in place of the first string or short written.
 * Parameter values are written with their length; binary for the format-1 types (see
 * ExtendedConnection.formatCodeFor), as text otherwise.
 */
public class Message {

  private final QueryStream stream;
  private final char firstType;
  private char type;
  private boolean open = true;
  private boolean unnamed;
  private final boolean firstUnnamed;
  boolean completed;
  private final ByteArrayOutputStream body = new ByteArrayOutputStream();
  final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

  Message(QueryStream stream, char type, boolean unnamed) {
    this.stream = stream;
    this.firstType = type;
    this.type = type;
    this.unnamed = unnamed;
    this.firstUnnamed = unnamed;
  }

  void close() {
    if (!open) {
      return;
    }
    open = false;
    if (type != 1) {
      if (type != 0) {
        bytes.write(type);
      }
      writeInt(bytes, body.size() + 4);
    }
    bytes.writeBytes(body.toByteArray());
    body.reset();
  }

  private static void writeInt(ByteArrayOutputStream to, int v) {
    to.write(v >>> 24);
    to.write(v >>> 16);
    to.write(v >>> 8);
    to.write(v);
  }

  private boolean nameSkipped() {
    if (unnamed) {
      unnamed = false;
      body.write(0);
      return true;
    }
    return false;
  }

  public void beginMessage(char nextType) {
    close();
    type = nextType;
    open = true;
  }

  /** Ends the chain with a last message, such as a Sync. */
  public void endWith(char lastType) {
    beginMessage(lastType);
  }

  /** Closes the chain; the stream no longer sends it, its bytes are taken with toByteArray. */
  public void complete() {
    close();
    completed = true;
  }

  public byte[] toByteArray() {
    return bytes.toByteArray();
  }

  /** Drops the message being written. */
  public void discard() {
    body.reset();
    open = false;
  }

  /** Starts the chain again, after a flush, with a message of its first type. */
  public void restart() {
    body.reset();
    type = firstType;
    unnamed = firstUnnamed;
    open = true;
    stream.add(this);
  }

  public void writeString(String s) {
    if (!nameSkipped()) {
      body.writeBytes(s.getBytes(StandardCharsets.UTF_8));
      body.write(0);
    }
  }

  public void writeEmptyString() {
    body.write(0);
  }

  public void writeByte(byte b) {
    body.write(b);
  }

  public void writeBytes(byte[] b, int off, int len) {
    body.write(b, off, len);
  }

  public void writeShort(int v) {
    if (!nameSkipped()) {
      body.write(v >>> 8);
      body.write(v);
    }
  }

  public void writeZeroShort() {
    writeShort(0);
  }

  public void writeInt(int v) {
    writeInt(body, v);
  }

  public void writeNull() {
    writeInt(-1);
  }

  private void writeValue(byte[] v) {
    writeInt(v.length);
    body.writeBytes(v);
  }

  public void writeText(String s) {
    writeValue(s.getBytes(StandardCharsets.UTF_8));
  }

  public void writeTextValue(String s) {
    writeText(s);
  }

  public void writeBool(boolean b) {
    writeText(b ? "t" : "f");
  }

  public void writeBit(boolean b) {
    writeText(b ? "1" : "0");
  }

  /** The bits of the bytes, most significant first, as a bit string text. */
  public void writeBitString(byte[] b) {
    StringBuilder sb = new StringBuilder();
    for (byte x : b) {
      for (int i = 7; i >= 0; i--) {
        sb.append((x >> i & 1) == 1 ? '1' : '0');
      }
    }
    writeText(sb.toString());
  }

  public void writeBytea(byte[] b) {
    writeValue(b);
  }

  public void writeStream(InputStream is, long length) throws SQLException {
    writeInt((int) length);
    try {
      byte[] buf = new byte[8192];
      long left = length;
      for (int n; left > 0 && (n = is.read(buf, 0, (int) Math.min(buf.length, left))) > 0; left -= n) {
        body.write(buf, 0, n);
      }
      if (left > 0) {
        throw new SQLException("The stream ended " + left + " bytes before its length", "22023");
      }
    } catch (IOException e) {
      throw new SQLException(e.getMessage(), "HY000", e);
    }
  }

  public void writeInt2(short v) {
    writeInt(2);
    body.write(v >>> 8);
    body.write(v);
  }

  public void writeInt4(int v) {
    writeInt(4);
    writeInt(v);
  }

  public void writeInt8(long v) {
    writeInt(8);
    writeInt((int) (v >>> 32));
    writeInt((int) v);
  }

  public void writeFloat4(float v) {
    writeInt4(Float.floatToIntBits(v));
  }

  public void writeFloat8(double v) {
    writeInt8(Double.doubleToLongBits(v));
  }

  public void writeNumeric(long v) {
    writeText(Long.toString(v));
  }

  public void writeDate(Date d) {
    writeText(d.toString());
  }

  public void writeDateFromTimestamp(Timestamp ts) {
    writeText(ts.toLocalDateTime().toLocalDate().toString());
  }

  public void writeTime(Time t) {
    writeText(t.toString());
  }

  public void writeTimeFromTimestamp(Timestamp ts) {
    writeText(ts.toLocalDateTime().toLocalTime().toString());
  }

  public void writeTimestampFromTime(Time t) {
    writeText("1970-01-01 " + t);
  }

  public void writeTimestampFromDate(Date d) {
    writeText(d + " 00:00:00");
  }

  public void writeTimestamp(Timestamp ts) {
    writeText(ts.toString());
  }
}
