package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query;

/** A condition that is a function call. */
public interface FunctionCondition
{
    String getFunctionName();
}
