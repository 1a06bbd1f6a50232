package com.zalmeto.aperturedatastudio.jdbc.postgresql.portal.impl.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens files for reading.
 */
public final class FileStreams {

  private FileStreams() {
  }

  public static InputStream open(File file) throws IOException {
    return new BufferedInputStream(new FileInputStream(file));
  }
}
