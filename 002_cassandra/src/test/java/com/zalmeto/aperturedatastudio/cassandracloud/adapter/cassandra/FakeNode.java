package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * A test peer on a loopback port that answers the request frames the adapter writes: it reads
 * each frame and writes back what the script returns for it.
 */
final class FakeNode implements AutoCloseable {
    /** One request frame as received. */
    static final class Request {
        final int version;
        final int opcode;
        final byte[] body;
        final int connection;

        Request(int version, int opcode, byte[] body, int connection) {
            this.version = version;
            this.opcode = opcode;
            this.body = body;
            this.connection = connection;
        }

        ByteBuffer buffer() {
            return ByteBuffer.wrap(body);
        }

        /** The query text of a QUERY frame. */
        String query() {
            ByteBuffer b = buffer();
            byte[] q = new byte[b.getInt()];
            b.get(q);
            return new String(q, StandardCharsets.UTF_8);
        }

        /** The consistency of a QUERY frame. */
        short consistency() {
            ByteBuffer b = buffer();
            b.position(4 + b.getInt());
            return b.getShort();
        }

        /** The paging state of a QUERY frame, or null. */
        byte[] pagingState() {
            ByteBuffer b = buffer();
            b.position(4 + b.getInt() + 2);
            byte flags = b.get();
            if ((flags & 0x04) != 0) b.getInt();
            if ((flags & 0x08) == 0) return null;
            byte[] state = new byte[b.getInt()];
            b.get(state);
            return state;
        }
    }

    final List<Request> requests = new CopyOnWriteArrayList<>();
    private final ServerSocket server;
    private final Thread thread;

    FakeNode(Function<Request, byte[]> script) throws IOException {
        server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        thread = new Thread(() -> serve(script));
        thread.setDaemon(true);
        thread.start();
    }

    int port() {
        return server.getLocalPort();
    }

    String url() {
        return "jdbc:cassandra://localhost:" + port();
    }

    private void serve(Function<Request, byte[]> script) {
        int count = 0;
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                count++;
                DataInputStream in = new DataInputStream(s.getInputStream());
                OutputStream out = s.getOutputStream();
                while (true) {
                    int version = in.readUnsignedByte();
                    in.readByte();
                    if (version >= 3) in.readShort(); else in.readByte();
                    int opcode = in.readUnsignedByte();
                    byte[] body = new byte[in.readInt()];
                    in.readFully(body);
                    Request r = new Request(version, opcode, body, count);
                    requests.add(r);
                    byte[] reply = script.apply(r);
                    if (reply == null)
                        break;
                    out.write(reply);
                    out.flush();
                }
            } catch (EOFException e) {
                // the client closed the connection
            } catch (IOException e) {
                return;
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    // --- replies -----------------------------------------------------------------------------

    static byte[] ready(Request r) {
        return Frames.frame(r.version, 2, new byte[0]);
    }

    static byte[] error(Request r, int code, String message) {
        return Frames.frame(r.version, 0, new Frames().i(code).str(message).get());
    }

    /**
     * A rows result with a global table spec and text columns, as the server sends it when
     * metadata is not skipped.
     */
    static byte[] rowsWithMetadata(Request r, String[] columns, String[]... rows) {
        Frames f = new Frames().i(2).i(0x0001).i(columns.length).str("system").str("local");
        for (String c : columns)
            f.str(c).s(0x000D);
        f.i(rows.length);
        for (String[] row : rows)
            for (String v : row)
                f.text(v);
        return Frames.frame(r.version, 8, f.get());
    }

    /** A rows result of table ks.t with the given column names and type ids; cells are the values' bytes. */
    static byte[] rows(Request r, byte[] pagingState, String[] columns, int[] types, byte[]... cells) {
        Frames f = new Frames().i(2).i(0x0001 | (pagingState == null ? 0 : 0x0002)).i(columns.length);
        if (pagingState != null)
            f.bytes(pagingState);
        f.str("ks").str("t");
        for (int i = 0; i < columns.length; i++)
            f.str(columns[i]).s(types[i]);
        f.i(cells.length / columns.length);
        for (byte[] c : cells)
            f.bytes(c);
        return Frames.frame(r.version, 8, f.get());
    }

    /** The answer to the version query the session sends after STARTUP. */
    static byte[] versions(Request r) {
        return rowsWithMetadata(r, new String[] {"release_version", "cql_version"}, new String[] {"4.1.3", "3.4.6"});
    }

    /** STARTUP → READY, the version query → versions; anything else → null (hang up). */
    static byte[] plain(Request r) {
        if (r.opcode == 1)
            return ready(r);
        if (r.opcode == 7 && r.query().contains("system.local"))
            return versions(r);
        return null;
    }
}
