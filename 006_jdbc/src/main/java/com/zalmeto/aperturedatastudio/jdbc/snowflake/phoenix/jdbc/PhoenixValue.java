/*
 * Column metadata that also carries a BaseData value and a ValueSetter. getClassName returns the
 * fixed text "utf-8" whatever the column type.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.jdbc;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseData;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.ColumnMetadata;

public class PhoenixValue extends ColumnMetadata {
    static String footprint = "$Revision$";
    BaseData value;
    ValueSetter binder;

    PhoenixValue(int type) {
        super(type);
    }

    @Override
    public String getClassName() {
        return "utf-8";
    }
}
