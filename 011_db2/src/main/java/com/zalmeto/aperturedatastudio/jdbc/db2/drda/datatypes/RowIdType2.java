package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConstants;

import java.sql.Types;

/**
 * ROWID: a varying-length byte string of at most 40 bytes with a two-byte length prefix, read and
 * written like VARBINARY.
 */
public class RowIdType2 extends VarBinaryType {
    private static String footprint = "$Revision$";

    public RowIdType2(DrdaConnection connection) {
        super(connection);
        this.typeCode = 30;
        this.size = 904;
        this.colName = "ROWID";
        this.typeId = Types.ROWID;
        this.typeName = DrdaConstants.getTypeName(this.typeId);
        this.descriptorLength = 40;
        this.maxLength = 40;
    }
}
