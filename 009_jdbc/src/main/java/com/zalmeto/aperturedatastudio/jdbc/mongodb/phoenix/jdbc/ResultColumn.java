package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.jdbc;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.ParamValue;

/** A result column of the engine: its JDBC description, the driver's type id and its value holder. */
public class ResultColumn extends ParamValue {
    public int typeId;
    public DataValue accessor;
    public ColumnType columnType;

    public ResultColumn(int sqlType) {
        super(sqlType);
    }
}
