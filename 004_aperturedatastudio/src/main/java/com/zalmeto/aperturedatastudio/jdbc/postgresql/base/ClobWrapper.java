/*
 * Adapts a native clob to the JDBC Clob interface. Most operations take the shared lock and reject
 * the call with 6009 when the native clob is gone, or when the connection has no implementation or
 * is in state 1; they then delegate to the native clob. At construction, wrapNativeClob may put a
 * CachedClob in front of the native clob and, when not lazy, a SearchableClob; position() does the
 * non-lazy layering on first use. A dead-connection error closes the connection and drops the
 * native clob. Each stream getter closes the previous stream in its slot, and free() closes every
 * slot and the native clob.
 */
package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

import com.zalmeto.aperturedatastudio.jdbc.postgresql.util.BufferedReaderStream;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.util.UtilDebug;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * <p>ClobWrapper class</p> 
 * 
 */
public class ClobWrapper implements Clob {
   
  private static String footprint = "$Revision$";
  
  /**
   * May be layered by wrapNativeClob. It becomes null after free() or after a dead-connection
   * error, and every guarded operation checks for that.
   */
  private NativeClob nativeClob;
  /**
   * Holds the stream last returned by getAsciiStream or getAsciiStreamWithFlag. It is closed when
   * a newer one replaces it, or by free().
   */
  private InputStream inputStream;
  /**
   * Holds the reader last returned by any of the three character-stream getters. It is closed when
   * a newer one replaces it, or by free().
   */
  private Reader reader;
  /**
   * Holds either an OutputStream or a Writer, because setAsciiStream and setCharacterStream share
   * this slot; closeOutputStream tests the type before closing.
   */
  private Object outputStream;
  /**
   * While true, the SearchableClob layer is not added; position() clears the flag and runs
   * wrapNativeClob again before it searches.
   */
  private boolean lazy;
  
  // TODO make private and use accessor
  BaseConnection connection;
  /**
   * Monitor for every guarded operation. It is the connection when there is one, so all clobs on
   * one connection use a single monitor; otherwise it is this wrapper.
   */
  Object lock;
  
  BaseExceptions exceptions;
  
  /**
   * Builds a lazy wrapper, so search support is added only when position() is first called.
   */
  public ClobWrapper(NativeClob nativeClob, 
      BaseConnection conn, BaseExceptions exceptions) throws SQLException {    
    this(nativeClob, conn, true, exceptions); 
    this.connection = conn;
    if (conn != null) 
    { 
      lock = conn;
    } else {
      lock = this;
    }
  }
  
  public ClobWrapper(NativeClob nativeClob, 
      BaseConnection conn, boolean lazy, BaseExceptions exceptions) 
  throws SQLException 
  {    
    UtilDebug.i("Must supply a native Clob implementation", nativeClob != null);
    UtilDebug.i("Must supply a BaseExceptions object", exceptions != null);
    this.nativeClob = nativeClob;
    this.lazy = lazy;
    this.exceptions = exceptions;
    this.connection = conn;
    if (conn != null) 
    { 
      lock = conn;
    } else {
      lock = this;
    }
    
    inputStream = null;
    reader = null;
    outputStream = null;
    
    // Must run after the fields are set, because wrapNativeClob reads lazy and exceptions.
    wrapNativeClob();
  }
  
  /**
   * Removes FilterClob layers one at a time until it reaches a clob that is not a FilterClob. It
   * does not take the lock.
   */
  public NativeClob getNativeClob() {
    NativeClob nc = nativeClob;
    while (nc instanceof FilterClob) {
      nc = ((FilterClob) nc).getWrapped();
    }
    return nc;
  }
  
  @Override
  public long length() throws SQLException {
    synchronized (lock) {
      // In this guard, a connection counts as unusable when it has no implementation or its
      // implementation is in state 1.
      if (nativeClob == null || (connection!= null && (connection.implConnection == null || connection.implConnection.connectionState == 1))) {
        throw exceptions.createException(6009);
      }
      long clobLength = 0;
      try {
        clobLength = nativeClob.getLength();
      } catch (SQLException stex) {
        // A dead connection is closed and the native clob is dropped, so this wrapper stays
        // unusable and later calls get 6009. Any other SQL error is rethrown unchanged.
        if (connection != null && connection.isDeadConnectionError(stex)) {
          connection.closeDeadConnection(null);
          nativeClob = null;
          throw exceptions.createException(6150);
        } else {
          throw stex;
        }
      }
      return clobLength;
    }
  }

