/*
 * Stand-in for a data-server JVM started by the connection broker of part 007 (jdbc.broker.Broker): it
 * registers with the broker and answers its pings, and serves nothing else.
 */
package stubs.p007;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Run as: DataServerStandIn --BROKERPORTNUMBER=port --SERVERID=id. Messages are framed as the broker
 * frames them: version and type bytes, an int body length, then the body.
 */
public final class DataServerStandIn {
    public static void main(String[] args) throws IOException {
        int brokerPort = 0;
        int serverId = 0;
        for (String arg : args) {
            if (arg.startsWith("--BROKERPORTNUMBER="))
                brokerPort = Integer.parseInt(arg.substring(19));
            else if (arg.startsWith("--SERVERID="))
                serverId = Integer.parseInt(arg.substring(11));
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (ServerSocket listener = new ServerSocket(0, 50, loopback);
                Socket broker = new Socket(loopback, brokerPort)) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(body);
            out.writeInt(serverId);
            byte[] host = loopback.getHostAddress().getBytes(StandardCharsets.UTF_8);
            out.writeInt(host.length);
            out.write(host);
            out.writeInt(listener.getLocalPort());
            send(broker, 2, body);
            DataInputStream in = new DataInputStream(broker.getInputStream());
            while (true) {
                in.readUnsignedByte();
                int type = in.readUnsignedByte();
                in.skipBytes(in.readInt());
                if (type == 3) {
                    body = new ByteArrayOutputStream();
                    out = new DataOutputStream(body);
                    out.writeInt(0);
                    out.writeLong(0);
                    out.writeLong(0);
                    out.writeLong(0);
                    send(broker, 0x80 | 3, body);
                }
            }
        } catch (IOException brokerGone) {
            // the broker closed the connection: stop
        }
    }

    private static void send(Socket socket, int type, ByteArrayOutputStream body) throws IOException {
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.writeByte(1);
        out.writeByte(type);
        out.writeInt(body.size());
        body.writeTo(out);
        out.flush();
    }
}
