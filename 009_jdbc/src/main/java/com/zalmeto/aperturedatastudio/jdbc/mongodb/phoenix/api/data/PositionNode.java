package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;

/**
 * An integer value that reports Position as its type and otherwise behaves as IntegerValue.
 */
public class PositionNode extends IntegerValue {

    PositionNode(String name, Integer value) {
        super(name, value);
    }

    @Override
    public DataType getType() {
        return DataType.Position;
    }

    @Override
    public String toString() {
        return _name + ":Position:" + getIntegerValue();
    }
}
