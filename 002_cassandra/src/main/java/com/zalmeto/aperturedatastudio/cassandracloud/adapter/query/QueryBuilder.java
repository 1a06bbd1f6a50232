package com.zalmeto.aperturedatastudio.cassandracloud.adapter.query;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.metadata.ReferenceMetadata;

/**
 * A query on one table: its name, source table and result columns.
 */
public interface QueryBuilder {
    String getName();

    TableRef getSource();

    String[] getColumnNames();

    ReferenceMetadata[] getColumns();

    /**
     * @return the number of GROUP BY groups
     */
    int getGroupCount();
}
