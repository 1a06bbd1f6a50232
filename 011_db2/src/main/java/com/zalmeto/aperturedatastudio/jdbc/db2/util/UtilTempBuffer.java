package com.zalmeto.aperturedatastudio.jdbc.db2.util;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A growable store of bytes addressed by 0-based offsets, which holds the value of a LOB while
 * the driver works on it.
 */
public interface UtilTempBuffer {

  /** Writes count bytes from data[offset] at position; returns the count written. */
  int write(long position, byte[] data, int offset, int count) throws DrdaException;

  /** Reads up to count bytes from position into data[offset]; returns the count read, 0 at the end. */
  int read(long position, byte[] data, int offset, int count) throws DrdaException;

  byte byteAt(long position) throws DrdaException;

  /** Keeps the first newLength bytes. */
  void truncate(long newLength) throws DrdaException;

  long length();

  /** The same as length. */
  default long size() {
    return length();
  }

  /** Empties the buffer, keeping its storage. */
  void truncate() throws DrdaException;

  /** A stream that appends each byte written. */
  OutputStream getOutputStream();

  /** A stream of the bytes held, from the first. */
  InputStream getInputStream();

  /** Lets go of the storage; the buffer is empty afterwards. */
  void release(int how) throws DrdaException;

  /** Lets go of the storage, as release(int) does. */
  default void release(boolean all) throws DrdaException {
    release(all ? 1 : 0);
  }

  /** Lets go of the storage; the buffer is empty afterwards. */
  void close(boolean release) throws DrdaException;
}
