package com.zalmeto.aperturedatastudio.jdbc.db2;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.AbstractClob;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.BaseModifiedFormattedData;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharBufferHolder;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.sql.SQLException;

/** The Clob of a CLOB value: its characters are those of the value holder, inline or in its buffer. */
public class DB2ImplClob extends AbstractClob {
  private final DB2ImplConnection connection;
  private BaseModifiedFormattedData data;

  public DB2ImplClob(DB2ImplConnection connection, BaseModifiedFormattedData data) {
    super(connection.exceptions);
    this.connection = connection;
    this.data = data;
  }

  private BaseModifiedFormattedData open() throws SQLException {
    if (data == null || connection.connectionState == 1)
      throw exceptions.createException(6009);
    return data;
  }

  /** The characters held inline, or null when the value is in a buffer. */
  public char[] getCharArray() throws SQLException {
    return open().getUnicodeStream() == null ? open().getChars() : null;
  }

  public CharBufferHolder getBuffer() throws SQLException {
    return open().getUnicodeStream();
  }

  public long getLength() throws SQLException {
    return open().getLength();
  }

  @Override
  public int read(char[] chars, int charsOffset, long clobOffset, int numCharsToRead) throws SQLException {
    try {
      return open().readChars(clobOffset - 1, chars, charsOffset, numCharsToRead);
    } catch (DrdaException e) {
      throw exceptions.toSQLException(e);
    }
  }

  @Override
  public int write(long clobOffset, char[] chars, int charOffset, int numCharsToWrite) throws SQLException {
    try {
      open().writeChars(clobOffset - 1, chars, charOffset, numCharsToWrite);
      return numCharsToWrite;
    } catch (DrdaException e) {
      throw exceptions.toSQLException(e);
    }
  }

  @Override
  public void truncate(long len) throws SQLException {
    BaseModifiedFormattedData value = open();
    if (len < value.getLength())
      value.setLongData(len);
  }

  @Override
  public long length() throws SQLException {
    return open().getLength();
  }

  /** Lets go of the value; later calls fail. */
  @Override
  public void close() {
    data = null;
  }
}
