package com.zalmeto.aperturedatastudio.jdbc.mongodb.util;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseConnectionProperties;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.snoop.SnoopSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Opens the sockets of a connection from its properties (upper-case names as SocketConnection sets
 * them): plain, through an HTTP proxy (CONNECT, with basic authentication when a proxy user is
 * given), and TLS layered over an open socket. With DDTDBG.PROTOCOLTRACESCOPE or
 * DDTDBG.PROTOCOLTRACEENABLE the socket is wrapped in a SnoopSession that shows the traffic.
 */
public final class SocketHelper {

    private SocketHelper() {
    }

    private static int intProperty(BaseConnectionProperties props, String name, int deflt) {
        String v = props.getProperty(name);
        try {
            return v == null || v.trim().isEmpty() ? deflt : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return deflt;
        }
    }

    public static Socket createSocket(String host, int port, BaseConnectionProperties props) throws LoadException {
        Socket socket = new Socket();
        try {
            int linger = intProperty(props, "TCPSOCKETLINGER", -1);
            if (linger >= 0) {
                socket.setSoLinger(true, linger);
            }
            int send = intProperty(props, "SOCKETDEFAULTSENDBUFFERSIZE", 0);
            if (send > 0) {
                socket.setSendBufferSize(send);
            }
            int receive = intProperty(props, "SOCKETDEFAULTRECEIVEBUFFERSIZE", 0);
            if (receive > 0) {
                socket.setReceiveBufferSize(receive);
            }
            socket.setTcpNoDelay(true);
            String proxyHost = props.getProperty("ProxyHost");
            if (proxyHost != null && !proxyHost.isEmpty()) {
                socket.connect(new InetSocketAddress(proxyHost, intProperty(props, "ProxyPort", 0)));
                tunnel(socket, host, port, props.getProperty("ProxyUser"), props.getProperty("ProxyPassword"));
            } else {
                socket.connect(new InetSocketAddress(host, port));
            }
            boolean scope = props.getBoolean("DDTDBG.PROTOCOLTRACESCOPE");
            if (scope || props.getBoolean("DDTDBG.PROTOCOLTRACEENABLE")) {
                return new SnoopSession(socket, scope, props.getBoolean("DDTDBG.PROTOCOLTRACESCOPEEXIT"), traceStream(socket, props));
            }
            return socket;
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            throw new LoadException(1001, "Unable to connect to " + host + ":" + port + ": " + e.getMessage(), true);
        }
    }

    /**
     * Where DDTDBG.PROTOCOLTRACEENABLE sends the trace: standard error or, with
     * DDTDBG.PROTOCOLTRACEFILE, a new file PREFIX + "ProtocolTrace" + local port + ".trc" in the
     * folder DDTDBG.PROTOCOLTRACELOCATION (the working directory when empty); null when not enabled.
     */
    private static PrintStream traceStream(Socket socket, BaseConnectionProperties props) throws IOException {
        if (!props.getBoolean("DDTDBG.PROTOCOLTRACEENABLE")) {
            return null;
        }
        if (!props.getBoolean("DDTDBG.PROTOCOLTRACEFILE")) {
            return System.err;
        }
        String location = props.getProperty("DDTDBG.PROTOCOLTRACELOCATION");
        String prefix = props.getProperty("DDTDBG.PROTOCOLTRACEPREFIX");
        File file = new File(location == null || location.isEmpty() ? "." : location,
                (prefix == null ? "" : prefix) + "ProtocolTrace" + socket.getLocalPort() + ".trc");
        return new PrintStream(new FileOutputStream(file), true, StandardCharsets.UTF_8);
    }

    /** Asks the proxy for a tunnel to host:port and reads its reply header; status 200 opens it. */
    private static void tunnel(Socket socket, String host, int port, String user, String password) throws IOException {
        StringBuilder request = new StringBuilder("CONNECT ").append(host).append(':').append(port).append(" HTTP/1.1\r\n")
                .append("Host: ").append(host).append(':').append(port).append("\r\n");
        if (user != null) {
            String credentials = user + ":" + (password == null ? "" : password);
            request.append("Proxy-Authorization: Basic ")
                    .append(Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8))).append("\r\n");
        }
        request.append("\r\n");
        OutputStream out = socket.getOutputStream();
        out.write(request.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        InputStream in = socket.getInputStream();
        StringBuilder header = new StringBuilder();
        while (header.length() < 4 || !header.substring(header.length() - 4).equals("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) {
                throw new IOException("The proxy closed the connection.");
            }
            header.append((char) b);
        }
        String status = header.substring(0, header.indexOf("\r\n"));
        String[] parts = status.split(" ");
        if (parts.length < 2 || !parts[1].equals("200")) {
            throw new IOException("The proxy refused the tunnel: " + status);
        }
    }

    /**
     * Layers TLS over the open socket: key and trust stores from KEYSTORE / TRUSTSTORE (with their
     * passwords; KEYPASSWORD for the key, else the store password), no certificate check when
     * VALIDATESERVERCERTIFICATE is false, the host name checked against HOSTNAMEINCERTIFICATE (else
     * host) when it is true, the protocols of CRYPTOPROTOCOLVERSION (comma list) when given and
     * the given cipher suites when not null.
     */
    public static Socket createSecureSocket(String host, int port, Socket socket, boolean autoClose,
            String[] cipherSuites, BaseConnectionProperties props) throws LoadException {
        try {
            boolean validate = props.getProperty("VALIDATESERVERCERTIFICATE") == null || props.getBoolean("VALIDATESERVERCERTIFICATE");
            TrustManager[] trust = null;
            if (!validate) {
                trust = new TrustManager[] {new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    }

                    public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    }

                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                }};
            } else if (props.getProperty("TRUSTSTORE") != null) {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(loadStore(props.getProperty("TRUSTSTORE"), props.getProperty("TRUSTSTOREPASSWORD")));
                trust = tmf.getTrustManagers();
            }
            KeyManager[] keys = null;
            if (props.getProperty("KEYSTORE") != null) {
                String storePassword = props.getProperty("KEYSTOREPASSWORD");
                String keyPassword = props.getProperty("KEYPASSWORD") != null ? props.getProperty("KEYPASSWORD") : storePassword;
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(loadStore(props.getProperty("KEYSTORE"), storePassword), keyPassword == null ? null : keyPassword.toCharArray());
                keys = kmf.getKeyManagers();
            }
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys, trust, null);
            String certHost = props.getProperty("HOSTNAMEINCERTIFICATE");
            SSLSocket ssl = (SSLSocket) context.getSocketFactory().createSocket(socket, certHost != null ? certHost : host, port, autoClose);
            SSLParameters params = ssl.getSSLParameters();
            if (validate) {
                params.setEndpointIdentificationAlgorithm("HTTPS");
            }
            String protocols = props.getProperty("CRYPTOPROTOCOLVERSION");
            if (protocols != null && !protocols.trim().isEmpty()) {
                params.setProtocols(protocols.trim().split("\\s*,\\s*"));
            }
            if (cipherSuites != null) {
                params.setCipherSuites(cipherSuites);
            }
            ssl.setSSLParameters(params);
            ssl.startHandshake();
            return ssl;
        } catch (IOException | java.security.GeneralSecurityException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            throw new LoadException(1001, "TLS connection to " + host + ":" + port + " failed: " + e.getMessage(), true);
        }
    }

    private static KeyStore loadStore(String file, String password) throws IOException, java.security.GeneralSecurityException {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, password == null ? null : password.toCharArray());
        }
        return store;
    }
}
