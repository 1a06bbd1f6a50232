package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query;

/**
 * A condition or operand of a query. Kinds: 20 NOT, 21..26 comparisons (=, >=, >, <, <=, <>),
 * 27 LIKE, 28 AND, 29 OR, 30 IN, 31 IS NULL, 32 IS NOT NULL, 33 property, 34 reference,
 * 35 aggregate.
 */
public interface QueryExpression
{
    int NOT = 20;
    int EQUAL = 21;
    int GREATER_OR_EQUAL = 22;
    int GREATER = 23;
    int LESS = 24;
    int LESS_OR_EQUAL = 25;
    int NOT_EQUAL = 26;
    int LIKE = 27;
    int AND = 28;
    int OR = 29;
    int IN = 30;
    int IS_NULL = 31;
    int IS_NOT_NULL = 32;
    int PROPERTY = 33;
    int REFERENCE = 34;
    int AGGREGATE = 35;

    void accept(QueryVisitor visitor);

    int getKind();

    default int getExpressionType()
    {
        return getKind();
    }

    /** The column the expression is about, or null when it is about no single column. */
    default ColumnReference getColumnRef()
    {
        return null;
    }
}
