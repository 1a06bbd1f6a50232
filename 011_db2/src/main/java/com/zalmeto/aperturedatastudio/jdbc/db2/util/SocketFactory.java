package com.zalmeto.aperturedatastudio.jdbc.db2.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.Arrays;
import java.util.Properties;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Opens the sockets of connections: through the SOCKS proxy of ProxySettings when there is one,
 * with the send and receive buffer sizes of the SOCKETDEFAULTSENDBUFFERSIZE and
 * SOCKETDEFAULTRECEIVEBUFFERSIZE properties (0 or absent leaves the system's), and with TLS on request.
 */
public final class SocketFactory {

  private SocketFactory() {
  }

  public static Socket createSocket(String host, int port, Properties properties) throws IOException {
    String proxy = ProxySettings.resolveProxy(host, properties, ProxySettings.defaultProxyFlags());
    Socket socket;
    if (proxy == null) {
      socket = new Socket();
    } else {
      int colon = proxy.lastIndexOf(':');
      socket = new Socket(new Proxy(Proxy.Type.SOCKS, InetSocketAddress.createUnresolved(
          proxy.substring(0, colon), Integer.parseInt(proxy.substring(colon + 1)))));
    }
    int send = intProperty(properties, "SOCKETDEFAULTSENDBUFFERSIZE");
    int receive = intProperty(properties, "SOCKETDEFAULTRECEIVEBUFFERSIZE");
    try {
      if (send > 0) {
        socket.setSendBufferSize(send);
      }
      if (receive > 0) {
        socket.setReceiveBufferSize(receive);
      }
      socket.setTcpNoDelay(true);
      socket.connect(proxy == null ? new InetSocketAddress(host, port) : InetSocketAddress.createUnresolved(host, port));
    } catch (IOException | RuntimeException e) {
      closeQuietly(socket, e);
      throw e;
    }
    return socket;
  }

  /** A TLS socket to the host: a plain socket with TLS layered over it. */
  public static Socket createSslSocket(String host, int port, Properties properties) throws IOException {
    return upgradeToSsl(host, port, createSocket(host, port, properties), true, null, properties);
  }

  /**
   * Layers TLS over the open socket and shakes hands; protocols (when given) are the ones
   * allowed, of those the platform supports.
   */
  public static Socket upgradeToSsl(String host, int port, Socket socket, boolean autoClose, String[] protocols,
      Properties properties) throws IOException {
    SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, host, port, autoClose);
    try {
      if (protocols != null) {
        String[] enabled = Arrays.stream(protocols)
            .filter(Arrays.asList(ssl.getSupportedProtocols())::contains).toArray(String[]::new);
        if (enabled.length > 0) {
          ssl.setEnabledProtocols(enabled);
        }
      }
      SSLParameters parameters = ssl.getSSLParameters();
      parameters.setEndpointIdentificationAlgorithm("HTTPS");
      ssl.setSSLParameters(parameters);
      ssl.startHandshake();
    } catch (IOException | RuntimeException e) {
      closeQuietly(ssl, e);
      throw e;
    }
    return ssl;
  }

  private static void closeQuietly(Socket socket, Exception cause) {
    try {
      socket.close();
    } catch (IOException suppressed) {
      cause.addSuppressed(suppressed);
    }
  }

  private static int intProperty(Properties properties, String name) {
    String value = properties == null ? null : properties.getProperty(name);
    try {
      return value == null ? 0 : Integer.parseInt(value.trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }
}
