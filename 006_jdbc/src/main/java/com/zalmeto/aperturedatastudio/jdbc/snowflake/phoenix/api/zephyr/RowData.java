/*
 * Holds one result row: the metadata object it belongs to, its columns, its position and its
 * values. The fields are public and mutable, and the constructor stores the given arrays as they
 * are, without copying.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.ResultMarker;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaObject;

public class RowData implements ResultMarker
{
    public MetaObject  metadata;
    public Column[]    columns;
    public int         index;
    public Object[]    data;

    public RowData(Table metadata, Column[] columns, int index, Object[] data) {
        this.metadata = metadata;
        this.columns = columns;
        this.index = index;
        this.data = data;
    }
}
