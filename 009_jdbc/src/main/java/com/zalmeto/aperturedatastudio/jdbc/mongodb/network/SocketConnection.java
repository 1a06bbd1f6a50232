/*
 * Opens the plain or SSL socket for a MongoDB connection and owns the request and response buffers
 * built on it. The constructor turns session options into the property set SocketHelper takes,
 * then creates the socket, applies the read timeout and allocates the channels. Those options
 * cover linger, buffer sizes, protocol trace switches, proxy and SSL keystore settings. A socket
 * that is a SnoopSession is also kept as snoopSocket for logTraceBytes, and close releases the
 * socket and drops the channels.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.network;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter.MongoDBError;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseConnectionProperties;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.snoop.SnoopSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.LoadException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.SocketHelper;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.Transliterator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.Utf8StringDecoder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol.BSONRequest;

import java.net.Socket;
import java.net.SocketException;
import java.util.Properties;

public class SocketConnection {
    private static String footprint = "$Revision$";
    private static final int INPUT_BUFFER_SIZE = 64;
    public static final int OUTPUT_BUFFER_SIZE = 24;
    /**
     * Shared error factory, which the buffers reach as connection.mongoDBError.
     */
    public MongoDBError mongoDBError;
    public BSONRequest wireProtocol = null;
    public boolean useSsl;
    Socket socket;
    public SnoopSession snoopSocket;
    public Transliterator bufferPool;
    private ResponseBuffer inputChannel;
    private RequestBuffer outputChannel;
    /**
     * Groups of three, eleven in all: the property key passed to SocketHelper, the session option
     * name to look up, and the default used when that option is unset.
     */
    static String[] traceOptions = {"DDTDBG.PROTOCOLTRACEENABLE", "DDTDBG.ProtocolTraceEnable", String.valueOf(false), "DDTDBG.PROTOCOLTRACELOCATION", "DDTDBG.ProtocolTraceLocation", "", "DDTDBG.PROTOCOLTRACEPREFIX", "DDTDBG.ProtocolTracePrefix", "", "DDTDBG.PROTOCOLTRACESHOWTIME", "DDTDBG.ProtocolTraceShowTime", String.valueOf(false), "DDTDBG.PROTOCOLTRACEMAXBYTES", "DDTDBG.ProtocolTraceMaxBytes", String.valueOf(0), "DDTDBG.PROTOCOLTRACEMAXLINE", "DDTDBG.ProtocolTraceMaxLine", String.valueOf(0), "DDTDBG.PROTOCOLTRACEEBCDIC", "DDTDBG.ProtocolTraceEBCDIC", String.valueOf(false), "DDTDBG.PROTOCOLTRACESCOPE", "DDTDBG.ProtocolTraceScope", String.valueOf(false), "DDTDBG.PROTOCOLTRACESCOPEEXIT", "DDTDBG.ProtocolTraceScopeExit", String.valueOf(false), "DDTDBG.PROTOCOLTRACEFILE", "DDTDBG.ProtocolTraceFile", String.valueOf(false), "DDTDBG.JITENABLE", "DDTDBG.JITEnable", String.valueOf(false)};

    static {
        // Starting at index 1 and stepping by 3 uppercases only the option-name slot at class
        // load, so DDTDBG.ProtocolTraceEnable is looked up as DDTDBG.PROTOCOLTRACEENABLE.
        for (int i = 1; i < traceOptions.length; i += 3) {
            traceOptions[i] = traceOptions[i].toUpperCase();
        }
    }

    /**
     * A LoadException during setup surfaces as a PhoenixException. A connectionTimeout of -1
     * leaves the socket's timeout as created.
     */
    public SocketConnection(ConnectionContext context, String host, int port, int connectionTimeout) throws PhoenixException {
        ConnectionOptions options = context.getSessionOptions();
        this.mongoDBError = context.getMongoDBError();
        try {
            BaseConnectionProperties props = new BaseConnectionProperties();
            props.setProperty("TCPSOCKETLINGER", Integer.toString(options.getIntegerOption("TCPSocketLinger").intValue()));
            props.setProperty("SOCKETDEFAULTSENDBUFFERSIZE", Integer.toString(0));
            props.setProperty("SOCKETDEFAULTRECEIVEBUFFERSIZE", Integer.toString(0));
            // Trace and proxy properties are added before the branch, so both the plain and the
            // secure socket get them.
            addTraceProperties(context, props);
            addProxyProperties(options, props);
            // Only the SSL method, in any letter case, takes the secure path; any other value
            // opens a plain socket.
            this.useSsl = options.getString("encryptionMethod").equalsIgnoreCase("SSL");
            if (this.useSsl) {
                // Certificate validation is always written as true or false, while the remaining
                // SSL settings are set only when present.
                if (options.getBooleanOption("ValidateServerCertificate")) {
                    props.setProperty("VALIDATESERVERCERTIFICATE", "true");
                } else {
                    props.setProperty("VALIDATESERVERCERTIFICATE", "false");
                }
                String keystore = options.getString("Keystore");
                if (keystore != null) {
                    props.setProperty("KEYSTORE", keystore);
                }
                char[] value = options.getCharsOption("KeystorePassword");
                if (value != null) {
                    // Password char arrays are converted because setProperty takes Strings.
                    props.setProperty("KEYSTOREPASSWORD", passwordToString(value));
                    value = null;
                }
                char[] value2 = options.getCharsOption("KeyPassword");
                if (value2 != null) {
                    props.setProperty("KEYPASSWORD", passwordToString(value2));
                    value2 = null;
                }
                String value3 = options.getString("Truststore");
                if (value3 != null) {
                    props.setProperty("TRUSTSTORE", value3);
                }
                char[] value4 = options.getCharsOption("TruststorePassword");
                if (value4 != null) {
                    props.setProperty("TRUSTSTOREPASSWORD", passwordToString(value4));
                    value4 = null;
                }
                String value5 = options.getString("hostNameInCertificate");
                if (value5 != null) {
                    props.setProperty("HOSTNAMEINCERTIFICATE", value5);
                }
                String value6 = options.getString("CryptoProtocolVersion");
                if (value6 != null) {
                    props.setProperty("CRYPTOPROTOCOLVERSION", value6);
                }
                // The secure socket is layered over a plain socket that is created first with the
                // same properties.
                this.socket = SocketHelper.createSecureSocket(host, port, SocketHelper.createSocket(host, port, props), true, null, props);
            } else {
                this.socket = SocketHelper.createSocket(host, port, props);
            }
            // A timeout the socket rejects is ignored, so the connection still opens.
            if (-1 != connectionTimeout) {
                try {
                    this.socket.setSoTimeout(connectionTimeout);
                } catch (SocketException e) {
                }
            }
            this.bufferPool = new Utf8StringDecoder();
            this.outputChannel = new RequestBuffer(this, 64);
            this.inputChannel = new SocketResponseBuffer(this, 24);
        } catch (LoadException ex) {
            throw this.mongoDBError.utilException(ex);
        }
        // Stays null for ordinary sockets, in which case logTraceBytes does nothing.
        if (this.socket instanceof SnoopSession) {
            this.snoopSocket = (SnoopSession) this.socket;
        }
    }

    /**
     * Host, user and password are added only when set, but the port is always added, so ProxyPort
     * needs a value.
     */
    protected void addProxyProperties(ConnectionOptions options, BaseConnectionProperties props) {
        String proxyHost = options.getString("ProxyHost");
        String proxyUser = options.getString("ProxyUser");
        char[] proxyPassword = options.getCharsOption("ProxyPassword");
        if (proxyHost != null) {
            props.putOption("ProxyHost", proxyHost);
        }
        props.putOption("ProxyPort", options.getIntegerOption("ProxyPort").toString());
        if (proxyUser != null) {
            props.putOption("ProxyUser", proxyUser);
        }
        if (proxyPassword != null) {
            props.putOption("ProxyPassword", passwordToString(proxyPassword));
        }
    }

    private void addTraceProperties(ConnectionContext context, Properties props) {
        ConnectionOptions options = context.getSessionOptions();
        // Each key gets the session value or the group's default, so every trace key is present in
        // props.
        for (int i = 0; i < traceOptions.length; i += 3) {
            props.put(traceOptions[i], firstNonNull(options.getRawOption(traceOptions[i + 1]), traceOptions[i + 2]));
        }
        if (context.getJITLoggerName() != null) {
            props.setProperty("JIT_LOGGER", context.getJITLoggerName());
        }
    }

    /**
     * Returns null for null, so optional passwords can be passed straight through.
     */
    private static String passwordToString(char[] password) {
        return password == null ? null : new String(password);
    }

    public void setSocketTimeout(int timeout) throws SocketException {
        this.socket.setSoTimeout(timeout);
    }

    /**
     * Errors while closing are ignored; afterwards the channel getters and bufferPool return null.
     */
    public void close() {
        try {
            this.socket.close();
        } catch (Exception e) {
        }
        this.inputChannel = null;
        this.outputChannel = null;
        this.bufferPool = null;
    }

    public Socket getSocket() {
        return this.socket;
    }

    public ResponseBuffer getInputChannel() {
        return this.inputChannel;
    }

    public RequestBuffer getOutputChannel() {
        return this.outputChannel;
    }

    public void setSocket(Socket socket) {
        this.socket = socket;
    }

    /**
     * Leaves every field unset, including the error factory and channels; a socket can be given
     * later through setSocket.
     */
    public SocketConnection() {
    }

    private <T> T firstNonNull(T value, T deflt) {
        return value == null ? deflt : value;
    }

    /**
     * Direction 1 prints a separator line before the dump. Line state is reset before and after,
     * so each dump starts on a fresh line.
     */
    public void logTraceBytes(String where, int direction, byte[] buffer, int offset, int len) {
        if (this.snoopSocket != null) {
            this.snoopSocket.setAtLineStart(true);
            this.snoopSocket.lineOffset = 0;
            if (direction == 1) {
                this.snoopSocket.println("---------------------------------------------------------------------------");
            }
            this.snoopSocket.println(where);
            this.snoopSocket.dumpBytes(direction, buffer, offset, len);
            this.snoopSocket.setAtLineStart(true);
            this.snoopSocket.lineOffset = 0;
        }
    }
}
