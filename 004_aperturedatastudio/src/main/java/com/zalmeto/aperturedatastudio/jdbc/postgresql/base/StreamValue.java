package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * A value read from a stream (kinds 166 binary, 172 character), closed with its statement.
 */
public class StreamValue extends DataValue {

  public StreamValue(int type, InputStream stream) {
    super(type, stream);
  }

  public void closeStream() throws SQLException {
    try {
      ((InputStream) getObject()).close();
    } catch (IOException e) {
      throw new SQLException(e.getMessage(), "HY000", e);
    }
  }
}
