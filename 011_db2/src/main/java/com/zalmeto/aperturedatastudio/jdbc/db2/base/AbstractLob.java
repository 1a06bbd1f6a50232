package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/** A LOB value supplied as a stream; the stream is held as given until it is read or buffered. */
public abstract class AbstractLob extends BaseData {
  protected InputStream stream;

  protected void init(BaseConnection c) {
    setConnection(c);
  }

  /** Takes the value of another binding. */
  public void setBinding(BaseData bd) throws SQLException {
    populate(bd);
    if (bd instanceof AbstractLob)
      stream = ((AbstractLob) bd).stream;
  }

  @Override
  public void setData(int type, Object object) throws SQLException {
    this.type = type;
    pendingConversion = false;
    pendingObjects = null;
    isNull = object == null;
    stream = (InputStream) object;
  }

  @Override
  public Object getObject() throws SQLException {
    return isNull ? null : stream;
  }

  /** Writes the null flag, then the bytes the stream still holds; the stream is kept readable. */
  @Override
  public void write(ProtocolWriter pw) throws SQLException {
    pw.writeBoolean(isNull);
    if (isNull)
      return;
    byte[] bytes;
    try {
      bytes = stream.readAllBytes();
    } catch (IOException e) {
      throw new SQLException(e.getMessage(), "HY000", e);
    }
    stream = new ByteArrayInputStream(bytes);
    pw.writeStream(new ByteArrayInputStream(bytes), false);
  }

  @Override
  public void read(ProtocolReader pr) throws SQLException {
    isNull = pr.readBoolean();
    stream = isNull ? null : pr.readStream();
  }
}
