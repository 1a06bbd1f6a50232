package com.zalmeto.aperturedatastudio.cassandracloud.adapter.query;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.MetaSession;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.types.DataType;

/**
 * column IN (values).
 */
public interface InList extends Expression {
    Expression getLeft();

    Object[] values(MetaSession session, DataType type);
}
