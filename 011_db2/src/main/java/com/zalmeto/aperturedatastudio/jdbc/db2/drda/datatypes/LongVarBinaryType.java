/*
 * Describes LONG VARCHAR FOR BIT DATA parameters and reuses VarCharBitType for everything else.
 * writeDescriptor keeps this type with a descriptor length of 32704 unless the value is longer
 * than maxLength or is a resettable stream of unknown length. In those cases the column switches
 * to type 201, and that type writes the descriptor.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConstants;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.WriteExecuteCommand;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.sql.SQLException;

public class LongVarBinaryType extends VarCharBitType {
    private static String footprint = "$Revision$";

    public LongVarBinaryType(DrdaConnection connection) {
        super(connection);
        this.typeCode = 42;
        this.size = 456;
        this.colName = "LONG VARCHAR FOR BIT DATA";
        // The JDBC type is -4 (java.sql.Types.LONGVARBINARY) when bit data is treated as binary,
        // otherwise -1 (java.sql.Types.LONGVARCHAR).
        if (this.bitDataAsBinary) {
            this.typeId = -4;
        } else {
            this.typeId = -1;
        }

        this.typeName = DrdaConstants.getTypeName(this.typeId);
        this.descriptorLength = 32704;
    }

    @Override
    public boolean writeDescriptor(DrdaRequest request, ColumnDescriptor column, DataValue data, byte[] descriptor, int offset, boolean hasValue) throws DrdaException, SQLException {
        if (hasValue && data != null && !data.isNull()) {
            boolean sendAsLob = false;
            int length = data.getStreamLength();
            if (length == -1) {
                // Output parameters are never sent as a LOB because of an unknown stream length;
                // their length is measured by conversion instead.
                if (!column.outputParameter && this.session.sendStreamAsBlob && data.canReset() && !(request instanceof WriteExecuteCommand)) {
                    sendAsLob = true;
                } else {
                    length = data.convertTo(this.outputCodec);
                }
            }

            if (sendAsLob || length > this.maxLength) {
                // hasLobColumns is set on the request before the column switches to type 201.
                request.hasLobColumns = true;
                column.dataType = request.connectionState.getDataType(201);
                column.dataType.setMetadata(column, column.dataType.descriptorLength, 0, 0, length);
                column.dataType.writeDescriptor(request, column, data, descriptor, offset, hasValue);
                return true;
            }
        }

        descriptor[offset] = (byte)(column.dataType.typeCode + (!this.noNullIndicator && column.nullable ? 1 : 0));
        // For this type's 32704 the length bytes are 0x7F and 0xC0.
        descriptor[offset + 1] = (byte)(column.dataType.descriptorLength >> 8 & 255);
        descriptor[offset + 2] = (byte)(column.dataType.descriptorLength & 255);
        return false;
    }
}
