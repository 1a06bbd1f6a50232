/*
 * Describes a query result: its row layout, columns, name, type path, descriptor and whether it is
 * structured.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.BaseMetadata;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaPath;

/**
 * Expose query meta information
 */
public interface TableMeta {
    RowMeta getRowMeta();

    ColumnMeta[] getColumns();

    String getName();

    MetaPath getTypeMeta();

    boolean isStructured();


    BaseMetadata getDescriptor();

}
