package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

/**
  *Wraps a reader passed into setCharacterStream() and checks that it returns exactly the number of
  *characters the application declared for it.
  */
public class LengthTrackingReader extends Reader
{

  private static String footprint = "$Revision$";
  BaseConnection connection;
  Object lock;
  Reader reader;
  boolean closed;
  public long maxPosition = Long.MAX_VALUE;
  long expectedLength;
  long position;
  long markPosition;
  BaseExceptions exceptions;
  boolean checkPending = true;
  com.zalmeto.aperturedatastudio.jdbc.mongodb.util.SpoolBuffer buffer;

  /**
    *@param reader: this is the reader we are wrapping.
    *@param expectedLength: the number of characters that reader must return, or -1 if not set.
    *
    */
  public LengthTrackingReader(Reader reader,long expectedLength,BaseConnection connection, BaseExceptions exceptions)
  {
    this.reader = reader;
    this.exceptions = exceptions;
    this.expectedLength = expectedLength;
    this.position = 0;
    this.closed = false;
    this.connection = connection;
    // Uses the connection as the lock so that reads are serialized with other work on that
    // connection.
    if (connection != null)
      this.lock = connection;
    else
      lock = this;
  }

  /**
   * After this call, reads no longer check the connection state first.
   */
  void clearCheckPending()
  { checkPending = false; }

  // Fails if this reader is closed or the connection is no longer usable.
  void checkConnection() throws IOException
  {
    if (closed || (connection!= null && (connection.impl == null || connection.impl.state == 1)))
      throw new IOException(exceptions.getException(6009).getMessage());
  }

  /**
   * Also moves the lock to the new connection. A null connection therefore leaves a null lock.
   */
  void setConnection(BaseConnection connection)
  {
    this.connection = connection;
    this.lock = connection;
  }

  public void close() throws IOException
  {
    synchronized(lock) {
      // Closing twice does nothing. A failure while releasing the spool buffer is ignored after
      // the reader is marked closed.
      if (!closed)
      {
        reader.close();
        closed = true;
        if (buffer != null)
          try {
            buffer.release(true);
            buffer = null;
          }
          catch (com.zalmeto.aperturedatastudio.jdbc.mongodb.util.LoadException le)
          { }
      }
    }
  }

  public synchronized void mark(int readlimit) throws IOException
  {
    synchronized(lock) {
      if (!closed)
      {
        reader.mark(readlimit);
        markPosition = position;
      }
    }
  }

  public boolean markSupported()
  {
    synchronized(lock) {
      if (!closed)
        return reader.markSupported();
      else
        return false;
    }
  }

  public int read() throws IOException
  {
    synchronized(lock) {
      if (checkPending)
        checkConnection();
      // position advances only when a length is declared, so maxPosition only has an effect in
      // that case.
      if (position == maxPosition)
        return -1;
      int ret = reader.read();
      // Fails as soon as a char beyond the declared count is read, or at end of stream if fewer
      // were returned. For example, with a declared length of 5, a sixth char fails, and so does
      // end of stream after 4.
      if (expectedLength != -1L)
      {
        boolean failed = false;
        if (ret != -1)
        {
          position++;
          if (position > expectedLength)
            failed = true;
        }
        else
          if (position != expectedLength)
            failed = true;
        if (failed)
          throw new IOException(BaseMessages.getInstance().formatMessage(6031,null));
      }
      return ret;
    }
  }

  public int read(char[] data,int offset,int len) throws IOException
  {
    synchronized(lock) {
      if (checkPending)
        checkConnection();
      if (position == maxPosition)
        return -1;
      // Rejects a request that would run past the end of data from offset.
      if ((data.length-offset) < len)
        throw new IOException(exceptions.getException(6065).getMessage());
      // Trims the request to what maxPosition allows. At position 90 with maxPosition 100, a
      // request for 50 reads at most 10.
      if (position+len > maxPosition)
        len = (int)(maxPosition - position);
        int ret = reader.read(data,offset,len);
      if (expectedLength != -1L)
      {
        boolean failed = false;
        if (ret != -1)
        {
          position+=(long)ret;
          if (position > expectedLength)
            failed = true;
        }
        else
          if (position != expectedLength)
            failed = true;
        if (failed)
          throw new IOException(BaseMessages.getInstance().formatMessage(6031,null));
      }
      return ret;
    }
  }

  public int read(char[] data) throws IOException
  {
    synchronized(lock) {
      return read(data,0,data.length);
    }
  }

  public synchronized void reset() throws IOException
  {
    synchronized(lock) {
      if (checkPending)
        checkConnection();
      reader.reset();
      // Counting resumes from the marked position after the wrapped reader is reset.
      position = markPosition;
    }
  }

  public long skip(long n) throws IOException
  {
    synchronized(lock) {
      if (checkPending)
        checkConnection();
      // Skipped chars are not added to position, so they do not count toward expectedLength.
      return reader.skip(n);
    }
  }

  /**
    *Returns the expected length, or -1 if not set.
    *@returns Expected length or -1 if not set.
    */
  public long length()
  {
    return expectedLength;
  }

  /**
    *Method that forces the java.io.Reader length to be the actual length of the stream if it is not set.
    *@returns Length in chars (not bytes)
    */

  public long getLength() throws SQLException
  {
    //If the length is not set, buffer the reader to establish the actual length.
    if (this.expectedLength == -1L )
    {
      // Runs only once, because bufferToLength sets expectedLength.
      bufferToLength();
    }
    return this.expectedLength;
  }

  /**
   * Drains the whole reader into a spool buffer to count it, then reads from that copy from then
   * on. For example, 3000 chars become 6000 bytes, giving a length of 3000.
   */
  public long bufferToLength() throws SQLException {
    try
    {
      InputStream r = new com.zalmeto.aperturedatastudio.jdbc.mongodb.util.ReaderInputStream(reader);  //Wrap input reader in an input stream (2 bytes per char)
      buffer = new com.zalmeto.aperturedatastudio.jdbc.mongodb.util.SpoolBuffer(2048);  //Create buffer object to spool data into until length established.
      long l=0;
      byte[] data = new byte[1024];
      int c= 0;
      // Offsets into the buffer are byte counts, so each chunk is written right after the previous
      // one.
      while (c != -1)
      {
        c = r.read(data);
        if (c != -1)
        {
          buffer.write(l,data,0,c);
          l+=c;
        }
      }
      r.close();
      reader.close();
      //Replace the original reader with one that reads from the buffer.
      reader = new com.zalmeto.aperturedatastudio.jdbc.mongodb.util.CharStreamReader(buffer.getInputStream());
      expectedLength = l / 2;  //Length in chars = Length in bytes / 2.
    }
    catch(IOException ioe)
    {  throw this.exceptions.wrapIOException(ioe); }
    catch(com.zalmeto.aperturedatastudio.jdbc.mongodb.util.LoadException le)
    { throw this.exceptions.wrapLoadException(le); }
    return this.expectedLength;
  }
}
