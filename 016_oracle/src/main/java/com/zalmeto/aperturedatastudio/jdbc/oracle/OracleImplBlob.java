package com.zalmeto.aperturedatastudio.jdbc.oracle;

import com.zalmeto.aperturedatastudio.jdbc.oracle.base.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.oracle.base.OracleLobBase;
import com.zalmeto.aperturedatastudio.jdbc.oracle.base.ColumnStreamValue;
import com.zalmeto.aperturedatastudio.jdbc.oracle.net8.Net8Request;
import com.zalmeto.aperturedatastudio.jdbc.oracle.net8.Net8Response;
import com.zalmeto.aperturedatastudio.jdbc.oracle.net8.Net8ParameterCall;
import com.zalmeto.aperturedatastudio.jdbc.oracle.net8.Net8Session;
import com.zalmeto.aperturedatastudio.jdbc.oracle.util.ConversionException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Types;

/**
 *  The <code>OracleImplBlob</code> class object is used to keep state in the
 *  streaming interface for <code>blob</code>s.
 *
 *  @see com.zalmeto.aperturedatastudio.jdbc.oracle.base.OracleLobBase
 *  @see com.zalmeto.aperturedatastudio.jdbc.oracle.OracleDataBlob
 */
public class OracleImplBlob extends OracleLobBase
{
  /**
   *  The locator that's part of the object
   */
  OracleLOBLocator locator;

  private static String footprint = "$Revision$";

  /**
   *  The implementation connection to which this object is tied
   */
  private OracleImplConnection implConn;

  /**
   *  Is this lob object a temporary lob?
   */
  private boolean temporary = false;

  /**
   *  Has this temporary lob object been opened?
   */
  private boolean tempOpen = false;

  /**
   *  Client side cache of LOB length
   */
  private long knownLength = 0;

  /**
   *  Flag to indicate whether or not we know the length
   */
  private boolean lengthKnown = false;

  /**
   *  <code>ParameterSet</code> to use for writes.
   */
  private OracleInternalParameterSet parameterSet = null;

  private int cachedLength;

  private byte[] cachedData;

  /**
   *  <code>OracleDataBlob</code> object associated with <code>OracleImplBlob</code>.
   *  This will be non-null if we have read this <code>blob</code> from the
   *  result set.
   */
  private OracleDataBlob dataBlob;

  /**
   *  This is the entry point for the implementation.  It takes a
   *  <code>OracleLOBLocator</code> from a <code>OracleDataBlob</code> and sets
   *  up the cache.
   */
  public OracleImplBlob (OracleLOBLocator locator,
                         OracleImplConnection implConn,
                         boolean temporary,
                         OracleDataBlob dataBlob)
  {
    super (implConn.exceptions);

    this.temporary = temporary;
    this.lengthKnown = false;
    this.tempOpen = false;
    this.implConn = implConn;
    this.locator = locator;

    // -1 means nothing is cached. The fast path in read requires cachedLength > 0.
    cachedLength = -1;

    this.dataBlob = dataBlob;
    if (dataBlob != null)
    {
      // A negative lobLength on the data blob means its length is unknown.
      if (dataBlob.lobLength >= 0)
      {
        knownLength = (long) dataBlob.lobLength;
        lengthKnown = true;
      }

      cachedLength = dataBlob.cachedLength;
      if (cachedLength > 0)
      {
        if ((cachedData == null) || (cachedData.length < cachedLength))
        {
          cachedData = new byte[cachedLength];
        }

         // The cached bytes are copied, so the cache here does not share its array with dataBlob.
         System.arraycopy (dataBlob.cachedData, 0, cachedData, 0, cachedLength);
      }
    }
  }

  /**
   *  This is the entry point for the implementation.  It takes a
   *  <code>OracleLOBLocator</code>.
   */
  public OracleImplBlob (OracleLOBLocator locator,
                         OracleImplConnection implConn)
  {
    super (implConn.exceptions);

    this.temporary = false;
    this.lengthKnown = false;
    this.tempOpen = false;
    this.implConn = implConn;
    this.locator = locator;
  }

