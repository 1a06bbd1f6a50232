package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

/**
 * An item of an ORDER BY (HSQLDB's ExpressionOrderBy): the expression sorted by, and whether the
 * order is descending and nulls come last.
 */
public class OrderByExpression extends ExpressionNode {

    public boolean descending;
    public boolean nullsLast;

    public OrderByExpression(ExpressionNode expression) {
        super(94, expression);
        this.dataType = expression.dataType;
    }

    @Override
    public Object getValue(Session session) {
        return operands[0].getValue(session);
    }

    @Override
    public String describe(Session session, int blanks) {
        return operands[0].describe(session, blanks) + (descending ? " DESC" : "") + (nullsLast ? " NULLS LAST" : "");
    }
}
