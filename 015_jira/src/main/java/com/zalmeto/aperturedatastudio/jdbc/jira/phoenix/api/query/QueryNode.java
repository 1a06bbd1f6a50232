package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Column;

/** A node of a query's condition tree. */
public abstract class QueryNode
{
    public abstract void accept(ConditionVisitor visitor);

    /** The column the node refers to (its operand's column), or null for a node without one. */
    public abstract Column getColumn();
}
