package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query;

/** A negated condition. */
public interface NotCondition
{
    QueryNode getOperand();
}
