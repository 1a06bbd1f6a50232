package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query;

/** Conditions joined by OR. */
public interface OrCondition extends GroupCondition
{
}
