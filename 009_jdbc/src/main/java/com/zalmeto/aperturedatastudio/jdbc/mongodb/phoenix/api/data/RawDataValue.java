package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.BinaryValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;

/**
 * Raw binary value (ValueFactory.ofBinary): reports Raw and otherwise behaves as BytesValue.
 */
public class RawDataValue extends BytesValue {

    RawDataValue(String name, BinaryValue value) {
        super(name, DataType.Raw, value);
    }
}
