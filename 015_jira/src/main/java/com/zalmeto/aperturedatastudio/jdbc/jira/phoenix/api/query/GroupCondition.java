package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query;

/** Conditions joined by AND or OR, as a condition visitor reads them. */
public interface GroupCondition
{
    int getConditionCount();

    QueryNode getCondition(int index);
}
