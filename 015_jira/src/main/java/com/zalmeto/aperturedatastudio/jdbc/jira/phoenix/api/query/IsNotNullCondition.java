package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query;

/** A column IS NOT NULL. */
public interface IsNotNullCondition
{
    QueryNode getOperand();
}
