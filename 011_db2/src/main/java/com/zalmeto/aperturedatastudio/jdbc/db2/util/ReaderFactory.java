package com.zalmeto.aperturedatastudio.jdbc.db2.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Makes readers over XML byte streams, in the encoding their byte order mark names (UTF-8 when
 * there is none).
 */
public class ReaderFactory {

  private Charset defaultCharset;

  /** Sets the encoding used for streams without a byte order mark: UTF-8, the XML default. */
  public void initialize() {
    defaultCharset = StandardCharsets.UTF_8;
  }

  public Reader createReader(InputStream in) throws DrdaException {
    BufferedInputStream bin = new BufferedInputStream(in);
    Charset charset = defaultCharset;
    try {
      bin.mark(3);
      int b0 = bin.read();
      int b1 = bin.read();
      int b2 = bin.read();
      bin.reset();
      if (b0 == 0xFE && b1 == 0xFF) {
        charset = StandardCharsets.UTF_16BE;
        bin.skip(2);
      } else if (b0 == 0xFF && b1 == 0xFE) {
        charset = StandardCharsets.UTF_16LE;
        bin.skip(2);
      } else if (b0 == 0xEF && b1 == 0xBB && b2 == 0xBF) {
        bin.skip(3);
      }
    } catch (IOException e) {
      throw new DrdaException(6009, e.getMessage());
    }
    return new InputStreamReader(bin, charset);
  }
}
