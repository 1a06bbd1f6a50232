package com.zalmeto.aperturedatastudio.jdbc.db2;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.AbstractBlob;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.BlobData;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.BinaryBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.sql.SQLException;

/** The Blob of a BLOB value: its bytes are those of the value holder, inline or in its buffer. */
public class DB2ImplBlob extends AbstractBlob {
  private final DB2ImplConnection connection;
  private BlobData data;

  public DB2ImplBlob(DB2ImplConnection connection, BlobData data) {
    super(connection.exceptions);
    this.connection = connection;
    this.data = data;
  }

  private BlobData open() throws SQLException {
    if (data == null || connection.connectionState == 1)
      throw exceptions.createException(6009);
    return data;
  }

  /** The bytes held inline, or null when the value is in a buffer. */
  public byte[] getCachedBytes() throws SQLException {
    return open().getRawStream() == null ? open().getBinary() : null;
  }

  public long getCachedLength() throws SQLException {
    return open().getLongData();
  }

  public BinaryBuffer getRawStream() throws SQLException {
    return open().getRawStream();
  }

  @Override
  public int read(byte[] bytes, int bytesOffset, long blobOffset, int numBytesToRead) throws SQLException {
    try {
      return open().readBytes(blobOffset - 1, bytes, bytesOffset, numBytesToRead);
    } catch (DrdaException e) {
      throw exceptions.toSQLException(e);
    }
  }

  @Override
  public int write(long blobOffset, byte[] bytes, int bytesOffset, int numBytesToWrite) throws SQLException {
    try {
      open().writeBytes(blobOffset - 1, bytes, bytesOffset, numBytesToWrite);
      return numBytesToWrite;
    } catch (DrdaException e) {
      throw exceptions.toSQLException(e);
    }
  }

  @Override
  public long search(byte[] pattern, long blobStartPos) throws SQLException {
    long length = length();
    byte[] window = new byte[pattern.length];
    for (long at = blobStartPos; at + pattern.length - 1 <= length; at++) {
      if (read(window, 0, at, pattern.length) == pattern.length && java.util.Arrays.equals(window, pattern))
        return at;
    }
    return -1;
  }

  @Override
  public void truncate(long len) throws SQLException {
    BlobData value = open();
    if (len < value.getLongData())
      value.setLongData(len);
  }

  @Override
  public long length() throws SQLException {
    return open().getLongData();
  }

  /** Lets go of the value; later calls fail. */
  @Override
  public void close() {
    data = null;
  }
}
