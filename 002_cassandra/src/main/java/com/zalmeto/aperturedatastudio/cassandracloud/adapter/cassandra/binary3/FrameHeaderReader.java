/*
 * Reads a version 3 response frame header. It checks the version byte, discards the stream id and
 * returns the opcode, recording the whole frame size in responseLength.
 */
package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary3;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ProtocolVersionException;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary2.BinaryV2Reader;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.network.Connection;

public class FrameHeaderReader extends BinaryV2Reader {

    /**
     * the revision identifier for this file
     */
    public static String revision2 = "$Revision$";

    public FrameHeaderReader(Connection connection) {
        super(connection);
        // 0x83 is protocol version 3 with the high bit that marks a response frame.
        this.version = (byte) 0x83;
    }

    /**
     * Reads the response header and checks the protocol version.
     *
     * @return the opcode of the response.
     */
    @Override
    public int getAttempts() {
        this.responseLength = 0;

        byte rspVersion = this.sourceNode.readByte();
        if (rspVersion != version) {
            throw new ProtocolVersionException(this.version, rspVersion);
        }

        byte flags = this.sourceNode.readByte();

        this.sourceNode.readShort(); // stream id
        byte opcode = this.sourceNode.readByte();

        // The header's length field counts only the body, so the 9 header bytes are added; a body
        // of 20 gives 29.
        responseLength = (this.sourceNode.readInt()) + 9;
        if (flags != 0) {
            this.connect();
        }
        // Opcode 0 is the error response, whose details are read before the opcode is returned.
        if (opcode == 0) this.readErrorDetails();
        return opcode;
    }
}
