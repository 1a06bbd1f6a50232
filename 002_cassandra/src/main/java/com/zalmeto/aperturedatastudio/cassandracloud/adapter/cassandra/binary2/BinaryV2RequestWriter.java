/*
 * Builds request frames for version 2 of the binary protocol in the connection's output buffer.
 * Each write method begins with writeHeader, which lays down an 8-byte header whose length field
 * is 0, then appends a body. flush, through patchLength, fills in the real body length before the
 * bytes are sent. The SASL client made by writeBody is kept in saslClient so that later writeBytes
 * calls can answer server challenges with it, so writeBody must succeed before writeBytes is
 * called.
 */
package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary2;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.AbstractDataWriter;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.network.Connection;
import com.zalmeto.aperturedatastudio.cassandrautil.CassandraException;
import com.zalmeto.aperturedatastudio.cassandrautil.SaslClient;
import com.zalmeto.aperturedatastudio.cassandrautil.SaslClientFactory;

import java.nio.charset.Charset;

public class BinaryV2RequestWriter extends AbstractDataWriter {
    private static final int HEADER_LENGTH = 8;
    private static final int FLAG_PAGE_SIZE = 4;
    /**
     * Written as the first header byte; BinaryV2Reader expects replies to carry this value with
     * the high bit set, 0x82.
     */
    protected byte protocolVersion;
    /**
     * Set by writeBody and used by writeBytes; cleared whenever either of them fails.
     */
    SaslClient saslClient = null;

    public BinaryV2RequestWriter(Connection connection) {
        super(connection);
        this.protocolVersion = 2;
    }

    protected void writeHeader(byte opcode, int streamId) {
        super.connection.ensureCapacity(0);
        super.connection.writeByte(this.protocolVersion);
        super.connection.writeByte((byte) 0);
        // Stream ids are cut to 7 bits, so 130 becomes 2 and 127 stays 127.
        super.connection.writeByte((byte) (streamId & 0x7F));
        super.connection.writeByte(opcode);
        // Length placeholder at byte offset 4, overwritten by patchLength when the frame is
        // flushed.
        super.connection.writeInt(0);
    }

    @Override
    public void writeCredentials(String userId, String password, int streamId) {
        super.connection.ensureCapacity(16384);
        writeHeader((byte) 15, streamId);

        byte[] userBytes = userId.getBytes(Charset.forName("UTF-8"));
        byte[] passwordBytes = password.getBytes(Charset.forName("UTF-8"));
        // The body is a zero byte, the user name, a zero byte and the password, all in UTF-8: user
        // "ab" with password "xyz" gives the 7 bytes 0, 'a', 'b', 0, 'x', 'y', 'z'.
        byte[] body = new byte[userBytes.length + passwordBytes.length + 2];
        body[0] = 0;
        System.arraycopy(userBytes, 0, body, 1, userBytes.length);
        body[(userBytes.length + 1)] = 0;
        System.arraycopy(passwordBytes, 0, body, userBytes.length + 2, passwordBytes.length);

        super.connection.writeBytes(body);
    }

    @Override
    public void writeBody(String servicePrincipalName, String loginConfigName, int streamId)
            throws CassandraException {
        byte[] body = null;

        try {
            // The client is created and logged in before the first token is requested; the
            // principal is then set as user@realm from the logged-in client.
            this.saslClient = SaslClientFactory.create(servicePrincipalName, loginConfigName);
            this.saslClient.login();

            body = this.saslClient.initialToken(null);

            String principal = this.saslClient.getUserName() + "@" + this.saslClient.getRealm();
            this.saslClient.setPrincipal(principal);
        } catch (CassandraException e) {
            // On failure the partly built client is disposed, ignoring errors from dispose itself,
            // and cleared so writeBytes cannot reuse it; the message is then rethrown as the
            // connection owner's error type.
            if (null != this.saslClient) {
                try {
                    this.saslClient.dispose();
                } catch (CassandraException ignore) {
                }
                this.saslClient = null;
            }
            throw super.connection.owner.errors.createException(e.getMessage());
        }

        // The frame is started only after the token exists, so a failed login leaves nothing
        // written to the buffer.
        super.connection.ensureCapacity(16384);
        writeHeader((byte) 15, streamId);
        super.connection.writeBytes(body);
    }

    @Override
    public void writeBytes(byte[] challenge, int streamId)
            throws CassandraException {
        byte[] response = null;

        try {
            // Answers one server challenge with the client that writeBody created.
            response = this.saslClient.respond(challenge, challenge.length, 7);
        } catch (CassandraException e) {
            if (null != this.saslClient) {
                try {
                    this.saslClient.dispose();
                } catch (CassandraException ignore) {
                }
                this.saslClient = null;
            }
            throw super.connection.owner.errors.createException(e.getMessage());
        }

        super.connection.ensureCapacity(16384);
        writeHeader((byte) 15, streamId);
        super.connection.writeBytes(response);
    }

    @Override
    public void writeInt(int streamId) {
        writeHeader((byte) 1, streamId);
        // A one-entry string map, hence the count 1, asking for CQL version 3.0.0.
        String[][] options = {{"CQL_VERSION", "3.0.0"}};
        super.connection.writeStringMap(options, (short) 1);
    }

    @Override
    public void writeRecord(String query, short consistency, int streamId, byte[] values, int flags) {
        writeHeader((byte) 7, streamId);
        super.connection.writeLongString(query);
        super.connection.writeShort(consistency);

        // Flag bit 2 is always set. Bit 8 is added when values bytes are sent, and bit 4 when
        // flags is nonzero, which also writes flags as an int. With values present and flags 5000
        // the byte is 14, followed by the int 5000 and then the values bytes.
        byte queryFlags = 2;
        if (values != null)
            queryFlags = (byte) (queryFlags | 8);
        if (flags != 0) {
            queryFlags = (byte) (queryFlags | 4);
        }
        super.connection.writeByte(queryFlags);
        if (flags != 0) {
            super.connection.writeInt(flags);
        }
        if (values != null)
            super.connection.writeBytes(values);
    }

    public void patchLength() {
        int end = super.connection.getPosition();
        // The arithmetic counts the frame from position 0, so a frame ending at 58 has a 50-byte
        // body; a negative result is clamped to 0.
        int bodyLength = end - 8;
        if (bodyLength < 0) {
            bodyLength = 0;
        }
        // FLAG_PAGE_SIZE is 4, the offset of the length field that writeHeader writes; the
        // position is restored afterwards so later writes go on at the end.
        super.connection.setPosition(FLAG_PAGE_SIZE);
        super.connection.writeLength(bodyLength);
        super.connection.setPosition(end);
    }

    @Override
    public void flush() {
        // Patching must come before sending, or the frame goes out with a body length of zero.
        patchLength();
        super.connection.flush();
    }
}
