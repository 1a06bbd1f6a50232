package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.AbstractColumn;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaPath;

/**
 * A named table with its record schema, its columns and its metadata path.
 */
public interface Table {
    RecordSchema getRecord();

    Column[] getColumns();

    String getName();

    MetaPath getMetaPath();

    boolean isNested();

    AbstractColumn getTableMeta();
}
