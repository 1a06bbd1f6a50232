package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class SearchableBlobTest {

  /** A blob over an array, 1-based like the driver's blobs. */
  private static final class ArrayBlob extends AbstractBlob {
    private final byte[] data;

    ArrayBlob(byte[] data) {
      super(new BaseExceptions("DB2"));
      this.data = data;
    }

    @Override public int read(byte[] bytes, int off, long pos, int n) { System.arraycopy(data, (int) pos - 1, bytes, off, n); return n; }
    @Override public int write(long pos, byte[] bytes, int off, int n) { System.arraycopy(bytes, off, data, (int) pos - 1, n); return n; }
    @Override public long search(byte[] bytes, long pos) { return -1; }
    @Override public void truncate(long len) { }
    @Override public long length() { return data.length; }
    @Override public void close() { }
  }

  @Test
  void searchAndReadGoThroughTheCache() throws SQLException {
    SearchableBlob blob = new SearchableBlob(new ArrayBlob("abcabcx".getBytes(StandardCharsets.US_ASCII)), new BaseExceptions("DB2"));
    assertEquals(2, blob.search("bc".getBytes(StandardCharsets.US_ASCII), 1));
    assertEquals(5, blob.search("bc".getBytes(StandardCharsets.US_ASCII), 3));
    assertEquals(7, blob.search("x".getBytes(StandardCharsets.US_ASCII), 1));
    assertEquals(-1, blob.search("zz".getBytes(StandardCharsets.US_ASCII), 1));
    byte[] out = new byte[3];
    blob.read(out, 0, 4, 3);
    assertArrayEquals("abc".getBytes(StandardCharsets.US_ASCII), out);
  }
}
