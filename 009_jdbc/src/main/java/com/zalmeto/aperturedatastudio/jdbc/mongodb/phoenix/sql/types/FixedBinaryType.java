package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types;

/**
 * A binary type of fixed length (the engine's BIT of a given length).
 */
public class FixedBinaryType extends BinaryType {

    public FixedBinaryType(int typeCode, long length, int nativeTypeId) {
        super(typeCode, length, nativeTypeId);
    }
}