  /**
   * This is the entry point for the implementation.  It takes a
   * <code>ColumnStreamValue</code> and stores the inputstream in the database via
   * a temporary LOB.  It then uses that temporary LOB to instantiate the locator.
   * @param statement The statement to be executed.
   * @param columnValue The value to be converted into a temporary LOB.
   * @param bytes Optional byte array. If this is non-null then it overrides the
   * column value.
   * @exception SQLException if an unexpected response is received.
   */
  public OracleImplBlob (OracleImplStatement statement, ColumnStreamValue columnValue, byte[] bytes) throws SQLException
  {
    super (statement.connectionInfo.exceptions);

    // get the implConnection from the statement
    this.implConn = statement.implConn;

    // get the session
    Net8Session session = this.implConn.NSPTDAPacket;

    // create a temporary lob
    byte[] lobBuffer = new byte[86];
    lobBuffer[1] = 0x54;

    // create a request
    Net8Request request = implConn.getRequest ();

    // initialize the packet
    request.init (0x110, this.implConn, null, 0);

    // init request
    request.locatorBytes = lobBuffer;
    request.locatorLength = lobBuffer.length;
    request.duration = 10;
    request.offset = 1;
    request.lobType = 113;
    request.sendAmount = true;
    request.amount = 2;
    request.sendOptions = true;
    request.optionCount = 1;
    request.options = new int[1];
    request.options[0] = 0;

    // send the request
    session.sendRequest (request);
    session.endMessage ();
    session.flush ();

    // receive a response
    Net8Response response = implConn.getResponse ();

    // read the response
    this.implConn.readResponse (request, response);

    // check for errors
    if (response.errorCode != 0)
    {
      String[] args = {
                        response.errorMessage
                      };
      // A nonzero server error code is raised as error 6001, carrying the server's message and SQL
      // state.
      throw this.implConn.connectionInfo.exceptions.createServerException (6001,
        args, response.getSQLState (), response.errorCode);
    }

    // OK, the response is good, create a lob locator with the returned data
    this.locator = new OracleLOBLocator (request.locatorBytes, false, false, statement.getContext (). getLocatorOption (), this.implConn);

    // LOB offsets are 1-based, so after all writes the length is lobOffset - 1.
    long lobOffset     = 1;

    // A non-null byte array takes precedence over the column value.
    if (bytes == null)
    {
      // read an input stream and write the data to the locator
      InputStream in;

      // grab the input stream for reading the data
      if (columnValue.getType () == 10)
      {
        // use an array input stream
        in = new ByteArrayInputStream (DataValue.encodeString ((String) columnValue.getObject (),
          columnValue.encoding, this.implConn.connectionInfo.exceptions));
      }
      else
      {
        in = columnValue.getInputStream (-1, this.implConn.connection, this.implConn.connectionInfo.exceptions);
      }

      // get a transfer buffer
      byte[] buffer = this.implConn.getTransferBuffer ();
      int    length = 0;

      try
      {
        // read the data
        while ((length = in.read (buffer)) > 0)
        {
          // temporary keeps its initial false in this constructor, so write accepts these calls.
          write (lobOffset, buffer, 0, length);

          lobOffset += length;
        }
      }
      catch (java.io.IOException ioe)
      {
        throw this.implConn.connectionInfo.exceptions.wrapIOException (ioe);
      }

      this.knownLength = lobOffset - 1;
      this.lengthKnown = true;
    }
    else
    {
      // get the data and write it to the locator
      if (bytes.length != 0)
      {
        // The bytes are written in pieces of the connection's LOB chunk size. For example, 10000
        // bytes with a chunk size of 4096 go as 4096, 4096 and 1808, leaving lobOffset at 10001
        // and knownLength at 10000.
        int chunkSize     = (int) getChunkSize ();
        int writeStartPos = 0;
        int remaining     = bytes.length;

        // write the data
        while (remaining > 0)
        {
          // OK, write the chunk
          write (lobOffset, bytes, writeStartPos, Math.min (chunkSize, remaining));

          writeStartPos += Math.min (chunkSize, remaining);

          lobOffset += Math.min (chunkSize, remaining);

          remaining -= Math.min (chunkSize, remaining);
        }

        this.knownLength = lobOffset - 1;
        this.lengthKnown = true;
      }
    }
  }

