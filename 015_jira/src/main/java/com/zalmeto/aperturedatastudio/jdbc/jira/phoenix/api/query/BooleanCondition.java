package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query;

/** A boolean column as a condition of its own (WHERE flag). */
public interface BooleanCondition
{
}
