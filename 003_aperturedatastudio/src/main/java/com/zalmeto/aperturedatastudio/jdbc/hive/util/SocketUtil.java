package com.zalmeto.aperturedatastudio.jdbc.hive.util;

import javax.net.ssl.SSLSocket;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

/**
 * Opens the connection's TCP socket. LOGINTIMEOUT (seconds) bounds the connect;
 * SOCKETDEFAULTSENDBUFFERSIZE / SOCKETDEFAULTRECEIVEBUFFERSIZE set the buffers unless 0 (the OS
 * default). The SSL socket follows the SslUtils properties and checks the host unless
 * VALIDATESERVERCERTIFICATE is false.
 */
public final class SocketUtil {
    private SocketUtil() {
    }

    public static Socket createSocket(String host, int port, Properties p) throws ConversionException {
        Socket socket = new Socket();
        try {
            int send = intProperty(p, "SOCKETDEFAULTSENDBUFFERSIZE");
            int receive = intProperty(p, "SOCKETDEFAULTRECEIVEBUFFERSIZE");
            if (send > 0) socket.setSendBufferSize(send);
            if (receive > 0) socket.setReceiveBufferSize(receive);
            socket.setTcpNoDelay(true);
            socket.connect(new InetSocketAddress(host, port), intProperty(p, "LOGINTIMEOUT") * 1000);
            return socket;
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignore) {
            }
            throw new ConversionException(1020, new String[] { host, Integer.toString(port), e.getMessage() });
        }
    }

    public static Socket createSslSocket(String host, int port, Properties p) throws ConversionException {
        boolean checkCert = !"false".equalsIgnoreCase(p.getProperty("VALIDATESERVERCERTIFICATE"));
        Socket plain = createSocket(host, port, p);
        try {
            SSLSocket ssl = (SSLSocket) SslUtils.createSslContext(checkCert, p).getSocketFactory()
                    .createSocket(plain, host, port, true);
            ssl.startHandshake();
            if (checkCert) SslUtils.verifyServerCertificate(ssl.getSession(), host, p);
            return ssl;
        } catch (IOException | java.security.GeneralSecurityException e) {
            try {
                plain.close();
            } catch (IOException ignore) {
            }
            throw new ConversionException(e, 1018, e.getMessage());
        }
    }

    private static int intProperty(Properties p, String name) {
        String v = p.getProperty(name);
        try {
            return v == null ? 0 : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
