package com.zalmeto.aperturedatastudio.jdbc.greenplum.util;

import com.zalmeto.aperturedatastudio.jdbc.greenplum.base.BaseConnectionProperties;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Opens sockets with the buffer sizes and timeout of the connection properties. A size of 0 or
 * less keeps the system default.
 */
public final class SocketUtil {
  private SocketUtil() {
  }

  public static Socket createSocket(String host, int port, BaseConnectionProperties properties) throws DriverException {
    Socket socket = new Socket();
    try {
      int sendSize = intProperty(properties, "SOCKETDEFAULTSENDBUFFERSIZE");
      int receiveSize = intProperty(properties, "SOCKETDEFAULTRECEIVEBUFFERSIZE");
      if (sendSize > 0) {
        socket.setSendBufferSize(sendSize);
      }
      if (receiveSize > 0) {
        socket.setReceiveBufferSize(receiveSize);
      }
      socket.setTcpNoDelay(true);
      socket.connect(new InetSocketAddress(host, port), 1000 * intProperty(properties, "LOGINTIMEOUT"));
      return socket;
    } catch (IOException | IllegalArgumentException e) {
      try {
        socket.close();
      } catch (IOException ignored) {
        // the connect failure is the one reported
      }
      throw new DriverException(e, 1018, e.getMessage());
    }
  }

  /**
   * Closes the old socket and opens a new one; with secure set, TLS from the given factory (or the
   * default one) runs over it, and the server's certificate must name the host.
   */
  public static Socket reopenSocket(String host, int port, Socket oldSocket, boolean secure, SSLSocketFactory factory,
      BaseConnectionProperties properties) throws DriverException {
    if (oldSocket != null) {
      try {
        oldSocket.close();
      } catch (IOException ignored) {
        // the old socket is dropped either way
      }
    }
    Socket socket = createSocket(host, port, properties);
    if (!secure) {
      return socket;
    }
    try {
      SSLSocketFactory ssl = factory != null ? factory : (SSLSocketFactory) SSLSocketFactory.getDefault();
      SSLSocket tls = (SSLSocket) ssl.createSocket(socket, host, port, true);
      SSLParameters parameters = tls.getSSLParameters();
      parameters.setEndpointIdentificationAlgorithm("HTTPS");
      tls.setSSLParameters(parameters);
      return tls;
    } catch (IOException e) {
      try {
        socket.close();
      } catch (IOException ignored) {
        // the TLS failure is the one reported
      }
      throw new DriverException(e, 1018, e.getMessage());
    }
  }

  private static int intProperty(BaseConnectionProperties properties, String name) {
    try {
      return Integer.parseInt(properties.get(name).trim());
    } catch (RuntimeException e) {
      return 0;
    }
  }
}
