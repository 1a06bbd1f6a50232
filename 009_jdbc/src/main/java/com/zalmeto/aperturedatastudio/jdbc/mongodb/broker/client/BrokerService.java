package com.zalmeto.aperturedatastudio.jdbc.mongodb.broker.client;

import com.zalmeto.aperturedatastudio.jdbc.broker.BrokerConfig;
import com.zalmeto.aperturedatastudio.jdbc.broker.BrokerConstants;
import com.zalmeto.aperturedatastudio.jdbc.broker.utilities.BrokerLogger;
import com.zalmeto.aperturedatastudio.jdbc.broker.utilities.ProtocolChannel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Asks the broker on the local machine for a data server. A message is a header (protocol
 * version byte, message type byte, body length int) and a body of ints and length-prefixed UTF-8
 * strings. The request (type 1) sends an id, the driver build line and the data server's JVM
 * folder, arguments and class path; the reply sends the id back with the server's host and port,
 * which requestServer returns as "host:port".
 */
public class BrokerService {

    private final int protocolVersion;
    private final BrokerConfig options;

    public BrokerService(int protocolVersion, BrokerConfig options) {
        this.protocolVersion = protocolVersion;
        this.options = options;
    }

    /**
     * Requests a data server for the adapter.
     *
     * @return "host:port" of the data server
     * @throws IOException when the broker cannot be reached, times out, or has no server
     */
    public String requestServer(String adapterName, String configHash, BrokerConfig requestOptions) throws IOException {
        BrokerConfig o = requestOptions == null ? options : requestOptions;
        String id = UUID.randomUUID().toString();
        ProtocolChannel channel = new ProtocolChannel(new BrokerLogger(Logger.getLogger(BrokerConstants.BROKER_LOGGER_NAME)));
        channel.startMessage(protocolVersion, BrokerConstants.MESSAGE_TYPE_CONNECTION_REQUEST);
        channel.writeString(id);
        channel.writeString("[zalmeto][" + adapterName + " JDBC Driver]Driver Version: 1 (" + configHash + ")");
        channel.writeString(o.jvmPath == null ? BrokerConfig.findJavaHome().getPath() : o.jvmPath.getPath());
        channel.writeString(o.jvmArgs);
        channel.writeString(o.jvmClasspath);

        int timeoutMillis = Math.max(1, o.serverLaunchTimeout) * 1000;
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), o.brokerPort), timeoutMillis);
            socket.setSoTimeout(timeoutMillis);
            channel.sendMessage(socket);

            channel.readMessage(socket);
            String replyId = channel.readString();
            String host = channel.readString();
            int port = channel.readInt();
            if (!id.equals(replyId) || host == null) {
                throw new IOException("The broker on port " + o.brokerPort + " did not provide a data server");
            }
            return host + ':' + port;
        }
    }

    public static String parseHost(String reply) {
        int colon = reply.lastIndexOf(':');
        return colon < 0 ? reply : reply.substring(0, colon);
    }

    public static int parsePort(String reply) {
        int colon = reply.lastIndexOf(':');
        return Integer.parseInt(reply.substring(colon + 1).trim());
    }
}