  /**
   * Return the chunk size used when writing the lob.
   */
  @Override
  public long getChunkSize ()
  {
    return implConn.lobChunkSize;
  }

  /**
   *  Return true if the lob supports write
   */
  @Override
  public boolean isWriteSupported ()
  {
    return true;
  }

  /**
   * Return true if this object is a temporary lob.
   */
  public boolean isTemporary ()
  {
    return temporary;
  }

  /**
   *  Return true if reads support an offset other than 0.
   */
  @Override
  public boolean isPositionSupported ()
  {
    return true;
  }

  /**
   * Searches for the byte pattern specified in pattern in the lob, starting
   * at the offset specified in offset. Only the first 4096 bytes of the
   * pattern are used.
   * @param pattern The pattern to search for
   * @param offset The offset in the lob at which to start searching
   * @return The offset relative to the start of the lob at which the pattern
   * starts if found, -1 otherwise.
   */
  @Override
  public long indexOf (byte[] pattern, long offset) throws SQLException
  {
    long retArray = 0;
    CallableStatement foo = null;
    
    try
    {
      foo = implConn.connection.prepareCall ("{?=call dbms_lob.instr(?, ?, ?, ?)}");

      foo.registerOutParameter (1, Types.INTEGER);
      // driver-specific type code for passing the locator
      foo.setObject (2, this.locator.getData (), 54321);
      // Only the first 4096 bytes of the pattern are used in the search.
      if (pattern.length <= 4096)
      {
        foo.setBytes (3, pattern);
      }
      else
      {
        byte[] data = new byte[4096];
        System.arraycopy (pattern, 0, data, 0, data.length);
        foo.setBytes (3, data);
      }
      foo.setInt (4, (int)offset);
      // The last argument to dbms_lob.instr asks for the first occurrence.
      foo.setInt (5, 1);
      foo.execute ();
      retArray = foo.getLong (1);
    }
    
    catch (Exception e)
    {
      throw implConn.connectionInfo.exceptions.wrap (e);
    }
    finally
    {
      if (foo != null)
      {
        try
        {
          foo.close ();
        }
        catch (SQLException e)
        {}
      }
    }
      
    // dbms_lob.instr returns 0 when the pattern is not found, and that is reported as -1.
    return (retArray == 0) ? -1 : retArray;
  }

  /**
   *  Return the length of the blob
   */
  @Override
  public long length () throws SQLException
  {
    // see if the chunksize of the locator is set
    if (locator.getChunkSize () > 0)
    {
      return (long) locator.getChunkSize ();
    }
    
    // see if we know the length
    if (this.lengthKnown)
    {
      return knownLength;
    }

    // get the session
    Net8Session session = implConn.NSPTDAPacket;

    // create a request
    Net8Request request = implConn.getRequest ();

    // init request
    request.init (0x1, implConn, this.locator.getData (), this.locator.length ());

    // send the request
    session.sendRequest (request);
    session.endMessage ();
    session.flush ();

    // receive a response
    Net8Response response = implConn.getResponse ();

    // read the response
    implConn.readResponse (request, response);

    // check for errors
    if (response.errorCode != 0)
    {
      String[] args = {
                        response.errorMessage
                      };
      throw implConn.connectionInfo.exceptions.createServerException (6001,
        args, response.getSQLState (), response.errorCode);
    }

    // cache the returned length
    knownLength = request.amount;
    this.lengthKnown = true;

    return knownLength;
  }

  /**
   *  Close the locator
   */
  @Override
  public void close () throws SQLException
  {
    // Only a temporary LOB opened by openTemporary needs a close request to the server.
    if (temporary) // TEMPORARY
    {
      if (tempOpen)
      {
        // The lock on the connection keeps this request and its reply from interleaving with other
        // traffic on the shared session.
        synchronized (implConn.connection)
        {
          // get the session
          Net8Session session = implConn.NSPTDAPacket;

          // create a request
          Net8Request request = implConn.getRequest ();

          // init request
          request.init (0x200, implConn, this.locator.getData (), this.locator.length ());

          // send the request
          session.sendRequest (request);
          session.endMessage ();
          session.flush ();

          // receive a response
          Net8Response response = implConn.getResponse ();

          // read the response
          implConn.readResponse (request, response);

          // check for errors
          if (response.errorCode != 0)
          {
            String[] args = {
                              response.errorMessage
                            };
            throw implConn.connectionInfo.exceptions.createServerException (6001,
              args, response.getSQLState (), response.errorCode);
          }

          // The locator returned by the close request replaces the current one.
          this.locator.setData (request.locatorBytes);

          tempOpen = false;
        }
      }
    }
    else // SHORT-LIVED
    {
      // A non-temporary locator only hands its buffer back to the connection.
      if (this.locator.lobBuffer != null)
      {
        synchronized (implConn.connection)
        {
          implConn.freeLobBuffer (this.locator.lobBuffer);
        }
      }
    }
  }

