package com.zalmeto.aperturedatastudio.cassandracloud.adapter.query;

import com.zalmeto.aperturedatastudio.cassandracloud.sql.SqlException;

/**
 * Visits the nodes of a query tree; each node's accept calls the method for its type.
 */
public abstract class QueryVisitor {
    public abstract void renderWhere(ConditionList list) throws SqlException;

    public abstract void visitBlock(Block block) throws SqlException;

    public abstract void visitColumn(Column column) throws SqlException;

    public abstract void visitComparison(Comparison comparison) throws SqlException;

    public abstract void visitEmpty(Empty empty) throws SqlException;

    public abstract void visitInList(InList in) throws SqlException;

    public abstract void visitLimit(Limit limit) throws SqlException;

    public abstract void visitLiteral(Literal literal) throws SqlException;

    public abstract void visitOrdering(Ordering ordering) throws SqlException;

    public abstract void visitTableRef(TableRef ref) throws SqlException;
}