  @Override
  public String getSubString(long pos, int length) throws SQLException {

    String ret = null;
    // Positions are 1-based. A length of 0 passes this check.
    if (pos <= 0 || length < 0) {
      String[] vars = new String[1];
      vars[0] = "Clob.getSubString";
      throw exceptions.createExceptionWithArgs(6069, vars);
    }
    synchronized (lock) {
      if (nativeClob == null || (connection!= null && (connection.implConnection == null || connection.implConnection.connectionState == 1))) {
        throw exceptions.createException(6009);
      }
      // length() enters the same monitor again, which Java allows because monitors are reentrant.
      long len = length();
      // Example with a 10-char clob: pos 12 throws 6077; pos 11 passes with length clamped to 0;
      // pos 8 with length 5 is clamped to 3.
      if (pos - 1 > len) {
        throw exceptions.createException(6077);
      } else if (pos - 1 + length > len) {
        length = (int) (len - (pos - 1));
      }
      char[] chars = new char[length];
      int readBytes;
      try {
        readBytes = nativeClob.read(chars, 0, pos, length);
        // Only the chars actually read are kept, so a short read gives a shorter string.
        ret = new String(chars, 0, readBytes);
      } catch (SQLException stex) {
        if (connection != null && connection.isDeadConnectionError(stex)) {
          connection.closeDeadConnection(null);
          nativeClob = null;
          throw exceptions.createException(6150);
        } else {
          throw stex;
        }
      }
    }
    return ret;
  }

  @Override
  public Reader getCharacterStream() throws SQLException {
    Reader lastReader;

    synchronized (lock) {
      if (nativeClob == null || (connection!= null && (connection.implConnection == null || connection.implConnection.connectionState == 1))) {
        throw exceptions.createException(6009);
      }
      long dataLength = nativeClob.getLength();
      // The layers are: ClobReader reads the native clob, BufferedReaderStream is added when
      // buffering is enabled and there is data, and GuardedReader goes on top with the total
      // length.
      lastReader = new ClobReader(this, nativeClob, exceptions);
      // implConnection cannot be null here, because the guard above rejects a connection without
      // one.
      if (connection != null && connection.implConnection.isBufferingEnabled() && dataLength > 0) {
        lastReader = new BufferedReaderStream(lastReader,
            dataLength);
      }
      Reader clobReader =
          new GuardedReader(lastReader,
              dataLength, connection, exceptions);
      // Replaces the reader slot shared by all three character-stream getters and closes the
      // previous reader.
      setReader(clobReader);
      lastReader = clobReader;
    }

    return lastReader;
  }

  // Returns a character stream whose reader uses the given binary transfer flag.
  public Reader getCharacterStreamWithFlag(boolean binaryTransfer)
  throws SQLException {
    Reader lastReader = null;

    synchronized (lock) {
      if (nativeClob == null || (connection!= null && (connection.implConnection == null || connection.implConnection.connectionState == 1))) {
        throw exceptions.createException(6009);
      }
      ClobReader andstub =
          new ClobReader(this, nativeClob, exceptions);
      lastReader = andstub;
      if (connection != null && connection.implConnection.isBufferingEnabled()) {
        // The length may not be known yet, so the buffer is given Long.MAX_VALUE as its size hint.
        lastReader =
            new BufferedReaderStream(lastReader,Long.MAX_VALUE);
      }
      // The flag is set on the innermost ClobReader, which the buffer wraps by reference.
      andstub.binaryTransfer = binaryTransfer;
      // When the length is not known, the GuardedReader layer is skipped and the reader is
      // returned with only the optional buffer.
      if (nativeClob.isLengthKnown()) {
        long dataLength = nativeClob.getLength();
        lastReader = new GuardedReader(lastReader,
            dataLength, connection, exceptions);
      }
      setReader(lastReader);
    }

    return lastReader;
  }

