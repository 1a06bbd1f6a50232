package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query;

/** A column IS NULL. */
public interface IsNullCondition
{
    QueryNode getOperand();
}