  /**
   *  Read data from the lob.
   */
  @Override
  public int read (byte[] buffer, int offset, long readOffset, int

        amount) throws SQLException
  {
    int cachDist = 0;

    // see if the chunksize of the locator is set, if so, return the data
    // at the offset from the buffer returned in the locator.  remember that
    // the locator offset could be non-zero.
    if (locator.getChunkSize () > 0)
    {
      // A positive locator chunk size means the data travels inside the locator itself. The chunk
      // offset is added because that data need not start at byte 0 of the locator.
      System.arraycopy (this.locator.getData (),
                        (int) (locator.getChunkOffset () + readOffset), 
                        buffer, 
                        offset, 
                        amount);

      return amount;
    }

    // check to see if this is in the cache, if so, perform a fast read
    if ((this.cachedLength > 0) && (readOffset <= this.cachedLength))
    {
      // if we can satisfy the request from the cache, do so
      if (amount <= (this.cachedLength - readOffset + 1))
      {
        // Cache offsets are 1-based, so readOffset 1 maps to cachedData[0]. For example, with
        // cachedLength 100 and readOffset 91, up to 10 bytes can come from the cache.
        System.arraycopy (this.cachedData, (int) readOffset - 1, buffer, offset, amount);

        return amount;
      }

      // otherwise copy what we can, adjust the offsets and request, and go to the server
      cachDist = (int) (this.cachedLength - readOffset + 1);

      System.arraycopy (this.cachedData, (int) readOffset - 1, buffer, offset, cachDist);

      readOffset += cachDist;
      offset     += cachDist;
      amount     -= cachDist;
    }

    // create a request
    Net8Request request = implConn.getRequest ();

    // init request
    request.init (0x2, implConn, this.locator.getData (), this.locator.length ());

    int bytesRead = 0;
    
    // register as open temporary
    if (temporary)
    {
      // A temporary LOB must be opened before its first read. openTemporary does nothing further
      // once tempOpen is set.
      openTemporary ();
    }

    // get the session
    Net8Session session = implConn.NSPTDAPacket;

    request.sendAmount   = true;
    request.amount       = amount;
    request.offset       = readOffset;
    request.transferMode = 2;

    // send the request
    session.sendRequest (request);
    session.endMessage ();
    session.flush ();

    // receive a response
    Net8Response response = implConn.getResponse ();

    // read the first chunk
    int retVal = implConn.readResponse (request, response);

    // check for errors
    if (response.errorCode != 0)
    {
      String[] args = {
                        response.errorMessage
                      };
      throw implConn.connectionInfo.exceptions.createServerException (6001,
        args, response.getSQLState (), response.errorCode);
    }

    // check for next
    if (retVal == 14)
    {
      // next packet is available
      try
      {
        // A packet offset of 0 means the data starts in the following packets. Each packet's chunk
        // is appended at offset + bytesRead until a packet of type 3 marks the last one.
        if (session.input.packetOffset == 0)
        {
          boolean lastPacket = false;
          int x;

          // next data is in a subsequent packet
          // get the response and read the data
          while (! lastPacket)
          {
            // get the packet
            session.input.readPacket ();

            // what type of packet is this
            lastPacket = (session.input.getPacketType () == 3);

            // read the byte length and the data
            x = session.input.readChunkLength ();

            // OK, read the data
            session.input.skip (session.input.packetOffset);

            session.input.readBytes (buffer, offset + bytesRead, x);

            // increment the bytes read
            bytesRead += x;
          }

          // Reset so the next read on this session does not skip into a stale position.
          session.input.packetOffset = 0;
        }
        else
        {
          // read it
          bytesRead = session.input.readChunkedBytes (buffer, offset, amount);
        }
      }
      catch (com.zalmeto.aperturedatastudio.jdbc.oracle.util.ConversionException ce)
      {
        throw exceptions.wrapConversionException (ce);
      }
    }

    // read the response
    implConn.readResponse (request, response);

    // check for errors
    if (response.errorCode != 0)
    {
      String[] args = {
                        response.errorMessage
                      };
      throw implConn.connectionInfo.exceptions.createServerException (6001,
        args, response.getSQLState (), response.errorCode);
    }

    // The count includes the bytes copied from the cache before the server round trip, so a split
    // read reports the whole amount delivered.
    return bytesRead + cachDist;
  }

