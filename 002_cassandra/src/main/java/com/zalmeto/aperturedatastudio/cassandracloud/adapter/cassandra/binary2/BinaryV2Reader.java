/*
 * Reads response frames of the binary protocol from the connection's source reader. getAttempts
 * checks the 8-byte header and returns the opcode; for error frames it first reads the error
 * details and passes them to CassandraError.throwServerError. responseLength holds the offset
 * where the current frame ends, and disconnect skips to it, so a caller can abandon a frame part
 * way through. connect skips the frame and then throws a protocol exception. retry copies the
 * unread rest of a frame into compactBuffer so the connection's activeReader can be released while
 * the frame is still being consumed.
 */
package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary2;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.AbstractConnectionTask;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.CassandraError;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ProtocolVersionException;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.network.ChunkBuffer;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.network.Connection;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.network.SocketFrameReader;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.SqlException;

public class BinaryV2Reader
        extends AbstractConnectionTask {
    public static String revision = "$Revision$";
    protected byte version;
    /**
     * Offset at which the current frame ends, counted like the reader's bytesRead; 0 means no
     * frame header has been read yet.
     */
    protected int responseLength = 0;
    protected int[] intBuffer = new int[2];
    protected long[] longBuffer = new long[2];
    /**
     * Created on first use by retry with capacity 24576 and reset on later uses, so one buffer
     * serves all later frames.
     */
    ChunkBuffer compactBuffer = null;

    public BinaryV2Reader(Connection connection) {
        super(connection);
        // protocol version 2 with the response bit set
        this.version = (byte) 0x82;
    }

    @Override
    public int getAttempts() {
        // Cleared first so that, if reading the header fails, disconnect skips nothing instead of
        // jumping to the previous frame's end.
        this.responseLength = 0;
        byte actualVersion = this.sourceNode.readByte();
        if (actualVersion != this.version) {
            throw new ProtocolVersionException(this.version, actualVersion);
        }
        byte flags = this.sourceNode.readByte();
        // Third header byte, the slot where BinaryV2RequestWriter puts the stream id; it is read
        // and dropped, so the stream is not checked.
        this.sourceNode.readByte();
        byte opcode = this.sourceNode.readByte();
        // Body length plus the 8 header bytes gives the frame's end offset; a 100-byte body gives
        // responseLength 108.
        this.responseLength = this.sourceNode.readInt() + 8;
        // Any nonzero header flag is refused: connect skips the frame and throws.
        if (flags != 0) {
            connect();
        }

        // Opcode 0 is handled as an error frame, so its details are read and raised before the
        // opcode could be returned.
        if (0 == opcode) {
            readErrorDetails();
        }
        return opcode;
    }

    protected void readErrorDetails()
            throws SqlException {
        // The error body starts with an int code and a message; some codes carry extra fields,
        // which are read so they can be reported or passed over.
        int code = this.sourceNode.readInt();
        String message = this.sourceNode.readString();

        // The short and two ints sent with this code are consumed but not reported.
        if (0x1000 == code) {
            this.sourceNode.readShort();
            this.sourceNode.readInt();
            this.sourceNode.readInt();
        } else if (0x1100 == code) {
            short consistency = this.sourceNode.readShort();
            int acknowledged = this.sourceNode.readInt();
            int required = this.sourceNode.readInt();
            String writeType = this.sourceNode.readString();
            String details = " - Timeout exception during a write request. Consistency Level: " + consistency
                    + ", Acknowledging Nodes: " + acknowledged
                    + ", Required Nodes: " + required
                    + ", Write Type: " + writeType;

            message += details;
        } else if (0x1200 == code) {
            short consistency = this.sourceNode.readShort();
            int acknowledged = this.sourceNode.readInt();
            int required = this.sourceNode.readInt();
            byte dataPresent = this.sourceNode.readByte();
            String details = " - Timeout exception during a read request. Consistency Level: " + consistency
                    + ", Acknowledging Nodes: " + acknowledged
                    + ", Required Nodes: " + required
                    + ", Data Present: " + (0 != dataPresent);

            message += details;
        } else if (0x2400 == code) {
            this.sourceNode.readString();
            this.sourceNode.readString();
        }

        // Skips whatever the frame still holds, including fields of codes not handled above, so
        // the stream sits at the next frame before the error is raised.
        disconnect();

        CassandraError.throwServerError(code, message);
    }

    @Override
    public void connect()
            throws SqlException {
        // Skipping to the frame end first keeps the stream aligned for the next response, even
        // though this call ends by throwing.
        disconnect();
        throw CassandraError.protocolException();
    }

    @Override
    public String getHostName() {
        // Reads an int length prefix and then that many bytes as a string; a negative length such
        // as -1 yields null.
        int length = this.sourceNode.readInt();
        if (length < 0) {
            return null;
        }
        return this.sourceNode.readFixedString(length);
    }

    @Override
    public void disconnect()
            throws SqlException {
        // Does nothing before a header has been read; otherwise moves the reader to the frame's
        // end offset.
        if (this.responseLength != 0) {
            this.sourceNode.skipTo(this.responseLength);
        }
    }

    @Override
    public void retry()
            throws SqlException {
        Connection connection = this.sourceNode.connection;
        // With no frame begun, reads the next header, skips its whole body and frees the
        // connection's active reader slot.
        if (this.responseLength == 0) {
            getAttempts();
            disconnect();
            connection.activeReader = null;
            return;
        }
        // Bytes already pulled into the buffer but not consumed, and bytes of the frame still on
        // the socket: limit 100 and position 60 give 40 buffered, and responseLength 500 with
        // bytesRead 300 gives 200 pending.
        int buffered = this.sourceNode.limit - this.sourceNode.position;
        int pending = this.responseLength - this.sourceNode.bytesRead;

        // Nothing of the frame is left anywhere, so no copy is made and the reader switches back
        // to currentNode.
        if (buffered == 0 && pending == 0) {
            connection.activeReader = null;
            this.sourceNode = this.currentNode;
            return;
        }

        if (this.compactBuffer == null) {
            this.compactBuffer = new ChunkBuffer(connection, 24576);
        } else {
            this.compactBuffer.reset();
        }
        // Carrying bytesRead over keeps skipTo and the responseLength comparisons measured against
        // the same count after the switch.
        this.compactBuffer.bytesRead = this.sourceNode.bytesRead;

        if (buffered > 0) {
            System.arraycopy(this.sourceNode.buffer,
                    this.sourceNode.position, this.compactBuffer.buffer, 0,
                    buffered);
            this.compactBuffer.limit = buffered;
        }
        if (pending > 0) {
            // Pulls the rest of the frame off the socket now; this cast needs sourceNode to be a
            // SocketFrameReader whenever bytes are pending.
            this.compactBuffer.readFrom(((SocketFrameReader) this.sourceNode).input, pending);
        }

        // The active reader is released only after the whole frame is held in memory, which leaves
        // the socket at a frame boundary for the next user.
        connection.activeReader = null;
        this.sourceNode = this.compactBuffer;
    }
}