  @Override
  public InputStream getAsciiStream() throws SQLException {
    InputStream lastStream = null;

    synchronized (lock) {
      if (nativeClob == null || (connection!= null && (connection.implConnection == null || connection.implConnection.connectionState == 1))) {
        throw exceptions.createException(6009);
      }
      long dataLength = nativeClob.getLength();
      // An empty clob returns an empty byte stream that is not stored in inputStream, so the
      // stream issued before it stays open.
      if (dataLength == 0) {
        return new ByteArrayInputStream(new byte[]{});
      } else {
        lastStream = new ClobInputStream(this, nativeClob, exceptions);
      }
      if (connection != null && connection.implConnection.isBufferingEnabled()) {
        // The buffer size is the data length capped at 0x20000. For example, 500 chars give a 500
        // buffer and 1,000,000 give 0x20000 (131072); dataLength is not 0 at this point.
        lastStream = new BufferedInputStream(lastStream, 
          (int) ((dataLength<0x20000L) ? dataLength : 0x20000L));
      }

      InputStream clobStream =
          new GuardedInputStream(lastStream, dataLength,
          connection, exceptions);
      setInputStream(clobStream);
      lastStream = clobStream;
    }
    return lastStream;
  }

  // Returns an ASCII stream whose input stream uses the given binary transfer flag.
  public InputStream getAsciiStreamWithFlag(boolean binaryTransfer) 
  throws SQLException {
    InputStream lastStream = null;

    synchronized (lock) {
      if (nativeClob == null || (connection!= null && (connection.implConnection == null || connection.implConnection.connectionState == 1))) {
        throw exceptions.createException(6009);
      }
      long dataLength = nativeClob.getLength();
      if (dataLength == 0) {
        return new ByteArrayInputStream(new byte[]{});
      } 
      
      ClobInputStream andstub = 
        new ClobInputStream(this, nativeClob, exceptions);
      lastStream = andstub;
      
      if (connection != null && connection.implConnection.isBufferingEnabled()) {
        lastStream = new BufferedInputStream(lastStream, 
          (int) ((dataLength<0x20000L) ? dataLength : 0x20000L));
      }
      // As in getCharacterStreamWithFlag, the flag is set on the innermost ClobInputStream. Here
      // the length is always read, so the guard layer is always added.
      andstub.binaryTransfer = binaryTransfer;
      InputStream clobStream = new GuardedInputStream(
          lastStream, dataLength, connection, exceptions);
      setInputStream(clobStream);
      lastStream = clobStream;
    }
    return lastStream;
  }

  @Override
  public long position(String t, long start) throws SQLException {

    // A null pattern or a start below 1 is rejected before the lock is taken.
    if (t == null || start <= 0) {
      String[] vars = new String[1];
      vars[0] = "Clob.position";
      throw exceptions.createExceptionWithArgs(6069, vars);
    }

    long pos = -1;
        
    // length() takes the lock by itself, so this bound check runs outside the block below. A start
    // equal to the length passes.
    if (start > length()) {
      throw exceptions.createException(6077);
    }
    
    synchronized (lock) {
      if (nativeClob == null || (connection!= null && (connection.implConnection == null || connection.implConnection.connectionState == 1))) {
        throw exceptions.createException(6009);
      }
      // issue a native clob if we haven't done so.
      if (lazy) {
        // Clearing lazy before wrapNativeClob lets it add the SearchableClob layer when the clob
        // lacks search support. Because the flag stays false, this happens at most once per
        // wrapper.
        lazy = false;
        wrapNativeClob();
      }
      try {
        pos = nativeClob.position(t, start);
      } catch (SQLException stex) {
        if (connection != null && connection.isDeadConnectionError(stex)) {
          connection.closeDeadConnection(null);
          nativeClob = null;
          throw exceptions.createException(6150);
        } else {
          throw stex;
        }
      }
    }      
    return pos;
  }
  
  @Override
  public long position(Clob t, long start) throws SQLException {

    if (t == null || start <= 0) {
      String[] vars = new String[1];
      vars[0] = "Clob.position";
      throw exceptions.createExceptionWithArgs(6069, vars);
    }

    long pos = -1;
    
    if (start > length()) {
      throw exceptions.createException(6077);
    }
    
    synchronized (lock) {
      if (nativeClob == null || (connection!= null && (connection.implConnection == null || connection.implConnection.connectionState == 1))) {
        throw exceptions.createException(6009);
      }
      // issue a native clob if we haven't done so.
      if (lazy) {
        lazy = false;
        wrapNativeClob();
      }
      // Reads the whole pattern clob from position 1 and searches for it as a string through the
      // same native call as the String overload.
      int tlen = (int) t.length();
      try {
        pos = nativeClob.position(t.getSubString(1, tlen), start);
      } catch (SQLException stex) {
        if (connection != null && connection.isDeadConnectionError(stex)) {
          connection.closeDeadConnection(null);
          nativeClob = null;
          throw exceptions.createException(6150);
        } else {
          throw stex;
        }
      }
    }

    return pos;
  }

