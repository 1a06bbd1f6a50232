package com.zalmeto.aperturedatastudio.jdbc.postgresql.util;

import java.io.File;

/**
 * File name helpers.
 */
public final class FileUtil {

  private FileUtil() {
  }

  /**
   * Resolves a path; a leading "~" is the user's home. When the path names a folder and a default
   * file name is given, the file of that name inside the folder is meant.
   */
  public static File toFile(String path, String defaultName) {
    if (path.startsWith("~")) {
      path = System.getProperty("user.home") + path.substring(1);
    }
    File file = new File(path);
    if (defaultName != null && file.isDirectory()) {
      file = new File(file, defaultName);
    }
    return file;
  }
}
