package com.zalmeto.aperturedatastudio.jdbc.jira.snoop;

import java.io.IOException;
import java.io.InputStream;

//////////////////////////////////////////////////////////////////////////////
//
//   Class : SnoopInputStream
//
//   Use   : Acts as a wrapper for the input stream that we are snooping.
//

class SnoopInputStream extends InputStream {
  //////////////////////////////////////////////////////////////////////////////
  ///     Data Members
  //////////////////////////////////////////////////////////////////////////////

  /**
   * Revision keyword filled in by the source control system.
   */
  private static String footprint = "$Revision$";

  /**
   * Every call goes through scope.inputStream. Only bytes returned by read are recorded, tagged 2,
   * and skipped bytes are not recorded.
   */
  private Snoop scope;
  private int counter = 0;

  /**
   * Reused for every single-byte read, so one instance must not be read from two threads at once.
   */
  private byte[] singleByte = new byte[1];

  SnoopInputStream(Snoop scope) {
    this.scope = scope;
  }

  //////////////////////////////////////////////////////////////////////////////
  ///// Methods
  //////////////////////////////////////////////////////////////////////////////

  //////////////////////////////////////////////////////////////////////////////
  //
  //   Method : read
  //
  //   Use    : Read a byte off the input stream and
  //             pass the data to the Snoop object to deal with.
  //

  public int read() throws IOException
  {
    int result;

    // prepare runs before every read, even one that then hits end of stream.
    scope.prepare();

    result = scope.inputStream.read();
    if (result == -1) // End of stream, nothing to record
    {
      return -1;
    }

    //  Record the byte we just read.
    //
    singleByte[0] = (byte) result;
    // A byte is recorded only after a successful read, so end of stream records nothing.
    scope.record(2, singleByte, 0, 1);

    return (result);
  } // end of method read

  //////////////////////////////////////////////////////////////////////////////
  //
  //   Method : read
  //
  //   Use    : Read data off the input stream and
  //             pass the data to the Snoop object to deal with.
  //

  public int read(byte b[], int off, int len) throws IOException
  {
    int result;

    scope.prepare();

    // A zero-length read returns 0 and records an empty range.
    result = scope.inputStream.read(b, off, len);
    if (result == -1) {
      return -1;     // don't attempt to snoop EOF
    }

    //  Record the data we just read.
    //
    scope.record(2, b, off, result);


    return (result);
  } // end of method read

  //////////////////////////////////////////////////////////////////////////////
  //
  //   Method : read
  //
  //   Use    : Read an array of bytes off the input stream.
  //

  public int read(byte b[])
      throws IOException
  {
    // Goes through the recording overload so the data is recorded exactly once.
    return (read(b, 0, b.length));
  } // end of method read

  //////////////////////////////////////////////////////////////////////////////
  //
  //   Method : available
  //
  //   Use    : Return the bytes we can read without blocking
  //

  public int available() throws IOException {
    return (scope.inputStream.available());
  }

  public void mark(int readlimit) {
    scope.inputStream.mark(readlimit);
  }

  public boolean markSupported() {
    return (scope.inputStream.markSupported());
  }

  public void reset() throws IOException {
    scope.inputStream.reset();
  }

  public long skip(long n) throws IOException {
    return (scope.inputStream.skip(n));
  }

  //////////////////////////////////////////////////////////////////////////////
  //
  //   Method : close
  //
  //   Use    : Close the underlying input stream.

  public void close()
      throws IOException {
    scope.inputStream.close();
  }

  //////////////////////////////////////////////////////////////////////

} //  End of SnoopInputStream Class
