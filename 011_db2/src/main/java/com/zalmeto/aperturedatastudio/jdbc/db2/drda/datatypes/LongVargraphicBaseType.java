package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConstants;

/**
 * LONG VARCHAR: the VarCharType codec with the long type's codes (64, SQL type 456).
 */
public class LongVargraphicBaseType extends VarCharType {
    private static String footprint = "$Revision$";

    public LongVargraphicBaseType(DrdaConnection connection) {
        super(connection);
        this.typeCode = 64;
        this.size = 456;
        this.colName = "LONG VARCHAR";
        this.typeId = -1;
        this.typeName = DrdaConstants.getTypeName(this.typeId);
        this.descriptorLength = 32704;
    }
}
