package com.zalmeto.aperturedatastudio.jdbc.db2.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the UTF-8 bytes of an XML value as characters.
 */
public class StreamToReader extends InputStreamReader {

  public StreamToReader(InputStream in) {
    super(in, StandardCharsets.UTF_8);
  }
}
