package com.zalmeto.aperturedatastudio.jdbc.db2.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Converts character LOB values to the UTF-8 bytes an XML value is sent as.
 */
public class LobConverter {

  /** Encodes up to length chars of the reader into out. */
  public void convertCharsToBytes(Reader reader, long length, ByteArrayOutputStream out) throws DrdaException {
    char[] chunk = new char[4096];
    StringBuilder sb = new StringBuilder();
    try {
      for (long left = length; left > 0; ) {
        int n = reader.read(chunk, 0, (int) Math.min(chunk.length, left));
        if (n < 0) {
          break;
        }
        sb.append(chunk, 0, n);
        left -= n;
      }
    } catch (IOException e) {
      throw new DrdaException(6009, e.getMessage());
    }
    byte[] bytes = sb.toString().getBytes(StandardCharsets.UTF_8);
    out.write(bytes, 0, bytes.length);
  }

  public byte[] convertStringToBytes(String value) throws DrdaException {
    return value.getBytes(StandardCharsets.UTF_8);
  }
}
