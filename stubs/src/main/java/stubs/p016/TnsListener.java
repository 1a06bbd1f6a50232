/*
 * Stand-in for the Oracle TNS listener that part 016's driver connects to. On a loopback port it
 * reads each CONNECT packet (2-byte packet lengths), takes SERVICE_NAME from the connect descriptor
 * it carries and answers ACCEPT for a service it serves, RESEND once and then ACCEPT for a service
 * it resends, and REFUSE with error 12514 (service not known to the listener) for any other. There
 * is no database behind it: an accepted connection is read until the client closes it, no login or
 * SQL is answered. Tests script the exchange after ACCEPT themselves through run(Script).
 *
 * Run: java -cp stubs/target/classes stubs.p016.TnsListener PORT SERVICE[,SERVICE..] [RESENT[,RESENT..]]
 * (port 0 picks a free one; prints it)
 */
package stubs.p016;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TnsListener implements AutoCloseable {
    public interface Script {
        void run(Peer peer) throws Exception;
    }

    static final int CONNECT = 1, ACCEPT = 2, REFUSE = 4, DATA = 6, RESEND = 11;
    private static final Pattern SERVICE = Pattern.compile("\\(SERVICE_NAME=([^)]*)\\)", Pattern.CASE_INSENSITIVE);

    private final ServerSocket server;
    private final Set<String> served;
    private final Set<String> resent;
    private Peer last;

    /** Serves the services named in served and resent; the latter get RESEND before their ACCEPT. */
    public TnsListener(int port, Collection<String> served, Collection<String> resent) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.served = Set.copyOf(served);
        this.resent = Set.copyOf(resent);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public String url(String service) {
        return "jdbc:zalmeto:oracle://localhost:" + getPort() + ";ServiceName=" + service;
    }

    /** Takes one connection and runs the script on it; the future fails with what the script threw. */
    public CompletableFuture<Void> run(Script script) {
        return CompletableFuture.runAsync(() -> {
            try {
                server.setSoTimeout(5000);
                last = new Peer(server.accept());
                last.socket.setSoTimeout(5000);
                script.run(last);
                // a driver that waits for more than the script sent reads the end instead
                last.socket.shutdownOutput();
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

    /** Answers connections until closed, each on a thread of its own. */
    public void serve() throws IOException {
        while (!server.isClosed()) {
            Socket s = server.accept();
            new Thread(() -> {
                try (Peer p = new Peer(s)) {
                    if (p.accept())
                        while (true)
                            p.read();
                } catch (EOFException e) {
                    // the client closed the connection
                } catch (IOException e) {
                    System.err.println("TNS listener: " + e);
                }
            }).start();
        }
    }

    /** The server end of one connection. */
    public final class Peer implements AutoCloseable {
        private final Socket socket;
        private final DataInputStream in;
        private final OutputStream out;

        Peer(Socket socket) throws IOException {
            this.socket = socket;
            this.in = new DataInputStream(socket.getInputStream());
            this.out = socket.getOutputStream();
        }

        /** The next packet, header included. */
        public byte[] read() throws IOException {
            int length = in.readUnsignedShort();
            byte[] p = new byte[length];
            p[0] = (byte) (length >> 8);
            p[1] = (byte) length;
            in.readFully(p, 2, length - 2);
            return p;
        }

        public void send(int type, byte[] payload) throws IOException {
            byte[] p = new byte[8 + payload.length];
            p[0] = (byte) (p.length >> 8);
            p[1] = (byte) p.length;
            p[4] = (byte) type;
            System.arraycopy(payload, 0, p, 8, payload.length);
            out.write(p);
            out.flush();
        }

        /** A DATA packet: data flags 0, then body. */
        public void sendData(byte[] body) throws IOException {
            byte[] payload = new byte[2 + body.length];
            System.arraycopy(body, 0, payload, 2, body.length);
            send(DATA, payload);
        }

        /**
         * Answers CONNECT packets by their service name: true once ACCEPT is sent, false after
         * REFUSE.
         */
        public boolean accept() throws IOException {
            for (boolean resend = true;; resend = false) {
                byte[] connect = read();
                if (connect[4] != CONNECT)
                    throw new IOException("expected CONNECT, got type " + connect[4]);
                // the descriptor's length and offset stand 16 and 18 bytes into the payload; a
                // descriptor that does not fit follows in a DATA packet of its own
                int length = u16(connect, 24), offset = u16(connect, 26);
                String descriptor = offset + length <= connect.length
                        ? new String(connect, offset, length, StandardCharsets.ISO_8859_1)
                        : new String(payload(read()), 2, length, StandardCharsets.ISO_8859_1);
                Matcher m = SERVICE.matcher(descriptor);
                String service = m.find() ? m.group(1).trim() : "";
                if (resend && resent.contains(service)) {
                    send(RESEND, new byte[0]);
                } else if (served.contains(service) || resent.contains(service)) {
                    send(ACCEPT, new byte[] { 1, 57, 0, 0 });
                    return true;
                } else {
                    byte[] text = "(DESCRIPTION=(ERR=12514)(ERROR_STACK=(ERROR=(CODE=12514)(EMFI=4))))"
                            .getBytes(StandardCharsets.ISO_8859_1);
                    byte[] refuse = new byte[4 + text.length];
                    refuse[2] = (byte) (text.length >> 8);
                    refuse[3] = (byte) text.length;
                    System.arraycopy(text, 0, refuse, 4, text.length);
                    send(REFUSE, refuse);
                    return false;
                }
            }
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    private static int u16(byte[] b, int at) {
        return ((b[at] & 0xFF) << 8) | (b[at + 1] & 0xFF);
    }

    /** Builds a body from bytes (Byte), shorts (Short), ints (Integer), longs (Long), strings and byte arrays. */
    public static byte[] body(Object... parts) throws IOException {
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

    public static byte[] payload(byte[] packet) {
        return Arrays.copyOfRange(packet, 8, packet.length);
    }

    @Override
    public void close() throws IOException {
        if (last != null)
            last.close();
        server.close();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: TnsListener PORT SERVICE[,SERVICE..] [RESENT[,RESENT..]]");
            return;
        }
        TnsListener listener = new TnsListener(Integer.parseInt(args[0]), List.of(args[1].split(",")),
                args.length > 2 ? List.of(args[2].split(",")) : List.of());
        System.out.println("TNS listener on localhost:" + listener.getPort() + " serving " + listener.served
                + ", resending " + listener.resent);
        listener.serve();
    }
}
