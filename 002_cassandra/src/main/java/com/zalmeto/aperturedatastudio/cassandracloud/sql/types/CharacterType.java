package com.zalmeto.aperturedatastudio.cassandracloud.sql.types;

/**
 * A character type of a maximum length, registered with the type registry.
 */
public class CharacterType extends DataType {
    public CharacterType(DataTypeRegistry registry, int jdbcType, int length, int typeCode) {
        super(jdbcType, length, 0, typeCode);
        registry.register(this);
    }
}
