/*
 * Writes bytes into a clob at a one-based character position that moves forward after each write.
 * Every write form funnels into write(byte[], int, int), which holds the caller-supplied lock,
 * checks that the stream is open, converts the bytes to characters with StreamUtil and hands them
 * to the clob. Closing drops the clob reference, so any later write fails in ensureOpen.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import com.zalmeto.aperturedatastudio.jdbc.db2.util.StreamUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

public class ClobOutputStream extends OutputStream {
  private static String footprint = "$Revision$";
  private NativeClobAdapter owner;
  private AbstractClob clob;
  private Object lock;
  private BaseExceptions exceptions;
  private long position; // Position of the next character to be written; 1 based
  private boolean closed;

  public ClobOutputStream(NativeClobAdapter clobOwner,
                          AbstractClob theClob,
                          long currentPosition, Object theLock,
                          BaseExceptions genExc) {

    this.owner = clobOwner;
    this.clob = theClob;
    this.lock = theLock;
    this.exceptions = genExc;

    // Position is one-based.
    if (currentPosition >= 1) {
      position = currentPosition;
    }
    else {
      position = 1;
    }
    closed = false;
  }

  @Override
  public void write(int b) throws IOException {
    byte[] ba = new byte[1];
    // Only the low 8 bits survive the cast, so 0x141 is written as 0x41.
    ba[0] = (byte) b;
    write(ba, 0, 1);
  }

  @Override
  public void write(byte[] ba) throws IOException {
    write(ba, 0, ba.length);
  }

  @Override
  public void write(byte[] ba, int offset, int count) throws IOException {
    // Streams built with the same lock object take turns through this block.
    synchronized (lock) {
      ensureOpen();

      // A zero count returns before the bounds check, so an out-of-range offset is accepted when
      // nothing is written.
      if (count == 0) {
        return;
      }

      // Check parameters for error. Offset parameter equal to array size is OK as
      // long as len parameter is zero.
      if (offset < 0 || offset + count > ba.length) {
        String args[] = new String[1];
        args[0] = new String("write");
        Exception e = exceptions.createExceptionWithArgs(6069, args);
        throw new IOException(e.getMessage());
      }
      try {
        int offStart = 0;

        char[] ca = StreamUtil.bytesToChars(ba, offset, count);

        int charsWritten = clob.write(position, ca, offset, count);
        position += count;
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
    clob = null;
  }

  void ensureOpen() throws IOException {
    if (clob == null) {
      Exception e = exceptions.createException(6009);
      throw new IOException(e.getMessage());
    }
  }
}
