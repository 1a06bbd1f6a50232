package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConstants;

/**
 * LONG VARGRAPHIC: the VarGraphicType codec with the long type's codes (58, SQL type 472).
 */
public class RowIdBaseType extends VarGraphicType {
    private static String footprint = "$Revision$";

    public RowIdBaseType(DrdaConnection connection) {
        super(connection);
        this.typeCode = 58;
        this.size = 472;
        this.colName = "LONG VARGRAPHIC";
        this.typeId = connection.mapGraphicToVarchar ? -1 : -16;
        this.typeName = DrdaConstants.getTypeName(this.typeId);
        this.descriptorLength = 16352;
    }
}
