package com.zalmeto.aperturedatastudio.cassandracloud.sql.types;

/**
 * A binary type of a maximum length.
 */
public class ByteArrayType extends DataType {
    public ByteArrayType(int jdbcType, int length, int typeCode) {
        super(jdbcType, length, 0, typeCode);
    }
}
