/*
 * Reads protocol bytes straight from the socket's input stream, which is wrapped in a SASL stream
 * while security is enabled, and turns socket errors into driver SQLExceptions. readRaw tells a
 * timeout under the configured socket timeout apart from one under any other value. It also marks
 * end of data when a read fails after the stream has been flagged as closed.
 */
package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.network;

import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.PacketReader;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.SaslQopWrapper;
import com.zalmeto.aperturedatastudio.jdbc.hive.util.ConversionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.sql.SQLException;

public class SocketReadBuffer extends PacketReader
{
  private static String footprint = "$Revision$";

  private InputStream inputStream = null;

  SocketReadBuffer(SocketConnection connection, int bufferSize)
  {
    super(connection, bufferSize);
    bufferType = 0;
    try
    {
      // If the stream cannot be obtained, the field stays null and nothing is reported here.
      inputStream = connection.getInputStream();
    }
    catch (Exception e)
    {
      // TODO: Need to tell user there was a problem.
    }
  }

  @Override
  public int readPacketLength() throws SQLException
  {
    // With security on, this calls fillBuffer(1) and returns 0 instead of the base class's result.
    if (securityEnabled)
    {
      fillBuffer(1);
      return 0;
    }

    return super.readPacketLength();
  }

  @Override
  public void enableSecurity(SaslQopWrapper qopWrapper)
  {
    super.enableSecurity(qopWrapper);
    // Wraps whatever stream is current, sized to the read buffer's length. disableSecurity later
    // unwraps it with releaseStream, and its cast depends on this wrapper being in place whenever
    // securityEnabled is true.
    inputStream = new SaslInputStream(this, inputStream, qopWrapper, readBuffer.length);
  }

  @Override
  public void disableSecurity()
  {
    if (securityEnabled)
    {
      super.disableSecurity();
      inputStream = ((SaslInputStream) inputStream).releaseStream();
    }
  }

  @Override
  public int readRaw(byte[] bytes, int offset, int length) throws SQLException
  {
    int count = 0;

    rowComplete = false;

    while (length > 0)
    {
      int readBytes;
      try
      {
        readBytes = inputStream.read(bytes, offset, bytes.length - offset);

        if (-1 == readBytes && null != pendingException)
        {
          // Raise an exception deferred from an earlier read once the stream is exhausted.
          SQLException e = pendingException;
          pendingException = null;
          throw e;
        }
      }
      catch (InterruptedIOException ioE)
      {
        int socketTimeout = -1;

        try
        {
          socketTimeout = connection.getSocketTimeout();
        }
        catch (Exception e)
        {
          // TODO: Need to tell the user that there was a problem
        }

        // Example: with a configured timeout of 30000 ms and the socket still at 30000, the
        // timeout becomes error 1069. If the socket timeout has been changed to another value,
        // rowComplete is set and error 1029 is raised instead.
        if (socketTimeout == connection.connectionSettings.connection.socketTimeout)
        {
          // We timed out waiting for a response
          throw connection.exceptions.toSQLException(new ConversionException(1069));
        }
        else
        {
          rowComplete = true;
          throw connection.exceptions.toSQLException(new ConversionException(1029));
        }
      }
      catch (IOException ioE)
      {
        if (streamClosed)
        {
          endOfData = true;
          streamClosed = false;
        }

        // A reset reported as recv failed or Connection reset keeps the original message in error
        // 1032; any other I/O failure becomes error 1001.
        if ((ioE.getMessage() != null) && ((ioE.getMessage().indexOf("recv failed") != -1) || (ioE.getMessage().indexOf("Connection reset") != -1)))
        {
          throw (connection.exceptions.toSQLException(new ConversionException(1032, ioE.getMessage(), true)));
        }
        else
        {
          throw (connection.exceptions.toSQLException(new ConversionException(1001, true)));
        }
      }

      if (readBytes == -1)
      {
        if (streamClosed)
        {
          endOfData = true;
          streamClosed = false;
        }
        String message = ConversionException.formatMessage(1001, (String[]) null);
        throw new SQLException(message, "HY000", 1001);
      }
      length -= readBytes;
      offset += readBytes;
      count += readBytes;
      connection.state += readBytes;
    }

    return count;
  }
}
