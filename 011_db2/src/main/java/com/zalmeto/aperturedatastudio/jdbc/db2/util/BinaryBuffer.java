package com.zalmeto.aperturedatastudio.jdbc.db2.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * An in-memory UtilTempBuffer that grows as bytes are written past its end.
 */
public class BinaryBuffer implements UtilTempBuffer {

  private byte[] data;
  private int length;

  public BinaryBuffer() {
    this(1024);
  }

  public BinaryBuffer(int initialCapacity) {
    data = new byte[Math.max(initialCapacity, 16)];
  }

  /** Room for initialUnits values of unitSize bytes each, such as 2-byte characters. */
  public BinaryBuffer(int unitSize, int initialUnits) {
    this(unitSize * initialUnits);
  }

  private void ensure(long end) throws DrdaException {
    if (end > Integer.MAX_VALUE - 8) {
      throw new DrdaException(6066);
    }
    if (end > data.length) {
      data = Arrays.copyOf(data, (int) Math.max(end, Math.min(Integer.MAX_VALUE - 8, 2L * data.length)));
    }
  }

  @Override
  public int write(long position, byte[] bytes, int offset, int count) throws DrdaException {
    ensure(position + count);
    System.arraycopy(bytes, offset, data, (int) position, count);
    length = (int) Math.max(length, position + count);
    return count;
  }

  /** Writes one byte at position. */
  public void putByte(int position, byte b) throws DrdaException {
    write(position, new byte[]{b}, 0, 1);
  }

  /** Writes count bytes from bytes[offset] at position; returns the count. */
  public int putBytes(int position, byte[] bytes, int offset, int count) throws DrdaException {
    return write(position, bytes, offset, count);
  }

  public void setByte(long position, byte b) throws DrdaException {
    putByte((int) position, b);
  }

  /** Appends count bytes from bytes[offset]. */
  public void write(byte[] bytes, int offset, int count) throws DrdaException {
    write(length, bytes, offset, count);
  }

  /** Writes the rest of the stream from position; returns the count of bytes written. */
  public long write(long position, java.io.InputStream in) throws DrdaException {
    byte[] chunk = new byte[8192];
    long at = position;
    try {
      for (int n; (n = in.read(chunk)) != -1; at += n)
        write(at, chunk, 0, n);
    } catch (java.io.IOException e) {
      throw new DrdaException(1000, e.getMessage());
    }
    return at - position;
  }

  /** Copies count bytes from position into dest[offset]; returns the count copied. */
  public int copyTo(long position, byte[] dest, int offset, int count) throws DrdaException {
    return read(position, dest, offset, count);
  }

  public int fill(long position, byte[] dest, int offset, int count) throws DrdaException {
    return read(position, dest, offset, count);
  }

  /** Lets go of the storage, as release does. */
  public void dispose(boolean release) throws DrdaException {
    release(1);
  }

  @Override
  public int read(long position, byte[] bytes, int offset, int count) throws DrdaException {
    int n = (int) Math.max(0, Math.min(count, length - position));
    System.arraycopy(data, (int) position, bytes, offset, n);
    return n;
  }

  @Override
  public byte byteAt(long position) throws DrdaException {
    if (position < 0 || position >= length) {
      throw new DrdaException(6068);
    }
    return data[(int) position];
  }

  @Override
  public void truncate(long newLength) {
    length = (int) Math.min(length, Math.max(0, newLength));
  }

  /** Empties the buffer, keeping its storage. */
  public void truncate() throws DrdaException {
    length = 0;
  }

  @Override
  public long length() {
    return length;
  }

  @Override
  public void release(int how) {
    data = new byte[16];
    length = 0;
  }

  @Override
  public void close(boolean release) {
    release(1);
  }

  /** Appends each byte written to the stream. */
  public OutputStream getOutputStream() {
    return new OutputStream() {
      @Override
      public void write(int b) throws java.io.IOException {
        write(new byte[]{(byte) b}, 0, 1);
      }

      @Override
      public void write(byte[] b, int off, int len) throws java.io.IOException {
        try {
          BinaryBuffer.this.write(length, b, off, len);
        } catch (DrdaException e) {
          throw e.toIOException();
        }
      }
    };
  }

  /** Reads the bytes held when the stream is read, from the start. */
  public InputStream getInputStream() {
    return new InputStream() {
      private int pos;

      @Override
      public int read() {
        return pos < length ? data[pos++] & 0xFF : -1;
      }

      @Override
      public int read(byte[] b, int off, int len) throws java.io.IOException {
        if (len == 0) {
          return 0;
        }
        int n;
        try { n = BinaryBuffer.this.read(pos, b, off, len); } catch (DrdaException e) { throw new java.io.IOException(e); }
        pos += n;
        return n == 0 ? -1 : n;
      }
    };
  }
}
