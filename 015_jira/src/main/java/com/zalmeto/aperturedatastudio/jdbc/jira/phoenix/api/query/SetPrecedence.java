package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query;

/** Conditions of which one holds (OR); request parameters cannot express it. */
public interface SetPrecedence extends Precedence
{
}
