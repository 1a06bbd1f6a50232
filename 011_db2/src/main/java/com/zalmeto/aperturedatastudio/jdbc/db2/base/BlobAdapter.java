package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * The java.sql.Blob over an AbstractBlob. Positions are counted from 1. The Blob is unusable once
 * freed or when its connection has ended (6009); a lost connection marks the connection failed.
 */
public class BlobAdapter implements Blob {
  private AbstractBlob blob;
  private final BaseConnection connection;
  private final BaseExceptions exceptions;

  public BlobAdapter(AbstractBlob blob, BaseConnection connection, BaseExceptions exceptions) {
    this.blob = blob;
    this.connection = connection;
    this.exceptions = exceptions;
  }

  private AbstractBlob open() throws SQLException {
    if (blob == null || (connection != null
        && (connection.clientContext == null || connection.clientContext.connectionState == 1)))
      throw exceptions.createException(6009);
    return blob;
  }

  private SQLException failed(SQLException e) {
    if (connection != null && connection.isConnectionFailure(e)) {
      connection.markConnectionFailed(null);
      blob = null;
      return exceptions.createException(6150);
    }
    return e;
  }

  @Override
  public long length() throws SQLException {
    try {
      return open().length();
    } catch (SQLException e) {
      throw failed(e);
    }
  }

  @Override
  public byte[] getBytes(long pos, int length) throws SQLException {
    if (pos < 1 || length < 0)
      throw exceptions.createException(6006, new String[]{Long.toString(pos)});
    try {
      int n = (int) Math.max(0, Math.min(length, open().length() - pos + 1));
      byte[] bytes = new byte[n];
      int read = n == 0 ? 0 : blob.read(bytes, 0, pos, n);
      return read == n ? bytes : java.util.Arrays.copyOf(bytes, Math.max(read, 0));
    } catch (SQLException e) {
      throw failed(e);
    }
  }

  @Override
  public InputStream getBinaryStream() throws SQLException {
    return new ByteArrayInputStream(getBytes(1, (int) Math.min(Integer.MAX_VALUE, length())));
  }

  @Override
  public InputStream getBinaryStream(long pos, long length) throws SQLException {
    return new ByteArrayInputStream(getBytes(pos, (int) Math.min(Integer.MAX_VALUE, length)));
  }

  @Override
  public long position(byte[] pattern, long start) throws SQLException {
    try {
      return open().search(pattern, start);
    } catch (SQLException e) {
      throw failed(e);
    }
  }

  @Override
  public long position(Blob pattern, long start) throws SQLException {
    return position(pattern.getBytes(1, (int) pattern.length()), start);
  }

  @Override
  public int setBytes(long pos, byte[] bytes) throws SQLException {
    return setBytes(pos, bytes, 0, bytes.length);
  }

  @Override
  public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
    try {
      return open().write(pos, bytes, offset, len);
    } catch (SQLException e) {
      throw failed(e);
    }
  }

  @Override
  public OutputStream setBinaryStream(final long pos) throws SQLException {
    open();
    return new OutputStream() {
      private long at = pos;

      @Override
      public void write(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
      }

      @Override
      public void write(byte[] b, int off, int len) throws IOException {
        try {
          at += setBytes(at, b, off, len);
        } catch (SQLException e) {
          throw new IOException(e.getMessage(), e);
        }
      }
    };
  }

  @Override
  public void truncate(long len) throws SQLException {
    try {
      open().truncate(len);
    } catch (SQLException e) {
      throw failed(e);
    }
  }

  @Override
  public void free() throws SQLException {
    if (blob != null) {
      blob.close();
      blob = null;
    }
  }
}
