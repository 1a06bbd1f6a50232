package com.zalmeto.aperturedatastudio.jdbc.db2.util;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Files named by connection properties.
 */
public final class FileUtils {
  private FileUtils() {
  }

  /**
   * The named file; a relative name is taken against the working directory. A missing file
   * throws, naming the property that gave it.
   */
  public static File resolveFile(String name, String propertyName) throws FileNotFoundException {
    if (name == null) {
      throw new FileNotFoundException(propertyName + " is not set");
    }
    File file = new File(name).getAbsoluteFile();
    if (!file.isFile()) {
      throw new FileNotFoundException(propertyName + ": " + file.getPath());
    }
    return file;
  }
}
