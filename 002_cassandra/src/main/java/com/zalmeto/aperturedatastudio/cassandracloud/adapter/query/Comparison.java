package com.zalmeto.aperturedatastudio.cassandracloud.adapter.query;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.MetaSession;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.types.DataType;

/**
 * A comparison of a column with a value.
 */
public interface Comparison extends Expression {
    Expression getLeft();

    /**
     * @return the value compared with, converted to the column's type; null for SQL NULL
     */
    Object valueFor(MetaSession session, DataType type);
}
