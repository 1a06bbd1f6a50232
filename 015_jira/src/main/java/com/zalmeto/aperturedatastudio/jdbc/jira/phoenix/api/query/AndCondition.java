package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query;

/** Conditions joined by AND. */
public interface AndCondition extends GroupCondition
{
}
