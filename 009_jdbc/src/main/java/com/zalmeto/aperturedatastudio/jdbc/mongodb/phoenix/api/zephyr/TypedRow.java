/*
 * Carries one result row as a plain holder of the table it came from, its column metadata, its
 * index and its values, all in public mutable fields.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ResultMarker;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaObject;

public class TypedRow implements ResultMarker
{
    public MetaObject table;
    public ColumnMetadata2[] columns;
    public int index;
    public Object[] values;
    
    /**
     * The arrays are stored by reference, not copied.
     */
    public TypedRow(final ZephyrNativeMetaObject table, final ColumnMetadata2[] columns, final int index, final Object[] values) {
        this.table = table;
        this.columns = columns;
        this.index = index;
        this.values = values;
    }
}
