package com.zalmeto.aperturedatastudio.jdbc.oracle;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

/**
 * A test-only server end that reads and writes exactly the TNS packets the driver's code writes
 * and reads (2-byte packet lengths); each test scripts what it answers.
 */
final class TnsPeer implements AutoCloseable {
    interface Script {
        void run(TnsPeer peer) throws Exception;
    }

    private final ServerSocket server = new ServerSocket(0);
    private Socket socket;
    private DataInputStream in;
    private OutputStream out;

    TnsPeer() throws IOException {
        server.setSoTimeout(5000);
    }

    String url() {
        return "jdbc:zalmeto:oracle://localhost:" + server.getLocalPort() + ";ServiceName=ORCL";
    }

    CompletableFuture<Void> run(Script script) {
        return CompletableFuture.runAsync(() -> {
            try {
                socket = server.accept();
                socket.setSoTimeout(5000);
                in = new DataInputStream(socket.getInputStream());
                out = socket.getOutputStream();
                script.run(this);
                // a driver that waits for more than the script sent reads the end instead
                socket.shutdownOutput();
            } catch (Throwable e) {
                // closing wakes a driver that waits for an answer that will not come
                try {
                    close();
                } catch (IOException ignored) {
                }
                throw new RuntimeException(e);
            }
        });
    }

    /** The next packet, header included. */
    byte[] read() throws IOException {
        int length = in.readUnsignedShort();
        byte[] p = new byte[length];
        p[0] = (byte) (length >> 8);
        p[1] = (byte) length;
        in.readFully(p, 2, length - 2);
        return p;
    }

    void send(int type, byte[] payload) throws IOException {
        byte[] p = new byte[8 + payload.length];
        p[0] = (byte) (p.length >> 8);
        p[1] = (byte) p.length;
        p[4] = (byte) type;
        System.arraycopy(payload, 0, p, 8, payload.length);
        out.write(p);
        out.flush();
    }

    /** A DATA packet: data flags 0, then body. */
    void sendData(byte[] body) throws IOException {
        byte[] payload = new byte[2 + body.length];
        System.arraycopy(body, 0, payload, 2, body.length);
        send(6, payload);
    }

    /** The CONNECT/ACCEPT exchange. */
    void accept() throws IOException {
        byte[] connect = read();
        if (connect[4] != 1)
            throw new IOException("expected CONNECT, got type " + connect[4]);
        send(2, new byte[] { 1, 57, 0, 0 });
    }

    /** Builds a body from bytes (Byte), shorts (Short), ints (Integer), longs (Long), strings and byte arrays. */
    static byte[] body(Object... parts) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        for (Object o : parts) {
            if (o instanceof Byte)
                d.writeByte((Byte) o);
            else if (o instanceof Short)
                d.writeShort((Short) o);
            else if (o instanceof Integer)
                d.writeInt((Integer) o);
            else if (o instanceof Long)
                d.writeLong((Long) o);
            else if (o instanceof String)
                d.writeBytes((String) o);
            else
                d.write((byte[]) o);
        }
        return b.toByteArray();
    }

    static byte[] payload(byte[] packet) {
        return Arrays.copyOfRange(packet, 8, packet.length);
    }

    @Override
    public void close() throws IOException {
        if (socket != null)
            socket.close();
        server.close();
    }
}
