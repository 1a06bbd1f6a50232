package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import com.zalmeto.aperturedatastudio.jdbc.db2.util.StreamUtil;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.UtilDebug;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * InputStream over a clob. It keeps its own zero-based position and passes one-based positions to
 * the clob. The end of the stream is the clob length read at construction.
 */
public class ClobInputStream extends InputStream {

  private static String footprint = "$Revision$";

  private long position;     // Current position in the stream
  private long markPosition; // Position set at the time of the last "mark" operation
  private long length;       // Length of the stream

  BaseExceptions exceptions;

  private AbstractClob clob; // The Clob value from which to read
  private NativeClobAdapter owner;

  public boolean closeClobOnClose;

  public ClobInputStream(NativeClobAdapter owner,
                         AbstractClob clob,
                         BaseExceptions genExc) throws SQLException {
    // Debug - instantiate this class with an appropriate underlying implementation
    UtilDebug.assertTrue("Must supplay a BaseImplClob derivative", clob != null);
    UtilDebug.assertTrue("Must supply an exception generator", genExc != null);

    this.owner = owner;

    position = 0; // Positions in the clob are 1-based
    markPosition = 0;
    this.clob = clob;
    exceptions = genExc;
    // Read once, so characters added to the clob later are not seen by this stream.
    length = clob.length();
  }

  // Read one character. The next chacater to be read is at index
  // "position". Therefore, the next character should be placed at index
  // 0 of the array.
  @Override
  public int read() throws IOException {
    char[] ca = new char[1];

    if (position >= length) {
      return -1; // Don't try to read any more; there aren't any more.
    }

    try {
      // Converts the zero-based position to the clob's one-based index; position 0 reads clob
      // character 1.
      int charsRead = clob.read(ca, 0, position + 1, 1);

      // A zero-character read is treated as end of stream and leaves the position where it was.
      // A character above 255 reads as '?', as in the bulk read.
      int ret = charsRead == 0 ? -1 : (ca[0] < 256 ? ca[0] : '?');
      position = charsRead == 0 ? position : position + 1;
      return ret;
    }
    catch (SQLException e) {
      throw new IOException(e.getMessage());
    }
  }

  @Override
  public int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    int available = 0; // Number of bytes available for read.

    if (position >= length) {
      return -1; // Don't try to read any more, there aren't any more.
    }

    long remain = length - position;

    // Array lengths are ints, so the remaining count is clamped to Integer.MAX_VALUE and then to
    // len. Example: length 10, position 4, len 100 gives 6.
    available = remain < Integer.MAX_VALUE ? (int) remain : Integer.MAX_VALUE;
    available = len > available ? available : len;

    try {
      long lstart = position + 1; // position is zero-based, clob.read() is one-based

      char[] cb = new char[available]; // Take data as Unicode
      int readLength = clob.read(cb, 0, lstart, available);

      // Only the readLength characters actually returned are copied into b, starting at off.
      StreamUtil.copyCharsToBytes(cb, 0, b, off, readLength);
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

  /**
   * Any earlier position can be re-read from the clob, so the mark has no read-ahead limit.
   */
  @Override
  public void mark(int readAheadLimit) {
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
