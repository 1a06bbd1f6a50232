package com.zalmeto.aperturedatastudio.jdbc.mongodb.broker.client;

import com.zalmeto.aperturedatastudio.jdbc.broker.BrokerConfig;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Asks the broker on the local machine for a data server. A message is a header (protocol
 * version byte, message type byte, body length int) and a body of ints and length-prefixed UTF-8
 * strings. The request (type 1) sends an id, the driver build line and the data server's JVM
 * folder, arguments and class path; the reply sends the id back with the server's host and port,
 * which requestServer returns as "host:port".
 */
public class BrokerService {

    public static final int MESSAGE_TYPE_CONNECTION_REQUEST = 1;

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
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        writeString(out, id);
        writeString(out, "[zalmeto][" + adapterName + " JDBC Driver]Driver Version: 1 (" + configHash + ")");
        writeString(out, o.jvmPath == null ? BrokerConfig.findJavaHome().getPath() : o.jvmPath.getPath());
        writeString(out, o.jvmArgs);
        writeString(out, o.jvmClasspath);

        int timeoutMillis = Math.max(1, o.serverLaunchTimeout) * 1000;
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), o.brokerPort), timeoutMillis);
            socket.setSoTimeout(timeoutMillis);
            DataOutputStream header = new DataOutputStream(socket.getOutputStream());
            header.writeByte(protocolVersion);
            header.writeByte(MESSAGE_TYPE_CONNECTION_REQUEST);
            header.writeInt(body.size());
            body.writeTo(header);
            header.flush();

            DataInputStream in = new DataInputStream(socket.getInputStream());
            in.readUnsignedByte(); // protocol version
            in.readUnsignedByte(); // message type
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            DataInputStream reply = new DataInputStream(new java.io.ByteArrayInputStream(data));
            String replyId = readString(reply);
            String host = readString(reply);
            int port = reply.readInt();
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

    private static void writeString(DataOutputStream out, String value) throws IOException {
        if (value == null) {
            out.writeInt(-1);
        } else {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            out.writeInt(bytes.length);
            out.write(bytes);
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