  @Override
  public OutputStream setAsciiStream(long pos)
  throws SQLException {
    OutputStream outStream = null;

    synchronized (lock) {
      if (nativeClob == null || (connection!= null && (connection.implConnection == null || connection.implConnection.connectionState == 1))) {
        throw exceptions.createException(6009);
      }

      // CLOB positions are 1-based.
      if (pos <= 0) {
        String[] vars = new String[1];
        vars[0] = "setAsciiStream";
        throw exceptions.createExceptionWithArgs(6069, vars);
      }

      // The output stream receives this wrapper's lock along with the start position.
      ClobOutputStream postgresOut = new ClobOutputStream(
          this, nativeClob, pos, lock, exceptions);
      // Shares the outputStream slot with setCharacterStream, so obtaining either one closes the
      // stream that was in the slot before.
      setOutputStream(postgresOut);
      outStream = postgresOut;
    }

    return outStream;
  }

  @Override
  public Writer setCharacterStream(long pos)
  throws SQLException {
    Writer writer = null;

    synchronized (lock) {
      if (nativeClob == null || (connection!= null && (connection.implConnection == null || connection.implConnection.connectionState == 1))) {
        throw exceptions.createException(6009);
      }

      // CLOB positions are 1-based.
      if (pos <= 0) {
        String[] vars = new String[1];
        vars[0] = "setCharacterStream";
        throw exceptions.createExceptionWithArgs(6069, vars);
      }
      
      ClobWriter postgresWriter =
          new ClobWriter(this, nativeClob, pos,
          lock, exceptions);

      // Same slot as setAsciiStream; closeOutputStream later tells the Writer apart from an
      // OutputStream.
      setOutputStream(postgresWriter);
      writer = postgresWriter;

    }

    return writer;
  }
  

  @Override
  public int setString(long pos, String str) throws SQLException {
    // Writes the whole string. A null str throws NullPointerException here, before any check.
    return setString(pos, str, 0, str.length());
  }

  
  @Override
  public int setString(long pos, String str, int offset, int len) throws SQLException {
    
    int ret=0;
    
    synchronized (lock) {
      if (nativeClob == null || (connection!= null && (connection.implConnection == null || connection.implConnection.connectionState == 1))) {
        throw exceptions.createException(6009);
      }

      // A zero-length write returns 0 before the argument checks, so pos and offset are not
      // validated in that case.
      if (len == 0)
        return ret;

      // CLOB positions are 1-based.
      if (pos <= 0 || offset < 0 || offset+len > str.length()) {
        String[] vars = new String[1];
        vars[0] = "setString";
        throw exceptions.createExceptionWithArgs(6069, vars);
      }

      // The whole string is copied into the array; offset and len pick the part that is written.
      char chars[] = str.toCharArray();

      try {
	// Returns the count the native clob reports as written.
	ret = nativeClob.write(pos, chars, offset, len);
      } catch (SQLException stex) {
        if (connection != null && connection.isDeadConnectionError(stex)) {
          connection.closeDeadConnection(null);
          nativeClob = null;
          throw exceptions.createException(6150);
        } else {
          throw stex;
        }
      }
    }
    
    return ret;
  }

  @Override
  public void truncate(long len) throws SQLException {
    synchronized (lock) {
      if (nativeClob == null || (connection!= null && (connection.implConnection == null || connection.implConnection.connectionState == 1))) {
        throw exceptions.createException(6009);
      }

      // Truncating to exactly the current length is allowed. length() re-enters the same monitor.
      if (len < 0 || len > length()) {
        String[] vars = new String[1];
        vars[0] = "truncate";
        throw exceptions.createExceptionWithArgs(6069, vars);
      }

      try {
	nativeClob.truncate(len);
      } catch (SQLException stex) {
        if (connection != null && connection.isDeadConnectionError(stex)) {
          connection.closeDeadConnection(null);
          nativeClob = null;
          throw exceptions.createException(6150);
        } else {
          throw stex;
        }
      }
    }
  }

