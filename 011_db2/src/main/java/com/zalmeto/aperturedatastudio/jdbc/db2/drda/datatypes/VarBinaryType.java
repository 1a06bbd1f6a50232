/*
 * Describes a variable-length binary column whose values travel as a two-byte length followed by
 * raw bytes, with no code page conversion. readBoolean copies each value into a scratch buffer
 * that grows to the longest value seen. writeDescriptor either emits a three-byte descriptor for
 * this type or hands the work to type 201. It does that when a value is too long, or when it is a
 * resettable stream of unknown length; in either case it first swaps the descriptor's data type.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.data.BinaryData;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConstants;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.WriteExecuteCommand;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.sql.SQLException;

public class VarBinaryType extends VarLengthType {
    private static String footprint = "$Revision$";
    /**
     * Starts as DrdaConstants.defaultBytes and is replaced by a larger array whenever readBoolean
     * meets a longer value.
     */
    private byte[] buffer;

    public VarBinaryType(DrdaConnection conn) {
        super(conn, (short) 194, 908, "VARBINARY", -3);

        this.buffer = DrdaConstants.defaultBytes;
        this.fixedLength = false;
        this.binary = true;
        this.descriptorLength = 32704;
        this.maxLength = 32767;
    }

    @Override
    public final void setMetadata(ColumnDescriptor desc, int ndb2Length, int byteLength, int decodedLength, long streamLength) {
        desc.length = ndb2Length;
        desc.precision = ndb2Length;
        desc.flags = 0;
        desc.scale = 0;
        // Length and display size are twice the byte count, so 10 bytes give 20, while precision
        // keeps the byte count.
        desc.length = ndb2Length << 1;
        // shown as two hex digits a byte
        desc.displaySize = ndb2Length << 1;
    }

    @Override
    public DataValue createValue(ColumnDescriptor desc) {
        return new BinaryData(this.session.implConn.connection, desc.length);
    }

    @Override
    public final int readBytes(DrdaBuffer buf, ColumnDescriptor desc, byte[] toBuf, int ioffset, int inputCodepage) throws DrdaException, SQLException {
        short length = buf.readShort();
        buf.readBytes(toBuf, ioffset, length);
        return length;
    }

    @Override
    public final void writeBytes(DrdaRequest request, DrdaWriter writer, ColumnDescriptor desc, byte[] fromBuf, int offset, int outputCodepage) throws DrdaException, SQLException {
        // The last argument is the byte count; over 32767 raises a truncation error before
        // anything is written.
        int length = outputCodepage;
        if (length > this.maxLength) {
            throw createTruncationException();
        } else {
            writer.writeShort(length);
            writer.writeRawBytes(fromBuf, offset, length);
        }
    }

    @Override
    public final boolean readBoolean(DrdaBuffer buf, ColumnDescriptor desc) throws SQLException, DrdaException {
        boolean b = false;
        short length = buf.readShort();
        byte[] bytes;
        int offset;
        int i;
        if (this.buffer.length < length) {
            this.buffer = new byte[length];
        }

        bytes = this.buffer;
        offset = 0;
        buf.readBytes(bytes, 0, length);

        // Any non-zero byte counts as true
        for (i = 0; i < length && !b; ++i) {
            if (bytes[offset + i] != 0) {
                b = true;
            }
        }

        return b;
    }

    @Override
    public final void writeBoolean(DrdaRequest request, DrdaWriter writer, ColumnDescriptor desc, boolean x) throws SQLException, DrdaException {
        // Sent as a one-byte value, 1 for true and 0 for false.
        writer.writeShort(1);
        writer.writeRawByte(x ? 1 : 0);
    }

    @Override
    public final boolean writeDescriptor(DrdaRequest request, ColumnDescriptor desc, DataValue src, byte[] toBuf, int offset, boolean sendValues) throws DrdaException, SQLException {
        if (sendValues && src != null && !src.isNull()) {
            boolean useLOB = false;
            int length = src.getStreamLength();
            // Stream length -1 means unknown. A resettable stream is sent as a LOB when the
            // session asks for it and the request is not a WriteExecuteCommand; otherwise
            // convertTo(null) supplies the length.
            if (length == -1) {
                if (this.session.sendStreamAsBlob && src.canReset() && !(request instanceof WriteExecuteCommand)) {
                    useLOB = true;
                } else {
                    length = src.convertTo(null);
                }
            }

            // Values too long for this type are sent as a LOB (type 201) instead
            if (useLOB || length > this.maxLength) {
                // The request is marked as carrying LOB columns, and true is returned to report
                // that type 201 wrote the descriptor.
                request.hasLobColumns = true;
                desc.dataType = request.connectionState.getDataType(201);
                desc.dataType.setMetadata(desc, desc.dataType.descriptorLength, 0, 0, length);
                desc.dataType.writeDescriptor(request, desc, src, toBuf, offset, sendValues);
                return true;
            }
        }

        toBuf[offset] = (byte) (desc.dataType.typeCode + (!this.noNullIndicator && desc.nullable ? 1 : 0));
        // The descriptor length goes out big-endian, so 32704 (0x7FC0) becomes bytes 127 and 192.
        toBuf[offset + 1] = (byte) (desc.dataType.descriptorLength >> 8 & 255);
        toBuf[offset + 2] = (byte) (desc.dataType.descriptorLength & 255);
        return false;
    }
}
