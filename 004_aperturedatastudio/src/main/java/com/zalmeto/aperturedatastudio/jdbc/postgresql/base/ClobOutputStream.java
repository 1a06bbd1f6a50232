package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes ASCII bytes into a clob, one char per byte, through a ClobWriter.
 */
public class ClobOutputStream extends OutputStream {

  private final ClobWriter writer;

  public ClobOutputStream(ClobWrapper owner, NativeClob clob, long pos, Object lock, BaseExceptions exceptions) {
    this.writer = new ClobWriter(owner, clob, pos, lock, exceptions);
  }

  @Override
  public void write(int b) throws IOException {
    writer.write(new char[] {(char) (b & 0xff)}, 0, 1);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    char[] chars = new char[len];
    for (int i = 0; i < len; i++) {
      chars[i] = (char) (b[off + i] & 0xff);
    }
    writer.write(chars, 0, len);
  }

  @Override
  public void close() {
    writer.close();
  }
}
