package com.zalmeto.aperturedatastudio.jdbc.jira.snoop;

import java.io.IOException;
import java.io.OutputStream;

//////////////////////////////////////////////////////////////////////////////
//
//   Class : SnoopOutputStream
//
//   Use   : Acts as a wrapper for the output stream that we are snooping.
//


class SnoopOutputStream extends OutputStream {
  //////////////////////////////////////////////////////////////////////////////
  ///     Data Members
  //////////////////////////////////////////////////////////////////////////////

  /**
   * Revision keyword filled in by the source control system.
   */
  private static String footprint = "$Revision$";

  /**
   * Each write is recorded, tagged 1, before being passed to scope.outputStream. The data stays
   * recorded even if the write then throws.
   */
  private Snoop scope;

  /**
   * Reused for every single-byte write, so one instance must not be written from two threads at
   * once.
   */
  private byte[] singleByte = new byte[1];

  SnoopOutputStream(Snoop scope) {
    this.scope = scope;
  }

  //////////////////////////////////////////////////////////////////////////////
  ///// Methods
  //////////////////////////////////////////////////////////////////////////////

  //////////////////////////////////////////////////////////////////////////////
  //
  //   Method : write
  //
  //   Use    : Write one byte to the output stream
  //             and record the data.
  //

  public void write(int b) throws IOException {
    //  Record the data we write.
    //
    singleByte[0] = (byte) b;
    scope.record(1, singleByte, 0, 1);

    // The original int is passed on, and the stream writes only its low 8 bits, matching the
    // recorded byte.
    scope.outputStream.write(b);
  } // end of method write


  //////////////////////////////////////////////////////////////////////////////
  //
  //   Method : write
  //
  //   Use    : Write a byte array to the output stream
  //             and record the data.
  //

  public void write(byte[] b, int offset, int len) throws IOException {
    //  Record the data we write.
    //
    scope.record(1, b, offset, len);

    scope.outputStream.write(b, offset, len);
  } // end of method write

  //////////////////////////////////////////////////////////////////////////////
  //
  //   Method : write
  //
  //   Use    : Write a byte array to the output stream
  //             and record the data.
  //

  public void write(byte[] b) throws IOException {
    // Goes through the recording overload so the bytes are recorded once.
    write(b, 0, b.length);
  } // end of method write

  //////////////////////////////////////////////////////////////////////////////
  //
  //   Method : flush
  //
  //   Use    : Flush the output stream
  //

  public void flush()
      throws IOException {
    scope.outputStream.flush();
  }

  //////////////////////////////////////////////////////////////////////////////
  //
  //   Method : close
  //
  //   Use    : Close the underlying output stream.
  //

  public void close()
      throws IOException {
    scope.outputStream.close();
  }

  //////////////////////////////////////////////////////////////////////

} //  End of SnoopOutputStream Class
