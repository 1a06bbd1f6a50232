package com.zalmeto.aperturedatastudio.jdbc.oracle;

import com.zalmeto.aperturedatastudio.jdbc.oracle.base.DataValue;

import java.sql.Types;

/**
 * A bound object value: one value per attribute of structType, in order.
 */
public class OracleBaseDataStruct extends DataValue {
    public DataValue[] values;
    public OracleTypeStruct structType;

    public OracleBaseDataStruct(OracleTypeStruct structType, DataValue[] values) {
        super(values, Types.STRUCT);
        this.structType = structType;
        this.values = values;
    }
}
