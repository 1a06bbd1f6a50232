package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.network;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.CassandraError;
import com.zalmeto.aperturedatastudio.cassandrautil.Converter;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A socket to one node, speaking one protocol version, with its frame reader and request writer.
 * activeAdapter is the protocol adapter whose response is being read.
 */
public class Connection {
    public final int ProtocolVersion;
    public Object activeAdapter;
    public Object activeReader;
    public final CassandraError errors;
    /**
     * Read timeout in seconds, 0 for none.
     */
    public final int timeout;
    public final Converter converter = new Converter(StandardCharsets.UTF_8);
    private final Socket socket;
    private final SocketFrameReader reader;
    private final WriteConnection writer;

    public Connection(Socket socket, int protocolVersion, CassandraError errors, int timeout) throws IOException {
        this.socket = socket;
        this.ProtocolVersion = protocolVersion;
        this.errors = errors;
        this.timeout = timeout;
        this.reader = new SocketFrameReader(this, socket.getInputStream());
        this.writer = new WriteConnection(this, socket.getOutputStream());
    }

    public Socket getSocket() {
        return socket;
    }

    public FrameReader getFrameReader() {
        return reader;
    }

    public WriteConnection getWriteConnection() {
        return writer;
    }

    public void close() throws IOException {
        socket.close();
    }
}
