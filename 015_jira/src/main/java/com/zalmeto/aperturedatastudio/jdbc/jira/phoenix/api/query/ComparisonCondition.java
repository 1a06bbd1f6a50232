package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query;

/** A comparison of a column with a value, as a condition visitor reads it. */
public interface ComparisonCondition
{
    QueryNode getOperand();

    /** The operator code: 21 =, 22 >=, 23 >, 24 <, 25 <=, 26 !=, 27 LIKE. */
    int getOperator();

    /** The compared value, as the value type holds it; source is the session the query runs in. */
    Object getValue(Object source, Object valueType);
}
