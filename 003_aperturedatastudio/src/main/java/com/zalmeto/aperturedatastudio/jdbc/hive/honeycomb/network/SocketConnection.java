/*
 * Opens a plain or SSL socket to the configured server and wires a 16 KB read buffer and a 64 KB
 * write buffer to it. The buffers fetch the socket streams through the package-private getters
 * while they are being built, so the socket must exist first. close tears down the socket, drops
 * both buffers and then runs the base transport's cleanup.
 */
package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.network;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.BaseConnectionProperties;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.BaseExceptions;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.ConnectionContext;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.HiveConnection;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.PacketReader;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.PacketWriter;
import com.zalmeto.aperturedatastudio.jdbc.hive.util.ConversionException;
import com.zalmeto.aperturedatastudio.jdbc.hive.util.SocketUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.sql.SQLException;

/**
 * Specific transport implementation for socket connections
 */
public class SocketConnection extends BaseTransport
{
  private final Socket socket;

  private SocketReadBuffer readBuffer;

  private PacketWriter writeBuffer;

  public SocketConnection(
      BaseConnectionProperties connProps,
      ConnectionContext ctx,
      BaseExceptions excpt,
      HiveConnection con)
      throws SQLException
  {
    super(connProps, ctx, excpt, con);

    // Both buffer-size properties are written into the connection's Properties before the socket
    // is created, because that same object is what SocketUtil receives.
    try
    {
      /*
       * Set the send (write) and receive (read) buffer size properties to 0.
       */
      connProps.getProperties().setProperty("SOCKETDEFAULTSENDBUFFERSIZE", Integer.toString(0));
      connProps.getProperties().setProperty("SOCKETDEFAULTRECEIVEBUFFERSIZE",
          Integer.toString(0));

      // SSL is chosen only when encryptionMethod equals SSL, ignoring case; a null or any other
      // value yields a plain socket.
      if ((encryptionMethod != null) && (encryptionMethod.equalsIgnoreCase("SSL")))
      {

        socket = SocketUtil.createSslSocket(serverName, portNumber, connProps.getProperties());

      }
      else
      {
        socket = SocketUtil.createSocket(serverName, portNumber, connProps.getProperties());
      }
    }
    catch (ConversionException ce)
    {
      // A failure to create the socket surfaces as an SQLException with SQLState 08001.
      throw excpt.createSQLException(ce, "08001");
    }

    // Created after the socket because both buffer constructors read its streams.
    readBuffer = new SocketReadBuffer(this, 16384);

    writeBuffer = new SocketWriteBuffer(this, 65536);
  }

  InputStream getInputStream() throws IOException
  {
    return socket.getInputStream();
  }

  OutputStream getOutputStream() throws IOException
  {
    return socket.getOutputStream();
  }

  @Override
  public void setSocketTimeout(int timeout) throws IOException
  {
    socket.setSoTimeout(timeout);
  }

  @Override
  public int getSocketTimeout() throws IOException
  {
    return socket.getSoTimeout();
  }

  @Override
  public Socket getSocket()
  {
    return socket;
  }

  @Override
  public PacketReader getReadBuffer()
  {
    return readBuffer;
  }

  @Override
  public PacketWriter getWriteBuffer()
  {
    return writeBuffer;
  }

  @Override
  public void close()
  {
    try
    {
      // Errors from closing the socket are ignored, so the buffers are still cleared and the base
      // close still runs.
      socket.close();
    }
    catch (Exception e)
    {
    }
    readBuffer = null;
    writeBuffer = null;
    super.close();
  }
}
