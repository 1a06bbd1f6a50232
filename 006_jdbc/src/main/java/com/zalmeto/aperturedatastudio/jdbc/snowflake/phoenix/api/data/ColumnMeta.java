/*
 * Describes one result column: position, name, isNullable2, VarChar and UDT flags, field metadata,
 * data type, a nested table, and resolution of a DataValue into an object within a session.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;

/**
 * Expose column meta information
 * 
 */
public interface ColumnMeta {

    int getIndex();

    /**
     * column name
     */
    String getName();

    boolean isNullable2();

    boolean isVarChar();

    boolean isUdt();

    FieldMeta getFieldMeta();

    Object resolve(AbstractPhoenixSession session, DataValue data);

    ColumnType getDataType();

    TableMeta getNested();
}
