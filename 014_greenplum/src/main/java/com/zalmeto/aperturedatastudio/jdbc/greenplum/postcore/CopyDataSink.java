package com.zalmeto.aperturedatastudio.jdbc.greenplum.postcore;

import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;

/**
 * Where the rows of a COPY are encoded to.
 */
public interface CopyDataSink {
  void writeByte(byte b) throws SQLException;

  void writeBytes(byte[] buffer, int offset, int length) throws SQLException;

  void writeEscapeByte(byte c) throws SQLException;

  void writeHex(byte[] b) throws SQLException;

  void writeAscii(String s) throws SQLException;

  void writeUtf8(String s) throws SQLException;

  void writeStream(Reader data) throws SQLException, IOException;
}