  /**
   *  Truncate the LOB. Not supported for temporary LOBs.
   *
   * @param newlen The length to truncate the lob to.
   * @exception SQLException If this is a temporary lob or the server reports
   * an error.
   */
  @Override
  public void truncate (long newlen) throws SQLException
  {
    // see if this is a temporary
    if (temporary)
    {
      // Temporary LOBs are rejected with error 10407 before anything is sent.
      throw implConn.connectionInfo.exceptions.createException (10407, "S1000");
    }

    // get the session
    Net8Session session = implConn.NSPTDAPacket;

    // create a request
    Net8Request request = implConn.getRequest ();

    // initialize the packet
    request.init (0x20, implConn, locator.getData (), locator.length ());

    // init request...specifically set the new length
    request.sendAmount = true;
    request.amount = newlen;

    // send the request
    session.sendRequest (request);
    session.endMessage ();
    session.flush ();

    // receive a response
    Net8Response response = implConn.getResponse ();

    // read the response
    implConn.readResponse (request, response);

    // check for errors
    if (response.errorCode != 0)
    {
      String[] args = {
                        response.errorMessage
                      };
      throw implConn.connectionInfo.exceptions.createServerException (6001,
        args, response.getSQLState (), response.errorCode);
    }

    // set the locator in the stream
    this.locator.setData (request.locatorBytes);

    // invalidate the cache
    this.lengthKnown = false;
    // Truncation changes the length and content, so both caches, here and in dataBlob, are
    // invalidated.
    this.cachedLength = -1;

    if (dataBlob != null)
    {
      dataBlob.lobLength = -1;
      dataBlob.cachedLength = -1;
    }
  }

