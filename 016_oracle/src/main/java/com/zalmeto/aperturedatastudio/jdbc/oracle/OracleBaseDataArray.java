package com.zalmeto.aperturedatastudio.jdbc.oracle;

import com.zalmeto.aperturedatastudio.jdbc.oracle.base.DataValue;

import java.sql.Types;

/**
 * A bound ARRAY: its element values, of arrayType.elementType.
 */
public class OracleBaseDataArray extends DataValue {
    public DataValue[] values;
    public OracleTypeArray arrayType;

    public OracleBaseDataArray(OracleTypeArray arrayType, DataValue[] values) {
        super(values, Types.ARRAY);
        this.arrayType = arrayType;
        this.values = values;
    }
}
