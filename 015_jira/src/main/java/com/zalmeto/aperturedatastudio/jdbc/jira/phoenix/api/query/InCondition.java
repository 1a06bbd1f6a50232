package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query;

/** A column IN a list of values, as a condition visitor reads it. */
public interface InCondition
{
    QueryNode getOperand();

    Object[] getValues(Object source, Object valueType);
}