  /**
   *  Write the given data to the locator at the given offset
   */
  @Override
  public int write (long writeOffset, byte[] data, int offset, int amount)
    throws SQLException
  {
    // make sure this isn't a temporary
    if (temporary)
    {
      throw implConn.connectionInfo.exceptions.createException (10407, "S1000");
    }

    // set up the session
    Net8Session session = implConn.NSPTDAPacket;

    // create a request
    Net8Request request = implConn.getRequest ();

    // initialize the packet
    request.init (0x40, implConn, this.locator.getData (), this.locator.length ());

    // init request -- set the position and length
    request.offset     = writeOffset;
    request.sendAmount = true;
    request.amount     = amount;

    // send the request
    session.sendRequest (request);

    // now, send the data
    // create a buffer and zero the count
    if (this.parameterSet == null)
    {
      // The parameter set is reused across writes. reset drops the previous write's parameter so
      // that only this call's data is sent.
      this.parameterSet = new OracleInternalParameterSet ();
    }
    else
    {
      this.parameterSet.reset ();
    }

    // performance
    if (implConn.attributeModeWrite
      && locator.isTemporary ())
    {
      // use attribute mode send
      try
      {
        session.output.writeByte ((byte) 0x0e);

        // switch modes
        session.endMessage ();

        // create a mystery packet
        if (implConn.lobWriteHeader == null)
        {
          // The header is built once per connection and reused by every such write on it. Only
          // bytes 11, 14, 15, 20 and 21 are rewritten for each piece.
          implConn.lobWriteHeader = new byte[72];

          implConn.lobWriteHeader[implConn.connectionInfo.lengthIndex] = 0x48;
          implConn.lobWriteHeader[4]  = 0xf;
        }

        // maximum bytes sent per chunk
        int chunkSize = 8060;
        int chunk;
        int bytesWritten = 0;

        // The data is split into pieces of at most 8060 bytes. Byte 11 of the header is 0x2 for a
        // piece with more to follow and 0x3 for the last piece. For example, 20000 bytes are sent
        // as 8060, 8060 and 3880.
        while (bytesWritten < amount)
        {
          // Find the appropriate size
          if ((amount - bytesWritten) > chunkSize)
          {
            chunk = chunkSize;
            implConn.lobWriteHeader[11] = 0x2;
          }
          else
          {
            chunk = amount - bytesWritten;
            implConn.lobWriteHeader[11] = 0x3;
          }

          // The piece length is stored high byte then low byte, in both byte pairs. For 3880
          // (0x0F28) this gives 0x0F then 0x28.
          implConn.lobWriteHeader[14] = implConn.lobWriteHeader[20] = (byte) (chunk >> 8);
          implConn.lobWriteHeader[15] = implConn.lobWriteHeader[21] = (byte) chunk;

          session.output.stream.write (implConn.lobWriteHeader, 0, implConn.lobWriteHeader.length);

          session.output.stream.write (data, offset + bytesWritten, chunk);

          bytesWritten += chunk;
        }
      }
      catch (Exception e)
      {
        System.out.println ("Problem sending mystery packet");
        throw implConn.connectionInfo.exceptions.wrap (e);
      } // catch
    }
    else
    {
      // set up a send-by-value parameter
      OracleInternalParameter tempParam = parameterSet.addParameter ();
      tempParam.init (23, 0, 0, 0, 0, 0, null, implConn.connectionInfo.encoding);
      tempParam.data   = data;
      tempParam.offset = offset;
      tempParam.length = amount;
      tempParam.flags  = (byte) 0x20;

      // send it
      Net8ParameterCall call = implConn.getParameterCall (0x0e);
      call.setParameters (this.parameterSet);

      session.sendCall (call);
      session.endMessage ();
    }

    // Both send paths are flushed here before the reply is awaited.
    session.flush ();

    // receive a response
    Net8Response response = implConn.getResponse ();

    // read the response
    implConn.readResponse (request, response);

    // check for errors
    if (response.errorCode != 0)
    {
      String[] args = {
                        response.errorMessage
                      };
      throw implConn.connectionInfo.exceptions.createServerException (6001,
        args, response.getSQLState (), response.errorCode);
    }

    // set the locator in the stream
    this.locator.setData (request.locatorBytes);

    // invalidate the cache
    this.lengthKnown = false;
    this.cachedLength = -1;

    if (this.dataBlob != null)
    {
      this.dataBlob.lobLength = -1;
      this.dataBlob.cachedLength = -1;
    }

    // This returns the amount the server reports, which is not necessarily the amount requested.
    return (int) request.amount;
  }

  /**
   * Returns false for a non-temporary LOB and true once the temporary LOB is open.
   */
  private boolean openTemporary () throws SQLException
  {
    // is it necessary to open the temp lob
    if (! temporary)
    {
      return false;
    }

    // make sure we haven't already opened
    if (tempOpen)
    {
      return true;
    }

    // get the session
    Net8Session session = this.implConn.NSPTDAPacket;

    // create a request
    Net8Request request = implConn.getRequest ();

    // initialize the packet
    request.init (0x100, this.implConn, this.locator.getData (), this.locator.length ());

    // init request -- set the value and length
    request.sendAmount = true;
    request.amount = 11;       // temporary open

    // send it along
    session.sendRequest (request);
    session.endMessage ();
    session.flush ();

    // receive a response
    Net8Response response = implConn.getResponse ();

    // read the response
    implConn.readResponse (request, response);

    // check for errors
    if (response.errorCode != 0)
    {
      String[] args = {
                        response.errorMessage
                      };
      throw implConn.connectionInfo.exceptions.createServerException (6001,
        args, response.getSQLState (), response.errorCode);
    }

    // set the locator in the stream
    this.locator.setData (request.locatorBytes);

    // The flag is set only after a successful reply, so a failed open is attempted again on the
    // next call.
    this.tempOpen = true;

    return true;
  }
}
