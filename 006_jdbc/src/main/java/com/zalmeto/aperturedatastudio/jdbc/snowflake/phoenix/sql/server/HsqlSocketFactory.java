package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.server;

import java.io.IOException;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Makes the sockets a client connects to an engine server through (HSQLDB's HsqlSocketFactory):
 * TLS sockets of the JVM's default SSL context, or plain ones.
 */
public final class HsqlSocketFactory {

    private static final HsqlSocketFactory PLAIN = new HsqlSocketFactory(SocketFactory.getDefault());
    private static final HsqlSocketFactory TLS = new HsqlSocketFactory(SSLSocketFactory.getDefault());

    private final SocketFactory factory;

    private HsqlSocketFactory(SocketFactory factory) {
        this.factory = factory;
    }

    public static HsqlSocketFactory getInstance(boolean tls) {
        return tls ? TLS : PLAIN;
    }

    public Socket createSocket(String host, int port) throws IOException {
        Socket socket = factory.createSocket(host, port);
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            SSLParameters params = sslSocket.getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS");
            sslSocket.setSSLParameters(params);
        }
        return socket;
    }
}
