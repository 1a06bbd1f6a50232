package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import com.zalmeto.aperturedatastudio.jdbc.db2.util.JvmVersion;

/** What the running Java platform offers the driver. */
public final class BaseEnvironment {

  private BaseEnvironment() {
  }

  /** Streams of unknown length can be sent as BLOB values from JDBC 4 (Java 6) on. */
  public static boolean supportsStreamAsBlob() {
    return JvmVersion.getVersion() >= 1.6;
  }
}
