package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataHolder;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConstants;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.sql.SQLException;

/**
 * This class extends the <code>ClobType</code> type from which
 * it inherits the common implementation of LOB columns.<br>
 */
public class NClobType extends ClobType {

    private static String footprint = "$Revision$";

    /**
     * Scratch space for encoded strings. It is kept across calls and grown in writeString, but
     * never shrunk.
     */
    private byte[] byteBuffer = DrdaConstants.emptyBytes;

    public NClobType(DrdaConnection session) {
        super(session);
        // This runs after super(), which set code 0xCA (202) and the session's default codecs; the
        // lines here replace both. 0xCE is 206.
        this.typeCode = 0xCE;
        // copy input/output codecs from session
        this.asciiInputCodec = this.session.ebcdicConverter;
        this.inputCodec = this.session.mixedCodePageConverter;
        this.asciiOutputCodec = this.session.ebcdicConverter;
        this.outputCodec = this.session.defaultMixedConverter;
    }

    /**
     * Resolve the datatype to use for the given CCSID.
     * CCSIDs 1200 and 13488 resolve to datatype 204;
     * all other CCSIDs resolve to this type.
     *
     * @param outbound  true if the data type represents
     *                  outbound data
     * @param length    the declared length width for the value
     * @param ccsid     the CCSID of the value
     *
     * @return the DRDA datatype for the specified CCSID.
     */
    @Override
    public DrdaDataType resolveType(boolean outbound,
                                 int length, int ccsid) {
        // Unlike ClobType, CCSID 1208 is not redirected and stays on this type.
        switch (ccsid) {
            case 1200:
            case 13488:
                return session.getDataType(204);
            default:
                return this;
        }
    }

    /**
     * Write the FDODSC format descriptor for the long column.
     *
     * @param dest        the request managing data flow
     * @param column      the column definition for which
     *                    the descriptor is written
     * @param value       a DataValue instance, used by built-in
     *                    datatypes to determine the length
     * @param dest2       target for the descriptor bytes
     * @param destOffs    the target buffer offset where the
     *                    descriptor is written
     * @param sendLevel7  passed through by the caller
     *
     * @return false
     *
     * @throws DrdaException
     * @throws SQLException
     */
    @Override
    public boolean writeDescriptor(DrdaRequest dest,
                            ColumnDescriptor column, DataValue value, byte[] dest2,
                            int destOffs, boolean sendLevel7)
            throws DrdaException, SQLException {
        // Values are converted only for server versions up to 8, and only when the session asks
        // for it; the result of convertTo is not used. There is no inline switch, so the three
        // descriptor bytes are always written and false is returned.
        if (session.serverVersion <= 0x08 && session.requiresValueConversion()) {
            int ccsid = -1;
            if (value != null && !value.isNull()) {
                value.convertTo(outputCodec);
            }
        }
        dest2[destOffs] =
                (byte)( column.dataType.typeCode
                        + ((!nullable && column.outbound) ? 0x01 : 0x00 ));
        // The LOB SQL type follows high byte first; e.g. 0x8009 gives 0x80 then 0x09.
        dest2[destOffs + 1] = (byte)((column.dataType.lobSqlType >> 8) & 0xFF);
        dest2[destOffs + 2] = (byte)((column.dataType.lobSqlType) & 0xFF);
        return false;
    }

    /**
     * Write the value transport representation for the value.
     *
     * @param dest             the request managing data flow
     * @param writer           target for the value bytes
     * @param column           the column definition for which
     *                         the value transport
     *                         representation is written
     * @param value            a DataHolder instance, used to
     *                         determine the value
     *
     * @throws SQLException
     * @throws DrdaException
     */
    @Override
    public void writeValue(DrdaRequest dest,
                           DrdaWriter writer,
                           ColumnDescriptor column,
                           DataHolder value)
            throws SQLException, DrdaException {
        long length = value.getLongData();
        // 32777 is 0x8009. That form gets a short 2 and an 8-byte length; any other form gets a
        // 4-byte length. A zero length sends the header only and leaves column.holder unchanged.
        if (column.sqlType == 32777) {
            dest.writer.writeShort(2);
            dest.writer.writeLong(length);
            if (length != 0) {
                column.holder = value;
                dest.sendValue(column);
            }
        } else {
            dest.writer.writeInt((int)length);
            if (length != 0) {
                column.holder = value;
                dest.sendValue(column);
            }
        }
    }

    /**
     * Write data from a String.
     *
     * @param source  the source String
     * @param column  the column for to write
     *
     * @throws SQLException
     */
    @Override
    public final void writeString(DrdaRequest dest,
                                  DrdaWriter writer,
                                  ColumnDescriptor column,
                                  String source)
            throws SQLException, DrdaException {
        // The buffer is sized for the codec's bytes per character; e.g. 100 chars at 2 bytes each
        // need 200 bytes.
        if (byteBuffer.length < outputCodec.getBytesPerChar() * source.length()) {
            byteBuffer = new byte[outputCodec.getBytesPerChar() * source.length()];
        }
        // encode returns the number of bytes actually used, which can be less than the buffer
        // length.
        int bytes = outputCodec.encode(source, byteBuffer, 0);
        setBytesData(column, byteBuffer, 0, bytes);
        // setBytesData assigned column.holder, so it must run before this call.
        writeValue(dest, writer, column, column.holder);
    }
}
