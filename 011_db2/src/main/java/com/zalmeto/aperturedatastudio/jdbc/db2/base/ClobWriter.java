package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;

/**
 * This implementation of java.io.Writer accepts data in the form of
 * Unicode characters and writes that data to a Clob value.
 */
public class ClobWriter extends Writer {
  private static String footprint = "$Revision$";
  private NativeClobAdapter owner;
  private AbstractClob clob; // The Clob object to which data will be written
  private Object lock;
  private BaseExceptions exceptions;
  private long position; // Position of the next character to be written; 1 based
  private boolean closed;

  /**
   * Positions below 1, including 0 and negatives, start writing at the first character of the
   * clob.
   */
  public ClobWriter(NativeClobAdapter clobOwner,
                    AbstractClob dsClob,
                    long currentPosition, Object theLock,
                    BaseExceptions genExc) {

    this.owner = clobOwner;
    this.clob = dsClob;
    this.lock = theLock;
    this.exceptions = genExc;

    // position is one-based.
    if (currentPosition >= 1) {
      position = currentPosition;
    }
    else {
      position = 1;
    }
    closed = false;
  }

  @Override
  public void write(int c) throws IOException {
    char[] ca = new char[1];
    // The cast keeps the low 16 bits of c and drops the rest.
    ca[0] = (char) c;
    write(ca, 0, 1);
  }

  @Override
  public void write(char cbuf[]) throws IOException {
    write(cbuf, 0, cbuf.length);
  }

  @Override
  public void write(char[] cbuf, int offset, int count) throws IOException {
    // Writers sharing this lock cannot interleave their position updates.
    synchronized (lock) {
      ensureOpen();

      // An empty write returns before the bounds check, so any offset is accepted when count is 0.
      if (count == 0) {
        return;
      }

      // Check parameters for error. Offset parameter equal to array size is OK as
      // long as len parameter is zero.
      if (offset < 0 || offset + count > cbuf.length) {
        String args[] = new String[1];
        args[0] = new String("write");
        Exception e = exceptions.createExceptionWithArgs(6069, args);
        throw new IOException(e.getMessage());
      }
      try {
        int charsWritten = clob.write(position, cbuf, offset, count);
        // Position advances by the characters actually written, and then a short write raises
        // 6079.
        position += charsWritten;
        if (charsWritten != count) {
          throw exceptions.createException(6079);
        }

      }
      catch (SQLException e) {
        throw new IOException(e.getMessage());
      }
    }
  }

  @Override
  public void close() throws IOException {
    // Only the reference is dropped; the clob is not closed. ensureOpen fails every later write
    // with 6009.
    clob = null;
  }

  /**
   * No data is buffered, so there is nothing to flush.
   */
  @Override
  public void flush() throws IOException {
    // Data is written directly; nothing to flush.

  }

  void ensureOpen() throws IOException {
    if (clob == null) {
      Exception e = exceptions.createException(6009);
      throw new IOException(e.getMessage());
    }
  }
}
