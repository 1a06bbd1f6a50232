package com.zalmeto.aperturedatastudio.jdbc.db2.util;

import java.util.Arrays;

/**
 * The chars of a character LOB value held in memory, addressed by 0-based offsets; they are
 * written as chars or decoded from a code page's bytes, and read as chars or encoded to bytes.
 */
public class CharBufferHolder {

  private char[] chars;
  private int length;

  public CharBufferHolder() {
    this(1024);
  }

  public CharBufferHolder(int initialCapacity) {
    chars = new char[Math.max(initialCapacity, 16)];
  }

  private void ensure(long end) throws DrdaException {
    if (end > Integer.MAX_VALUE - 8) {
      throw new DrdaException(6066);
    }
    if (end > chars.length) {
      chars = Arrays.copyOf(chars, (int) Math.max(end, Math.min(Integer.MAX_VALUE - 8, 2L * chars.length)));
    }
  }

  public long length() {
    return length;
  }

  /** Empties the holder, keeping its storage. */
  public void truncate() throws DrdaException {
    length = 0;
  }

  /** Writes count chars from src[offset] at position; returns the count. */
  public int writeChars(long position, char[] src, int offset, int count) throws DrdaException {
    ensure(position + count);
    System.arraycopy(src, offset, chars, (int) position, count);
    length = (int) Math.max(length, position + count);
    return count;
  }

  /** Reads up to count chars from position into dest[offset]; returns the count read, -1 at the end. */
  public int readChars(long position, char[] dest, int offset, int count) throws DrdaException {
    if (position >= length) {
      return -1;
    }
    int n = (int) Math.min(count, length - position);
    System.arraycopy(chars, (int) position, dest, offset, n);
    return n;
  }

  /**
   * Decodes count bytes from src[offset] with the workspace and writes the chars at position;
   * returns the chars written, and the bytes consumed in consumed[0].
   */
  public int write(long position, byte[] src, int offset, int count, Workspace workspace, int[] consumed) throws DrdaException {
    char[] decoded = new char[count + 2];
    int n = workspace.convert(src, offset, count, decoded, 0, decoded.length, false);
    consumed[0] = workspace.bytesConsumed();
    return writeChars(position, decoded, 0, n);
  }

  /**
   * Encodes the chars from position with the state into dest[offset] (at most count bytes);
   * returns the bytes written, and the chars consumed in consumed[0].
   */
  public int readInto(long position, byte[] dest, int offset, int count, ConverterState state, int[] consumed) throws DrdaException {
    int available = (int) Math.max(0, length - position);
    int n = state.transfer(chars, (int) Math.min(position, length), available, dest, offset, count, false);
    consumed[0] = state.getConsumed();
    return n;
  }

  public int encodeBuffer(long position, byte[] dest, int offset, int count, ConverterState state, int[] consumed) throws DrdaException {
    return readInto(position, dest, offset, count, state, consumed);
  }
}
