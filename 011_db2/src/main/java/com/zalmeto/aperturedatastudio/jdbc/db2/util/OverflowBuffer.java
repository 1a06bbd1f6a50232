package com.zalmeto.aperturedatastudio.jdbc.db2.util;

/**
 * Reply bytes put aside to be read again later, first in first out: a reply cached ahead of
 * the one now read, or a cached reply handed over whole.
 */
public class OverflowBuffer {

  private BinaryBuffer store;
  private long readPosition;

  public OverflowBuffer(int initialCapacity) {
    this.store = new BinaryBuffer(initialCapacity);
  }

  /** Reads the bytes already held by content; version is the reply layout they were cached in. */
  public OverflowBuffer(BinaryBuffer content, int version) throws DrdaException {
    this.store = content == null ? new BinaryBuffer() : content;
  }

  /** The count of bytes not read yet. */
  public long size() {
    return store == null ? 0L : store.length() - readPosition;
  }

  /** Appends count bytes from bytes[offset]. */
  public void write(byte[] bytes, int offset, int count) throws DrdaException {
    if (store == null) {
      store = new BinaryBuffer();
    }
    store.write(store.length(), bytes, offset, count);
  }

  /** Reads up to count of the oldest bytes into bytes[offset]; returns the count read, -1 when empty. */
  public int read(byte[] bytes, int offset, int count) throws DrdaException {
    if (size() == 0) {
      return -1;
    }
    int n = store.read(readPosition, bytes, offset, count);
    readPosition += n;
    if (readPosition == store.length()) {
      clear();
    }
    return n;
  }

  /** Drops every byte held. */
  public void clear() {
    if (store != null) {
      store.truncate(0);
    }
    readPosition = 0;
  }

  /** Drops every byte and the storage. */
  public void close() {
    if (store != null) {
      store.release(1);
    }
    store = null;
    readPosition = 0;
  }
}
