/*
 * Stand-in for an Informix database server, for the tests of part 007 (jdbc.informix): it answers the
 * login packet as SqliConnectRequest writes and reads it, commit and rollback, the fastpath routine
 * lookup (SQ_GETROUTINE) and scroll fetches (SQ_SFETCH), and nothing else.
 */
package stubs.p007;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Logs in a user with the given password (any other password gets error -952) and records the command
 * tokens it receives. A routine lookup is answered with SQ_FPROUTINE and handle 42; its cursor has
 * ROWS rows of two bytes each.
 */
public final class SqliServerStandIn implements Closeable {
    static final int LOGIN_PREFIX_LENGTH = 77;
    static final int LOGIN_TAIL_LENGTH = 32;
    public static final int ROWS = 3;

    private final ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    private final String password;
    public final List<Integer> commands = Collections.synchronizedList(new ArrayList<>());
    public volatile String database;

    public SqliServerStandIn(String password) throws IOException {
        this.password = password;
        Thread thread = new Thread(this::serve, "SQLI stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        listener.close();
    }

    private void serve() {
        while (!listener.isClosed()) {
            try (Socket socket = listener.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                if (login(in, out))
                    commands(in, out);
            } catch (IOException e) {
                // the client went away: wait for the next
            }
        }
    }

    private static String cString(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readUnsignedShort()];
        in.readFully(bytes);
        return new String(bytes, 0, bytes.length - 1, StandardCharsets.ISO_8859_1);
    }

    private static void countedString(DataOutputStream out, String text) throws IOException {
        out.writeShort(text.length() + 1);
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
        out.write(0);
    }

    private boolean login(DataInputStream in, DataOutputStream out) throws IOException {
        in.readUnsignedShort();
        in.skipBytes(LOGIN_PREFIX_LENGTH);
        cString(in); // user
        cString(in); // credential
        in.skipBytes(LOGIN_TAIL_LENGTH);
        boolean accepted = password.equals(cString(in));
        database = cString(in);
        in.skipBytes(8 + 2);
        int pairs = in.readUnsignedShort();
        for (int i = 0; i < 2 * pairs; i++)
            cString(in);
        in.readUnsignedShort(); // 127

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream reply = new DataOutputStream(body);
        reply.write(new byte[34]);
        countedString(reply, "Stand-in Server Version 1.0");
        countedString(reply, "1");
        countedString(reply, "stand-in");
        reply.write(new byte[50]);
        reply.writeShort(accepted ? 0 : -952);
        reply.writeShort(0);
        reply.writeShort(3); // transactions and row locks
        out.writeShort(2 + body.size());
        body.writeTo(out);
        out.flush();
        return accepted;
    }

    private void commands(DataInputStream in, DataOutputStream out) throws IOException {
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        DataOutputStream reply = new DataOutputStream(pending);
        while (true) {
            int token = in.readUnsignedShort();
            commands.add(token);
            switch (token) {
            case 19: // SQ_CMMTWORK
            case 20: // SQ_RBWORK
                break;
            case 101: // SQ_GETROUTINE: padded name, flag
                int length = in.readUnsignedShort();
                in.skipBytes(length + length % 2 + 2);
                reply.writeShort(103); // SQ_FPROUTINE
                reply.writeInt(42);
                break;
            case 23: // SQ_SFETCH: mode (4: last), row, buffer size
                int mode = in.readUnsignedShort();
                int row = mode == 4 ? ROWS : in.readInt();
                if (mode == 4)
                    in.readInt();
                in.readUnsignedShort();
                if (row >= 1 && row <= ROWS) {
                    reply.writeShort(14); // SQ_TUPLE
                    reply.writeInt(2);
                    reply.writeShort(row);
                }
                reply.writeShort(15); // SQ_DONE: warnings, rows, row id, serial
                reply.writeShort(0);
                reply.writeInt(row >= 1 && row <= ROWS ? 1 : 0);
                reply.writeInt(0);
                reply.writeInt(0);
                break;
            case 12: // SQ_EOT
                reply.writeShort(12);
                pending.writeTo(out);
                pending.reset();
                out.flush();
                break;
            default:
                return;
            }
        }
    }
}
