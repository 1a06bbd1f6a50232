package com.zalmeto.aperturedatastudio.cassandracloud.adapter.query;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.MetaSession;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.metadata.ReferenceMetadata;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.SqlException;

/**
 * A node of a query tree. Kinds: 21 equality, 22 to 25 range comparisons (>=, >, <, <=), 30 IN
 * list; other nodes use other kinds.
 */
public interface Expression {
    void accept(QueryVisitor visitor) throws SqlException;

    int getKind();

    /**
     * @return the metadata the node refers to, e.g. the column compared
     */
    ReferenceMetadata getReference();

    /**
     * @return true if the node's value is a parameter bound at execution, not known when the
     *         query is written
     */
    boolean isBound(MetaSession session);
}
