/*
 * A StringValue whose type reports Hierarchy; JSON, wire output and getData come from StringValue
 * unchanged, and only the type and debug label differ.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;

public class HierarchyValue extends StringValue {

    HierarchyValue(String name, String value) {
        super(name, value);
    }

    @Override
    public DataType getType() {
        return DataType.Hierarchy;
    }

    @Override
    public String toString() {
        return _name + ":Hierarchy:" + super.getData();
    }
}
