/*
 * Writes version 3 request frame headers with a zero length placeholder, which patchLength fills
 * in, so writeHeader must come before the body and patchLength after it.
 */
package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary3;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary2.BinaryV2RequestWriter;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.network.Connection;

public class FrameWriter extends BinaryV2RequestWriter {

    private static final int FRAME_HEADER_SIZE = 9;

    private static final int FRAME_TYPE = 5;

    public FrameWriter(Connection connection) {
        super(connection);
        this.protocolVersion = 3;
    }

    @Override
    protected void writeHeader(byte opcode, int requestId) {
        this.connection.reset(0);
        this.connection.writeByte(protocolVersion);
        this.connection.writeByte((byte) 0);
        // Masking to 15 bits keeps the signed short stream id non-negative.
        this.connection.writeShort((short) (requestId & 0x7FFF));
        this.connection.writeByte(opcode);

        this.connection.writeInt(0);
    }

    @Override
    public void patchLength() {
        int pos = this.connection.getPosition();
        // The body is everything past the 9-byte header; a position of 25 gives 16.
        int len = pos - FRAME_HEADER_SIZE;
        if (len < 0) {
            len = 0;
        }
        // Offset 5 follows the version, flags, two stream id bytes and opcode.
        this.connection.setPosition(FRAME_TYPE);
        this.connection.putInt(len);
        this.connection.setPosition(pos);
    }

}
