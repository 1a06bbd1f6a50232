package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

import java.sql.SQLException;

/**
 * The character LOB behind a ClobWrapper. Positions are 1-based.
 */
public interface NativeClob {

  long getLength() throws SQLException;

  boolean isLengthKnown();

  /** Reads up to count chars from clob position pos into buf at off; returns the count read. */
  int read(char[] buf, int off, long pos, int count) throws SQLException;

  /** Writes count chars from buf at off to clob position pos; returns the count written. */
  int write(long pos, char[] buf, int off, int count) throws SQLException;

  /** The position of pattern at or after start, or -1. */
  long position(String pattern, long start) throws SQLException;

  void truncate(long length) throws SQLException;

  void close() throws SQLException;

  /** How many chars a cache in front of this clob should hold; 0 for none. */
  long getCacheSize();

  boolean supportsSearch();
}
