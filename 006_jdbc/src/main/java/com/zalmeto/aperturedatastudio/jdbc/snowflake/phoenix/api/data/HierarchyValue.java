/*
 * Reuses the VarCharValue storage and behavior for a string, changing only the reported column
 * type to Hierarchy and the debug label.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;

public class HierarchyValue extends VarCharValue {

    HierarchyValue(final String _name, final String _data) {
        super(_name, _data);
    }

    @Override
    public ColumnType getValueType() {
        return ColumnType.Hierarchy;
    }

    @Override
    public String toString() {
        return _name + ":Hierarchy:" + super.getData();
    }

}
