/*
 * Per-request context passed through parsing and writing, giving access to buffers, logging, the
 * object type, connection settings and the row adapter.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap;

import java.util.logging.Logger;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.RowLimiter;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.RightNowConnectionSettings;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.ObjectType;

public interface RequestContext {
  StringBuilder getBuilder();

  char[] readChars(int length);

  Logger getLogger();

  ObjectType getObjectType();

  int getBufferSize();

  /**
   * ObjectOperations reads processing options from the settings returned here.
   */
  RightNowConnectionSettings getObjectParser();

  byte[] readBytes(int length);

  RowLimiter getAdapter();

  void reset();
}