  /**
   * Closes the three stream slots before the native clob, then clears it, so later guarded calls
   * fail with 6009.
   */
  private void close() throws SQLException {
    closeInputStream();
    closeReader();
    closeOutputStream();
    if (nativeClob != null) {
      nativeClob.close();
      nativeClob = null;
    }
  }

  /**
   * @return true if we have a native driver implementation.
   */
  private boolean hasNativeClob() {
    return nativeClob != null;
  }

  /**
   * Wraps the native driver implementation according to its capabilities.
   */
  private void wrapNativeClob() throws SQLException {
    
    // A positive cache size puts a CachedClob in front. For example, 4096 gives CachedClob(4096,
    // ...), while 0 leaves the clob as it is.
    int nativelen = (int) nativeClob.getCacheSize();
    if (nativelen > 0) {
      nativeClob= new CachedClob(nativelen, nativeClob, 
          exceptions);
    }

    // The SearchableClob goes outside any cache layer. It is skipped while lazy, or when the clob
    // already supports search.
    if (!lazy && !nativeClob.supportsSearch()) {
      nativeClob= new SearchableClob(nativeClob, exceptions);
    }
  }
  
  /**
   * Each setter closes the current occupant of its slot before storing the new one, so at most one
   * stream per slot is open.
   */
  private void setReader(Reader aReader) {
    closeReader();
    reader = aReader;
  }

  private void setInputStream(InputStream aStream) {
    closeInputStream();
    inputStream = aStream;
  }

  private void closeInputStream() {
    // Close errors are swallowed and the slot is cleared anyway, so close() goes on to the
    // remaining slots.
    if (inputStream != null) {
      try {
        inputStream.close();
      } catch (IOException _ignore) {
        // lastInputStream not closed properly.
      }
      inputStream = null;
    }
  }

  private void closeReader() {
    if (reader != null) {
      try {
        reader.close();
      } catch (IOException _ignore) {
        // lastReader not closed properly.
      }
      reader = null;
    }
  }

  private void setOutputStream(Object aStream) {
    closeOutputStream();
    outputStream = aStream;
  }

  private void closeOutputStream() {
    if (outputStream != null) {
      try {        
        // Only OutputStream and Writer are expected in this slot; any other type reaches the debug
        // check below.
        if (outputStream instanceof OutputStream) {
          ((OutputStream) outputStream).close();
        } else if (outputStream instanceof Writer) {
          ((Writer) outputStream).close();
        } else {
          // this should tell us if someone adds a new output stream type
          // without updating this method.
          UtilDebug.i("Invalid lastOutputStream object", false);          
        }
      } catch (IOException _ignore) {
        // lastOutputStream not closed properly.
      }
      outputStream = null;
    }
  }

  /**
   * Delegates to close() without taking the lock.
   */
  @Override
  public void free() throws SQLException {
    close();
  }

  @Override
  public Reader getCharacterStream(long pos, long length) throws SQLException
  {
    Reader result = null;

    // pos is a 1-based start. With a clob of 10 chars, pos 8 and length 3 pass, but length
    // 4 throws 6069, unlike getSubString, which clamps.
    if (pos <= 0 || length < 0) {
      String[] vars = new String[1];
      vars[0] = "Clob.getCharacterStream";
      throw exceptions.createExceptionWithArgs(6069, vars); 
    }
    synchronized (lock) {
      if (nativeClob == null || (connection!= null && (connection.implConnection == null || connection.implConnection.connectionState == 1))) {
        throw exceptions.createException(6009);
      }
      // The length comes straight from the native clob here, not from length().
      long len = nativeClob.getLength();
      if (pos - 1 > len) {
        throw exceptions.createException(6077);
      } else if (pos - 1 + length > len) {
        String[] vars = new String[1];
        vars[0] = "Clob.getCharacterStream";
        throw exceptions.createExceptionWithArgs(6069, vars); 
      }
      // This ClobReader is limited to the requested window, from pos for length chars.
      ClobReader andstub =
          new ClobReader(this, nativeClob, pos, length, exceptions);
      Reader tmpResult = andstub;
      // length is used as the buffer's size hint.
      if (connection != null && connection.implConnection.isBufferingEnabled())
      tmpResult = new BufferedReaderStream(tmpResult,
          length);
      // The guard layer gets the window length, not the clob length.
      Reader clobReader = 
        new GuardedReader(tmpResult, length, 
            connection, exceptions);
      setReader(clobReader);
      result = clobReader;
    }
    return result;
  }
}
