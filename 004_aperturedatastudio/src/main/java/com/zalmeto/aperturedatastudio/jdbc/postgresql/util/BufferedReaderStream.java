package com.zalmeto.aperturedatastudio.jdbc.postgresql.util;

import java.io.BufferedReader;
import java.io.Reader;

/**
 * A buffered reader whose buffer is no larger than the data it is known to hold.
 */
public class BufferedReaderStream extends BufferedReader {

  public BufferedReaderStream(Reader in, long dataLength) {
    super(in, (int) Math.max(1, Math.min(dataLength, 0x20000L)));
  }
}
