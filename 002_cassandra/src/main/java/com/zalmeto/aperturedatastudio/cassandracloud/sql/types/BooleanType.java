package com.zalmeto.aperturedatastudio.cassandracloud.sql.types;

import java.sql.Types;

/**
 * The boolean type.
 */
public class BooleanType extends DataType {
    public BooleanType(int typeCode) {
        super(Types.BOOLEAN, 1, 0, typeCode);
    }
}
