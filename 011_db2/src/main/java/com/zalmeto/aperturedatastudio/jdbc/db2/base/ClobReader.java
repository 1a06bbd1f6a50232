package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import com.zalmeto.aperturedatastudio.jdbc.db2.util.UtilDebug;

import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;

/**
 * Reader over a clob. It keeps its own zero-based position, calls the clob with one-based
 * positions, and stops at a fixed end held in length.
 */
public class ClobReader extends Reader {
  private static String footprint = "$Revision$";
  private long position; // Current character position in the stream
  private long markPosition; // The absolute position of the last mark
  private long length; // Length of the underlying clob
  BaseExceptions exceptions; // Used to create the exceptions that are thrown

  private AbstractClob clob; // The clob from which the data are taken.
  private NativeClobAdapter owner;
  public boolean closeClobOnClose;

  public ClobReader(NativeClobAdapter owner,
                    AbstractClob implClob,
                    BaseExceptions genExc) throws SQLException {
    UtilDebug.assertTrue("Must supplay a BaseImplClob derivative", implClob != null);
    UtilDebug.assertTrue("Must supply an exception generator", genExc != null);

    this.owner = owner;

    position = 0; // Positions in the clob are 1-based
    markPosition = 0;
    clob = implClob;
    exceptions = genExc;
    // Read once, so characters added to the clob later are not seen by this reader.
    length = clob.length();

  }

  /**
   * Reads a window of lengthAsciiStream characters starting at one-based charPos. Example: charPos
   * 5 and length 10 give position 4 and length 14, so clob characters 5 to 14 are read.
   */
  public ClobReader(NativeClobAdapter owner,
                    AbstractClob implClob,
                    long charPos,
                    long lengthAsciiStream,
                    BaseExceptions genExc) throws SQLException {
    UtilDebug.assertTrue("Must supplay a BaseImplClob derivative", implClob != null);
    UtilDebug.assertTrue("Must supply an exception generator", genExc != null);

    this.owner = owner;
    position = charPos - 1; // Positions in Clob are 1-based
    clob = implClob;
    exceptions = genExc;
    length = (charPos - 1) + lengthAsciiStream; // This isn't simply lengthAsciiStream so that
                                                // read() will return -1 at the end of the stream.
    // The mark starts at the window's first character, so a reset
    // before any mark stays inside the window.
    markPosition = position;
  }

  @Override
  public int read() throws IOException {
    char[] ca = new char[1];

    if (position >= length) {
      // The next read would exceed the length of the stream
      return -1; // Don't try to read any more; there aren't any more.
    }

    try {
      // The clob position is one-based, position is zero-based
      int charsRead = clob.read(ca, 0, position + 1, 1);
      // The mask keeps the character as a non-negative int from 0 to 65535. A zero-character read
      // is end of stream and does not move the position.
      int ret = charsRead == 0 ? -1 : ca[0] & 0xffff;
      position = charsRead == 0 ? position : position + 1;
      return ret;
    }
    catch (SQLException e) {
      throw new IOException(e.getMessage());
    }
  }

  @Override
  public int read(char[] cbuf) throws IOException {
    return read(cbuf, 0, cbuf.length);
  }

  @Override
  public int read(char[] cbuf, int off, int len) throws IOException {
    int available = 0; // Number of characters available for read.

    if (position >= length) {
      // The next read would exceed the length of the stream
      return -1; // Don't try to read any more, there aren't any more.
    }

    long remain = length - position;

    // Array lengths are ints, so the remaining count is clamped to Integer.MAX_VALUE and then to
    // len.
    available = remain < Integer.MAX_VALUE ? (int) remain : Integer.MAX_VALUE;
    available = len > available ? available : len;

    try {
      long lstart = position + 1; // position is zero-based, clob.read() is one-based
      // Characters go straight into cbuf at off, with no conversion.
      int readLength = clob.read(cbuf, off, lstart, available);

      position += readLength;
      return readLength;
    }
    catch (SQLException e) {
      throw new IOException(e.getMessage());
    }
  }

  /**
   * The clob is closed only when closeClobOnClose is set; otherwise its owner must close it.
   */
  @Override
  public void close() throws IOException {
    try {
      if (closeClobOnClose) {
        clob.close();
      }

    }
    catch (SQLException e) {
      throw new IOException(e.getMessage());
    }
  }

  @Override
  public boolean markSupported() {
    return true;
  }

  @Override
  public void mark(int readAheadLimit) throws IOException {
    // A negative limit is rejected. Any other limit is ignored because the clob can be re-read
    // from any position.
    if (readAheadLimit < 0) {
      throw new IllegalArgumentException();
    }
    // Set markPosition to the current position.
    // Ignore the readAheadLimit. This implementation allows
    // us to move to any position in the stream.
    markPosition = position;
  }

  @Override
  public void reset() throws IOException {
    // If the mark has not been set, fail
    if (-1 == markPosition) {
      throw new IOException();
    }
    // Move the current position to the mark.
    position = markPosition;
  }
}
