/*
 * Reads query results for a SnowflakeSession through the paged reader base. getData turns the raw
 * string held at a column position into a typed value via that column's TypeAccessor.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.adapter;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeColumn;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.QueryBlock;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PagedResultReader;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.TypeAccessor;

public class SnowflakeReader extends PagedResultReader {
    private String[] values;

    public SnowflakeReader(QueryBlock queryBlock, SnowflakeSession session) {
        super(queryBlock, session);
    }

    @Override
    public boolean read() throws PhoenixException {
        return false;
    }

    @Override
    public Object getData(int position) throws PhoenixException {
        // A null raw value is returned as null without reaching the accessor; position must index
        // into values.
        if (values[position] == null)
            return null;

        NativeColumn column = getMetaField(position);
        return ((TypeAccessor)getAccessor(context, position)).parseObject(values[position], column, context);
    }
}
