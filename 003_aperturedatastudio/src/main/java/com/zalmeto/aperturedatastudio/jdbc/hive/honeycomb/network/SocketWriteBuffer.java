/*
 * Writes outgoing packet bytes directly to the socket's output stream and flushes only when the
 * caller marks the end of a message.
 */
package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.network;

import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.PacketWriter;
import com.zalmeto.aperturedatastudio.jdbc.hive.util.ConversionException;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

public class SocketWriteBuffer extends PacketWriter
{
  private static String footprint = "$Revision$";

  private OutputStream out;

  private Exception openError;

  public SocketWriteBuffer(SocketConnection connection, int bufferSize)
  {
    super(connection, bufferSize);
    try
    {
      out = connection.getOutputStream();
    }
    catch (Exception e)
    {
      // The problem is reported to the user on the first send.
      openError = e;
    }
  }

  @Override
  public void sendRaw(byte[] bytes, int offset, int length, boolean flush) throws SQLException
  {
    try
    {
      // A stream that failed to open is reported here as an IOException carrying the stored cause,
      // so it takes the same path as a failed write.
      if (out == null)
      {
        throw new IOException("Connection output stream is not available", openError);
      }
      out.write(bytes, offset, length);
      if (flush)
      {
        out.flush();
      }
    }
    catch (IOException e1)
    {
      // Every write or flush failure becomes error 1018, carrying the I/O message, with SQLState
      // 08S01.
      ConversionException ce;
      ce = new ConversionException(e1, 1018, e1.getMessage());
      throw connection.exceptions.createSQLException(ce, "08S01");
    }
  }
}
