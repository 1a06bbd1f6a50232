package com.zalmeto.aperturedatastudio.cassandracloud.adapter.query;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.metadata.ReferenceMetadata;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.metadata.TableInfo;

/**
 * A table reference qualifying its child node, e.g. t.c.
 */
public interface TableRef extends Expression {
    TableInfo getTableInfo();

    Expression getChild();

    default ReferenceMetadata getReferenceMetadata() {
        return getTableInfo().getReference();
    }
}
